/*
 * Shows one colour swatch per key, grouped into functions, user regions and performance metrics,
 * and lets the user repick each colour through a ColorDialog. The key-to-Paint map given to the
 * constructor is copied; each pick is written into that copy at once, converted from SWT to AWT
 * colour, and getSchemes returns the copy. Which groups appear depends on the CODE and PERF
 * options in the default set stored under the null key.
 */
package com.zenlabex.hpc.ftraceviewer.ui.dialog;

import com.zenlabex.hpc.ftrace.profile.FuncKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.UregKey;
import com.zenlabex.hpc.ftraceviewer.global.Global;
import com.zenlabex.hpc.ftraceviewer.ui.swt.jface.RichDialog;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jfree.swt.SWTUtils;

public class SchemesSelectionDialog extends RichDialog {

    private Profile profile;

    private Map<Object, Set<DialogOption>> options;

    /**
     * Copy of the caller's map, changed as soon as a colour is picked whether or not the dialog is
     * later confirmed; the Paint values are shared with the caller's map, since the HashMap copy
     * holds the same references.
     */
    private Map<Object, Paint> schemes;

    public SchemesSelectionDialog(Shell argParentShell, Profile argProfile,
            Map<Object, Paint> argSchemes,
            Set<DialogOption> argOptions) {
        super(argParentShell);
        this.profile = argProfile;
        this.schemes = new HashMap<>(argSchemes);
        this.options = new HashMap<>();
        // EnumSet.copyOf throws IllegalArgumentException when argOptions is empty and not itself
        // an EnumSet.
        this.options.put(null, EnumSet.copyOf(argOptions));
    }

    /**
     * @return the schemes
     */
    public Map<Object, Paint> getSchemes() {
        return schemes;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Color Selection");
    }

    @Override
    protected Control createDialogArea(Composite argParent) {
        Composite container = (Composite) super.createDialogArea(argParent);
        container.setLayout(new FillLayout(SWT.HORIZONTAL));

        // Only vertical scrolling; expanding both ways lets the content fill the view, and the
        // minimum size set at the end decides when a scrollbar appears.
        ScrolledComposite scrolledComposite = new ScrolledComposite(container,
                SWT.BORDER | SWT.V_SCROLL);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        Composite composite = new Composite(scrolledComposite, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));

        if (options.get(null).contains(DialogOption.CODE)) {
            List<FuncKey> funcKeys = new ArrayList<>();
            // Function and user-region keys come only from the schemes map, so a key without a
            // colour entry gets no row.
            for (Object argKey : schemes.keySet()) {
                if (argKey instanceof FuncKey) {
                    funcKeys.add((FuncKey) argKey);
                }
            }
            // Sorted by the ordering the profile supplies for PerfKey.PROC_NAME; an empty list
            // creates no group at all.
            funcKeys = profile.getOrdering(PerfKey.PROC_NAME).sortedCopy(funcKeys);
            if (funcKeys.size() > 0) {
                Group funcKeyGroup = new Group(composite, SWT.NONE);
                funcKeyGroup.setLayout(new GridLayout(3, false));
                funcKeyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
                        true, false, 1, 1));
                funcKeyGroup.setText("Function Color");

                for (FuncKey key : funcKeys) {
                    createEditField(funcKeyGroup, key);
                }
            }

            List<UregKey> uregKeys = new ArrayList<>();
            for (Object argKey : schemes.keySet()) {
                if (argKey instanceof UregKey) {
                    uregKeys.add((UregKey) argKey);
                }
            }
            uregKeys = profile.getOrdering(PerfKey.PROC_NAME).sortedCopy(uregKeys);
            if (uregKeys.size() > 0) {
                Group uregKeyGroup = new Group(composite, SWT.NONE);
                uregKeyGroup.setLayout(new GridLayout(3, false));
                uregKeyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
                        true, false, 1, 1));
                uregKeyGroup.setText("User Region Color");

                for (UregKey key : uregKeys) {
                    createEditField(uregKeyGroup, key);
                }
            }
        }
        if (options.get(null).contains(DialogOption.PERF)) {
            // Unlike the code groups, metric rows come from the profile's key list, so each of
            // these keys is looked up in schemes even when the map has no entry for it.
            List<PerfKey> perfKeys = profile.getPerfKeys();
            if (perfKeys.size() > 0) {
                
                Group perfKeyGroup = new Group(composite, SWT.NONE);
                perfKeyGroup.setLayout(new GridLayout(3, false));
                perfKeyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
                        true, false, 1, 1));
                perfKeyGroup.setText("Metric Color");
                
                for (PerfKey key : perfKeys) {
                    createEditField(perfKeyGroup, key);
                }
            }
        }

        // The minimum size is computed only after every group is added; computed earlier it would
        // be too small, and content past it could not be scrolled into view.
        scrolledComposite.setContent(composite);
        scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT,
                SWT.DEFAULT));

        return container;
    }

    /**
     * Adds three widgets, one per column of the group's three-column GridLayout: the key's name, a
     * swatch whose background shows the colour, and a button that opens a ColorDialog.
     */
    private void createEditField(Composite composite, final Object key) {
        Label keyLabel = new Label(composite, SWT.NONE);
        keyLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,
                1, 1));
        keyLabel.setText(Global.GLOBAL.getString(key));
        final Label valLabel = new Label(composite, SWT.SHADOW_OUT | SWT.BORDER);
        // Blank text only gives the swatch a width; the label has no other content.
        valLabel.setText("                ");
        valLabel.setBackground(SWTUtils.toSwtColor(Display.getDefault(),
                schemes.get(key)));
        Button valButton = new Button(composite, SWT.NONE);
        valButton.setText("...");
        valButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ColorDialog colorDialog = new ColorDialog(getShell(), SWT.NONE);
                // The swatch background, not the map, seeds the dialog, so a second edit starts
                // from the last pick.
                colorDialog.setRGB(valLabel.getBackground().getRGB());
                RGB rgb = colorDialog.open();
                // A null RGB means the ColorDialog was cancelled; the swatch and the map are left
                // as they were.
                if (rgb != null) {
                    Color color = new Color(
                            Display.getDefault(), colorDialog.getRGB());
                    valLabel.setBackground(color);
                    schemes.put(key, SWTUtils.toAwtColor(color));
                }
            }
        });
    }

}
