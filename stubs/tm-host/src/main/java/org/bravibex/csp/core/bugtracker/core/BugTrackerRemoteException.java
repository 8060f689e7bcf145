// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.csp.core.bugtracker.core;

public class BugTrackerRemoteException extends RuntimeException {
	public BugTrackerRemoteException(String message, Throwable cause) {
		super(message, cause);
	}

	public BugTrackerRemoteException(Throwable cause) {
		super(cause);
	}
}
