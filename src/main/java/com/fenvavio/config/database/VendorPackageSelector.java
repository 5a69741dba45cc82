/*
 * A single-column SWT tree viewer that is also its own content provider. It lists chip and vendor
 * entries from one chip database or, when that is null, from every database that
 * PartSupportConfiguration returns. A user selection passes the optional validator, updates the
 * column header and is sent to the registered IVendorPackageListeners; the selector registers
 * itself first so that selectionChip follows it. setSelection(ChipVendor) finds an entry by exact
 * chip name, then by ever shorter prefixes. Anchors in tooltips open in a workbench browser
 * through a UI job, and helpers add an install toolbar and a description link to a form section.
 */
package com.fenvavio.config.database;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.editor.ChipVendorComparator;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.ILinkToolTipListener;
import com.fenvavio.utils.gui.LinkToolTip;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.progress.UIJob;

public class VendorPackageSelector extends TreeViewer implements ITreeContentProvider, IVendorPackageListener, ILinkToolTipListener {
	/**
	 * Command id that the install action built in createSDKDataBaseToolbar looks up and executes.
	 */
	private static final String ID_OPEN_INSTALL_SDK_VIEW = "com.nxp.mcuxpresso.core.datamodels.ui.commands.OpenInstallSDKsCommand";
	/**
	 * Label provider for the single column: it gives the entry's own text, gray text for disabled
	 * leaves, and tooltip markup that LinkToolTip renders.
	 */
	public class Labeler extends ColumnLabelProvider {
		
		public Labeler() {
			super();
			ProductConfiguration.getProductName(true);
		}

		public Image getColumnImage(Object element, int col) {
			return null;
		}

		/**
		 * Get the common part of all package tooltip
		 * @param cv chip
		 * @return tooltip
		 */
		private String getCommonTip(ChipVendor cv) {
			// The file part starts with a newline, so the load path goes on its own line below the
			// name.
			String localFilename;
			IPath localFile=cv.getLocalFile();
			if(localFile==null) {
				localFilename="";
			}
			else {
				localFilename=String.format("\nLoaded from:%s", localFile.toOSString()); 
			}
			StringBuilder sb=new StringBuilder();
			String chipUrl=cv.getChipURL();
			// A blank URL gives plain "vendor text"; otherwise the same text is wrapped in an
			// anchor whose href LinkToolTip hands back to linkSelected.
			if(chipUrl==null || chipUrl.isBlank()) {
				sb.append(cv.getVendor());
				sb.append(" ");
				sb.append(cv.getText());
			}
			else {
				sb.append("<a href=\"");
				sb.append(chipUrl);
				sb.append("\">");
				sb.append(cv.getVendor());
				sb.append(" ");
				sb.append(cv.getText());
				sb.append("</a>");
			}
			sb.append(" ");
			sb.append(localFilename);
			// Flash is shown in units of 1024, e.g. 262144 gives " (256 flash)"; values below 1024
			// divide to 0 and are left out, and %3d pads 64 to " 64".
			int flash=cv.getFlash()/1024;
			if(flash!=0) {
				sb.append(String.format(" (%3d flash)",flash));
			}
			return sb.toString();
		}

		@Override
		public Color getForeground(Object element) {
			if(element instanceof ChipVendor) {
				ChipVendor cv=(ChipVendor) element;
				// Only leaves are grayed; a disabled family node that has children keeps the
				// default color.
				if(cv.getChildren().length==0 && !cv.isEnabled()) {
					return clrDISABLED;
				}
			}
			return null;
		}


		@Override
		public String getText(Object element) {
			if(element instanceof ChipVendor) {
				return ((ChipVendor) element).getText();
			}
			return "";
		}

		@Override
		public String getToolTipText(Object element) {
			String tip=null;
			if(element instanceof ChipVendor) {
				ChipVendor cv=(ChipVendor)element;
				if(cv!=null) {
					tip=getCommonTip(cv);
				}
			}
			return tip;
		}


	}

	/**
	 * Hides tree entries whose chip name does not match a regular expression; a node with children
	 * is kept when any descendant leaf matches.
	 */
	static class TargetFilter extends ViewerFilter {
		
		/**
		 * Targets sharing search pattern
		 */
		Pattern targetPattern;
		
		
		TargetFilter(String targetPattern) {
			super();
			// A null or invalid pattern leaves this null, and select then lets every element
			// through.
			this.targetPattern=null;
			try {
				if(targetPattern!=null) {
					this.targetPattern = Pattern.compile(targetPattern);
				}
			}
			catch(PatternSyntaxException e) {
			}
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			boolean rc=false;
			if(targetPattern==null) {
				rc=true;
			}
			else {
				if(element instanceof ChipVendor) {
					ChipVendor cv=(ChipVendor)element;
					ChipVendor[] kids=cv.getChildren();
					if(kids.length==0) {
						//no kids, its a target
						if(targetPattern.matcher(cv.getChip()).matches()) {
							rc=true;
						}
					}
					else {
						for(ChipVendor kid: kids) {
							// Recurses with this node as parent and stops at the first matching
							// descendant, so one match anywhere below keeps the whole branch
							// visible.
							rc=select(viewer, cv, kid);
							if(rc) {
								break;
							}
						}
					}
				}
			}
			return rc;
		}
		
	}
	
