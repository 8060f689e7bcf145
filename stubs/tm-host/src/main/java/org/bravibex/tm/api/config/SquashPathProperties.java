// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.api.config;

public class SquashPathProperties {
}
