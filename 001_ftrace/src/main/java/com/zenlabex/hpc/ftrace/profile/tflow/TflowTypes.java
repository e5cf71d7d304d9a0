/*
 * Defines the binary layout and the constants the reader uses to decode trace files. Nested
 * classes mirror the stored structs field for field, with each mapped field tagged by a @Bind
 * number. A few fields are filled by the reader afterwards instead. Static tables translate
 * numeric codes from the file into Runinfo enums.
 */
package com.zenlabex.hpc.ftrace.profile.tflow;

import com.zenlabex.hpc.ftrace.profile.Runinfo;
import com.zenlabex.hpc.ftrace.util.struct.Bind;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class TflowTypes {

	/**
	 * Highest format version accepted; the reader rejects any file that reports a larger one.
	 */
	public static final long FMT_VERSION_SUPPRTED = 10L;
	/**
	 * For MPI files below this version, the reader takes univ and rank from the file name instead
	 * of the header.
	 */
	public static final long FMT_VERSION_MPI_UNIVRANK = 7L;
	public static final long FMT_VERSION_PMMR_RAWDATA = 7L;
	/**
	 * Below this version, all files of one run must share the same multi flag.
	 */
	public static final long FMT_VERSION_TASKTICK_FIX = 8L;
	public static final long FMT_VERSION_PMMR_ADB_MEM = 9L;

	/**
	 * Compared with the eight stamp bytes at the start of the header; the old stamp is recognised
	 * only to give a more specific error.
	 */
	public static final String FTRACE_OUT_STAMP     = "ftrc.010";
	public static final String FTRACE_OUT_STAMP_OLD = "ftrc.out";

	/**
	 * Byte order and pointer width passed to both struct sources, so buffered and streamed reads
	 * decode the same bytes the same way.
	 */
	public static final ByteOrder ENDIAN = ByteOrder.LITTLE_ENDIAN;
	public static final int POINTER_BYTE = 8;

	public static final String FILENAME  = "ftrace\\.out";
	/**
	 * Group 1 is the universe and group 2 the rank; the reader calls matches(), so the whole name
	 * must fit, as in ftrace.out.0.4.
	 */
	public static final String FILENAME_MPI = "ftrace\\.out\\.(\\d+)\\.(\\d+)";
	public static final Pattern PATTERN_FILENAME_MPI = Pattern.compile(FILENAME_MPI);

	public static final long PMMR_BIT_MASK = 0x0fc1_c000_0000_0000L;
	public static final int FILE_SIZE = 32768;

	/**
	 * In-memory form of one file's header: the mapper loads the fixed parts, while the reader sets
	 * filename from the path and assigns P's region counts, stack words, region arrays and names
	 * after that.
	 */
	public static class Tflow_header {
		@Bind(1)
		Common common = new Common();
		public static class Common {
			@Bind(1)
			byte[] name = new byte[8];
			@Bind(2) long sz_header;
			@Bind(3)
			long version;

			String filename;
		}

		@Bind(2)
		Hw hw = new Hw();
		public static class Hw {
			@Bind(0)
			long product_type;
			@Bind(1) long ve_model;
			@Bind(2)
			long num_cores;
			@Bind(3) long base_clock;
			@Bind(4) long core_clock;
			@Bind(5) long memory_clock;
			@Bind(6) long memory_size;
			@Bind(7)
			long l1_i_cache_size;
			@Bind(8) long l1_d_cache_size;
			@Bind(9) long l2_cache_size;
			@Bind(10) long ll_cache_size;
			@Bind(11)
			long pmmr;
			@Bind(12)
			long pmcr0;
		}

		@Bind(3)
		Exec exec = new Exec();
		public static class Exec {
			@Bind(1)
			long timeval_tv_sec;
			@Bind(2) long timeval_tv_usec;
			@Bind(3) long nstack;
			@Bind(4) int mid;
			@Bind(5) int overflow;
			@Bind(6) long sz_region;
			@Bind(7) long max_regions;
			@Bind(8)
			long sz_names;
			@Bind(9)
			long ntask;
			@Bind(10)
			int multi;
			@Bind(11)
			int mpi;
			@Bind(12) int mpi_univ;
			@Bind(13) int mpi_rank;
			@Bind(14) long sbz3;
		}

		@Bind(4)
		P p = new P();
		public static class P {
			@Bind(1)
			Tflow_region    total;
			@Bind(2)
			Tflow_region[][] procs;
			@Bind(3)
			long[]           stacks;
			@Bind(4)
			String          names;
			@Bind(5)
			long[]           nregions;
			@Bind(6)
			long             num_of_procs;
			@Bind(7)
			int              each_threads;
			@Bind(8)
			int              mode;
			@Bind(9)
			int              fmt;
			@Bind(10)
			int              sbz1;
		}

		@Bind(5)
		Tflow_header    next;
	}

	/**
	 * The index is the code from the file, with 0 meaning UNKNOWN; only 0 to 6 are valid, and
	 * other values throw ArrayIndexOutOfBoundsException.
	 */
	public static final Runinfo.MemType getMemType(int value) {
		return MEM_TYPE_FROM_INDEX[value];
	}
	private static final Runinfo.MemType[] MEM_TYPE_FROM_INDEX = {
			Runinfo.MemType.UNKNOWN,
			Runinfo.MemType.SDRAM,
			Runinfo.MemType.DDR_SDRAM,
			Runinfo.MemType.DDR2_SDRAM,
			Runinfo.MemType.DDR3_SDRAM,
			Runinfo.MemType.FCRAM,
			Runinfo.MemType.FPLRAM
	};

	/**
	 * Valid codes are 0 to 5, with 0 meaning UNKNOWN.
	 */
	public static final Runinfo.ADBMode getAdbMode(int value) {
		return ADB_MODE_FROM_INDEX[value];
	}
	private static final Runinfo.ADBMode[] ADB_MODE_FROM_INDEX = {
			Runinfo.ADBMode.UNKNOWN,
			Runinfo.ADBMode.N,
			Runinfo.ADBMode.V,
			Runinfo.ADBMode.S,
			Runinfo.ADBMode.SV,
			Runinfo.ADBMode.D,
	};

	/**
	 * Valid codes are 0 to 4, with 0 meaning UNKNOWN.
	 */
	public static final Runinfo.PMMRMode getPmmrModePS5(int value) {
		return PMMR_MODE_FROM_INDEX_PS5[value];
	}
	private static final Runinfo.PMMRMode[] PMMR_MODE_FROM_INDEX_PS5 = {
			Runinfo.PMMRMode.UNKNOWN,
			Runinfo.PMMRMode.NONE,
			Runinfo.PMMRMode.PS4,
			Runinfo.PMMRMode.PS5,
			Runinfo.PMMRMode.PS5_2
	};

	/**
	 * Valid codes are 0 to 9, with 0 meaning UNKNOWN.
	 */
	public static final Runinfo.ArchType getArchType(int value) {
		return ARCH_TYPE_FROM_INDEX[value];
	}
	private static final Runinfo.ArchType[] ARCH_TYPE_FROM_INDEX = {
			Runinfo.ArchType.UNKNOWN,
			Runinfo.ArchType.SX4,
			Runinfo.ArchType.SX5,
			Runinfo.ArchType.SX6,
			Runinfo.ArchType.SX6i,
			Runinfo.ArchType.SX7,
			Runinfo.ArchType.SX8,
			Runinfo.ArchType.SX8R,
			Runinfo.ArchType.SX9,
			Runinfo.ArchType.SXACE
	};

	/**
	 * Keys are register values already masked with PMMR_BIT_MASK, so only the masked bits decide
	 * the mode.
	 */
	private static final Map<Long, Runinfo.PMMRMode> PMMR_MODE_FROM_VALUE_PS6 = new HashMap<>();
	static {
		PMMR_MODE_FROM_VALUE_PS6.put(0x0000_0000_0000_0000L, Runinfo.PMMRMode.PS6_NORMAL);
		PMMR_MODE_FROM_VALUE_PS6.put(0x0540_4000_0000_0000L, Runinfo.PMMRMode.PS6_ADB_ALL);
		PMMR_MODE_FROM_VALUE_PS6.put(0x0640_4000_0000_0000L, Runinfo.PMMRMode.PS6_ADB_MEM_ALL);
		PMMR_MODE_FROM_VALUE_PS6.put(0x0980_4000_0000_0000L, Runinfo.PMMRMode.PS6_ADB);
		PMMR_MODE_FROM_VALUE_PS6.put(0x0A80_4000_0000_0000L, Runinfo.PMMRMode.PS6_ADB_MEM);
		PMMR_MODE_FROM_VALUE_PS6.put(0x0640_8000_0000_0000L, Runinfo.PMMRMode.PS6_MSHR_HIT);
		PMMR_MODE_FROM_VALUE_PS6.put(0x0640_C000_0000_0000L, Runinfo.PMMRMode.PS6_MSHR_MISS);
		PMMR_MODE_FROM_VALUE_PS6.put(0x0681_0000_0000_0000L, Runinfo.PMMRMode.PS6_MSHR_MISS_ADB);
	}
	public static final Runinfo.PMMRMode getPmmrModePS6(long value) {
		// Bits outside the mask are dropped before lookup: 0x0540_4000_0000_0001 masks to
		// 0x0540_4000_0000_0000 and gives PS6_ADB_ALL, while a masked value with no entry gives
		// UNKNOWN instead of null.
		Runinfo.PMMRMode pmmrMode = PMMR_MODE_FROM_VALUE_PS6.get(value & PMMR_BIT_MASK);
		if (pmmrMode != null) {
			return pmmrMode;
		}
		return Runinfo.PMMRMode.UNKNOWN;
	}

	/**
	 * One region record for each function or user region of a task, as loaded by the mapper.
	 */
	public static class Tflow_region {

		/**
		 * Not taken from the record itself; the reader cuts it out of the header's name block
		 * using rname_len.
		 */
		@Bind(1)
		String  rname;
		@Bind(2) int   rname_len;
		/**
		 * 0 marks a function region and 2 a user-defined region; the reader gives other types no
		 * code key.
		 */
		@Bind(3) int   type;
		@Bind(4) long  icc;
		@Bind(5) long  implicit_ncalls;
		@Bind(6) long  end_balance;
		@Bind(7) long  ncalls;

		/**
		 * The counters are nested as hc.reg.hw and hc.reg.mpi, and the reader copies all of them
		 * into each Measure.
		 */
		@Bind(8)
		Tflow_registers	hc = new Tflow_registers();
	}

	public static class Tflow_registers {
		@Bind(1)
		Reg reg = new Reg();

		public static class Reg {
			@Bind(1)
			HW hw = new HW();
			public static class HW {
				@Bind(0)
				long stm;
				@Bind(1) long usrcc;
				@Bind(2) long pmc0;
				@Bind(3) long pmc1;
				@Bind(4) long pmc2;
				@Bind(5) long pmc3;
				@Bind(6) long pmc4;
				@Bind(7) long pmc5;
				@Bind(8) long pmc6;
				@Bind(9) long pmc7;
				@Bind(10) long pmc8;
				@Bind(11) long pmc9;
				@Bind(12) long pmc10;
				@Bind(13) long pmc11;
				@Bind(14) long pmc12;
				@Bind(15) long pmc13;
				@Bind(16) long pmc14;
				@Bind(17)
				long pmc15;
			}

			@Bind(2)
			MPI mpi = new MPI();
			public static class MPI {
				@Bind(17)
				long count;
				@Bind(18) long length;
				@Bind(19) long comm;
				@Bind(20) long idle;
			}
		}
	}

}
