/*
 * Connects the bug-tracker SPI to a GitLab server. Each remote operation builds a new
 * GitLabApiWrapper from the bug tracker URL and the stored credentials, runs a lambda against it,
 * and turns GitLabApiException into BugTrackerRemoteException. Issues are identified locally by
 * GitLabIssueKey records (project path, global id, iid) read through the DAO. Issue lookups group
 * these keys by project path, load shallow project data, then query each project's issues by iid.
 * Known-issue lookups also derive status and priority from configured label mappings, and add
 * placeholder issues for keys whose issue or project could not be loaded. Remote calls depend on
 * setBugTracker having run, and on credentials set through authenticate or checkCredentials.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import gitlabbt.org.gitlab4j.api.Constants;
import gitlabbt.org.gitlab4j.api.GitLabApiException;
import gitlabbt.org.gitlab4j.api.models.AbstractUser;
import gitlabbt.org.gitlab4j.api.models.FileUpload;
import gitlabbt.org.gitlab4j.api.models.Issue;
import gitlabbt.org.gitlab4j.api.models.IssueFilter;
import gitlabbt.org.gitlab4j.api.models.Project;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.core.BugTrackerLocalException;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.csp.core.bugtracker.core.BugTrackerRemoteException;
import org.bravibex.csp.core.bugtracker.core.ProjectNotFoundException;
import org.bravibex.csp.core.bugtracker.core.UnsupportedAuthenticationModeException;
import org.bravibex.csp.core.bugtracker.core.markdown.ExtendedMarkdownBuilder;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.csp.core.bugtracker.net.AuthenticationCredentials;
import org.bravibex.csp.core.bugtracker.spi.AdvancedBugTrackerConnector;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssueReportForm;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.Field;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.advanceddomain.InputType;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueFindContext;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueSearchForm;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueSearchRequest;
import org.bravibex.tm.bugtracker.advanceddomain.Rendering;
import org.bravibex.tm.bugtracker.definition.Attachment;
import org.bravibex.tm.bugtracker.definition.RemoteIssue;
import org.bravibex.tm.bugtracker.definition.context.BugTrackerBindingInfo;
import org.bravibex.tm.bugtracker.definition.context.RemoteIssueContext;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.CredentialHolder;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiProvider;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.ScopedLabelHelper;
import org.bravibex.tm.plugin.bugtracker.gitlab.configuration.ProjectMappings;
import org.bravibex.tm.plugin.bugtracker.gitlab.conversion.RemoteIssueContextFormatter;
import org.bravibex.tm.plugin.bugtracker.gitlab.conversion.SquashToGitLabIssueConverter;
import org.bravibex.tm.plugin.bugtracker.gitlab.dao.GitLabIssueKeyDao;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.DeepSchemeBuilder;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.GitLabAdvancedIssue;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.GitLabIssueCreationParameters;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.GitLabIssueKey;
import org.bravibex.tm.plugin.bugtracker.gitlab.domain.ShallowSchemeBuilder;
import org.bravibex.tm.plugin.bugtracker.gitlab.extension.DelegateCommands;
import org.bravibex.tm.plugin.bugtracker.gitlab.service.ConfigurationService;
import org.bravibex.tm.plugin.bugtracker.gitlab.utils.GitLabCheckedConsumer;
import org.bravibex.tm.plugin.bugtracker.gitlab.utils.GitLabCheckedFunction;

/**
 * Prototype scope gives each lookup its own instance, so the bug tracker and credentials kept in
 * fields belong to that instance alone.
 */
