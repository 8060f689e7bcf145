/*
 * Supplies the GitLab connector's labels, table headers and rich-text flags to the bug-tracker
 * interface. Each label is resolved from the connector message source using a fixed key and the
 * locale stored by setLocale. The message source is injected by name from the connector
 * configuration. setLocale should be called before any label getter, because until then the stored
 * locale is null.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import java.util.Locale;

import javax.inject.Named;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor;

@Component
public class GitLabBugtrackerConnectorInterfaceDescriptor  implements BugTrackerInterfaceDescriptor {
    /**
     * Mutable, and read by every label getter. As a default singleton component, this one value is
     * shared by all callers, so a later setLocale changes the language of every later lookup.
     */
    private Locale locale;
    private final MessageSource messageSource;

    /**
     * Bean name must match the message source bean method in the connector configuration.
     */
    public GitLabBugtrackerConnectorInterfaceDescriptor(@Named("gitlabConnectorMessageSource")MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    protected Locale getLocale() {
        return locale;
    }

    @Override
    public boolean getSupportsRichDescription() {
        // Report descriptions are declared able to carry rich text, not plain text only.
        return true;
    }

    @Override
    public boolean getSupportsRichComment() {
        return true;
    }

    @Override
    public String getReportPriorityLabel() {
        // No message arguments are passed, so the texts take no placeholders. The call gives no
        // default message, so Spring's MessageSource throws NoSuchMessageException when the key is
        // missing for the locale.
        return messageSource.getMessage("interface.report.priority.label", null, getLocale());
    }

    @Override
    public String getReportVersionLabel() {
        return messageSource.getMessage("interface.report.version.label", null, getLocale());
    }

    @Override
    public String getReportAssigneeLabel() {
        return messageSource.getMessage("interface.report.assignee.label", null, getLocale());
    }

    @Override
    public String getReportCategoryLabel() {
        return messageSource.getMessage("interface.report.category.label", null, getLocale());
    }

    @Override
    public String getReportSummaryLabel() {
        return messageSource.getMessage("interface.report.summary.label", null, getLocale());
    }

    @Override
    public String getReportDescriptionLabel() {
        return messageSource.getMessage("interface.report.description.label", null, getLocale());
    }

    @Override
    public String getReportCommentLabel() {
        return messageSource.getMessage("interface.report.comment.label", null, getLocale());
    }

    @Override
    public String getEmptyVersionListLabel() {
        // Shown in place of the version list when the tracker offers no versions.
        return messageSource.getMessage("interface.report.lists.emptyversion.label", null, getLocale());
    }

    @Override
    public String getEmptyCategoryListLabel() {
        // Same pattern for an empty category list.
        return messageSource.getMessage("interface.report.lists.emptycategory.label", null, getLocale());
    }

    @Override
    public String getEmptyAssigneeListLabel() {
        // Same pattern for an empty assignee list.
        return messageSource.getMessage("interface.report.lists.emptyassignee.label", null, getLocale());
    }

    @Override
    public String getTableIssueIDHeader() {
        // Table header keys follow the "interface.table.*.header" pattern.
        return messageSource.getMessage("interface.table.issueid.header", null, getLocale());
    }

    @Override
    public String getTableSummaryHeader() {
        return messageSource.getMessage("interface.table.summary.header", null, getLocale());
    }

    @Override
    public String getTablePriorityHeader() {
        return messageSource.getMessage("interface.table.priority.header", null, getLocale());
    }

    @Override
    public String getTableStatusHeader() {
        return messageSource.getMessage("interface.table.status.header", null, getLocale());
    }

    @Override
    public String getTableDescriptionHeader() {
        return messageSource.getMessage("interface.table.description.header", null, getLocale());
    }

    @Override
    public String getTableAssigneeHeader() {
        return messageSource.getMessage("interface.table.assignee.header", null, getLocale());
    }

    @Override
    public String getTableReportedInHeader() {
        return messageSource.getMessage("interface.table.reportedin.header", null, getLocale());
    }

    @Override
    public String getTableNoAssigneeLabel() {
        // Text shown in the issue table when an issue has no assignee.
        return messageSource.getMessage("interface.table.null.assignee.label", null, getLocale());
    }
}
