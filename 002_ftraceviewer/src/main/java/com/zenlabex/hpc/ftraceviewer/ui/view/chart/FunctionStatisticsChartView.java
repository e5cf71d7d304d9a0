/*
 * Charts per-function statistics of one metric across the selected executions as an Eclipse view.
 * On creation it builds the chart composite, the toolbar actions and a profile selection over the
 * plugin's shared profile, then draws the chart. Each toolbar action opens a selection dialog on
 * the current ProfileSelection; on OK it replaces that selection and rebuilds the whole chart.
 * createChart collects, for every selected function, the metric value from each selected execution
 * that has data for it. It reduces those values to max, average, min and population standard
 * deviation. The first three are drawn as bars on one value axis and the deviation as a line on a
 * second axis.
 */
package com.zenlabex.hpc.ftraceviewer.ui.view.chart;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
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
import com.zenlabex.hpc.ftraceviewer.ui.dialog.PerfKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;

public class FunctionStatisticsChartView extends ViewPart {

  public static final String        ID               =
    "com.zenlabex.hpc.ftraceviewer.ui.view.chart.FunctionStatisticsChartView";

  public static final Segment<ExecKey> SEGMENT =
    Constants.SEGMENT_UNIV_RANK_TASK;

  /**
   * Holds the code, exec and perf key selections that createChart reads; the dialog actions
   * replace it rather than change it in place.
   */
  private Profile                   profile;
  private Segment<ExecKey> segment;
  private ProfileSelection          profileSelection;

  private JFreeChartComposite       chartComposite;

  private Action                    perfKeySelectionAction;
  private Action                    execKeySelectionAction;
  private Action                    codeKeySelectionAction;

  @Override
  public void createPartControl(final Composite parent) {

    final Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new FillLayout(SWT.HORIZONTAL));

    chartComposite = new JFreeChartComposite(container, SWT.NONE);

