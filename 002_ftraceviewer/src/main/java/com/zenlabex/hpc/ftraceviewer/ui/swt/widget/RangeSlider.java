/*
 * Provides a horizontal slider with two handles that select a sub-range [lowerValue, upperValue]
 * of [minimum, maximum], painted by hand on one child canvas. Each setter clamps its input and
 * reports the change through a PropertyChangeSupport; the one listener on it, added in the
 * constructor, recomputes the handles' pixel positions (inner) and repaints. A canvas resize sets
 * the pixel track (outer) and the vertical band (frame); until the first resize, outer spans zero
 * pixels and every value maps to pixel 0. Mouse moves with the button up choose which part is
 * under the pointer and record a grab point. Moves with the button down drag that part in pixels,
 * convert the result back to values and notify the selection listeners.
 */
package com.zenlabex.hpc.ftraceviewer.ui.swt.widget;

import com.zenlabex.hpc.ftraceviewer.ui.SWTResourceManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Range slider widget drawn on a canvas.
 * 
 * This widget has both upper value and lower value.
 */
public class RangeSlider extends Composite {

	
	/**
	 * These are model values in slider units. The setters keep lowerValue and upperValue inside
	 * [minimum, maximum].
	 */
	private int minimum = 0;
	private int maximum = 100;
	private int lowerValue = minimum;
	private int upperValue = maximum;
	
	/**
	 * Size of the marker triangle in pixels. MARKER_WIDTH also sets the hit zone in mouseMove,
	 * where a pointer within MARKER_WIDTH + 2 = 8 pixels of a handle counts as touching it.
	 */
	private final static int MARKER_WIDTH = 6;
	private final static int MARKER_HEIGHT = 6;

