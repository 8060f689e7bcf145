// Stands in for the test-management host program: loads the plug-in jar given by -Dloader.path and offers one
// endpoint per host action under /backend/host.
package org.bravibex.tm.host;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "org.bravibex.tm")
public class HostApplication {
	public static void main(String[] args) {
		SpringApplication.run(HostApplication.class, args);
	}
}
