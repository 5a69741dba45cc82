/*
 * Command handler whose execute does nothing and returns null, so the command bound to it has no
 * effect.
 */
package com.fenvavio.config.database.command;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DummyCommandForArt107891 extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		return null;
	}

}
