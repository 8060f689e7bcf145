// Stands in for the test-management host program: its one bug tracker, and the credentials it holds for it.
package org.bravibex.tm.host;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.servers.AuthenticationPolicy;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.service.servers.CredentialsProvider;

@Service
public class HostBugTrackers implements BugTrackerFinderService, CredentialsProvider {
	private final BugTracker bugTracker;
	private final String appLevelToken;
	private final Map<Long, Credentials> userCredentials = new ConcurrentHashMap<>();

	public HostBugTrackers(@Value("${host.bugtracker.url}") String url,
						   @Value("${host.bugtracker.auth-policy}") AuthenticationPolicy authPolicy,
						   @Value("${host.bugtracker.app-level-token:}") String appLevelToken) {
		this.bugTracker = new BugTracker(1L, "GitLab", "gitlab.bugtracker", url, AuthenticationProtocol.TOKEN_AUTH, authPolicy);
		this.appLevelToken = appLevelToken;
	}

	@Override
	public BugTracker findById(Long id) {
		if (!bugTracker.getId().equals(id)) {
			throw new IllegalArgumentException("No bug tracker with id " + id);
		}
		return bugTracker;
	}

	@Override
	public Optional<Credentials> getAppLevelCredentials(BugTracker server) {
		return appLevelToken.isBlank() ? Optional.empty() : Optional.of(new TokenAuthCredentials(appLevelToken));
	}

	@Override
	public Optional<Credentials> getCurrentUserCredentials(BugTracker server) {
		return Optional.ofNullable(userCredentials.get(server.getId()));
	}

	void setCurrentUserCredentials(BugTracker server, Credentials credentials) {
		userCredentials.put(server.getId(), credentials);
	}

	/** The credentials that the bug tracker's policy asks for. */
	Optional<Credentials> getCredentials(BugTracker server) {
		return server.getAuthenticationPolicy() == AuthenticationPolicy.APP_LEVEL ?
			getAppLevelCredentials(server) : getCurrentUserCredentials(server);
	}
}
