package com.fenvavio.config.wizard;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.general.AbstractCommonActivator;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard with a single page for selecting the target of a project.
 */

public class TargetConfigWizard extends Wizard implements INewWizard
{
	private static final String ERR_CANNOT_CANCEL = Messages.getString("TargetConfigWizard.0"); //$NON-NLS-1$
	private static final String ERROR = Messages.getString("TargetConfigWizard.1"); //$NON-NLS-1$

	// set to false to prevent cancel
	private boolean canCancel = true;

	/**
	 * Created in addPages; performFinish reads the target config through it.
	 */
	private TargetConfigWizardPage page;

	/**
	 * Stays null if init is not called before addPages.
	 */
	private ISelection selection;

	private final TargetConfig targetConfig;
	private final String title;

	/**
	 * Constructor for TargetConfigWizard.
	 */
	public TargetConfigWizard(final TargetConfig targetConfig, final String title)
	{
		super();
		setNeedsProgressMonitor(true);
		this.targetConfig = targetConfig;
		this.title = title;
	}

	/**
	 * Adding the page to the wizard.
	 */
	@Override
	public void addPages()
	{
		setWindowTitle(Messages.getString("TargetConfigWizard.2")); //$NON-NLS-1$

		// The page reads getCancel in its constructor, so setCancel must come before addPages to
		// change the page description.
		page = new TargetConfigWizardPage(selection, this, targetConfig, title);

		addPage(page);
	}

	private void doFinish(IProgressMonitor monitor, TargetConfig targetConfig) throws CoreException
	{
		monitor.beginTask("Finishing", 2); //$NON-NLS-1$
		monitor.worked(1);
	}

	public boolean getCancel()
	{
		return canCancel;
	}

	/**
	 * Stores the selection in the workbench.
	 *
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		this.selection = selection;
	}

	@Override
	public boolean performCancel()
	{
		// Returning false keeps the wizard open after the message is shown.
		if (!canCancel)
		{
			AbstractCommonActivator.showMessageBox(ERROR, ERR_CANNOT_CANCEL, MessageDialog.INFORMATION);
		}
		return canCancel;
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We
	 * will create an operation and run it using wizard as execution context.
	 */
	@Override
	public boolean performFinish()
	{

		final TargetConfig targetConfig = page.getTargetConfig();
		IRunnableWithProgress op = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor monitor) throws InvocationTargetException
			{
				try
				{
					doFinish(monitor, targetConfig);
				}
				catch (CoreException e)
				{
					// A CoreException cannot leave run directly, so it is wrapped here and
					// unwrapped below to show its message.
					throw new InvocationTargetException(e);
				}
				finally
				{
					monitor.done();
				}
			}
		};
		try
		{
			// Forks the operation off the UI thread and offers no cancel button while it runs.
			getContainer().run(true, false, op);
		}
		catch (InterruptedException e)
		{
			return false;
		}
		catch (InvocationTargetException e)
		{
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), ERROR, realException.getMessage());
			return false;
		}
		// Returning true lets the wizard close.
		return true;
	}

	/**
	 * performCancel reads this on every cancel request, but the page description only reflects the
	 * value set before the page was created.
	 */
	public void setCancel(boolean canCancel)
	{
		this.canCancel = canCancel;
	}

}
