/*
 * Lets the user pick execution keys level by level along a Segment, which is an ordered list of
 * ExecKey classes, and writes the choices into a ProfileSelection built from the one passed in.
 * Each level has a combo whose choices come from the profile narrowed by the selections of the
 * earlier levels, so a change on one level rebuilds the combos for every level. Choosing the
 * custom marker on a level shows a range selector. The ids typed there are mapped to keys and
 * stored in the sub-key map under the path of keys chosen above. Modify listeners are detached
 * while controls are refilled so that filling does not re-enter them. A sort combo reorders the
 * keys by a metric and refills the range selector.
 */
package com.zenlabex.hpc.ftraceviewer.ui.dialog;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.zenlabex.hpc.ftrace.profile.ExecKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.Segment;
import com.zenlabex.hpc.ftraceviewer.Constants;
import com.zenlabex.hpc.ftraceviewer.global.Global;
import com.zenlabex.hpc.ftraceviewer.ui.selection.CodeKeySelection;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ExecKeySelection;
import com.zenlabex.hpc.ftraceviewer.ui.selection.PerfKeySelection;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichComboViewer;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichDialog;
import com.zenlabex.hpc.ftraceviewer.ui.swt.widget.RangeSelector;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ExecKeySelectionDialog extends RichDialog {

	private Profile profile;
	/**
	 * Replaced by the constructor with the segment of the given selection.
	 */
	private Segment<ExecKey> segment = Constants.SEGMENT_UNIV_RANK_TASK;
	/**
	 * The null key holds the defaults given to the constructor, which createDialogArea checks for
	 * SORT; key-type classes added through setOptions override the default choice-building for
	 * that level in updateMainSelectionControl.
	 */
	private Map<Object, Set<DialogOption>> options;

	private ProfileSelection profileSelection;

	/**
	 * Returns the selection that the dialog edits, not the object given to the constructor.
	 */
	public ProfileSelection getProfileSelection() {
		return profileSelection;
	}

	private ExecKeySelection execKeySelection;
	private PerfKeySelection perfKeySelection;

	private CodeKeySelection codeKeySelection;

	/**
	 * A LinkedHashMap keeps the combos in segment order, which is also the order of the label and
	 * combo pairs in the grid.
	 */
	private Map<Class<? extends ExecKey>, RichComboViewer> mainKeycomboViewers = new LinkedHashMap<Class<? extends ExecKey>, RichComboViewer>();
	private Composite mainKeyComposite;
	private Group subKeysGroup;
	private RangeSelector rangeSelector;
	private Composite sortByPerfComposite;
	private Label sortByPerfLabel;
	private Combo sortKeyCombo;
	private RichComboViewer sortKeyComboViewer;
	private Button reverseButton;

	private ModifyListener mainKeyModifyListener;
	private ModifyListener subKeysModifyListener;

	/**
	 * For each value in order, adds the first key in allList with that id, unless that key is
	 * already present. Unknown ids and repeats are dropped: values [3, 1, 3, 9] against keys with
	 * ids 1 to 4 give the keys for 3 and 1.
	 */
	private List<ExecKey> mapToExecKey(List<? extends ExecKey> allList, List<Integer> values) {
		List<ExecKey> keyList = new ArrayList<ExecKey>();

		for (int value : values) {
			for (ExecKey execKey : allList) {
				if (execKey.getId() == value && !keyList.contains(execKey)) {
					keyList.add(execKey);
					break;
				}
			}
		}

		return keyList;
	}

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public ExecKeySelectionDialog(Shell parentShell, ProfileSelection profileSelection, Set<DialogOption> options) {
		super(parentShell);

		// Every later field is taken from this new selection object, so all edits go through it
		// rather than through the argument.
		this.profileSelection = new ProfileSelection(profileSelection);
		this.profile = this.profileSelection.getProfile();
		this.segment = this.profileSelection.getSegment();

		this.options = new HashMap<Object, Set<DialogOption>>();
		// EnumSet.copyOf throws IllegalArgumentException for an empty collection unless that
		// collection is itself an EnumSet.
		this.options.put(null, EnumSet.copyOf(options));

		this.execKeySelection = this.profileSelection.getExecKeySelection();
		this.perfKeySelection = this.profileSelection.getPerfKeySelection();

		this.codeKeySelection = this.profileSelection.getCodeKeySelection();
	}

	/**
	 * if options set for a given exec key, just use it, otherwise use default
	 * options
	 * 
	 * @param options
	 */
	public void setOptions(Object key, Set<DialogOption> options) {
		// The key is matched against key-type classes each time updateMainSelectionControl runs.
		// Options set before the dialog area is created therefore shape the first fill, and later
		// ones take effect on the next main-key change.
		this.options.put(key, options);
	}

	/**
	 * Configure the shell.
	 * 
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Process Selection");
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

		mainKeyComposite = new Composite(container, SWT.NONE);
		GridLayout gl_mainKeyComposite = new GridLayout(2, false);
		gl_mainKeyComposite.marginHeight = 0;
		gl_mainKeyComposite.marginWidth = 0;
		mainKeyComposite.setLayout(gl_mainKeyComposite);
		mainKeyComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		/* main keys combos */
		for (Class<? extends ExecKey> keyType : segment) {
			Label label = new Label(mainKeyComposite, SWT.NONE);
			label.setText(Global.GLOBAL.getString(keyType));

			RichComboViewer comboViewer = new RichComboViewer(mainKeyComposite, SWT.NONE);

			Combo combo = comboViewer.getCombo();
			combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			mainKeycomboViewers.put(keyType, comboViewer);
		}

		/* sub keys group */
		subKeysGroup = new Group(container, SWT.NONE);
		subKeysGroup.setLayout(new GridLayout(1, false));
		subKeysGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		subKeysGroup.setText("Custom Selection");

		rangeSelector = new RangeSelector(subKeysGroup, SWT.NONE);
		rangeSelector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		sortByPerfComposite = new Composite(subKeysGroup, SWT.NONE);
		sortByPerfComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_sortPerfComposite = new GridLayout(3, false);
		gl_sortPerfComposite.marginHeight = 0;
		gl_sortPerfComposite.marginWidth = 0;
		sortByPerfComposite.setLayout(gl_sortPerfComposite);

		sortByPerfLabel = new Label(sortByPerfComposite, SWT.NONE);
		sortByPerfLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		sortByPerfLabel.setText("Sort by metric");

		reverseButton = new Button(sortByPerfComposite, SWT.CHECK);
		reverseButton.setText("Reverse");

		sortKeyComboViewer = new RichComboViewer(sortByPerfComposite, SWT.NONE);

		sortKeyCombo = sortKeyComboViewer.getCombo();
		sortKeyCombo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		// Hiding alone would leave an empty cell, so the layout data is also excluded to let the
		// grid close the gap.
		if (!options.get(null).contains(DialogOption.SORT)) {
			sortByPerfComposite.setVisible(false);
			((GridData) sortByPerfComposite.getLayoutData()).exclude = true;
		}

		// The listeners refer to the combos and the range selector, so they can only be attached
		// once all the widgets exist.
		initBehaiviors();
		return container;
	}

	private void initBehaiviors() {
		LabelProvider labelProvider = new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The two marker elements get display text from Global; every other element is
				// shown as its numeric id.
				if (ExecKeySelection.ALL_SELECTION.equals(element)) {
					return Global.GLOBAL.getString(element);
				} else if (ExecKeySelection.CUSTOM_SELECTION.equals(element)) {
					return Global.GLOBAL.getString(element);
				}
				return Integer.toString(((ExecKey) element).getId());
			}
		};

		/* main keys */
		this.mainKeyModifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Finds which level's combo fired. A recognised element becomes the main key at
				// that level's index, and then all levels and the sub-key group are rebuilt,
				// because the lower levels' choices depend on it.
				for (Class<? extends ExecKey> keyType : segment) {
					RichComboViewer comboViewer = mainKeycomboViewers.get(keyType);
					if (e.widget == comboViewer.getCombo()) {
						Object element = comboViewer.findElement();

						if (element != null) {
							execKeySelection.getMainKey().set(segment.indexOf(keyType), (ExecKey) element);

							updateMainSelectionControl();
							updateSubSelectionsControl();
						}

						final Button button = getButton(IDialogConstants.OK_ID);
						// getButton returns null while the button bar does not exist yet. When the
						// button does exist, OK stays enabled only while the combo text matches
						// one of its elements.
						if (button != null) {
							button.setEnabled(element != null);
						}
						break;
					}
				}
			}
		};
		for (Class<? extends ExecKey> keyType : segment) {
			RichComboViewer comboViewer = mainKeycomboViewers.get(keyType);
			comboViewer.setLabelProvider(labelProvider);
			comboViewer.getCombo().addModifyListener(mainKeyModifyListener);
		}

		/* sub keys */
		this.subKeysModifyListener = new ModifyListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void modifyText(ModifyEvent e) {
				// Narrows the profile through each non-custom level while collecting its main key
				// as the path. At the first custom level it stores the keys matching the typed ids
				// under that path. OK is enabled only if at least one id matched.
				Profile subprof = profile;
				List<ExecKey> keyPath = new ArrayList<ExecKey>();
				for (Class<? extends ExecKey> keyType : segment) {
					RichComboViewer comboViewer = mainKeycomboViewers.get(keyType);
					ExecKey execKey = (ExecKey) comboViewer.findElement();
					if (!ExecKeySelection.CUSTOM_SELECTION.equals(execKey)) {
						keyPath.add(execKeySelection.getMainKey().get(segment.indexOf(keyType)));
						subprof = subprof.select(execKey);
						continue;
					}

					List<ExecKey> keyList = mapToExecKey(subprof.getExecKeys(keyType), rangeSelector.getInputValues());
					execKeySelection.getSubKeys().put(keyPath, keyList);
					Button button = getButton(IDialogConstants.OK_ID);
					button.setEnabled(execKeySelection.getSubKeys().get(keyPath).size() > 0);
					break;
				}
			}
		};
		rangeSelector.addModifyListener(subKeysModifyListener);

		/* sort */
		LabelProvider perfKeyLabelProvider = new LabelProvider() {
			@Override
			public String getText(Object element) {
				return Global.GLOBAL.getString(element);
			}
		};

		sortKeyComboViewer.setLabelProvider(perfKeyLabelProvider);
		// Ordering.sortedCopy returns a mutable list, so PROC_NAME can be put in front of the
		// naturally ordered perf keys; it is also the initial choice.
		List<PerfKey> sortKeys = Ordering.natural().sortedCopy(perfKeySelection.getSubKeys());
		sortKeys.add(0, PerfKey.PROC_NAME);
		sortKeyComboViewer.setInput(sortKeys);
		sortKeyComboViewer.select(PerfKey.PROC_NAME);
		sortKeyCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Sorts with the chosen metric, the reverse flag and the code selection's main
				// key. It then refills the range selector with the ids of the use keys in their
				// new order.
				Object element = sortKeyComboViewer.findElement();
				if (element != null) {
					boolean reversed = reverseButton.getSelection();
					profileSelection.sortExecByPerf((PerfKey) element, reversed, codeKeySelection.getMainKey());

					List<ExecKey> keyList = execKeySelection.getUseKeys();
					rangeSelector.setInputValues(Lists.transform(keyList, new Function<ExecKey, Integer>() {
						@Override
						public Integer apply(ExecKey execKey) {
							return execKey.getId();
						}
					}));
				}
			}
		});

		reverseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Firing Modify on the sort combo reruns the sort with the new reverse flag,
				// without duplicating that code.
				sortKeyCombo.notifyListeners(SWT.Modify, null);
			}
		});

		// Fills the combos and the sub-key group once before the dialog is shown.
		updateMainSelectionControl();
		updateSubSelectionsControl();
	}

	/**
	 * Rebuilds each level's choices from the profile narrowed by the levels above. This level's
	 * listener is detached during setInput and select so those calls do not trigger another
	 * rebuild, and the caret position is restored afterwards.
	 */
	private void updateMainSelectionControl() {
		Profile subprof = profile;
		for (Class<? extends ExecKey> keyType : segment) {

			RichComboViewer comboViewer = mainKeycomboViewers.get(keyType);

			comboViewer.getCombo().removeModifyListener(mainKeyModifyListener);
			Point caretPosition = comboViewer.getCombo().getSelection();

			List<ExecKey> keyList = new ArrayList<ExecKey>();
			// Without options for this level, more than one key gets the all and custom markers in
			// front: keys 0, 1, 2 give [ALL, CUSTOM, 0, 1, 2]. A single key is offered alone, and
			// no keys leave the combo disabled.
			if (options.containsKey(keyType)) {
				/* predefined options */
				if (options.get(keyType).contains(DialogOption.SETALL)) {
					keyList.add(0, ExecKeySelection.ALL_SELECTION);
				} else if (options.get(keyType).contains(DialogOption.NOSPEC)) {
					keyList.addAll(subprof.getKeys(keyType));
				} else if (options.get(keyType).contains(DialogOption.ADDALL)) {
					keyList.addAll(subprof.getKeys(keyType));
					keyList.add(0, ExecKeySelection.ALL_SELECTION);
				} else {
					assert (false);
				}
			} else {
				keyList.addAll(subprof.getKeys(keyType));
				if (1 < keyList.size()) {
					keyList.add(0, ExecKeySelection.ALL_SELECTION);
					keyList.add(1, ExecKeySelection.CUSTOM_SELECTION);
				}
			}

			comboViewer.setInput(keyList);
			comboViewer.getCombo().setEnabled(keyList.size() > 0);

			if (keyList.size() > 0) {
				// Keeps the stored main key if it is still offered. Otherwise the first choice is
				// selected and written back, so the stored key and the combo agree.
				comboViewer.select(execKeySelection.getMainKey().get(segment.indexOf(keyType)));
				if (comboViewer.findElement() == null) {
					/* if not selected, select a default one */
					comboViewer.select(keyList.get(0));
					execKeySelection.getMainKey().set(segment.indexOf(keyType), keyList.get(0));
				}
				// The chosen element, a marker included, narrows the profile for the next level.
				subprof = subprof.select((ExecKey) comboViewer.findElement());
			}

			comboViewer.getCombo().setSelection(caretPosition);
			comboViewer.getCombo().addModifyListener(mainKeyModifyListener);
		}
	}

	/**
	 * Hides the group and walks the levels, stopping at the first combo with no recognised
	 * element. At the first custom level it loads that level's keys into the range selector and
	 * shows the group again; deeper levels are not visited.
	 */
	private void updateSubSelectionsControl() {
		rangeSelector.removeModifyListener(subKeysModifyListener);

		subKeysGroup.setVisible(false);

		Profile subprof = profile;
		List<ExecKey> keyPath = new ArrayList<ExecKey>();
		for (Class<? extends ExecKey> keyType : segment) {
			RichComboViewer comboViewer = mainKeycomboViewers.get(keyType);

			ExecKey execKey = (ExecKey) comboViewer.findElement();
			if (execKey == null) {
				break;
			}
			if (ExecKeySelection.CUSTOM_SELECTION.equals(execKey)) {
				/* custom selection for sub keys */
				List<? extends ExecKey> keyList = execKeySelection.getSubKeys().get(keyPath);
				List<? extends ExecKey> allList = subprof.getKeys(keyType);

				// The first visit for this path, or a stored list that no typed id matched, selects
				// all keys and stores a copy of that list.
				if (keyList == null || keyList.isEmpty()) {
					keyList = allList;
					execKeySelection.getSubKeys().put(keyPath, new ArrayList<ExecKey>(keyList));
				}

				List<? extends ExecKey> ordList = Ordering.natural().sortedCopy(keyList);

				// Bounds come from the first and last keys of the level. The range comes from the
				// smallest and largest chosen ids after a natural sort: chosen ids 7, 2, 5 give
				// the range 2 to 7.
				rangeSelector.setMinimum(allList.get(0).getId());
				rangeSelector.setMaximum(allList.get(allList.size() - 1).getId());
				rangeSelector.setRangeValue(ordList.get(0).getId(), ordList.get(ordList.size() - 1).getId());
				rangeSelector.setStrideValue(1);

				// The input values keep the stored order of the list, not the sorted order used
				// for the range.
				rangeSelector.setInputValues(Lists.transform(keyList, new Function<ExecKey, Integer>() {
					@Override
					public Integer apply(ExecKey execKey) {
						return execKey.getId();
					}
				}));

				subKeysGroup.setVisible(true);
				break;
			} else {
				/* prepare for sub keys control if applicable */
				keyPath.add(execKey);
				subprof = subprof.select(execKey);
			}
		}

		// Reattached only after all setters have run, so loading values does not overwrite the
		// stored sub keys.
		rangeSelector.addModifyListener(subKeysModifyListener);
	}
}
