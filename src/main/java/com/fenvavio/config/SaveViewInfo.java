package com.fenvavio.config;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;

/**
 * Saves the target configurations of the projects when the workspace is saved.
 */
public class SaveViewInfo implements ISaveParticipant {

	@Override
	public void saving(ISaveContext context) {
		// A full save writes every project's target; a project save writes only that project's.
		if (context.getKind() == ISaveContext.FULL_SAVE) {
			TargetConfig.saveProjects();
		} else if (context.getKind() == ISaveContext.PROJECT_SAVE) {
			// runs under the project's rule: only its own target may be written
			TargetConfig tc = TargetConfigDatabase.getDefault().findTargetConfig(context.getProject().getName());
			// Projects without a target configuration are skipped.
			if (tc != null)
				tc.save(null, null);
		}
	}

	@Override
	public void prepareToSave(ISaveContext context) {
	}

	@Override
	public void doneSaving(ISaveContext context) {
	}

	@Override
	public void rollback(ISaveContext context) {
	}
}
