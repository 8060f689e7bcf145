// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.csp.core.bugtracker.core;

public class BugTrackerLocalException extends RuntimeException {
	public BugTrackerLocalException(String message, Throwable cause) {
		super(message, cause);
	}

	public BugTrackerLocalException(Throwable cause) {
		super(cause);
	}
}
