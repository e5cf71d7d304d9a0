/*
 * Lets the user choose how the profile tree table nests its rows, as one of the
 * ProfileTreeTableView model constants, through radio buttons spread over a function group and a
 * user-region group. Each button is mapped to its constant; clicking one clears every button,
 * checks the clicked one and stores its constant, which getTrModel returns. A group appears only
 * when the profile has function keys or user-region keys respectively.
 */
package com.zenlabex.hpc.ftraceviewer.ui.dialog;

import com.zenlabex.hpc.ftrace.profile.FuncKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.UregKey;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichDialog;
import com.zenlabex.hpc.ftraceviewer.ui.view.table.ProfileTreeTableView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class TrModelSelectionDialog extends RichDialog {

    /**
     * The initial value is replaced by the constructor argument; afterwards it changes only
     * through a radio click.
     */
    private int trModel = ProfileTreeTableView.MODEL_FUNC_MPI_TASK;

    private Profile profile;

    public TrModelSelectionDialog(Shell argParentShell, Profile argProfile,
            int argTrModel) {
        super(argParentShell);
        this.profile = argProfile;
        this.trModel = argTrModel;
    }

    /**
     * 
     * @return zero-origin
     */
    public int getTrModel() {
        return trModel;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Table Setting");
    }

    @Override
    protected Control createDialogArea(Composite argParent) {
        Composite container = (Composite) super.createDialogArea(argParent);
        container.setLayout(new FillLayout(SWT.HORIZONTAL));

        ScrolledComposite scrolledComposite = new ScrolledComposite(container,
                SWT.BORDER | SWT.V_SCROLL);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        Composite composite = new Composite(scrolledComposite, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));

        List<FuncKey> funcKeys = profile.getFuncKeys();
        List<UregKey> uregKeys = profile.getUregKeys();

        // Maps each radio button to the model constant it stands for; the selection logic below
        // reads both the button set and the constants from this map.
        Map<Button, Integer> buttons = new HashMap<Button, Integer>();

        if (funcKeys.size() > 0) {

            Group funcKeyGroup = new Group(composite, SWT.NONE);
            funcKeyGroup.setLayout(new GridLayout(1, false));
            funcKeyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                    false, 1, 1));
            funcKeyGroup.setText("Function Table");

            Button button0 = new Button(funcKeyGroup, SWT.RADIO);
            button0.setText("Function > MPI Process > Thread order");
            buttons.put(button0, ProfileTreeTableView.MODEL_FUNC_MPI_TASK);
            Button button1 = new Button(funcKeyGroup, SWT.RADIO);
            button1.setText("MPI Process > Function > Thread order");
            buttons.put(button1, ProfileTreeTableView.MODEL_MPI_FUNC_TASK);
            Button button2 = new Button(funcKeyGroup, SWT.RADIO);
            button2.setText("MPI Process > Thread > Function order");
            buttons.put(button2, ProfileTreeTableView.MODEL_MPI_TASK_FUNC);
        }
        if (uregKeys.size() > 0) {
            Group uregKeyGroup = new Group(composite, SWT.NONE);
            // Three columns but a single button, so the radio sits in the first column.
            uregKeyGroup.setLayout(new GridLayout(3, false));
            uregKeyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                    false, 1, 1));
            uregKeyGroup.setText("User Region Table");

            Button button3 = new Button(uregKeyGroup, SWT.RADIO);
            button3.setText("User Region > MPI Process > Thread order");
            buttons.put(button3, ProfileTreeTableView.MODEL_UREG_MPI_TASK);
        }

        // SWT makes radio buttons exclusive only among children of the same parent, and these sit
        // in two Groups, so each click clears every button in the map by hand before checking the
        // clicked one.
        for (Iterator<Button> it = buttons.keySet().iterator(); it.hasNext();) {
            Button button = it.next();
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    for (Iterator<Button> bt = buttons.keySet().iterator(); bt
                            .hasNext();) {
                        bt.next().setSelection(false);
                    }
                    Button selected = Button.class.cast(e.widget);
                    selected.setSelection(true);
                    trModel = buttons.get(selected);
                }
            });
            // The Integer is unboxed and compared with trModel. If no shown button matches, for
            // example a user-region model when the profile has no user-region keys, none is
            // checked and trModel keeps the constructor value.
            if (buttons.get(button) == trModel) {
                button.setSelection(true);
            }
        }
        // The minimum size is set after all buttons exist, so it covers the full content.
        scrolledComposite.setContent(composite);
        scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT,
                SWT.DEFAULT));

        return container;
    }

}
