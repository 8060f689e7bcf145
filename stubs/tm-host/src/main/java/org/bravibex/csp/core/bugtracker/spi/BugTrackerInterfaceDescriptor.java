// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.csp.core.bugtracker.spi;

import java.util.Locale;

public interface BugTrackerInterfaceDescriptor {
	void setLocale(Locale locale);

	boolean getSupportsRichDescription();

	boolean getSupportsRichComment();

	String getReportPriorityLabel();

	String getReportVersionLabel();

	String getReportAssigneeLabel();

	String getReportCategoryLabel();

	String getReportSummaryLabel();

	String getReportDescriptionLabel();

	String getReportCommentLabel();

	String getEmptyVersionListLabel();

	String getEmptyCategoryListLabel();

	String getEmptyAssigneeListLabel();

	String getTableIssueIDHeader();

	String getTableSummaryHeader();

	String getTablePriorityHeader();

	String getTableStatusHeader();

	String getTableDescriptionHeader();

	String getTableAssigneeHeader();

	String getTableReportedInHeader();

	String getTableNoAssigneeLabel();
}
