/*
 * Draws an Eclipse view with a horizontal JFreeChart that compares functions (code keys) across
 * metrics. The main metric is drawn as bars by a RatioBarRenderer and each further chosen metric
 * as a line, every metric on its own value axis. createPartControl creates the toolbar actions,
 * loads the profile selection and draws the first chart. Each action opens a dialog and, on OK,
 * either replaces profileSelection or merges colours into the Activator's scheme map, then calls
 * updatePartControl to rebuild the chart. Every dataset holds one value per function, with no
 * split by execution key.
 */
package com.zenlabex.hpc.ftraceviewer.ui.view.chart;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.ExecKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.Segment;
import com.zenlabex.hpc.ftrace.profile.UnitPrefix;
import com.zenlabex.hpc.ftraceviewer.Activator;
import com.zenlabex.hpc.ftraceviewer.Constants;
import com.zenlabex.hpc.ftraceviewer.global.Global;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.JFreeChartComposite;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.RatioBarRenderer;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategoryAxis;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategoryDataset;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategorySeriesLabelGenerator;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategoryToolTipGenerator;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleNumberAxis;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.CodeKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.ExecKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.PerfKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.SchemesSelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;

import java.awt.Paint;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;

public class FunctionMetricsChartView extends ViewPart {
    public static final String ID = "com.zenlabex.hpc.ftraceviewer.ui.view.chart.FunctionMetricsChartView";
    public static final Segment<ExecKey> SEGMENT = Constants.SEGMENT_UNIV_RANK_TASK;
    private Profile profile;
    private Segment<ExecKey> segment;
    /**
     * Current filter over execution keys, functions and metrics; createChart reads it, and each
     * confirmed selection dialog replaces it whole.
     */
    private ProfileSelection profileSelection;

    private JFreeChartComposite chartComposite;
    private Action schemesSelectionAction;
    private Action perfKeySelectionAction;
    private Action execKeySelectionAction;
    private Action codeKeySelectionAction;

