package com.zenlabex.hpc.ftraceviewer;

import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.tflow.TflowReader;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.jfree.chart.JFreeChart;

import stubs.FtraceOutWriter;

/**
 * Test helper: profiles read from files that the stand-in writer makes, and the plug-in that the
 * platform would start, holding the current profile.
 */
public class Samples {

	/** Reads the sample stubs/NAME.spec, written into dir. */
	public static Profile read(String name, File dir) throws IOException {
		return read(Files.readAllLines(Paths.get("../stubs", name + ".spec")), dir);
	}

	public static Profile read(List<String> spec, File dir) throws IOException {
		List<String> paths = new ArrayList<>();
		for (Path path : FtraceOutWriter.write(spec, dir.toPath())) {
			paths.add(path.toString());
		}
		return new TflowReader().read(paths);
	}

	public static Profile read(File dir, String... spec) throws IOException {
		return read(Arrays.asList(spec), dir);
	}

	/**
	 * Makes a new shared plug-in instance, holding the profile as the start and open handlers set
	 * it, or none for null.
	 */
	public static Activator activate(Profile profile) throws ReflectiveOperationException {
		Field plugin = Activator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		plugin.set(null, new Activator());
		if (profile != null) {
			Activator.getDefault().setProfile(profile);
		}
		return Activator.getDefault();
	}

	/**
	 * A chart view's own start on the current profile, its selection changed as its dialogs do,
	 * then its chart made, with no workbench.
	 */
	public static JFreeChart chart(Object view, Consumer<ProfileSelection> choose) throws ReflectiveOperationException {
		Method initializeProfile = view.getClass().getDeclaredMethod("initializeProfile");
		initializeProfile.setAccessible(true);
		initializeProfile.invoke(view);
		Field profileSelection = view.getClass().getDeclaredField("profileSelection");
		profileSelection.setAccessible(true);
		choose.accept((ProfileSelection) profileSelection.get(view));
		Method createChart = view.getClass().getDeclaredMethod("createChart");
		createChart.setAccessible(true);
		return (JFreeChart) createChart.invoke(view);
	}
}
