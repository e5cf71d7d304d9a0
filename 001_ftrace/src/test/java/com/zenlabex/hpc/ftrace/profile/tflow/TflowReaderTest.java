/*
 * Checks TflowReader on files written from short text specs. It checks the keys and counters read
 * from a sample spread over several files, and that a file over 1 MiB gives the same profile as a
 * small one. It checks that old MPI files take their universe and rank from the file name. It also
 * checks which malformed inputs raise TflowException and how the message starts; bad files are
 * made by overwriting bytes of a written file at fixed offsets.
 */
package com.zenlabex.hpc.ftrace.profile.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlabex.hpc.ftrace.profile.FuncKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftrace.profile.UnivKey;
import com.zenlabex.hpc.ftrace.profile.UregKey;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.FtraceOutWriter;

public class TflowReaderTest {

	/** Byte offsets in a file written by the stand-in writer. */
	private static final int OFFSET_NTASK = 176;
	private static final int HEADER_BYTES = 288;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call uses a new folder, so files from earlier calls in the same test never mix.
	 */
	private List<String> write(String... spec) throws IOException {
		List<String> paths = new ArrayList<>();
		for (Path path : FtraceOutWriter.write(Arrays.asList(spec), tmp.newFolder().toPath())) {
			paths.add(path.toString());
		}
		return paths;
	}

	private List<String> sample(String name) throws IOException {
		return write(Files.readAllLines(Paths.get("../stubs", name + ".spec")).toArray(new String[0]));
	}

