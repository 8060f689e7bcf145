// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.api.plugin;

import org.bravibex.tm.api.workspace.WorkspaceType;

public interface ConfigurablePlugin {
	WorkspaceType getConfiguringWorkspace();

	String getConfigurationPath(EntityReference entityReference);

	String getId();

	String getName();

	String getVersion();

	String getFilename();

	String getType();

	PluginType getPluginType();

	void validate(EntityReference entityReference) throws PluginValidationException;
}
