// Stands in for the test-management host program: project 1, bound to the bug tracker, project 2 with no binding,
// and the plug-in configuration kept per project, workspace and plug-in.
package org.bravibex.tm.host;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.bugtracker.BugTrackerBinding;
import org.bravibex.tm.domain.project.GenericProject;
import org.bravibex.tm.service.project.GenericProjectManagerService;

@Service
public class HostProjects implements GenericProjectManagerService {
	private final Map<Long, GenericProject> projects;
	private final Map<String, Map<String, String>> pluginConfigurations = new ConcurrentHashMap<>();

	public HostProjects(HostBugTrackers bugTrackers, @Value("${host.project.remote-paths}") List<String> remotePaths) {
		this.projects = Map.of(
			1L, new GenericProject(1L, new BugTrackerBinding(bugTrackers.findById(1L), remotePaths)),
			2L, new GenericProject(2L, null));
	}

	@Override
	public GenericProject findById(long projectId) {
		GenericProject project = projects.get(projectId);
		if (project == null) {
			throw new IllegalArgumentException("No project with id " + projectId);
		}
		return project;
	}

	private static String key(long projectId, WorkspaceType workspace, String pluginId) {
		return projectId + "/" + workspace + "/" + pluginId;
	}

	@Override
	public void setPluginConfiguration(long projectId, WorkspaceType workspace, String pluginId, Map<String, String> configuration) {
		if (configuration == null) {
			pluginConfigurations.remove(key(projectId, workspace, pluginId));
		} else {
			pluginConfigurations.put(key(projectId, workspace, pluginId), configuration);
		}
	}

	@Override
	public Map<String, String> getPluginConfigurationWithoutCheck(long projectId, WorkspaceType workspace, String pluginId) {
		return pluginConfigurations.get(key(projectId, workspace, pluginId));
	}
}
