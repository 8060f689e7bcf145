// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

/** How a field is entered; a field whose change the plug-in answers names the command that the change sends. */
public class InputType {
	public enum TypeName {
		TEXT_FIELD("text_field"), TEXT_AREA("text_area"), DROPDOWN_LIST("dropdown_list"), COMBO_BOX("combo_box"),
		DATE_PICKER("date_picker"), CHECKBOX("checkbox"), MULTI_SELECT("multi_select"), TAG_LIST("tag_list"),
		FREE_TAG_LIST("free_tag_list");

		public final String value;

		TypeName(String value) {
			this.value = value;
		}
	}

	private String name;
	private String format;
	private String onChangeCommand;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getOnChangeCommand() {
		return onChangeCommand;
	}

	public void setOnChangeCommand(String onChangeCommand) {
		this.onChangeCommand = onChangeCommand;
	}
}
