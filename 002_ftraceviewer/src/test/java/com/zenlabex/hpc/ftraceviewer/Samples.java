package com.zenlabex.hpc.ftraceviewer;

import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.tflow.TflowReader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
}