	/**
	 * Mode "rw" keeps the file's length and the rest of its bytes; only the bytes at the offset
	 * change.
	 */
	private static void patch(String path, long offset, byte[] bytes) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			file.seek(offset);
			file.write(bytes);
		}
	}

	/**
	 * Writes the lowest byte first: 50 in 4 bytes gives 50, 0, 0, 0, and -1 gives all bytes 0xFF
	 * because the shifts keep the sign bits.
	 */
	private static byte[] littleEndian(long value, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	/**
	 * fail throws AssertionError, which this catch does not take, so a read that succeeds fails
	 * the test; the message is shown when the prefix does not match.
	 */
	private static void assertFails(List<String> paths, String message) throws IOException {
		try {
			new TflowReader().read(paths);
			fail("expected TflowException: " + message);
		} catch (TflowException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void readsOneMeasurePerRegionOfEveryTaskOfEveryFile() throws IOException {
		Profile profile = new TflowReader().read(sample("hybrid"));

		// The hybrid sample counts as both an MPI and an SMP program.
		assertTrue(profile.getRuninfo().isMPIProgram());
		assertTrue(profile.getRuninfo().isSMPProgram());
		assertEquals(Arrays.asList(UnivKey.of(0)), profile.getUnivKeys());
		assertEquals(Arrays.asList(RankKey.of(0), RankKey.of(1)), profile.getRankKeys());
		assertEquals(Arrays.asList(TaskKey.of(0), TaskKey.of(1)), profile.getTaskKeys());
		assertEquals(Arrays.asList(FuncKey.of(0x403000, "MPI_Allreduce"), FuncKey.of(0x402000, "calc"),
				FuncKey.of(0x401000, "main")), profile.getFuncKeys());
		assertEquals(Arrays.asList(UregKey.of("loop")), profile.getUregKeys());

		// rank 1, task 1 holds main and calc only: 1 + 10 calls, usrcc 900000 + 4800000
		Profile task = profile.select(RankKey.of(1)).select(TaskKey.of(1));
		assertEquals(11d, task.calculate(PerfKey.FREQUENCY), 0d);
		// 5.7e6 cycles times 1e-9 s gives 5.7e-3 s.
		assertEquals(5.7e-3, task.calculate(PerfKey.EXCLUSIVE_TIME), 1e-12);
		// MPI counters of MPI_Allreduce on rank 0: comm 5000 and idle 2000 ticks of 1e-8 s
		Profile mpi = profile.select(RankKey.of(0)).select(FuncKey.of(0x403000, "MPI_Allreduce"));
		// 5000 ticks times 1e-8 s gives 5e-5 s, and 2000 ticks give 2e-5 s.
		assertEquals(5e-5, mpi.calculate(PerfKey.MPI_COMM_TIME), 1e-15);
		assertEquals(2e-5, mpi.calculate(PerfKey.MPI_IDLE_TIME), 1e-15);
		assertEquals(8192d, mpi.calculate(PerfKey.MPI_DATA_AVERAGE_LENGTH), 0d);
	}

	@Test
	public void filesOverOneMebibyteAreStreamedToTheSameResult() throws IOException {
		String[] spec = {"multi 1", "pmmr 0x1000", "stacks 140000", "task",
				"func main 0x401000 3 7000 500 1 2 3", "ureg loop 2 100 50"};
		List<String> large = write(spec);
		// 140000 stack entries push the file past 1048576 bytes; the comparison profile has none.
		assertTrue(Files.size(Paths.get(large.get(0))) > 1048576);
		spec[2] = "stacks 0";
		Profile streamed = new TflowReader().read(large);
		assertEquals(new TflowReader().read(write(spec)), streamed);
		// main's 3 calls plus loop's 2 calls.
		assertEquals(5d, streamed.calculate(PerfKey.FREQUENCY), 0d);
	}

	@Test
	public void mpiFilesBelowVersion7TakeUnivAndRankFromTheFileName() throws IOException {
		// Below version 7, universe 2 and rank 5 come from the name ftrace.out.2.5, not from the
		// "mpi 0 0" line.
		Profile profile = new TflowReader().read(write("version 6", "file ftrace.out.2.5", "mpi 0 0", "task",
				"func main 1 1 10 10"));
		assertEquals(Arrays.asList(UnivKey.of(2)), profile.getUnivKeys());
		assertEquals(Arrays.asList(RankKey.of(5)), profile.getRankKeys());

		assertFails(write("version 6", "file other.out", "mpi 0 0", "task", "func main 1 1 10 10"),
				"univ and rank is not found in filename");
	}

	@Test
	public void rejectsBadFiles() throws IOException {
		// An empty path list is rejected before any file is opened.
		assertFails(new ArrayList<String>(), "file is not specified");

		List<String> old = write("task", "func main 1 1");
		// Overwrites the first 8 bytes, the file stamp.
		patch(old.get(0), 0, "ftrc.out".getBytes());
		assertFails(old, "file stamp is too old");

		List<String> invalid = write("task", "func main 1 1");
		patch(invalid.get(0), 0, "abcdefgh".getBytes());
		assertFails(invalid, "file stamp is invalid");

		// Version 11 is rejected outright.
		assertFails(write("version 11", "task", "func main 1 1"), "file version is too high");

		List<String> versions = write("file ftrace.out.0.0", "task", "file ftrace.out.0.1", "version 9", "task");
		// Two files that disagree on a header field are rejected, and the message names that
		// field.
		assertFails(versions, "consistent error: common.version");
		assertFails(write("file a", "task", "file b", "pmmr 0x1000", "task"), "consistent error: hw.pmmr");

		List<String> tasks = write("task", "func main 1 1");
		// A task count of 1e9 is checked against the file size before anything is read.
		patch(tasks.get(0), OFFSET_NTASK, littleEndian(1000000000L, 8));
		assertFails(tasks, "value (1000000000) exceeds the file size");

		List<String> names = write("task", "func main 1 1");
		// rname_len of the first region: after the region count and the rname reference
		patch(names.get(0), HEADER_BYTES + 8 + 8, littleEndian(50, 4));
		assertFails(names, "region name length (50) is out of the range of names");
		// A negative name length is rejected just like one that runs past the names.
		patch(names.get(0), HEADER_BYTES + 8 + 8, littleEndian(-1, 4));
		assertFails(names, "region name length (-1) is out of the range of names");

		List<String> negative = write("task", "func main 1 1");
		// -1 read as a task count is rejected as an array index, before the file size check.
		patch(negative.get(0), OFFSET_NTASK, littleEndian(-1, 8));
		assertFails(negative, "value (-1) is out of the range of array index");
	}
}
