/*
 * Lets the user pick a flash driver file (extension ".cfx") through a combo box that can also be
 * typed into, plus two buttons that open tree browsers. The constructor stores the initial value,
 * project and chip before calling getDialogData, because buildOptions reads project and chip.
 * getDialogData builds fFilenameText and fills its choices from buildOptions. The browse buttons
 * write a "${workspace_loc:}"-prefixed path into that same combo. getPath reads the combo's
 * current value, so it reflects typed text, a listed name or a browsed path alike.
 */
package com.fenvavio.config.database.editor;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;
import com.fenvavio.utils.dialogs.GadgetCombo;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.GadgetPushButton;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class CRTFlashBrowserDialog extends GadgetDialog {
    /**
     * The folder filter and the tree filter compare this suffix with case-sensitive endsWith, so
     * "a.CFX" is neither listed nor shown in the tree.
     */
    private static final String DRIVER_EXTENSION = ".cfx";
    /**
     * Created in getDialogData and shared by both browse buttons and getPath, so it must exist
     * before any of them run.
     */
    private GadgetCombo fFilenameText;
    /**
     * Accepts by name alone, so a directory whose name ends in ".cfx" would also be listed.
     */
    private final FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(DRIVER_EXTENSION);
        }
    };
    /**
     * Used as this dialog's title and as the title of both tree browsers.
     */
    private String fTitle = "LinkServer flash driver";

    /**
     * Browses the whole workspace; the full path already starts with "/", so "/proj/drv/a.cfx"
     * becomes "${workspace_loc:}/proj/drv/a.cfx".
     */
    public class WorkspaceBrowseButton extends GadgetPushButton {
        public WorkspaceBrowseButton() {
            super("workspace", "Browse workspace...", "Browse workspace for flash driver");
            setColumns(1);
        }

        @Override
        public void buttonPushed(String id) {
            IPath file = openScriptWorkspaceBrowser(getShell());
            if (file != null) {
                fFilenameText.setValue("${workspace_loc:}" + file);
            }
            // Runs on cancel as well, so the combo redraws with its unchanged value.
            fFilenameText.refresh();
        }

        @Override
        public String getWidgetValue() {
            return null;
        }
    }

    /**
     * Browses only the dialog's project; a project-relative "drv/a.cfx" becomes
     * "${workspace_loc:}/${ProjName}/drv/a.cfx", with both variables left unresolved here.
     */
    public class ProjectBrowseButton extends GadgetPushButton {
        public ProjectBrowseButton() {
            super("project", "Browse project...", "Browse project for flash driver");
            setColumns(1);
        }

        @Override
        public void buttonPushed(String id) {
            IPath file = openScriptProjectBrowser(getShell());
            if (file != null)
                fFilenameText.setValue("${workspace_loc:}/${ProjName}/" + file);
            fFilenameText.refresh();
        }

        @Override
        public String getWidgetValue() {
            return null;
        }
    }

    private String fInitialValue;
    private IProject project;
    private ChipVendor chip;

    public CRTFlashBrowserDialog(Shell parentShell, String initialValue, IProject project, ChipVendor chip) {
        super(parentShell);
        fInitialValue = initialValue;
        this.project = project;
        this.chip = chip;
        // The combo spans both columns, and the two buttons sit side by side below it, one column
        // each.
        setColumns(2);
        GadgetData[] data = getDialogData();
        setData(data);
        setDialogTitle(fTitle);
    }

    public String getPath() {
        return fFilenameText.getValue();
    }

    protected GadgetData[] getDialogData() {
        fFilenameText = new GadgetCombo("drivername", SWT.BORDER, "Flash driver", "Enter value", fInitialValue);
        fFilenameText.setColumns(2);
        fFilenameText.setValueArray(buildOptions());
        return (new GadgetData[] { new GadgetGroup("Flash Driver", 4), fFilenameText, new ProjectBrowseButton(), new WorkspaceBrowseButton() });
    }

    /**
     * Builds the combo choices in three parts: a blank entry, then the sorted names from the
     * LinkServer flash home, then the sorted names from the part's own flash paths. Repeats are
     * dropped by name. Example: home holds b.cfx and a.cfx, and a part folder holds c.cfx and
     * a.cfx; the result is ["", "a.cfx", "b.cfx", "c.cfx"].
     */
    private String[] buildOptions() {
        Set<String> flashFiles = new LinkedHashSet<String>();
        File flashFolder;
        String[] files;
        List<String> partFlashes = new ArrayList<String>();

        flashFolder = Utils.getLinkServerFlashHome().toFile();
        // File.list returns null when the path is not a readable directory, hence the null check
        // that follows.
        files = (flashFolder.exists() ? flashFolder.list(filter) : new String[] {});

        if (files != null && files.length != 0) {
            // Plain String order, which is case-sensitive, so "Z.cfx" sorts before "a.cfx".
            Arrays.sort(files, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            flashFiles.addAll(Arrays.asList(files));
        }

        List<IPath> flashPaths;

        // Stays null when there is neither a project nor a chip, or when the project has no target
        // config. Only home-folder names are offered then.
        flashPaths = null;

        // A project takes precedence; when a project is given but has no config, the chip is not
        // consulted.
        if (project != null) {
            TargetConfig tc = TargetConfigDatabase.getDefault().findTargetConfig(project.getName());
            if (tc != null)
                flashPaths = tc.getFlashPaths();
        } else if (chip != null) {
            flashPaths = chip.getFlashPath();
        }
        // If the home folder is one of the paths, all extra paths are skipped, not only that
        // entry.
        if (flashPaths != null && !flashPaths.contains(Utils.getLinkServerFlashHome())) {
            for (IPath flashPath : flashPaths) {
                flashFolder = flashPath.toFile();
                if (flashFolder.exists()) {
                    for (String f : flashFolder.list(filter)) {
                        // Names are deduplicated across folders, so a file with the same name in
                        // two folders appears once.
                        if (!partFlashes.contains(f))
                            partFlashes.add(f);
                    }
                }
            }
        }

        if (partFlashes != null && !partFlashes.isEmpty()) {
            Collections.sort(partFlashes, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            // Appended after the home names, and the LinkedHashSet keeps first-insertion order, so
            // a name already present keeps its home position.
            flashFiles.addAll(partFlashes);
        }
        
        // The leading empty string gives the combo a blank first choice.
        return Stream.concat(Stream.of(""), Arrays.stream(flashFiles.toArray())).toArray(String[]::new);
    }
    
    /**
     * Opens a tree rooted at the project. It returns the chosen file's project-relative path, or
     * null when cancelled.
     */
    private IPath openScriptProjectBrowser(Shell shell) {
        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(shell, new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());
        dialog.setTitle(fTitle);
        dialog.setAllowMultiple(false);
        dialog.setMessage("Select the elements from the tree:");
        dialog.setValidator(new ISelectionStatusValidator() {

            @Override
            public IStatus validate(Object[] selection) {
                // OK only for exactly one IFile whose extension, without the dot, matches "cfx"
                // ignoring case. Folders and projects produce the error status, which keeps OK
                // disabled.
                if (selection != null && selection.length == 1) {
                    for (Object element : selection) {
                        if (element instanceof IFile) {
                            IFile file = (IFile) element;
                            if (file.getFileExtension().equalsIgnoreCase(DRIVER_EXTENSION.substring(1))) {
                                return new Status(IStatus.OK, Activator.getDefault().getPluginID(), "Selected flash driver: " + file.getName());
                            }
                        }
                    }
                }
                return new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), "Wrong selection. Please select a file with extension '" + DRIVER_EXTENSION + "'");
            }
        });
        // Hides non-.cfx files but keeps every container, so the user can still navigate folders,
        // including ones that hold no driver.
        dialog.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element instanceof IFile) {
                    IFile file = (IFile) element;
                    return (file.getName().endsWith(DRIVER_EXTENSION));
                }
                return true;
            }
        });
        dialog.setInput(project);
        if (dialog.open() == Window.OK) {
            // The validator lets OK through only for a single IFile, and this cast relies on that.
            return ((IFile) (dialog.getFirstResult())).getProjectRelativePath();
        }
        return null;
    }

    /**
     * Same browser as the project variant, but rooted at the workspace root, and it returns the
     * full workspace path.
     */
    private IPath openScriptWorkspaceBrowser(Shell shell) {
        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(shell, new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());
        dialog.setTitle(fTitle);
        dialog.setAllowMultiple(false);
        dialog.setMessage("Select the elements from the tree:");
        dialog.setValidator(new ISelectionStatusValidator() {

            @Override
            public IStatus validate(Object[] selection) {
                if (selection != null && selection.length == 1) {
                    for (Object element : selection) {
                        if (element instanceof IFile) {
                            IFile file = (IFile) element;
                            if (file.getFileExtension().equalsIgnoreCase(DRIVER_EXTENSION.substring(1))) {
                                return new Status(IStatus.OK, Activator.getDefault().getPluginID(), "Selected flash driver: " + file.getName());
                            }
                        }
                    }
                }
                return new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), "Wrong selection. Please select a file with extension '" + DRIVER_EXTENSION + "'");
            }
        });
        dialog.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element instanceof IFile) {
                    IFile file = (IFile) element;
                    return (file.getName().endsWith(DRIVER_EXTENSION));
                }
                return true;
            }
        });
        dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
        if (dialog.open() == Window.OK) {
            return ((IFile) (dialog.getFirstResult())).getFullPath();
        }
        return null;
    }
}
