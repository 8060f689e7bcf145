// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

import java.util.List;

public class RemoteIssueSearchForm {
	private final List<Field> fields;

	public RemoteIssueSearchForm(List<Field> fields) {
		this.fields = fields;
	}

	public List<Field> getFields() {
		return fields;
	}

	public static Field textField(String id, String label) {
		InputType inputType = new InputType();
		inputType.setName(InputType.TypeName.TEXT_FIELD.value);
		Field field = new Field(id, label);
		field.setRendering(new Rendering(new String[0], inputType, false));
		return field;
	}
}
