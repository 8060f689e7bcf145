/*
 * Spring service that makes the "gitlab.bugtracker" connector kind known to the bug-tracker core.
 * createConnector fetches a connector from the injected provider and binds it to the given bug
 * tracker. getDescriptor returns a descriptor stating that project paths are used, with a help
 * message localized at call time.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.csp.core.bugtracker.spi.AdvancedBugTrackerConnector;
import org.bravibex.csp.core.bugtracker.spi.AdvancedBugTrackerConnectorProvider;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerProviderDescriptor;

@Service("bravibex.core.bugtracker.GitlabConnectorProvider")
public class GitlabBugtrackerConnectorProvider implements AdvancedBugTrackerConnectorProvider
{
	public static final String KIND = "gitlab.bugtracker";
	private static final String LABEL = "GitLab Bugtracker REST connector";

	/**
	 * A Provider defers the lookup of the connector until createConnector is called, instead of
	 * fixing one instance when this service is injected.
	 */
	@Inject
	private Provider<GitLabBugtrackerConnector> connectorProvider;

	@Inject
	@Named("gitlabConnectorMessageSource")
	private MessageSource messageSource;


	@Override
	public String getBugTrackerKind() {
		return KIND;
	}



	@Override
	public String getLabel() {
		return LABEL;
	}



	@Override
	public AdvancedBugTrackerConnector createConnector(BugTracker bugTracker) {
		GitLabBugtrackerConnector connector = connectorProvider.get();
		// The connector has to be bound to the tracker before it is returned, so that it works
		// against that tracker.
		connector.setBugTracker(bugTracker);
		return connector;
	}

	@Override
	public BugTrackerProviderDescriptor getDescriptor() {
		// A new descriptor is created on each call. Its help message is looked up again on each
		// call using the thread's current locale, and there is no default, so a missing key
		// throws.
		return new BugTrackerProviderDescriptor() {
			@Override
			public boolean usePathToProjects() {
				return true;
			}

			@Override
			public String getProjectHelpMessage() {
				return messageSource.getMessage("interface.configuration.project-help-message", null, LocaleContextHolder.getLocale());
			}
		};
	}
}