    // Order matters: the toolbar adds the action fields, so the actions must exist first, and
    // createChart reads profileSelection, so the profile must be set up before the first
    // updatePartControl.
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
  }

  private void initializeActions() {

    execKeySelectionAction = new Action() {
      public String getText() {
        return "Process Selection";
      }

      public void run() {
        final Shell shell = getViewSite().getShell();
        final Set<DialogOption> options = EnumSet.noneOf(DialogOption.class);
        final ExecKeySelectionDialog dialog =
          new ExecKeySelectionDialog(shell, profileSelection, options);
        if (dialog.open() == Window.OK) {
          profileSelection = dialog.getProfileSelection();
          // Re-sorts functions by performance before redrawing, as the metric action does; the
          // function selection action below does not re-sort.
          profileSelection.sortCodeByPerf();
          updatePartControl();
        }
      }
    };

    codeKeySelectionAction = new Action() {
      public String getText() {
        return "Function Selection";
      }

      public void run() {
        final Shell shell = getViewSite().getShell();
        final Set<DialogOption> options =
          EnumSet.of(DialogOption.SUBS, DialogOption.SORT, DialogOption.KIND);
        final CodeKeySelectionDialog dialog =
          new CodeKeySelectionDialog(shell, profileSelection, options);
        if (dialog.open() == Window.OK) {
          profileSelection = dialog.getProfileSelection();
          updatePartControl();
        }
      }
    };

    perfKeySelectionAction = new Action() {
      public String getText() {
        return "Metric Selection";
      }

      public void run() {
        final Shell shell = getViewSite().getShell();
        final Set<DialogOption> options = EnumSet.of(DialogOption.MAIN);
        final PerfKeySelectionDialog dialog =
          new PerfKeySelectionDialog(shell, profileSelection, options);
        if (dialog.open() == Window.OK) {
          profileSelection = dialog.getProfileSelection();
          profileSelection.sortCodeByPerf();
          updatePartControl();
        }
      }
    };
  }

  private void initializeToolBar() {
    final IToolBarManager toolbarManager =
      getViewSite().getActionBars().getToolBarManager();
    toolbarManager.add(perfKeySelectionAction);
    toolbarManager.add(execKeySelectionAction);
    toolbarManager.add(codeKeySelectionAction);
  }

  /**
   * Builds a brand-new chart from the current selection every time; nothing is updated
   * incrementally.
   */
  private void updatePartControl() {
    chartComposite.setChart(createChart());
  }

  /**
   * Sums and divides by the count, e.g. {2, 4, 6} gives 12 / 3 = 4. An empty array gives 0.0 / 0 =
   * NaN, so callers check for empty input first.
   */
  private double mean(final double[] values) {
    double sum = 0.0;
    for (double v : values) {
      sum += v;
    }
    return sum / values.length;
  }

  /**
   * Population variance, dividing by n rather than n - 1: for {2, 4, 6} the squared deviations 4,
   * 0, 4 sum to 8, and 8 / 3 ≈ 2.67.
   */
  private double variance(final double[] values) {
    final double mean = mean(values);
    double var = 0.0;
    for (double v : values) {
      var += (v - mean) * (v - mean);
    }
    return var / values.length;
  }

  private JFreeChart createChart() {

    // subprof is limited to the selected executions; each cell below narrows it further to one
    // function and one execution.
    final Profile subprof = profileSelection.getExecKeySelection().select();
    final List<CodeKey> codeKeys =
      profileSelection.getCodeKeySelection().getUseKeys();
    final List<ExecKey> execKeys =
      profileSelection.getExecKeySelection().getUseKeys();
    final PerfKey perfKey =
      profileSelection.getPerfKeySelection().getMainKey();
    final UnitPrefix prefix = Global.GLOBAL.getPrefix(perfKey);

    // Each reducer maps an empty list to 0.0, so a function with no data in any selected execution
    // plots as zero. Without the check, Collections.max would throw and mean would return NaN.
    final Function<List<Double>, Double> calcMax =
      new Function<List<Double>, Double>() {
        @Override
        public Double apply(final List<Double> values) {
          return values.size() == 0 ? 0.0 : Collections.max(values);
        }
      };

    final Function<List<Double>, Double> calcMin =
      new Function<List<Double>, Double>() {
        @Override
        public Double apply(final List<Double> values) {
          return values.size() == 0 ? 0.0 : Collections.min(values);
        }
      };

    final Function<List<Double>, Double> calcAvg =
      new Function<List<Double>, Double>() {
        @Override
        public Double apply(final List<Double> values) {
          return values.size() == 0 ? 0.0 : mean(Doubles.toArray(values));
        }
      };

    final Function<List<Double>, Double> calcDev =
      new Function<List<Double>, Double>() {
        @Override
        public Double apply(final List<Double> values) {
          return values.size() == 0 ? 0.0 : Math.sqrt(variance(Doubles.toArray(values)));
        }
      };

    // calcNames and calcFuncs are parallel lists. Their index order (Max, Avg, Min, StdDev) also
    // sets the dataset index, the paint order, the bar-or-line choice and the axis mapping below,
    // so StdDev must stay at index 3.
    final List<String> calcNames = Lists.newArrayList(new String[] {
        "Max", "Avg", "Min", "StdDev" });

    final List<Function<List<Double>, Double>> calcFuncs =
      Lists.newArrayList(new Function[] {
          calcMax, calcAvg, calcMin, calcDev                 });

    final CategoryPlot plot = new CategoryPlot();
    // FORWARD paints datasets in index order, Max then Avg then Min, with the StdDev line last, so
    // later datasets sit on top of earlier ones.
    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

    final JFreeChart chart = new JFreeChart(plot);
    ChartUtilities.applyCurrentTheme(chart);
    // Horizontal orientation puts the functions along the vertical axis and the metric values
    // along the horizontal one.
    plot.setOrientation(PlotOrientation.HORIZONTAL);

    // create datasets
    final List<SimpleCategoryDataset> datasets = new ArrayList<SimpleCategoryDataset>();
    for (int i = 0; i < calcFuncs.size(); i++) {
      datasets.add(new SimpleCategoryDataset());
    }

    // Executions where the function has no data are skipped, so its statistics cover only
    // executions that have data for it. For example, with four selected executions and values 2,
    // 4, 6 in three of them, it gets Max 6, Avg 4, Min 2 and StdDev ≈ 1.63.
    for (final CodeKey codeKey : codeKeys) {
      final List<Double> values = new ArrayList<Double>();
      for (final ExecKey execKey : execKeys) {
        final Profile oneprof = subprof.select(codeKey).select(execKey);
        if (oneprof.isEmpty()) {
          continue;
        }
        values.add(oneprof.calculate(perfKey, prefix));
      }
      for (int i = 0; i < datasets.size(); i++) {
        // Each dataset gets a single row named after its statistic, with the function as the
        // column. This keeps each dataset's series at index 0, which is where the renderer's paint
        // is set.
        datasets.get(i).addValue(calcFuncs.get(i).apply(values), calcNames.get(i), codeKey);
      }
    }

    // create value axes
    double lowerLimit = 0.0;
    // Dataset 0 holds the Max values, which bound the Avg and Min values of the same function, so
    // its largest value can serve as the shared upper limit of the three bar datasets. The lower
    // end is pinned at 0, with a 5% margin above the top.
    double upperLimit = datasets.get(0).getValuesMax();

    final SimpleNumberAxis valueAxisMAM = new SimpleNumberAxis();
    valueAxisMAM.setAutoRange(false);
    valueAxisMAM.setLowerBound(lowerLimit);
    valueAxisMAM.setUpperLimit(upperLimit);
    valueAxisMAM.setLowerMargin(0.0);
    valueAxisMAM.setUpperMargin(0.05);
    valueAxisMAM.setRangeWithMargins(lowerLimit, upperLimit);
    valueAxisMAM
      .setLabel("Min/Avg/Max of " + Global.GLOBAL.getString(perfKey, prefix));

    lowerLimit = 0.0;
    // The StdDev axis takes its range only from dataset 3, so the deviation line is scaled
    // independently of the bars.
    upperLimit = datasets.get(3).getValuesMax();

    final SimpleNumberAxis valueAxisDEV = new SimpleNumberAxis();
    valueAxisDEV.setAutoRange(false);
    valueAxisDEV.setLowerBound(lowerLimit);
    valueAxisDEV.setUpperLimit(upperLimit);
    valueAxisDEV.setLowerMargin(0.0);
    valueAxisDEV.setUpperMargin(0.05);
    valueAxisDEV.setRangeWithMargins(lowerLimit, upperLimit);
    valueAxisDEV
      .setLabel("StdDev of " + Global.GLOBAL.getString(perfKey, prefix));

    // create renderers
    final List<CategoryItemRenderer> renderers =
      new ArrayList<CategoryItemRenderer>();

    final List<Paint> rendererColors = Lists.newArrayList();
    rendererColors.add(SimpleChartColor.MAX_PAINT);
    rendererColors.add(SimpleChartColor.AVG_PAINT);
    rendererColors.add(SimpleChartColor.MIN_PAINT);
    rendererColors.add(SimpleChartColor.DEV_PAINT);

    AbstractCategoryItemRenderer renderer;
    // Indices 0 to 2 (Max, Avg, Min) get bar renderers and index 3 (StdDev) gets a line-and-shape
    // renderer. Auto-populated paint is turned off so the colour set for series 0 from
    // rendererColors, listed in the same index order, is the one used.
    for (int i = 0; i < datasets.size(); i++) {
      if (i < 3) {
        renderer = new SimpleBarRenderer();
      }
      else {
        renderer = new LineAndShapeRenderer();
      }
      renderer.setAutoPopulateSeriesPaint(false);
      renderer.setSeriesPaint(0, rendererColors.get(i));
      renderer.setBaseToolTipGenerator(new SimpleCategoryToolTipGenerator());
      renderer.setLegendItemLabelGenerator(new SimpleCategorySeriesLabelGenerator());
      renderers.add(renderer);
    }

    // register dataset, value axis, and renderer

    for (int i = 0; i < datasets.size(); i++) {
      // Datasets and renderers are registered under the same index, so each dataset is drawn by
      // the renderer built for it.
      plot.setDataset(i, datasets.get(i));
    }
    for (int i = 0; i < renderers.size(); i++) {
      plot.setRenderer(i, renderers.get(i));
    }

    plot.setRangeAxis(0, valueAxisMAM);
    plot.setRangeAxis(1, valueAxisDEV);

    // Binds the three bar datasets to the Min/Avg/Max axis at index 0 and the StdDev dataset to
    // the axis at index 1.
    for (int i = 0; i < datasets.size(); i++) {
      if (i < 3) {
        plot.mapDatasetToRangeAxis(i, 0);
      }
      else {
        plot.mapDatasetToRangeAxis(i, 1);
      }
    }

    final CategoryAxis categoryAxis = new SimpleCategoryAxis();
    categoryAxis.setLabel(Global.GLOBAL.getString(CodeKey.class));
    plot.setDomainAxis(categoryAxis);

    // The application chart theme is applied once all axes and renderers are in place, so it
    // styles the finished chart.
    Constants.CHART_THEME.apply(chart);

    return chart;
  }

}
