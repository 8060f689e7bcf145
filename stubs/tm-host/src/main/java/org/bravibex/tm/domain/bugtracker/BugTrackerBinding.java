// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.domain.bugtracker;

import java.util.List;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;

public class BugTrackerBinding {
	private final BugTracker bugtracker;
	private final List<String> projectNames;

	public BugTrackerBinding(BugTracker bugtracker, List<String> projectNames) {
		this.bugtracker = bugtracker;
		this.projectNames = projectNames;
	}

	public BugTracker getBugtracker() {
		return bugtracker;
	}

	public List<String> getProjectNames() {
		return projectNames;
	}
}