	/**
	 * Make composite parent into specific composite that is compatible with TreeViewer
	 * @param parent composite
	 * @return new composite
	 */
	public static Composite getComposite(Composite parent) {
		// The tree gets a composite of its own because the constructor sets a TreeColumnLayout on
		// the tree's parent; a private parent keeps that layout off the caller's composite.
		return new Composite(parent, SWT.NONE);
	}

	/**
	 * Listeners called with each enabled chip the user selects; the constructor adds this selector
	 * first.
	 */
	ListenerList<IVendorPackageListener> listenerList=new ListenerList<IVendorPackageListener>();

	/**
	 * The argument of the last setSelection(ChipVendor) call that found an entry, not the tree
	 * entry that was selected.
	 */
	private ChipVendor previousChip=null;

	private final Color clrDISABLED;
	
	/**
	 * Only one validator is kept; addSelectionChangeValidator replaces the earlier one.
	 */
	IVendorPackageSelectionChangeValidator selectionChangedValidator=null; 
	
	/**
	 * True only during a programmatic selection in setSelection(ChipVendor), so the validator is
	 * not consulted for it.
	 */
	boolean internalSelection=false;

	private TargetFilter targetFilter=null;

	private AbstractChipConfigurationDatabase dataBase;

	/**
	 * Set through this selector's own listener, so it holds the last enabled chip selected and
	 * stays unchanged on empty or rejected selections.
	 */
	private ChipVendor selectionChip;

	private TreeViewerColumn tvc;
	
	/**
	 * Default column header, restored by clearSelection.
	 */
	private String tvcText="Target";
	
