package com.zenlabex.hpc.ftraceviewer.ui.swt.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SWTUtils {
	/**
	 * recursively set enabled flag to widgets in composite
	 * @param control  (root) control which sets enable flag
	 * @param enabled specifies enable / disable
	 */
	public static void setEnabledRecursive(Control control, boolean enabled) {
		
		// Composites, RangeSlider included, are only descended into and never set themselves. Only
		// leaf controls change state.
		if( control instanceof Composite ) {
			Composite composite = (Composite)control;
			for( Control aControl : composite.getChildren() ) {
				setEnabledRecursive(aControl, enabled);
			}
		} else {
			control.setEnabled(enabled);
		}
	}
}
