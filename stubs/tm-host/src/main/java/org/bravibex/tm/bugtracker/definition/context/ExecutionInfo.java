// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.definition.context;

public class ExecutionInfo {
	private String name;
	private String prerequisite;

	public String getName() {
		return name;
	}

	public String getPrerequisite() {
		return prerequisite;
	}
}
