// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.csp.core.bugtracker.spi;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;

public interface AdvancedBugTrackerConnectorProvider {
	String getBugTrackerKind();

	String getLabel();

	AdvancedBugTrackerConnector createConnector(BugTracker bugTracker);

	BugTrackerProviderDescriptor getDescriptor();
}
