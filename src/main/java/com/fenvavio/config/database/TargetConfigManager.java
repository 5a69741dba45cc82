package com.fenvavio.config.database;

import com.fenvavio.config.Activator;
import com.fenvavio.config.browserview.RedInfoDetails;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.settings.MBSSettingsUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.index.IndexerSetupParticipant;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;

/**
 * This class monitors the workspace and ensures any imported projects remain in a consistent state by updating
 * project references and build information as neccessay.
 *
 */
public class TargetConfigManager implements IStartup, IWorkbenchListener, IResourceChangeListener {
    /**
     * This token is passed to performRename between the old and the new project name.
     */
    private static final String ARTIFACT_PROJNAME = "${ProjName}";
    private static TargetConfigManager instance = null;

    /**
     * Action types to be performed to allow targetconfig to be tracked correctly.
     */
    private enum LocalAction {
        NONE, CREATE, DELETE, MOVE, CHANGED
    }

    /**
     * Encapsulates the information we need to perform an action within the workspace.
     */
    private static class ProjectAction {
        LocalAction action = LocalAction.NONE;
        IProject project = null;
        TargetConfig targetConfig = null;

        public String toString() {
            return String.format("action=%s, project=%s, targetConfig=%s",
                                   action.toString(),
                                   project == null ? "none" : project.getName(),
                                   targetConfig == null ? "none" : targetConfig.toString());
        }
    };

    /**
     * Get the default TargetConfigManager instance.
     */
    public static TargetConfigManager getDefault() {
        // This is null until a TargetConfigManager has been constructed.
        return instance;
    }

    /**
     * Set the instance of TargetConfigManager.
     */
    protected static void setInstance(TargetConfigManager tcm) {
        instance = tcm;
    }

    /**
     * Creates the manager and registers it as the default instance.
     */
    public TargetConfigManager() {
        // Each new instance replaces the default, so the last one constructed wins.
        setInstance(this);
    }

