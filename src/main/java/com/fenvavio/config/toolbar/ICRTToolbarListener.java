package com.fenvavio.config.toolbar;

import org.eclipse.core.resources.IProject;

/*******************************************************************************
 * Listener notified when an item in the target info toolbar text is selected.
 *******************************************************************************/
public interface ICRTToolbarListener
{

    /***************************************************************************
     * Non-initialising constant; implies there is no current event
     **************************************************************************/
    public final static int NO_EVENT = -1;
    /***************************************************************************
     * Non-initialising constant; event types for firing. May be used extended
     * as necessary
     **************************************************************************/
    public final static int NONE = 0;
    /***************************************************************************
     * Non-initialising constant; event types for firing. May be used extended
     * as necessary
     **************************************************************************/
    public final static int VENDOR = 1;
    /***************************************************************************
     * Non-initialising constant; event types for firing. May be used extended
     * as necessary
     **************************************************************************/
    public final static int PACKAGE = 2;
    /***************************************************************************
     * Non-initialising constant; event types for firing. May be used extended
     * as necessary
     **************************************************************************/
    public final static int PROJECT = 3;

    /***************************************************************************
     * Interface method required of all users of ICRTToolbarListener
     *
     * @param tic
     * TargetInfoContribution - reference to the contributing manager
     **************************************************************************/
    public void initTBListener(TargetInfoContribution tic);

    /***************************************************************************
     * Interface method required of all users of ICRTToolbarListener
     *
     * @param stateMask
     * statemask of the mouse buttons and/or modifier keys active at the time
     * of the mouse click.
     * @param onWhatCode
     * the code for the item activated -- project
     * ^package
     * ^vendor
     * cf ICRTToolbarListener.NONE, .VENDOR, ...
     * @param valueText
     * the text active in the toolbar at that position if any:
     *    vendor name, package name or project name
     * @param project
     * the current project, if any.
     **************************************************************************/
    public void toolbarTextSelected (int stateMask,
                                     int onWhatCode,
                                     String valueText,
                                     IProject project);

} // ICRTToolbarListener
