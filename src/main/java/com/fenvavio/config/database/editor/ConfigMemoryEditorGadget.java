/*
 * Builds the memory-configuration gadget: a row for the default LinkServer flash driver name
 * (label, text, Browse button) above a ConfigMemoryTableViewer that edits the config info. Edits
 * in the text go straight into the table viewer's config info through a modify listener and are
 * mirrored in flashDriverValue. The viewer reports back through changedEvent and
 * validConfigurationEvent, which refresh the text and forward to the notifier. createControl must
 * run before the text-driven methods, since the widgets and the table viewer only exist after it.
 * In the file-saving mode, okPressed exports the memory layout to a temporary XML file and stores
 * its path as the gadget value.
 */
package com.fenvavio.config.database.editor;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.IGadgetNotifier;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class ConfigMemoryEditorGadget extends GadgetData implements IViewerChangedEvent {
	private final IProject project;
	private final ConfigInfo configInfo;
	private ConfigMemoryTableViewer tableViewer;
	private final IGadgetNotifier notifier;
	/**
	 * Temporary XML target for okPressed; only set by the three-argument constructor, and null
	 * when the temp file cannot be created.
	 */
	private File memoryExportFile;
	
	private Button browseButton;
	private Text flashText;
	/**
	 * Driver name at construction time, compared in okPressed to detect a changed driver.
	 */
	private String originalFlashDriver = null;
	/**
	 * Tooltip shared by the label, the text field and the Browse button in both layouts.
	 */
	final String commonTip = "Filename only. Flash drivers are located in a common directory"; //$NON-NLS-1$
	private ChipVendor chip;
	/**
	 * Mirror of the text field's content; it is null until the UI is created.
	 */
	protected String flashDriverValue;
	
	/**
	 * File-saving mode with no project and no chip, so okPressed exports to a temp file.
	 */
	public ConfigMemoryEditorGadget(String id, ConfigInfo configInfo, IGadgetNotifier notifier) {
		this(id, null, configInfo, notifier, true);
	}
	
	/**
	 * Non-saving mode: memoryExportFile stays null, so okPressed does nothing; the project and
	 * chip are passed on to the table viewer.
	 */
	public ConfigMemoryEditorGadget(String id, IProject project, ConfigInfo configInfo, ChipVendor chip, IGadgetNotifier notifier) {
		this(id, project, configInfo, notifier, false); 
		this.chip = chip;
	}

	private ConfigMemoryEditorGadget(String id, IProject project, ConfigInfo configInfo, IGadgetNotifier notifier, boolean saveInFile) {
		super(id, 0, "Memory configuration"); //$NON-NLS-1$
		this.configInfo = configInfo;
        // Captured before any edit so okPressed can compare against the starting value.
        originalFlashDriver = configInfo.getFlashDriver();
		this.project = project;
		this.notifier = notifier;
		try {
			// The temp file is removed when the JVM exits; an IOException leaves the field null
			// and turns okPressed into a no-op.
			memoryExportFile = saveInFile ? File.createTempFile("configMemory", ".xml") : null; //$NON-NLS-1$ //$NON-NLS-2$
			if (memoryExportFile != null)
				memoryExportFile.deleteOnExit();
		} catch (IOException e) { /* ignore */ }
	}

	@Override
	public void changedEvent(TableViewer viewer, Object... args) {
		// Expects at least one argument. A ConfigInfo refreshes the text, which also fires the
		// modify listener and writes the name back; other values, such as the error string from
		// validConfigurationEvent, are only forwarded.
		if (args[0] instanceof ConfigInfo) {
			ConfigInfo configInfo = (ConfigInfo) args[0];
			String flashDriver = configInfo.getFlashDriver();
			if (flashDriver == null) flashDriver = ""; //$NON-NLS-1$
			flashText.setText(flashDriver);
		}
		if (notifier != null)
			notifier.gadgetNotify(this, args);
	}

	/**
	 * Chooses the forms-toolkit layout or the plain SWT layout for the flash driver row.
	 */
	private void createFlashDriverUI(Composite comp, ConfigInfo ci, boolean isForm) {
		if (isForm)
			createFormContent(comp, ci);
		else
			createSimpleContent(comp, ci);
	}

	private void createSimpleContent(Composite comp, ConfigInfo ci) {
        Label uilabel = new Label(comp, SWT.NONE);
        uilabel.setText("Default LinkServer Flash Driver"); //$NON-NLS-1$
        uilabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        uilabel.setToolTipText(commonTip);
        flashText = new Text(comp, SWT.BORDER);
        flashText.setToolTipText(commonTip);
        String flashDriver = ci.getFlashDriver();
        if (flashDriver == null) flashDriver = ""; //$NON-NLS-1$
        // The initial text is set before the listener is added, so filling the field does not call
        // getConfigInfo while tableViewer is still null.
        flashDriverValue = flashDriver;
        flashText.setText(flashDriver);
        flashText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        flashText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Each keystroke updates the viewer's config info and the mirrored value, so a
				// caller must not modify the text before createControl has built the table viewer.
				getConfigInfo().setFlashDriver(flashText.getText());
		        flashDriverValue = flashText.getText();
			}
		});
        browseButton = new Button(comp, getFlags()); 
        browseButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        browseButton.setText("Browse..."); //$NON-NLS-1$
        // Default selection (such as Enter) behaves like a click.
        browseButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
            	handleBrowsButton(e);
            }
			public void widgetDefaultSelected(SelectionEvent e) {
            	widgetSelected(e);
            }
        });
        browseButton.setToolTipText(commonTip);
	}

	public void refreshFlashDriverText() {
	    // Reloads the text from the viewer's config info, showing an empty string for null; this
	    // fires the modify listener.
	    flashText.setText(getConfigInfo().getFlashDriver() == null ? "" : getConfigInfo().getFlashDriver());
	}
	
	private void createFormContent(Composite comp, ConfigInfo ci) {
        // The label, text and button get TableWrapData in a form and GridData otherwise.
        Label uilabel = toolkit.createLabel(comp, "Default LinkServer flash driver", SWT.NONE); //$NON-NLS-1$
        if (isForm)
        	uilabel.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));
        else {
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        	uilabel.setLayoutData(gd);
        }
        uilabel.setToolTipText(commonTip);

        String flashDriver = ci.getFlashDriver();
        if (flashDriver == null) flashDriver = ""; //$NON-NLS-1$
        flashDriverValue = flashDriver;
        flashText = toolkit.createText(comp, flashDriver, SWT.BORDER);
        if (isForm)
        	flashText.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE));
        else {
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        	flashText.setLayoutData(gd);
        }
        flashText.setToolTipText(commonTip);
        flashText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getConfigInfo().setFlashDriver(flashText.getText());
		        flashDriverValue = flashText.getText();
			}
		});
        browseButton = new Button(comp, getFlags()); 
        browseButton.setText("Browse..."); //$NON-NLS-1$
        if (isForm)
        	browseButton.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));
        else {
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        	browseButton.setLayoutData(gd);
        }
        browseButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
            	handleBrowsButton(e);
            }
			public void widgetDefaultSelected(SelectionEvent e) {
            	widgetSelected(e);
            }
        });
        browseButton.setToolTipText(commonTip);
	}

	protected void handleBrowsButton(SelectionEvent e) {
		// Cancelling leaves the text unchanged; a chosen file sets the text, which through the
		// listener updates the config info.
		String filename = browseForFlash(browseButton.getDisplay().getActiveShell(), getLabel(), flashText.getText());
		if (filename != null)
			flashText.setText(new Path(filename).lastSegment());
	}
	
	/**
	 * Shared with FlashDriverBrowserCellEditor. Opens an open-file dialog on the LinkServer flash
	 * directory, filtered to *.cfx, and returns only the file name (for example
	 * ".../drivers/x.cfx" gives "x.cfx"), or null on cancel.
	 */
	protected static String browseForFlash(Shell shell, String title, String curFile) {
	    FileDialog dlg = new FileDialog(shell, SWT.OPEN);
		dlg.setText(title);
		dlg.setFilterExtensions(new String[] {"*.cfx"}); //$NON-NLS-1$
		dlg.setFileName(curFile);
        dlg.setFilterPath(Utils.getLinkServerFlashHome().toPortableString());
        
		String filename = dlg.open();
		if (filename != null)
			return new Path(filename).lastSegment();
		return null;
	}

	public Control createControl(Composite parent, int columns) {
		// The flash row goes into its own holder, while the table viewer is created on the parent
		// itself, and only the table's control is returned.
		Composite comp = isForm ? createFormHolder(parent, columns) : createHolder(parent, columns);
		createFlashDriverUI(comp, configInfo, isForm);
		tableViewer = new ConfigMemoryTableViewer(parent, project, configInfo, this, chip, isForm);
		return tableViewer.getControl();
	}

	/**
	 * Null before createControl, because the data comes from the table viewer and not from the
	 * configInfo field.
	 */
	public ConfigInfo getConfigInfo(){
		if (tableViewer != null)
			return tableViewer.getConfigInfo();
		return null;
	}

	public String getWidgetValue() {
		return null;
	}

	public boolean isParentable() {
		return false;
	}

	/**
	 * With a null original driver, an empty text counts as unchanged. A changed name is written to
	 * the config first, and then the memory is exported if either the name changed or the config
	 * reports edits. Any exception is swallowed and the value stays unset.
	 */
	public void okPressed() {
		if (memoryExportFile != null) {
			try {
				String ofd = originalFlashDriver == null ? "" : originalFlashDriver; //$NON-NLS-1$
				String flashDriver = flashText.getText();
				boolean newFlashDriver = !ofd.equals(flashDriver);
				if (newFlashDriver)
					this.getConfigInfo().setFlashDriver(flashDriver);
				if (newFlashDriver || this.getConfigInfo().wasEdited()) { 
					this.getConfigInfo().exportMemory(memoryExportFile);
					setValue(memoryExportFile.getAbsolutePath());
				}
			} catch ( Exception e ) { /* ignore */ } 
		}
	}
	
	public void refresh() { 
	}
	@Override
	public void validConfigurationEvent(TableViewer viewer, String errmsg) {
		changedEvent(viewer, errmsg);
	}

	/**
	 * Defers to the owning dialog when the notifier is one; otherwise generation is allowed.
	 */
	public boolean isEnableGenerate() {
		if (notifier instanceof ConfigMemoryEditorDialog)
			return  ((ConfigMemoryEditorDialog)notifier).isEnableGenerate();
		return true;
	}
	
	public ConfigMemoryEditorDialog getDialog() { 
		if (notifier instanceof ConfigMemoryEditorDialog)
			return (ConfigMemoryEditorDialog)notifier;
		return null;
	}

	/**
	 * Returns the last text typed or set, not a value read back from the config info.
	 */
	public String getFlashDriver() {
		return flashDriverValue;
	}

    public ConfigMemoryTableViewer getTableViewer() {
    	return tableViewer;
    }
}
