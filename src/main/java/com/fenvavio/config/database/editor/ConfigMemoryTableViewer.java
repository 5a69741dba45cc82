/*
 * Builds the memory-region editor: a table of a ConfigInfo's ConfigMemory entries, with buttons to
 * add, split, join, delete, reorder, import, merge, export and generate. Every change to the model
 * goes through ConfigInfo or the entry's parent. After the change, setInput reloads the viewer,
 * setSelection puts the cursor back on a relevant row, and isValidMemoryConfiguration reports the
 * result to the IViewerChangedEvent listener. Each selection change re-runs setButtons, which
 * enables or disables the row actions. Widgets are laid out either with forms TableWrap layouts or
 * with plain GridLayouts, depending on the isForm flag given to the constructor.
 */
package com.fenvavio.config.database.editor;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.ConfigInfo;
import com.fenvavio.config.database.ConfigMemory;
import com.fenvavio.config.database.ConfigMemoryFakeTooltipProvider;
import com.fenvavio.config.database.ConfigMemoryLabelProvider;
import com.fenvavio.config.database.OverlappingConfigMemory;
import com.fenvavio.config.database.StubXMLUtilities;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.SafeUIJob;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.gui.CustomActivatedComboBoxCellEditor;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Each instance owns one TableViewer and its buttons; every public method assumes the constructor
 * has finished building them.
 */
public class ConfigMemoryTableViewer {
	// Declare the widgets
	protected static FormToolkit toolkit = new FormToolkit(Display.getDefault());

	/**
	 * The SWT table behind tableViewer; close and getControl both reach the surrounding widgets
	 * through it.
	 */
	private Table table;
	private TableViewer tableViewer;

	/**
	 * The model currently shown; setInput replaces it only with a non-null value, so it can
	 * outlive a viewer input of null.
	 */
	private ConfigInfo configInfo = null;

	/**
	 * May be null: the Generate action then does nothing, the file dialogs open at their default
	 * folder, and the Generate button is disabled when the listener is a ConfigMemoryEditorGadget.
	 */
	private final IProject project;

	// Buttons
	private Button deleteButton;
	/**
	 * The row-action buttons start disabled, and setButtons toggles them from the current
	 * selection.
	 */
	private Button upButton;
	private Button downButton;
	private Button splitButton;
	private Button joinButton;


	// Titles for columns
	private static final String TYPE_COLUMN_NAME = "Type";
	/**
	 * Header texts shown to the user; the matching lowercase property keys below are what the
	 * viewer and cell modifier use.
	 */
	private static final String NAME_COLUMN_NAME = "Name"; // $NON-NLS-1$
	 private static final String ALIAS_COLUMN_NAME = "Alias"; // $NON-NLS-1$
	private static final String LOCATION_COLUMN_NAME = "Location"; // $NON-NLS-1$
	private static final String SIZE_COLUMN_NAME = "Size"; // $NON-NLS-1$
	private static final String DRIVER_COLUMN_NAME = "Driver"; // $NON-NLS-1$
	private static final String NOLOAD_NAME = "NoLoad"; // $NON-NLS-1$

	// Column property indicators
	public static final String TYPE_COLUMN_PROPERTY = "type";
	/**
	 * Property keys handed to TableViewer.setColumnProperties in column order, so a cell modifier
	 * receives one of these strings to identify the edited column.
	 */
	public static final String NAME_COLUMN_PROPERTY = "name"; // $NON-NLS-1$
	public static final String ALIAS_COLUMN_PROPERTY = "alias";
	public static final String LOCATION_COLUMN_PROPERTY = "location"; // $NON-NLS-1$
	public static final String SIZE_COLUMN_PROPERTY = "size"; // $NON-NLS-1$
	public static final String DRIVER_COLUMN_PROPERTY = "driver"; // $NON-NLS-1$
	public static final String NOLOAD_COLUMN_PROPERTY = "noload"; // $NON-NLS-1$
	public static final String MCU_PATTERN_COLUMN_PROPERTY = "mcu"; // $NON-NLS-1$

	// Name and size for column width
	public int COLUMN_TYPE_WIDTH = 100;
	/**
	 * Read only once, when getColumnInfo first builds its table during construction, so changing
	 * these afterwards has no effect. They are ColumnWeightData weights, not pixels: six equal
	 * values of 100 give each column one sixth of the width.
	 */
	public int COLUMN_NAME_WIDTH = 100;
	public int COLUMN_ALIAS_WIDTH = 100;
	public int COLUMN_LOCATION_WIDTH = 100;
	public int COLUMN_SIZE_WIDTH = 100;
	public int COLUMN_PATTERN_WIDTH = 100;

	/**
	 * Lazily built and then shared by getColumnNames, the cell editor set-up and column creation,
	 * so the three always agree on column order.
	 */
	private ColumnInfo[] columnInfoTable;

