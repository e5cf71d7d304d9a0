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
		
		// Composites, RangeSlider included, are descended into and then set themselves, since
		// combos, tables, trees, spinners and texts are composites with no children.
		if( control instanceof Composite ) {
			Composite composite = (Composite)control;
			for( Control aControl : composite.getChildren() ) {
				setEnabledRecursive(aControl, enabled);
			}
		}
		control.setEnabled(enabled);
	}
}
