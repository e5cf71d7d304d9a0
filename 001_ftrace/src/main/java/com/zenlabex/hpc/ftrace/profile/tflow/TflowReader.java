/*
 * Parses one or more binary trace files into a single Profile. For each path, read opens the file,
 * picks a buffered or streamed struct source, and pulls the header, the per-task region counts,
 * the stack words, the region records and the name block in that order, because the source is
 * consumed sequentially. Counts are checked against the file size and the int range before any
 * array is sized from them. After each file closes, the MPI universe and rank are settled. Once
 * all headers are collected, createRuninfo takes run-wide facts from the first header after
 * checking the others agree, and createDataset turns every region of every task into a Measure.
 */
package com.zenlabex.hpc.ftrace.profile.tflow;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.Dataset;
import com.zenlabex.hpc.ftrace.profile.FuncKey;
import com.zenlabex.hpc.ftrace.profile.Measure;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftrace.profile.Runinfo;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftrace.profile.UnivKey;
import com.zenlabex.hpc.ftrace.profile.UregKey;
import com.zenlabex.hpc.ftrace.profile.tflow.TflowTypes.Tflow_header;
import com.zenlabex.hpc.ftrace.profile.tflow.TflowTypes.Tflow_region;
import com.zenlabex.hpc.ftrace.util.struct.ByteBufferStructSource;
import com.zenlabex.hpc.ftrace.util.struct.CachedStructMapper;
import com.zenlabex.hpc.ftrace.util.struct.DataInputStructSource;
import com.zenlabex.hpc.ftrace.util.struct.StructMapper;
import com.zenlabex.hpc.ftrace.util.struct.StructSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import static com.zenlabex.hpc.ftrace.profile.Counter.*;
import static com.zenlabex.hpc.ftrace.profile.tflow.TflowTypes.FMT_VERSION_SUPPRTED;
import static com.zenlabex.hpc.ftrace.profile.tflow.TflowTypes.FMT_VERSION_TASKTICK_FIX;
import static com.zenlabex.hpc.ftrace.profile.tflow.TflowTypes.FTRACE_OUT_STAMP;
import static com.zenlabex.hpc.ftrace.profile.tflow.TflowTypes.FTRACE_OUT_STAMP_OLD;

public class TflowReader {

	/**
	 * Delegates to the varargs form, so an empty list fails with the same "file is not specified"
	 * error.
	 */
	public Profile read(List<String> filepaths) throws IOException, TflowException {
		return read(filepaths.toArray(new String[]{}));
	}

	/**
	 * Files are processed one at a time into headers, and any bad file aborts the whole read with
	 * an exception, so no partial Profile is returned.
	 */
	public Profile read(String... filepaths) throws IOException, TflowException {
		if (filepaths.length == 0) {
			throw new TflowException("file is not specified");
		}

		// One 1 MiB direct buffer and one mapper serve all files; each file replaces the mapper's
		// source, so the buffer's contents are valid only until the next file is opened.
		final int bufSize = 1048576;
		StructMapper mapper = new CachedStructMapper();
		ByteBuffer buffer = ByteBuffer.allocateDirect(bufSize);
		List<Tflow_header> headers = new ArrayList<>();
		for (String filepath : filepaths) {
			Tflow_header header = new Tflow_header();
			header.common.filename = filepath;
			File file = new File(filepath);
			try (FileInputStream stream = new FileInputStream(file)) {
				long fileSize = file.length();
				mapper.setSource(newStructSource(stream, fileSize, buffer, bufSize));
				ftrace_read_header(mapper, header);
				// Header counts are bounded by the file's byte length before they size any array,
				// so a corrupt header fails here with a TflowException instead of triggering a
				// huge allocation.
				checkIfValueIsWithinFileSize(header.exec.ntask, fileSize);
				checkIfValueIsWithinFileSize(header.exec.nstack, fileSize);
				checkIfValueIsWithinFileSize(header.exec.sz_names, fileSize);
				ftrace_read_Nregions(mapper, header);
				ftrace_read_stacks(mapper, header);
				// Region counts are known only after the ntask longs are loaded, so their size
				// check has to wait until the count and stack arrays have been read.
				for (long nregions : header.p.nregions) {
					checkIfValueIsWithinFileSize(nregions, fileSize);
				}
				ftrace_read_and_rebuild_regions(mapper, header);
				ftrace_read_and_rebuild_names(mapper, header);
			}
			// Runs after the stream is closed because, for older formats, univ and rank come from
			// the file name rather than from the file contents.
			ftrace_read_mpi_univ_rank(filepath, header);
			headers.add(header);
		}
		Runinfo runinfo = createRuninfo(headers);
		Dataset dataset = createDataset(headers);
		return new Profile(runinfo, dataset);
	}

