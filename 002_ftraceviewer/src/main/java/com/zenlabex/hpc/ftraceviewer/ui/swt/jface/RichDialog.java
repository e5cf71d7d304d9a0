package com.zenlabex.hpc.ftraceviewer.ui.swt.jface;

import com.zenlabex.hpc.ftraceviewer.Constants;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the selection dialogs: a resizable JFace dialog of Constants.DEFAULT_DIALOG_SIZE.
 */
public class RichDialog extends Dialog {

	public RichDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Point getInitialSize() {
		return Constants.DEFAULT_DIALOG_SIZE;
	}
}
