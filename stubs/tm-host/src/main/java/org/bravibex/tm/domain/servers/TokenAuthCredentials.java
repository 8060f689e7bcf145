// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.domain.servers;

public class TokenAuthCredentials implements Credentials {
	private final String token;

	public TokenAuthCredentials(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
