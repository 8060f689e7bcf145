// Stands in for the test-management host program: one endpoint per host action. Each takes the project's
// bug-tracker binding, gets a connector from the provider of its kind, authenticates it with the credentials that
// the host holds, calls one connector method and returns its result.
package org.bravibex.tm.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.csp.core.bugtracker.spi.AdvancedBugTrackerConnector;
import org.bravibex.csp.core.bugtracker.spi.AdvancedBugTrackerConnectorProvider;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor;
import org.bravibex.tm.api.plugin.ConfigurablePlugin;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.EntityType;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueFindContext;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueSearchForm;
import org.bravibex.tm.bugtracker.advanceddomain.RemoteIssueSearchRequest;
import org.bravibex.tm.bugtracker.definition.Attachment;
import org.bravibex.tm.bugtracker.definition.RemoteIssue;
import org.bravibex.tm.bugtracker.definition.context.BugTrackerBindingInfo;
import org.bravibex.tm.bugtracker.definition.context.RemoteIssueContext;
import org.bravibex.tm.domain.bugtracker.BugTrackerBinding;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.TokenAuthCredentials;

@RestController
@RequestMapping("/backend/host")
public class HostController {
	private final List<AdvancedBugTrackerConnectorProvider> providers;
	private final List<ConfigurablePlugin> plugins;
	private final HostBugTrackers bugTrackers;
	private final HostProjects projects;
	private final JdbcTemplate jdbcTemplate;

	public HostController(List<AdvancedBugTrackerConnectorProvider> providers, List<ConfigurablePlugin> plugins,
						  HostBugTrackers bugTrackers, HostProjects projects, JdbcTemplate jdbcTemplate) {
		this.providers = providers;
		this.plugins = plugins;
		this.bugTrackers = bugTrackers;
		this.projects = projects;
		this.jdbcTemplate = jdbcTemplate;
	}

	private AdvancedBugTrackerConnectorProvider provider(String kind) {
		return providers.stream().filter(p -> p.getBugTrackerKind().equals(kind)).findFirst()
			.orElseThrow(() -> new IllegalStateException("No connector provider for bug trackers of kind " + kind));
	}

	private BugTrackerBinding binding(long projectId) {
		BugTrackerBinding binding = projects.findById(projectId).getBugtrackerBinding();
		if (binding == null) {
			throw new IllegalStateException("Project " + projectId + " has no bug tracker");
		}
		return binding;
	}

	private AdvancedBugTrackerConnector connector(long projectId) {
		BugTracker bugTracker = binding(projectId).getBugtracker();
		AdvancedBugTrackerConnector connector = provider(bugTracker.getKind()).createConnector(bugTracker);
		connector.authenticate(bugTrackers.getCredentials(bugTracker)
			.orElseThrow(() -> new BugTrackerNoCredentialsException("No credentials are held for bug tracker " + bugTracker.getName())));
		return connector;
	}

	private void keepIssue(long projectId, AdvancedIssue issue) {
		jdbcTemplate.update("INSERT INTO ISSUE (PROJECT_ID, BUGTRACKER_ID, REMOTE_ISSUE_ID, ADDITIONAL_DATA) VALUES (?, ?, ?, ?)",
			projectId, binding(projectId).getBugtracker().getId(), issue.getId(), issue.getAdditionalData());
	}

	@GetMapping("/bugtracker-kinds")
	List<Map<String, Object>> bugTrackerKinds() {
		return providers.stream().map(provider -> Map.<String, Object>of(
			"kind", provider.getBugTrackerKind(),
			"label", provider.getLabel(),
			"projectHelpMessage", provider.getDescriptor().getProjectHelpMessage(),
			"usePathToProjects", provider.getDescriptor().usePathToProjects(),
			"authProtocols", provider.createConnector(null).getSupportedAuthProtocols())
		).collect(Collectors.toList());
	}

	@PostMapping("/bugtrackers/{id}/credentials")
	Map<String, Object> storeCredentials(@PathVariable long id, @RequestBody Map<String, String> body) {
		BugTracker bugTracker = bugTrackers.findById(id);
		Credentials credentials = new TokenAuthCredentials(body.get("token"));
		provider(bugTracker.getKind()).createConnector(bugTracker).checkCredentials(credentials);
		bugTrackers.setCurrentUserCredentials(bugTracker, credentials);
		return Map.of("stored", true);
	}