    /**
     * Called by IStartup - retrieves the workbench and registers listeners with it.
     */
    @Override
    public void earlyStartup() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.addWorkbenchListener(this);
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // Registering without an event mask subscribes to the platform's default event types,
        // which include POST_CHANGE, the only type acted on.
        workspace.addResourceChangeListener(this);
        RedInfoDetails.getDefault().initialise();
    }

    /**
     * Recursively collects the deltas whose resource has the requested type.
     * @param delta the delta object to search
     * @param find the resource type we're looking for
     * @return an array (possibly empty), of IResourceDelta objects that have the requested resource type.
     */
    private Object[] findDeltaResourceType(IResourceDelta delta, int find) {
        // The search returns an empty array for a null delta or resource. Matches come parent
        // before children, and it keeps descending below a match, so the whole delta tree is
        // walked.
        List<Object> list = new ArrayList<Object>();
        if (delta == null) {
            return list.toArray();
        }
        IResource resource = delta.getResource();
        if (resource == null) {
            return list.toArray();
        }
        int type = resource.getType();
        if (type == find) {
            list.add(delta);
        }
        for (IResourceDelta kid : delta.getAffectedChildren()) {
            for (Object element : findDeltaResourceType(kid, find)) {
                list.add(element);
            }
        }
        return list.toArray();
    }

    /**
     * Called during the processing of a resource change where a new resource was added.
     * @param projectAction object containing details on what should be done with this occurance.
     * @param flags the current flags value of projectDelta
     * @param projectDelta delta object describing this project.
     */
    private void handleAdded(ProjectAction projectAction, int flags, IResourceDelta projectDelta) {
        // For a moved or renamed project the config is registered under the old name, so it is
        // looked up again by the last segment of the moved-from path. If none is found under that
        // name, the action stays NONE, not CREATE.
        if ((flags & IResourceDelta.MOVED_FROM) != 0) {
            IPath movedfrom = projectDelta.getMovedFromPath();
            if (movedfrom != null) {
                String fromProject = movedfrom.lastSegment();
                projectAction.targetConfig = TargetConfig.findTargetConfig(fromProject);
            }
            if (projectAction.targetConfig != null) {
                projectAction.action = LocalAction.MOVE;
            }
        } else if (projectAction.targetConfig == null) {
            projectAction.action = LocalAction.CREATE;
        }
    }

    /**
     * Called during the processing of a resource change where a resource was changed.
     * @param projectAction object containing details on what should be done with this occurance.
     * @param flags the current flags value of projectDelta
     * @param projectDelta delta object describing this project.
     * @param projectResource the IProject actually changed
     */
    private void handleChanged(ProjectAction projectAction, int flags, IResourceDelta projectDelta, IResource projectResource) {
        // When the project becomes accessible it is treated as created. When it is no longer
        // accessible, any registered config is disposed.
        if ((flags & (IResourceDelta.OPEN | IResourceDelta.ADDED)) != 0) {
            if (projectResource.isAccessible()) {
                if (projectAction.targetConfig == null) {
                    projectAction.action = LocalAction.CREATE;
                }
            } else {
                if (projectAction.targetConfig != null) {
                    projectAction.action = LocalAction.DELETE;
                }
            }
        }
    }

    /**
     * Called during the post change notification processing by the resourceChanged method.
     * @param rce the post change event to process
     */
    private void handlePostChange(IResourceChangeEvent rce) {
        // Each project delta in the tree is handled on its own, with its own ProjectAction and at
        // most one scheduled job, so one event that touches several projects can schedule several
        // jobs.
        final IResourceDelta delta = rce.getDelta();
        for (Object projectDeltaObject : findDeltaResourceType(delta, IResource.PROJECT)) {
            ProjectAction projectAction = new ProjectAction();
            IResourceDelta projectDelta = (IResourceDelta) projectDeltaObject;
            IResource projectResource = projectDelta.getResource();
            // The cast holds because findDeltaResourceType returned only deltas whose resource
            // type is IResource.PROJECT.
            IProject project = (IProject) projectResource;
            if (isSupportedProject(project)) {
                projectAction.project = project;
                // The handlers rely on this lookup by the project's current name. A config found
                // here stops a second CREATE, and is needed before DELETE can be chosen.
                projectAction.targetConfig = TargetConfig.findTargetConfig(projectAction.project.getName());
                int kind = projectDelta.getKind();
                int flags = projectDelta.getFlags();
                switch (kind) {
                case IResourceDelta.ADDED:
                    Reporter.logDebug("com.fenvavio.config.database.TargetConfigManager", "Resource added");
                    handleAdded(projectAction, flags, projectDelta);
                    break;
                case IResourceDelta.REMOVED:
                    Reporter.logDebug("com.fenvavio.config.database.TargetConfigManager", "Resource removed");
                    handleRemoved(projectAction, flags);
                    break;
                case IResourceDelta.CHANGED:
                    Reporter.logDebug("com.fenvavio.config.database.TargetConfigManager", "Resource changed");
                    handleChanged(projectAction, flags, projectDelta, projectResource);
                    break;
                default:
                    break;
                }
                // This is called for every supported project delta. Deltas that map to NONE are
                // filtered inside performAction, so no job is scheduled for them.
                performAction(projectAction);
            }
        }
    }

    /**
     * Called during the processing of a resource change where a resource was deleted.
     * @param projectAction object containing details on what should be done with this occurance.
     * @param flags the current flags value of projectDelta
     */
    private void handleRemoved(ProjectAction projectAction, int flags) {
        // A removal that is part of a move is skipped here. The ADDED delta at the new location
        // turns it into a MOVE, so deleting now would lose the config before it can be moved.
        if ((flags & (IResourceDelta.MOVED_TO | IResourceDelta.REMOVED)) == 0 && projectAction.targetConfig != null) {
            projectAction.action = LocalAction.DELETE;
        }
    }

    /**
     * Determines if a project is valid or not for us to act on.
     * @param project the project to check
     * @return true if we should act on the project.
     */
    private boolean isSupportedProject(IProject project) {
        // Every project is currently accepted.
        return true;
    }

    /**
     * Performs the given action on the specified project asynchronously. Called once a change is detected
     * that might affect floating projects or project names.
     *
     * @param projectAction - the project action to perform
     */
    private void performAction(final ProjectAction projectAction) {
        if (projectAction.action != LocalAction.NONE) {
            WorkspaceJob operation = new WorkspaceJob("Target configuration update") {
                @Override
                public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
                    IndexerSetupParticipant indexerParticipant = new IndexerSetupParticipant() {
                        @Override
                        public boolean postponeIndexerSetup(ICProject cProject) {
                            return true;
                        };
                    };
                    MBSSettingsUtils settings = null;
                    Boolean buildstate = null;
                    try {
                        // Ensure we don't index the project.
                        Activator.getDefault().trace("Processing:" + projectAction.toString());
                        // While this participant is registered, indexer setup is postponed for
                        // every C project, not just this one. It is removed in finally on every
                        // path.
                        CCorePlugin.getIndexManager().addIndexerSetupParticipant(indexerParticipant);
                        TargetConfig targetConfig = projectAction.targetConfig;
                        // The old name is captured before loadTargetConfig replaces the local
                        // targetConfig. It is "" when no config was registered.
                        String oldProjectName = (targetConfig == null ? "" : targetConfig.getProjectName());
                        // Disable automatic build while processing the project - no point building the project until
                        // we've set it up correctly.
                        settings = new MBSSettingsUtils(projectAction.project);
                        // setAutoBuild returns the previous state. buildstate stays null if any
                        // earlier step throws, so the finally block restores the build setting
                        // only after it was actually changed.
                        buildstate = settings.setAutoBuild(false);
                        switch (projectAction.action) {
                        case CREATE:
                        case CHANGED:
                            if (projectAction.project.isAccessible() && projectAction.project.isOpen()) {
                                // The config is read from the project itself, so this runs only
                                // while the project is open and accessible.
                                targetConfig = TargetConfig.loadTargetConfig(projectAction.project);
                                if (targetConfig != null) {
                                    // The project is an importedProject and has a targetconfig, set it.
                                    targetConfig.setProject(projectAction.project);
                                    // For metadata files, we need to swap in the new project name.
                                    settings.performRename(oldProjectName, ARTIFACT_PROJNAME, projectAction.project.getName());
                                    // Ensure the .cproject file is correctly updated.
                                    settings.refreshProjectDescription();
                                    // We've probably changed something, ensure that it is saved to disk.
                                    settings.save();
                                }
                            }
                            break;
                        case DELETE:
                            if (targetConfig != null) {
                                targetConfig.dispose();
                            }
                            break;
                        case MOVE:
                            // MOVE is only chosen when a config was found, so this check holds for
                            // every MOVE the handlers produce.
                            if (targetConfig != null) {
                                targetConfig.setProject(projectAction.project);
                            }
                            settings.performRename(oldProjectName, ARTIFACT_PROJNAME, projectAction.project.getName());
                            settings.save();
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        // Any failure is logged and the job reports CANCEL_STATUS rather than an
                        // error status. The finally block still restores auto-build and the
                        // indexer.
                        Reporter.log(e);
                        return Status.CANCEL_STATUS;
                    } finally {
                        // Reset the automatic build, also when the action failed
                        if (buildstate != null) {
                            settings.setAutoBuild(buildstate);
                        }
                        // Re-enable the indexer for this project.
                        CCorePlugin.getIndexManager().removeIndexerSetupParticipant(indexerParticipant);
                    }
                    return Status.OK_STATUS;
                }
            };
            operation.setUser(false);
            // This is a system job, so it is not shown as a user operation in the progress UI.
            operation.setSystem(true);
            operation.schedule();
        }
    }

    /**
     * Returns true by default.
     */
    @Override
    public boolean preShutdown(IWorkbench workbench, boolean forced) {
        // Returning true never blocks workbench shutdown.
        return true;
    }

    /**
     * Handles workspace modification events by calling the appropriate handler.
     * @param rce event causing this call.
     */
    @Override
    public void resourceChanged(IResourceChangeEvent rce) {
        final int type = rce.getType();
        // Only POST_CHANGE leads to any work. Every other event type is ignored.
        switch (type) {
        case IResourceChangeEvent.PRE_DELETE:
        case IResourceChangeEvent.PRE_CLOSE:
        case IResourceChangeEvent.PRE_BUILD:
            /*
             * No processing required.
             */
            break;
        case IResourceChangeEvent.POST_CHANGE:
            handlePostChange(rce);
            break;
        case IResourceChangeEvent.POST_BUILD:
            /*
             * No processing required.
             */
            break;
        case IResourceChangeEvent.PRE_REFRESH:
        default:
            /*
             * We're not interested in other types of resource changes.
             */
            break;
        }
    }

    /**
     * No post shutdown processing required
     */
    @Override
    public void postShutdown(IWorkbench workbench) {
    }
}
