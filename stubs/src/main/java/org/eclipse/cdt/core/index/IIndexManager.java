// Stand-in for CDT's org.eclipse.cdt.core.index.IIndexManager, written from the plug-in's callers.
package org.eclipse.cdt.core.index;

public interface IIndexManager {
	void addIndexerSetupParticipant(IndexerSetupParticipant participant);

	void removeIndexerSetupParticipant(IndexerSetupParticipant participant);
}
