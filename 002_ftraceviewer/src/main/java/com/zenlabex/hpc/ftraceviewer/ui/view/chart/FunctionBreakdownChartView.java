/*
 * Draws an Eclipse view with a horizontal JFreeChart in which each function (code key) is a
 * category. The main metric is a bar stacked from one piece per execution key, and each further
 * chosen metric is a line with its own value axis. createPartControl creates the toolbar actions,
 * loads the profile selection from the Activator and draws the first chart. Each action opens a
 * dialog and, on OK, either replaces profileSelection or merges colours into the Activator's
 * scheme map. It then calls updatePartControl, which rebuilds the whole chart.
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
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategoryAxis;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategoryDataset;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategorySeriesLabelGenerator;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategoryToolTipGenerator;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleChartColor;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleNumberAxis;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleStackedBarRenderer;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.CodeKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.ExecKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.PerfKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.SchemesSelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ExecKeySelection;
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
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.SlidingCategoryDataset;

public class FunctionBreakdownChartView extends ViewPart {
    public static final String ID = "com.zenlabex.hpc.ftraceviewer.ui.view.chart.FunctionBreakdownChartView";
    /**
     * Execution-key levels the view works over; initializeProfile copies this into the segment
     * field, and the process dialog walks it level by level.
     */
    public static final Segment<ExecKey> SEGMENT = Constants.SEGMENT_UNIV_RANK_TASK;
    private Profile profile;
    private Segment<ExecKey> segment;
    /**
     * Current filter over execution keys, functions and metrics; createChart reads it, and every
     * confirmed dialog except the colour one swaps in the dialog's returned selection.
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
        profileSelection = new ProfileSelection(profile, segment, CodeKey.class);
        // Rebuilds the main execution key by clearing it, filling it with the segment's first path
        // and then replacing the last level with ALL_SELECTION, so the upper levels start on their
        // first entry and the lowest level starts with ALL_SELECTION. The set call needs the path
        // to hold at least segment.size() entries.
        profileSelection.getExecKeySelection().getMainKey().clear();
        profileSelection.getExecKeySelection().getMainKey().addAll(segment.getFirstPath(profile));
        profileSelection.getExecKeySelection().getMainKey().set(segment.size()-1, ExecKeySelection.ALL_SELECTION);

        // Functions are sorted by performance once at start; the process and metric actions sort
        // again after each change, but the function action does not.
        profileSelection.sortCodeByPerf();
    }

    private void initializeActions() {
        this.execKeySelectionAction = new Action() {
            public String getText() {
                return "Process Selection";
            }

            public void run() {
                Shell shell = FunctionBreakdownChartView.this.getViewSite().getShell();
                Set<DialogOption> options = EnumSet.noneOf(DialogOption.class);
                ExecKeySelectionDialog dialog = new ExecKeySelectionDialog(shell,
                        FunctionBreakdownChartView.this.profileSelection, options);
                // Every execution-key level gets NOSPEC, and the call after the loop gives the
                // segment's last level SETALL.
                for (Class<? extends ExecKey> keyType : FunctionBreakdownChartView.this.segment) {
                    dialog.setOptions(keyType, EnumSet.of(DialogOption.NOSPEC));
                }
                dialog.setOptions(FunctionBreakdownChartView.this.segment.getLast(), EnumSet.of(DialogOption.SETALL));
                // Cancel leaves the selection and chart untouched; OK adopts the dialog's
                // selection, re-sorts functions by performance and redraws.
                if (dialog.open() == Window.OK) {
                    FunctionBreakdownChartView.this.profileSelection = dialog.getProfileSelection();
                    FunctionBreakdownChartView.this.profileSelection.sortCodeByPerf();
                    updatePartControl();
                }
            }
        };

        this.codeKeySelectionAction = new Action() {
            public String getText() {
                return "Function Selection";
            }

            public void run() {
                Shell shell = FunctionBreakdownChartView.this.getViewSite().getShell();
                Set<DialogOption> options = EnumSet.of(DialogOption.SUBS, DialogOption.SORT, DialogOption.KIND);
                CodeKeySelectionDialog dialog = new CodeKeySelectionDialog(shell,
                        FunctionBreakdownChartView.this.profileSelection, options);
                // Functions are not re-sorted after this dialog, so the order it returns, with
                // SORT enabled, is the order charted.
                if (dialog.open() == Window.OK) {
                    FunctionBreakdownChartView.this.profileSelection = dialog.getProfileSelection();
                    updatePartControl();
                }
            }
        };

        this.perfKeySelectionAction = new Action() {
            public String getText() {
                return "Metric Selection";
            }

            public void run() {
                Shell shell = FunctionBreakdownChartView.this.getViewSite().getShell();
                Set<DialogOption> options = EnumSet.of(DialogOption.MAIN, DialogOption.SUBS);
                PerfKeySelectionDialog dialog = new PerfKeySelectionDialog(shell,
                        FunctionBreakdownChartView.this.profileSelection, options);
                // The main metric is offered with STACK, which matches the stacked bar that
                // createChart draws for index 0.
                dialog.setOptions(DialogOption.MAIN, EnumSet.of(DialogOption.STACK));
                if (dialog.open() == Window.OK) {
                    FunctionBreakdownChartView.this.profileSelection = dialog.getProfileSelection();
                    FunctionBreakdownChartView.this.profileSelection.sortCodeByPerf();
                    updatePartControl();
                }
            }
        };

        this.schemesSelectionAction = new Action() {
            public String getText() {
                return "Color Selection";
            }

            public void run() {
                Shell shell = FunctionBreakdownChartView.this.getViewSite().getShell();
                Map<Object, Paint> schemes = Activator.getDefault().getSchemes();
                Set<DialogOption> options = EnumSet.of(DialogOption.PERF);
                SchemesSelectionDialog dialog = new SchemesSelectionDialog(shell, FunctionBreakdownChartView.this.profile,
                        schemes, options);
                if (dialog.open() == Window.OK) {
                    // Chosen colours are merged into the Activator's scheme map, which both
                    // renderers in createChart read. Keys the dialog does not return keep their
                    // old colours.
                    Activator.getDefault().getSchemes().putAll(dialog.getSchemes());
                    updatePartControl();
                }
            }
        };
    }

    private void initializeToolBar() {
        IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
        toolbarManager.add(this.schemesSelectionAction);
        toolbarManager.add(this.perfKeySelectionAction);
        toolbarManager.add(this.execKeySelectionAction);
        toolbarManager.add(this.codeKeySelectionAction);
    }

    private void updatePartControl() {
        // Each update builds a new chart instead of editing the old one, so every setting in
        // createChart is applied again.
        this.chartComposite.setChart(createChart());
    }

    private JFreeChart createChart() {
        // subprof is the profile narrowed to the chosen execution keys. Each cell below narrows it
        // further by function and, for the bars, by execution key.
        Profile subprof = this.profileSelection.getExecKeySelection().select();
        List<ExecKey> execKeys = this.profileSelection.getExecKeySelection().getUseKeys();
        List<CodeKey> codeKeys = this.profileSelection.getCodeKeySelection().getUseKeys();
        List<PerfKey> perfKeys = this.profileSelection.getPerfKeySelection().getUseKeys();
        // Prepends the main metric so that loop index 0 always handles it as the stacked bar and
        // every later metric becomes a line.
        perfKeys.add(0, this.profileSelection.getPerfKeySelection().getMainKey());

        CategoryPlot plot = new CategoryPlot();
        // FORWARD draws dataset 0 first, so the lines of later metrics are painted over the bars.
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        JFreeChart chart = new JFreeChart(plot);

        // Horizontal orientation lists functions down the vertical axis and lays metric values
        // along the horizontal one.
        plot.setOrientation(PlotOrientation.HORIZONTAL);

        for (int index = 0; index < perfKeys.size(); index++) {
            PerfKey perfKey = perfKeys.get(index);
            UnitPrefix prefix = Global.GLOBAL.getPrefix(perfKey);

            SimpleCategoryDataset dataset = new SimpleCategoryDataset();
            // Bar dataset: rows are execution keys and columns are functions, so each function's
            // bar is built from one piece per execution key. A pair whose narrowed profile is
            // empty adds no value.
            if (index == 0) {
                for (CodeKey codeKey : codeKeys) {
                    for (ExecKey execKey : execKeys) {
                        Profile oneprof = subprof.select(codeKey).select(execKey);
                        if (oneprof.isEmpty()) {
                            continue;
                        }

                        double value = oneprof.calculate(perfKey, prefix);
                        dataset.addValue(value, execKey, codeKey);
                    }
                }
            } else {
                // Line dataset: a single row keyed by the metric, holding one value per function
                // taken over all selected execution keys.
                for (CodeKey codeKey : codeKeys) {
                    Profile oneprof = subprof.select(codeKey);
                    if (oneprof.isEmpty()) {
                        continue;
                    }

                    double value = oneprof.calculate(perfKey, prefix);
                    dataset.addValue(value, perfKey, codeKey);
                }
            }

            double lowerLimit = 0.0;
            double upperLimit;
            // The bar axis is sized by the dataset's stacked maximum because a function's pieces
            // sit end to end; a line axis uses the largest single value.
            if (index == 0) {
                upperLimit = dataset.getStackedMax();
            } else {
                upperLimit = dataset.getValuesMax();
            }

            SimpleNumberAxis valueAxis = new SimpleNumberAxis();
            valueAxis.setAutoRange(false);
            valueAxis.setLowerBound(lowerLimit);
            valueAxis.setUpperLimit(upperLimit);
            // Margins must be set before setRangeWithMargins, which widens the range by them. For
            // example, an upper limit of 200 gives an axis from 0 to 210, with nothing added below
            // zero.
            valueAxis.setLowerMargin(0.0);
            valueAxis.setUpperMargin(0.05);
            valueAxis.setRangeWithMargins(lowerLimit, upperLimit);
            valueAxis.setLabel(Global.GLOBAL.getString(perfKey, prefix));

            AbstractCategoryItemRenderer renderer;
            if (index == 0) {
                // Paints each stacked piece by its execution key (the row key) from the
                // Activator's scheme map, and falls back to OTHERS_PAINT for keys without an
                // entry, so one process keeps the same colour across all functions.
                renderer = new SimpleStackedBarRenderer() {
                    private Paint getPaint(Comparable key) {
                        Map<Object, Paint> colours = Activator.getDefault().getSchemes();
                        if (colours.containsKey(key)) {
                            return colours.get(key);
                        } else {
                            return SimpleChartColor.OTHERS_PAINT;
                        }
                    }

                    public Paint getSeriesPaint(int series) {
                        // getPlot().getDataset() returns dataset 0, which is this renderer's own
                        // dataset because the stacked renderer is installed only at index 0. A
                        // SlidingCategoryDataset wrapper is unwrapped to reach the row keys.
                        CategoryDataset dataset = getPlot().getDataset();
                        if (dataset instanceof SlidingCategoryDataset) {
                            dataset = ((SlidingCategoryDataset) dataset).getUnderlyingDataset();
                        }
                        return getPaint(dataset.getRowKey(series));
                    }

                    public Paint getItemPaint(int row, int column) {
                        // Item paint uses the same row-key lookup, so every piece in a row gets
                        // the same colour whatever its column.
                        CategoryDataset dataset = getPlot().getDataset();
                        if (dataset instanceof SlidingCategoryDataset) {
                            dataset = ((SlidingCategoryDataset) dataset).getUnderlyingDataset();
                        }
                        return getPaint(dataset.getRowKey(row));
                    }
                };
            } else {
                renderer = new LineAndShapeRenderer();
                // Auto paint is off, so series 0, the only row of a line dataset, takes the
                // metric's colour from the scheme map instead of a generated one.
                renderer.setAutoPopulateSeriesPaint(false);
                renderer.setSeriesPaint(0, Activator.getDefault().getSchemes().get(perfKey));
            }
            renderer.setBaseToolTipGenerator(new SimpleCategoryToolTipGenerator());
            renderer.setLegendItemLabelGenerator(new SimpleCategorySeriesLabelGenerator());

            plot.setDataset(index, dataset);
            plot.setRangeAxis(index, valueAxis);
            plot.setRenderer(index, renderer);
            // Each metric gets its own range axis at the same index, so metrics with different
            // units share the function axis without sharing a scale.
            plot.mapDatasetToRangeAxis(index, index);
        }
        CategoryAxis categoryAxis = new SimpleCategoryAxis();
        categoryAxis.setLabel(Global.GLOBAL.getString(CodeKey.class));
        plot.setDomainAxis(categoryAxis);

        // The theme is applied only after the plot, axes and renderers are fully built.
        Constants.CHART_THEME.apply(chart);

        return chart;
    }
}