	/**
	 * The array order fixes the visible column order, while position maps each column to the label
	 * provider's column index; the two need not match, which is why editors are looked up by
	 * position.
	 */
	private ColumnInfo[] getColumnInfo() {
		if (columnInfoTable == null) {
			ColumnInfo[] columnInfo = { //
					new ColumnInfo(TYPE_COLUMN_PROPERTY, TYPE_COLUMN_NAME, COLUMN_TYPE_WIDTH, ConfigMemoryLabelProvider.TYPE), //
					new ColumnInfo(NAME_COLUMN_PROPERTY, NAME_COLUMN_NAME, COLUMN_NAME_WIDTH, ConfigMemoryLabelProvider.NAME), //
					new ColumnInfo(ALIAS_COLUMN_PROPERTY, ALIAS_COLUMN_NAME, COLUMN_ALIAS_WIDTH, ConfigMemoryLabelProvider.ALIAS), //
					new ColumnInfo(LOCATION_COLUMN_PROPERTY, LOCATION_COLUMN_NAME, COLUMN_LOCATION_WIDTH, ConfigMemoryLabelProvider.LOCATION), //
					new ColumnInfo(SIZE_COLUMN_PROPERTY, SIZE_COLUMN_NAME, COLUMN_SIZE_WIDTH, ConfigMemoryLabelProvider.SIZE), //
					new ColumnInfo(DRIVER_COLUMN_PROPERTY, DRIVER_COLUMN_NAME, COLUMN_SIZE_WIDTH, ConfigMemoryLabelProvider.DRIVER), //
			};
			columnInfoTable = columnInfo;
		}
		return columnInfoTable;
	}

	/**
	 * Receives validation results and import notifications; isValidMemoryConfiguration calls it
	 * without a null check, so a null listener is only safe for paths that check it.
	 */
	IViewerChangedEvent changedEvent = null;

	/**
	 * Chosen once at construction; every holder and layout helper branches on it, so it must not
	 * change after the widgets exist.
	 */
	private boolean isForm = false;

	/**
	 * Passed only to the driver column's combo editor.
	 */
	private ChipVendor chip;

	/**
	 * Fields are assigned before addChildControls because building the widgets already reads
	 * isForm, project, chip, changedEvent and configInfo.
	 */
	public ConfigMemoryTableViewer(Composite parent, IProject project, ConfigInfo configInfo, IViewerChangedEvent evt, ChipVendor chip, boolean isForm) {
		this.configInfo = configInfo;
		this.project = project;
		this.changedEvent = evt;
		this.isForm = isForm;
		this.chip = chip;
		addChildControls(parent);
	}

