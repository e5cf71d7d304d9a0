/*
 * STAND-IN for the compiler's tracing runtime, which can't be had here. It is not part of the
 * product: it writes ftrace.out files from a short plain-text spec, in the layout that
 * TflowReader reads (stamp "ftrc.010", header structs in @Bind order, little-endian, 8 bytes for
 * each null reference, per-task region counts, stacks, region records, then the names block with
 * one separator byte after each name).
 *
 * Run: java stubs/FtraceOutWriter.java SPEC OUTDIR
 *
 * Spec lines ('#' starts a comment). Settings before the first "file" line apply to every file;
 * settings after it apply to that file only.
 *   version N            format version (default 10)
 *   mpi UNIV RANK        an MPI run with this universe and rank (default: not MPI)
 *   multi 0|1            an OpenMP (SMP) run (default 0)
 *   pmmr VALUE           PMMR register value, decimal or 0x... (default 0)
 *   clock CORE BASE      core and base clocks in Hz (default 1000000000 100000000)
 *   stacks N             N stack entries (default 0)
 *   file NAME            starts the file OUTDIR/NAME (without any, one file "ftrace.out")
 *   task                 starts the next task of the current file
 *   func NAME ADDR NCALLS USRCC STM PMC0 ... PMC15 COUNT LENGTH COMM IDLE   a function region
 *   ureg NAME NCALLS USRCC STM PMC0 ... PMC15 COUNT LENGTH COMM IDLE        a user region
 * Counter values left off at the end of a region line are 0.
 */
package stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FtraceOutWriter {

	private static final int HEADER_BYTES = 288;
	private static final int REGION_BYTES = 224;
	/** NCALLS, USRCC, STM, PMC0..PMC15, COUNT, LENGTH, COMM, IDLE */
	private static final int VALUES = 23;

	private static class Region {
		String name;
		int type;
		long addr;
		long[] values = new long[VALUES];
	}

	private static class FileSpec {
		String name;
		Map<String, String[]> settings;
		List<List<Region>> tasks = new ArrayList<>();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs/FtraceOutWriter.java SPEC OUTDIR");
			System.exit(2);
		}
		for (Path path : write(Files.readAllLines(Paths.get(args[0])), Paths.get(args[1]))) {
			System.out.println(path);
		}
	}

	/** Writes the files of the spec into outDir and returns their paths in spec order. */
	public static List<Path> write(List<String> spec, Path outDir) throws IOException {
		Map<String, String[]> defaults = new LinkedHashMap<>();
		List<FileSpec> files = new ArrayList<>();
		FileSpec file = null;
		for (String line : spec) {
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			String[] args = Arrays.copyOfRange(words, 1, words.length);
			switch (words[0]) {
			case "file":
				file = newFile(files, defaults, args[0]);
				break;
			case "task":
				if (file == null) {
					file = newFile(files, defaults, "ftrace.out");
				}
				file.tasks.add(new ArrayList<>());
				break;
			case "func":
			case "ureg":
				if (file == null || file.tasks.isEmpty()) {
					throw new IllegalArgumentException("region before any task: " + line);
				}
				Region region = new Region();
				region.name = args[0];
				region.type = words[0].equals("func") ? 0 : 2;
				int first = 1;
				if (region.type == 0) {
					region.addr = Long.decode(args[1]);
					first = 2;
				}
				for (int i = first; i < args.length; i++) {
					region.values[i - first] = Long.decode(args[i]);
				}
				file.tasks.get(file.tasks.size() - 1).add(region);
				break;
			default:
				(file == null ? defaults : file.settings).put(words[0], args);
			}
		}
		Files.createDirectories(outDir);
		List<Path> paths = new ArrayList<>();
		for (FileSpec f : files) {
			Path path = outDir.resolve(f.name);
			Files.write(path, encode(f));
			paths.add(path);
		}
		return paths;
	}

	private static FileSpec newFile(List<FileSpec> files, Map<String, String[]> defaults, String name) {
		FileSpec file = new FileSpec();
		file.name = name;
		file.settings = new LinkedHashMap<>(defaults);
		files.add(file);
		return file;
	}

	private static long setting(FileSpec file, String key, int index, long otherwise) {
		String[] value = file.settings.get(key);
		return value == null ? otherwise : Long.decode(value[index]);
	}

	private static byte[] encode(FileSpec file) {
		int nregions = 0;
		int szNames = 0;
		for (List<Region> task : file.tasks) {
			for (Region region : task) {
				nregions++;
				szNames += region.name.getBytes(StandardCharsets.UTF_8).length + 1;
			}
		}
		long nstack = setting(file, "stacks", 0, 0);
		boolean mpi = file.settings.containsKey("mpi");
		ByteBuffer out = ByteBuffer.allocate((int) (HEADER_BYTES + 8L * file.tasks.size() + 8L * nstack
				+ (long) REGION_BYTES * nregions + szNames)).order(ByteOrder.LITTLE_ENDIAN);

		// common: name, sz_header, version
		out.put("ftrc.010".getBytes(StandardCharsets.US_ASCII));
		out.putLong(HEADER_BYTES);
		out.putLong(setting(file, "version", 0, 10));
		// hw: product_type, ve_model, num_cores, base_clock, core_clock, memory_clock, memory_size,
		// l1_i, l1_d, l2, ll cache sizes, pmmr, pmcr0
		out.putLong(0).putLong(0).putLong(8);
		out.putLong(setting(file, "clock", 1, 100000000L));
		out.putLong(setting(file, "clock", 0, 1000000000L));
		out.putLong(0).putLong(0).putLong(0).putLong(0).putLong(0).putLong(0);
		out.putLong(setting(file, "pmmr", 0, 0));
		out.putLong(0);
		// exec: timeval sec and usec, nstack, mid, overflow, sz_region, max_regions, sz_names,
		// ntask, multi, mpi, mpi_univ, mpi_rank, sbz3
		out.putLong(1700000000L).putLong(0).putLong(nstack);
		out.putInt(0).putInt(0);
		out.putLong(REGION_BYTES).putLong(nregions).putLong(szNames).putLong(file.tasks.size());
		out.putInt((int) setting(file, "multi", 0, 0)).putInt(mpi ? 1 : 0);
		out.putInt((int) setting(file, "mpi", 0, 0)).putInt((int) setting(file, "mpi", 1, 0));
		out.putLong(0);
		// p: total, procs, stacks, names and nregions are references (8 bytes each), then
		// num_of_procs, each_threads, mode, fmt, sbz1; then the null reference "next"
		out.put(new byte[40]);
		out.putLong(file.tasks.size()).putInt(0).putInt(0).putInt(0).putInt(0);
		out.put(new byte[8]);

		for (List<Region> task : file.tasks) {
			out.putLong(task.size());
		}
		out.put(new byte[(int) (8 * nstack)]);
		for (List<Region> task : file.tasks) {
			for (Region region : task) {
				long[] v = region.values;
				out.put(new byte[8]); // rname reference
				out.putInt(region.name.getBytes(StandardCharsets.UTF_8).length).putInt(region.type);
				// icc, implicit_ncalls, end_balance, ncalls
				out.putLong(region.addr).putLong(0).putLong(0).putLong(v[0]);
				// hw: stm, usrcc, pmc0..pmc15
				out.putLong(v[2]).putLong(v[1]);
				for (int i = 3; i < VALUES; i++) {
					out.putLong(v[i]); // then mpi: count, length, comm, idle
				}
			}
		}
		for (List<Region> task : file.tasks) {
			for (Region region : task) {
				out.put(region.name.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
			}
		}
		return out.array();
	}
}
