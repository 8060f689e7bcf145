// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.domain.project;

import org.bravibex.tm.domain.bugtracker.BugTrackerBinding;

public class GenericProject {
	private final Long id;
	private final BugTrackerBinding bugtrackerBinding;

	public GenericProject(Long id, BugTrackerBinding bugtrackerBinding) {
		this.id = id;
		this.bugtrackerBinding = bugtrackerBinding;
	}

	public Long getId() {
		return id;
	}

	public BugTrackerBinding getBugtrackerBinding() {
		return bugtrackerBinding;
	}
}