	/**
	 * Forms variant of a holder: a FILL_GRAB TableWrap cell spanning parentSpan columns, with all
	 * four margins set to zero so nested holders add no gaps.
	 */
	private Composite createFormHolder(Composite parent, int parentSpan, int columns) {
		Composite comp = toolkit.createComposite(parent);
		TableWrapData gd = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB);
		gd.colspan = parentSpan;
		comp.setLayoutData(gd);
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = columns;
		layout.makeColumnsEqualWidth = false;
		layout.leftMargin = 0;
		layout.rightMargin = 0;
		layout.topMargin = 0;
		layout.bottomMargin = 0;
		comp.setLayout(layout);
		return comp;
	}

	/**
	 * Grid variant: the holder fills and grabs both directions and spans parentSpan columns of its
	 * parent's GridLayout, with margins set to zero.
	 */
	private Composite createHolder(Composite parent, int parentSpan, int columns) {
		if (isForm) {
			return createFormHolder(parent, parentSpan, columns);
		}
		Composite comp = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.horizontalSpan = parentSpan;
		comp.setLayoutData(gd);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		comp.setLayout(layout);
		return comp;
	}

	public void setGadgetLayoutData(Control control, int columns, boolean hGrab, boolean vGrab) {
		// In form mode a Button is aligned to the top so it keeps its natural height; only
		// non-buttons may be upgraded to FILL_GRAB when vGrab is set. For example, a Button with
		// vGrab true keeps vAlign TOP.
		int vAlign = (control instanceof Button) ? TableWrapData.TOP : TableWrapData.FILL;
		vAlign = (vAlign == TableWrapData.FILL) && vGrab ? TableWrapData.FILL_GRAB : vAlign;
		int hAlign = hGrab ? TableWrapData.FILL_GRAB : TableWrapData.FILL;
		if (isForm) {
			TableWrapData layoutData = new TableWrapData(hAlign, vAlign);
			layoutData.colspan = columns;
			control.setLayoutData(layoutData);
		} else {
			// The grid branch ignores the Button rule above: every control fills its cell, and it
			// grabs space only as hGrab and vGrab ask.
			GridData gd = new GridData(GridData.FILL, GridData.FILL, hGrab, vGrab);
			gd.horizontalSpan = columns;
			control.setLayoutData(gd);
		}
	}

	/**
	 * Applies a forms or grid layout with the given column count; when noMargin is set, every
	 * margin the layout exposes is zeroed.
	 */
	public void setGadgetLayout(Composite composite, int columns, boolean equal, boolean noMargin) {
		if (isForm) {
			TableWrapLayout layout = new TableWrapLayout();
			layout.numColumns = columns;
			layout.makeColumnsEqualWidth = equal;
			if (noMargin) {
				layout.bottomMargin = layout.topMargin = layout.rightMargin = layout.leftMargin = 0;
			}
			composite.setLayout(layout);
		} else {
			GridLayout layout = new GridLayout(columns, equal);
			if (noMargin) {
				layout.marginBottom = layout.marginHeight = layout.marginLeft = layout.marginRight = layout.marginTop = layout.marginWidth = 0;
			}
			composite.setLayout(layout);
		}
	}

	/**
	 * Builds a two-column holder: the table on the left and the up/down column on the right. The
	 * action button bars are then added to the parent itself, beneath that holder.
	 */
	private void addChildControls(Composite parent) {
		Composite composite = createHolder(parent, 2, 2);
		Composite tableComposite = createHolder(composite, 1, 1);

		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComposite.setLayout(tableLayout);

		// Creating the viewer also creates the table, so the content and label providers can only
		// be attached after this call.
		tableViewer = createTableViewer(tableComposite, tableLayout);

		tableViewer.setContentProvider(new ConfigInfoContentProvider());
		tableViewer.setLabelProvider(new ConfigMemoryLabelProvider());
		new ConfigMemoryFakeTooltipProvider(tableViewer);

		// The up/down buttons get their own one-column holder beside the table and do not grab
		// space, so the table takes the remaining width.
		Composite buttonsComposite = createHolder(composite, 1, 1);
		setGadgetLayoutData(buttonsComposite, 1, false, false);
		createMoveButtons(buttonsComposite);

		// Create a horizontal group of buttons
		if (Utils.isMacOSX()) {
			// On macOS the import/export group goes into a second bar of its own, so the bars are
			// built twice; elsewhere all three groups share one bar.
			Composite buttonBar = createHolder(parent, 2, 3);
			setGadgetLayoutData(buttonBar, 1, false, false);
			createAddButtons(buttonBar);
			createEditButtons(buttonBar);
			buttonBar = createHolder(parent, 1, 3);
			setGadgetLayoutData(buttonBar, 1, false, false);
			createImportExportButtons(buttonBar);
		} else {
			Composite buttonBar = createHolder(parent, 2, 3);
			setGadgetLayoutData(buttonBar, 1, false, false);
			createAddButtons(buttonBar);
			createEditButtons(buttonBar);
			createImportExportButtons(buttonBar);
		}

		// Must stay last: setInput selects the first row, which fires the selection listener, and
		// setButtons then dereferences every button created above.
		setInput(configInfo);
	}

	/**
	 * Disposes the whole shell that contains the table, not just this viewer, so it closes any
	 * dialog hosting the editor.
	 */
	public void close() {
		Shell shell = table.getShell();
		if ((shell != null) && !shell.isDisposed()) {
			shell.dispose();
		}
	}

	/**
	 * Adds one button per memory type name, laid out two per row with equal widths.
	 */
	private void createAddButtons(Composite parent) {
		String[] types = ConfigMemory.getMemoryTypeNames();
		Composite composite = toolkit.createComposite(parent);
		setGadgetLayoutData(composite, 1, true, true);
		setGadgetLayout(composite, 2, true, true);
		for (final String typeName : types) {
			Button add = new Button(composite, SWT.PUSH | SWT.CENTER);
			setGadgetLayoutData(add, 1, false, false);
			add.setText(String.format("Add %s", typeName));
			add.setToolTipText(String.format("Add a memory definition for %s", typeName));
			// typeName is captured per loop iteration, so each button adds its own memory type.
			add.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					Object selection = ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
					// The add goes ahead when a memory row is selected or nothing is selected; any
					// other kind of first element leaves the model unchanged.
					if ((selection instanceof ConfigMemory) || (selection == null)) {
						// setInput selects the first row, so the explicit setSelection afterwards
						// moves the cursor to the new entry. Validation is given the new entry so
						// a zero-size new region is reported.
						ConfigMemory newMemory = configInfo.addMemory(null, typeName);
						setInput(configInfo);
						setSelection(newMemory);
						isValidMemoryConfiguration(newMemory);
					}
				}
			});
		}
	}

	/**
	 * Split, Join and Delete sit in one non-equal three-column row and start disabled until
	 * setButtons enables them.
	 */
	private void createEditButtons(Composite parent) {
		Composite composite = toolkit.createComposite(parent);
		setGadgetLayoutData(composite, 1, true, false);
		setGadgetLayout(composite, 3, false, true);

		// Create and configure the "Split" button
		splitButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		splitButton.setText("Split");
		splitButton.setToolTipText("Split selected memory into two equal-sized areas");
		splitButton.setEnabled(false);

		setGadgetLayoutData(splitButton, 1, false, false);
		splitButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Object selection = ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
				// Split, re-input and validation all go through the selected entry's parent, not
				// the configInfo field, and the row returned by splitMemory becomes the new
				// selection.
				if (selection instanceof ConfigMemory) {
					ConfigMemory newMemory = ((ConfigMemory) selection).getParent().splitMemory((ConfigMemory) selection);
					setInput(((ConfigMemory) selection).getParent());
					setSelection(newMemory);
					isValidMemoryConfiguration(newMemory);
				}
			}
		});

		// Create and configure the "Join" button
		joinButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		joinButton.setText("Join");
		joinButton.setToolTipText("Join selected memory with following, contiguous, memory");
		joinButton.setEnabled(false);

		setGadgetLayoutData(joinButton, 1, false, false);
		// After a join the selection stays on the entry that was joined, which remains in the
		// model, and validation checks that entry's size.
		joinButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Object selection = ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
				if (selection instanceof ConfigMemory) {
					((ConfigMemory) selection).getParent().joinMemory((ConfigMemory) selection);
					// The table is reloaded from the entry's parent, then the joined entry is
					// selected again.
					setInput(((ConfigMemory) selection).getParent());
					setSelection((ConfigMemory) selection);
					isValidMemoryConfiguration((ConfigMemory) selection);
				}
			}
		});

		// Create and configure the "Delete" button
		deleteButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		deleteButton.setText("Delete");
		deleteButton.setToolTipText("Delete selected memory");
		deleteButton.setEnabled(false);

		setGadgetLayoutData(deleteButton, 1, false, false);
		// deleteMemory returns the entry to select next, or null.
		deleteButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection iStructuredSelection = (IStructuredSelection) tableViewer.getSelection();
				Object selection = iStructuredSelection.getFirstElement();
				if (selection instanceof ConfigMemory) {
					ConfigMemory select = ((ConfigMemory) selection).getParent().deleteMemory((ConfigMemory) selection);
					// When no entry is returned, the viewer input becomes null and the table
					// empties, while the configInfo field keeps its previous model.
					setInput((select == null) ? null : select.getParent());
					// Passing null skips the zero-size check, so only overlap and location/size
					// alignment are re-checked after a delete.
					isValidMemoryConfiguration(null);
					if (select != null) {
						setSelection(select);
					}
				}
				// Runs even when the first element was not a memory, so the missing-RAM warning
				// and the OK-button state are refreshed on every Delete press.
				checkRAMExists();
			}

		});
	}

	/**
	 * Four buttons in one row. Import and Merge re-check for RAM afterwards because they can
	 * replace the region list; Export and Generate do not change the model.
	 */
	private void createImportExportButtons(Composite parent) {
		Composite composite = createHolder(parent, 1, 4);
		Button button = new Button(composite, SWT.PUSH | SWT.CENTER);
		button.setText("Import...");
		button.setToolTipText("Import memory configuration from an XML description file");
		setGadgetLayoutData(button, 1, false, false);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Uses the active shell of the event's display as the parent for the file dialogs.
				handleImportExport(e.display.getActiveShell(), ImportExportMerge.IMPORT);
				checkRAMExists();
			}
		});

		button = new Button(composite, SWT.PUSH | SWT.CENTER);
		button.setText("Merge...");
		button.setToolTipText("Merge memory configuration with an XML description file");
		setGadgetLayoutData(button, 1, false, false);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleImportExport(e.display.getActiveShell(), ImportExportMerge.MERGE);
				checkRAMExists();
			}
		});

		button = new Button(composite, SWT.PUSH | SWT.CENTER);
		button.setText("Export...");
		// Export and Generate are enabled from the listener only when it is a
		// ConfigMemoryEditorGadget; for any other listener they keep SWT's default enabled state.
		if (changedEvent instanceof ConfigMemoryEditorGadget) {
			button.setEnabled(((ConfigMemoryEditorGadget) changedEvent).isEnableGenerate());
		}
		button.setToolTipText("Export memory configuration to an XML description file");
		setGadgetLayoutData(button, 1, false, false);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleImportExport(e.display.getActiveShell(), ImportExportMerge.EXPORT);
			}
		});

		button = new Button(composite, SWT.PUSH | SWT.CENTER);
		button.setText("Generate...");
		// Generate additionally needs a project, because it takes the project's name and location.
		if (changedEvent instanceof ConfigMemoryEditorGadget) {
			button.setEnabled(((ConfigMemoryEditorGadget) changedEvent).isEnableGenerate() && (project != null));
		}
		button.setToolTipText("Generate configuration files for debug");
		setGadgetLayoutData(button, 1, false, false);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleImportExport(e.display.getActiveShell(), ImportExportMerge.GENERATE);
			}
		});

	}

	/**
	 * The up and down buttons are stacked in a single column, keep their layout margins, and start
	 * disabled.
	 */
	private void createMoveButtons(Composite parent) {
		Composite composite = toolkit.createComposite(parent);
		setGadgetLayoutData(composite, 1, true, true);
		setGadgetLayout(composite, 1, false, false);
		// Create and configure the "Up" button
		upButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		// Icons come from the plugin's image registry under the keys up_entry and down_entry.
		upButton.setToolTipText("Move selected memory up in the table");
		upButton.setImage(Activator.getDefault().getImage("up_entry"));
		upButton.setEnabled(false);
		setGadgetLayoutData(upButton, 1, false, false);
		upButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selection object is kept before the move because setInput will select the
				// first row; re-applying it afterwards puts the cursor back on the moved entry.
				IStructuredSelection selection = ((IStructuredSelection) tableViewer.getSelection());
				Object selectedElement = selection.getFirstElement();
				if (selectedElement instanceof ConfigMemory) {
					((ConfigMemory) selectedElement).getParent().moveMemory((ConfigMemory) selectedElement, true);
					// moveMemory's second argument is true for Up and false for Down; the same
					// re-input, reselect and validate steps follow in both handlers.
					setInput(((ConfigMemory) selectedElement).getParent());
					tableViewer.setSelection(selection);
					isValidMemoryConfiguration(null);
				}
			}

		});

		// Create and configure the "Down" button
		downButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		downButton.setImage(Activator.getDefault().getImage("down_entry"));
		downButton.setToolTipText("Move selected memory down in the table");
		downButton.setEnabled(false);
		setGadgetLayoutData(downButton, 1, false, false);
		downButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = ((IStructuredSelection) tableViewer.getSelection());
				Object selectedElement = selection.getFirstElement();
				if (selectedElement instanceof ConfigMemory) {
					((ConfigMemory) selectedElement).getParent().moveMemory((ConfigMemory) selectedElement, false);
					setInput(((ConfigMemory) selectedElement).getParent());
					tableViewer.setSelection(selection);
					isValidMemoryConfiguration(null);
				}
			}
		});
	}

	/**
	 * Create the TableViewer
	 *
	 * @param composite
	 * @param tableLayout
	 */
	private TableViewer createTableViewer(Composite composite, TableColumnLayout tableLayout) {

		// SWT.SINGLE means every handler only needs getFirstElement; FULL_SELECTION lets a click
		// anywhere in the row select it.
		TableViewer tableViewer = new TableViewer(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);

		// Hash lookup lets the viewer find a row by its element quickly, which the frequent
		// setSelection calls rely on.
		tableViewer.setUseHashlookup(true);

		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		setGadgetLayoutData(table, 1, true, true);

		// Property names, not header titles, are registered, so cell modifier calls receive keys
		// such as location or size.
		String[] columnNames = getColumnNames();
		// Set the table column property names
		tableViewer.setColumnProperties(columnNames);

		// Create the cell editors
		CellEditorFactory factory = new CellEditorFactory(table);
		// editors[i] lines up with column i of getColumnInfo, but the editor kind is chosen by the
		// column's position constant.
		CellEditor[] editors = new CellEditor[columnNames.length];
		final ColumnInfo[] columnInfo = getColumnInfo();
		for (int i = 0; i < columnInfo.length; i++) {
			editors[i] = factory.getCellEditor(columnInfo[i].position);
		}

		// Assign the cell editors to the viewer
		tableViewer.setCellEditors(editors);
		// Set the cell modifier for the viewer
		tableViewer.setCellModifier(new ConfigMemoryCellModifier(this));

		// Row buttons are enabled only while the first selected element is a ConfigMemory; an
		// empty selection disables them all, including Join.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				boolean enabled = false;
				ISelection selection = event.getSelection();
				if (!selection.isEmpty()) {
					Object element = ((IStructuredSelection) selection).getFirstElement();
					enabled = element instanceof ConfigMemory;
				}
				// setButtons reads the viewer's selection again to decide Join, rather than using
				// this event.
				setButtons(enabled);
			}
		});

		// Create the columns
		for (ColumnInfo element : columnInfo) {
			// Columns are created in getColumnInfo order, matching the property and editor arrays
			// above.
			TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.NONE);
			column.getColumn().setText(element.title);
			column.getColumn().setResizable(true);
			column.getColumn().setMoveable(false);
			// Each column's size becomes a resizable weight for the TableColumnLayout, so widths
			// scale with the table rather than staying fixed.
			tableLayout.setColumnData(column.getColumn(), new ColumnWeightData(element.size, true));
		}
		return tableViewer;
	}

	/**
	 * Only the label provider is disposed here; the widgets go away with their parent.
	 */
	public void dispose() {
		// dispose of column label images etc
		tableViewer.getLabelProvider().dispose();
	}

	/**
	 * Return a String array describing the column names
	 *
	 * @return String[]
	 */
	private String[] getColumnNames() {
		// Returns the property keys in column order, as a new array on each call.
		ColumnInfo[] columnInfo = getColumnInfo();
		String[] columnNames = new String[columnInfo.length];
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = columnInfo[i].name;
		}
		return columnNames;
	}

	/**
	 * Arrays.asList returns a fixed-size list backed by a fresh array, so indexOf gives a column
	 * index, while add or remove throws.
	 */
	public List<String> getColumnNamesList() {
		String[] columnNames = getColumnNames();
		return Arrays.asList(columnNames);
	}

	/**
	 * Returns the configInfo.
	 *
	 * @return the configInfo.
	 */
	public ConfigInfo getConfigInfo() {
		return configInfo;
	}

	/**
	 * Returns the holder that owns the TableColumnLayout, not the outer composite with the
	 * buttons.
	 */
	public Control getControl() {
		return table.getParent();
	}

	/**
	 * Selects the branch of handleImportExport; Import and Merge share one branch.
	 */
	private enum ImportExportMerge {
		IMPORT, EXPORT, MERGE, GENERATE
	};

	/**
	 * Import, merge or export memory data from/to an XML file, or generate
	 * configuration files for debug.
	 *
	 * @param shell The shell in which to display any dialogs
	 *
	 */
	private void handleImportExport(Shell shell, ImportExportMerge type) {
		// Every failure, including one thrown while reading or writing a file, is reported through
		// the Activator instead of propagating into the SWT event loop.
		try {
			switch (type) {
			case IMPORT:
			case MERGE: {
				// Import and Merge differ only in this flag passed to importMemory and in the
				// dialog title.
				boolean merge = type == ImportExportMerge.MERGE;
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setText(String.format("%s memory configuration", merge ? "Merge" : "Import"));
				dialog.setFilterExtensions(new String[] { "*.xml", "*.*" });
				dialog.setFilterNames(new String[] { "XML files", "All files" });
				if (project != null) {
					dialog.setFilterPath(project.getLocation().toPortableString());
				}
				// A null result means the dialog was cancelled: the model is left alone and the
				// listener is not notified.
				String selectedFile = dialog.open();
				if (selectedFile != null) {
					configInfo.importMemory(new File(selectedFile), merge);
					setInput(configInfo);
					if (changedEvent != null) {
						changedEvent.changedEvent(tableViewer, configInfo);
					}
				}
				// Validation runs even after a cancelled dialog, so the listener always gets a
				// fresh error state.
				isValidMemoryConfiguration(null);
			}
			break;
			case EXPORT: {
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				dialog.setText("Export memory configuration");
				dialog.setFilterExtensions(new String[] { "*.xml", "*.*" });
				dialog.setFilterNames(new String[] { "XML files" });
				if (project != null) {
					dialog.setFilterPath(project.getLocation().toPortableString());
				}
				String selectedFile = dialog.open();

				if (selectedFile != null) {
					// Filter index 0 is the XML filter; only then does the name go through
					// addExtensionToFile with .xml, and with the other filter the typed name is
					// used unchanged.
					if (dialog.getFilterIndex() == 0) {
						selectedFile = Utils.addExtensionToFile(selectedFile, ".xml");
					}
					configInfo.exportMemory(new File(selectedFile));
				}
			}
			break;
			case GENERATE:
				// With no project the Generate action does nothing at all.
				if (project != null) {
					StubXMLUtilities su = new StubXMLUtilities(project.getName());
					DirectoryDialog dialog = new DirectoryDialog(shell);
					dialog.setText("Select directory for generated files");
					dialog.setFilterPath(project.getLocation().toOSString());

					String exportLocation = dialog.open();
					if (exportLocation != null) {
						IPath exportPath = new Path(exportLocation);
						// Files are written by a StubXMLUtilities built from the project name into
						// the chosen folder; a confirmation box follows only after
						// generateXMLFiles returns.
						su.generateXMLFiles(exportPath);
						Reporter.showMessageBox("Generate", String.format("Files generated in %s", exportLocation), MessageDialog.QUESTION);
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// The handler reports the exception and returns normally.
			Activator.getDefault().reportException(e);
		}
	}

	/**
	 * Runs three checks in order and stops at the first failure, so at most one message is
	 * reported: zero size of newMemory only, overlap among all entries, then 32-bit range and
	 * 4-byte alignment of every location and size. The result, null meaning valid, is always
	 * passed to changedEvent, which must not be null here.
	 */
	public boolean isValidMemoryConfiguration(ConfigMemory newMemory) {
		String errmsg = null;
		// Only the entry passed in is size-checked; other zero-size entries pass this step, and a
		// size of 0 also passes the alignment check.
		if ((newMemory != null) && (newMemory.getSize() == 0)) {
			errmsg = String.format("Invalid memory configuration. %s has zero size", newMemory.getName());
		}

		// Check for overlapping memories
		if (errmsg == null) {
			// The loop tests each entry against the whole array and stops at the first non-null
			// result.
			OverlappingConfigMemory overlaps = null;
			if (configInfo != null) {
				ConfigMemory[] memory = configInfo.getConfigMemory();
				for (ConfigMemory element : memory) {
					overlaps = OverlappingConfigMemory.overlaps(memory, element);
					if (overlaps != null) {
						break;
					}

				}
			}
			if (overlaps != null) {
				errmsg = String.format("Invalid memory configuration. %s overlaps with %s.\n", overlaps.getA().getName(), overlaps.getB().getName());
				// Besides the message, an overlap moves the table selection to the entry given by
				// getB().
				setSelection(overlaps.getB());
			}
		}
		// Check that all locations and sizes fit in 32 bits and are 4-byte aligned
		if (errmsg == null) {
			// Numbers are converted to String so the same validator that guards the Location and
			// Size cell editors can be reused.
			LocSizeValidator validator = new LocSizeValidator();
			if (configInfo != null) {
				ConfigMemory[] memory = configInfo.getConfigMemory();
				for (ConfigMemory element : memory) {
					// For example, a location that comes back as 0x1_0000_0000 fails the 32-bit
					// test, and a size of 0x1002 fails alignment because its low two bits are 2.
					errmsg = validator.isValid(String.valueOf(element.getLocation()));
					if (errmsg != null) {
						break;
					}
					errmsg = validator.isValid(String.valueOf(element.getSize()));
					if (errmsg != null) {
						break;
					}
				}
			}
		}

		// The listener is called on success too, with a null message, so it can clear any earlier
		// error.
		changedEvent.validConfigurationEvent(tableViewer, errmsg);
		if (errmsg == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Delete, Up, Down and Split follow the flag directly, while Join is decided separately.
	 */
	private void setButtons(boolean enabled) {
		deleteButton.setEnabled(enabled);
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);
		splitButton.setEnabled(enabled);
		// Join stays disabled unless the selected entry's parent reports it can be joined with the
		// next entry, so Join can be off while the other buttons are on.
		boolean join = false;
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		if (selection != null) {
			Object item = ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
			if (item instanceof ConfigMemory) {
				ConfigMemory configMemory = (ConfigMemory) item;
				join = configMemory.getParent().canJoinWithNext(configMemory);
			}
		}
		joinButton.setEnabled(join);
	}

	/**
	 * Set the input of this viewer to be the given element.
	 *
	 * @param configInfo
	 *            the configInfo.
	 *
	 * @see org.eclipse.jface.viewers.TableViewer#setInput(java.lang.Object)
	 */
	public void setInput(ConfigInfo configInfo) {
		// The null check covers calls made before the viewer exists.
		if (tableViewer != null) {
			tableViewer.setInput(configInfo);
			// A null argument clears the table but leaves the configInfo field as it was.
			if (configInfo != null) {
				this.configInfo = configInfo;
				// A non-empty model selects its first entry, which fires the selection listener
				// and so refreshes the buttons; an empty model leaves the selection alone.
				if ((configInfo.getConfigMemory() != null) && (configInfo.getConfigMemory().length > 0)) {
					setSelection(configInfo.getConfigMemory()[0]);
				}
			}
		}
	}

	/**
	 * Null selections, and calls made before the viewer exists, are ignored.
	 */
	void setSelection(final ConfigMemory selection) {
		if ((selection != null) && (tableViewer != null)) {
			// The selection change is wrapped in a SafeUIJob and run at once with run(); doUIBit
			// returns 0 after setting the selection.
			SafeUIJob job = new SafeUIJob() {

				@Override
				public int doUIBit() {
					tableViewer.setSelection(new StructuredSelection(selection));
					return 0;
				}
			};
			job.run();
		}
	}

	/**
	 * Warns when no entry reports isRAM, which includes an empty or missing list, and then sets
	 * the hosting dialog's OK button from whether any entries exist at all.
	 */
	private void checkRAMExists() {
		// Warn if not RAM exists....
		boolean hasRam = false;
		// The model is re-read through getConfigInfo on each check, so it reflects any change made
		// by the handler just before.
		if (getConfigInfo() != null) {
			if (getConfigInfo().getConfigMemory() != null) {
				for (ConfigMemory mem : getConfigInfo().getConfigMemory()) {
					if (mem.isRAM()) {
						hasRam = true;
						break;
					}
				}
			}
		}
		// The warning is advisory only and does not affect the OK button, which stays enabled for
		// a non-empty list with no RAM.
		if (!hasRam) {
			Reporter.showMessageBox("MCUXpressoIDE Memory Configuration", "No RAM section defined: your project will not build/execute correctly.", MessageDialog.WARNING);
		}

		// disable the OK button on the dialog if no memory sections at all
		if ((getConfigInfo() == null) || (getConfigInfo().getConfigMemory() == null) || (getConfigInfo().getConfigMemory().length == 0)) {
			// The OK button can only be reached when the listener is a ConfigMemoryEditorGadget
			// that has a dialog; otherwise nothing changes here.
			if (changedEvent instanceof ConfigMemoryEditorGadget) {
				ConfigMemoryEditorGadget gadget = (ConfigMemoryEditorGadget) changedEvent;
				ConfigMemoryEditorDialog dialog = gadget.getDialog();
				if (dialog != null) {
					dialog.getOKButton().setEnabled(false);
				}
			}
		} else {
			// re-enable the OK button for otherwise sensible lists of regions
			if (changedEvent instanceof ConfigMemoryEditorGadget) {
				// Any non-empty list turns the OK button back on, undoing a disable from an
				// earlier empty state.
				ConfigMemoryEditorGadget gadget = (ConfigMemoryEditorGadget) changedEvent;
				ConfigMemoryEditorDialog dialog = gadget.getDialog();
				if (dialog != null) {
					dialog.getOKButton().setEnabled(true);
				}
			}
		}
	}

	/**
	 * @return the tableViewer.
	 */
	public TableViewer getTableViewer() {
		return tableViewer;
	}

	/**
	 * Validates String values only and treats any other type as valid; a parsed value must fit in
	 * the low 32 bits and have its low two bits clear.
	 */
	private static class LocSizeValidator implements ICellEditorValidator {
		/**
		 * Selects the upper 32 bits; any bit set there, including the sign bit of a negative
		 * value, means the value does not fit in 32 bits.
		 */
		private static final long MASK_32 = 0xffffffff00000000L;

		/**
		 * Returns null for a valid value and an error text otherwise; the range test runs first,
		 * so a value too large and misaligned reports only the range.
		 */
		@Override
		public String isValid(Object value) {
			String msg = null;
			if (value instanceof String) {
				long val = ConfigMemoryCellModifier.getLong((String) value, false);
				if ((val & MASK_32) != 0) {
					// For example, 0x20000000 passes both tests, while 0x20000002 yields the
					// alignment message containing 0x20000002.
					msg = String.format("Value > 32-bits (0x%x)", val);
				} else if ((val & 0x3L) != 0) {
					msg = String.format("Value must be 4-byte aligned (0x%x)", val);
				}
			}
			return msg;
		}
	}

	/**
	 * Private inner class to keep track of column names, sizes and position
	 */
	private static class ColumnInfo {
		/**
		 * name is the property key, title the header text, size the layout weight, and position
		 * the label provider's column index.
		 */
		String name;
		String title;
		int size;
		int position;

		ColumnInfo(String name, String title, int size, int position) {
			this.name = name;
			this.title = title;
			this.size = size;
			this.position = position;
		}
	}

	/**
	 * Maps a label provider column index to its editor; a null result leaves that column without
	 * an editor.
	 */
	private class CellEditorFactory {
		Table table;

		CellEditorFactory(Table table) {
			this.table = table;
		}

		/**
		 * Builds a new editor on each call, so each column gets its own instance.
		 */
		CellEditor getCellEditor(int column) {
			CellEditor editor = null;
			switch (column) {
			// Type is chosen from a read-only combo of the same names used for the Add buttons.
			case ConfigMemoryLabelProvider.TYPE:
				editor = new CustomActivatedComboBoxCellEditor(table, ConfigMemory.getMemoryTypeNames(), SWT.READ_ONLY);
				break;
			case ConfigMemoryLabelProvider.NAME:
				editor = new TextCellEditor(table);
				break;
			// No editor is created for Alias, so it cannot be edited in the table.
			case ConfigMemoryLabelProvider.ALIAS: // Alias
				break;
			// Location and Size share one kind of editor: free text checked by LocSizeValidator,
			// with an error dialog when the editor holds an error message at apply time.
			case ConfigMemoryLabelProvider.LOCATION: // Location
			case ConfigMemoryLabelProvider.SIZE: // Size
				editor = new TextCellEditor(table);
				// A final copy of the editor is kept so the anonymous listener can read its error
				// message.
				final CellEditor e = editor;
				editor.setValidator(new LocSizeValidator());
				editor.addListener(new ICellEditorListener() {

					@Override
					public void applyEditorValue() {
						// getErrorMessage reflects the validator's verdict on the last typed
						// value; when it is null, nothing is shown.
						if (e.getErrorMessage() != null) {
							MessageDialog.openError(table.getShell(), "Validation error", e.getErrorMessage());
						}
					}

					@Override
					public void cancelEditor() {
					}

					@Override
					public void editorValueChanged(boolean oldValidState, boolean newValidState) {

					}
				});
				break;
			// The driver combo is built from the project and chip given to the constructor.
			case ConfigMemoryLabelProvider.DRIVER:
				editor = new FlashDriverComboCellEditor(table, project, chip);
				break;
			}
			return editor;
		}
	}
}