	@GetMapping("/projects/{id}/remote-project")
	AdvancedProject remoteProject(@PathVariable long id, @RequestParam String path, @RequestParam(defaultValue = "false") boolean byId) {
		return byId ? connector(id).findProjectById(path) : connector(id).findProject(path);
	}

	@PostMapping("/projects/{id}/report-form")
	RemoteIssue reportForm(@PathVariable long id, @RequestParam String path, @RequestBody RemoteIssueContext context) {
		return connector(id).createReportIssueTemplate(path, context);
	}

	@PostMapping("/projects/{id}/commands")
	Object command(@PathVariable long id, @RequestBody DelegateCommand command) {
		return connector(id).executeDelegateCommand(command);
	}

	@PostMapping("/projects/{id}/issues")
	AdvancedIssue reportIssue(@PathVariable long id, @RequestBody AdvancedIssue form) {
		AdvancedIssue issue = connector(id).createIssue(form);
		keepIssue(id, issue);
		return issue;
	}

	@PostMapping("/projects/{id}/issues/{remoteId}/attachments")
	void forwardAttachments(@PathVariable long id, @PathVariable String remoteId, @RequestParam List<MultipartFile> files) throws IOException {
		List<Attachment> attachments = new ArrayList<>();
		for (MultipartFile file : files) {
			attachments.add(new Attachment(file.getOriginalFilename(), file.getInputStream()));
		}
		connector(id).forwardAttachments(remoteId, attachments);
	}

	@GetMapping("/projects/{id}/issues/{remoteId}/url")
	Map<String, String> viewIssueUrl(@PathVariable long id, @PathVariable String remoteId) {
		return Map.of("url", connector(id).makeViewIssueUrl(remoteId).toString());
	}

	@GetMapping("/projects/{id}/issue-search-form")
	RemoteIssueSearchForm issueSearchForm(@PathVariable long id) {
		return connector(id).createIssueSearchForm(new BugTrackerBindingInfo(binding(id).getProjectNames()));
	}

	/** The issue found is attached: the host keeps it. */
	@PostMapping("/projects/{id}/issue-search")
	ResponseEntity<AdvancedIssue> searchIssue(@PathVariable long id, @RequestBody RemoteIssueSearchRequest request) {
		Optional<AdvancedIssue> issue = connector(id).searchIssue(request);
		issue.ifPresent(found -> keepIssue(id, found));
		return ResponseEntity.of(issue);
	}

	@GetMapping("/projects/{id}/issues")
	List<AdvancedIssue> issues(@PathVariable long id, @RequestParam List<String> keys) {
		return keys.size() == 1 ? List.of(connector(id).findIssue(keys.get(0))) : connector(id).findIssues(keys);
	}

	@GetMapping("/projects/{id}/known-issues")
	List<AdvancedIssue> knownIssues(@PathVariable long id) {
		List<String> keys = jdbcTemplate.queryForList("SELECT REMOTE_ISSUE_ID FROM ISSUE WHERE PROJECT_ID = ? AND BUGTRACKER_ID = ?",
			String.class, id, binding(id).getBugtracker().getId());
		return connector(id).findKnownIssues(keys, new RemoteIssueFindContext(id));
	}

	@GetMapping("/projects/{id}/interface")
	BugTrackerInterfaceDescriptor interfaceDescriptor(@PathVariable long id, @RequestParam String locale) {
		BugTrackerInterfaceDescriptor descriptor = connector(id).getInterfaceDescriptor();
		descriptor.setLocale(Locale.forLanguageTag(locale));
		return descriptor;
	}

	@GetMapping("/projects/{id}/plugins")
	List<Map<String, Object>> plugins(@PathVariable long id) {
		EntityReference project = new EntityReference(EntityType.PROJECT, id);
		List<Map<String, Object>> result = new ArrayList<>();
		for (ConfigurablePlugin plugin : plugins) {
			Map<String, Object> description = new LinkedHashMap<>();
			description.put("id", plugin.getId());
			description.put("name", plugin.getName());
			description.put("type", plugin.getType());
			description.put("workspace", plugin.getConfiguringWorkspace());
			description.put("configurationPath", plugin.getConfigurationPath(project));
			try {
				plugin.validate(project);
				description.put("valid", true);
			} catch (PluginValidationException e) {
				description.put("valid", false);
				description.put("validationMessage", e.getMessage());
			}
			result.add(description);
		}
		return result;
	}
}
