// Stand-in for CDT's org.eclipse.cdt.core.index.IndexerSetupParticipant, written from the plug-in's callers.
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.model.ICProject;

public abstract class IndexerSetupParticipant {
	/** @return true to keep the indexer of the project from being set up */
	public boolean postponeIndexerSetup(ICProject project) {
		return false;
	}
}
