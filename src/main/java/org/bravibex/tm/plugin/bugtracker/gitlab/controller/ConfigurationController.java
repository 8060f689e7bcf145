/*
 * REST endpoints under a project id path that read and change the GitLab configuration data, each
 * delegating straight to ConfigurationService. The GET returns the ConfigurationPage serialized as
 * the response body. The three POSTs take a JSON body naming a project path and then set priority
 * mappings, set status mappings, or remove the mappings for that path. Nothing is validated here,
 * so null or missing body fields reach the service as they are.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.controller;

import java.util.List;

import javax.inject.Named;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.bravibex.tm.plugin.bugtracker.gitlab.configuration.ConfigurationPage;
import org.bravibex.tm.plugin.bugtracker.gitlab.service.ConfigurationService;

@Controller("squash.tm.plugin.bugtracker.gitlab.ConfigurationController")
@RequestMapping("backend/plugin/gitlab-bugtracker/configuration/project/{projectId}")
public class ConfigurationController {
	private final ConfigurationService configurationService;

	public ConfigurationController(@Named("squash.tm.plugin.bugtracker.gitlab.ConfigurationService") ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	@GetMapping
	@ResponseBody
	public ConfigurationPage getConfigurationPageData(@PathVariable("projectId") Long projectId) {
		return configurationService.getConfigurationPageData(projectId);
	}

	/**
	 * The priority and status endpoints share ChangeMappingsRequestBody. The only difference
	 * between them is which service method receives the path, scopes and labels.
	 */
	@PostMapping("priority-mappings")
	@ResponseBody
	public void setPriorityMappings(@PathVariable("projectId") Long projectId, @RequestBody ChangeMappingsRequestBody requestBody) {
		configurationService.setPriorityMappings(projectId, requestBody.projectPath, requestBody.scopes, requestBody.labels);
	}

	/**
	 * Deserialization target for both mapping POSTs. The handlers read the package-private fields
	 * directly; the getters only expose the same values.
	 */
	static final class ChangeMappingsRequestBody {
		String projectPath;
		List<String> scopes;
		List<String> labels;

		public String getProjectPath() {
			return projectPath;
		}

		public List<String> getScopes() {
			return scopes;
		}

		public List<String> getLabels() {
			return labels;
		}
	}

	@PostMapping("status-mappings")
	@ResponseBody
	public void setStatusMappings(@PathVariable("projectId") Long projectId, @RequestBody ChangeMappingsRequestBody requestBody) {
		configurationService.setStatusMappings(projectId, requestBody.projectPath, requestBody.scopes, requestBody.labels);
	}

	@PostMapping("remove-mappings")
	@ResponseBody
	public void removeMappings(@PathVariable("projectId") Long projectId, @RequestBody RemoveMappingsRequestBody requestBody) {
		configurationService.removeProjectMappings(projectId, requestBody.projectPath);
	}

	/**
	 * Carries only the project path, since removal drops every mapping for that path and needs no
	 * scopes or labels.
	 */
	private static final class RemoveMappingsRequestBody {
		String projectPath;

		RemoveMappingsRequestBody() {}

		public String getProjectPath() {
			return projectPath;
		}
	}
}
