/*
 * A domain exception that names the bug tracker in its message and carries a fixed i18n key, which
 * lets the host show a translated text.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.exceptions;

import org.bravibex.tm.exception.DomainException;

/**
 * This exception is raised when the GitLab server of the bound bug tracker cannot be reached, or
 * no credentials are held for it.
 */
public class CannotReachGitLabServerException extends DomainException {

    private static final String i18nKey = "henix.gitlab-bugtracker.exceptions.cannot-reach-gitlab-server";

    public CannotReachGitLabServerException(String bugTrackerName) {
        // No cause is passed, so only the bug tracker name reaches the message.
        super("Cannot reach the GitLab server of bug tracker " + bugTrackerName, null);
    }

    @Override
    public String getI18nKey() {
        return i18nKey;
    }
}