	private StructSource newStructSource(
			FileInputStream stream, long fileSize, ByteBuffer buffer, final int bufSize) throws IOException {
		
		StructSource source;
		// A file that fits the buffer is read into it with one channel read. clear() opens the
		// whole buffer for writing; flip() rewinds to position 0 so parsing starts at the file's
		// first byte and stops at its last, not in bytes left from an earlier file.
		if (fileSize <= bufSize) {
			buffer.clear();
			stream.getChannel().read(buffer);
			buffer.flip();
			source = new ByteBufferStructSource(buffer, TflowTypes.POINTER_BYTE, TflowTypes.ENDIAN);

		} else {
			// Larger files are decoded straight from a buffered stream, so memory use does not
			// grow with file size; both sources get the same pointer width and byte order.
			source = new DataInputStructSource(new DataInputStream(new BufferedInputStream(stream)),
					TflowTypes.POINTER_BYTE, TflowTypes.ENDIAN);
		}
		return source;
	}

	private final void ftrace_read_header(StructMapper mapper, Tflow_header header) {
		// The mapper fills the fixed header structs in place, and the stamp and version check
		// follows at once, so nothing more is read from a file of the wrong kind.
		mapper.load(header);
		checkIfFileIsValidFormat(header);
	}

	private final void ftrace_read_Nregions(StructMapper mapper, Tflow_header header) {
		// ntask gives one long per task, and the length of the resulting array decides how many
		// region arrays are read later.
		checkIfValueIsInTheRangeOfArrayIndex(header.exec.ntask);
		header.p.nregions = mapper.load(long[].class, (int)header.exec.ntask);
	}

	private final void ftrace_read_stacks(StructMapper mapper, Tflow_header header) {
		checkIfValueIsInTheRangeOfArrayIndex(header.exec.nstack);
		header.p.stacks = mapper.load(long[].class, (int)header.exec.nstack);
	}

	private final void ftrace_read_and_rebuild_regions(StructMapper mapper, Tflow_header header) {
		// The outer index is the task number; procs[i] holds nregions[i] records, so a count of
		// zero yields an empty array for that task.
		header.p.procs = new Tflow_region[header.p.nregions.length][];
		for (int i = 0; i < header.p.nregions.length; ++i) {
			checkIfValueIsInTheRangeOfArrayIndex(header.p.nregions[i]);
			header.p.procs[i] = mapper.load(Tflow_region[].class, (int)header.p.nregions[i]);
		}
	}

	private final void ftrace_read_and_rebuild_names(StructMapper mapper, Tflow_header header) {
		checkIfValueIsInTheRangeOfArrayIndex(header.exec.sz_names);
		// The name block is decoded with the platform default charset; names are matched to
		// regions by position, not by any stored offset.
		header.p.names = new String(mapper.load(byte[].class, (int)header.exec.sz_names));

		// pos walks the name block in the same task-then-region order as procs. Each name takes
		// rname_len characters plus one separator, so lengths 4 and 3 give substring(0,4) with pos
		// then 5, followed by substring(5,8) with pos then 9.
		int pos = 0;
		for (int i = 0; i < header.p.procs.length; ++i) {
			for (int j = 0; j < header.p.procs[i].length; ++j) {
				Tflow_region tr = header.p.procs[i][j];
				// A negative length, or one running past the end of the block, stops parsing with
				// a TflowException before substring could throw StringIndexOutOfBoundsException.
				if (tr.rname_len < 0 || header.p.names.length() - pos < tr.rname_len) {
					throw new TflowException(String.format("region name length (%d) is out of the range of names", tr.rname_len));
				}
				tr.rname = header.p.names.substring(pos, pos + tr.rname_len);
				pos += tr.rname_len + 1;
			}
		}
	}

