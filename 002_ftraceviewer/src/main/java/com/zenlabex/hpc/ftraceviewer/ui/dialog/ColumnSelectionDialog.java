/*
 * Shows a checkbox list of PerfKey–integer pairs and lets the user tick which ones are on. The
 * constructor copies each pair. The table draws one row per pair, labelled with
 * Global.GLOBAL.getString of the key. Ticking or unticking a row rewrites the integer so that a
 * positive value means checked. Callers read the edited copies through getColumns after the dialog
 * has been used.
 */
package com.zenlabex.hpc.ftraceviewer.ui.dialog;

import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftraceviewer.global.Global;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichCheckboxTableViewer;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichDialog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ColumnSelectionDialog extends RichDialog {
	/**
	 * Holds the dialog's own entries; the check listener edits these values in place, never the
	 * caller's entries.
	 */
	private List<Map.Entry<PerfKey, Integer>> columns = new ArrayList<>();

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public ColumnSelectionDialog(Shell parentShell, List<Map.Entry<PerfKey, Integer>> columns) {
		super(parentShell);
		for (Map.Entry<PerfKey, Integer> column : columns) {
			// SimpleEntry(Map.Entry) takes the key and value of the given entry into a new entry,
			// so setValue here leaves the caller's entry as it was.
			this.columns.add(new AbstractMap.SimpleEntry<PerfKey, Integer>(column));
		}
	}

	/**
	 * Returns the internal list itself, with the values as the check listener last set them.
	 */
	public List<Map.Entry<PerfKey, Integer>> getColumns() {
		return columns;
	}

	/**
	 * Configure the shell.
	 * 
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Column Selection");
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		CheckboxTableViewer tableViewer = RichCheckboxTableViewer.create(container,
				SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		final Table table = tableViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		final TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn tableColumn = tableViewerColumn.getColumn();
		// The starting width of 100 holds only until the first resize event, after which the
		// single column spans the table's client width.
		tableColumn.setWidth(100);

		table.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				tableColumn.setWidth(table.getClientArea().width);
			}
		});

		tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			@SuppressWarnings("unchecked")
			public String getText(Object element) {
				Map.Entry<PerfKey, Integer> entry = (Map.Entry<PerfKey, Integer>) element;
				return Global.GLOBAL.getString(entry.getKey());
			}
		});
		tableViewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isGrayed(Object element) {
				return false;
			}

			@Override
			@SuppressWarnings("unchecked")
			public boolean isChecked(Object element) {
				Map.Entry<PerfKey, Integer> entry = (Map.Entry<PerfKey, Integer>) element;
				// Only a strictly positive value shows a tick; zero and negative values show
				// unchecked.
				if (entry.getValue() > 0) {
					return true;
				}
				return false;
			}
		});
		tableViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				@SuppressWarnings("unchecked")
				Map.Entry<PerfKey, Integer> entry = (Map.Entry<PerfKey, Integer>) event.getElement();
				// A zero value has no magnitude to restore, so checking it sets 100; unchecking a
				// zero keeps 0, since abs(0) * -1 is 0.
				if (entry.getValue() == 0 && event.getChecked()) {
					/* When it's a new entry */
					entry.setValue(100);
				} else {
					// Keeps the magnitude and stores the state in the sign: 120 unchecked becomes
					// -120, and checked again becomes 120.
					entry.setValue(Math.abs(entry.getValue()) * (event.getChecked() ? 1 : -1));
				}
			}
		});
		// The viewer holds the same list that getColumns returns, so check changes show up there
		// directly.
		tableViewer.setInput(columns);
		return container;
	}
}
