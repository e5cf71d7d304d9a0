/*
 * Lets the user pick one main performance metric from a combo and tick sub-metrics in a checkbox
 * table, editing the PerfKeySelection held by a copy of the given ProfileSelection, which
 * getProfileSelection hands back. Option sets are read while the dialog area is built: the set
 * under the null key decides which of the two groups are shown, and the set under
 * DialogOption.MAIN can restrict the combo to stackable or rank-stackable keys. Widgets and model
 * are linked through a private PropertyChangeSupport: firing "mainKey" or "subKeys" makes
 * listeners push the model into the combo or table, while combo edits and check toggles write back
 * into the selection. setOptions therefore has to be called before the dialog opens.
 */
package com.zenlabex.hpc.ftraceviewer.ui.dialog;

import com.google.common.collect.Ordering;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.util.struct.FtraceUtil;
import com.zenlabex.hpc.ftraceviewer.global.Global;
import com.zenlabex.hpc.ftraceviewer.ui.selection.PerfKeySelection;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichCheckboxTableViewer;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichComboViewer;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class PerfKeySelectionDialog extends RichDialog {
    /**
     * Private event hub between the selection model and the widgets; only this dialog fires or
     * listens on it, using the property names "mainKey" and "subKeys".
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
            this);

    private Profile profile;

    /**
     * Option sets keyed by what they apply to: the null key holds the defaults that choose the
     * visible groups, and the DialogOption.MAIN key can hold STACK or STACK_RANK to filter the
     * combo.
     */
    private Map<Object, Set<DialogOption>> options;

    private ProfileSelection profileSelection;

    private PerfKeySelection perfKeySelection;

    private Combo mainKeyCombo;

    private RichComboViewer mainKeyComboViewer;

    private Table subKeysSelectionsTable;

    private CheckboxTableViewer subKeysTableViewer;

    private Group mainKeyGroup;

    private Group subKeysGroup;

    /**
     * The selection is wrapped in a new ProfileSelection, so edits land in that copy's
     * PerfKeySelection and not in the argument object. EnumSet.copyOf throws
     * IllegalArgumentException when argOptions is empty and not itself an EnumSet, so at least one
     * option is needed in that case.
     */
    public PerfKeySelectionDialog(Shell parentShell, ProfileSelection argSelection, Set<DialogOption> argOptions) {
        super(parentShell);
        this.profileSelection = new ProfileSelection(argSelection);
        this.profile = profileSelection.getProfile();
        this.options = new HashMap<>();
        this.options.put(null, EnumSet.copyOf(argOptions));
        this.perfKeySelection = profileSelection.getPerfKeySelection();
    }

    /**
     * @return the profileSelection
     */
    public ProfileSelection getProfileSelection() {
        return profileSelection;
    }

    /**
     * Set options to the given Key.
     *
     * @param argKey
     *            Use null to set default options
     */
    public void setOptions(Object argKey, Set<DialogOption> argOptions) {
        // Replaces any earlier set for the key and stores the set as given, without copying it.
        // Options are read only while the dialog area is built, so calls made after that change
        // nothing on screen.
        options.put(argKey, argOptions);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Metric Selection");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        container.setLayout(new GridLayout(1, false));

        mainKeyGroup = new Group(container, SWT.NONE);
        mainKeyGroup.setText("Main "
                + Global.GLOBAL.getString(PerfKey.class));
        mainKeyGroup.setLayout(new GridLayout(1, false));
        mainKeyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1));

        mainKeyComboViewer = new RichComboViewer(mainKeyGroup, SWT.NONE);
        mainKeyCombo = mainKeyComboViewer.getCombo();
        mainKeyCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false, 1, 1));

        subKeysGroup = new Group(container, SWT.NONE);
        subKeysGroup.setText("Sub "
                + Global.GLOBAL.getString(PerfKey.class) + "s");

        subKeysGroup.setLayout(new GridLayout(1, false));
        subKeysGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
                1, 1));
        subKeysTableViewer = RichCheckboxTableViewer.create(subKeysGroup,
                SWT.BORDER | SWT.V_SCROLL | SWT.CHECK | SWT.MULTI);
        subKeysSelectionsTable = subKeysTableViewer.getTable();
        subKeysSelectionsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                true, true, 1, 1));

        // Listeners and the initial events are wired before any group is hidden, so a hidden combo
        // or table is still filled and still writes to the selection.
        initBehaiviors();

        /**
         * Initialize with options
         */
        if (!options.get(null).contains(DialogOption.MAIN)) {
            // Hiding alone would leave an empty gap; setting exclude to true also drops the group
            // from the GridLayout. The remaining group loses its prefix, e.g. "Sub Xs" becomes
            // "Xs" when the PerfKey label is "X".
            mainKeyGroup.setVisible(false);
            ((GridData) mainKeyGroup.getLayoutData()).exclude = true;
            subKeysGroup.setText(subKeysGroup.getText().replaceFirst("Sub ", ""));
        }
        // Mirror of the case above for the sub-key table; when MAIN and SUBS are both absent, both
        // groups are excluded and the dialog area is empty.
        if (!options.get(null).contains(DialogOption.SUBS)) {
            subKeysGroup.setVisible(false);
            ((GridData) subKeysGroup.getLayoutData()).exclude = true;
            mainKeyGroup.setText(mainKeyGroup.getText().replaceFirst("Main ",
                    ""));
        }

        return container;
    }

    /**
     * Order matters here: label providers, filters, listeners and the check-state provider are all
     * installed before the inputs are set and the two initial events fired, so the first fill
     * already uses them.
     */
    private void initBehaiviors() {
        final LabelProvider labelProvider = new LabelProvider() {
            @Override
            public String getText(Object argElement) {
                return Global.GLOBAL.getString(argElement);
            }
        };
        mainKeyComboViewer.setLabelProvider(labelProvider);
        subKeysTableViewer.setLabelProvider(labelProvider);

        mainKeyComboViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object argElement) {
                return Global.GLOBAL.getString(argElement);
            }
        });
        // Filters use the set stored under the DialogOption.MAIN key, not the defaults; because of
        // the else-if, STACK wins over STACK_RANK when both are present.
        if (options.containsKey(DialogOption.MAIN)) {
            if (options.get(DialogOption.MAIN).contains(DialogOption.STACK)) {
                mainKeyComboViewer.addFilter(new ViewerFilter() {
                    @Override
                    public boolean select(Viewer argViewer,
                            Object argParentElement, Object argElement) {
                        return PerfKey.class.cast(argElement).isStackable();
                    }
                });
            } else if (options.get(DialogOption.MAIN).contains(
                    DialogOption.STACK_RANK)) {
                mainKeyComboViewer.addFilter(new ViewerFilter() {
                    @Override
                    public boolean select(Viewer argViewer,
                            Object argParentElement, Object argElement) {
                        // Stackable keys always pass. Rank-stackable keys pass only at DETAIL2
                        // or higher, or when the run is not an SMP program.
                        if (PerfKey.class.cast(argElement).isStackable()) {
                            return true;
                        } else if (PerfKey.class.cast(argElement).isRankStackable()
                                && ((FtraceUtil.getDetail() >= FtraceUtil.DETAIL2) || !profile
                                        .getRuninfo().isSMPProgram())) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
        }
        // Each text change resolves the combo text to an element; a null result, meaning the text
        // matches no key, leaves the main key unchanged but disables OK.
        mainKeyCombo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                Object selected = mainKeyComboViewer.findElement();
                if (selected != null) {
                    perfKeySelection.setMainKey((PerfKey) selected);
                    // With null as the old value PropertyChangeSupport fires even if the key is
                    // unchanged, so the "mainKey" listener always re-selects it in the combo.
                    propertyChangeSupport.firePropertyChange("mainKey", null,
                            perfKeySelection.getMainKey());
                }
                // getButton returns null until JFace builds the button bar, which happens after
                // createDialogArea, so a modify event during setup must skip the enable step.
                Button update = getButton(IDialogConstants.OK_ID);
                if (update != null) {
                    update.setEnabled(selected != null);
                }
            }
        });

        subKeysTableViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object argElement) {
                return Global.GLOBAL.getString(argElement);
            }
        });
        // In an SWT.CHECK table a toggle arrives as a selection event on the item; its checked
        // state is stored in getSelStat under the item's PerfKey, the same map the check-state
        // listener below writes to.
        subKeysSelectionsTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TableItem tableItem = (TableItem) e.item;
                perfKeySelection.getSelStat().put(
                        (PerfKey) tableItem.getData(), tableItem.getChecked());
            }
        });

        propertyChangeSupport.addPropertyChangeListener("mainKey",
                new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent e) {
                        // Runs for the initial event and for every combo edit, keeping the combo
                        // on the model's main key.
                        mainKeyComboViewer.select(perfKeySelection.getMainKey());
                    }
                });
        propertyChangeSupport.addPropertyChangeListener("subKeys",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent e) {
                        // Resetting the input rebuilds the rows, and the check-state provider then
                        // sets each box from getSelStat.
                        subKeysTableViewer.setInput(perfKeySelection
                                .getSubKeys());
                    }
                });

        subKeysTableViewer.setCheckStateProvider(new ICheckStateProvider() {

            @Override
            public boolean isGrayed(Object element) {
                return false;
            }

            @Override
            public boolean isChecked(Object element) {
                // Unboxing the Boolean from getSelStat throws NullPointerException for a key with
                // no entry, so every sub-key needs a stored state before the table input is set.
                return perfKeySelection.getSelStat().get(element);
            }
        });

        subKeysTableViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                perfKeySelection.getSelStat().put((PerfKey) event.getElement(),
                        event.getChecked());
            }
        });

        // Main-key candidates are the sub-keys in natural PerfKey order; sortedCopy builds a new
        // list, so the model's own list keeps its order.
        Ordering<PerfKey> ordering = Ordering.natural();
        mainKeyComboViewer.setInput(ordering.sortedCopy(perfKeySelection
                .getSubKeys()));
        // These two events do the first fill: the combo selects the current main key and the table
        // receives the sub-key list. Both rely on the listeners registered above and on the combo
        // input just set.
        propertyChangeSupport.firePropertyChange("mainKey", null,
                perfKeySelection.getMainKey());
        propertyChangeSupport.firePropertyChange("subKeys", null,
                perfKeySelection.getSubKeys());
    }
}
