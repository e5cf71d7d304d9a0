/*
 * Lays out the default perspective with the editor area hidden and two view folders split off it,
 * a chart folder above and a table folder below. Placeholders bind view IDs to each folder, and
 * the ':*' suffix matches any secondary ID, so every instance of a chart view or of the profile
 * tree table opens in its own folder.
 */
package com.zenlabex.hpc.ftraceviewer.ui.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class DefaultPerspectiveFactory implements IPerspectiveFactory {
	public static final String ID =
			"com.zenlabex.hpc.ftraceviewer.ui.perspective.DefaultPerspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		// Although hidden, the editor area still serves as the reference part that both folders
		// are placed against.
		layout.setEditorAreaVisible(false);

		IFolderLayout leftFolder = layout.createFolder(
				"chart",
				IPageLayout.TOP,
				0.7f,
				layout.getEditorArea());

		IFolderLayout rightFolder = layout.createFolder(
				"table",
				IPageLayout.BOTTOM,
				0.3f,
				layout.getEditorArea());

		/* add placeholder */
		leftFolder.addPlaceholder("com.zenlabex.hpc.ftraceviewer.ui.view.chart.FunctionMetricsChartView:*");
		leftFolder.addPlaceholder("com.zenlabex.hpc.ftraceviewer.ui.view.chart.FunctionBreakdownChartView:*");
		leftFolder.addPlaceholder("com.zenlabex.hpc.ftraceviewer.ui.view.chart.FunctionStatisticsChartView:*");

		leftFolder.addPlaceholder("com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessMetricsChartView:*");
		leftFolder.addPlaceholder("com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessBreakdownChartView:*");
		leftFolder.addPlaceholder("com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessHistogramChartView:*");
		leftFolder.addPlaceholder("com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessMPICommChartView:*");
		leftFolder.addPlaceholder("com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessMPICommChart2View:*");

		rightFolder.addPlaceholder("com.zenlabex.hpc.ftraceviewer.ui.view.table.ProfileTreeTableView:*");
	}
}
