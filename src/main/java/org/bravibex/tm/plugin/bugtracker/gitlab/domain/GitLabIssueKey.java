/*
 * Identifies one GitLab issue by its global id, its iid within the project and its project path.
 * It converts to and from the JSON string stored with the host's issue. create builds it from a
 * gitlab4j Issue, and the getters define the JSON properties.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.domain;

import gitlabbt.com.fasterxml.jackson.databind.ObjectMapper;
import gitlabbt.org.gitlab4j.api.models.Issue;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * What identifies a GitLab issue: its global id, and the iid that it has in its project. It is
 * kept as JSON in the additional data of the issue that the host stores.
 */
public class GitLabIssueKey {
	/**
	 * One mapper with Jackson's default settings, shared by every conversion.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private Integer id;
	private Integer iid;
	private String projectPath;

	// used by jackson deserialization
	private GitLabIssueKey() {
	}

	private GitLabIssueKey(Integer id, Integer iid, String projectPath) {
		this.id = id;
		this.iid = iid;
		this.projectPath = projectPath;
	}

	/**
	 * The id and iid come from the issue, while the path is the one the caller passes.
	 */
	public static GitLabIssueKey create(Issue issue, String projectPath) {
		return new GitLabIssueKey(issue.getId(), issue.getIid(), projectPath);
	}

	public Integer getId() {
		return id;
	}

	public Integer getIid() {
		return iid;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public String toJsonString() {
		try {
			// Writes the properties id, iid and projectPath, such as 345, 12 and "group/app". IO
			// errors are rethrown unchecked.
			return OBJECT_MAPPER.writeValueAsString(this);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static GitLabIssueKey fromJsonString(String json) {
		try {
			// Properties missing from the JSON stay null. Unknown properties fail under Jackson's
			// defaults and are rethrown as UncheckedIOException.
			return OBJECT_MAPPER.readValue(json, GitLabIssueKey.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
