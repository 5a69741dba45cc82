package com.fenvavio.utils.general;

import java.io.File;

/**
 * Opens the platform's terminal in a directory.
 */
public class CommandPrompt {

	public CommandPrompt(File dir) throws Exception {
		String[] cmd = Utils.isWindows() ? new String[] { "cmd", "/c", "start", "cmd" } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				: Utils.isMacOSX() ? new String[] { "open", "-a", "Terminal", dir.getAbsolutePath() } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				: new String[] { "x-terminal-emulator" }; //$NON-NLS-1$
		new ProcessBuilder(cmd).directory(dir).start();
	}
}
