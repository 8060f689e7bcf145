/*
 * Tests the plugin configuration service in three ways. It checks which credentials are chosen
 * under each authentication policy. It checks that a project bound to a non-GitLab bug tracker is
 * rejected. It checks how label mappings per GitLab project path are saved, replaced and removed
 * over HTTP. page builds the service on mocks around project 7, which is bound to "group/app",
 * while the other tests go through the HostAndGitLab helpers. The third test depends on the order
 * of its own requests, since each step reads the state left by the step before it.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.CONFIGURATION;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.GITLAB_URL;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.HOST;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.TOKEN;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.get;
import static org.bravibex.tm.plugin.bugtracker.gitlab.HostAndGitLab.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.bugtracker.BugTrackerBinding;
import org.bravibex.tm.domain.project.GenericProject;
import org.bravibex.tm.domain.servers.AuthenticationPolicy;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;
import org.bravibex.tm.plugin.bugtracker.gitlab.configuration.ConfigurationPage;
import org.bravibex.tm.plugin.bugtracker.gitlab.exceptions.BadBugTrackerConfigurationException;
import org.bravibex.tm.plugin.bugtracker.gitlab.service.ConfigurationDao;
import org.bravibex.tm.plugin.bugtracker.gitlab.service.ConfigurationService;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.service.servers.CredentialsProvider;

class ConfigurationServiceTest {
	/** The page of a project bound to one bug tracker, with the given credentials held for it. */
	private static ConfigurationPage page(String kind, AuthenticationPolicy policy, String appLevelToken, String userToken) {
		// Bug tracker 1 uses token authentication; only its kind and policy vary between calls.
		BugTracker bugTracker = new BugTracker(1L, "GitLab", kind, GITLAB_URL, AuthenticationProtocol.TOKEN_AUTH, policy);
		GenericProjectManagerService projects = mock(GenericProjectManagerService.class);
		// Project 7 is bound to bug tracker 1 with the single path "group/app", which is the key
		// later read from getAvailableLabels.
		when(projects.findById(7L)).thenReturn(new GenericProject(7L, new BugTrackerBinding(bugTracker, List.of("group/app"))));
		BugTrackerFinderService bugTrackers = mock(BugTrackerFinderService.class);
		when(bugTrackers.findById(1L)).thenReturn(bugTracker);
		CredentialsProvider credentials = mock(CredentialsProvider.class);
		// A null token gives an empty Optional, meaning no credentials are held at that level.
		when(credentials.getAppLevelCredentials(bugTracker)).thenReturn(Optional.ofNullable(appLevelToken).map(TokenAuthCredentials::new));
		when(credentials.getCurrentUserCredentials(bugTracker)).thenReturn(Optional.ofNullable(userToken).map(TokenAuthCredentials::new));
		return new ConfigurationService(new ConfigurationDao(projects), projects, credentials, bugTrackers).getConfigurationPageData(7L);
	}

	@Test
	void credentialsAreChosenByPolicy() {
		// The app-level policy ignores a user token. With no app-level token, authentication is
		// required and the project paths stay null.
		ConfigurationPage appLevelOnly = page("gitlab.bugtracker", AuthenticationPolicy.APP_LEVEL, null, TOKEN);
		assertTrue(appLevelOnly.isAuthenticationRequired());
		assertEquals(AuthenticationPolicy.APP_LEVEL, appLevelOnly.getBugTrackerConnectInfo().getAuthPolicy());
		assertNull(appLevelOnly.getLinkedProjectPaths());

		// A valid token at the level the policy names makes group/app available.
		assertTrue(page("gitlab.bugtracker", AuthenticationPolicy.APP_LEVEL, TOKEN, null).getAvailableLabels().get("group/app").isProjectAvailable());
		assertTrue(page("gitlab.bugtracker", AuthenticationPolicy.USER, null, TOKEN).getAvailableLabels().get("group/app").isProjectAvailable());
		// Under the user policy, app-level credentials still come first.
		assertFalse(page("gitlab.bugtracker", AuthenticationPolicy.USER, "wrong", TOKEN).getAvailableLabels().get("group/app").isProjectAvailable());
		// With no token at either level, the user policy also asks for authentication.
		assertTrue(page("gitlab.bugtracker", AuthenticationPolicy.USER, null, null).isAuthenticationRequired());
	}

	@Test
	void projectWithoutAGitLabBugTrackerHasABadConfiguration() {
		// The kind "jira" is rejected with BadBugTrackerConfigurationException.
		assertThrows(BadBugTrackerConfigurationException.class, () -> page("jira", AuthenticationPolicy.USER, null, TOKEN));
		// Through the HTTP endpoint, the same failure for project 2 returns JSON whose message is
		// that exception's i18n key.
		assertEquals("henix.gitlab-bugtracker.exceptions.bad-bug-tracker-configuration",
			get("/backend/plugin/gitlab-bugtracker/configuration/project/2").get("message").asText());
	}

	private static Object stored() {
		// Reads the saved configuration of project 1 directly, without checks; null means nothing
		// is stored.
		return HOST.getBean(GenericProjectManagerService.class).getPluginConfigurationWithoutCheck(1L, WorkspaceType.CAMPAIGN_WORKSPACE, "gitlab-bugtracker");
	}

	private static String mappings(String projectPath) {
		// path returns a missing node for an unknown project path, and that node prints as empty
		// text, which the assertion after the removal relies on.
		return get(CONFIGURATION).get("configuredMappings").path(projectPath).toString();
	}

	@Test
	void configurationIsSavedReplacedAndRemoved() {
		post(CONFIGURATION + "/priority-mappings", "{\"projectPath\": \"group/app\", \"scopes\": [\"priority\"], \"labels\": [\"urgent\"]}");
		post(CONFIGURATION + "/status-mappings", "{\"projectPath\": \"group/app\", \"scopes\": [], \"labels\": [\"bug\"]}");
		// A second post of one kind replaces that kind's entry for the path, so scope "priority"
		// and label "urgent" are gone.
		post(CONFIGURATION + "/priority-mappings", "{\"projectPath\": \"group/app\", \"scopes\": [], \"labels\": [\"ui\"]}");
		// A second path keeps the stored configuration alive after group/app is removed.
		post(CONFIGURATION + "/status-mappings", "{\"projectPath\": \"alice/tools\", \"scopes\": [], \"labels\": [\"bug\"]}");
		// One path holds both kinds of mapping side by side, each with its own scopes and labels.
		assertEquals("{\"priorityScopes\":[],\"priorityLabels\":[\"ui\"],\"statusScopes\":[],\"statusLabels\":[\"bug\"]}", mappings("group/app"));

		post(CONFIGURATION + "/remove-mappings", "{\"projectPath\": \"group/app\"}");
		assertEquals("", mappings("group/app"));
		// Still stored, because the other path's status mapping remains.
		assertNotNull(stored());

		// A path left with empty lists only is no configuration at all.
		post(CONFIGURATION + "/status-mappings", "{\"projectPath\": \"alice/tools\", \"scopes\": [], \"labels\": []}");
		// Both the stored value and the listed paths are now empty, so nothing of either path
		// survives.
		assertNull(stored());
		assertEquals("{}", get(CONFIGURATION).get("configuredMappings").toString());
	}
}
