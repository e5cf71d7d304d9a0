/*
 * Reads the workbench's application arguments at early startup and, if files were named, loads
 * them as the current profile and prepares the window. Arguments after "-f" are collected as file
 * names until a detail option appears; each detail option sets the FtraceUtil mode, and the last
 * one given wins. Loading, titling and opening the perspective run later on the UI thread. Whether
 * or not files were loaded, the property tester is re-evaluated.
 */
package com.zenlabex.hpc.ftraceviewer.ui.startup;

import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.tflow.TflowException;
import com.zenlabex.hpc.ftrace.profile.tflow.TflowReader;
import com.zenlabex.hpc.ftrace.util.struct.FtraceUtil;
import com.zenlabex.hpc.ftraceviewer.Activator;
import com.zenlabex.hpc.ftraceviewer.ui.action.OpenDefaultPerspectiveAction;
import com.zenlabex.hpc.ftraceviewer.ui.property.FvPropertyTester;
import com.zenlabex.hpc.ftraceviewer.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

public class FvStartup implements IStartup {

	@Override
	public void earlyStartup() {

		List<String> fileNames = new ArrayList<>();
		boolean isFileArg = false;
		String detailOpt = "";

		for (String arg : Platform.getApplicationArgs()) {
			switch (arg) {
			// Arguments before any "-f" are never taken as file names.
			case "-f":
				isFileArg = true;
				continue;
			case "-detail":
			// "-detail" is an alias for "-detail2"; both select the DETAIL2 mode.
			case "-detail2":
				FtraceUtil.setMode("DETAIL2");
				isFileArg = false;
				detailOpt = arg;
				continue;
			case "-detail1":
				FtraceUtil.setMode("DETAIL1");
				isFileArg = false;
				detailOpt = arg;
				continue;
			case "-detail3":
				FtraceUtil.setMode("DETAIL3");
				isFileArg = false;
				detailOpt = arg;
				continue;
			case "-memory_vector_load":
				FtraceUtil.setMode("MEM_DETAIL");
				isFileArg = false;
				detailOpt = arg;
				continue;
			default:
				if (isFileArg) {
					fileNames.add(arg);
				}
				continue;
			}
		}

		if (fileNames.size() > 0) {
			final Display display = PlatformUI.getWorkbench().getDisplay();
			// The loop reassigns detailOpt, so a final copy is needed for the anonymous Runnable
			// to capture it.
			final String detailOptFinal = detailOpt;
			// earlyStartup runs off the UI thread, so shell and dialog work is queued to the
			// display.
			display.asyncExec(new Runnable() {

				@Override
				public void run() {
					// The workbench window's shell, even when another window is active now.
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

					// load analysis information files
					Profile profile;
					List<String> filePaths;
					try {
						filePaths = FileUtils.getFilePaths(null, fileNames);
						profile = new TflowReader().read(filePaths);
					} catch (IOException | TflowException e) {
						MessageDialog.openError(shell,
								"Error", "Can not open analysis information file.");
						return;
					}

					// set current profile
					Activator.getDefault().setProfile(profile);

					// adapt window title
					String fileAbbr = FileUtils.getFileAbbr(filePaths);
					String productName = Platform.getProduct().getName();
					if (!detailOptFinal.isEmpty()) {
						productName += " " + detailOptFinal;
					}
					// For example, 3 files with "-detail1" give "<abbr> (3 files) - <product>
					// -detail1".
					shell.setText(String.format("%s (%d files) - %s", fileAbbr, filePaths.size(), productName));

					// Notify property tester
					FvPropertyTester.reevaluate();

					// open default perspective
					new OpenDefaultPerspectiveAction().run();
				}
			});
		} else {
			// Re-evaluates even with no files so property tests reflect the absence of a loaded
			// profile.
			FvPropertyTester.reevaluate();
		}
	}
}
