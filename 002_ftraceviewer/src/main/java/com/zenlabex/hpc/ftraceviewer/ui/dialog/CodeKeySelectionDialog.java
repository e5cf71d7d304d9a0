/*
 * Lets the user edit a working copy of a ProfileSelection by choosing one main code key in a combo
 * and checking sub keys in a table. Helper rows can sort the table by a metric, check keys by how
 * they were executed, or check the top keys by a count or a ratio of a metric. Each widget
 * listener changes codeKeySelection, or asks profileSelection to sort or pick, and then fires
 * "mainKey" or "subKeys" on a private PropertyChangeSupport. The listeners registered at the end
 * of initBehaiviors redraw the combo or the table from that model. The DialogOption set decides
 * which groups and rows are shown, and callers read the edited copy back through
 * getProfileSelection.
 */
package com.zenlabex.hpc.ftraceviewer.ui.dialog;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftraceviewer.global.Global;
import com.zenlabex.hpc.ftraceviewer.ui.selection.CodeKeySelection;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ExecKeySelection;
import com.zenlabex.hpc.ftraceviewer.ui.selection.PerfKeySelection;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichCheckboxTableViewer;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichComboViewer;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class CodeKeySelectionDialog extends RichDialog {
	
	/**
	 * Internal event channel between widget listeners and the view refreshers; only this class
	 * registers listeners on it. Every fire passes null as the old value, which makes
	 * PropertyChangeSupport deliver the event even when the new value equals the previous one.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Read in createDialogArea to hide rows, and in the "subKeys" refresher to decide how the OK
	 * button is enabled.
	 */
	private Set<DialogOption> options;
	
	/**
	 * Returns the working copy built in the constructor, not the object the caller passed in.
	 */
	public ProfileSelection getProfileSelection() {
		return profileSelection;
	}

	/**
	 * Set in the constructor to a ProfileSelection built from the argument; the three selections
	 * below are fetched from it once and reused by every listener.
	 */
	private ProfileSelection profileSelection;
	private CodeKeySelection codeKeySelection;
	private PerfKeySelection perfKeySelection;
	private ExecKeySelection execKeySelection;

	private Combo mainKeyCombo;
	private RichComboViewer mainKeyComboViewer;
	private Table subKeysTable;
	private CheckboxTableViewer subKeysTableViewer;
	private Group mainKeyGroup;
	private Group subKeysGroup;
	private Composite sortByPerfComposite;
	private Label sortByPerfLabel;
	private Combo sortKeyCombo;
	private RichComboViewer sortKeyComboViewer;
	private Button reverseButton;
	private Composite selectKindComposite;
	private Combo kindKeyCombo;
	private RichComboViewer kindKeyComboViewer;
	private Label selectKindLabel;
	private Composite selectTopCountComposite;
	private Label selectTopCountLabel;
	private Spinner countSpinner;
	private Label countLabel;
	private Combo topCountKeyCombo;
	private RichComboViewer topCountKeyComboViewer;
	private Composite selectTopRatioComposite;
	private Label selectTopRatioLabel;
	private Spinner ratioSpinner;
	private Label ratioLabel;
	private Combo topRatioKeyCombo;
	private RichComboViewer topRatioKeyComboViewer;
	

	public CodeKeySelectionDialog(Shell parentShell, ProfileSelection profileSelection, Set<DialogOption> options) {
		super(parentShell);
		// Builds a new ProfileSelection from the argument so that the dialog's edits go to the
		// object returned by getProfileSelection.
		this.profileSelection = new ProfileSelection(profileSelection);
		// EnumSet.copyOf accepts an empty EnumSet but throws IllegalArgumentException for an empty
		// collection of any other type.
		this.options = EnumSet.copyOf(options);
		codeKeySelection = this.profileSelection.getCodeKeySelection();
		perfKeySelection = this.profileSelection.getPerfKeySelection();
		execKeySelection = this.profileSelection.getExecKeySelection();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Function Selection");
	}

	@SuppressWarnings("unused")
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite container = (Composite) super.createDialogArea(parent);
		{
			container.setLayout(new GridLayout(1, false));
		}
		
		{
			mainKeyGroup = new Group(container, SWT.NONE);
			// The "Main " prefix is stripped later if the sub-key group is hidden, leaving only
			// the key type's display name.
			mainKeyGroup.setText( "Main " + Global.GLOBAL.getString(CodeKey.class));
			mainKeyGroup.setLayout(new GridLayout(1, false));
			mainKeyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			
			mainKeyComboViewer = new RichComboViewer(mainKeyGroup, SWT.NONE);
			mainKeyCombo = mainKeyComboViewer.getCombo();
			mainKeyCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
		{
			subKeysGroup = new Group(container, SWT.NONE);
			subKeysGroup.setText("Sub " + Global.GLOBAL.getString(CodeKey.class) + "s");
			GridLayout gl_subKeysGroup = new GridLayout(1, false);
			subKeysGroup.setLayout(gl_subKeysGroup);
			subKeysGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			
			// Checkbox table whose check marks come from the check-state provider set in
			// initBehaiviors.
			subKeysTableViewer = RichCheckboxTableViewer.create(subKeysGroup, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
			subKeysTable = subKeysTableViewer.getTable();
			subKeysTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			
			sortByPerfComposite = new Composite(subKeysGroup, SWT.NONE);
			sortByPerfComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Three columns: the label takes the spare width, then the Reverse checkbox, then the
			// right-aligned metric combo.
			GridLayout gl_sortPerfComposite = new GridLayout(3, false);
			gl_sortPerfComposite.marginHeight = 0;
			gl_sortPerfComposite.marginWidth = 0;
			sortByPerfComposite.setLayout(gl_sortPerfComposite);
			{
				sortByPerfLabel = new Label(sortByPerfComposite, SWT.NONE);
				sortByPerfLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				sortByPerfLabel.setText("Sort by metric");
			}
			{
				reverseButton = new Button(sortByPerfComposite, SWT.CHECK);
				reverseButton.setText("Reverse");
			}
			{
				sortKeyComboViewer = new RichComboViewer(sortByPerfComposite, SWT.NONE);
				sortKeyCombo = sortKeyComboViewer.getCombo();
				sortKeyCombo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			}
			
			selectKindComposite = new Composite(subKeysGroup, SWT.NONE);
			selectKindComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Two columns: the "Select" label fills the row and the kind combo sits at the right.
			GridLayout gl_selectKindComposite = new GridLayout(2, false);
			gl_selectKindComposite.marginHeight = 0;
			gl_selectKindComposite.marginWidth = 0;
			selectKindComposite.setLayout(gl_selectKindComposite);
			{
				selectKindLabel = new Label(selectKindComposite, SWT.NONE);
				selectKindLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				selectKindLabel.setBounds(0, 0, 61, 15);
				selectKindLabel.setText("Select");
			}
			{
				kindKeyComboViewer = new RichComboViewer(selectKindComposite, SWT.NONE);
				kindKeyCombo = kindKeyComboViewer.getCombo();
				kindKeyCombo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			}
			
			selectTopCountComposite = new Composite(subKeysGroup, SWT.NONE);
			// Four columns: the label, "Count", the spinner and the metric combo; the ratio row
			// below uses the same arrangement.
			GridLayout gl_selectTopCountComposite = new GridLayout(4, false);
			gl_selectTopCountComposite.marginHeight = 0;
			gl_selectTopCountComposite.marginWidth = 0;
			selectTopCountComposite.setLayout(gl_selectTopCountComposite);
			selectTopCountComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			{
				selectTopCountLabel = new Label(selectTopCountComposite, SWT.NONE);
				selectTopCountLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				selectTopCountLabel.setText("Select top of metric");
			}
			{
				countLabel = new Label(selectTopCountComposite, SWT.NONE);
				countLabel.setText("Count");
			}
			{
				countSpinner = new Spinner(selectTopCountComposite, SWT.BORDER);
				GridData gd_countSpinner = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
				// Narrow fixed width hint, since the spinner holds a small whole number.
				gd_countSpinner.widthHint = 32;
				countSpinner.setLayoutData(gd_countSpinner);
			}
			{
				topCountKeyComboViewer = new RichComboViewer(selectTopCountComposite, SWT.NONE);
				topCountKeyCombo = topCountKeyComboViewer.getCombo();
				topCountKeyCombo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			}
			
			selectTopRatioComposite = new Composite(subKeysGroup, SWT.NONE);
			GridLayout gl_selectTopRatioComposite = new GridLayout(4, false);
			gl_selectTopRatioComposite.marginHeight = 0;
			gl_selectTopRatioComposite.marginWidth = 0;
			selectTopRatioComposite.setLayout(gl_selectTopRatioComposite);
			selectTopRatioComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			{
				selectTopRatioLabel = new Label(selectTopRatioComposite, SWT.NONE);
				selectTopRatioLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				selectTopRatioLabel.setText("Select top of metric");
			}
			{
				ratioLabel = new Label(selectTopRatioComposite, SWT.NONE);
				ratioLabel.setText("Ratio");
			}
			{
				ratioSpinner = new Spinner(selectTopRatioComposite, SWT.BORDER);
				GridData gd_ratioSpinner = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
				gd_ratioSpinner.widthHint = 32;
				ratioSpinner.setLayoutData(gd_ratioSpinner);
			}
			{
				topRatioKeyComboViewer = new RichComboViewer(selectTopRatioComposite, SWT.NONE);
				topRatioKeyCombo = topRatioKeyComboViewer.getCombo();
				topRatioKeyCombo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			}
		}
		// Must run after every widget above exists, because it attaches providers and listeners to
		// them and fires the first refresh events.
		initBehaiviors();
		
		// A hidden row is both made invisible and excluded, so GridLayout gives it no space rather
		// than leaving a blank gap.
		if (!options.contains(DialogOption.MAIN)) {
			mainKeyGroup.setVisible(false);
			((GridData)mainKeyGroup.getLayoutData()).exclude = true;
			// Without a main-key group the sub group stands alone, so a title "Sub <name>s"
			// becomes "<name>s".
			subKeysGroup.setText(subKeysGroup.getText().replaceFirst("Sub ", ""));
		}

		if (!options.contains(DialogOption.SUBS)) {
			subKeysGroup.setVisible(false);
			((GridData)subKeysGroup.getLayoutData()).exclude = true;
			// Likewise, without the sub-key group the title "Main <name>" becomes "<name>".
			mainKeyGroup.setText(mainKeyGroup.getText().replaceFirst("Main ", ""));
		}
		
		if (!options.contains(DialogOption.SORT)) {
			sortByPerfComposite.setVisible(false);
			((GridData)sortByPerfComposite.getLayoutData()).exclude = true;
		}
		
		if (!options.contains(DialogOption.KIND)) {
			selectKindComposite.setVisible(false);
			((GridData)selectKindComposite.getLayoutData()).exclude = true;
		}
		
		if (!options.contains(DialogOption.TOPCOUNT)) {
			selectTopCountComposite.setVisible(false);
			((GridData)selectTopCountComposite.getLayoutData()).exclude = true;
		}

		if (!options.contains(DialogOption.TOPRATIO)) {
			selectTopRatioComposite.setVisible(false);
			((GridData)selectTopRatioComposite.getLayoutData()).exclude = true;
		}

		return container;
	}
	
	private void initBehaiviors() {
		// Shared by the main combo and the sub-key table; it assumes every element is a CodeKey.
		LabelProvider labelProvider = new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((CodeKey)element).getName();
			}
		};
		mainKeyComboViewer.setLabelProvider(labelProvider);
		subKeysTableViewer.setLabelProvider(labelProvider);
		
		mainKeyCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Runs on every text change. A resolved element becomes the main key, and the OK
				// button is enabled only while the combo resolves to an element.
				Object element = mainKeyComboViewer.findElement();
				if (element != null) {
					codeKeySelection.setMainKey((CodeKey)element);
					propertyChangeSupport.firePropertyChange("mainKey",
							null, codeKeySelection.getMainKey());
				}
				// JFace creates the button bar after the dialog area, so during the initial events
				// fired from initBehaiviors getButton returns null; hence the check.
				Button button = getButton(IDialogConstants.OK_ID);
				if (button != null) button.setEnabled(element != null);
			}
		});
		
		subKeysTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stores the row's current check mark in the selStat map and refreshes the table.
				// The check-state listener below performs the same update.
				TableItem item = (TableItem)e.item;
				codeKeySelection.getSelStat()
								.put((CodeKey)item.getData(), item.getChecked());
				propertyChangeSupport.firePropertyChange("subKeys",
						null, codeKeySelection.getSubKeys());
			}
		});
		
		LabelProvider perfKeyLabelProvider = new LabelProvider() {
			@Override
			public String getText(Object element) {
				return Global.GLOBAL.getString(element);
			}
		};
		sortKeyComboViewer.setLabelProvider(perfKeyLabelProvider);
		topCountKeyComboViewer.setLabelProvider(perfKeyLabelProvider);
		topRatioKeyComboViewer.setLabelProvider(perfKeyLabelProvider);

		// Sort choices are the natural order of the metric keys, with PROC_NAME put first. Guava's
		// sortedCopy returns a mutable list, so the insert works.
		List<PerfKey> sortItems = Ordering.natural().sortedCopy(perfKeySelection.getSubKeys());
		sortItems.add(0, PerfKey.PROC_NAME);
		sortKeyComboViewer.setInput(sortItems);
		sortKeyCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				Object element = sortKeyComboViewer.findElement();
				if (element != null) {
					// Reads the Reverse checkbox on each change, so sorting always combines the
					// chosen metric with the current direction.
					boolean reversed = reverseButton.getSelection();
					profileSelection.sortCodeByPerf((PerfKey)element, reversed);
					propertyChangeSupport.firePropertyChange("subKeys",
							null, codeKeySelection.getSubKeys());
				}
			}
		});
		reverseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Replays a Modify event on the sort combo, so toggling Reverse re-sorts by the
				// metric already chosen.
				sortKeyCombo.notifyListeners(SWT.Modify, null);
			}
		});
		
		// Thread and MPI choices appear only when the run info reports an SMP or MPI program; the
		// labels are matched again as strings in the switch below.
		List<String> kindItems = new ArrayList<String>();
		kindItems.add("All");
		kindItems.add("Executed one or more times");
		if (profileSelection.getProfile().getRuninfo().isSMPProgram()) kindItems.add("Executed by some threads");
		if (profileSelection.getProfile().getRuninfo().isMPIProgram()) kindItems.add("Executed by some MPI processes");
		kindItems.add("None");
		kindKeyComboViewer.setInput(kindItems);
		kindKeyCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				Object element = kindKeyComboViewer.findElement();
				if (element != null) {
					// Rewrites the check mark of every key in selStat from one sub-profile. For
					// example, a key with frequency 3 that ran on two TaskKeys is checked under
					// "Executed by some threads", but not if it ran on only one.
					Profile subprof = execKeySelection.select();
					for (CodeKey codeKey : codeKeySelection.getSelStat().keySet()) {
						boolean checked;
						switch ((String)element) {
						case "All":
							checked = true;
							break;
						case "Executed one or more times":
							checked = 0 < subprof.select(codeKey)
												 .calculate(PerfKey.FREQUENCY);
							break;
						case "Executed by some threads":
							checked = 0 < subprof.select(codeKey)
												 .calculate(PerfKey.FREQUENCY)
									&& 1 < subprof.select(codeKey)
									 			  .getExecKeys(TaskKey.class)
												  .size();
							break;
						case "Executed by some MPI processes":
							checked = 0 < subprof.select(codeKey)
									.calculate(PerfKey.FREQUENCY)
									&& 1 < subprof.select(codeKey)
									.getExecKeys(RankKey.class)
									.size();
							break;
						case "None":
							checked = false;
							break;
						// The label is the same on every pass, so an unknown label returns on the
						// first key before any entry changes and before any event fires.
						default:
							return;
						}
						codeKeySelection.getSelStat().put(codeKey, checked);				
					}
					propertyChangeSupport.firePropertyChange("subKeys",
							null, codeKeySelection.getSubKeys());
				}
			}
		});
		
		// Shared by the count spinner and the count metric combo, so changing either one re-picks
		// the top keys by the current count and metric.
		ModifyListener topCountModifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				Object element = topCountKeyComboViewer.findElement();
				if (element != null) {
					int count = countSpinner.getSelection();
					profileSelection.pickCodeOverTo((PerfKey)element, count);
					propertyChangeSupport.firePropertyChange("subKeys",
							null, codeKeySelection.getSubKeys());
				}
			}
		};
		// The listener is attached before the initial value 10 is set. The maximum then becomes
		// the number of sub keys.
		countSpinner.addModifyListener(topCountModifyListener);
		countSpinner.setSelection(10);
		countSpinner.setMaximum(codeKeySelection.getSubKeys().size());
		// Same choices as the sort combo: the natural order of the metric keys with PROC_NAME
		// first.
		List<PerfKey> topCountItems = Ordering.natural().sortedCopy(perfKeySelection.getSubKeys());
		topCountItems.add(0, PerfKey.PROC_NAME);
		topCountKeyComboViewer.setInput(topCountItems);
		topCountKeyCombo.addModifyListener(topCountModifyListener);
		
		ModifyListener topRatioModifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				Object element = topRatioKeyComboViewer.findElement();
				if (element != null) {
					// The spinner holds a percentage, so its default 80 becomes a ratio of 0.8 and
					// its maximum 100 becomes 1.0.
					double ratio = ratioSpinner.getSelection()/100d;
					profileSelection.pickCodeOverTo((PerfKey)element, ratio);
					propertyChangeSupport.firePropertyChange("subKeys",
							null, codeKeySelection.getSubKeys());
				}
			}
		};
		ratioSpinner.addModifyListener(topRatioModifyListener);
		ratioSpinner.setSelection(80);
		ratioSpinner.setMaximum(100);
		List<PerfKey> topRatioItems = Ordering.natural().sortedCopy(perfKeySelection.getSubKeys());
		// Iterates over a copy so that removing non-stackable metrics does not disturb the loop.
		// Only stackable metrics are offered for a ratio, and PROC_NAME is not added.
		for (PerfKey perfKey : Lists.newArrayList(topRatioItems))
			if (!perfKey.isStackable()) topRatioItems.remove(perfKey);
		topRatioKeyComboViewer.setInput(topRatioItems);
		topRatioKeyCombo.addModifyListener(topRatioModifyListener);
		
		// Connect data binding
		propertyChangeSupport.addPropertyChangeListener("mainKey", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				mainKeyComboViewer.select(codeKeySelection.getMainKey());
			}
		});
		
		// Reloads the table from the model. When the main group is hidden, OK depends on the
		// checks instead, and is enabled only if at least one selStat entry is true.
		propertyChangeSupport.addPropertyChangeListener("subKeys", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				subKeysTableViewer.setInput(codeKeySelection.getSubKeys());
				if (!options.contains(DialogOption.MAIN)) {
					Button button = getButton(IDialogConstants.OK_ID);
					if (button != null) button.setEnabled(codeKeySelection.getSelStat().values().contains(true));
				}
			}
		});

		subKeysTableViewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
			@Override
			public boolean isChecked(Object element) {
				// Check marks are read from selStat, so every reload of the table reflects the
				// model rather than earlier widget state.
				return codeKeySelection.getSelStat().get(element);
			}
		});
		
		subKeysTableViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Handles check toggles reported by the viewer, storing them in selStat and
				// refreshing like the table's selection listener.
				codeKeySelection.getSelStat()
								.put((CodeKey)event.getElement(), event.getChecked());
				propertyChangeSupport.firePropertyChange("subKeys",
						null, codeKeySelection.getSubKeys());
			}
		});
		
		// Initial input
		mainKeyComboViewer.setInput(Ordering.natural().sortedCopy(codeKeySelection.getSubKeys()));
		// The main combo now holds the sub keys in natural order. These two fires select the
		// stored main key and fill the table, and they run before the OK button exists.
		propertyChangeSupport.firePropertyChange("mainKey",
				null, codeKeySelection.getMainKey());
		propertyChangeSupport.firePropertyChange("subKeys",
				null, codeKeySelection.getSubKeys());
	}
}
