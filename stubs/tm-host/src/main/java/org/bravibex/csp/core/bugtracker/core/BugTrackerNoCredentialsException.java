// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.csp.core.bugtracker.core;

public class BugTrackerNoCredentialsException extends RuntimeException {
	public BugTrackerNoCredentialsException(String message) {
		super(message);
	}
}
