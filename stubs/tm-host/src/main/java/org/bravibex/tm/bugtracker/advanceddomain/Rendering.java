// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

public class Rendering {
	private final String[] operations;
	private final InputType inputType;
	private boolean required;

	public Rendering(String[] operations, InputType inputType, boolean required) {
		this.operations = operations;
		this.inputType = inputType;
		this.required = required;
	}

	public String[] getOperations() {
		return operations;
	}

	public InputType getInputType() {
		return inputType;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
