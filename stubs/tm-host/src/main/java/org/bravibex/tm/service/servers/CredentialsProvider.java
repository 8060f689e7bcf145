// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.service.servers;

import java.util.Optional;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;

public interface CredentialsProvider {
	Optional<Credentials> getAppLevelCredentials(BugTracker server);

	Optional<Credentials> getCurrentUserCredentials(BugTracker server);
}
