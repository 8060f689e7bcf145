// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.csp.core.bugtracker.spi;

import java.net.URL;
import java.util.List;
import java.util.Optional;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.csp.core.bugtracker.net.AuthenticationCredentials;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueFindContext;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueSearchForm;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueSearchRequest;
import org.bravibex.tm.bugtracker.definition.Attachment;
import org.bravibex.tm.bugtracker.definition.RemoteIssue;
import org.bravibex.tm.bugtracker.definition.context.BugTrackerBindingInfo;
import org.bravibex.tm.bugtracker.definition.context.RemoteIssueContext;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.Credentials;

public interface AdvancedBugTrackerConnector {
	void setBugTracker(BugTracker bugTracker);

	AuthenticationProtocol[] getSupportedAuthProtocols();

	void authenticate(Credentials credentials);

	void checkCredentials(Credentials credentials);

	void authenticate(AuthenticationCredentials authenticationCredentials);

	void checkCredentials(AuthenticationCredentials authenticationCredentials);

	BugTrackerInterfaceDescriptor getInterfaceDescriptor();

	URL makeViewIssueUrl(String issueId);

	AdvancedProject findProject(String projectName);

	AdvancedProject findProjectById(String projectId);

	AdvancedProject findDeepProject(String projectName);

	AdvancedIssue createIssue(RemoteIssue issue);

	RemoteIssue createReportIssueTemplate(String projectName, RemoteIssueContext context);

	AdvancedIssue findIssue(String key);

	List<AdvancedIssue> findIssues(List<String> keys);

	List<AdvancedIssue> findKnownIssues(List<String> keys, RemoteIssueFindContext context);

	RemoteIssueSearchForm createIssueSearchForm(BugTrackerBindingInfo bindingInfo);

	Optional<AdvancedIssue> searchIssue(RemoteIssueSearchRequest request);

	void forwardAttachments(String remoteKey, List<Attachment> attachments);

	Object executeDelegateCommand(DelegateCommand command);

	void linkIssues(String remoteIssueKey, List<String> remoteReqIds);
}
