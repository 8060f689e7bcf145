// Stands in for the test-management host program: loads the plug-in jar given by -Dloader.path, keeps the host's
// data and offers one endpoint per host action under /backend/host.
package org.bravibex.tm.host;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.bravibex.tm.api.config.SquashPathProperties;

@SpringBootApplication(scanBasePackages = "org.bravibex.tm")
public class HostApplication {
	public static void main(String[] args) {
		SpringApplication.run(HostApplication.class, args);
	}

	@Bean
	SquashPathProperties squashPathProperties() {
		return new SquashPathProperties();
	}
}
