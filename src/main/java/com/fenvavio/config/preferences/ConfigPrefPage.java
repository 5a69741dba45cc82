/*
 * Preference page where the user picks a default chip vendor and package, chooses whether
 * datasheets open in the internal browser, and sets a datasheet URL pattern; two linker align
 * patch strings are handled by field editors. Eclipse calls init(IWorkbench) first, which binds
 * the plugin's preference store, and createContents then builds the widgets and loads the stored
 * values. performDefaults loads the store defaults into the widgets, and performOk writes the
 * widgets back under the keys vendor, package, browser_internal and urlBase.
 */
package com.fenvavio.config.preferences;

import com.fenvavio.config.Activator;
import com.fenvavio.config.database.ChipVendor;
import com.fenvavio.config.database.VendorPackageSelector;
import com.fenvavio.config.database.partssupport.PartSupportConfiguration;
import com.fenvavio.utils.gui.SWTUtils;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ConfigPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
    private static final String DATASHEET_TOOLTIP = "String for loading datasheet. Provide as a URL.\n${TargetVendor} and ${TargetChip} will be replaced with info from the project.\nEclipse system macros are also available"; //$NON-NLS-1$
    private static final String DATASHEET_LABEL = "Datasheet string"; //$NON-NLS-1$
    private Button useInternalBrowser;
    private VendorPackageSelector vps;
    private Text datasheetText;

    public ConfigPrefPage()
    {
        super();
    }

    public ConfigPrefPage(String title)
    {
        super(GRID);
    }

    @Override
    protected Control createContents(Composite parent)
    {
        Composite comp = SWTUtils.createStandardComposite(parent, 1);

        final Composite group = SWTUtils.createStandardGroup(comp, Messages.getString("ConfigPrefPage.2"), 2); //$NON-NLS-1$
        final GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 200;
        gd.minimumHeight = 200;
        group.setLayoutData(gd);

        vps = new VendorPackageSelector(group, null);

        // Must come after the selector is created, because this step sets the selector's input and
        // selection.
        init();

        Composite other = SWTUtils.createStandardGroup(comp, Messages.getString("ConfigPrefPage.3"), 3);

        useInternalBrowser = new Button(other, SWT.CHECK);
        useInternalBrowser.setText(Messages.getString("ConfigPrefPage.4"));
        useInternalBrowser.setSelection(getPreferenceStore().getBoolean("browser_internal"));
        SWTUtils.setLayoutData(useInternalBrowser, 3);

        Label label = new Label(other, SWT.NONE);
        label.setText(DATASHEET_LABEL);
        label.setToolTipText(DATASHEET_TOOLTIP);

        datasheetText = new Text(other, SWT.BORDER);
        datasheetText.setText(getPreferenceStore().getString("urlBase"));
        datasheetText.setToolTipText(DATASHEET_TOOLTIP);
        SWTUtils.setLayoutData(datasheetText, 1);

        return super.createContents(comp);
    }

    /**
     * Gives the selector an empty input, then selects the chip that matches the vendor and package
     * currently stored.
     */
    private void init()
    {
        vps.setInput(new Object[0]);
        setDefaultSelection(false);
    }

    @Override
    public void init(IWorkbench workbench)
    {
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    /**
     * After the field editors reset, the selector, checkbox and text are filled from the store's
     * default values; nothing reaches the store until performOk.
     */
    @Override
    protected void performDefaults()
    {
        super.performDefaults();
        setDefaultSelection(true);
        useInternalBrowser.setSelection(getPreferenceStore().getDefaultBoolean("browser_internal"));
        datasheetText.setText(getPreferenceStore().getDefaultString("urlBase"));
    }

    @Override
    public boolean performOk()
    {
        // Vendor and package are stored only when the selected chip reports non-null values, so a
        // null one leaves the earlier stored value in place; the datasheet string is trimmed
        // before it is saved.
        String vendor = vps.getSelectedChip().getVendor();
        if (vendor != null) {
            getPreferenceStore().setValue("vendor", vendor );
        }
        String chip = vps.getSelectedChip().getChip();
        if (chip != null) {
            getPreferenceStore().setValue("package", chip );
        }
        getPreferenceStore().setValue( "browser_internal", useInternalBrowser.getSelection());
        getPreferenceStore().setValue( "urlBase", datasheetText.getText().trim());
        
        return super.performOk();
    }

    /**
     * With defaults true it looks up the default vendor and package, otherwise the current ones.
     * When no matching chip is found, the selector keeps whatever selection it already had.
     */
    private void setDefaultSelection(boolean defaults)
    {
        IPreferenceStore store = getPreferenceStore();
        ChipVendor chip = PartSupportConfiguration.getInstance().findDefaultChipVendor(
            defaults ? store.getDefaultString("vendor") : store.getString("vendor"),
            defaults ? store.getDefaultString("package") : store.getString("package"));
        if (chip != null) {
            vps.setSelection(chip);
        }
    }

    @Override
    protected void createFieldEditors()
    {
        // Add the field editors
        addField(new StringFieldEditor("alignOverridePattern",
                "Linker align patch pattern", getFieldEditorParent())); //$NON-NLS-1$
        addField(new StringFieldEditor("alignOverrideValue",
                "Linker align patch value", getFieldEditorParent())); //$NON-NLS-1$
    }

}