    public void createPartControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new FillLayout(SWT.HORIZONTAL));

        chartComposite = new JFreeChartComposite(container, SWT.NONE);

        // Actions must exist before initializeToolBar adds them, and the profile selection must
        // exist before updatePartControl, because createChart reads it at once.
        initializeActions();
        initializeToolBar();
        initializeProfile();
        updatePartControl();
    }

    public void setFocus() {
    }

    private void initializeProfile() {
        segment = SEGMENT;

        profile = Activator.getDefault().getProfile();
        // The selection starts as ProfileSelection builds it: no main execution key is preset, and
        // functions are not sorted until a process or metric dialog is confirmed.
        profileSelection = new ProfileSelection(profile, segment, CodeKey.class);
    }

    private void initializeActions() {
        this.execKeySelectionAction = new Action() {
            public String getText() {
                return "Process Selection";
            }

            public void run() {
                Shell shell = FunctionMetricsChartView.this.getViewSite().getShell();
                Set<DialogOption> options = EnumSet.noneOf(DialogOption.class);

                // No per-level options are set, so the dialog runs with only the empty option set.
                ExecKeySelectionDialog dialog = new ExecKeySelectionDialog(shell, FunctionMetricsChartView.this.profileSelection, options);

                // OK adopts the dialog's selection, re-sorts functions by performance and redraws;
                // Cancel changes nothing.
                if (dialog.open() == Window.OK) {
                    FunctionMetricsChartView.this.profileSelection = dialog.getProfileSelection();
                    FunctionMetricsChartView.this.profileSelection.sortCodeByPerf();
                    updatePartControl();
                }
            }
        };

        this.codeKeySelectionAction = new Action() {
            public String getText() {
                return "Function Selection";
            }

            public void run() {
                Shell shell = FunctionMetricsChartView.this.getViewSite().getShell();
                Set<DialogOption> options = EnumSet.of(DialogOption.SUBS, DialogOption.SORT, DialogOption.KIND);
                CodeKeySelectionDialog dialog = new CodeKeySelectionDialog(shell, FunctionMetricsChartView.this.profileSelection, options);
                // There is no re-sort here, so the function order the dialog returns, with SORT
                // enabled, is kept.
                if (dialog.open() == Window.OK) {
                    FunctionMetricsChartView.this.profileSelection = dialog.getProfileSelection();
                    updatePartControl();
                }
            }
        };

        this.perfKeySelectionAction = new Action() {
            public String getText() {
                return "Metric Selection";
            }

            public void run() {
                Shell shell = FunctionMetricsChartView.this.getViewSite().getShell();
                Set<DialogOption> options = EnumSet.of(DialogOption.MAIN, DialogOption.SUBS);
                PerfKeySelectionDialog dialog = new PerfKeySelectionDialog(shell, FunctionMetricsChartView.this.profileSelection, options);
                // No option is set for the main metric, so it is chosen without STACK; OK adopts
                // the selection, re-sorts and redraws.
                if (dialog.open() == Window.OK) {
                    FunctionMetricsChartView.this.profileSelection = dialog.getProfileSelection();
                    FunctionMetricsChartView.this.profileSelection.sortCodeByPerf();
                    updatePartControl();
                }
            }
        };

        this.schemesSelectionAction = new Action() {
            public String getText() {
                return "Color Selection";
            }

            public void run() {
                Shell shell = FunctionMetricsChartView.this.getViewSite().getShell();
                Map<Object, Paint> schemes = Activator.getDefault().getSchemes();
                Set<DialogOption> options = EnumSet.of(DialogOption.PERF);
                SchemesSelectionDialog dialog = new SchemesSelectionDialog(shell, FunctionMetricsChartView.this.profile, schemes, options);
                if (dialog.open() == Window.OK) {
                    // Chosen colours are merged into the Activator's scheme map, which the line
                    // renderers read. Keys the dialog does not return keep their old colours.
                    Activator.getDefault().getSchemes().putAll(dialog.getSchemes());
                    updatePartControl();
                }
            }
        };
    }

    private void initializeToolBar() {
        IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
        toolbarManager.add(schemesSelectionAction);
        toolbarManager.add(perfKeySelectionAction);
        toolbarManager.add(execKeySelectionAction);
        toolbarManager.add(codeKeySelectionAction);
    }

    private void updatePartControl() {
        // A new chart is built on every update, so all settings in createChart are applied again.
        chartComposite.setChart(createChart());
    }

    private JFreeChart createChart() {
        // subprof is the profile narrowed to the chosen execution keys; each function's value is
        // then taken from it.
        Profile subprof = profileSelection.getExecKeySelection().select();
        List<CodeKey> codeKeys = profileSelection.getCodeKeySelection().getUseKeys();
        List<PerfKey> perfKeys = profileSelection.getPerfKeySelection().getUseKeys();
        // Prepends the main metric so that loop index 0 always gets the bar renderer and the rest
        // become lines.
        perfKeys.add(0, profileSelection.getPerfKeySelection().getMainKey());

        CategoryPlot plot = new CategoryPlot();
        // FORWARD draws dataset 0 first, so the lines of later metrics appear over the bars.
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        JFreeChart chart = new JFreeChart(plot);

        // Horizontal orientation lists functions down the vertical axis and lays metric values
        // along the horizontal one.
        plot.setOrientation(PlotOrientation.HORIZONTAL);

        for (int index = 0; index < perfKeys.size(); index++) {
            PerfKey perfKey = perfKeys.get(index);
            UnitPrefix prefix = Global.GLOBAL.getPrefix(perfKey);

            SimpleCategoryDataset dataset = new SimpleCategoryDataset();
            // Each metric's dataset has one row keyed by the metric and one column per function.
            // Functions whose narrowed profile is empty are left out.
            for (CodeKey codeKey : codeKeys) {
                Profile oneprof = subprof.select(codeKey);
                if (oneprof.isEmpty()) {
                    continue;
                }
                double value = oneprof.calculate(perfKey, prefix);
                dataset.addValue(value, perfKey, codeKey);
            }

            double lowerLimit = 0.0;
            // The largest single value sets the upper limit, since no dataset in this view is
            // stacked.
            double upperLimit = dataset.getValuesMax();

            SimpleNumberAxis valueAxis = new SimpleNumberAxis();
            valueAxis.setAutoRange(false);
            valueAxis.setLowerBound(lowerLimit);
            valueAxis.setUpperLimit(upperLimit);
            valueAxis.setLowerMargin(0.0);
            // Margins must be set before setRangeWithMargins, which widens the range by them. For
            // example, a largest value of 40 gives an axis from 0 to 42.
            valueAxis.setUpperMargin(0.05);
            valueAxis.setRangeWithMargins(lowerLimit, upperLimit);
            valueAxis.setLabel(Global.GLOBAL.getString(perfKey, prefix));

            AbstractCategoryItemRenderer renderer;
            if (index == 0) {
                // Index 0 is the main metric and gets the bar renderer; every other metric is
                // drawn as a line.
                renderer = new RatioBarRenderer();
            } else {
                renderer = new LineAndShapeRenderer();
                // Auto paint is off, so series 0, the only row in the dataset, takes the metric's
                // colour from the scheme map.
                renderer.setAutoPopulateSeriesPaint(false);
                renderer.setSeriesPaint(0, Activator.getDefault().getSchemes().get(perfKey));
            }
            renderer.setBaseToolTipGenerator(new SimpleCategoryToolTipGenerator());
            renderer.setLegendItemLabelGenerator(new SimpleCategorySeriesLabelGenerator());

            plot.setDataset(index, dataset);
            plot.setRangeAxis(index, valueAxis);
            plot.setRenderer(index, renderer);
            // Each metric is tied to its own range axis at the same index, so metrics with
            // different units share the function axis without sharing a scale.
            plot.mapDatasetToRangeAxis(index, index);
        }
        CategoryAxis categoryAxis = new SimpleCategoryAxis();
        categoryAxis.setLabel(Global.GLOBAL.getString(CodeKey.class));
        plot.setDomainAxis(categoryAxis);

        // The theme is applied only once the plot, axes and renderers are all attached.
        Constants.CHART_THEME.apply(chart);

        return chart;
    }
}
