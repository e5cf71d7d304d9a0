/*
 * Shows one vertical bar chart of elapsed, MPI communication and MPI idle time per process for a
 * single main function. createPartControl builds the chart area, adds process and function
 * selection actions to the toolbar, and builds a ProfileSelection over the full plugin profile.
 * After sorting, that selection makes the first sub-function the main function, then the first
 * chart is drawn. A dialog that closes with OK replaces profileSelection. The chart is then
 * rebuilt from scratch by updatePartControl and createChart.
 */
package com.zenlabex.hpc.ftraceviewer.ui.view.chart;

import com.google.common.collect.Lists;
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
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleBarRenderer;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategoryAxis;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategoryDataset;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategorySeriesLabelGenerator;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleCategoryToolTipGenerator;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleChartColor;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleNumberAxis;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.CodeKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.ExecKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.jfree.chart.renderer.category.CategoryItemRenderer;

public class ProcessMPICommChartView extends ViewPart {
    public static final String ID = "com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessMPICommChartView";
    /**
     * Segment handed to the ProfileSelection built in initializeProfile.
     */
    public static final Segment<ExecKey> SEGMENT = Constants.SEGMENT_UNIV_RANK;

    private Profile profile;
    private Segment<ExecKey> segment;
    /**
     * Current selection; dialogs replace it wholesale, and createChart reads its main function and
     * process keys on each redraw.
     */
    private ProfileSelection profileSelection;
    private JFreeChartComposite chartComposite;

    /**
     * Must be created by initializeActions before initializeToolBar adds them.
     */
    private Action execKeySelectionAction, codeKeySelectionAction;

    /**
     * The constructor.
     */
    public ProcessMPICommChartView() {
    }

    /*
     * 
     * 
     * USER INTERFACE
     * 
     * 
     */

    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     */

