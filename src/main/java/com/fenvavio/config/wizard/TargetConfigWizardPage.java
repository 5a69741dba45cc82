/*
 * Builds the wizard page on which a target is chosen, with one collapsible section for each chip
 * vendor database that PartSupportConfiguration supplies. Each section holds a
 * VendorPackageSelector. Picking a chip in any selector clears the other selectors and stores the
 * chip in the shared TargetConfig, so only the last pick across all databases is kept. The title
 * and description are fixed in the constructor, using the wizard's cancel flag. The wizard reads
 * the updated TargetConfig back through getTargetConfig when it finishes.
 */
package com.fenvavio.config.wizard;

import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.IVendorPackageListener;
import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.VendorPackageSelector;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.utils.gui.SWTUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class TargetConfigWizardPage extends WizardPage
{
	/**
	 * Maps each selector to its section, and deselect uses only the keys, so iteration order does
	 * not matter.
	 */
	private Map<VendorPackageSelector, Section> vpsList = new HashMap<>();
	public static final String PACKAGE = "package";
	public static final String VENDOR = "vendor";
	public static final String PROC = "proc";

	private final TargetConfigWizard configWizard;
	private final TargetConfig targetConfig;
	private ScrolledForm form;

	/**
	 * Constructor for TargetConfigWizardPage.
	 *
	 * @param selection
	 */
	public TargetConfigWizardPage(ISelection selection, TargetConfigWizard cw, TargetConfig targetConfig, String title)
	{
		super("nextwizardPage");
		configWizard = cw;
		// A null title falls back to a localized pattern filled with the project name.
		if (title == null)
		{
			setTitle(String.format(Messages.getString("TargetConfigWizardPage.3"), targetConfig.getProjectName())); //$NON-NLS-1$
		}
		else
		{
			setTitle(title);
		}
		String description = Messages.getString("TargetConfigWizardPage.4"); //$NON-NLS-1$
		// The cancel flag is read only once, here, so setCancel must be called on the wizard
		// before this page is built for the extra text to appear.
		if (!configWizard.getCancel())
			description = description + Messages.getString("TargetConfigWizardPage.5"); //$NON-NLS-1$
		setDescription(description);
		this.targetConfig = targetConfig;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent)
	{
		final Composite simpleContainer = SWTUtils.createStandardComposite(parent, 1);

		final FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		// The toolkit is disposed together with the container, so its resources live exactly as
		// long as the page's widgets.
		simpleContainer.addDisposeListener(e -> toolkit.dispose());

		form = toolkit.createScrolledForm(simpleContainer);
		form.setLayout(new TableWrapLayout());
		form.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));

		final Composite mainComp = form.getBody();

		final TableWrapLayout layout = new TableWrapLayout();
		// The body has two equal columns, but every section spans both with colspan 2, so each
		// section fills a whole row.
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		mainComp.setLayout(layout);
		mainComp.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
		form.setText("MCUXpresso IDE Part Support");
		Group group = new Group(simpleContainer, SWT.NONE);
		group.setText(TargetConfigDialog.TITLE);
		group.setLayout(new GridLayout());
		GridData gd = new GridData(GridData.FILL_BOTH);
		group.setLayoutData(gd);

		// An empty database list leaves the form with no sections and nothing to select.
		for (AbstractChipConfigurationDatabase db : PartSupportConfiguration.getInstance().getChipVendorDatabases())
		{
			final Section section = toolkit.createSection(mainComp, ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR | Section.DESCRIPTION);
			section.addExpansionListener(new ExpansionAdapter()
			{
				@Override
				public void expansionStateChanged(ExpansionEvent e)
				{
					// Reflowing makes the scrolled form recompute its size and scroll bars after a
					// section opens or closes.
					form.reflow(true);
				}

			});
			final TableWrapData layoutData = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB);
			// Caps each section at 250 pixels so one long vendor list cannot push the others out
			// of view.
			layoutData.maxHeight = 250;
			layoutData.colspan = 2;
			section.setLayoutData(layoutData);
			section.setText(db.getName());
			section.setDescription(db.getDescription());
			// This overrides the EXPANDED style given at creation, so every section starts
			// collapsed.
			section.setExpanded(false);
			final Composite sectionClient = toolkit.createComposite(section);
			sectionClient.setLayout(new GridLayout());
			sectionClient.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
			final VendorPackageSelector vps = new VendorPackageSelector(sectionClient, db);
			vps.addTargetChangedListener(new IVendorPackageListener()
			{
				public void selectionChanged(ChipVendor chip)
				{
					// The other selectors are cleared before the chip is stored, so only the
					// selector just used still shows a selection.
					deselect(vps);
					targetConfig.setVendorPackage(chip);
				}
			});
			vpsList.put(vps, section);
			section.setClient(sectionClient);
		}

		setControl(simpleContainer);
	}

	private void deselect(VendorPackageSelector selected)
	{
		for (VendorPackageSelector vps : vpsList.keySet())
		{
			// Uses equals to skip the selector that raised the event, so that selector keeps its
			// selection.
			if (!vps.equals(selected))
			{
				vps.setSelection(StructuredSelection.EMPTY);
			}
		}
	}

	/**
	 * Returns the same object that the listeners changed, not a copy.
	 */
	public TargetConfig getTargetConfig()
	{
		return targetConfig;
	}

	/**
	 * @see IWizardPage#performHelp()
	 */
	public void performHelp()
	{
	}
}
