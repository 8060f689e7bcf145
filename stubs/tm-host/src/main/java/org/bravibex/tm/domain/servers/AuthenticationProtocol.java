// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.domain.servers;

public enum AuthenticationProtocol {
	TOKEN_AUTH
}
