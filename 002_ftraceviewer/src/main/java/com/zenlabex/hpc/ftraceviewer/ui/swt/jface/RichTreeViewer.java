/*
 * A TreeViewer that enables hash lookup of items by element in every constructor and suspends
 * redrawing during a full refresh to avoid flicker.
 */
package com.zenlabex.hpc.ftraceviewer.ui.swt.jface;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;

public class RichTreeViewer extends TreeViewer {

	public RichTreeViewer(Composite parent) {
		super(parent);

		initControl(getTree());
	}

	public RichTreeViewer(Composite parent, int style) {
		super(parent, style);

		initControl(getTree());
	}

	public RichTreeViewer(Tree tree) {
		super(tree);

		initControl(getTree());
	}


	public void initControl(Control control) {
		// use a hash table to look up items by element
		setUseHashlookup(true);
	}

	// Suspend redrawing while refreshing
	@Override
	public void refresh() {
		getControl().setRedraw(false);
		try {
			super.refresh();
		} finally {
			// Done in finally so redrawing is restored even if the refresh throws.
			getControl().setRedraw(true);
		}
	}

}
