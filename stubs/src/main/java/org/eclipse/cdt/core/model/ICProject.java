// Stand-in for CDT's org.eclipse.cdt.core.model.ICProject, written from the plug-in's callers.
package org.eclipse.cdt.core.model;

public interface ICProject {
}
