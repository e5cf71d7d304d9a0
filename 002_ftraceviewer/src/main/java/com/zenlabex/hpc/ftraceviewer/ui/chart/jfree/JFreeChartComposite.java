/*
 * SWT container that places a chart composite beside a vertical slider and above a horizontal one.
 * For category plots it shows only a window of the categories, which the matching slider moves
 * through. setChart installs the chart, then initScrollFeature wraps each dataset in a sliding
 * view and adds selection, resize and wheel listeners that share showCount and the slider. A
 * synthetic resize then sizes the window: the resize handler computes how many categories fit, and
 * the selection handler moves every dataset to the slider position.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Slider;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.SlidingCategoryDataset;
import org.jfree.chart.swt.ChartComposite;

public class JFreeChartComposite extends Composite {
	/**
	 * Smallest pixel extent per category: reset to 8 for vertical plots and 32 for horizontal
	 * ones.
	 */
	private int showWidth = 8;
	/**
	 * Number of categories requested when a chart is set. showCount starts from it, is clamped,
	 * and is changed by Ctrl+wheel.
	 */
	private int showLimit = 64;
	private int showCount = showLimit;
	private Slider vScrollbar, hScrollbar;
	private ChartComposite chartComposite;
	private ControlListener controlListener;
	private SelectionListener selectionListener;
	private MouseWheelListener mouseWheelListener;

	public void addChartMouseListener(ChartMouseListener listener) {
		chartComposite.addChartMouseListener(listener);
	}

	public void removeChartMouseListener(ChartMouseListener listener) {
		chartComposite.removeChartMouseListener(listener);
	}

	private void initScrollFeature(JFreeChart chart) {
		// Listeners from a previous category chart are removed first, so swapping charts leaves no
		// handlers bound to the old plot.
		if (controlListener != null) {
			vScrollbar.removeSelectionListener(selectionListener);
			hScrollbar.removeSelectionListener(selectionListener);
			chartComposite.removeControlListener(controlListener);
			chartComposite.removeMouseWheelListener(mouseWheelListener);
		}

		showCount = showLimit;

		setScrollbarVisible(vScrollbar, false);
		setScrollbarVisible(hScrollbar, false);

		if (chart == null || !(chart.getPlot() instanceof CategoryPlot)) {
			chartComposite.forceRedraw();
			return;
		}

		CategoryPlot plot = chart.getCategoryPlot();
		final int categoryTotal = plot.getDataset().getColumnCount();
		// Clamped to 1..categoryTotal, e.g. 64 with 200 categories or 10 with 10. With no
		// categories it becomes 0, which the resize handler guards with max(1, ...).
		showCount = Math.min(Math.max(1, showCount), categoryTotal);

		final boolean hScrollable =
		  (plot.getOrientation() == PlotOrientation.VERTICAL);
		showWidth = hScrollable ? 8 : 32;

		final Slider scrollbar = hScrollable ? hScrollbar : vScrollbar;
		scrollbar.setMinimum(0);
		scrollbar.setMaximum(categoryTotal);
		scrollbar.setIncrement(1);
		scrollbar.setPageIncrement(1);

		// Datasets that are already sliding are kept, so setting the same chart twice does not
		// nest views. New views start at index 0 with count 0 until the first resize.
		for (int i = 0; i < plot.getDatasetCount(); i++) {
			if (!(plot.getDataset(i) instanceof SlidingCategoryDataset)) {
				plot.setDataset(i, new SlidingCategoryDataset(
				  plot.getDataset(i), 0, 0));
			}
		}
		selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (int i = 0; i < plot.getDatasetCount(); i++) {
					((SlidingCategoryDataset) plot.getDataset(i)).
					  setFirstCategoryIndex(scrollbar.getSelection());
				}
			}
		};
		scrollbar.addSelectionListener(selectionListener);

		controlListener = new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				int width;
				final Point p = chartComposite.getSize();
				final Rectangle r = chartComposite.getScreenDataArea();

				if (r.width == 0 || r.height == 0)  {
					width = hScrollable ? p.x : p.y;
				} else {
					width = hScrollable ? r.width : r.height;
				}

				// The extent used is the composite's own size along the category axis.
				width = hScrollable ? p.x : p.y;
				// e.g. 400 pixels and showCount 64 give 400/64 = 6, raised to the minimum 8, so 50
				// categories fit; 800 pixels give 12 pixels and 66 categories.
				int lineWidth =
				  Math.max(showWidth, width / Math.max(1, showCount));
				int lineCount = Math.max(1, width / lineWidth);
				scrollbar.setThumb(lineCount);

				for (int i = 0; i < plot.getDatasetCount(); i++) {
					SlidingCategoryDataset dataset =
					  (SlidingCategoryDataset) plot.getDataset(i);
					dataset.setMaximumCategoryCount(lineCount);
				}

				final SlidingCategoryDataset datasetSliding =
				  (SlidingCategoryDataset) plot.getDataset();
				// If the window would run past the last category, the slider is pulled back and
				// listeners are fired by hand, since setting a selection in code sends no event.
				// E.g. 100 categories, first index 80 and 50 fitting give selection 50.
				if (categoryTotal < datasetSliding.getFirstCategoryIndex() +
				  lineCount) {
					scrollbar.setSelection(categoryTotal - lineCount);
					scrollbar.notifyListeners(SWT.Selection, new Event());
				}

				setScrollbarVisible(scrollbar, scrollbar.getSelection() > 0 ||
				  scrollbar.getSelection() + lineCount < categoryTotal);
			}
		};
		chartComposite.addControlListener(controlListener);

		mouseWheelListener = new MouseWheelListener() {
			public void mouseScrolled(MouseEvent e) {
				// Wheel forward gives -1: with Ctrl held it shows one category fewer, otherwise it
				// scrolls back one category.
				int delta = e.count > 0 ? -1 : 1;

				// Ctrl + wheel changes the number of visible categories
				if ((e.stateMask & SWT.CTRL) != 0) {
					showCount = Math.min(Math.max(1, showCount + delta),
					  categoryTotal);
					chartComposite.notifyListeners(SWT.Resize, new Event());
				} else {
					scrollbar.setSelection(scrollbar.getSelection() + delta);
					scrollbar.notifyListeners(SWT.Selection, new Event());
				}
			}
		};
		chartComposite.addMouseWheelListener(mouseWheelListener);
	}

	public void setChart(JFreeChart chart) {
		chartComposite.setChart(chart);
		initScrollFeature(chart);
		// Runs the sizing pass right away instead of waiting for a real resize.
		chartComposite.notifyListeners(SWT.Resize, new Event());
		chartComposite.setRangeZoomable(false);
		chartComposite.setDomainZoomable(false);
		chartComposite.setEnabled(chart != null);
	}

	private void setScrollbarVisible(Slider scrollbar, boolean enabled) {
		((GridData) scrollbar.getLayoutData()).exclude = !enabled;
		boolean hDisabled =
		  ((GridData) hScrollbar.getLayoutData()).exclude;
		boolean vDisabled =
		  ((GridData) vScrollbar.getLayoutData()).exclude;
		// Only when the horizontal slider alone is shown does the grid drop to one column, so it
		// sits under the chart. Otherwise two columns keep room for the vertical slider.
		setLayout(createNoSpaceGridLayout(!hDisabled && vDisabled ? 1 : 2));
		layout(false);
	}

	public JFreeChartComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(createNoSpaceGridLayout(2));

		chartComposite = new ChartComposite(
			this, SWT.NONE, null,
			ChartComposite.DEFAULT_WIDTH, ChartComposite.DEFAULT_HEIGHT,
			ChartComposite.DEFAULT_MINIMUM_DRAW_WIDTH, ChartComposite.DEFAULT_MINIMUM_DRAW_HEIGHT,
			8000, 6000,
			false, false, true, false, false, true);

		chartComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		chartComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
		  true, true));

		// Creation order matters in the two-column grid: chart and vertical slider share the first
		// row, and the horizontal slider wraps to the second.
		vScrollbar = new Slider(this, SWT.VERTICAL);
		vScrollbar.setLayoutData(new GridData(SWT.CENTER, SWT.FILL,
		  false, true));

		hScrollbar = new Slider(this, SWT.HORIZONTAL);
		hScrollbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
		  true, false));
	}

	protected void checkSubclass() {}
	
	private static GridLayout createNoSpaceGridLayout(int column) {
		return GridLayoutFactory.fillDefaults()
		  .spacing(0, 0).numColumns(column).create();
	}
}
