// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.service.project;

import java.util.Map;

import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.project.GenericProject;

public interface GenericProjectManagerService {
	GenericProject findById(long projectId);

	/** A null configuration removes the stored one. */
	void setPluginConfiguration(long projectId, WorkspaceType workspace, String pluginId, Map<String, String> configuration);

	Map<String, String> getPluginConfigurationWithoutCheck(long projectId, WorkspaceType workspace, String pluginId);
}
