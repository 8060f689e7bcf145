/*
 * An AdvancedIssue filled from a submitted report form, whose remote key comes from the
 * GitLabIssueKey JSON held in its additional data.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.domain;

import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssueReportForm;

/**
 * An issue read from GitLab. Its remote key is the iid with "#", e.g. "#12", taken from the
 * GitLabIssueKey in its additional data.
 */
public class GitLabAdvancedIssue extends AdvancedIssue {

	public static GitLabAdvancedIssue from(AdvancedIssueReportForm reportForm) {
		GitLabAdvancedIssue issue = new GitLabAdvancedIssue();
		issue.setBugtracker(reportForm.getBugtracker());
		issue.setProject(reportForm.getProject());
		issue.setCurrentScheme(reportForm.getCurrentScheme());
		// Copies every submitted value under its field id.
		reportForm.getFieldValues().forEach(issue::setFieldValue);
		return issue;
	}

	@Override
	public String getRemoteKey() {
		// Parses the JSON on every call. Additional data holding id 345 and iid 12 gives the key
		// "#12". Invalid JSON throws UncheckedIOException.
		return "#" + GitLabIssueKey.fromJsonString(getAdditionalData()).getIid();
	}
}
