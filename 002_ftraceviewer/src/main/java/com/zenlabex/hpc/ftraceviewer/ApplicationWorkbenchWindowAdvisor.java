/*
 * Configures each window that ApplicationWorkbenchAdvisor creates. The workbench asks
 * createActionBarAdvisor for the window's action bar contributions, and calls preWindowOpen before
 * the window's controls exist.
 */
package com.zenlabex.hpc.ftraceviewer;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Sizes the window and shows its menu bar; the menus come from plugin.xml.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// Window size and menu bar settings take effect only if they are made before the window
		// opens, which is why they are set here.
		configurer.setInitialSize(Constants.DEFAULT_WINDOW_SIZE);
		configurer.setShowMenuBar(true);
	}
}
