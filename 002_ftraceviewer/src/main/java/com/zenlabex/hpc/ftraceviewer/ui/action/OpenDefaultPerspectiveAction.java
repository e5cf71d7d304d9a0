/*
 * Action that resets the active workbench page to the default perspective, then runs two commands:
 * first the profile tree table, then one chart chosen from the loaded profile. The profile is read
 * from the shared plug-in instance without a null check, so setProfile must have run before this
 * action. Each command sits in its own try block, so a failure of the first only prints a trace
 * and the second still runs.
 */
package com.zenlabex.hpc.ftraceviewer.ui.action;

import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftraceviewer.Activator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

public class OpenDefaultPerspectiveAction extends Action {
	public void run() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();

		IPerspectiveRegistry reg = workbench.getPerspectiveRegistry();
		IPerspectiveDescriptor persp = 
			reg.findPerspectiveWithId(
				"com.zenlabex.hpc.ftraceviewer.ui.perspective.DefaultPerspective"
			);
		IWorkbenchPage page = window.getActivePage();
		// Closes every open perspective without saving editors and keeps the page open, so
		// setPerspective can reuse it.
		page.closeAllPerspectives(false, false);
		page.setPerspective(persp);

		String cmdOtherId = null;
		String cmdTableId =
		  "com.zenlabex.hpc.ftraceviewer.command.OpenProfileTreeTable";

		Profile profile = Activator.getDefault().getProfile();
		// MPI programs with at least one function key get the process breakdown chart. All other
		// profiles, including MPI ones with no function keys, get the function metrics chart.
		if (profile.getRuninfo().isMPIProgram() &&
		  profile.getFuncKeys().size() > 0) {
			cmdOtherId = "com.zenlabex.hpc.ftraceviewer.command.OpenProcessBreakdownChart";
		} else  {
			cmdOtherId = "com.zenlabex.hpc.ftraceviewer.command.OpenFunctionMetricsChart";
		}

		IHandlerService handlerService =
		  workbench.getService(IHandlerService.class);
		try {
			handlerService.executeCommand(cmdTableId, null);
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (NotDefinedException e) {
			e.printStackTrace();
		} catch (NotEnabledException e) {
			e.printStackTrace();
		} catch (NotHandledException e) {
			e.printStackTrace();
		}

		try {
			handlerService.executeCommand(cmdOtherId, null);
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (NotDefinedException e) {
			e.printStackTrace();
		} catch (NotEnabledException e) {
			e.printStackTrace();
		} catch (NotHandledException e) {
			e.printStackTrace();
		}
	}
}
