/*
 * Shows one stacked bar per selected process, with one segment per selected function plus an
 * "Other" segment holding all remaining functions, measured in the chosen metric.
 * createPartControl builds the chart composite, the four toolbar actions, the toolbar and the
 * profile selection, then draws the first chart. Each toolbar action opens a dialog and, on OK,
 * replaces the shared profileSelection (or merges colors into the plugin-wide schemes map) and
 * rebuilds the whole chart through updatePartControl. Segment colors are looked up by row key in
 * the Activator's schemes map each time a bar is painted, so color changes appear on the next
 * redraw.
 */
package com.zenlabex.hpc.ftraceviewer.ui.view.chart;

import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.CODE;
import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.KIND;
import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.MAIN;
import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.SORT;
import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.STACK_RANK;
import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.SUBS;
import static com.zenlabex.hpc.ftraceviewer.ui.dialog.DialogOption.TOPCOUNT;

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
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;

import java.awt.Paint;
import java.util.ArrayList;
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
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.SlidingCategoryDataset;

public class ProcessBreakdownChartView extends ViewPart {

	/** View's id */
	public final static String ID = "com.zenlabex.hpc.ftraceviewer.ui.view.chart.ProcessBreakdownChartView";
	/** Profile's segment to display */
	public final static Segment<ExecKey> SEGMENT = Constants.SEGMENT_UNIV_RANK_TASK;
	/** Current profile */
	private Profile profile;
	/** Current segment */
	private Segment<ExecKey> segment;
	/** Current profile selection */
	private ProfileSelection profileSelection;
	/** Chart's composite for JFreeChart */
	private JFreeChartComposite chartComposite;
	/**
	 * Toolbar actions created in initializeActions; each reads profileSelection only when run, so
	 * they can be built before the profile exists.
	 */
	private Action schemesSelectionAction;
	private Action perfKeySelectionAction;
	private Action execKeySelectionAction;
	private Action codeKeySelectionAction;

