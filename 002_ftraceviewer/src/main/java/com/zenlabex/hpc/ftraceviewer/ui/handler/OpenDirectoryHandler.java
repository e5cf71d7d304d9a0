/*
 * Lets the user pick a directory, reads the trace files that FileUtils.getFtraceFileNames finds
 * there into one Profile with TflowReader, and makes it the application's current profile. On
 * success the profile is stored in Activator, FvPropertyTester re-evaluates, the window is
 * retitled and the default perspective opens. If reading fails, an error dialog is shown and the
 * previous profile stays in place.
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
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Open directory action. 
 */
public class OpenDirectoryHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
        DirectoryDialog dialog = new DirectoryDialog(shell);
        // A null result means the dialog was cancelled, so nothing is read and the current profile
        // is kept.
        if (dialog.open() == null) {
            return null;
        }
        // After a successful open the filter path holds the chosen directory, which serves both as
        // the base of the file paths and as the window title.
        String dirPath = dialog.getFilterPath();
        List<String> filePaths;
        Profile profile;
        try {
            List<String> fileNames = FileUtils.getFtraceFileNames(dirPath);
            filePaths = FileUtils.getFilePaths(dirPath, fileNames);
            profile = new TflowReader().read(filePaths);
        } catch (IOException | TflowException e) {
            MessageDialog.openError(shell, "Error", "Can not open analysis information file.");
            return null;
        }
        Activator.getDefault().setProfile(profile);
        // This runs after setProfile so that any re-evaluated test sees the new profile.
        FvPropertyTester.reevaluate();
        String productName = Platform.getProduct().getName();
        // For example, a directory /data/run holding 4 trace files gives "/data/run (4 files) - "
        // followed by the product name.
        shell.setText(String.format("%s (%d files) - %s", dirPath, filePaths.size(), productName));
        new OpenDefaultPerspectiveAction().run();
        return null;
    }
}
