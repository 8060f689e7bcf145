// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.definition.context;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A step's JSON names its kind in "type": standard, keyword or scripted. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
	@JsonSubTypes.Type(value = StandardExecutionStepInfo.class, name = "standard"),
	@JsonSubTypes.Type(value = KeywordExecutionStepInfo.class, name = "keyword"),
	@JsonSubTypes.Type(value = ScriptedExecutionStepInfo.class, name = "scripted")
})
public abstract class ExecutionStepInfo {
	private Long id;

	public Long getId() {
		return id;
	}

	public abstract TestCaseInfo.Kind getTestCaseKind();
}
