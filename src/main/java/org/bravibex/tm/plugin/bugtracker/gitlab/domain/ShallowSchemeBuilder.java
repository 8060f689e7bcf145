/*
 * Builds the read-only form of an issue that already exists in GitLab: five text-style fields
 * under one scheme. It also provides buildField, the shared way both scheme builders make a field.
 * Labels come from the plugin message source in the current thread's locale at the moment the
 * scheme is built.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.domain;

import gitlabbt.org.gitlab4j.api.models.Project;

import java.util.Arrays;

import javax.inject.Named;

import org.apache.commons.collections.map.MultiValueMap;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.bravibex.tm.bugtracker.advanceddomain.Field;
import org.bravibex.tm.bugtracker.advanceddomain.InputType;
import org.bravibex.tm.bugtracker.advanceddomain.Rendering;
import org.bravibex.tm.plugin.bugtracker.gitlab.client.GitLabApiWrapper;

/**
 * Builds the scheme of an existing issue: the fields that the connector fills when it reads an
 * issue. It makes no GitLab call.
 */
@Component("squash.tm.plugin.bugtracker.gitlab.ShallowSchemeBuilder")
public class ShallowSchemeBuilder {
	/**
	 * The scheme that the connector selects for every issue.
	 */
	static final String DEFAULT_SCHEME = "default";

	private final MessageSource messageSource;

	public ShallowSchemeBuilder(@Named("gitlabConnectorMessageSource") MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Uses neither the project nor the wrapper; the signature matches
	 * DeepSchemeBuilder.buildSchemes.
	 */
	public MultiValueMap buildSchemes(Project project, GitLabApiWrapper gitLabApi) {
		MultiValueMap schemes = new MultiValueMap();
		// The ids differ from the report form: a single "assignee" field, plus "status" and
		// "priority", which the report form lacks. The status label reuses the key of a table
		// header.
		schemes.putAll(DEFAULT_SCHEME, Arrays.asList(
			buildField(messageSource, "summary", "interface.report.summary.label", InputType.TypeName.TEXT_FIELD),
			buildField(messageSource, "description", "interface.report.description.label", InputType.TypeName.TEXT_AREA),
			buildField(messageSource, "assignee", "interface.report.assignee.label", InputType.TypeName.TEXT_FIELD),
			buildField(messageSource, "status", "interface.table.status.header", InputType.TypeName.TEXT_FIELD),
			buildField(messageSource, "priority", "interface.report.priority.label", InputType.TypeName.TEXT_FIELD)
		));
		return schemes;
	}

	/**
	 * A field that is not required, labelled from the plugin's messages in the current locale.
	 */
	static Field buildField(MessageSource messageSource, String id, String labelKey, InputType.TypeName typeName) {
		InputType inputType = new InputType();
		// The enum's value text, not its Java name, becomes the input type name.
		inputType.setName(typeName.value);
		// The label is resolved here, in the locale of the current thread. A missing key throws
		// NoSuchMessageException.
		Field field = new Field(id, messageSource.getMessage(labelKey, null, LocaleContextHolder.getLocale()));
		// Each field gets its own InputType and Rendering, so a later change such as setRequired
		// on one field affects no other field.
		field.setRendering(new Rendering(new String[0], inputType, false));
		return field;
	}
}
