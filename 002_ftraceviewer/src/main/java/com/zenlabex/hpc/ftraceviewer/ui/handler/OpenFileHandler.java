/*
 * Lets the user pick one or more trace files and sorts them so numbered ftrace.out.N.M names come
 * in numeric order and a plain ftrace.out comes last. It then reads them in that order into one
 * Profile with TflowReader. On success the profile is stored in Activator, FvPropertyTester
 * re-evaluates, the window title shows an abbreviation of the paths and the default perspective
 * opens. A read failure shows an error dialog and keeps the previous profile.
 */
package com.zenlabex.hpc.ftraceviewer.ui.handler;

import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.tflow.TflowException;
import com.zenlabex.hpc.ftrace.profile.tflow.TflowReader;
import com.zenlabex.hpc.ftraceviewer.Activator;
import com.zenlabex.hpc.ftraceviewer.ui.action.OpenDefaultPerspectiveAction;
import com.zenlabex.hpc.ftraceviewer.ui.property.FvPropertyTester;
import com.zenlabex.hpc.ftraceviewer.util.FileUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Open file action. 
 */
public class OpenFileHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
        // SWT.MULTI lets several files be selected in one dialog.
        FileDialog dialog = new FileDialog(shell, SWT.MULTI);
        // The patterns are offered as filter choices, the first as the default. Because "*.*"
        // allows any file, the comparator below must cope with arbitrary names.
        dialog.setFilterExtensions(new String[]{ "ftrace.out*", "ftrace.out", "ftrace.out.*.*", "*.*" });
        if (dialog.open() == null) {
            return null;
        }
        String dirPath = dialog.getFilterPath();
        // getFileNames returns bare names relative to the filter path, so the directory and the
        // names are combined later into full paths.
        List<String> fileNames = Arrays.asList(dialog.getFileNames());
        // Arrays.asList gives a fixed-size list, which Collections.sort can still reorder in
        // place.
        Collections.sort(fileNames, new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                // A plain ftrace.out sorts after every other name.
                if (name1.equals("ftrace.out")) {
                    return 1;
                }
                if (name2.equals("ftrace.out")) {
                    return -1;
                }
                // Matches names such as ftrace.out.3.12 with two decimal groups; the pattern is
                // compiled again on each comparison.
                Pattern pattern = Pattern.compile("ftrace\\.out\\.(\\d+)\\.(\\d+)");
                Matcher matcher1 = pattern.matcher(name1);
                Matcher matcher2 = pattern.matcher(name2);
                // Numbers compare as integers, so ftrace.out.0.2 precedes ftrace.out.0.10 (rank 2
                // < 10) although "0.10" < "0.2" as strings. The first group decides before the
                // second, so ftrace.out.1.0 follows ftrace.out.0.99.
                if (matcher1.matches() && matcher2.matches()) {
                    int univ1 = Integer.parseInt(matcher1.group(1));
                    int univ2 = Integer.parseInt(matcher2.group(1));
                    if (univ1 != univ2) {
                        return Integer.compare(univ1, univ2);
                    }
                    int rank1 = Integer.parseInt(matcher1.group(2));
                    int rank2 = Integer.parseInt(matcher2.group(2));
                    if (rank1 != rank2) {
                        return Integer.compare(rank1, rank2);
                    }
                }
                // Used when the two names do not both match, or match with equal numbers (for
                // example 01 and 1), giving plain string order.
                return name1.compareTo(name2);
            }
        });
        List<String> filePaths;
        Profile profile;
        try {
            filePaths = FileUtils.getFilePaths(dirPath, fileNames);
            profile = new TflowReader().read(filePaths);
        } catch (IOException | TflowException e) {
            MessageDialog.openError(shell, "Error", "Can not open analysis information file.");
            return null;
        }
        Activator.getDefault().setProfile(profile);
        FvPropertyTester.reevaluate();
        // Unlike the directory handler, the title shows FileUtils.getFileAbbr of the selected
        // paths rather than a directory.
        String fileAbbr = FileUtils.getFileAbbr(filePaths);
        String productName = Platform.getProduct().getName();
        shell.setText(String.format("%s (%d files) - %s", fileAbbr, filePaths.size(), productName));
        new OpenDefaultPerspectiveAction().run();
        return null;
    }
}