	private final void ftrace_read_mpi_univ_rank(String filepath, Tflow_header header) {
		// Non-MPI runs get univ and rank 0, so every measure still has defined keys.
		if (header.exec.mpi != 1) {
			header.exec.mpi_univ = 0;
			header.exec.mpi_rank = 0;
		} else if (header.exec.mpi == 1 && header.common.version < TflowTypes.FMT_VERSION_MPI_UNIVRANK) {
			File file = new File(filepath);
			String filename = file.getName();
			Matcher matcher = TflowTypes.PATTERN_FILENAME_MPI.matcher(filename);
			if (!matcher.matches()) {
				throw new TflowException(String.format("univ and rank is not found in filename: %s", filename));
			}
			header.exec.mpi_univ = Integer.valueOf(matcher.group(1));
			header.exec.mpi_rank = Integer.valueOf(matcher.group(2));
		}
	}

	private static final void checkIfFileIsValidFormat(Tflow_header header) {
		// The eight stamp bytes are decoded with the default charset and compared whole. The old
		// stamp gets its own message, any other unknown stamp is invalid, and a version above
		// FMT_VERSION_SUPPRTED is refused.
		String name = new String(header.common.name);
		if (FTRACE_OUT_STAMP_OLD.equals(name)) {
			throw new TflowException(String.format("file stamp is too old: %s", name));
		} else if (!FTRACE_OUT_STAMP.equals(name)) {
			throw new TflowException(String.format("file stamp is invalid: %s", name));
		} else if (FMT_VERSION_SUPPRTED < header.common.version) {
			throw new TflowException(String.format("file version is too high: %d", header.common.version));
		}
	}

	private static final void checkIfValueIsWithinFileSize(long value, long fileSize) {
		// Equality passes; only a value strictly larger than the byte count is rejected.
		if (fileSize < value) {
			throw new TflowException(String.format("value (%s) exceeds the file size (%s)", value, fileSize));
		}
	}

	private static final void checkIfValueIsInTheRangeOfArrayIndex(long value) {
		// Guards the long-to-int casts used for array lengths: values from 0 to Integer.MAX_VALUE
		// pass, and anything else throws rather than wrapping to a wrong size.
		if (value < 0 || Integer.MAX_VALUE < value) {
			throw new TflowException(String.format("value (%s) is out of the range of array index", value));
		}
	}

	private static final void checkIfHeadersIsConsistent(List<Tflow_header> headers) {
		// The list cannot be empty here because read rejects an empty path list first. Every
		// header is compared with the first, and the first mismatching field found ends the check
		// with its name in the message.
		Tflow_header header0 = headers.get(0);
		for (Tflow_header header : headers) {
			if (header.hw.core_clock != header0.hw.core_clock) {
				throw new TflowException("consistent error: hw.clock");
			} else if (header.hw.pmmr != header0.hw.pmmr) {
				throw new TflowException("consistent error: hw.pmmr");
			} else if (header.common.version != header0.common.version) {
				throw new TflowException("consistent error: common.version");
			} else if (header.exec.mpi != header0.exec.mpi) {
				throw new TflowException("consistent error: exec.mpi");
			} else if (header.common.version < FMT_VERSION_TASKTICK_FIX) {
				if (header.exec.multi != header0.exec.multi) {
					throw new TflowException("consistent error: exec.multi");
				}
			}
		}
	}

	private static final Runinfo createRuninfo(List<Tflow_header> headers) {
		// Run-wide facts come from the first header only; fields not compared above, such as the
		// timestamp, core count and memory size, are taken from the first file as is.
		checkIfHeadersIsConsistent(headers);

		Tflow_header header0 = headers.get(0);
		Runinfo.Builder builder = new Runinfo.Builder();
		long sec = header0.exec.timeval_tv_sec;
		long usec = header0.exec.timeval_tv_usec;
		// Seconds and microseconds become epoch milliseconds through double arithmetic: sec 100
		// and usec 500000 give 100000 + 500 = 100500 ms.
		builder.execDate = new Date((long) (sec * 1e3d + usec * 1e-3d));
		builder.archType = Runinfo.ArchType.UNKNOWN;
		builder.numCores = header0.hw.num_cores;
		// Ticks are the reciprocals of the clock values; a zero clock gives Infinity under double
		// division rather than an exception.
		builder.coreTick = 1d / header0.hw.core_clock;
		builder.baseTick = 1d / header0.hw.base_clock;
		builder.memType = Runinfo.MemType.UNKNOWN;
		builder.memSize = header0.hw.memory_size;
		builder.adbMode = Runinfo.ADBMode.UNKNOWN;
		builder.execType = EnumSet.noneOf(Runinfo.ExecType.class);
		if (header0.exec.mpi == 1) {
			builder.execType.add(Runinfo.ExecType.MPI);
		}
		if (header0.exec.multi == 1) {
			builder.execType.add(Runinfo.ExecType.SMP);
		}
		// Only these two exact register values map to a known mode; any other value, even one
		// differing by a single bit, becomes UNKNOWN.
		if (header0.hw.pmmr == 0x1000) {
			builder.pmmr = Runinfo.PMMRMode.VE_VECTOR_OP;
		} else if (header0.hw.pmmr == 0x10111100000L) {
			builder.pmmr = Runinfo.PMMRMode.VE_VECTOR_MEM;
		} else {
			builder.pmmr = Runinfo.PMMRMode.UNKNOWN;
		}
		return builder.build();
	}

