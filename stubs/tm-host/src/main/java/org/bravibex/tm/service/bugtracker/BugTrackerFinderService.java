// Stands in for the test-management host's API: only what the plug-in and the host stand-in use.
package org.bravibex.tm.service.bugtracker;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;

public interface BugTrackerFinderService {
	BugTracker findById(Long id);
}
