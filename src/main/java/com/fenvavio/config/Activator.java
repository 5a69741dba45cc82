/*
 * Plugin activator that keeps a static reference to the last constructed instance and a static
 * session object that other code sets and reads. It fills the plugin's image registry with icons
 * taken from other bundles, and after start it registers a workspace save participant. The state
 * read and write hooks do nothing, and resource-change tracing goes to the shared reporter under
 * this plugin's ID.
 */
package com.fenvavio.config;

import com.fenvavio.config.constants.IConfigConstants;
import com.fenvavio.utils.general.AbstractCommonActivator;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.icons.IconsUtils;

import java.io.File;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractCommonActivator {

	
	
	/**
	 * Registry keys for the enabled and disabled component icons; initializeImageRegistry
	 * registers images under exactly these names.
	 */
	public static final String IMG_COMPONENT_ENABLED = "img.component.enabled"; //$NON-NLS-1$
	public static final String IMG_COMPONENT_DISABLED = "img.component.disabled"; //$NON-NLS-1$



	// The singleton instance
	private static Activator instance;

	/**
	 * Returns the shared instance.
	 *
	 * @return the default instance
	 */
	public static Activator getDefault() {
		// Null until an Activator has been constructed; each new instance replaces the value.
		return instance;
	}


	
	public static Object getMISession() {
		// Returns whatever object was last passed to setMISession, or null if none was; its type
		// is not checked here.
		return miSession;
	}

    protected static void setInstance(Activator activator) {
    	instance = activator;
    }

    public static void setMISession(Object session) {
    	miSession = session;
    }

	private static Object miSession = null;

	/**
	 * Create an instance of the activator.
	 */
	public Activator() {
	    // Publishes this object as the shared instance so that getDefault can return it.
	    setInstance(this);
	}

	/** {@inheritDoc} */
	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		// Each call maps a registry key to an image path inside the named bundle, and callers
		// later fetch the image by that key.
		IconsUtils.registerImage(reg, IConfigConstants.sIMG_HOME, "org.eclipse.ui", "full/elcl16/home_nav.png"); //$NON-NLS-1$ //$NON-NLS-2$
		IconsUtils.registerImage(reg, IConfigConstants.sIMG_PIN, "org.eclipse.ui", "full/elcl16/pin_view.png"); //$NON-NLS-1$ //$NON-NLS-2$
		IconsUtils.registerImage(reg, IConfigConstants.sIMG_EDIT, "org.eclipse.cdt.ui", "elcl16/wordassist_co.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		IconsUtils.registerImage(reg, IConfigConstants.sIMG_CHOICE, "org.eclipse.cdt.ui", "elcl16/history_list.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		IconsUtils.registerImage(reg, IConfigConstants.IMG_UP_ENTRY, "org.eclipse.cdt.ui", "elcl16/list-moveup.gif");
		IconsUtils.registerImage(reg, IConfigConstants.IMG_DOWN_ENTRY, "org.eclipse.cdt.ui", "elcl16/list-movedown.gif");

		IconsUtils.registerImage(reg, IMG_COMPONENT_ENABLED, "org.eclipse.equinox.p2.ui", "obj/iu_obj.png"); //$NON-NLS-1$ //$NON-NLS-2$
		IconsUtils.registerImage(reg, IMG_COMPONENT_DISABLED, "org.eclipse.equinox.p2.ui", "obj/iu_disabled_obj.png"); //$NON-NLS-1$ //$NON-NLS-2$
		// This key is a literal rather than a constant, so callers must spell it the same way.
		IconsUtils.registerImage(reg, "external_browser", "org.eclipse.ui.ide", "full/elcl16/gotoobj_tsk.png"); //$NON-NLS-1$ //$NON-NLS-2$
}

    @Override
	public void post_start(BundleContext context) throws Exception {
        SaveViewInfo saveParticipant = new SaveViewInfo();
        // The participant is registered under this plugin's ID and is created anew on each call.
        ResourcesPlugin.getWorkspace().addSaveParticipant(getPluginID(), saveParticipant);
        return;
    }

	/** {@inheritDoc} */
	@Override
	protected void readStateFrom(File target) {
	}

	@Override
	protected void writeImportantState(File target) {}

	@Override
	public void traceResourceEvent(IResourceChangeEvent rce, boolean deltas) {
		// Trace output is tagged with this plugin's ID.
		Reporter.traceResourceEvent(getPluginID(), rce, deltas);
	}
}
