/*
 * Opens a new ProcessHistogramChartView instance in the active workbench page whenever a profile
 * is loaded.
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
 * Open a new process histogram chart view action. 
 */
public class OpenProcessHistogramChartHandler extends AbstractHandler {
    /**
     * Each successful pass takes the next number as the view's secondary ID, so repeated commands
     * stack up separate histogram views. Numbering starts at 0 per handler instance.
     */
    private int count = 0;
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // With no profile loaded the handler returns without touching the page.
        if (Activator.getDefault().getProfile() == null) {
            return null;
        }
        IWorkbenchPage workbenchPage = HandlerUtil.getActiveWorkbenchWindowChecked(event).getActivePage();
        try {
            workbenchPage.showView("com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessHistogramChartView",
                        Integer.toString(count++), IWorkbenchPage.VIEW_ACTIVATE);
        } catch (PartInitException e) {
            // The PartInitException is rethrown as an ExecutionException, keeping its message and
            // cause.
            throw new ExecutionException(e.getMessage(), e);
        }
        return null;
    }
}
