package com.fenvavio.config;

import com.fenvavio.config.database.TargetConfig;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;

/**
 * Saves the target configurations of the projects when the workspace is saved.
 */
public class SaveViewInfo implements ISaveParticipant {

	@Override
	public void saving(ISaveContext context) {
		if (context.getKind() == ISaveContext.FULL_SAVE || context.getKind() == ISaveContext.PROJECT_SAVE)
			TargetConfig.saveProjects();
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