	/**
	 * Listeners get widgetSelected only from mouse drags in mouseMove, never from the setters.
	 */
	List< SelectionListener > selectionListeners = new ArrayList<>();
	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}	
	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}
	/**
	 * Its single listener keeps inner in sync and repaints. PropertyChangeSupport fires nothing
	 * when the old and new values are equal.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	public int getMinimum() {
		return minimum;
	}
	public int getMaximum() {
		return maximum;
	}
	
	public int getLowerValue() {
		return lowerValue;
	}
	public int getUpperValue() {
		return upperValue;
	}
	public void setMinimum(int minimum) {
		// Java evaluates the arguments left to right, so the old value is read before the third
		// argument assigns the field, and one call both stores and reports. Example: minimum 0 ->
		// 20 with values 10 and 50 also raises lowerValue to 20.
		propertyChangeSupport.firePropertyChange("minimum", this.minimum, this.minimum = minimum);
		if( upperValue < minimum ) {
			propertyChangeSupport.firePropertyChange("upperValue", this.upperValue, this.upperValue = minimum);
		}
		if( lowerValue < minimum ) {
			propertyChangeSupport.firePropertyChange("lowerValue", this.lowerValue, this.lowerValue = minimum);
		}
	}
	/**
	 * Values above the new maximum are pulled down to it; for example, maximum 100 -> 40 with
	 * values 10 and 50 keeps lowerValue 10 and sets upperValue to 40.
	 */
	public void setMaximum(int maximum) {
		propertyChangeSupport.firePropertyChange("maximum", this.maximum, this.maximum = maximum);
		if( maximum < lowerValue ) {
			propertyChangeSupport.firePropertyChange("lowerValue", this.lowerValue, this.lowerValue = maximum);
		}
		if( maximum < upperValue ) {
			propertyChangeSupport.firePropertyChange("upperValue", this.upperValue, this.upperValue = maximum);
		}
	}
	/**
	 * Clamps to [minimum, maximum] before storing; with range 0..100, -5 stores 0 and 120 stores
	 * 100. upperValue is not consulted.
	 */
	public void setLowerValue(int lowerValue) {
		if( lowerValue < minimum ) {
			propertyChangeSupport.firePropertyChange("lowerValue", this.lowerValue, this.lowerValue = minimum);
		}
		else if( maximum < lowerValue ) {
			propertyChangeSupport.firePropertyChange("lowerValue", this.lowerValue, this.lowerValue = maximum);
		}
		else {
			propertyChangeSupport.firePropertyChange("lowerValue", this.lowerValue, this.lowerValue = lowerValue);
		}
	}
	/**
	 * Clamps the same way as setLowerValue, without consulting lowerValue.
	 */
	public void setUpperValue(int upperValue) {
		if( upperValue < minimum ) {
			propertyChangeSupport.firePropertyChange("upperValue", this.upperValue, this.upperValue = minimum);
		}
		else if( maximum < upperValue ) {
			propertyChangeSupport.firePropertyChange("upperValue", this.upperValue, this.upperValue = maximum);
		}
		else {
			propertyChangeSupport.firePropertyChange("upperValue", this.upperValue, this.upperValue = upperValue);
		}
	}
	/**
	 * A pair of pixel coordinates, used as horizontal extents (outer, inner, the grab copy) or as
	 * the top and bottom y (frame).
	 */
	private static class Range {
		private int lower;
		private int upper;
	}
	/**
	 * Holds pointer state for dragging. press follows the button, and touch is the part chosen
	 * while the button was up. grabv and grabp keep the pointer x and the handle pixels from the
	 * last unpressed move, and an INNER drag offsets from them.
	 */
	private static class Mouse {
		public static final int OUTER = 0;
		public static final int LOWER = 1;
		public static final int UPPER = 2;
		public static final int INNER = 3;
		private boolean press = false;
		private int touch = OUTER;
		private int grabv = 0;
		private Range grabp = new Range();
		/**
		 * Indexed by touch, so the order must stay OUTER, LOWER, UPPER, INNER.
		 */
		public static final Cursor[] cursors = {
			new Cursor(null, SWT.CURSOR_ARROW),
			new Cursor(null, SWT.CURSOR_SIZEWE),
			new Cursor(null, SWT.CURSOR_SIZEWE),
			new Cursor(null, SWT.CURSOR_SIZEALL),
		};
	}
	
	/**
	 * Top and bottom y of the track band, set on resize.
	 */
	private Range frame = new Range();
	private Range outer = new Range();			//	outer range of slider
	private Range inner = new Range();			//	inner range of slider
	private Mouse mouse = new Mouse();

	private Canvas canvas;

	
	/*
	 * build GUI part
	 */
	public RangeSlider(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
		canvas = new Canvas(this, SWT.NONE);
		GridData gd_canvas = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		gd_canvas.minimumHeight = 24;
		canvas.setLayoutData(gd_canvas);
		
		canvas.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				RangeSlider.this.controlResized(e);
			}
		});
		canvas.addMouseListener(new MouseAdapter() {
			// press only records the button state; all dragging happens in mouseMove, so a click
			// without movement changes nothing.
			public void mouseUp(MouseEvent e) {
				mouse.press = false;
			}
			public void mouseDown(MouseEvent e) {
				mouse.press = true;
			}
		});
		canvas.addMouseTrackListener(new MouseTrackAdapter() {
			// The shell's cursor is saved on enter and restored on exit, because mouseMove sets
			// the cursor on the whole shell.
			private Cursor cursor;
			@Override
			public void mouseExit(MouseEvent e) {
				getShell().setCursor(cursor);
			}
			@Override
			public void mouseEnter(MouseEvent e) {
				cursor = getShell().getCursor();
			}
		});
		canvas.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				RangeSlider.this.mouseMove(e);
			}
		});
		canvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				RangeSlider.this.paintControl(e);
			}
		});
		propertyChangeSupport.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent e) {
						switch ( e.getPropertyName() ) {
						case "maximum":
						case "minimum":
							// A range change moves both handles even when the values themselves
							// are unchanged.
							inner.lower = virt2real(lowerValue);
							inner.upper = virt2real(upperValue);
							break;
						case "lowerValue":
							// Pixel positions follow every range and value change, and the
							// widget repaints at once. paintControl draws with its own GC and
							// ignores its argument.
							inner.lower = virt2real(lowerValue);
							break;
						case "upperValue":
							inner.upper = virt2real(upperValue);
							break;
						}
						RangeSlider.this.paintControl(null);
					}
				});
	}

	
	
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Reports zero preferred width and a height of 32 whatever the hints, so the width must
		// come from the layout.
		return new Point(0, 32);
	}

	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Repaints so the track and selection switch between enabled and disabled colours.
		paintControl(null);
	}

	/*
	 * Conversion between real value and virtual value.
	 * Real values are horizontal axis and Virtual values are selected virtual position.
	 */
	private int virt2real(int virt) {
		// A linear map from value to pixel, truncated toward zero; with range 0..100 over outer
		// 5..205, value 25 gives 0.25*200 + 5 = 55.
		return (int)( (double)( virt - minimum ) / ( maximum - minimum ) * (outer.upper - outer.lower) ) + outer.lower;
	}
	private int real2virt( int real ) {
		// The inverse map, with the same truncation, so a round trip can lose a unit; with range
		// 0..100 over outer 5..155, value 33 -> pixel 54 -> value 32.
		return (int)( (double)( real - outer.lower  ) / ( outer.upper - outer.lower ) * ( maximum - minimum ) ) + minimum;
	}
	
	/*
	 * event handlers
	 */
	private void controlResized(ControlEvent e) {
		// The 5-pixel side margin exceeds the marker's half-width of 3, and the 7-pixel top margin
		// exceeds its height of 6, so markers at the ends stay on the canvas.
		int merginWidth = 5;
		int merginHeight = 7;
		outer.lower = merginWidth;
		outer.upper = canvas.getSize().x - merginWidth;
		frame.lower = merginHeight;
		frame.upper = ( canvas.getSize().y - merginHeight );
		// Handles are recomputed because their pixel positions depend on outer.
		inner.lower = virt2real(lowerValue);
		inner.upper = virt2real(upperValue);
	}
	/**
	 * This routine doesn't care about an indicator position, and
	 * deals with it just by specified mouse pointer position.
	 */
	private void mouseMove(MouseEvent e) {
		int value = e.x;
		if( mouse.press==false ) {					// 	mouse is moving, not push
			// Hovering decides what a later press will drag. The lower handle is tested first, so
			// when both handles lie within 8 pixels of the pointer, LOWER wins.
			if( Math.abs(value - inner.lower) < MARKER_WIDTH + 2) {
				mouse.touch = Mouse.LOWER;
			}
			else if( Math.abs(value - inner.upper) < MARKER_WIDTH + 2 ) {
				mouse.touch = Mouse.UPPER;
			}
			else if( inner.lower < value && value < inner.upper ){
				mouse.touch = Mouse.INNER;
			}
			else {
				mouse.touch = Mouse.OUTER;
			}
			getShell().setCursor(Mouse.cursors[mouse.touch]);
			// The grab point is refreshed on each unpressed move, so an INNER drag measures from
			// the last position before the press.
			mouse.grabv = value;
			mouse.grabp.lower = inner.lower;
			mouse.grabp.upper = inner.upper;
		}
		else {
			switch( mouse.touch ) {
			// Dragging a handle past the other swaps them and switches touch, so the same drag
			// goes on as the other handle; lower 80, upper 100, pointer 120 gives inner 100..120
			// with touch UPPER.
			case Mouse.LOWER:
				inner.lower = Math.min(outer.upper, Math.max(outer.lower, value));		// set lower 
				if( inner.upper < inner.lower ) {				// compare left and right values
					mouse.touch = Mouse.UPPER;					// if so, the operation is "inverse of lower value"
					int lower = inner.lower;
					inner.lower = inner.upper;
					inner.upper = lower;
				}
				break;
			case Mouse.UPPER:
				inner.upper = Math.max(outer.lower, Math.min(outer.upper, value));
				if( inner.upper < inner.lower ) {
					mouse.touch = Mouse.LOWER;
					int lower = inner.lower;
					inner.lower = inner.upper;
					inner.upper = lower;
				}
				break;
			// Shifts the whole selection by the pointer offset since the grab, keeping its pixel
			// width, and stops it against an edge of outer; a grab of 50..90 at x=60 dragged to
			// x=0 with outer.lower 5 gives 5..45.
			case Mouse.INNER:
				int delta = value - mouse.grabv;
				inner.lower = mouse.grabp.lower + delta;
				inner.upper = mouse.grabp.upper + delta;
				int range = mouse.grabp.upper - mouse.grabp.lower;
				if( inner.lower < outer.lower ) {
					inner.lower = outer.lower;
					inner.upper = inner.lower + range;
				}
				else if( outer.upper < inner.upper ) {
					inner.upper = outer.upper;
					inner.lower = inner.upper - range;
				}
				break;
			case Mouse.OUTER:
				break;
			}

			// Values are derived back from pixels and stored directly, bypassing the setters, so
			// property listeners hear nothing of drags. Selection listeners are called only when
			// either value actually changes.
			int newLowerValue = real2virt( inner.lower );
			int newUpperValue = real2virt( inner.upper );
			if( newLowerValue != lowerValue
					|| newUpperValue != upperValue) {
				lowerValue = newLowerValue;
				upperValue = newUpperValue;
				Event event = new Event();
				{ event.widget = this; }
				SelectionEvent selectionEvent = new SelectionEvent(event);
				for( SelectionListener selectionListener : selectionListeners  ) {
					selectionListener.widgetSelected(selectionEvent);
				}
			}
			paintControl(null);
		}

	}
	private void paintControl(PaintEvent e) {
		GC gc = new GC( canvas );
		
		// Each pass clears the client area, then paints the track, selection, border and markers
		// in that order, so later layers cover earlier ones.
		gc.setBackground( SWTResourceManager.getColor(SWT.COLOR_WIDGET_LIGHT_SHADOW) );
		gc.fillRectangle( canvas.getClientArea() );

		////////////////////////////////////////////////////
		// draw outer area
		////////////////////////////////////////////////////
		//
		//               inner
		// +-------+  +--------+  +--------+
		// |       |  |        |  |        |
		// +-outer-+  +--------+  +--------+
		//             selected
		//
		if( getEnabled() ) {
			gc.setBackground( SWTResourceManager.getColor(SWT.COLOR_WHITE) );
		} else {
			gc.setBackground( SWTResourceManager.getColor(SWT.COLOR_WIDGET_LIGHT_SHADOW) );
		}
		gc.fillRectangle(outer.lower, frame.lower, outer.upper - outer.lower, frame.upper - frame.lower );

		////////////////////////////////////////////////////
		// draw selection area
		////////////////////////////////////////////////////
		{	
			if( getEnabled() ) {
				gc.setBackground( SWTResourceManager.getColor(SWT.COLOR_BLUE) );
			} else {
				gc.setBackground( SWTResourceManager.getColor(SWT.COLOR_GRAY) );
			}
		}
		gc.fillRectangle(inner.lower, frame.lower, inner.upper - inner.lower, frame.upper - frame.lower );

		{
			// draw rectangle of outer bar
			gc.setForeground( SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY) );
			gc.drawRectangle(outer.lower, frame.lower, outer.upper - outer.lower, frame.upper - frame.lower );
		}
		////////////////////////////////////////////////////
		// draw marker
		////////////////////////////////////////////////////
		//
		//        +---+ +---+
		//       /    X X    \
		// frame+-lower-+-upper-+
		//
		gc.setBackground( SWTResourceManager.getColor(SWT.COLOR_BLACK) );
		// Both markers are filled first and then outlined.
		gc.fillPolygon( getMarkerShape(inner.lower) );
		gc.fillPolygon( getMarkerShape(inner.upper) );
		
		gc.setForeground( SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY) );
		gc.drawPolygon( getMarkerShape(inner.lower) );
		gc.drawPolygon( getMarkerShape(inner.upper) );

		gc.dispose();
	}
	private int[] getMarkerShape(int p) {
		return getMarkerShape( p, MARKER_WIDTH, MARKER_HEIGHT );
	}
	private int[] getMarkerShape(int p, int w, int h) {
		// A triangle with its tip at (p, frame.lower) on the track's top edge and its base h
		// pixels above, w/2 to each side; p=55 with frame.lower=7 gives (55,7), (58,1), (52,1).
		return new int [] {
				p, frame.lower,
				p + w/2, frame.lower - h,
				p - w/2, frame.lower - h,
		};
	}
}
