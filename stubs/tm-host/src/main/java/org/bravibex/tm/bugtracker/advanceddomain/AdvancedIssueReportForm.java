// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

import org.bravibex.tm.bugtracker.definition.context.RemoteIssueContext;

/** A report form: an issue being written, with the execution context it comes from. */
public class AdvancedIssueReportForm extends AdvancedIssue {
	private RemoteIssueContext remoteIssueContext;

	public RemoteIssueContext getRemoteIssueContext() {
		return remoteIssueContext;
	}

	public void setRemoteIssueContext(RemoteIssueContext remoteIssueContext) {
		this.remoteIssueContext = remoteIssueContext;
	}
}
