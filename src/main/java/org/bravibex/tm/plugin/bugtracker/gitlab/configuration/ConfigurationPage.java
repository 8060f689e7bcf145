/*
 * Immutable snapshot of what the GitLab configuration page shows for one project: linked project
 * paths, the priority and status mappings and available labels (both maps keyed by String),
 * whether authentication is required, and the bug tracker connection details. Each with* method
 * returns a new instance that copies every other field, so a page is built by chaining calls from
 * the no-arg constructor. No instance changes after construction. Lists and maps are stored and
 * returned exactly as passed in, not copied, so a caller that keeps a reference shares it with the
 * page.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.configuration;

import java.util.List;
import java.util.Map;

import org.bravibex.tm.domain.servers.AuthenticationPolicy;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;

public class ConfigurationPage {
	private final Long projectId;
	private final List<String> linkedProjectPaths;
	private final Map<String, ProjectMappings> configuredMappings;
	private final Map<String, AvailableLabels> availableLabels;
	private final boolean authenticationRequired;
	private final BugTrackerConnectInfo bugTrackerConnectInfo;

	/**
	 * Every reference field starts null and authentication starts false. A page built only from
	 * this constructor therefore returns null from every getter except isAuthenticationRequired,
	 * which returns false.
	 */
	public ConfigurationPage() {
		this.projectId = null;
		this.linkedProjectPaths = null;
		this.configuredMappings = null;
		this.availableLabels = null;
		this.authenticationRequired = false;
		this.bugTrackerConnectInfo = null;
	}

	public ConfigurationPage(Long projectId, List<String> linkedProjectPaths,
							  Map<String, ProjectMappings> configuredMappings,
							  Map<String, AvailableLabels> availableLabels,
							  boolean authenticationRequired,
							  BugTrackerConnectInfo bugTrackerConnectInfo) {
		this.projectId = projectId;
		this.linkedProjectPaths = linkedProjectPaths;
		this.configuredMappings = configuredMappings;
		this.availableLabels = availableLabels;
		this.authenticationRequired = authenticationRequired;
		this.bugTrackerConnectInfo = bugTrackerConnectInfo;
	}

	/**
	 * Fields are final, so this and the other with* methods leave the receiver unchanged. The
	 * result must be kept, as in page = page.withProjectId(id), or the change is lost.
	 */
	public ConfigurationPage withProjectId(Long projectId) {
		return new ConfigurationPage(projectId, linkedProjectPaths, configuredMappings, availableLabels, authenticationRequired, bugTrackerConnectInfo);
	}

	public ConfigurationPage withLinkedProjectPaths(List<String> linkedProjectPaths) {
		return new ConfigurationPage(projectId, linkedProjectPaths, configuredMappings, availableLabels, authenticationRequired, bugTrackerConnectInfo);
	}

	public ConfigurationPage withMappings(Map<String, ProjectMappings> configuredMappings) {
		return new ConfigurationPage(projectId, linkedProjectPaths, configuredMappings, availableLabels, authenticationRequired, bugTrackerConnectInfo);
	}

	public ConfigurationPage withAvailableLabels(Map<String, AvailableLabels> availableLabels) {
		return new ConfigurationPage(projectId, linkedProjectPaths, configuredMappings, availableLabels, authenticationRequired, bugTrackerConnectInfo);
	}

	public ConfigurationPage withAuthenticationRequired(boolean authenticationRequired) {
		return new ConfigurationPage(projectId, linkedProjectPaths, configuredMappings, availableLabels, authenticationRequired, bugTrackerConnectInfo);
	}

	/**
	 * Wraps the three values in a new BugTrackerConnectInfo and delegates to the single-argument
	 * overload. Either overload replaces the whole connection info rather than one of its parts.
	 */
	public ConfigurationPage withBugTrackerConnectInfo(Long id, AuthenticationProtocol authProtocol, AuthenticationPolicy authPolicy) {
		return this.withBugTrackerConnectInfo(new BugTrackerConnectInfo(id, authProtocol, authPolicy));
	}

	public ConfigurationPage withBugTrackerConnectInfo(BugTrackerConnectInfo bugTrackerConnectInfo) {
		return new ConfigurationPage(projectId, linkedProjectPaths, configuredMappings, availableLabels, authenticationRequired, bugTrackerConnectInfo);
	}

	public Long getProjectId() {
		return projectId;
	}

	public List<String> getLinkedProjectPaths() {
		return linkedProjectPaths;
	}

	public Map<String, ProjectMappings> getConfiguredMappings() {
		return configuredMappings;
	}

	public Map<String, AvailableLabels> getAvailableLabels() {
		return availableLabels;
	}

	public boolean isAuthenticationRequired() {
		return authenticationRequired;
	}

	public BugTrackerConnectInfo getBugTrackerConnectInfo() {
		return bugTrackerConnectInfo;
	}

	/**
	 * Label data for one entry: whether the project could be reached, plus its scopes and labels.
	 * The no-arg constructor gives false with both lists null.
	 */
	public static final class AvailableLabels {
		private final boolean projectAvailable;
		private final List<String> scopes;
		private final List<String> labels;

		public AvailableLabels(boolean projectAvailable, List<String> scopes, List<String> labels) {
			this.projectAvailable = projectAvailable;
			this.scopes = scopes;
			this.labels = labels;
		}

		public boolean isProjectAvailable() {
			return projectAvailable;
		}

		public List<String> getScopes() {
			return scopes;
		}

		public List<String> getLabels() {
			return labels;
		}

		public AvailableLabels() {
			this.projectAvailable = false;
			this.scopes = null;
			this.labels = null;
		}
	}

	/**
	 * Pairs a server id with its authentication protocol and policy. Unlike AvailableLabels it has
	 * no no-arg constructor, so all three values must be supplied, though each may be null.
	 */
	public static final class BugTrackerConnectInfo {
		private final Long id;
		private final AuthenticationProtocol authProtocol;
		private final AuthenticationPolicy authPolicy;

		public BugTrackerConnectInfo(Long id, AuthenticationProtocol authProtocol, AuthenticationPolicy authPolicy) {
			this.id = id;
			this.authProtocol = authProtocol;
			this.authPolicy = authPolicy;
		}

		public Long getId() {
			return id;
		}

		public AuthenticationProtocol getAuthProtocol() {
			return authProtocol;
		}

		public AuthenticationPolicy getAuthPolicy() {
			return authPolicy;
		}
	}
}
