/*
 * Turns the issue rows of the host into GitLabIssueKey values. It selects the stored JSON of every
 * row of one bug tracker whose remote id is in a list, and parses each with
 * GitLabIssueKey.fromJsonString. The single-id method is built on the list method and demands
 * exactly one distinct result.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.dao;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.GitLabIssueKey;

/**
 * Reads the GitLabIssueKey that createIssue put into the additional data of the issues that the
 * host keeps in its ISSUE table.
 */
@Repository
public class GitLabIssueKeyDao {
	/**
	 * DISTINCT folds rows with identical JSON into one, so an issue recorded on several host rows
	 * yields one key. The list parameter expands to one placeholder per id.
	 */
	private static final String SELECT_ADDITIONAL_DATA = "SELECT DISTINCT ADDITIONAL_DATA FROM ISSUE "
		+ "WHERE BUGTRACKER_ID = :bugTrackerId AND REMOTE_ISSUE_ID IN (:remoteIssueIds)";

	private final NamedParameterJdbcTemplate jdbcTemplate;

	public GitLabIssueKeyDao(DataSource dataSource) {
		this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	public GitLabIssueKey fetchGitLabIssueKey(Long bugTrackerId, String remoteIssueId) {
		List<GitLabIssueKey> keys = fetchGitLabIssueKeys(bugTrackerId, Collections.singletonList(remoteIssueId));
		// Both zero rows and several rows whose JSON differs for the same id end here.
		if (keys.size() != 1) {
			throw new IllegalStateException("No GitLab issue is known with id " + remoteIssueId);
		}
		return keys.get(0);
	}

	public List<GitLabIssueKey> fetchGitLabIssueKeys(Long bugTrackerId, List<String> remoteIssueIds) {
		// Returns early because an empty list would expand to an empty IN clause.
		if (remoteIssueIds.isEmpty()) {
			return Collections.emptyList();
		}
		MapSqlParameterSource parameters = new MapSqlParameterSource()
			.addValue("bugTrackerId", bugTrackerId)
			.addValue("remoteIssueIds", remoteIssueIds);
		// The result follows the database's row order, not the order of remoteIssueIds. Malformed
		// JSON in a row throws UncheckedIOException.
		return jdbcTemplate.queryForList(SELECT_ADDITIONAL_DATA, parameters, String.class)
			.stream()
			.map(GitLabIssueKey::fromJsonString)
			.collect(Collectors.toList());
	}
}