	private static final Dataset createDataset(List<Tflow_header> headers) {

		Set<Measure> measures = new HashSet<>();
		for (Tflow_header header : headers) {
			Tflow_region[][] tasks = header.p.procs;
			for (int i = 0; i < tasks.length; ++i) {
				for (Tflow_region region : tasks[i]) {
					CodeKey codeKey = null;
					// Type 0 keys the measure by function name and its icc value, and type 2 by
					// user region name; other types leave codeKey null, and it is passed to the
					// builder as is.
					switch (region.type) {
					case 0: // function region
						codeKey = FuncKey.of(region.icc, region.rname);
						break;
					case 2: // user-defined region
						codeKey = UregKey.of(region.rname);
						break;
					default:
						break;
					}
					// The task key is the region array's index within one file, so task numbering
					// restarts at 0 for each file and files are told apart only by the rank and
					// universe keys.
					TaskKey taskKey = TaskKey.of(i);
					RankKey rankKey = RankKey.of(header.exec.mpi_rank);
					UnivKey univKey = UnivKey.of(header.exec.mpi_univ);

					TflowTypes.Tflow_registers.Reg.HW hw = region.hc.reg.hw;
					TflowTypes.Tflow_registers.Reg.MPI mpi = region.hc.reg.mpi;
					// Every counter of the record is copied, including the MPI fields of non-MPI
					// runs, which are stored exactly as read.
					Measure measure = new Measure.Builder(codeKey, univKey, rankKey, taskKey)
							.setValue(EXPLICIT_NCALLS, region.ncalls)
							.setValue(IMPLICIT_NCALLS, region.implicit_ncalls)
							.setValue(HWCOUNTER_STM, hw.stm)
							.setValue(HWCOUNTER_USRCC, hw.usrcc)
							.setValue(HWCOUNTER_PMC0, hw.pmc0)
							.setValue(HWCOUNTER_PMC1, hw.pmc1)
							.setValue(HWCOUNTER_PMC2, hw.pmc2)
							.setValue(HWCOUNTER_PMC3, hw.pmc3)
							.setValue(HWCOUNTER_PMC4, hw.pmc4)
							.setValue(HWCOUNTER_PMC5, hw.pmc5)
							.setValue(HWCOUNTER_PMC6, hw.pmc6)
							.setValue(HWCOUNTER_PMC7, hw.pmc7)
							.setValue(HWCOUNTER_PMC8, hw.pmc8)
							.setValue(HWCOUNTER_PMC9, hw.pmc9)
							.setValue(HWCOUNTER_PMC10, hw.pmc10)
							.setValue(HWCOUNTER_PMC11, hw.pmc11)
							.setValue(HWCOUNTER_PMC12, hw.pmc12)
							.setValue(HWCOUNTER_PMC13, hw.pmc13)
							.setValue(HWCOUNTER_PMC14, hw.pmc14)
							.setValue(HWCOUNTER_PMC15, hw.pmc15)
							.setValue(MPI_DATA_COUNT, mpi.count)
							.setValue(MPI_DATA_LENGTH, mpi.length)
							.setValue(MPI_COMM_STM, mpi.comm)
							.setValue(MPI_IDLE_STM, mpi.idle)
							.build();
					// Measures from all files go into one set, so the Dataset keeps no order by
					// file or task.
					measures.add(measure);
				}
			}
		}
		return new Dataset(measures);
	}

}
