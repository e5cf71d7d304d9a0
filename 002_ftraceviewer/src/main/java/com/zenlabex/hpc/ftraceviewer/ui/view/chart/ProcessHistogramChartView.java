/*
 * Shows, for each selected function, a histogram of how the chosen metric is distributed across
 * the selected processes. createChart gathers one metric value per function and process, sorts
 * each function's values, and bins every function into 50 bins over one shared range so the series
 * line up on the same value axis. Because each list is sorted, consecutive runs of it match
 * consecutive bins, which lets the tooltip list the process ids behind each bar. The four toolbar
 * actions follow the same pattern as the other chart views: each opens a dialog, replaces
 * profileSelection or merges colors on OK, then rebuilds the chart.
 */
package com.zenlabex.hpc.ftraceviewer.ui.view.chart;

import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.CODE;
import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.MAIN;
import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.SORT;
import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.SUBS;
import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.TOPCOUNT;
import static java.util.EnumSet.noneOf;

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
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleChartColor;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleXYBarRenderer;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleXYSeriesLabelGenerator;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.CodeKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.ExecKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.PerfKeySelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.SchemesSelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;

import java.awt.Paint;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYDataset;

public class ProcessHistogramChartView extends ViewPart {

	/** View's id */
	public final static String ID = "com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessHistogramChartView";
	/** Profile's segment to display */
	public final static Segment<ExecKey> SEGMENT = Constants.SEGMENT_UNIV_RANK;
	/** Current profile */
	private Profile profile;
	/** Current segment */
	private Segment<ExecKey> segment;
	/** Current profile selection */
	private ProfileSelection profileSelection;
	/** Chart's composite for JFreeChart */
	private JFreeChartComposite chartComposite;
	/**
	 * Toolbar actions created in initializeActions and added to the toolbar in initializeToolBar,
	 * which must run after it.
	 */
	private Action perfKeySelectionAction;
	private Action execKeySelectionAction;
	private Action codeKeySelectionAction;
	private Action schemesSelectionAction;

