/*
 * Shows one chosen function as bars of one metric per process, with any further chosen metrics
 * drawn as lines over them, each metric on its own value axis. createPartControl builds the SWT
 * container, creates four toolbar actions, loads the shared profile from the plugin activator and
 * draws the first chart. Each action opens a dialog on the current profileSelection. On OK the
 * returned selection replaces the field, or the chosen colors are merged into the activator's
 * scheme map, and updatePartControl builds a new chart from scratch. createChart reads
 * profileSelection, so initializeProfile has to run before the first updatePartControl.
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
import org.eclipse.jface.dialogs.Dialog;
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

public class ProcessMetricsChartView extends ViewPart {
  public static final String ID = "com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessMetricsChartView";
  /**
   * Segment handed to ProfileSelection together with ExecKey.class; it is copied into segment in
   * initializeProfile.
   */
  public static final Segment<ExecKey> SEGMENT = Constants.SEGMENT_UNIV_RANK_TASK;

  private Profile profile;
  private Segment<ExecKey> segment;
  /**
   * Current process, function and metric selection; each dialog OK replaces it, and createChart
   * reads it on every redraw.
   */
  private ProfileSelection profileSelection;

  /**
   * Chart holder; updatePartControl swaps in a freshly built chart rather than editing the old
   * one.
   */
  private JFreeChartComposite chartComposite;

  private Action schemesSelectionAction;
  private Action perfKeySelectionAction;
  private Action execKeySelectionAction;
  private Action codeKeySelectionAction;

  public void createPartControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new FillLayout(SWT.HORIZONTAL));
    chartComposite = new JFreeChartComposite(container, SWT.NONE);
    // Actions must exist before initializeToolBar adds them, and the profile must be loaded before
    // updatePartControl, which reads profileSelection.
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
    profileSelection = new ProfileSelection(profile, segment, ExecKey.class);
  }

  private void initializeActions() {

    execKeySelectionAction = new Action() {
      @Override
      public String getText() {
        return "Process Selection";
      }

      @Override
      public void run() {
        Shell shell = getViewSite().getShell();
        // After this dialog and the metric dialog, the code order is re-sorted with
        // sortCodeByPerf; the function dialog keeps the order as chosen.
        Set<DialogOption> options = EnumSet.of(DialogOption.SORT);
        ExecKeySelectionDialog dialog =
            new ExecKeySelectionDialog(shell, profileSelection, options);
        if (dialog.open() == Dialog.OK) {
          profileSelection = dialog.getProfileSelection();
          profileSelection.sortCodeByPerf();
          updatePartControl();
        }
      }
    };

    codeKeySelectionAction = new Action() {
      @Override
      public String getText() {
        return "Function Selection";
      }

      @Override
      public void run() {
        Shell shell = getViewSite().getShell();
        // Only MAIN is offered because createChart plots a single function, the code selection's
        // main key.
        Set<DialogOption> options = EnumSet.of(DialogOption.MAIN);
        CodeKeySelectionDialog dialog =
            new CodeKeySelectionDialog(shell, profileSelection, options);
        if (dialog.open() == Dialog.OK) {
          profileSelection = dialog.getProfileSelection();
          updatePartControl();
        }
      }
    };

    perfKeySelectionAction = new Action() {
      @Override
      public String getText() {
        return "Metric Selection";
      }

      @Override
      public void run() {
        Shell shell = getViewSite().getShell();
        // createChart draws the main metric as bars and every use key as a line.
        Set<DialogOption> options = EnumSet.of(DialogOption.MAIN, DialogOption.SUBS, DialogOption.SORT);
        PerfKeySelectionDialog dialog =
            new PerfKeySelectionDialog(shell, profileSelection, options);
        if (dialog.open() == Dialog.OK) {
          profileSelection = dialog.getProfileSelection();
          profileSelection.sortCodeByPerf();
          updatePartControl();
        }
      }
    };

    schemesSelectionAction = new Action() {
      @Override
      public String getText() {
        return "Color Selection";
      }

      @Override
      public void run() {
        Shell shell = getViewSite().getShell();
        Map<Object, Paint> schemes = Activator.getDefault().getSchemes();
        Set<DialogOption> options = EnumSet.of(DialogOption.PERF);
        SchemesSelectionDialog dialog =
            new SchemesSelectionDialog(shell, profile, schemes, options);
        if (dialog.open() == Dialog.OK) {
          // putAll only overwrites the keys the dialog returns, so other entries keep their
          // colors; the line renderers look up this map by PerfKey on the next build.
          Activator.getDefault().getSchemes().putAll(dialog.getSchemes());
          updatePartControl();
        }
      }
    };
  }

  private void initializeToolBar() {
    // Buttons appear in the order they are added: color, metric, process, function.
    IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
    toolbarManager.add(schemesSelectionAction);
    toolbarManager.add(perfKeySelectionAction);
    toolbarManager.add(execKeySelectionAction);
    toolbarManager.add(codeKeySelectionAction);
  }

  private void updatePartControl() {
    chartComposite.setChart(createChart());
  }

  private JFreeChart createChart() {

    // Profile cut down to the selected processes; the loop narrows it further per process and
    // function.
    Profile subprof = profileSelection.getExecKeySelection().select();

    List<ExecKey> execKeys = profileSelection.getExecKeySelection().getUseKeys();
    List<PerfKey> perfKeys = profileSelection.getPerfKeySelection().getUseKeys();

    // Main metric goes to index 0 so it becomes dataset 0 on the bar renderer; the use keys shift
    // to index 1 and up and are drawn as lines.
    perfKeys.add(0, profileSelection.getPerfKeySelection().getMainKey());
    CodeKey codeKey = profileSelection.getCodeKeySelection().getMainKey();

    CategoryPlot plot = new CategoryPlot();
    // FORWARD draws dataset 0 first, so the bars sit underneath the lines.
    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
    JFreeChart chart = new JFreeChart(plot);
    plot.setOrientation(PlotOrientation.VERTICAL);

    // Each metric gets a dataset, a range axis and a renderer at the same index, linked by
    // mapDatasetToRangeAxis, so metrics with different units keep separate scales.
    for (int index = 0; index < perfKeys.size(); index++) {
      PerfKey perfKey = perfKeys.get(index);
      UnitPrefix prefix = Global.GLOBAL.getPrefix(perfKey);

      SimpleCategoryDataset dataset = new SimpleCategoryDataset();
      for (ExecKey execKey : execKeys) {
        Profile oneprof = subprof.select(execKey).select(codeKey);
        // A process with no data for the function gets no value in this metric's dataset, rather
        // than a zero.
        if (oneprof.isEmpty())
          continue;
        // The prefix from Global scales the value and also builds the axis label below, so the
        // numbers and the unit agree.
        double value = oneprof.calculate(perfKey, prefix);
        dataset.addValue(value, perfKey, execKey);
      }

      double lowerLimit = 0.0;
      double upperLimit = dataset.getValuesMax();

      // range axis
      SimpleNumberAxis valueAxis = new SimpleNumberAxis();
      // The range is fixed from 0 to the largest value plus 5% headroom, so with a maximum of 200
      // the axis runs from 0 to 210.
      valueAxis.setAutoRange(false);
      valueAxis.setLowerBound(lowerLimit);
      valueAxis.setUpperLimit(upperLimit);
      valueAxis.setLowerMargin(0.0);
      valueAxis.setUpperMargin(0.05);
      valueAxis.setRangeWithMargins(lowerLimit, upperLimit);
      valueAxis.setLabel(Global.GLOBAL.getString(perfKey, prefix));

      // renderer
      AbstractCategoryItemRenderer renderer;
      // Only the first metric uses RatioBarRenderer. Later ones draw lines with auto paint off, so
      // series 0, the dataset's single series keyed by perfKey, takes its color from the scheme
      // map.
      if (index == 0) {
        renderer = new RatioBarRenderer();
      } else {
        renderer = new LineAndShapeRenderer();
        renderer.setAutoPopulateSeriesPaint(false);
        renderer.setSeriesPaint(0, Activator.getDefault().getSchemes().get(perfKey));
      }
      renderer.setBaseToolTipGenerator(new SimpleCategoryToolTipGenerator());
      renderer.setLegendItemLabelGenerator(new SimpleCategorySeriesLabelGenerator());

      plot.setDataset(index, dataset);
      plot.setRangeAxis(index, valueAxis);
      plot.setRenderer(index, renderer);
      plot.mapDatasetToRangeAxis(index, index);
    }

    CategoryAxis categoryAxis = new SimpleCategoryAxis();
    // The type name comes from the first process key, so at least one process must be selected or
    // get(0) throws IndexOutOfBoundsException.
    categoryAxis.setLabel(String.format("%s in %s",
                                        Global.GLOBAL.getString(execKeys.get(0).getClass()),
                                        Global.GLOBAL.getString(codeKey)));
    plot.setDomainAxis(categoryAxis);
    // The theme is applied once the plot has all its datasets, axes and renderers.
    Constants.CHART_THEME.apply(chart);
    return chart;
  }
}