	@Override
	public void createPartControl(Composite parent) {
		// Create composite for JFreeChart
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));
		// chartComposite must exist before updatePartControl, which installs each new chart into
		// it.
		chartComposite = new JFreeChartComposite(container, SWT.NONE);
		// Initialize required objects for view part
		initializeActions();
		// Must follow initializeActions, because it adds the action fields to the toolbar.
		initializeToolBar();
		// Must precede updatePartControl, because createChart dereferences profileSelection.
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
		this.profile = Activator.getDefault().getProfile();
		// This view works on the profile restricted to getFuncKeys(); the color dialog later
		// receives this restricted profile through the profile field.
		this.profile = profile.select(profile.getFuncKeys());
		// Setup current profile selection object
		this.profileSelection = new ProfileSelection(profile, segment, ExecKey.class);
		// The initial function choice comes from pickCodeOverTo with 0.80, and the code
		// selection's main key is then cleared to null.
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
				Set<DialogOption> options = EnumSet.of(SORT);
				ExecKeySelectionDialog dialog = new ExecKeySelectionDialog(shell, profileSelection, options);
				if (dialog.open() != Window.OK) {
					return;
				}
				profileSelection = dialog.getProfileSelection();
				// Code keys are re-sorted by the metric after a process change, since the values
				// per function depend on which processes are included; the function dialog's
				// result is used as returned.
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
				Set<DialogOption> options = EnumSet.of(SUBS, TOPCOUNT, SORT, KIND);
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
				// MAIN is further configured with STACK_RANK for this dialog.
				dialog.setOptions(MAIN, EnumSet.of(STACK_RANK));
				if (dialog.open() != Window.OK) {
					return;
				}
				profileSelection = dialog.getProfileSelection();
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
				// The dialog's colors are merged into the shared schemes map rather than replacing
				// it, so entries the dialog did not return are kept.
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

	/**
	 * Builds a category dataset whose rows (series) are code keys plus one "Other" row and whose
	 * columns are the selected exec keys; stacking the rows of a column yields one process bar.
	 */
	private JFreeChart createChart() {
		// Init variables
		Profile subprof = profileSelection.getExecKeySelection().select();
		List<CodeKey> codeKeys = profileSelection.getCodeKeySelection().getUseKeys();
		List<ExecKey> execKeys = profileSelection.getExecKeySelection().getUseKeys();
		PerfKey perfKey = profileSelection.getPerfKeySelection().getMainKey();
		UnitPrefix prefix = Global.GLOBAL.getPrefix(perfKey);
		// Create new CategoryPlot object
		CategoryPlot plot = new CategoryPlot();
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		// Create new JFreeChart object
		JFreeChart chart = new JFreeChart(plot);
		plot.setOrientation(PlotOrientation.VERTICAL);
		// CategoryChart has one dataset/renderer
		SimpleCategoryDataset dataset = new SimpleCategoryDataset();
		// Gather code key for each data series
		List<CodeKey> eachKeys = new ArrayList<CodeKey>();
		// Example: if the chosen functions are [f, g] and the selected subprofile has [f, g, h,
		// k], eachKeys is [f, g] and restKeys is [h, k], so each bar stacks f, g and the combined
		// value of h and k.
		List<CodeKey> restKeys = new ArrayList<CodeKey>();
		for (CodeKey codeKey : codeKeys) {
			eachKeys.add(codeKey);
		}
		for (CodeKey codeKey : subprof.getCodeKeys()) {
			if (!codeKeys.contains(codeKey)) {
				restKeys.add(codeKey);
			}
		}
		// Loop against column keys (execKeys)
		for (ExecKey execKey : execKeys) {
			// Loop and put values into dataset
			Profile oneprof = subprof.select(execKey);
			for (CodeKey eachKey : eachKeys) {
				Profile ssbprof = oneprof.select(eachKey);
				// An empty function/process cell adds no value, so that segment is simply absent
				// from the bar rather than drawn at zero.
				if (ssbprof.isEmpty()) {
					continue;
				}
				double value = ssbprof.calculate(perfKey, prefix);
				dataset.addValue(value, eachKey, execKey);
			}
		}
		// For other function category
		for (ExecKey execKey : execKeys) {
			// Select profile for column key
			Profile oneprof = subprof.select(execKey);
			// Select profile of the remaining code keys
			Profile stbprof = oneprof.select(restKeys);
			// Calculate value based on selected key
			double value = stbprof.calculate(perfKey, prefix);
			// Put data into dataset
			dataset.addValue(value, String.format("Other %ss", Global.GLOBAL.getString(CodeKey.class)), execKey);
		}
		// Setup axis
		double lowerLimit = 0;
		// The axis spans 0 to the tallest stacked bar; with a stacked maximum of 200 and a 5%
		// upper margin, setRangeWithMargins gives a range of 0 to 210.
		double upperLimit = dataset.getStackedMax();
		SimpleNumberAxis valueAxis = new SimpleNumberAxis();
		// Auto range is off so the range computed here is not recalculated from the data.
		valueAxis.setAutoRange(false);
		valueAxis.setLowerBound(lowerLimit);
		valueAxis.setUpperLimit(upperLimit);
		valueAxis.setLowerMargin(0.0);
		valueAxis.setUpperMargin(0.05);
		valueAxis.setRangeWithMargins(lowerLimit, upperLimit);
		valueAxis.setLabel(Global.GLOBAL.getString(perfKey, prefix));
		// Setup chart's renderer
		AbstractCategoryItemRenderer renderer = new SimpleStackedBarRenderer() {
			// Row keys that are in the schemes map get their stored color; any other key, such as
			// the "Other" row's string key, falls back to OTHERS_PAINT unless it has an entry.
			private Paint getPaint(Comparable key) {
				Map<Object, Paint> schemes = Activator.getDefault().getSchemes();
				if (schemes.containsKey(key)) {
					return schemes.get(key);
				}
				return SimpleChartColor.OTHERS_PAINT;
			}

			@Override
			public Paint getSeriesPaint(int series) {
				CategoryDataset dataset = getPlot().getDataset();
				// A sliding dataset only limits the visible columns, so row indices are the same
				// in the underlying dataset, which is where the row key is read.
				if (dataset instanceof SlidingCategoryDataset) {
					dataset = ((SlidingCategoryDataset) dataset).getUnderlyingDataset();
				}
				return getPaint(dataset.getRowKey(series));
			}

			@Override
			public Paint getItemPaint(int row, int column) {
				CategoryDataset dataset = getPlot().getDataset();
				if (dataset instanceof SlidingCategoryDataset) {
					dataset = ((SlidingCategoryDataset) dataset).getUnderlyingDataset();
				}
				return getPaint(dataset.getRowKey(row));
			}
		};
		// Automatic series paint is turned off so colors come only from the overridden paint
		// methods.
		renderer.setAutoPopulateSeriesPaint(false);
		renderer.setBaseToolTipGenerator(new SimpleCategoryToolTipGenerator());
		renderer.setLegendItemLabelGenerator(new SimpleCategorySeriesLabelGenerator());
		// Insert dataset, renderer, and axes into plot
		plot.setDataset(0, dataset);
		plot.setRangeAxis(0, valueAxis);
		plot.setRenderer(0, renderer);
		plot.mapDatasetToRangeAxis(0, 0);
		// Create simple category axis
		CategoryAxis categoryAxis = new SimpleCategoryAxis();
		// Requires at least one selected process: with an empty exec key list, get(0) throws
		// IndexOutOfBoundsException.
		categoryAxis.setLabel(Global.GLOBAL.getString(execKeys.get(0).getClass()));
		plot.setDomainAxis(categoryAxis);
		// Apply chart's theme
		Constants.CHART_THEME.apply(chart);
		return chart;
	}
}
