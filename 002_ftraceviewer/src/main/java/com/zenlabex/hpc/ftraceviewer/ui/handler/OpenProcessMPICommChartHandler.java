/*
 * Opens a new ProcessMPICommChartView instance in the active workbench page, and only after a
 * profile has been loaded.
 */
package com.zenlabex.hpc.ftraceviewer.ui.handler;

import com.zenlabex.hpc.ftraceviewer.Activator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Open a new process MPI communication chart view action. 
 */
public class OpenProcessMPICommChartHandler extends AbstractHandler {
    /**
     * Holds the next secondary view ID for this handler instance, starting at 0. Because each run
     * takes a new value, showView opens a new view every time rather than reusing one.
     */
    private int count = 0;
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Guard: the command has no effect until a profile exists.
        if (Activator.getDefault().getProfile() == null) {
            return null;
        }
        IWorkbenchPage workbenchPage = HandlerUtil.getActiveWorkbenchWindowChecked(event).getActivePage();
        try {
            workbenchPage.showView("com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessMPICommChartView",
                        Integer.toString(count++), IWorkbenchPage.VIEW_ACTIVATE);
        } catch (PartInitException e) {
            // View initialisation errors surface as ExecutionException with the cause attached.
            throw new ExecutionException(e.getMessage(), e);
        }
        return null;
    }
}
