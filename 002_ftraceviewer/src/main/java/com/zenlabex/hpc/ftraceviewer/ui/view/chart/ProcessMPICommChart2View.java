/*
 * Shows one vertical bar chart that compares elapsed time, MPI communication time and MPI idle
 * time for each process, summed over a set of selected functions. createPartControl builds the
 * chart area, registers two toolbar actions, builds a ProfileSelection from the plugin's profile
 * restricted to its function keys, and draws the first chart. Each toolbar dialog that closes with
 * OK replaces the whole selection and triggers updatePartControl. updatePartControl then rebuilds
 * a new chart from scratch with createChart.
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

public class ProcessMPICommChart2View extends ViewPart {
    public static final String ID = "com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessMPICommChart2View";
    /**
     * Segment handed to the ProfileSelection built in initializeProfile.
     */
    public static final Segment<ExecKey> SEGMENT = Constants.SEGMENT_UNIV_RANK;

    private Profile profile;
    private Segment<ExecKey> segment;
    /**
     * Current process, function and perf selection; dialogs swap in a new instance, and
     * createChart reads it fresh on every redraw.
     */
    private ProfileSelection profileSelection;
    private JFreeChartComposite chartComposite;

    /**
     * Created in initializeActions, which must run before initializeToolBar so the toolbar never
     * receives null actions.
     */
    private Action execKeySelectionAction, codeKeySelectionAction;

    /**
     * The constructor.
     */
    public ProcessMPICommChart2View() {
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

        // Actions come first because the toolbar adds them; the profile must be set up before
        // updatePartControl because createChart reads profileSelection.
        initializeActions();
        initializeToolBar();
        initializeProfile();

        updatePartControl();
    }

    @Override
    public void setFocus() {
    }

    private void initializeProfile() {
        segment = SEGMENT;
        profile = Activator.getDefault().getProfile();
        // Restricts the profile to its function keys before it is wrapped in the selection, so
        // only function entries can be chosen or charted.
        profile = profile.select(profile.getFuncKeys());
        profileSelection = new ProfileSelection(profile, segment,
                ExecKey.class);
        // The main perf key is set to MPI idle time before the sortCodeByPerf call that follows.
        profileSelection.getPerfKeySelection().setMainKey(
                PerfKey.MPI_IDLE_TIME);
        profileSelection.sortCodeByPerf();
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
                // Cancel or close leaves the current selection and chart unchanged.
                if (dialog.open() != IDialogConstants.OK_ID) {
                    return;
                }
                profileSelection = dialog.getProfileSelection();
                // After a process change the function order is re-sorted before redrawing; the
                // function dialog below does not re-sort.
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
                // This dialog offers sub-function, top-count, sort and kind options, and the
                // chosen set of functions feeds the codeKeys list in createChart.
                Set<DialogOption> options = EnumSet.of(
                        DialogOption.SUBS,
                        DialogOption.TOPCOUNT, DialogOption.SORT, DialogOption.KIND);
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
     * Replaces the chart object entirely rather than updating existing datasets.
     */
    private void updatePartControl() {
        chartComposite.setChart(createChart());
    }

    /**
     * Builds three single-series datasets, one per perf key. Each has one bar per selected
     * process, computed over the selected functions. They are layered on one shared value axis
     * that runs from zero to the largest elapsed value plus a 5% top margin.
     */
    private JFreeChart createChart() {
        // objects:
        final Profile subprof = profileSelection.getExecKeySelection()
                .select();
        final List<ExecKey> execKeys = profileSelection.getExecKeySelection()
                .getUseKeys();
        final List<CodeKey> codeKeys = profileSelection.getCodeKeySelection()
                .getUseKeys();
        // Order matters: index 0 (elapsed time) sets the unit prefix, the axis top and the first
        // colour, and rendererColors is indexed in parallel.
        final List<PerfKey> perfKeys = Lists.newArrayList(
                PerfKey.ELAPSED_TIME, PerfKey.MPI_COMM_TIME,
                PerfKey.MPI_IDLE_TIME);

        // PLOT:
        CategoryPlot plot = new CategoryPlot();
        // FORWARD draws dataset 0 first, so the communication and idle bars are painted over the
        // elapsed-time bars.
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        JFreeChart chart = new JFreeChart(plot);
        plot.setOrientation(PlotOrientation.VERTICAL);

        // DATASET:
        List<SimpleCategoryDataset> datasets = new ArrayList<SimpleCategoryDataset>();
        for (int i = 0; i < perfKeys.size(); i++) {
            datasets.add(new SimpleCategoryDataset());
        }
        // One prefix, taken from elapsed time, is used for all three keys so every value is in the
        // same unit on the shared axis.
        UnitPrefix prefix = Global.GLOBAL.getPrefix(perfKeys.get(0));
        for (int index = 0; index < perfKeys.size(); index++) {
            PerfKey perfKey = perfKeys.get(index);
            for (ExecKey execKey : execKeys) {
                // Narrows to this process and then to the selected functions; a process with no
                // data there gets no bar in this dataset.
                final Profile oneprof = subprof.select(execKey).select(
                        codeKeys);
                if (oneprof.isEmpty()) {
                    continue;
                }
                double value = oneprof.calculate(perfKey, prefix);
                // The row key is the perf key and the column key is the process, so each dataset
                // holds a single series at index 0, which is the series the renderer colours.
                datasets.get(index).addValue(value, perfKey, execKey);
            }
        }

        // AXES:
        final double lowerLimit = 0;
        // Only the elapsed-time dataset sets the top. For a maximum of 12.0 with margins 0 and
        // 0.05, setRangeWithMargins gives a shown range of 0 to 12.6.
        final double upperLimit = datasets.get(0).getValuesMax();

        SimpleNumberAxis valueAxis = new SimpleNumberAxis();
        // Auto range is off so the fixed range set here is not recalculated from the data.
        valueAxis.setAutoRange(false);
        valueAxis.setLowerBound(lowerLimit);
        valueAxis.setUpperLimit(upperLimit);
        valueAxis.setLowerMargin(0.0);
        valueAxis.setUpperMargin(0.05);
        valueAxis.setRangeWithMargins(lowerLimit, upperLimit);
        // The unit text combines the shared prefix with the elapsed key's unit base.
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
            // Auto-populate is off so series 0 keeps the colour given here instead of one picked
            // by the plot.
            renderer.setAutoPopulateSeriesPaint(false);
            renderer.setSeriesPaint(0, rendererColors.get(i));
            renderers.add(renderer);
            renderer.setBaseToolTipGenerator(new SimpleCategoryToolTipGenerator());
            renderer.setLegendItemLabelGenerator(new SimpleCategorySeriesLabelGenerator());
        }
        // ELEMENTS:
        for (int i = 0; i < datasets.size(); i++) {
            // Dataset i, renderer i and range axis 0 are paired by index in the loops below.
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
        // The label names the function when exactly one is selected, and falls back to a generic
        // phrase otherwise. Both branches read the first process key, so at least one process must
        // be selected.
        if (codeKeys.size() == 1) {
            categoryAxis
                    .setLabel(String.format(
                            "%s in %s",
                            Global.GLOBAL.getString(execKeys.get(0).getClass()),
                            Global.GLOBAL.getString(codeKeys.get(0))));
        } else {
            categoryAxis.setLabel(String.format("%s in %s",
                    Global.GLOBAL.getString(execKeys.get(0).getClass()),
                    "Selected Function"));
        }
        plot.setDomainAxis(categoryAxis);
        // The theme is applied last, after every plot part has been set.
        Constants.CHART_THEME.apply(chart);
        return chart;
    }

}
