/*
 * Workbench advisor that gives each window an ApplicationWorkbenchWindowAdvisor and opens the
 * first window on the perspective whose id is StartupPerspectiveFactory.ID.
 */
package com.zenlabex.hpc.ftraceviewer;

import com.zenlabex.hpc.ftraceviewer.ui.perspective.StartupPerspectiveFactory;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Opens each window on the empty startup perspective.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return StartupPerspectiveFactory.ID;
	}
}
