/*
 * Checks FileUtils' handling of trace folders: which file names it picks, how it refuses a folder
 * with both kinds of file or a path that is no folder, and how a title is shortened from a list of
 * paths. Each case builds its own temporary folder of empty files.
 */
package com.zenlabex.hpc.ftraceviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File folder(String... names) throws IOException {
		File dir = tmp.newFolder();
		for (String name : names) {
			new File(dir, name).createNewFile();
		}
		return dir;
	}

	@Test
	public void picksEitherTheSingleFileOrTheNumberedFiles() throws IOException {
		File smp = folder("ftrace.out", "ftrace.out.bak", "other");
		// A single ftrace.out is picked alone; similar names such as ftrace.out.bak are ignored.
		assertEquals(Arrays.asList("ftrace.out"), FileUtils.getFtraceFileNames(smp.getPath()));

		File mpi = folder("ftrace.out.0.1", "ftrace.out.0.0", "ftrace.out.0", "ftrace.out.1.x");
		// Numbered names need two numeric parts, so ftrace.out.0 and ftrace.out.1.x are skipped;
		// order isn't checked, hence the sets.
		assertEquals(new TreeSet<>(Arrays.asList("ftrace.out.0.0", "ftrace.out.0.1")),
				new TreeSet<>(FileUtils.getFtraceFileNames(mpi.getPath())));

		assertEquals(Collections.emptyList(), FileUtils.getFtraceFileNames(folder("x").getPath()));

		try {
			FileUtils.getFtraceFileNames(folder("ftrace.out", "ftrace.out.0.0").getPath());
			fail("a folder with both kinds of file is refused");
		} catch (IOException e) {
			assertEquals("can't read ftrace.out and ftrace.out.n.m at same time", e.getMessage());
		}

		// a path that is no folder is refused the same way
		for (File notAFolder : new File[] { tmp.newFile(), new File(smp, "missing") }) {
			try {
				FileUtils.getFtraceFileNames(notAFolder.getPath());
				fail("not a folder: " + notAFolder);
			} catch (IOException e) {
				assertEquals("can't read directory: " + notAFolder.getPath(), e.getMessage());
			}
		}
	}

	@Test
	public void titleAbbreviatesTheFilesToFirstPathAndLastName() throws IOException {
		File dir = folder();
		// Paths come back canonical, so the trailing "/." is gone.
		assertEquals(Arrays.asList(new File(dir, "ftrace.out.0.0").getCanonicalPath()),
				FileUtils.getFilePaths(dir.getPath() + "/.", Arrays.asList("ftrace.out.0.0")));
		assertEquals("/d/ftrace.out", FileUtils.getFileAbbr(Arrays.asList("/d/ftrace.out")));
		// Several files shorten to the first full path, a tilde and the last file's name; files in
		// between are dropped.
		assertEquals("/d/ftrace.out.0.0~ftrace.out.0.3",
				FileUtils.getFileAbbr(Arrays.asList("/d/ftrace.out.0.0", "/d/ftrace.out.0.1", "/d/ftrace.out.0.3")));
	}
}
