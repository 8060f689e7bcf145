/*
 * Serves the plugin's single page application. The GET handler logs at debug level and returns a
 * view name rather than a response body, because it has no @ResponseBody, so Spring resolves
 * index.html through its view handling.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class GitLabBugtrackerIndexController {
	public static final Logger LOGGER = LoggerFactory.getLogger(GitLabBugtrackerIndexController.class);

	/**
	 * Serves the single page application's index page.
	 */
	@GetMapping("/plugin/gitlab-bugtracker/index")
	public String index() {
		LOGGER.debug("Page request forwarded to GitLab Bugtracker index controller. Single page app will be served with current context path.");
		return "plugin/gitlab-bugtracker/index.html";
	}
}