	public VendorPackageSelector(Composite parent, final AbstractChipConfigurationDatabase db) {
		// SWT.SINGLE means getFirstElement in the selection listener is the only selected element.
		super(getComposite(parent), SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		// Display.getCurrent() is null off the UI thread, so the selector must be built on the UI
		// thread.
		this.clrDISABLED=Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
		this.dataBase = db;
		Tree tree = this.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		GridLayout gridLayout = new GridLayout();
		tree.setLayout(gridLayout);
		Composite treeComp=tree.getParent();
		// Location of tree
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);		
		tree.setLayoutData(gridData);
		// Composition of displacement
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.minimumHeight = 150;
		gridData.minimumWidth = 200;
		gridData.widthHint = 200;
		final TreeColumnLayout layout;
		treeComp.setLayoutData(gridData);
		tvc=new TreeViewerColumn(this, SWT.NONE);
		final TreeColumn tc = tvc.getColumn();
		tc.setText(tvcText);
		tc.setResizable(true);
		layout= new TreeColumnLayout();
		treeComp.setLayout(layout);	    
		// With one column of weight 100, that column takes the full width of the tree composite.
		layout.setColumnData(tc, new ColumnWeightData(100, true));
		this.setAutoExpandLevel(1);
		// Passing this as listener sends clicks on anchors in the tooltip markup to linkSelected.
		LinkToolTip.enableFor(this, ToolTip.NO_RECREATE, this);
		// The viewer is its own content provider, so getElements and getChildren below feed the
		// tree and the input value is ignored.
		this.setContentProvider(this);
		this.setLabelProvider(new Labeler());
		super.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if(event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection selection= (IStructuredSelection)event.getSelection();
					if(selection.size()>0) {
						ChipVendor cv=(ChipVendor)selection.getFirstElement();
						boolean allow=true;
						// Only user selections go to the validator; it is given the previously
						// stored chip because the listeners have not been notified yet.
						if(!internalSelection && selectionChangedValidator!=null) {
							// the tree already shows the new item: the current one is the last chip selected
							ChipVendor current=selectionChip;
							if(!selectionChangedValidator.allowSelectionChange(current,selection)) {
								allow=false;
								//selection is rejected, clear it
								setSelection(StructuredSelection.EMPTY);
							}
						}

						if(allow) {
							// Only an enabled entry that names a chip changes the header to
							// "vendor text" and reaches the listeners.
							if(cv.getChip()!=null && cv.isEnabled()) {
								//there is a chip to build on
								StringBuffer toShow=new StringBuffer();
								toShow.append(cv.getVendor());
								toShow.append(" ");
								toShow.append(cv.getText());
								tc.setText(toShow.toString());
								notifySelectionChangedListeners(cv);
							}
							else {
								//families or disabled chips
								if(cv.getChip()==null && cv.getFamily()!=null) {
									// family, show its name
									tc.setText(cv.getFamily());
								}
							}
						}
					}
				}
			}
		});
		addTargetChangedListener(this);
	}

	public void addListener(ILabelProviderListener listener) {
				
	}

	/**
	 * Replaces any earlier validator rather than adding a second one.
	 */
	public void addSelectionChangeValidator(IVendorPackageSelectionChangeValidator v) {
		this.selectionChangedValidator=v;
	}
	
	/**
	 * Adds listener of selection change on this view
	 * @param listener target listener
	 */
	public void addTargetChangedListener(IVendorPackageListener listener) {
		listenerList.add(listener);

	}


	
	@Override
	public void dispose() {

	}

	/**
	 * Tries find cvs (and children) matching exactly or as beginning of a target pattern
	 * @param cvs list of chips including children to search in
	 * @param chip target pattern to search for
	 * @param exact true when looking for exact match
	 * @return null, exact match or first beginning match
	 */
	private ChipVendor findChipVendor(ChipVendor[] cvs, String chip, boolean exact) {
		// Depth-first search in which a node is tested before its children, so the first hit in
		// tree order wins; in exact mode chip.equals copes with entries whose chip is null, and
		// prefix mode skips them.
		ChipVendor rc=null;
		if(cvs!=null) {
			for(ChipVendor cv: cvs) {
				if(exact) {
					if(chip.equals(cv.getChip())) {
						rc=cv;
						break;
					}
				}
				else {
					//looking for begins-with
					if(cv.getChip()!=null) {
						if(cv.getChip().startsWith(chip)) {
							rc=cv;
							break;
						}
					}
				}
				ChipVendor found=findChipVendor(cv.getChildren(),chip, exact);
				if(found!=null) {
					rc=found;
					break;
				}
			}
		}
		return rc;
	}
	

	@Override
	public Object[] getChildren(Object parentElement) {
		// Sorts the array from cv.getChildren() in place on every call, so children always appear
		// in ChipVendorComparator order.
		ChipVendor[] kids=new ChipVendor[0];
		if(parentElement instanceof ChipVendor) {
			ChipVendor cv=(ChipVendor)parentElement;
			kids=cv.getChildren();
			Arrays.sort(kids, new ChipVendorComparator());
		}
		return kids;
	}

	@Override
	public ChipVendor[] getElements(Object parent) {
		// With no database, the roots are the databases that PartSupportConfiguration holds.
		if(dataBase == null)
		{
			return PartSupportConfiguration.getInstance().getDatabases();
		}
		else
		{
			return dataBase.getDatabase();
		}
	}


	@Override
	public Object getParent(Object element) {
		Object rc=null;
		if(element instanceof ChipVendor) {
			rc=((ChipVendor)element).getParent();
		}
		return rc;
	}

	public ChipVendor getSelectedChip() {
		return selectionChip;
	}

	@Override
	public boolean hasChildren(Object element) {
		boolean rc=false;
		// Goes through getChildren, so each check also sorts that node's children.
		Object[] kids=getChildren(element);
		if(kids.length>0) {
			rc=true;
		}
		return rc;
	}


	@Override
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {


	}

	public boolean isLabelProperty(Object element, String property) {

		return false;
	}
	
	@Override
	public void linkSelected(String linkText) {
		URL url;
		try {
			// linkText is the href of a tooltip anchor; a malformed one is logged and nothing
			// opens.
			url = new URL(linkText);
			show(url);
		} catch (MalformedURLException e) {
			Reporter.log(e);
		}
		
	}
	
	public void show(final URL url) {
		try {
			final IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().createBrowser("parts.browser"); //$NON-NLS-1$
			showPageJob(browser, url);	
		} catch (Exception e) {
			Reporter.log(e);
		}
	}
	
	private void showPageJob(final IWebBrowser browser, final URL url) {

		try {
			//open the page from a UI job
			final Job job=new UIJob(browser.getId()) {
				@Override 
				public IStatus runInUIThread(IProgressMonitor monitor) {
					showPage(browser, url);
					return Status.OK_STATUS;
				}
			};

			job.schedule();
		}
		catch(Exception e) {
			Activator.getDefault().trace(e);
		}
	}	


	private void showPage(IWebBrowser browser, URL url) {
		try {
			browser.openURL(url);
		} catch (Exception e) {
			Reporter.log(e);
		}
	}

	private void notifySelectionChangedListeners(ChipVendor cv) {
		// Iterates over a snapshot array, so a listener may add or remove listeners while being
		// notified.
		Object[] listeners=listenerList.getListeners();
		for(Object listener: listeners) {
			((IVendorPackageListener)listener).selectionChanged(cv);
		}

	}


	public void removeListener(ILabelProviderListener listener) {


	}

	public void removeTargetChangedListener(IVendorPackageListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * Store the selected chip
	 */
	@Override
	public void selectionChanged(ChipVendor chip) {
		// Reached through this selector's own registration in listenerList, after each accepted
		// user selection of an enabled chip.
		this.selectionChip = chip;	
	}

	/**
	 * Set the selection on the given target
	 * @param chip chip to select
	 */
	public void setSelection(ChipVendor chip) {
		//find the ChipVendor entry that matched, first try exact match
		ChipVendor[] cvs = getElements(new Object[0]);
		ChipVendor cv=findChipVendor(cvs, chip.getChip(), true);
		if(cv==null) {
			//the strings do not match, maybe it's the part of the target P which ends with wildcard, try to make it shorter
			String shortenedChip=chip.getChip();
			// With no exact match, one trailing character is dropped per pass and a prefix match
			// is tried: "AB12" tries "AB1", then "AB", then "A", and stops once one character is
			// left.
			while(cv==null && shortenedChip.length()>1) {
				shortenedChip=shortenedChip.substring(0, shortenedChip.length()-1);
				cv=findChipVendor(cvs, shortenedChip, false);
			}
		}
		if(cv!=null) {
			// The flag skips the validator for this selection; the tree listener still updates the
			// header and notifies listeners.
			internalSelection=true;
			setSelection(new StructuredSelection(cv));
			internalSelection=false;
			this.getTree().showSelection();
			previousChip=chip;
		}
	}

	/**
	 * Set the target filter. Only chips whose name matches the target pattern are shown.
	 * @param targetPattern regular expression to match
	 */
	public void setTargetFilter(String targetPattern) {
		// Only one target filter is active at a time; the old one is removed before the new one is
		// added, and refresh reapplies filtering.
		if(targetFilter!=null) {
			this.removeFilter(targetFilter);
		}
		targetFilter=new TargetFilter(targetPattern);
		this.addFilter(targetFilter);
		refresh();
	}

	/**
	 * Set the tooltip string
	 * @param tip string to display
	 */
	public void setToolTipText(String tip) {
		this.getTree().setToolTipText(tip);
	}

	public AbstractChipConfigurationDatabase getDataBase() {
		return dataBase;
	}

	/**
	 * Get the chip saved in setSelection() as previous
	 * @return chip
	 */
	public ChipVendor getPreviousChip() {
		return previousChip;
	}

	public void createSDKDataBaseToolbar(Section section, ImageDescriptor image) {
		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);

		// The toolbar is placed in the section's title area through setTextClient below.
		ToolBar toolbar = toolBarManager.createControl(section);
		final Cursor handCursor = Display.getDefault().getSystemCursor(SWT.CURSOR_HAND);
		toolbar.setCursor(handCursor);

		Action actionInstallSDKs = new Action() {
			@Override
			public void run() {
				try {
					// The shell that holds the section is closed before the command runs; any
					// failure in these steps is logged.
					section.getShell().close();
					IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
					ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
					Command command = commandService.getCommand(ID_OPEN_INSTALL_SDK_VIEW);
					ExecutionEvent executionEvent = handlerService.createExecutionEvent(command, new Event());
					command.executeWithChecks(executionEvent);
				} catch (Exception e) {
					Reporter.log(e);
				}
			}
		};

		actionInstallSDKs.setImageDescriptor(image);
		actionInstallSDKs.setToolTipText(Messages.getString("VendorPackageSelector.0"));
		toolBarManager.add(actionInstallSDKs);
		toolBarManager.update(true);

		section.setTextClient(toolbar);
	}

	public void setDescription(AbstractChipConfigurationDatabase db, Section section, FormToolkit toolkit) {
		int indexStart = db.getDescription().indexOf("<a>") + "<a>".length();
		int indexEnd = db.getDescription().indexOf("</a>");
		Link link = new Link(section, SWT.NONE);
		// The Link widget shows the anchor part of the description as a clickable link.
		link.setText(db.getDescription());
		if (indexStart != -1 && indexEnd != -1) {
			String href = db.getDescription().substring(indexStart, indexEnd);

			link.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
						browser.openURL(new URL("https://" + href));
					} catch (PartInitException | MalformedURLException ex) {
						Reporter.log(ex);
					}
				}
			});
		}
		section.setDescriptionControl(link);
		toolkit.adapt(link, true, true);
	}

	public void clearSelection() {
		// The header returns to its default; the empty selection sends no notification, so
		// getSelectedChip still returns the last chip.
		tvc.getColumn().setText(tvcText);
		this.setSelection(StructuredSelection.EMPTY);
	}
	
}
