// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.csp.core.bugtracker.domain;

import org.bravibex.tm.domain.servers.AuthenticationPolicy;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;

public class BugTracker {
	private final Long id;
	private final String name;
	private final String kind;
	private final String url;
	private final AuthenticationProtocol authenticationProtocol;
	private final AuthenticationPolicy authenticationPolicy;

	public BugTracker(Long id, String name, String kind, String url, AuthenticationProtocol authenticationProtocol,
					  AuthenticationPolicy authenticationPolicy) {
		this.id = id;
		this.name = name;
		this.kind = kind;
		this.url = url;
		this.authenticationProtocol = authenticationProtocol;
		this.authenticationPolicy = authenticationPolicy;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	public String getUrl() {
		return url;
	}

	public AuthenticationProtocol getAuthenticationProtocol() {
		return authenticationProtocol;
	}

	public AuthenticationPolicy getAuthenticationPolicy() {
		return authenticationPolicy;
	}
}
