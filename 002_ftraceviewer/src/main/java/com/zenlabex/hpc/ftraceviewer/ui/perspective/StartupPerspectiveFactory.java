/*
 * Lays out the startup perspective with only the editor area hidden and no folders or views added,
 * which leaves an empty workbench page.
 */
package com.zenlabex.hpc.ftraceviewer.ui.perspective;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class StartupPerspectiveFactory implements IPerspectiveFactory {
	public static final String ID =
			"com.zenlabex.hpc.ftraceviewer.ui.perspective.StartupPerspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
	}
}
