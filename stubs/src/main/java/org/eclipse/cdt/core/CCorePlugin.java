// Stand-in for CDT's org.eclipse.cdt.core.CCorePlugin, written from the plug-in's callers.
package org.eclipse.cdt.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IndexerSetupParticipant;

import com.fenvavio.stubs.CdtVariables;

public class CCorePlugin {
	private static final CCorePlugin DEFAULT = new CCorePlugin();
	private static final CdtVariables VARIABLES = new CdtVariables();
	private static final IIndexManager INDEX_MANAGER = new IIndexManager() {
		// Participants are only stored here and never consulted, unlike CDT's index manager, which
		// asks them whether to postpone a project's indexer setup.
		private final List<IndexerSetupParticipant> participants = new CopyOnWriteArrayList<>();

		@Override
		public void addIndexerSetupParticipant(IndexerSetupParticipant participant) {
			participants.add(participant);
		}

		@Override
		public void removeIndexerSetupParticipant(IndexerSetupParticipant participant) {
			participants.remove(participant);
		}
	};

	public static CCorePlugin getDefault() {
		return DEFAULT;
	}

	public static IUserVarSupplier getUserVarSupplier() {
		return VARIABLES;
	}

	public static IIndexManager getIndexManager() {
		return INDEX_MANAGER;
	}

	public ICdtVariableManager getCdtVariableManager() {
		return VARIABLES;
	}
}