    @Override
    public void createPartControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new FillLayout(SWT.HORIZONTAL));

        chartComposite = new JFreeChartComposite(container, SWT.NONE);

        // Actions come before the toolbar that adds them; the profile must exist before
        // updatePartControl, which reads profileSelection.
        initializeActions();
        initializeToolBar();
        initializeProfile();

        updatePartControl();
    }

    @Override
    public void setFocus() {}

    private void initializeProfile() {
        segment = SEGMENT;
        // The whole profile is used as is, with no restriction to function keys.
        profile = Activator.getDefault().getProfile();
        profileSelection = new ProfileSelection(profile, segment,
                ExecKey.class);
        // The main perf key is set before sorting so the sortCodeByPerf call below runs with MPI
        // idle time as main key.
        profileSelection.getPerfKeySelection().setMainKey(
                PerfKey.MPI_IDLE_TIME);
        profileSelection.sortCodeByPerf();
        // After sorting, the first sub-key becomes the main function that the chart plots; this
        // needs at least one sub-key, or get(0) fails.
        profileSelection.getCodeKeySelection().setMainKey(
                profileSelection.getCodeKeySelection().getSubKeys().get(0));
    }

    private void initializeActions() {
        /*
         * execKeySelectionAction:
         */
        execKeySelectionAction = new Action() {
            @Override
            public String getText() {
                return "Process Selection";
            }

            @Override
            public void run() {
                // Show ExecKeySelectionDialog:
                Shell shell = getViewSite().getShell();
                Set<DialogOption> options = EnumSet
                        .of(DialogOption.SORT);
                ExecKeySelectionDialog dialog = new ExecKeySelectionDialog(
                        shell, profileSelection, options);
                // Cancel or close keeps the current selection and chart.
                if (dialog.open() != IDialogConstants.OK_ID) {
                    return;
                }
                profileSelection = dialog.getProfileSelection();
                // After a process change the functions are re-sorted before redrawing.
                profileSelection.sortCodeByPerf();
                updatePartControl();
                return;
            }
        };

        /*
         * codeKeySelectionAction:
         */
        codeKeySelectionAction = new Action() {
            @Override
            public String getText() {
                return "Function Selection";
            }

            @Override
            public void run() {
                // Show CodeKeySelectionDialog:
                Shell shell = getViewSite().getShell();
                // Only the main-function option is offered, because the chart plots exactly one
                // function.
                Set<DialogOption> options = EnumSet.of(
                        DialogOption.MAIN);
                CodeKeySelectionDialog dialog = new CodeKeySelectionDialog(
                        shell, profileSelection, options);
                if (dialog.open() != IDialogConstants.OK_ID) {
                    return;
                }
                profileSelection = dialog.getProfileSelection();

                updatePartControl();
                return;
            }
        };
    }

    private void initializeToolBar() {
        IToolBarManager toolbarManager = getViewSite().getActionBars()
                .getToolBarManager();
        toolbarManager.add(execKeySelectionAction);
        toolbarManager.add(codeKeySelectionAction);
    }

    /**
     * Builds a brand-new chart on each call and hands it to the composite.
     */
    private void updatePartControl() {
        chartComposite.setChart(createChart());
    }

    /**
     * Builds three single-series datasets, one per perf key, each with one bar per selected
     * process for the main function. It layers them on one value axis that spans zero to the
     * largest elapsed value plus a 5% top margin.
     */
    private JFreeChart createChart() {
        // objects:
        final Profile subprof = profileSelection.getExecKeySelection()
                .select();
        final List<ExecKey> execKeys = profileSelection.getExecKeySelection()
                .getUseKeys();
        final CodeKey codeKey = profileSelection.getCodeKeySelection()
                .getMainKey();
        // Index 0 (elapsed time) sets the prefix, the axis top and the first colour;
        // rendererColors follows the same order.
        final List<PerfKey> perfKeys = Lists.newArrayList(
                PerfKey.ELAPSED_TIME, PerfKey.MPI_COMM_TIME,
                PerfKey.MPI_IDLE_TIME);

        // PLOT:
        CategoryPlot plot = new CategoryPlot();
        // FORWARD paints dataset 0 first, so the communication and idle bars lie on top of the
        // elapsed bars.
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        JFreeChart chart = new JFreeChart(plot);
        plot.setOrientation(PlotOrientation.VERTICAL);

        // DATASET:
        List<SimpleCategoryDataset> datasets = new ArrayList<SimpleCategoryDataset>();
        for (int i = 0; i < perfKeys.size(); i++) {
            datasets.add(new SimpleCategoryDataset());
        }
        // One prefix, taken from elapsed time, applies to all three keys so they share a unit on
        // the single axis.
        UnitPrefix prefix = Global.GLOBAL.getPrefix(perfKeys.get(0));
        for (int index = 0; index < perfKeys.size(); index++) {
            PerfKey perfKey = perfKeys.get(index);
            for (ExecKey execKey : execKeys) {
                // Narrows to this process and the main function; an empty result means no bar for
                // that process in this dataset.
                final Profile oneprof = subprof.select(execKey).select(
                        codeKey);
                if (oneprof.isEmpty()) {
                    continue;
                }
                double value = oneprof.calculate(perfKey, prefix);
                // The perf key is the row and the process is the column, giving one series at
                // index 0 per dataset, which the renderer colours.
                datasets.get(index).addValue(value, perfKey, execKey);
            }
        }

        // AXES:
        final double lowerLimit = 0;
        // The axis top comes from elapsed values only. A maximum of 8.0 with margins 0 and 0.05 is
        // shown as 0 to 8.4.
        final double upperLimit = datasets.get(0).getValuesMax();

        SimpleNumberAxis valueAxis = new SimpleNumberAxis();
        // Turning auto range off keeps this fixed range from being recomputed from the data.
        valueAxis.setAutoRange(false);
        valueAxis.setLowerBound(lowerLimit);
        valueAxis.setUpperLimit(upperLimit);
        valueAxis.setLowerMargin(0.0);
        valueAxis.setUpperMargin(0.05);
        valueAxis.setRangeWithMargins(lowerLimit, upperLimit);
        // The label unit joins the shared prefix with the elapsed key's unit base.
        valueAxis.setLabel(new StringBuilder("MPI & ELAPSED TIME (")
                .append(Global.GLOBAL.getString(prefix,
                        perfKeys.get(0).getUnitBase())).append(')').toString());

        // RENDERER:
        List<Paint> rendererColors = new ArrayList<Paint>();
        rendererColors.add(SimpleChartColor.ELAPSTIM_PAINT);
        rendererColors.add(SimpleChartColor.MPI_COMM_PAINT);
        rendererColors.add(SimpleChartColor.MPI_IDLE_PAINT);

        List<CategoryItemRenderer> renderers = new ArrayList<CategoryItemRenderer>();
        for (int i = 0; i < datasets.size(); i++) {
            AbstractCategoryItemRenderer renderer = new SimpleBarRenderer();
            // Without this, the plot could assign its own colour instead of the paint set for
            // series 0.
            renderer.setAutoPopulateSeriesPaint(false);
            renderer.setSeriesPaint(0, rendererColors.get(i));
            renderers.add(renderer);
            renderer.setBaseToolTipGenerator(new SimpleCategoryToolTipGenerator());
            renderer.setLegendItemLabelGenerator(new SimpleCategorySeriesLabelGenerator());
        }
        // ELEMENTS:
        for (int i = 0; i < datasets.size(); i++) {
            // Datasets, renderers and the single range axis are matched by index.
            plot.setDataset(i, datasets.get(i));
        }
        for (int i = 0; i < renderers.size(); i++) {
            plot.setRenderer(i, renderers.get(i));
        }
        plot.setRangeAxis(0, valueAxis);
        for (int i = 0; i < datasets.size(); i++) {
            plot.mapDatasetToRangeAxis(i, 0);
        }
        CategoryAxis categoryAxis = new SimpleCategoryAxis();
        // Names the process key class and the main function; reading execKeys.get(0) requires at
        // least one selected process.
        categoryAxis.setLabel(String.format("%s in %s",
                Global.GLOBAL.getString(execKeys.get(0).getClass()),
                Global.GLOBAL.getString(codeKey)));
        plot.setDomainAxis(categoryAxis);
        // The theme is applied once all plot parts are in place.
        Constants.CHART_THEME.apply(chart);
        return chart;
    }
}
