/*
 * Registers the GitLab connector as a plugin that is configured from the campaign workspace. The
 * configuration page path is built by putting the project id into a URL template. The name and
 * type are localized with the current thread's locale, falling back to the key itself. Validation
 * passes only when the configuration service reports a configuration for the given entity.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.bravibex.tm.api.plugin.ConfigurablePlugin;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.PluginType;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.plugin.bugtracker.gitlab.service.ConfigurationService;

public final class GitLabConfigurablePlugin implements ConfigurablePlugin{

    public static final WorkspaceType CONFIGURING_WORKSPACE = WorkspaceType.CAMPAIGN_WORKSPACE;
    public static final String PLUGIN_ID = "gitlab-bugtracker";

    /**
     * Example: project id 42 gives "plugin/gitlab-bugtracker/configuration/project/42".
     */
    private static final String URL_TEMPLATE =
        "plugin/gitlab-bugtracker/configuration/project/{projectId}";

    private final MessageSource messageSource;
    private final ConfigurationService configurationService;

    GitLabConfigurablePlugin(MessageSource messageSource, ConfigurationService configurationService) {
        this.messageSource = messageSource;
        this.configurationService = configurationService;
    }

    @Override
    public WorkspaceType getConfiguringWorkspace() {
        return CONFIGURING_WORKSPACE;
    }

    @Override
    public String getConfigurationPath(EntityReference entityReference) {
        // The reference id must not be null, since toString is called on it directly.
        return URL_TEMPLATE.replace("{projectId}", entityReference.getId().toString());
    }

    @Override
    public String getId() {
        return PLUGIN_ID;
    }

    @Override
    public String getName() {
        return localize("plugin.name");
    }

    @Override
    public String getVersion() {
        // Version, filename and plugin type are reported as null.
        return null;
    }

    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public String getType() {
        return localize("plugin.type");
    }

    @Override
    public PluginType getPluginType() {
        return null;
    }

    @Override
    public void validate(EntityReference entityReference) throws PluginValidationException {
        if (!configurationService.hasConfiguration(entityReference)) {
            // Thrown when the entity has no stored configuration, for example when a project has
            // no mappings defined yet.
            throw new PluginValidationException("No defined mappings");
        }
    }

    private String localize(final String key) {
        // Because the key is passed as the default message, a missing translation returns the key,
        // such as "plugin.name", instead of throwing.
        return messageSource.getMessage(key, null, key, LocaleContextHolder.getLocale());
    }
}
