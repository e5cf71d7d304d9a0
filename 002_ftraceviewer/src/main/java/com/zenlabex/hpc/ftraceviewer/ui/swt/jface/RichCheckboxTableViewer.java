/*
 * Builds checkbox table viewers whose rows can be reordered by dragging, using multi-select,
 * full-row selection by default.
 */
package com.zenlabex.hpc.ftraceviewer.ui.swt.jface;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RichCheckboxTableViewer {
	public static CheckboxTableViewer create(Composite parent) {
		return create(parent, SWT.MULTI | SWT.FULL_SELECTION);
	}

	public static CheckboxTableViewer create(Composite parent, int style) {
		CheckboxTableViewer listViewer = CheckboxTableViewer.newCheckList(parent, style);

		// Its support reorders rows only when the viewer's input is a modifiable List.
		new DNDItemMoveSupport(listViewer);
		listViewer.setContentProvider(new ArrayContentProvider());
		return listViewer;
	}
}
