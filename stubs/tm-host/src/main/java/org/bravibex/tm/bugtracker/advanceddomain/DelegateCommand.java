// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.bugtracker.advanceddomain;

/** A command that the report form sends to the connector, with the form's context. */
public class DelegateCommand {
	public static class Context {
		private String remoteProject;
		private AdvancedIssueReportForm reportForm;

		public String getRemoteProject() {
			return remoteProject;
		}

		public AdvancedIssueReportForm getReportForm() {
			return reportForm;
		}
	}

	private String command;
	private Object argument;
	private Context context = new Context();

	private DelegateCommand() {
	}

	public DelegateCommand(String command, Object argument) {
		this.command = command;
		this.argument = argument;
	}

	public String getCommand() {
		return command;
	}

	public Object getArgument() {
		return argument;
	}

	public Context getContext() {
		return context;
	}
}