	@Override
	public void createPartControl(Composite parent) {
		// Create composite for JFreeChart
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));
		chartComposite = new JFreeChartComposite(container, SWT.NONE);
		// Initialize required objects for view part
		initializeActions();
		initializeToolBar();
		// Must run before updatePartControl, because createChart reads profileSelection.
		initializeProfile();
		// Update JFreeChart
		updatePartControl();
	}

	@Override
	public void setFocus() {
	}

	private void initializeProfile() {
		// Get profile from the plugin activator
		this.segment = SEGMENT;
		// Unlike the breakdown view, the profile is used without narrowing to its function keys.
		this.profile = Activator.getDefault().getProfile();
		// Setup current profile selection object
		this.profileSelection = new ProfileSelection(profile, segment, ExecKey.class);
		this.profileSelection.pickCodeOverTo(0.80);
		this.profileSelection.getCodeKeySelection().setMainKey(null);
	}

	private void initializeActions() {
		this.execKeySelectionAction = new Action() {
			@Override
			public String getText() {
				return "Process Selection";
			}

			@Override
			public void run() {
				Shell shell = getViewSite().getShell();
				// The process dialog gets no extra options here, so no sort choice is offered.
				Set<DialogOption> options = noneOf(DialogOption.class);
				ExecKeySelectionDialog dialog = new ExecKeySelectionDialog(shell, profileSelection, options);
				if (dialog.open() != Window.OK) {
					return;
				}
				profileSelection = dialog.getProfileSelection();
				profileSelection.sortCodeByPerf();
				updatePartControl();
			}
		};
		this.codeKeySelectionAction = new Action() {
			@Override
			public String getText() {
				return "Function Selection";
			}

			@Override
			public void run() {
				Shell shell = getViewSite().getShell();
				Set<DialogOption> options = EnumSet.of(SUBS, TOPCOUNT, SORT);
				CodeKeySelectionDialog dialog = new CodeKeySelectionDialog(shell, profileSelection, options);
				if (dialog.open() != Window.OK) {
					return;
				}
				profileSelection = dialog.getProfileSelection();
				updatePartControl();
			}
		};
		this.perfKeySelectionAction = new Action() {
			@Override
			public String getText() {
				return "Metric Selection";
			}

			@Override
			public void run() {
				Shell shell = getViewSite().getShell();
				Set<DialogOption> options = EnumSet.of(MAIN);
				PerfKeySelectionDialog dialog = new PerfKeySelectionDialog(shell, profileSelection, options);
				if (dialog.open() != Window.OK) {
					return;
				}
				profileSelection = dialog.getProfileSelection();
				// Code keys are re-sorted because a new metric changes the per-function values.
				profileSelection.sortCodeByPerf();
				updatePartControl();
			}
		};
		this.schemesSelectionAction = new Action() {
			@Override
			public String getText() {
				return "Color Selection";
			}
			@Override
			public void run() {
				Shell shell = getViewSite().getShell();
				Map<Object, Paint> schemes = Activator.getDefault().getSchemes();
				Set<DialogOption> options = EnumSet.of(CODE);
				SchemesSelectionDialog dialog = new SchemesSelectionDialog(shell, profile, schemes, options);
				if (dialog.open() != Window.OK) {
					return;
				}
				Activator.getDefault().getSchemes().putAll(dialog.getSchemes());
				updatePartControl();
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
		chartComposite.setChart(createChart());
	}

	private JFreeChart createChart() {
		// Init variables
		Profile subprof = profileSelection.getExecKeySelection().select();
		List<CodeKey> codeKeys = profileSelection.getCodeKeySelection().getUseKeys();
		List<ExecKey> execKeys = profileSelection.getExecKeySelection().getUseKeys();
		PerfKey perfKey = profileSelection.getPerfKeySelection().getMainKey();
		UnitPrefix prefix = Global.GLOBAL.getPrefix(perfKey);
		// Create new XYPlot object
		XYPlot plot = new XYPlot();
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		// Create new JFreeChart object
		JFreeChart chart = new JFreeChart(plot);
		plot.setOrientation(PlotOrientation.VERTICAL);
		// Histogram has one dataset/renderer
		HistogramDataset dataset = new HistogramDataset();
		// Find minimum and maximum values
		double minValue = Double.MAX_VALUE;
		double maxValue = -Double.MAX_VALUE;
		// One fixed bin count and one shared range for all series make the bars of every function
		// share the same bin edges.
		int bins = 50;
		// Loop against columns (function keys)
		LinkedHashMap<CodeKey, List<Map.Entry<ExecKey, Double>>> valuesMap = new LinkedHashMap<>();
		for (CodeKey codeKey : codeKeys) {
			// List of values for collecting
			List<Map.Entry<ExecKey, Double>> values = new ArrayList<>();
			// Loop against rows (process keys)
			for (ExecKey execKey : execKeys) {
				// Select profile for column key
				Profile oneprof = subprof.select(execKey).select(codeKey);
				// A process with no data for this function is left out of that function's
				// histogram, so a series can count fewer processes than the total shown on the
				// count axis.
				if (oneprof.isEmpty()) {
					continue;
				}
				// Get value of selected profile
				double value = oneprof.calculate(perfKey, prefix);
				minValue = Math.min(value, minValue);
				maxValue = Math.max(value, maxValue);
				values.add(new AbstractMap.SimpleEntry<ExecKey, Double>(execKey, value));
			}
			// Sort values
			Collections.sort(values, new Comparator<Map.Entry<ExecKey, Double>>() {
				@Override
				public int compare(Map.Entry<ExecKey, Double> o1, Map.Entry<ExecKey, Double> o2) {
					return Double.compare(o1.getValue(), o2.getValue());
				}
			});
			// Put to value map
			valuesMap.put(codeKey, values);
		}
		// Avoid an empty range when all values are equal
		if (minValue == maxValue) {
			// The range grows by 1e-12 of the value (at least 1e-12), so large values keep it
			// non-empty. For example, if every value is 5, the range becomes 5 to 5 + 5e-12 and all
			// values land in the first bin.
			maxValue += Math.max(1e-12, Math.abs(maxValue) * 1e-12);
		}
		// With no value at all (no function chosen, or every cell empty) the range is 0 to 1
		if (maxValue < minValue) {
			minValue = 0.0;
			maxValue = 1.0;
		}
		// Loop again to put values into dataset
		for (CodeKey codeKey : valuesMap.keySet()) {
			List<Map.Entry<ExecKey, Double>> entries = valuesMap.get(codeKey);
			double[] values = new double[entries.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = entries.get(i).getValue();
			}
			// Bin width is (maxValue - minValue) / 50; with a range of 0 to 100 the width is 2, a
			// value of 3 falls in bin 1, and a value equal to maxValue is placed in the last bin.
			dataset.addSeries(codeKey, values, bins, minValue, maxValue);
		}
		// Map series and entry
		final Map<CodeKey, List<List<Map.Entry<ExecKey, Double>>>> histInfo = new HashMap<>();
		// Rebuilds, per series, which processes fall in each bin by cutting the sorted list into
		// consecutive runs of each bin's count; for example, sorted values [1, 3, 3, 9] with
		// counts [1, 2, 0, ..., 1] give slices [1], [3, 3], [], ..., [9].
		for (int series = 0; series < dataset.getSeriesCount(); series++) {
			CodeKey codeKey = (CodeKey) dataset.getSeriesKey(series);
			List<List<Map.Entry<ExecKey, Double>>> list = new ArrayList<>();
			int start = 0;
			for (int item = 0; item < dataset.getItemCount(series); item++) {
				// The y value of a histogram item is that bin's count, so the int cast gives the
				// number of entries to take.
				int yvalue = (int) dataset.getYValue(series, item);
				List<Map.Entry<ExecKey, Double>> entries = valuesMap.get(codeKey).subList(start, start + yvalue);
				list.add(entries);
				start += yvalue;
			}
			histInfo.put(codeKey, list);
		}
		// Setup y-axis
		ValueAxis countAxis = new NumberAxis();
		// The total is the number of selected processes; execKeys.get(0) throws
		// IndexOutOfBoundsException when none are selected.
		countAxis.setLabel(String.format("Count of %s (total: %s)", //
				Global.GLOBAL.getString(execKeys.get(0).getClass()), execKeys.size()));
		// Counts are whole numbers, so only integer tick units are used.
		countAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		// Setup chart's renderer
		AbstractXYItemRenderer renderer = new SimpleXYBarRenderer() {
			private Paint getPaint(Comparable key) {
				// Only non-CodeKey series keys fall back to OTHERS_PAINT; a CodeKey's color is
				// whatever the schemes map holds for it.
				if (key instanceof CodeKey) {
					return Activator.getDefault().getSchemes().get(key);
				}
				return SimpleChartColor.OTHERS_PAINT;
			}

			@Override
			public Paint getSeriesPaint(int series) {
				return getPaint(getPlot().getDataset().getSeriesKey(series));
			}
		};
		renderer.setLegendItemLabelGenerator(new SimpleXYSeriesLabelGenerator());
		renderer.setBaseToolTipGenerator(new XYToolTipGenerator() {
			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				Comparable key = dataset.getSeriesKey(series);
				// Uses the histInfo built for this chart, where item is the bin index; the tooltip
				// is the bin's process ids joined by spaces, or an empty string for an empty bin.
				List<Map.Entry<ExecKey, Double>> entries = histInfo.get(key).get(item);
				String label = "";
				for (Map.Entry<ExecKey, Double> entry : entries) {
					label += " " + entry.getKey().getId();
				}
				return label.trim();
			}
		});
		// Setup x-axis
		ValueAxis valueAxis = new NumberAxis();
		// The x-axis is fixed to the same range the bins were built on, so the bars fill it from
		// edge to edge.
		valueAxis.setRange(minValue, maxValue);
		valueAxis.setAutoRange(false);
		valueAxis.setLabel(Global.GLOBAL.getString(perfKey, prefix));
		// Insert dataset, renderer, and axes into plot
		plot.setDataset(dataset);
		plot.setRenderer(renderer);
		plot.setRangeAxis(countAxis);
		// The metric values form the horizontal domain axis and the bin counts form the vertical
		// range axis.
		plot.setDomainAxis(valueAxis);
		// Apply chart's theme
		Constants.CHART_THEME.apply(chart);
		return chart;
	}
}
