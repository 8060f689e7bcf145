/*
 * Like the consumer type, but the work returns a value of type T to its caller.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.utils;

import gitlabbt.org.gitlab4j.api.GitLabApiException;

import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;

@FunctionalInterface
public interface GitLabCheckedFunction<T> {
	T run(GitLabApiWrapper gitLabApi) throws GitLabApiException;
}
