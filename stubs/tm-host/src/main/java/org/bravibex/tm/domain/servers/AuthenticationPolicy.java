// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.domain.servers;

public enum AuthenticationPolicy {
	USER, APP_LEVEL
}