@Component
@Scope("prototype")
public class GitLabBugtrackerConnector implements AdvancedBugTrackerConnector {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitLabBugtrackerConnector.class);


	/**
	 * Field id shared by createIssueSearchForm and searchIssue; both must use the same key or the
	 * search term is never found.
	 */
	private static final String PROJECT_PATH = "projectPath";
	/**
	 * Field id for the issue number; like PROJECT_PATH, it must match between the form and the
	 * search request.
	 */
	private static final String ISSUE_ID = "issueId";

	/**
	 * Supplies the base URL for API clients and view links, the id that scopes DAO lookups, and
	 * the name copied onto report forms.
	 */
	private BugTracker bugtracker;
	/**
	 * Filled by authenticate and read each time a client is created, so new credentials apply from
	 * the next remote call on.
	 */
	private final CredentialHolder credentialHolder = new CredentialHolder();

	/**
	 * Builds the light schemes used when projects are loaded for search and issue listing.
	 */
	@Inject
	@Named("squash.tm.plugin.bugtracker.gitlab.ShallowSchemeBuilder")
	private ShallowSchemeBuilder shallowSchemeBuilder;

	/**
	 * Builds the full schemes for report forms, plus the default value of the description template
	 * field.
	 */
	@Inject
	@Named("squash.tm.plugin.bugtracker.gitlab.DeepSchemeBuilder")
	private DeepSchemeBuilder deepSchemeBuilder;

	@Inject
	private GitLabBugtrackerConnectorInterfaceDescriptor bugTrackerInterfaceDescriptor;

	/**
	 * Resolves the plugin's stored remote issue keys into project path, global id and iid for this
	 * bug tracker.
	 */
	@Inject
	private GitLabIssueKeyDao gitLabIssueKeyDao;

	@Inject
	@Named("bravibex.bugtracker.gitlab.RemoteIssueContextFormatter")
	private RemoteIssueContextFormatter remoteIssueContextFormatter;

	@Inject
	@Named("gitlabConnectorMessageSource")
	private MessageSource messageSource;

	/**
	 * Provides label mappings, keyed by remote project path, for the test-management project given
	 * in a find context.
	 */
	@Inject
	@Named("squash.tm.plugin.bugtracker.gitlab.ConfigurationService")
	private ConfigurationService configurationService;

	@Override
	public void setBugTracker(BugTracker bugTracker) {
		this.bugtracker = bugTracker;
	}

	@Override
	public AuthenticationProtocol[] getSupportedAuthProtocols() {
		// Only token authentication is offered; the AuthenticationCredentials overloads below
		// reject every call.
		return new AuthenticationProtocol[] { AuthenticationProtocol.TOKEN_AUTH };
	}

	@Override
	public URL makeViewIssueUrl(String issueId) {
		try {
			// GitLab issue pages are addressed by project path and project-scoped iid, so the
			// stored key is resolved first. Example: base URL B, path "group/app" and iid 12 give
			// B/group/app/issues/12.
			GitLabIssueKey gitLabIssueKey = gitLabIssueKeyDao.fetchGitLabIssueKey(bugtracker.getId(), issueId);
			String url = String.format("%s/%s/issues/%s", bugtracker.getUrl(),
				gitLabIssueKey.getProjectPath(), gitLabIssueKey.getIid());
			return new URL(url);
		} catch (MalformedURLException e) {
			// A badly formed base URL surfaces as a remote error, the same type the API helpers
			// throw.
			throw new BugTrackerRemoteException(e);
		}
	}

	@Override
	public AdvancedProject findProject(String projectPath) throws BugTrackerRemoteException {
		// Loads the project and attaches only the shallow scheme; used wherever full field
		// metadata is not needed.
		return executeWithGitlabApi(gitLabApi -> {
			return doFetchShallowProject(projectPath, gitLabApi);
		});
	}

	private AdvancedProject doFetchShallowProject(String projectPath, GitLabApiWrapper gitLabApi) throws GitLabApiException {
		Project project = gitLabApi.getProject(projectPath);
		return convertShallowGitLabProject(project, gitLabApi);
	}

	private AdvancedProject convertShallowGitLabProject(Project project, GitLabApiWrapper gitLabApi) {
		MultiValueMap defaultScheme = shallowSchemeBuilder.buildSchemes(project, gitLabApi);
		// The project id is the full namespaced path, which later code compares with stored key
		// paths. The name adds the path for clarity: project "App" at "group/app" is shown as "App
		// (group/app)".
		return new AdvancedProject(
			project.getPathWithNamespace(),
			String.format("%s (%s)", project.getName(), project.getPathWithNamespace()),
			defaultScheme);
	}

	@Override
	public AdvancedProject findDeepProject(String projectPath) throws ProjectNotFoundException, BugTrackerRemoteException {
		// Same lookup as findProject, but with the deep scheme builder, for report forms.
		return executeWithGitlabApi(gitLabApi -> {
			return doFetchDeepProject(projectPath, gitLabApi);
		});
	}

	private AdvancedProject doFetchDeepProject(String projectPath, GitLabApiWrapper gitLabApi) throws GitLabApiException {
		Project project = gitLabApi.getProject(projectPath);
		return convertDeepGitLabProject(project, gitLabApi);
	}

	private AdvancedProject convertDeepGitLabProject(Project project, GitLabApiWrapper gitLabApi) {
		MultiValueMap defaultScheme = deepSchemeBuilder.buildSchemes(project, gitLabApi);
		return new AdvancedProject(
			project.getPathWithNamespace(),
			String.format("%s (%s)", project.getName(), project.getPathWithNamespace()),
			defaultScheme);
	}

	/**
	 * Try-with-resources closes the client after each call. A GitLabApiException thrown while
	 * creating the client or inside the consumer is rethrown unchecked.
	 */
	private void executeWithGitlabApi(GitLabCheckedConsumer consumer) {
		try (GitLabApiWrapper gitLabApi = createGitLabApiWrapper()) {
			consumer.accept(gitLabApi);
		} catch (GitLabApiException e) {
			throw new BugTrackerRemoteException(e);
		}
	}

	/**
	 * Value-returning twin of the consumer variant, with the same client lifetime and exception
	 * translation.
	 */
	private <T> T executeWithGitlabApi(GitLabCheckedFunction<T> function) {
		try (GitLabApiWrapper gitLabApi = createGitLabApiWrapper()) {
			return function.run(gitLabApi);
		} catch (GitLabApiException e) {
			throw new BugTrackerRemoteException(e);
		}
	}

	/**
	 * A fresh client on every call picks up the current URL and credentials. Nothing is cached
	 * between operations.
	 */
	private GitLabApiWrapper createGitLabApiWrapper() throws GitLabApiException {
		return new GitLabApiWrapper(GitLabApiProvider.createGitLabApi(bugtracker.getUrl(), credentialHolder.get()));
	}

	@Override
	public AdvancedProject findProjectById(String projectPath) throws ProjectNotFoundException, BugTrackerRemoteException {
		// Project ids are project paths, so lookup by id is the same as lookup by path.
		return findProject(projectPath);
	}

	@Override
	public AdvancedIssue createIssue(RemoteIssue remoteIssue) throws BugTrackerRemoteException {
		// The caller must pass an AdvancedIssue; any other RemoteIssue fails with
		// ClassCastException.
		final AdvancedIssue advancedIssue = (AdvancedIssue) remoteIssue;

		executeWithGitlabApi(gitLabApi -> {
			// The project id holds the namespaced path, which is stored in the key alongside the
			// new issue.
			String projectPath = advancedIssue.getProject().getId();
			final GitLabIssueCreationParameters parameters = SquashToGitLabIssueConverter.convert(advancedIssue);
			final Issue issue = gitLabApi.createIssue(parameters);
			// The global GitLab id becomes the local id. The JSON key (path plus iid) goes into
			// additional data so that later calls, such as forwardAttachments, can address the
			// issue inside its project. The same object is updated and returned.
			advancedIssue.setId(String.valueOf(issue.getId()));
			advancedIssue.setAdditionalData(GitLabIssueKey.create(issue, projectPath).toJsonString());
		});

		return advancedIssue;
	}

	/**
	 * Builds the search form with a combo box "projectPath" listing the remote project names
	 * and a required text field "issueId".
	 *
	 * @param bugTrackerBindingInfo holds the remote project names.
	 */
	@Override
	public RemoteIssueSearchForm createIssueSearchForm(BugTrackerBindingInfo bugTrackerBindingInfo) {
		// Labels follow the locale of the current request thread.
		final Locale locale = LocaleContextHolder.getLocale();

		final String projectPathLabel = messageSource.getMessage("interface.attach.project-path.label", null, locale);
		final String issueIdLabel = messageSource.getMessage("interface.attach.issue-id.label", null, locale);

		final Field projectPathField = new Field(PROJECT_PATH, projectPathLabel);

		InputType inputType = new InputType();
		inputType.setName(InputType.TypeName.COMBO_BOX.value);

		Rendering rendering = new Rendering(new String[0], inputType, true);
		projectPathField.setRendering(rendering);

		// Options come only from the remote project names bound to this binding. Each option uses
		// the name as both its value and its label.
		projectPathField.setPossibleValues(bugTrackerBindingInfo.getRemoteProjectNames()
			.stream()
			.map(projectName -> new FieldValue(projectName, projectName))
			.toArray(FieldValue[]::new));

		final Field issueIdField = RemoteIssueSearchForm.textField(ISSUE_ID, issueIdLabel);
		// The text field factory gives a rendering that is then marked required, so the form asks
		// for an issue number.
		issueIdField.getRendering().setRequired(true);

		return new RemoteIssueSearchForm(
			Arrays.asList(projectPathField, issueIdField)
		);
	}

	/**
	 * There are two search terms (projectPath, issueId); if one of them is missing, an exception is thrown.
	 *
	 * @param remoteIssueSearchRequest holds the search terms input by the user.
	 */
	@Override
	public Optional<AdvancedIssue> searchIssue(RemoteIssueSearchRequest remoteIssueSearchRequest) {
		// Both terms must be present; a request missing either one fails locally before any remote
		// call.
		if (remoteIssueSearchRequest.hasSearchTerm(PROJECT_PATH) && remoteIssueSearchRequest.hasSearchTerm(ISSUE_ID)) {

			final String projectPath = remoteIssueSearchRequest.getSearchTermStringValue(PROJECT_PATH);
			final String issueId = remoteIssueSearchRequest.getSearchTermStringValue(ISSUE_ID);

			return doSearchIssue(projectPath, issueId);
		}

		throw new BugTrackerLocalException(
			new IllegalArgumentException(
				String.format("The search terms should contain %s and %s.", PROJECT_PATH, ISSUE_ID)
			)
		);
	}

	private Optional<AdvancedIssue> doSearchIssue(String projectPath, String issueId) {
		// This method opens its own client, and the findProject call below opens a second one. The
		// issueId is sent as given to getIssues.
		try (GitLabApiWrapper gitLabApi = createGitLabApiWrapper()) {
			List<Issue> gitLabIssues = gitLabApi.getIssues(projectPath, issueId);
			// No match is reported as an empty Optional rather than an error. When several issues
			// come back, only the first is used.
			if (gitLabIssues.isEmpty()) {
				return Optional.empty();
			}
			Issue gitLabIssue = gitLabIssues.get(0);
			AdvancedProject advancedProject = findProject(projectPath);
			return Optional.of(convertGitLabIssue(advancedProject, gitLabIssue));
		} catch (GitLabApiException ex) {
			String translation = messageSource.getMessage(
				"interface.attach.issue-not-found", new Object[]{projectPath}, LocaleContextHolder.getLocale());

			throw new BugTrackerRemoteException(translation, ex);
		}
	}

	@Override
	public RemoteIssue createReportIssueTemplate(String projectPath, RemoteIssueContext remoteIssueContext) {
		try {
			// The deep project is needed so the form gets full field metadata. Any remote failure
			// while loading it is replaced by a project-not-found or bad-format message, without
			// the original cause.
			AdvancedProject project = findDeepProject(projectPath);
			return createReportForm(project, remoteIssueContext);
		} catch (BugTrackerRemoteException ex) {
			throw getProjectNotFoundException(projectPath);
		}
	}

	private BugTrackerRemoteException getProjectNotFoundException(String projectPath) {
		// A slash after the first character suggests a valid "namespace/project" path that was not
		// found. Example: "group/app" gives project-not-found, while "app" or "/app" gives the
		// wrong-format message.
		String i18nKey = projectPath.indexOf("/") > 0 ?
			"exception.project-not-found" : "exception.wrong-project-path-format";
		String translation = messageSource.getMessage(i18nKey, new Object[]{projectPath}, LocaleContextHolder.getLocale());

		return new BugTrackerRemoteException(translation, null);
	}

	/**
	 * Sets the common shape shared by report forms and converted issues: bug tracker name, project
	 * and the "default" scheme.
	 */
	private AdvancedIssueReportForm createAdvancedIssue(AdvancedProject project) {
		AdvancedIssueReportForm advancedIssue = new AdvancedIssueReportForm();
		advancedIssue.setBugtracker(bugtracker.getName());
		advancedIssue.setProject(project);
		advancedIssue.setCurrentScheme("default");
		return advancedIssue;
	}

	/**
	 * Fills the description template field with the deep builder's default, writes a description
	 * built from the test context, and keeps that context on the form for later delegate commands.
	 */
	private AdvancedIssue createReportForm(AdvancedProject project, RemoteIssueContext remoteIssueContext) {
		AdvancedIssueReportForm advancedIssue = createAdvancedIssue(project);

		advancedIssue.setFieldValue(
			"descriptionTemplate",
			deepSchemeBuilder.buildDefaultDescriptionTemplateValue()
		);

		advancedIssue.setDescription(
			remoteIssueContextFormatter.buildDefaultDescription(remoteIssueContext)
		);

		advancedIssue.setRemoteIssueContext(remoteIssueContext);

		return advancedIssue;
	}

	@Override
	public AdvancedIssue findIssue(String remoteIssueKey) {
		// Exactly one result is required. An unknown key or an issue not returned by GitLab gives
		// zero results, and zero or several raise IllegalStateException.
		List<AdvancedIssue> issues = findIssues(Collections.singletonList(remoteIssueKey));

		if (issues.size() == 1) {
			return issues.get(0);
		}
		throw new IllegalStateException("None or more than one issues found with key " + remoteIssueKey);
	}

	@Override
	public List<AdvancedIssue> findIssues(List<String> remoteIssueKeys) {
		// Keys the DAO does not know are simply absent from the map and so from the result.
		final Map<String, List<GitLabIssueKey>> issueByProjectPath = fetchIssueInformationByProjectPath(remoteIssueKeys);

		return executeWithGitlabApi(gitLabApi -> {
			List<AdvancedIssue> issues = new ArrayList<>();
			// Projects that fail to load are logged and left out of this map.
			Map<String, AdvancedProject> projectByPath = fetchShallowRemoteProjectsByPath(issueByProjectPath.keySet(), gitLabApi);
			for (Map.Entry<String, List<GitLabIssueKey>> entry : issueByProjectPath.entrySet()) {
				final String projectPath = entry.getKey();
				List<GitLabIssueKey> keys = entry.getValue();
				// One request per project, filtered by the stored iids of all its keys.
				IssueFilter issueFilter = buildIssueInternalIdFilter(keys);
				List<Issue> gitLabIssues = gitLabApi.getIssues(projectPath, issueFilter);

				issues.addAll(
					gitLabIssues.stream()
						.map(issue -> convertGitLabIssue(projectByPath.get(projectPath), issue))
						.collect(Collectors.toList())
				);
			}
			return issues;
		});
	}

	@Override
	public List<AdvancedIssue> findKnownIssues(List<String> remoteIssueKeys, RemoteIssueFindContext context) {
		final Map<String, List<GitLabIssueKey>> issueByProjectPath = fetchIssueInformationByProjectPath(remoteIssueKeys);
		// Mappings are fetched once for the test-management project and then looked up per remote
		// path.
		final Map<String, ProjectMappings> configuredMappings = configurationService.getConfiguredMappings(context.getTmProjectId());

		return executeWithGitlabApi(gitLabApi -> {
			List<AdvancedIssue> issues = new ArrayList<>();
			Map<String, AdvancedProject> projectByPath = fetchShallowRemoteProjectsByPath(issueByProjectPath.keySet(), gitLabApi);
			for (Map.Entry<String, List<GitLabIssueKey>> entry : issueByProjectPath.entrySet()) {
				List<GitLabIssueKey> keys = entry.getValue();
				String projectPath = entry.getKey();
				// An unreachable project does not fail the listing; its keys become placeholder
				// issues instead.
				if (projectByPath.containsKey(projectPath)) {
					IssueFilter issueFilter = buildIssueInternalIdFilter(keys);
					List<Issue> gitLabIssues = gitLabApi.getIssues(projectPath, issueFilter);
					issues.addAll(convertGitLabIssuesWithMappings(configuredMappings, projectByPath.get(projectPath), gitLabIssues));

					// Fewer results than keys means some issues were not returned. Example: keys
					// with ids 10, 11 and 12 and results 10 and 12 give one placeholder for 11.
					if (gitLabIssues.size() < keys.size()) {
						issues.addAll(stubMissingIssues(keys, gitLabIssues, projectByPath.get(projectPath)));
					}
				} else {
					issues.addAll(stubProjectNotFoundIssues(keys));
				}
			}
			return issues;
		});
	}

	/**
	 * All placeholders share one project named "-" and the same localized summary.
	 */
	private List<ProjectNotFoundDummyIssue> stubProjectNotFoundIssues(List<GitLabIssueKey> keys) {
		AdvancedProject notFoundProject = new AdvancedProject();
		notFoundProject.setName("-");

		final String summary = messageSource.getMessage(
			"interface.known-issues.project-not-found", null, LocaleContextHolder.getLocale());

		return keys
			.stream()
			.map(ProjectNotFoundDummyIssue::new)
			.peek(issue -> issue.setSummary(summary))
			.peek(issue -> issue.setProject(notFoundProject))
			.collect(Collectors.toList());
	}

	private List<AdvancedIssue> stubMissingIssues(List<GitLabIssueKey> keys, List<Issue> gitLabIssues, AdvancedProject project) {
		// Matching uses the global id of both sides, not the iid that was used for the query.
		List<Integer> foundIds = gitLabIssues.stream().map(Issue::getId).collect(Collectors.toList());
		final String summary = messageSource.getMessage(
			"interface.known-issues.issue-not-found", null, LocaleContextHolder.getLocale());

		return keys
			.stream()
			.filter(gitLabIssueKey -> !foundIds.contains(gitLabIssueKey.getId()))
			.map(ProjectNotFoundDummyIssue::new)
			.peek(issue -> issue.setSummary(summary))
			.peek(issue -> issue.setProject(project))
			.collect(Collectors.toList());
	}

	/**
	 * Placeholder issue that keeps its key so it can still show a remote key and id when GitLab
	 * did not return it.
	 */
	private static class ProjectNotFoundDummyIssue extends AdvancedIssue {
		private final GitLabIssueKey gitLabIssueKey;

		ProjectNotFoundDummyIssue(GitLabIssueKey key) {
			this.gitLabIssueKey = key;
			setId(key.getId().toString());
		}

		@Override
		public String getRemoteKey() {
			// Shows the project-scoped number, for example iid 7 gives "#7".
			return "#" + gitLabIssueKey.getIid();
		}
	}

	/**
	 * Starts from a report form for the project, copies it into a GitLabAdvancedIssue, then fills
	 * id, title, description, assignees and the JSON key. The project must not be null, since its
	 * id supplies the path stored in the key.
	 */
	private GitLabAdvancedIssue convertGitLabIssue(AdvancedProject advancedProject, Issue gitLabIssue) {
		AdvancedIssueReportForm reportForm = createAdvancedIssue(advancedProject);
		GitLabAdvancedIssue advancedIssue = GitLabAdvancedIssue.from(reportForm);

		String projectPath = advancedIssue.getProject().getId();

		advancedIssue.setId(String.valueOf(gitLabIssue.getId()));
		advancedIssue.setSummary(gitLabIssue.getTitle());
		advancedIssue.setDescription(gitLabIssue.getDescription());
		appendAssignees(advancedIssue, gitLabIssue);
		advancedIssue.setAdditionalData(GitLabIssueKey.create(gitLabIssue, projectPath).toJsonString());

		return advancedIssue;
	}

	private List<GitLabAdvancedIssue> convertGitLabIssuesWithMappings(
		Map<String, ProjectMappings> configuredMappings,
		AdvancedProject advancedProject,
		List<Issue> gitLabIssues
	) {
		return gitLabIssues.stream().map(gitLabIssue -> {
			GitLabAdvancedIssue advancedIssue = convertGitLabIssue(advancedProject, gitLabIssue);
			String projectPath = advancedIssue.getProject().getId();
			// Projects with no configured mapping get no status or priority fields at all.
			ProjectMappings mappingsConfiguration = configuredMappings.get(projectPath);
			if (mappingsConfiguration != null) {
				appendMappedStatusesAndPriorities(advancedIssue, mappingsConfiguration, gitLabIssue);
			}

			return advancedIssue;
		}).collect(Collectors.toList());
	}

	private void appendMappedStatusesAndPriorities(
		AdvancedIssue advancedIssue,
		ProjectMappings mappingsConfiguration,
		Issue gitLabIssue) {

		// Status and priority are not native GitLab fields here; they are derived from the issue's
		// labels.
		List<String> issueLabels = gitLabIssue.getLabels();

		List<String> statusValue = extractMappedStatusLabels(mappingsConfiguration, issueLabels);
		List<String> priorityValue = extractMappedPriorityLabels(mappingsConfiguration, issueLabels);

		// Several matches are joined with ", ". No match gives an empty string, which is still set
		// as the field value.
		String joinedStatusLabels = String.join(", ", statusValue);
		String joinedPriorityLabels = String.join(", ", priorityValue);

		advancedIssue.setFieldValue("status", new FieldValue(joinedStatusLabels, joinedStatusLabels));
		advancedIssue.setFieldValue("priority", new FieldValue(joinedPriorityLabels, joinedPriorityLabels));
	}

	/**
	 * Plain labels must equal a configured status label. Scoped labels count when their scope is
	 * configured, and they contribute the label without its scope. Plain matches come first, then
	 * scoped ones, each group in the issue's label order.
	 */
	private List<String> extractMappedStatusLabels(ProjectMappings mappingsConfiguration, List<String> labels) {
		Stream<String> statusLabels = labels.stream()
			.filter(l -> mappingsConfiguration.getStatusLabels().contains(l));
		Stream<String> statusScopedLabels = labels.stream()
			.filter(ScopedLabelHelper::isScopedLabel)
			.filter(l -> mappingsConfiguration.getStatusScopes().contains(ScopedLabelHelper.extractLabelScope(l)))
			.map(l -> ScopedLabelHelper.removeLabelScope(l));

		return Stream.concat(statusLabels, statusScopedLabels).collect(Collectors.toList());
	}

	/**
	 * Same rules as for status, applied to the configured priority labels and scopes.
	 */
	private List<String> extractMappedPriorityLabels(ProjectMappings mappingsConfiguration, List<String> labels) {
		Stream<String> priorityLabels = labels.stream()
			.filter(l -> mappingsConfiguration.getPriorityLabels().contains(l));
		Stream<String> priorityScopedLabels = labels.stream()
			.filter(ScopedLabelHelper::isScopedLabel)
			.filter(l -> mappingsConfiguration.getPriorityScopes().contains(ScopedLabelHelper.extractLabelScope(l)))
			.map(l -> ScopedLabelHelper.removeLabelScope(l));

		return Stream.concat(priorityLabels, priorityScopedLabels).collect(Collectors.toList());
	}

	/**
	 * Both lists walk the assignees in the same order, so ids and names line up. Example: user1
	 * with id 3 and user2 with id 5 give value "3,5" and display "user1, user2".
	 */
	private void appendAssignees(AdvancedIssue advancedIssueToAppendTo, Issue gitLabIssue) {
		List<String> assigneeUsernames = gitLabIssue.getAssignees().stream()
			.map(AbstractUser::getUsername)
			.collect(Collectors.toList());

		// The display value of the assignees field will be the join of the usernames of the assignees
		String displayValue = String.join(", ", assigneeUsernames);

		List<String> assigneeIds = gitLabIssue.getAssignees().stream()
			.map(AbstractUser::getId)
			.map(Object::toString)
			.collect(Collectors.toList());

		// The actual value of the assignees field will be a comma separated list of their ids
		String joinedIds = String.join(",", assigneeIds);

		advancedIssueToAppendTo.setFieldValue(
			"assignee", new FieldValue(joinedIds, displayValue));
	}

	/**
	 * Querying by iid matches how keys are stored per project. A single filter covers all keys of
	 * one project.
	 */
	private IssueFilter buildIssueInternalIdFilter(List<GitLabIssueKey> keys) {
		IssueFilter issueFilter = new IssueFilter();
		// Only fetches by pre-saved iid
		issueFilter.setIids(keys.stream().map(GitLabIssueKey::getIid).map(String::valueOf).collect(Collectors.toList()));
		// Include closed issues which may be already saved
		issueFilter.setScope(Constants.IssueScope.ALL);

		return issueFilter;
	}

	/**
	 * Failures are logged and skipped, so a missing entry tells callers the project could not be
	 * loaded. Entries are keyed by the returned namespaced path.
	 */
	private Map<String, AdvancedProject> fetchShallowRemoteProjectsByPath(Set<String> projectPaths, GitLabApiWrapper gitLabApi) throws GitLabApiException {
		List<AdvancedProject> advancedProjects = new ArrayList<>();

		for (String projectPath : projectPaths) {
			try {
				advancedProjects.add(doFetchShallowProject(projectPath, gitLabApi));
			} catch (GitLabApiException gitLabApiException) {
				LOGGER.warn(String.format("Could not find project with path %s.", projectPath));
			}
		}

		return advancedProjects
			.stream()
			.collect(Collectors.toMap(AdvancedProject::getId, Function.identity()));
	}

	/**
	 * Groups keys by project so that issues are fetched with one request per project.
	 */
	private Map<String, List<GitLabIssueKey>> fetchIssueInformationByProjectPath(List<String> remoteIssueKeys) {
		List<GitLabIssueKey> gitLabIssueKeys = fetchGitLabIssueKeys(remoteIssueKeys);
		return gitLabIssueKeys
			.stream()
			.collect(Collectors.groupingBy(GitLabIssueKey::getProjectPath));
	}

	private List<GitLabIssueKey> fetchGitLabIssueKeys(List<String> remoteIssueKeys) {
		// The lookup is scoped to this bug tracker's id.
		return gitLabIssueKeyDao.fetchGitLabIssueKeys(bugtracker.getId(), remoteIssueKeys);
	}

	@Override
	public void forwardAttachments(String remoteKey, List<Attachment> attachments) {
		// Loads the issue to get its current description and stored key. findIssue throws when it
		// does not find exactly one issue.
		final AdvancedIssue advancedIssue = this.findIssue(remoteKey);

		if (advancedIssue == null) {
			throw new BugTrackerLocalException("Cannot find issue with ID " + remoteKey + " to attach to.", null);
		}

		// The key stored in additional data gives the project path and iid needed for upload and
		// update.
		GitLabIssueKey gitLabIssueKey = GitLabIssueKey.fromJsonString(advancedIssue.getAdditionalData());

		executeWithGitlabApi(gitLabApiWrapper -> {
			// Files are uploaded to the project first. The returned map pairs each attachment with
			// its upload, whose URL is used below.
			final Map<Attachment, FileUpload> uploadByAttachment = gitLabApiWrapper.addProjectUploads(gitLabIssueKey.getProjectPath(), attachments);

			// Append the newly uploaded files at the end of the issue's description
			final ExtendedMarkdownBuilder markdownBuilder = new ExtendedMarkdownBuilder();

			uploadByAttachment.forEach((attachment, fileUpload) -> {
				// Images are embedded and other files are linked, one paragraph each, in the map's
				// iteration order.
				final boolean isImageFile = hasImageFileExtension(attachment.getName());
				final String linkOrImage = isImageFile ?
					markdownBuilder.image(attachment.getName(), fileUpload.getUrl()) :
					markdownBuilder.link(attachment.getName(), fileUpload.getUrl());

				markdownBuilder.appendParagraph(linkOrImage);
			});

			// A null description counts as empty. The new markdown is appended after a line
			// separator, and the whole text is written back as the issue's description.
			String newDescription = StringUtils.defaultString(advancedIssue.getDescription())
				+ markdownBuilder.getLineSeparator()
				+ markdownBuilder.build();

			gitLabApiWrapper.setIssueDescription(gitLabIssueKey.getProjectPath(), gitLabIssueKey.getIid(), newDescription);
		});

	}

	/**
	 * The suffix check ignores case: "Shot.PNG" is treated as an image, "report.pdf" is not.
	 */
	private static boolean hasImageFileExtension(String name) {
		name = name.toLowerCase();
		return Stream.of(".jpg", ".jpeg", ".png", ".webp", ".bmp", ".tiff", ".tif", ".gif").anyMatch(name::endsWith);
	}

	@Override
	public Object executeDelegateCommand(DelegateCommand delegateCommand) {
		LOGGER.debug("BEGIN : execute delegate command");
		if (DelegateCommands.isSetLabelsCommand(delegateCommand)) {
			return DelegateCommands.executeSetLabelsCommand(delegateCommand);
		} else if (DelegateCommands.isSetDescriptionTemplateCommand(delegateCommand)) {
			try {
				return DelegateCommands.executeSetDescriptionTemplateCommand(delegateCommand, createGitLabApiWrapper(),
					remoteIssueContextFormatter);
			} catch (GitLabApiException e) {
				throw new BugTrackerRemoteException(e);
			}
		}
		LOGGER.debug("END : no suitable delegate command found");
		return null;
	}

	@Override
	public void linkIssues(String s, List<String> list) {

	}

	/**
	 * Returns the injected descriptor unchanged.
	 */
	public BugTrackerInterfaceDescriptor getInterfaceDescriptor() {
		return bugTrackerInterfaceDescriptor;
	}

	@Override
	public void authenticate(Credentials credentials) throws UnsupportedAuthenticationModeException {
		// Only stores the credentials; no remote call is made until a later operation.
		credentialHolder.set(credentials);
	}

	private void checkCommunicationWithGitLab() {
		// Execute a simple request; a failure is rethrown as a BugTrackerRemoteException
		executeWithGitlabApi((GitLabCheckedConsumer) GitLabApiWrapper::getVersion);
	}

	@Override
	public void checkCredentials(Credentials credentials) throws BugTrackerNoCredentialsException, BugTrackerRemoteException {
		// Credentials are stored before the check, so they stay set even if the check then fails.
		authenticate(credentials);
		checkCommunicationWithGitLab();
	}

	@Override
	public void authenticate(AuthenticationCredentials authenticationCredentials) {
		// Only the Credentials overloads are supported; every call here throws.
		throw new UnsupportedOperationException("Only Token auth is supported. " +
			"If this method is called, it's probably because the core of squash tm has not evolved to handle non basic auth bt plugins");
	}

	@Override
	public void checkCredentials(AuthenticationCredentials authenticationCredentials)
		throws BugTrackerNoCredentialsException, BugTrackerRemoteException {
		throw new UnsupportedOperationException("Only Token auth is supported. " +
			"If this method is called, it's probably because the core of squash tm has not evolved to handle non basic auth bt plugins");
	}
}
