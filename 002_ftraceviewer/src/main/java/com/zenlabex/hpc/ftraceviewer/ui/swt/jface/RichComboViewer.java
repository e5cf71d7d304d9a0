package com.zenlabex.hpc.ftraceviewer.ui.swt.jface;

import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Decorate a combo based viewer by a combo content adapter, so that a content proposal adapter can be
 * attached automatically.</br>
 * 
 * Considerations to implement this class.
 * <ul>
 * <dl>Make the decoration processing merely a simple way for viewers</dl>
 * <dl>All layout should be specified by graphical design tools</dl>
 * <dl>Select item by data object as close to the original) as possible</dl>
 * </ul>
 * 
 */
public class RichComboViewer extends ComboViewer {
	/**
	 * The content proposal adapter attached to the editable text of a {@link RichComboViewer}.
	 */
	private ContentProposalAdapter contentProposalAdapter;

	/**
	 * Decorate a ComboViewer by an initialized ComboContentAdapter </br>. Constructor for
	 * RichComboViewer.
	 * 
	 * @param parent
	 *            : the parent composite. Must not be <code>null</code>
	 * @param style
	 *            : the combo style
	 */
	public RichComboViewer(Composite parent, int style) {
		super(parent, style);
		Combo control = getCombo();

		// Every constructor must call initControl, because inputChanged uses the proposal adapter.
		this.initControl(control, new ComboContentAdapter());

	}

	/**
	 * Create an instance of the receiver on the given Combo.
	 * 
	 * @param parent the parent of the viewers control. Must not be <code>null</code>
	 * 
	 */
	public RichComboViewer(Composite parent) {
		super(parent);
		Combo control = getCombo();
		this.initControl(control, new ComboContentAdapter());

	}

	/**
	 * Create an instance of the receiver on the given Combo.
	 * 
	 * @param list
	 *            the list to use as a control
	 * 
	 */
	public RichComboViewer(Combo list) {
		super(list);
		Combo control = getCombo();

		this.initControl(control, new ComboContentAdapter());
	}


	/**
	 * Returns the element matching the current combo text
	 * 
	 * @return the matching element, or <code>null</code>
	 */
	public Object findElement() {
		// Matching uses the exact, case-sensitive label. With duplicate labels the first item
		// wins.
		String item = getCombo().getText();

		return findElement(item);
	}

	/**
	 * Returns the element matching the item text at the given index.
	 * 
	 * @param i
	 *            the index
	 * @return the element matching the item text at the given index
	 */
	public Object findElement(int i) {
		// SWT rejects an index outside 0..itemCount-1.
		String item = getCombo().getItem(i);

		return findElement(item);
	}

	/**
	 * Returns the element with the given name.
	 * 
	 * @param name
	 *            the name of the element to be returned
	 * @return the element with the given name or <code>null</code> if no such element exist
	 */
	public Object findElement(String name) {
		Combo combo = getCombo();

		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItem(i).equals(name)) {
				// This relies on combo item i showing element i.
				return getElementAt(i);
			}
		}

		return null;
	}

	/**
	 * Returns the index of the given element.
	 * 
	 * @param element
	 * @return the index, or -1 if the element is <code>null</code> or not found
	 */
	public int indexOf(Object element) {
		if (element != null) {
			Combo combo = getCombo();

			for (int i = 0; i < combo.getItemCount(); i++) {
				// Elements are compared with equals, and the first equal element wins.
				if (element.equals(getElementAt(i))) {
					return i;
				}
			}

			return -1;
		}

		return -1;
	}

	/**
	 * Checks if the given element is present
	 * element the element to search for; <code>null</code> is never present
	 * @return true | false
	 */
	public boolean contains(Object element) {
		if (indexOf(element) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The element will be selected if it exists.
	 * 
	 * @param element  the element to select
	 */
	public void select(Object element) {
		select(element, true);
	}

	/**
	 * Make the given element un selected
	 * 
	 * @param element
	 *            the element to search for
	 */
	public void deselect(Object element) {
		select(element, false);
	}

	/**
	 * Make the given element un/selected
	 * element the element to search for
	 * @param selected  true to select the element, false to de-select the element
	 */
	public void select(Object element, boolean selected) {
		// Null and unknown elements are ignored without error.
		if (contains(element)) {
			if (selected) {
				getCombo().select(indexOf(element));
			} else {
				getCombo().deselect(indexOf(element));
			}
		}

	}

	/**
	 * Refreshes the content proposals from the new combo items and enables
	 * the combo only when it has items.
	 */
	@Override
	protected void inputChanged(Object input, Object suggestedSelection) {
		super.inputChanged(input, suggestedSelection);
		// This must follow super.inputChanged so that the proposals are built from the new item
		// labels. An empty input leaves the combo disabled.
		contentProposalAdapter.setContentProposalProvider(new PredicateContentProposalProvider(getCombo().getItems()));
		getCombo().setEnabled(getCombo().getItemCount() > 0);
	}

	/**
	 * Initialize the given control and add content proposal support to it
	 * 
	 * @param control  The control to decorate with completion info. Must not be <code>null</code>
	 * @param adapter the adapter used to retrieve/set the content of the control. must not be <code>null</code>
	 */
	private void initControl(Control control, IControlContentAdapter adapter) {
		this.setContentProvider(new ArrayContentProvider());

		// With no key stroke and no activation characters, typed alphanumeric characters open the
		// popup. There is no provider until the first input is set.
		this.contentProposalAdapter = new ContentProposalAdapter(control, adapter, null, null, null);

		// Pass key events on to the control while the proposal popup is open
		this.contentProposalAdapter.setPropagateKeys(true);

		// Replace the entire contents of the field with the proposal selected
		this.contentProposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);

	}

}
