package org.bravibex.tm.plugin.bugtracker.gitlab.exceptions;

import org.bravibex.tm.exception.DomainException;

/**
 * This exception is raised when the bug tracker binding for the current project is broken :
 * either there is no gitlab bug tracker or it is not compliant
 */
public class BadBugTrackerConfigurationException extends DomainException {

    private static final String i18nKey = "henix.gitlab-bugtracker.exceptions.bad-bug-tracker-configuration";

    public BadBugTrackerConfigurationException() {
        // The same key goes to the parent and is returned by getI18nKey, so both resolve to one
        // message.
        super(i18nKey, null);
    }

    @Override
    public String getI18nKey() {
        return i18nKey;
    }
}
