// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

public class RemoteIssueFindContext {
	private final Long tmProjectId;

	public RemoteIssueFindContext(Long tmProjectId) {
		this.tmProjectId = tmProjectId;
	}

	public Long getTmProjectId() {
		return tmProjectId;
	}
}
