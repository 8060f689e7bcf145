// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.csp.core.bugtracker.core.markdown;

/** Writes Markdown: each appended block ends with a blank line. */
public class ExtendedMarkdownBuilder {
	private final StringBuilder text = new StringBuilder();

	public String getLineSeparator() {
		return "\n";
	}

	private ExtendedMarkdownBuilder appendBlock(String block) {
		text.append(block).append("\n\n");
		return this;
	}

	public ExtendedMarkdownBuilder appendHeader2(String header) {
		return appendBlock("## " + header);
	}

	public ExtendedMarkdownBuilder appendHeader3(String header) {
		return appendBlock("### " + header);
	}

	public ExtendedMarkdownBuilder appendParagraph(String paragraph) {
		return appendBlock(paragraph);
	}

	public ExtendedMarkdownBuilder appendPlainText(String plainText) {
		text.append(plainText).append("\n");
		return this;
	}

	public ExtendedMarkdownBuilder appendCodeBlock(String code) {
		return appendBlock("```\n" + code + "\n```");
	}

	/** Every line of the nested builder's text is prefixed with "> ". */
	public ExtendedMarkdownBuilder appendQuoteBlock(ExtendedMarkdownBuilder nested) {
		return appendBlock(nested.build().trim().replaceAll("(?m)^", "> "));
	}

	public String link(String text, String url) {
		return "[" + text + "](" + url + ")";
	}

	public String image(String altText, String url) {
		return "!" + link(altText, url);
	}

	public String build() {
		return text.toString();
	}
}
