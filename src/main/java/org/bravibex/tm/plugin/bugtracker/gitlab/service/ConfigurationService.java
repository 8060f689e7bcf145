/*
 * Spring service behind the plugin's configuration page. It reads and updates the
 * per-GitLab-project label mappings that ConfigurationDao stores for a TM project, and it lists
 * the labels available on GitLab. getConfigurationPageData first checks that the project is bound
 * to a "gitlab.bugtracker" tracker, then resolves credentials. It returns either a page that asks
 * for authentication, or one filled with the linked project paths, the saved mappings and the live
 * labels. Each mapping update follows the same steps: load the configuration, change one remote
 * path's entry, save the whole configuration again.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.service;

import gitlabbt.org.gitlab4j.api.GitLabApiException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.core.BugTrackerLocalException;
import org.bravibex.csp.core.bugtracker.core.BugTrackerRemoteException;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.EntityType;
import org.bravibex.tm.domain.bugtracker.BugTrackerBinding;
import org.bravibex.tm.domain.project.GenericProject;
import org.bravibex.tm.domain.servers.AuthenticationPolicy;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiProvider;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.ScopedLabelHelper;
import org.bravibex.tm.plugin.bugtracker.gitlab.configuration.ConfigurationPage;
import org.bravibex.tm.plugin.bugtracker.gitlab.configuration.ProjectMappings;
import org.bravibex.tm.plugin.bugtracker.gitlab.exceptions.BadBugTrackerConfigurationException;
import org.bravibex.tm.plugin.bugtracker.gitlab.exceptions.CannotReachGitLabServerException;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.service.servers.CredentialsProvider;

@Service("squash.tm.plugin.bugtracker.gitlab.ConfigurationService")
@Transactional
public class ConfigurationService {
	private final ConfigurationDao dao;
	private final GenericProjectManagerService projectManager;
	private final CredentialsProvider credentialsProvider;
	private final BugTrackerFinderService bugTrackerFinderService;

	public ConfigurationService(ConfigurationDao dao,
															GenericProjectManagerService projectManager,
															@Lazy CredentialsProvider credentialsProvider,
															@Lazy BugTrackerFinderService bugTrackerFinderService) {
		this.dao = dao;
		this.projectManager = projectManager;
		this.credentialsProvider = credentialsProvider;
		this.bugTrackerFinderService = bugTrackerFinderService;
	}

	public ConfigurationPage getConfigurationPageData(Long projectId) {
		GenericProject project = projectManager.findById(projectId);
		boolean hasBugTrackerBinding = project.getBugtrackerBinding() != null;
		// getBugtracker() is dereferenced once a binding exists. The tracker kind must equal
		// "gitlab.bugtracker" exactly.
		boolean hasGitLabBugTracker = hasBugTrackerBinding && project.getBugtrackerBinding().getBugtracker().getKind().equals("gitlab.bugtracker");

		// should not access the configuration page if we don't have a gitlab bug tracker
		if(!hasBugTrackerBinding || !hasGitLabBugTracker ) {
			throw new BadBugTrackerConfigurationException();
		}

		Optional<Credentials> credentials = getCredentials(project.getBugtrackerBinding().getBugtracker().getId());

		// no authentication : we need to redirect the end user to the right page to
		// set the credentials
		if (!credentials.isPresent()) {
			BugTracker bt = project.getBugtrackerBinding().getBugtracker();
			Long bugTrackerId = bt.getId();
			AuthenticationProtocol authProtocol = bt.getAuthenticationProtocol();
			AuthenticationPolicy authPolicy = bt.getAuthenticationPolicy();
			// The authentication-required page carries only the tracker id and its protocol and
			// policy. No mappings or labels are loaded, so GitLab is never contacted on this path.
			return new ConfigurationPage().withProjectId(projectId).withAuthenticationRequired(true)
				.withBugTrackerConnectInfo(bugTrackerId, authProtocol, authPolicy);

		}
		// Reaching this point means credentials exist. getAvailableLabels then queries GitLab once
		// for each linked path.
		return new ConfigurationPage().withProjectId(projectId)
			.withLinkedProjectPaths(project.getBugtrackerBinding().getProjectNames())
			.withMappings(getConfiguredMappings(projectId))
			.withAvailableLabels(getAvailableLabels(project.getBugtrackerBinding()));
	}

	/**
	 * Returns one ProjectMappings per stored remote path, or an empty map when nothing is stored.
	 * A JSON read failure is rethrown as BugTrackerLocalException.
	 */
	public Map<String, ProjectMappings> getConfiguredMappings(Long projectId) {
		try {
			ConfigurationDao.PersistedConfiguration persistedConfiguration = dao.loadOrGetDefaultConfiguration(projectId);
			return persistedConfiguration.getMappings().entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> asProjectMappings(e.getValue())));
		} catch (IOException e) {
			throw new BugTrackerLocalException("Cannot read configuration for project " + projectId, e);
		}
	}

	private ProjectMappings asProjectMappings(ConfigurationDao.Mappings value) {
		return new ProjectMappings(value.getPropertyScopes(), value.getPropertyLabels(), value.getStatusScopes(), value.getStatusLabels());
	}

	/**
	 * The wrapper is opened in try-with-resources, so it is closed after all paths are queried. A
	 * BugTrackerRemoteException becomes CannotReachGitLabServerException naming the tracker. A
	 * path that is listed twice makes Collectors.toMap throw IllegalStateException.
	 */
	private Map<String, ConfigurationPage.AvailableLabels> getAvailableLabels(BugTrackerBinding bugTrackerBinding) {
		BugTracker bugTracker = bugTrackerBinding.getBugtracker();
		try (GitLabApiWrapper gitLabApi = createGitLabApiWrapper(bugTracker)) {
			List<String> projectPaths = bugTrackerBinding.getProjectNames();
			return projectPaths.stream()
				.collect(Collectors.toMap(
					projectPath -> projectPath,
					projectPath -> findAvailableLabels(gitLabApi, projectPath)
				));
		} catch (BugTrackerRemoteException ex) {
			throw new CannotReachGitLabServerException(bugTracker.getName());
		}
	}

	/**
	 * Splits the project's labels into scopes and plain labels. The Sets remove duplicates, so
	 * several scoped labels sharing one scope give a single scope entry. Both lists are sorted
	 * alphabetically.
	 */
	private ConfigurationPage.AvailableLabels findAvailableLabels(GitLabApiWrapper gitLabApi, String projectPath) {
		Set<String> scopes = new HashSet<>();
		Set<String> labels = new HashSet<>();
		boolean projectIsAvailable = true;
		try {
			gitLabApi.getProjectLabels(projectPath)
				.forEach(label -> {
					if (ScopedLabelHelper.isScopedLabel(label.getName())) {
						scopes.add(ScopedLabelHelper.extractLabelScope(label.getName()));
					} else {
						labels.add(label.getName());
					}
				});
		} catch (GitLabApiException ex) {
			// in case the project isn't found or not accessible we set the flag to false
			projectIsAvailable = false;
		}

		// If the GitLab call failed, the flag is false and the lists hold whatever was collected
		// before the failure.
		return new ConfigurationPage.AvailableLabels(
			projectIsAvailable,
			scopes.stream().sorted().collect(Collectors.toList()),
			labels.stream().sorted().collect(Collectors.toList())
		);
	}

	/**
	 * Missing credentials raise CannotReachGitLabServerException here instead of creating a client
	 * without authentication.
	 */
	private GitLabApiWrapper createGitLabApiWrapper(BugTracker bugTracker) {
		Credentials credentials = getCredentials(bugTracker.getId())
			.orElseThrow(() -> new CannotReachGitLabServerException(bugTracker.getName()));
		return new GitLabApiWrapper(GitLabApiProvider.createGitLabApi(bugTracker.getUrl(), credentials));
	}

	/**
	 * Both credential kinds are fetched up front. Under APP_LEVEL only app-level credentials
	 * count, even when empty. Under any other policy, app-level credentials win and user
	 * credentials are the fallback.
	 */
	private Optional<Credentials> getCredentials(Long serverId) {
		BugTracker server = bugTrackerFinderService.findById(serverId);
		Optional<Credentials> appLevelCredentials = credentialsProvider.getAppLevelCredentials(server);
		Optional<Credentials> userCredentials = credentialsProvider.getCurrentUserCredentials(server);
		AuthenticationPolicy policy = server.getAuthenticationPolicy();
		// when the plugin runs on App-Level only, we only need the app-level auth
		if (policy.equals(AuthenticationPolicy.APP_LEVEL)) {
			return appLevelCredentials;
		}
		return appLevelCredentials.isPresent() ? appLevelCredentials : userCredentials;
	}

	/**
	 * Replaces only the property scopes and labels for the path and keeps its status lists. A path
	 * without an entry starts from Mappings.empty(). If no path has any non-empty list after the
	 * change, saveConfiguration clears the stored configuration.
	 */
	public void setPriorityMappings(Long tmProjectId, String remoteProjectPath, List<String> scopes, List<String> labels) {
		try {
			ConfigurationDao.PersistedConfiguration configuration = dao.loadOrGetDefaultConfiguration(tmProjectId);
			Map<String, ConfigurationDao.Mappings> mappingsByProject = configuration.getMappings();
			ConfigurationDao.Mappings updatedMappings = mappingsByProject.getOrDefault(remoteProjectPath, ConfigurationDao.Mappings.empty())
				.withPropertyLabels(labels)
				.withPropertyScopes(scopes);
			mappingsByProject.put(remoteProjectPath, updatedMappings);
			dao.saveConfiguration(tmProjectId, new ConfigurationDao.PersistedConfiguration(mappingsByProject));
		} catch (IOException ex) {
			throw new BugTrackerLocalException("Could not load configuration for project " + tmProjectId, ex);
		}
	}

	/**
	 * Mirror of setPriorityMappings: it replaces the status scopes and labels for the path and
	 * keeps its property lists.
	 */
	public void setStatusMappings(Long tmProjectId, String remoteProjectPath, List<String> scopes, List<String> labels) {
		try {
			ConfigurationDao.PersistedConfiguration configuration = dao.loadOrGetDefaultConfiguration(tmProjectId);
			Map<String, ConfigurationDao.Mappings> mappingsByProject = configuration.getMappings();
			ConfigurationDao.Mappings updatedMappings = mappingsByProject.getOrDefault(remoteProjectPath, ConfigurationDao.Mappings.empty())
				.withStatusLabels(labels)
				.withStatusScopes(scopes);
			mappingsByProject.put(remoteProjectPath, updatedMappings);
			dao.saveConfiguration(tmProjectId, new ConfigurationDao.PersistedConfiguration(mappingsByProject));
		} catch (IOException ex) {
			throw new BugTrackerLocalException("Could not load configuration for project " + tmProjectId, ex);
		}
	}

	/**
	 * Removing a path that has no entry changes nothing, but the configuration is still saved.
	 * Saving clears it once no path has non-empty mappings.
	 */
	public void removeProjectMappings(Long tmProjectId, String remoteProjectPath) {
		try {
			ConfigurationDao.PersistedConfiguration configuration = dao.loadOrGetDefaultConfiguration(tmProjectId);
			configuration.getMappings().remove(remoteProjectPath);
			dao.saveConfiguration(tmProjectId, new ConfigurationDao.PersistedConfiguration(configuration.getMappings()));
		} catch (IOException ex) {
			throw new BugTrackerLocalException("Could not load configuration for project " + tmProjectId, ex);
		}
	}

	public boolean hasConfiguration(EntityReference entityReference) {
		// Only PROJECT references can have a configuration. It is true when at least one remote
		// path has a stored entry.
		return EntityType.PROJECT.equals(entityReference.getType()) && !getConfiguredMappings(entityReference.getId()).isEmpty();
	}

}
