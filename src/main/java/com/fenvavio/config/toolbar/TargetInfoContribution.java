/*
 * Shows the vendor, package and project for the current selection as a one-line SWT Link in a
 * workbench toolbar, and turns clicks on its parts into events for pluggable toolbar listeners.
 * The first instance constructed loads those listeners from the extension registry into a static
 * list shared by all instances. createControl builds the widget and later, on the UI thread,
 * registers for preference, resource and selection changes; selection and post-change resource
 * events resolve a project, look up its TargetConfig and rebuild the link text and tooltip on the
 * display thread. Each link carries a "type:text:project" href that the Selection handler splits
 * and hands to a fresh notifier, which calls every listener through SafeRunner.
 */
package com.fenvavio.config.toolbar;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.general.Utils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/*******************************************************************************
 * Status bar: implements simple status bar information for the current
 * target and project, firing toolbar events to registered listeners.
 *
 ******************************************************************************/
public class TargetInfoContribution extends WorkbenchWindowControlContribution
implements IPropertyChangeListener, IResourceChangeListener, ISelectionListener
{
    /**
     * Key name shown in tooltips; it matches the modifier that ProjectListener tests for.
     */
    private static final String OS_KEY_MODIFIER = Utils.isMacOSX() ? "Cmd" : "Ctrl"; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Link width in average characters: with a 7-pixel average, createControl sets the link to 280
     * pixels, which shortenText then works within.
     */
    private static final int TB_TEXT_MAX_LENGTH = 40;
    private static final String EMPTY_STRING = "";

    private static final String NO_SELECTION = "No selection";

    /***************************************************************************
     * If it is not possible to determine what selection activated, then
     *  work out from one of these the current project for a valid selection
     **************************************************************************/
    public final static String[] sViewList = Utils.getStandardViewList();

    /**
     * Id given to the contribution when the no-argument constructor is used.
     */
    private static final String UNKNOWN_ID = "Unknown ID";
    /**
     * Extension point, element name and class attribute that initListeners reads to create toolbar
     * listeners.
     */
    private static final String TBLISTENER_ID = "com.fenvavio.config.tblistener";
    private static final String TBLISTENER_ELEMENT = "tblistener";
    private static final String TBLISTENER_CLASS = "class";

    /**
     * Null before createControl and after dispose; safeBuildStatusLine returns early in both
     * cases.
     */
    private Link detailsLink;
    /**
     * Static, so one list serves every instance and the static notifier class can read it without
     * a reference to any instance; initListeners creates it once, and it must exist before
     * addListener or removeListener is called.
     */
    private static volatile ListenerList<ICRTToolbarListener> listenerList = null;
    /**
     * Created once; later createControl calls return it unchanged.
     */
    private Composite statusComp = null;
    /**
     * Modifiers from the latest mouse down or up on the link, kept so that the following Selection
     * event can pass them on to listeners.
     */
    private int stateMask;
    /**
     * Project last resolved from a selection, possibly null; resourceChanged rebuilds the status
     * line from it.
     */
    private IProject currentProject;

    /**************************************************************************
     * Graphics context used to measure text for shortening
     *************************************************************************/
    private GC gc;

    /*******************************************************************************
     * The empty constructor.
     *******************************************************************************/
    public TargetInfoContribution()
    {
        this(UNKNOWN_ID);
    }

    /***************************************************************************
     * The ID constructor.
     * @param id String
     **************************************************************************/
    public TargetInfoContribution(String id)
    {
        // Listeners are loaded on construction, before any control exists, so extensions are
        // registered before the first click.
        super(id);
        initListeners();
    }

    /***************************************************************************
     * Add a toolbar listener.
     * @param listener ICRTToolbarListener
     **************************************************************************/
    public synchronized void addListener(
                                ICRTToolbarListener listener
                                        )
    {
        // Adding a listener already in the list has no effect, since ListenerList ignores
        // duplicates.
        listenerList.add(listener);
    }

    /***************************************************************************
     * Add the required listeners
     **************************************************************************/
    public void addListeners()
    {
        // Called from initialize once the control exists and getWorkbenchWindow is available;
        // removeListeners undoes each of these registrations.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.addPropertyChangeListener(this);

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        workspace.addResourceChangeListener(this);

        ISelectionService selService = getWorkbenchWindow().getSelectionService();

        // Selection is tracked only in the views named in sViewList, not in every part.
        for (String element : sViewList)
        {
            selService.addSelectionListener(element, this);
        }
    }


    /***************************************************************************
     * This method builds the link text for a particular field
     * @param type
     * int identifies the field
     * @param text
     * String the text value for this field; parsed from the database
     * @param project String the name of the projection selected for the item
     * @return String the font markup text for the link
     **************************************************************************/
    private String buildLink (int type, String text, String project)
    {
        // A null project becomes empty, leaving a trailing empty field: type 3, text "demo" and
        // project null give the href "3:demo:" around the text demo. Text and project must not
        // contain ':', because the Selection handler splits the href on it.
        if (project==null){
            project="";
        }
        return String.format("<a href=\"%1$d:%2$s:%3$s\">%2$s</a>",
                                type, text, project);
    }

    /***************************************************************************
     * This method invokes the internal safe status line method asynchronously
     * @param targetConfig
     * TargetConfig the current target config; could be null
     * @param wsName IPath the workspace name or path: for mapping in the memory
     * file for the case where there is no target configured.
     * @param projectName
     **************************************************************************/
    private void buildStatusLine (final TargetConfig targetConfig,
                                                        final IPath wsName,
                                        final String projectName)
    {
        // findDisplay returns null when the current thread is not a UI thread; the rebuild is then
        // queued on the default display, because SWT widgets may only be touched from their own
        // thread.
        Display display = Display.findDisplay(Thread.currentThread());
        if (display == null)
        {
            Display.getDefault().asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    safeBuildStatusLine(targetConfig, wsName, projectName);
                }
            });
        }
        else
        {
            safeBuildStatusLine(targetConfig, wsName, projectName);
        }
    }

    /**************************************************************************
     * create control
     * @param parent Composite
     * @return Control
     *************************************************************************/
    @Override
    protected Control createControl(Composite parent)
    {
        if (statusComp != null)
        {
            return statusComp;
        }

        statusComp = new Composite(parent, SWT.NONE);

        // One fixed horizontal row without wrapping and with 5-pixel margins all round, so the
        // link keeps the width set below.
        RowLayout rowLayout = new RowLayout();
        rowLayout.wrap = false;
        rowLayout.pack = false;
        rowLayout.justify = false;
        rowLayout.type = SWT.HORIZONTAL;
        rowLayout.marginLeft = 5;
        rowLayout.marginTop = 5;
        rowLayout.marginRight = 5;
        rowLayout.marginBottom = 5;
        rowLayout.spacing = 0;
        rowLayout.fill = true;
        statusComp.setLayout(rowLayout);

        // A short-lived GC used only to read the average character width; it is disposed at once
        // and is separate from the gc field used for shortening.
        GC gc = new GC(statusComp);
        FontMetrics fm = gc.getFontMetrics();
        double charWidth = fm.getAverageCharacterWidth();
        gc.dispose();


        Listener listener = new Listener()
        {

            @Override
            public void handleEvent(Event e)
            {
                // Mouse events only record the modifier mask; the Selection event carries the href
                // in e.text.
                switch (e.type)
                {
                case SWT.MouseDown:
                case SWT.MouseUp:
                    stateMask = e.stateMask;
                    break;

                case SWT.Selection:
                    // String.split drops trailing empty strings, so "3:demo:" gives two parts and
                    // the project passed on is null, while "3:demo:proj" gives three. An href with
                    // fewer than two parts fires nothing.
                    String[] href = e.text.split(":");
                    if (href.length >= 2)
                    {
                        int type = ICRTToolbarListener.NONE;
                        try
                        {
                            // Integer.decode also accepts hex and octal forms; text that isn't a
                            // number leaves the type at NONE.
                            type = Integer.decode(href[0]);
                        }
                        catch (NumberFormatException nfe)
                        {
                            // ICRTToolbarListener.NONE
                        }
                        fireToolbarEvent(
                                     stateMask,
                                     type,
                                     href[1],
                                     href.length > 2 ? href[2] : null);
                    }
                }
            }
        };

        detailsLink = new Link(statusComp, SWT.LEFT);
        RowData rl = new RowData();
        // Width is 40 average characters, with the character width truncated to whole pixels
        // first.
        rl.width = (TB_TEXT_MAX_LENGTH * (int)charWidth);
        detailsLink.setLayoutData(rl);
        detailsLink.addListener(SWT.Selection, listener);
        detailsLink.addListener(SWT.MouseDown, listener);
        detailsLink.addListener(SWT.MouseUp, listener);

        // Listener registration is deferred to a later UI cycle and skipped if the composite has
        // been disposed by then.
        statusComp.getDisplay().asyncExec(() -> { if (!statusComp.isDisposed()) initialize(); });
        return statusComp;
    }

    /*******************************************************************
     * @see org.eclipse.ui.menus.WorkbenchWindowControlContribution#dispose()
     ******************************************************************/
    @Override
    public void dispose()
    {
        // Unregisters first so no further events trigger rebuilds; nulling detailsLink makes any
        // rebuild already queued return early.
        removeListeners();
        if (gc != null)
        {
            gc.dispose();
            gc = null;
        }
        detailsLink = null;
        super.dispose();
    }

    /*******************************************************************************
     * @param stateMask
     * statemask of the mouse buttons and/or modifier keys active at the time
     * of the mouse click.
     * @param onWhatCode
     * the code for the item activated -- project
     * ^package
     * ^vendor
     * @param valueText
     * the text active in the toolbar at that position if any
     * @param projectName
     * the name of the current project, if any
     *******************************************************************************/
    private void fireToolbarEvent ( int stateMask,
                                    int onWhatCode,
                                    String valueText,
                                    String projectName)
    {
        // A fresh notifier per event keeps the fields it uses during dispatch apart from those of
        // any other event.
        getNotifier().notifyToolbarEvent(stateMask, onWhatCode, valueText, projectName);
        return;
    } // fireToolbarEvent

    /*******************************************************************************
     * @return CRTToolbarEventNotifier a new notifier
     *******************************************************************************/
    private CRTToolbarEventNotifier getNotifier()
    {
        return new CRTToolbarEventNotifier();
    }

    // <editor-fold defaultstate="collapsed" desc="CRTToolbarEventNotifier">
    static class CRTToolbarEventNotifier
    implements ISafeRunnable
    {
        /**
         * These fields carry the current event and listener into run, since SafeRunner.run takes
         * only the runnable; they are overwritten on each call.
         */
        private ICRTToolbarListener fListener;
        private String valueText;
        private int onWhatCode;
        private int stateMask;
        private IProject project;

        @Override
        public void handleException(Throwable exception)
        {
            // A listener that throws is logged, and the dispatch loop moves on to the next
            // listener.
            DebugPlugin.log(exception);
        }

        public void notifyToolbarEvent(
                        int stateMaskIn,
                        int onWhatCodeIn,
                        String valueTextIn,
                        String projectNameIn)
        {
            // NO_EVENT means nothing happened, so no listener is called.
            if (onWhatCodeIn == ICRTToolbarListener.NO_EVENT)
            {
                return;
            }

            this.onWhatCode = onWhatCodeIn;
            this.valueText = valueTextIn;

            this.stateMask = stateMaskIn;
            // getProject returns a handle whether or not such a project exists; a null name gives
            // a null project.
            this.project = projectNameIn == null ? null :
            ResourcesPlugin.getWorkspace().getRoot().getProject(projectNameIn);

            // getListeners returns a snapshot array, so listeners added or removed during dispatch
            // don't affect this loop.
            Object[] copiedListeners = listenerList.getListeners();
            for (Object copiedListener : copiedListeners)
            {
                this.fListener = (ICRTToolbarListener) copiedListener;
                SafeRunner.run(this);
            }
            // Cleared so that the notifier holds no listener reference after dispatch.
            this.fListener = null;
        }

        @Override
        public void run() throws Exception
        {
            fListener.toolbarTextSelected(
                                this.stateMask,
                                this.onWhatCode,
                                this.valueText,
                                this.project);
        }
    } // CRTToolbarEventNotifier
    // </editor-fold>

    /*******************************************************************************
     * @param resource
     * @return IProject
     ******************************************************************************/
    private IProject getProject(IResource resource)
    {
        IProject container = null;
        if (resource != null)
        {
            // The root, and any resource type not listed, give null; files and folders map to
            // their containing project.
            int type = resource.getType();
            switch (type)
            {
            case IResource.ROOT:
                container = null;
                break;

            case IResource.PROJECT:
                container = (IProject) resource;
                break;

            case IResource.FILE:
                container = resource.getProject();
                break;

            case IResource.FOLDER:
                container = resource.getProject();
                break;
            }
        }
        return container;
    } // getProject

    // <editor-fold defaultstate="collapsed" desc="Internal Utilities">
    /**************************************************************************
     * Take the current selection and return the project resource relevant to
     * the selection.
     *
     * @param selection
     *            IStructuredSelection
     * @return IResource
     *************************************************************************/
    private IResource getProjectResource(IStructuredSelection selection)
    {
        // Delegates to Utils with the watched view ids; a null selection is passed through from
        // newProjectSelection(IResource).
        IStructuredSelection ssel = Utils.getSelection(sViewList, selection);
        return Utils.getProjectResource(ssel);
    }

    /***************************************************************************
     * Create the contents of the status line
     **************************************************************************/
    private void initialize()
    {
        addListeners();
    }

    /***************************************************************************
     * Method to initialise the listeners table
     **************************************************************************/
    private void initListeners()
    {
        // Only the first instance builds the list. The list is assigned before the extensions are
        // created because their initTBListener calls, as in ProjectListener, add themselves to it;
        // every extension receives this first instance as its contribution.
        if (listenerList == null)
        {
            listenerList = new ListenerList<>();

            IExtensionRegistry reg = Platform.getExtensionRegistry();
            IConfigurationElement[] extensions = reg.getConfigurationElementsFor(TBLISTENER_ID);
            for (IConfigurationElement element : extensions)
            {
                // Other element names under the extension point are skipped.
                if (TBLISTENER_ELEMENT.equals(element.getName()))
                {
                    try
                    {
                        ICRTToolbarListener tb =
                            (ICRTToolbarListener) element.createExecutableExtension(TBLISTENER_CLASS);
                        tb.initTBListener(this);
                    }
                    catch (CoreException e)
                    {
                        // An extension that fails to load is traced, and the others still load.
                        Activator.getDefault().trace(e);
                    }
                }
            }
        }
    }

    /*******************************************************************************
     * @param resourceIn
     ******************************************************************************/
    private void newProjectSelection (IResource resourceIn)
    {
        IResource resource = resourceIn;
        // With no resource, the project is sought from the watched views' current selection
        // instead.
        if (resource == null)
        {
            resource = getProjectResource(null);
        }

        IProject project = getProject(resource);

        currentProject = project;

        // No project: the status line shows the workspace root with an empty project name and no
        // target.
        if (project == null)
        {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();

            IWorkspaceRoot root = workspace.getRoot();
            buildStatusLine(null, root.getLocation(), EMPTY_STRING);
        }
        else
        {
            // A project's parent is the workspace root, so this is the workspace location;
            // findTargetConfig may give null, which safeBuildStatusLine accepts.
            IPath wsName = project.getParent().getLocation();
            String projectName = project.getName();
            TargetConfig targetConfig =  TargetConfig.findTargetConfig(projectName);
            buildStatusLine(targetConfig, wsName, projectName);
        }
    }

    /***************************************************************************
     * @param sSelection
     **************************************************************************/
    private void newProjectSelection (IStructuredSelection sSelection)
    {
        IResource resource = getProjectResource(sSelection);

        newProjectSelection(resource);
    }

    /*******************************************************************
     * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
     ******************************************************************/
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // how to deal with this?
        // need to have a mechanism where a new target config can be assigned to this object.
    }

    /***************************************************************************
     * @param listener
     * ICRTToolbarListener the removing listener
     **************************************************************************/
    public synchronized void removeListener ( ICRTToolbarListener listener)
    {
        // Removing a listener that is not in the list has no effect.
        listenerList.remove(listener );
    }

    /***************************************************************************
     * Remove the required listeners
     **************************************************************************/
    public void removeListeners()
    {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // Each lookup is null-checked, so removal skips any service that is unavailable.
        if (store!=null)
        {
            store.removePropertyChangeListener(this);
        }

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        if (workspace!=null)
        {
            workspace.removeResourceChangeListener(this);
        }

        IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench!=null)
        {
            IWorkbenchWindow window = getWorkbenchWindow();
            // With no window there is no selection service to remove from.
            if (window!=null)
            {
                ISelectionService selService = window.getSelectionService();

                for (String element : sViewList)
                {
                    selService.removeSelectionListener(element, this);
                }

            }
        }
    }

    /*******************************************************************
     * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
     ******************************************************************/
    @Override
    public void resourceChanged(IResourceChangeEvent event)
    {
        int type = event.getType();
        // Only POST_CHANGE events cause a rebuild. It is queued on the UI thread because resource
        // events can arrive on other threads, and a null currentProject falls back to the view
        // selection.
        if (type == IResourceChangeEvent.POST_CHANGE)
        {
            // Refresh project view when resources change!
            // NOTE: this may be expensive!
            // There should probably be a preference for this.
            Display.getDefault().asyncExec(() -> newProjectSelection(currentProject));
        }
    }

    /*******************************************************************************
     * @param targetConfig
     * reference to the target config file: could be null
     * @param displayedWSName
     * the current workspace: used to map to the memory config on locn
     * @param currentProjectName
     * the currently selected project directory name, if any
     ******************************************************************************/
    private void safeBuildStatusLine (  final TargetConfig targetConfig,
                                        final IPath displayedWSName,
                                        final String currentProjectName )
    {
        if ((detailsLink==null) || detailsLink.isDisposed())
        {
            return;
        }

        IPath wsName = displayedWSName;
        // A null workspace path falls back to the workspace root location.
        if (wsName == null)
        {
            wsName = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        }

        StringBuilder sb = new StringBuilder();

        String vendor = null;
        String pkg = null;
        String multicoreConfig = null;
        boolean targetEdited = false;

        if (targetConfig!= null)
        {
            // Vendor, package, multicore setting and edited flag are read only when a vendor
            // package exists; without one, the line shows just the project.
            if (targetConfig.getVendorPackage() != null)
            {
                vendor = targetConfig.getVendorPackage().getVendor();
                pkg = targetConfig.getVendorPackage().getText();
                multicoreConfig = targetConfig.getMulticoreConfig();
                // An empty multicore setting counts as none.
                if ((multicoreConfig!=null) &&
                        multicoreConfig.isEmpty())
                {
                    multicoreConfig = null;
                }
                targetEdited = targetConfig.configEdited();
            }
        }

        String projectName = null;
        String projectLink = null;

        // A blank name shows the workspace's last path segment instead, for example "ws" for a
        // workspace folder named ws. projectLink then stays null, so the href ends in an empty
        // field and listeners get a null project.
        if (currentProjectName != null &&
                currentProjectName.trim().length() != 0)
        {
            projectName = projectLink = currentProjectName;
        }
        else
        {
            projectName = NO_SELECTION;
            projectName = wsName.lastSegment();
        }

        // len is only tested for being above zero, which decides whether the project link is
        // wrapped in parentheses; with no vendor, package, multicore setting or edit it stays 0
        // and the project shows bare.
        int len = 0;
        if (vendor != null)
        {
            len += vendor.length();
        }
        if (pkg != null)
        {
            len += 1 + pkg.length();
        }
        if (multicoreConfig!=null)
        {
            ++len;
        }
        if (targetEdited)
        {
            ++len;
        }

        StringBuilder visible = new StringBuilder();

        if (vendor != null)
        {
            sb.append(buildLink (ICRTToolbarListener.VENDOR, vendor, projectName ));
            visible.append(vendor);
        }

        if (pkg != null)
        {
            sb.append(' ');

            visible.append(' ');

            sb.append(buildLink (ICRTToolbarListener.PACKAGE, pkg, projectName));

            visible.append(pkg);

            // Master adds '+' and any other value except None adds '-'; these marks go into the
            // link text but not into the measured text.
            if (multicoreConfig!=null)
            {
                if ("Master".equalsIgnoreCase(multicoreConfig))
                {
                    sb.append('+');
                }
                else if (!"None".equalsIgnoreCase(multicoreConfig))
                {
                    sb.append('-');
                }
            }

            // The '*' for an edited target goes into both, so it counts toward the measured width.
            if (targetEdited)
            {
                sb.append('*');
                visible.append('*');
            }
        }
        else
        {
            // no package yet (no target file); omit for the moment
        }

        if (projectName != null)
        {
            // The whole visible line is measured by formatting the prefix with the project name in
            // parentheses, but only the name itself is shortened.
            String name = shortenText(visible.toString() + " (%s)", projectName);
            if (len > 0)
            {
                sb.append(" (");
            }
            sb.append(buildLink (ICRTToolbarListener.PROJECT, name, projectLink));
            if (len > 0)
            {
                sb.append(')');
            }
        }

        detailsLink.setText(sb.toString());

        String baseTip;

        if (vendor == null)
        {
            String path = wsName.toOSString();

            // Here projectName is either the project or the workspace's last segment from above.
            String name = projectName == null ? wsName.lastSegment() : projectName;

            // %1$s is the modifier key, %2$s the workspace path and %3$s the name.
            baseTip = String.format(
               "Workspace: %2$s\n" +
               "Click '%3$s' to open file browser; %1$s-Click '%3$s' to open terminal\n",
               OS_KEY_MODIFIER, path, name);
        }
        else
        {
            StringBuilder moreMulticoreInfo = new StringBuilder();
            // The multicore line appears only when a non-empty setting was read.
            if (multicoreConfig!=null)
            {
                moreMulticoreInfo.append(String.format("Multicore config: %s\n",
                        multicoreConfig));
            }

            baseTip = String.format(
                "Workspace: %2$s\n" +
                "%6$sClick Project '%3$s' to open file browser; %1$s-Click '%3$s' to open terminal\n" +
                "Click Vendor '%4$s' to open vendor website\n" +
                "Click MCU '%5$s' to open part on vendor website; %1$s-Click '%5$s' to open memory config editor"
                        , OS_KEY_MODIFIER,
                        wsName.toOSString(),
                        projectName,
                        vendor,
                        pkg,
                        moreMulticoreInfo.toString());
        }

        detailsLink.setToolTipText(baseTip);
        // Also set on the composite, so hovering over its margins shows the same tip.
        statusComp.setToolTipText(baseTip);

    } // safeBuildStatusLine

    /*******************************************************************************
     * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart,
     *      org.eclipse.jface.viewers.ISelection)
     ******************************************************************************/
    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection)
    {
        // Structured selections are resolved through the watched views; any other kind falls back
        // to the current view selection by way of a null resource.
        if (selection instanceof IStructuredSelection )
        {
           IStructuredSelection ssel = (IStructuredSelection ) selection;

           newProjectSelection(ssel);
        }
        else
        {
            newProjectSelection((IResource)null);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="shortenText">
    /**************************************************************************
     * Shortens the text value with a middle ellipsis so that the formatted
     * template fits the width of the details link.
     * @param template
     * String
     * @param textValue
     * String
     * @return  String
     *************************************************************************/
    private String shortenText(String template, String textValue)
    {
        if (textValue == null)
        {
            return null;
        }

        // The text is measured inside the full template, so the width of the prefix counts against
        // the limit.
        String fullText = String.format(template, textValue);
        if (gc == null)
        {
            // The GC is created on the link at first use and kept until dispose.
            gc = new GC(detailsLink);
        }

        // 25 pixels of the link's width are kept free.
        int maxWidth = detailsLink.getBounds().width - 25;
        int maxExtent = gc.textExtent(fullText).x;

        if (maxExtent < maxWidth)
        {
            return textValue;
        }
        int length = textValue.length();
        final float adjust = 0.95f;
        final float ellipsis = 0.0f;
        // Estimates how many characters to remove from the share of the width that overflows. For
        // example, length 20, maxWidth 200 and a full extent of 250 give round(20 × 0.95 × 0.2) =
        // 4; pivot 10 then makes start 8 and end 13, so characters 8 to 12 become "...".
        int charsToClip = Math
                .round((length * adjust) * (1.0f - (maxWidth / (float) maxExtent)) + ellipsis);
        int pivot = length / 2;
        int start = pivot - (charsToClip / 2);
        int end = pivot + (charsToClip / 2) + 1;
        // Each pass widens the cut by one character on each side until the formatted text fits;
        // once either bound passes an end of the string, the unshortened value is returned.
        while ((start >= 0) && (end < length))
        {
            String s1 = textValue.substring(0, start);
            String s2 = textValue.substring(end, length);
            String s = s1 + "..." + s2;
            int l = gc.textExtent(String.format(template, s)).x;
            if (l < maxWidth)
            {
                return s;
            }
            start--;
            end++;
        }
        return textValue;
    } //  shortenText
    // </editor-fold>
} // TargetInfoContribution
// vim: tabstop=4:expandtab
