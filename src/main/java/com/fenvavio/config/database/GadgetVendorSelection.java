package com.fenvavio.config.database;

import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.gui.SWTUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Gadget to implement the vendor selection control. Vendors from the part support configuration are listed in
 * separate sections within the gadget. Once a selection is made, it updates the Target configuration object with that
 * vendor package.
 *
 */
public class GadgetVendorSelection extends GadgetData {

    /* List all selectors managed by this gadget for easy manipulation */
    private Map<VendorPackageSelector, Section> vpsList = new HashMap<>(); // Align selectors with their sections

    /*
     * The target configuration is accessible here - used for checking the currently selected vendor and setting the new
     * vendor
     */
    TargetConfig targetConfig;

    /* Value reported by itemSelected() */
    boolean itemSelected = false;

    /* The form within which all of the controls live */
    private ScrolledForm form;

    /**
     * Public constructor
     *
     * @param targetConfig the target configuration updated by the selection
     */
    public GadgetVendorSelection(TargetConfig targetConfig) {
        // The initial value is the current vendor package's chip, or empty when none is set.
        super(null, 0, "Select", "Select vendor/package", //$NON-NLS-1$ //$NON-NLS-2$
         (targetConfig.getVendorPackage() == null) ? "" : targetConfig.getVendorPackage().getChip()); //$NON-NLS-1$
        this.targetConfig = targetConfig;
    }

    @Override
    public Control createControl(Composite parent, int columns) {

        /*
         * Create a composite for the inclusion of the MCUX part selection section
         */
        Composite simpleContainer = SWTUtils.createStandardComposite(parent, 1);

        /*
         * Instantiate a toolkit with the display of the parent
         */
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        // The toolkit is created here, so its resources are released when the container is
        // disposed.
        simpleContainer.addDisposeListener(e -> toolkit.dispose());

        /*
         * Create a scrolled form within which all of the sections will go
         */
        form = toolkit.createScrolledForm(simpleContainer);
        form.setLayout(new TableWrapLayout());
        form.setLayoutData(new GridData(GridData.FILL_BOTH));

        /*
         * Lay out the form body in 2 columns of equal width
         */
        Composite mainComp = form.getBody();
        TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = true;
        mainComp.setLayout(layout);
        mainComp.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));

        form.setText("MCUXpresso IDE Part Support");

        /*
         * Iterate the known Vendors, creating a section per vendor
         */
        for (AbstractChipConfigurationDatabase db : PartSupportConfiguration.getInstance().getChipVendorDatabases()) {

            /*
             * Create a section for each known vendor
             */
            Section section = toolkit.createSection(mainComp, ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR | Section.DESCRIPTION);
            section.addExpansionListener(new ExpansionAdapter() {
                @Override
                public void expansionStateChanged(ExpansionEvent e) {
                    // Reflow so that the form lays out again and its scrollbars follow the
                    // section's new size.
                    form.reflow(true);
                }
            });
            TableWrapData layoutData = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB);
            // Caps each section at 250 pixels. Spanning both columns gives one vendor section per
            // row.
            layoutData.maxHeight = 250;
            layoutData.colspan = 2;
            section.setLayoutData(layoutData);
            section.setText(db.getName());
            section.setDescription(db.getDescription());
            // This overrides the EXPANDED style given above.
            section.setExpanded(false); // Start collapsed

            /*
             * Expandable composite needs a composite to include
             */
            Composite sectionClient = toolkit.createComposite(section);
            GridLayout gridLayout = new GridLayout();
            sectionClient.setLayout(gridLayout);
            sectionClient.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));

            /*
             * Add the vendor selection object into the section
             */
            final VendorPackageSelector vps = new VendorPackageSelector(sectionClient, db);
            // The selector starts with an empty input.
            vps.setInput(new Object[0]);
            vps.addTargetChangedListener(new IVendorPackageListener() {
                @Override
                public void selectionChanged(ChipVendor chip) {
                    /*
                     * Deselect the others that may currently be selected, looking in the vendor list
                     */
                    deselect(vps);
                    targetConfig.setVendorPackage(chip);
                    // Once set, this stays true; nothing here resets it.
                    itemSelected = true;
                    changed();
                }
            });

            /*
             * Add all new selection lists to the list being managed by this gadget
             */
            vpsList.put(vps, section);
            section.setClient(sectionClient);
        }

        setControl(simpleContainer);
        return simpleContainer;
    }

    /**
     * Deselect all other highlighted items in the VendorPackageSelection objects listed by this gadget
     *
     * @param selected the selector whose selection is kept
     */
    private void deselect(VendorPackageSelector selected) {
        /*
         * For all selectors, except the one which has just been newly selected, deselect it
         */
        for (VendorPackageSelector vps : vpsList.keySet()) {
            if (!vps.equals(selected)) {
                vps.setSelection(StructuredSelection.EMPTY);
            }
        }
    }

    @Override
    public String getWidgetValue() {
        // There is no widget value; the choice is written to targetConfig instead.
        return null;
    }

    @Override
    public boolean isParentable() {
        return false;
    }

    @Override
    public boolean itemSelected() {
        return itemSelected;
    }

    @Override
    public void okPressed() {
    }

    @Override
    public void refresh() {
    }

}
