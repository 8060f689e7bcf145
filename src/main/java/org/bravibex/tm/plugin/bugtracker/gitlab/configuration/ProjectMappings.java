/*
 * Immutable holder of one project's label mappings, with separate scope and label lists for
 * priority and for status. The lists are kept as passed in, so null or shared lists reach callers
 * of the getters unchanged.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.configuration;

import java.util.List;

public class ProjectMappings {
	private final List<String> priorityScopes;
	private final List<String> priorityLabels;
	private final List<String> statusScopes;
	private final List<String> statusLabels;

	public ProjectMappings(List<String> priorityScopes, List<String> priorityLabels, List<String> statusScopes, List<String> statusLabels) {
		this.priorityScopes = priorityScopes;
		this.priorityLabels = priorityLabels;
		this.statusScopes = statusScopes;
		this.statusLabels = statusLabels;
	}

	public List<String> getPriorityScopes() {
		return priorityScopes;
	}

	public List<String> getPriorityLabels() {
		return priorityLabels;
	}

	public List<String> getStatusScopes() {
		return statusScopes;
	}

	public List<String> getStatusLabels() {
		return statusLabels;
	}
}
