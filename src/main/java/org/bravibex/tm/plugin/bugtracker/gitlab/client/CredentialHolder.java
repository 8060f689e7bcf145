/*
 * A mutable slot for one Credentials value: get returns null until set is first called, and each
 * later set replaces the value held.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.client;

import org.bravibex.tm.domain.servers.Credentials;

/**
 * Holds the credentials that a connector was last authenticated with.
 */
public class CredentialHolder {
	private Credentials credentials;

	public Credentials get() {
		return credentials;
	}

	public void set(Credentials credentials) {
		this.credentials = credentials;
	}
}
