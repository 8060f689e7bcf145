// Stands in for a GitLab server: the REST calls under /api/v4 that the plug-in makes, over in-memory data seeded
// from gitlab-seed.json, with one accepted token.
package org.bravibex.stubs.gitlab;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class GitLabServer {
	public static void main(String[] args) {
		// One fixed token is accepted, where GitLab checks each user's own tokens.
		new SpringApplicationBuilder(GitLabServer.class)
			.properties("server.port=8081", "gitlab.token=stand-in-token", "gitlab.seed=classpath:gitlab-seed.json")
			.run(args);
	}

	/** Project ids come URL-encoded ("group%2Fapp"): the encoded slash stays in its path segment. */
	@Bean
	TomcatConnectorCustomizer encodedSlashes() {
		return connector -> connector.setEncodedSolidusHandling("passthrough");
	}
}
