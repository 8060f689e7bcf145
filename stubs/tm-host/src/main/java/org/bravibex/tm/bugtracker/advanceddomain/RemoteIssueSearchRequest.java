// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;

/** The terms a user typed in the search form, by field id; its JSON is that map. */
public class RemoteIssueSearchRequest {
	private final Map<String, String> searchTerms;

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public RemoteIssueSearchRequest(Map<String, String> searchTerms) {
		this.searchTerms = searchTerms;
	}

	public boolean hasSearchTerm(String fieldId) {
		String term = searchTerms.get(fieldId);
		return term != null && !term.isBlank();
	}

	public String getSearchTermStringValue(String fieldId) {
		return searchTerms.get(fieldId);
	}
}
