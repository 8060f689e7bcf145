// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.definition.context;

import java.util.List;

public class BugTrackerBindingInfo {
	private final List<String> remoteProjectNames;

	public BugTrackerBindingInfo(List<String> remoteProjectNames) {
		this.remoteProjectNames = remoteProjectNames;
	}

	public List<String> getRemoteProjectNames() {
		return remoteProjectNames;
	}
}
