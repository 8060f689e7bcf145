package org.bravibex.tm.plugin.bugtracker.gitlab.client;

import gitlabbt.org.gitlab4j.api.GitLabApi;

import java.util.Objects;

import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;

/**
 * This is a static factory for GitLab API clients authenticated by token.
 */
public class GitLabApiProvider {

    /**
     * Creates a {@link GitLabApi} instance with the given <code>serverUrl</code>
     * and <code>credentials</code>.
     *
     * @param serverUrl server URL. This parameter MUST NOT be null (throws {@link NullPointerException}).
     * @param credentials credentials for authentication. This parameter MUST NOT be null (throws {@link NullPointerException}).
     * @return a token-authenticated GitLab API client with request/response logging enabled
     */
    public static GitLabApi createGitLabApi(String serverUrl, Credentials credentials){
        // Null checks run first, so a missing URL or credentials fails before the credentials type
        // is checked.
        GitLabApi gitLabApi =
            authenticateWithToken(
                Objects.requireNonNull(serverUrl),
                Objects.requireNonNull(credentials)
            );
        // Request and response logging is switched on for every client this factory returns.
        gitLabApi.enableRequestResponseLogging();
        return gitLabApi;
    }

    private static GitLabApi authenticateWithToken(String serverUrl, Credentials credentials) {
        // Only token credentials are accepted. Any other Credentials type fails with an unchecked
        // RuntimeException before a client is created.
        if (!(credentials instanceof TokenAuthCredentials)) {
            throw new RuntimeException("Expect TokenAuthCredentials.");
        }
        TokenAuthCredentials tokenAuthCredentials = (TokenAuthCredentials) credentials;
        return new GitLabApi(serverUrl, tokenAuthCredentials.getToken());
    }
}
