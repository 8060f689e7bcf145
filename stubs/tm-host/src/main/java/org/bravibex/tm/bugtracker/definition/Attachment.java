// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.definition;

import java.io.InputStream;

public class Attachment {
	private final String name;
	private final InputStream streamContent;

	public Attachment(String name, InputStream streamContent) {
		this.name = name;
		this.streamContent = streamContent;
	}

	public String getName() {
		return name;
	}

	public InputStream getStreamContent() {
		return streamContent;
	}
}
