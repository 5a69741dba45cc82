package com.fenvavio.config.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/** Creates workspace projects for the tests: C/C++ projects with a .cproject in CDT's shape (as the stand-in reads it). */
public class Projects {
	/** Linker options of the managed build: none, or the given option elements. */
	public static final String NO_OPTIONS = "";

	/**
	 * Creates (anew) an open project with the C nature (and C++ when cpp), whose .cproject holds one build configuration
	 * {@code com.fenvavio.advproject.config.exe.debug} with a C (or C++) linker tool carrying the given option elements.
	 */
	public static IProject cProject(String name, boolean cpp, String linkerOptions) throws CoreException {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (p.exists()) {
			// Deleting an existing project with its content lets a rerun start from a fresh
			// project.
			p.delete(true, true, null);
		}
		p.create(null);
		p.open(null);
		IProjectDescription d = p.getDescription();
		// The C nature is always present. The C++ nature is added only for cpp.
		d.setNatureIds(cpp ? new String[] { "org.eclipse.cdt.core.cnature", "org.eclipse.cdt.core.ccnature" }
				: new String[] { "org.eclipse.cdt.core.cnature" });
		p.setDescription(d, null);
		// The tool id gets ".exe.debug.1" and its superClass ".exe.debug" appended.
		String linker = cpp ? "com.fenvavio.advproject.cpp.link" : "com.fenvavio.advproject.link";
		// linkerOptions goes verbatim inside the tool element, so it must be well-formed XML or
		// empty.
		write(p.getFile(".cproject"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cproject>"
				+ "<storageModule moduleId=\"org.eclipse.cdt.core.settings\">"
				+ "<cconfiguration id=\"com.fenvavio.advproject.config.exe.debug.1\" name=\"Debug\">"
				+ "<storageModule moduleId=\"cdtBuildSystem\"><configuration id=\"com.fenvavio.advproject.config.exe.debug.1\" name=\"Debug\">"
				+ "<folderInfo id=\"f1\"><toolChain id=\"tc1\">"
				+ "<tool id=\"" + linker + ".exe.debug.1\" superClass=\"" + linker + ".exe.debug\" natureFilter=\""
				+ (cpp ? "ccnature" : "cnature") + "\">" + linkerOptions + "</tool>"
				+ "</toolChain></folderInfo></configuration></storageModule>"
				+ "</cconfiguration></storageModule></cproject>\n");
		return p;
	}

	/** Creates or replaces a workspace file with the given text. */
	public static IFile write(IFile f, String text) throws CoreException {
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		if (f.exists()) {
			// FORCE overwrites even when the file is out of sync with the disk.
			f.setContents(in, IResource.FORCE, null);
		} else {
			f.create(in, true, null);
		}
		return f;
	}

	/** @return the text of a workspace file */
	public static String read(IFile f) throws Exception {
		// Refreshing first picks up writes made outside the resource API, such as a workspace
		// save.
		f.refreshLocal(IResource.DEPTH_ZERO, null);
		try (var in = f.getContents(true)) {
			// Decoded as UTF-8, matching write().
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
