/*
 * Keeps one shared set of lookup tables that turn profile objects into display text: labels for
 * run-info enums, unit parts, selection pseudo keys, execution-key classes and metrics, plus a
 * unit prefix and a printf-style number format for each metric. The private constructor fills all
 * three tables once, reading the detail level from FtraceUtil to choose long or short labels for
 * some metrics. getString(Object) looks in the label table first and then falls back on the
 * object's own data. The metric and unit overloads build on it to form headings such as a label
 * followed by its unit in parentheses. setString lets other code add or replace labels later.
 */
package com.zenlabex.hpc.ftraceviewer.global;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.ExecKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftrace.profile.RootKey;
import com.zenlabex.hpc.ftrace.profile.Runinfo.ADBMode;
import com.zenlabex.hpc.ftrace.profile.Runinfo.ArchType;
import com.zenlabex.hpc.ftrace.profile.Runinfo.MemType;
import com.zenlabex.hpc.ftrace.profile.Runinfo.PMMRMode;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftrace.profile.UnitBase;
import com.zenlabex.hpc.ftrace.profile.UnitPrefix;
import com.zenlabex.hpc.ftrace.profile.UnivKey;
import com.zenlabex.hpc.ftrace.util.struct.FtraceUtil;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ExecKeySelection;

import java.util.HashMap;
import java.util.Map;

public class Global {

	/**
	 * Created eagerly when the class is initialised, so FtraceUtil's detail level must already be
	 * set the first time Global is touched. Changing the detail level afterwards does not relabel
	 * anything, because the constructor reads it only once.
	 */
	public static final Global GLOBAL = new Global();
	
	/* Global methods */
	public String getString(PerfKey perfKey, UnitPrefix prefix) {
		// Enum constants are singletons, so comparing them with == is enough here.
		if(perfKey.getUnitBase() == UnitBase.NONE) {
			return String.format("%s", 
					this.getString(perfKey));
		} else {
			return String.format("%s (%s)", 
					this.getString(perfKey),
					this.getString(prefix, perfKey.getUnitBase()));
		}
	}
	
	/**
	 * Joins the two registry strings with no separator, so prefix u and base SEC give "us". Binary
	 * and decimal prefixes print alike, because Ki and K both map to "K".
	 */
	public String getString(UnitPrefix prefix, UnitBase base) {
		return String.format("%s%s", 
				this.getString(prefix),
				this.getString(base));
	}
	
	/**
	 * Resolution order matters. A registered label always wins, even for a CodeKey or an ExecKey.
	 * After that a CodeKey falls back to its own name, and an ExecKey to the label of its runtime
	 * class plus its id. A key of class RankKey with id 3 therefore reads "MPI Process 3". A class
	 * with no label of its own falls through to Class.toString, which gives "class " and the full
	 * name. A null argument is not in the HashMap and fails at toString with NullPointerException.
	 */
	public String getString(Object object) {
		if(stringRegistry.containsKey(object)) {
			return stringRegistry.get(object);
		} else if(object instanceof CodeKey) {
			CodeKey codeKey = CodeKey.class.cast(object);
			return codeKey.getName();
		} else if(object instanceof ExecKey) {
			ExecKey execKey = ExecKey.class.cast(object);
			// getClass() returns the runtime class, which must match one of the Class keys
			// registered in the constructor for the friendly name to appear.
			return String.format("%s %s", this.getString(execKey.getClass()), execKey.getId());
		}
		return object.toString();
	}
	
	/**
	 * Adds a label or replaces an existing one, including the defaults set in the constructor.
	 * Because GLOBAL is shared, the change shows up in every later lookup anywhere in the viewer.
	 */
	public void setString(Object object, String string) {
		stringRegistry.put(object, string);
	}
	
	/**
	 * Returns null for any metric with no entry, for example PROC_NAME, which has a label but no
	 * prefix.
	 */
	public UnitPrefix getPrefix(PerfKey perfKey) {
		return prefixRegistry.get(perfKey);
	}
	
	/**
	 * The returned pattern uses %f, so it must be given a Double, Float or BigDecimal, since
	 * String.format rejects integer types for %f. Like getPrefix, it returns null for keys with no
	 * entry, such as PROC_NAME.
	 */
	public String getFormat(PerfKey perfKey) {
		return formatRegistry.get(perfKey);
	}
	
	/**
	 * Keys are mixed: enum constants, Class objects and selection pseudo keys, all matched by
	 * equals and hashCode. MemType.UNKNOWN and ArchType.UNKNOWN are different constants, so they
	 * stay separate entries even though both read "Unknown".
	 */
	private Map<Object, String> stringRegistry = new HashMap<Object, String>();
	/**
	 * Maps each metric to the prefix its heading shows, as used by getString(PerfKey, UnitPrefix).
	 */
	private Map<PerfKey, UnitPrefix> prefixRegistry = new HashMap<PerfKey, UnitPrefix>();
	/**
	 * Holds a printf pattern for each metric: "%.0f" for counts and "%.2f" for times, ratios and
	 * rates.
	 */
	private Map<PerfKey, String> formatRegistry = new HashMap<PerfKey, String>();
	
	private Global() {
		// Memory type
		stringRegistry.put(MemType.UNKNOWN,           "Unknown");
		stringRegistry.put(MemType.SDRAM,             "SDRAM");
		stringRegistry.put(MemType.DDR_SDRAM,         "DDR SDRAM");
		stringRegistry.put(MemType.DDR2_SDRAM,        "DDR2 SDRAM");
		stringRegistry.put(MemType.DDR3_SDRAM,        "DDR3 SDRAM");
		stringRegistry.put(MemType.FCRAM,             "FC-RAM");
		stringRegistry.put(MemType.FPLRAM,            "FPLRAM");
		
		// Architecture type
		stringRegistry.put(ArchType.UNKNOWN,          "Unknown");
		stringRegistry.put(ArchType.SX4,              "SX-4");
		stringRegistry.put(ArchType.SX5,              "SX-5");
		stringRegistry.put(ArchType.SX6,              "SX-6");
		stringRegistry.put(ArchType.SX6i,             "SX-6i");
		stringRegistry.put(ArchType.SX7,              "SX-7");
		stringRegistry.put(ArchType.SX8,              "SX-8");
		stringRegistry.put(ArchType.SX8R,             "SX-8R");
		stringRegistry.put(ArchType.SX9,              "SX-9");
		stringRegistry.put(ArchType.SXACE,            "SX-ACE");
		
		// ADB Mode
		stringRegistry.put(ADBMode.UNKNOWN,           "None");
		stringRegistry.put(ADBMode.N,                 "I-Cache");
		stringRegistry.put(ADBMode.V,                 "Vector Buffer");
		stringRegistry.put(ADBMode.S,                 "I-Cache/Scalar");
		stringRegistry.put(ADBMode.SV,                "I-Cache/Scalar/Vector Buffer");
		stringRegistry.put(ADBMode.D,                 "Disabled");
		
		// PMMR Mode
		stringRegistry.put(PMMRMode.PS5,              "ADB ALL");
		stringRegistry.put(PMMRMode.PS5_2,            "ADB ALL");
		stringRegistry.put(PMMRMode.NONE,             "NORMAL");
		stringRegistry.put(PMMRMode.PS4,              "NORMAL");
		stringRegistry.put(PMMRMode.PS6_NORMAL,       "NORMAL");
		stringRegistry.put(PMMRMode.PS6_ADB_ALL,      "ADB ALL");
		stringRegistry.put(PMMRMode.PS6_ADB,          "ADB");
		stringRegistry.put(PMMRMode.PS6_MSHR_HIT,     "MSHR HIT");
		stringRegistry.put(PMMRMode.PS6_MSHR_MISS,    "MSHR MISS");
		stringRegistry.put(PMMRMode.PS6_MSHR_MISS_ADB,"MSHR MISS ADB");
		
		// Unit Base
		stringRegistry.put(UnitBase.SEC,    "s");
		stringRegistry.put(UnitBase.BYTE,   "B");
		stringRegistry.put(UnitBase.COUNT,  "#");
		// RATIO and NONE both add nothing to a unit string. Only NONE makes the heading leave out
		// the parentheses, so a RATIO key still shows its prefix, such as "(%)".
		stringRegistry.put(UnitBase.RATIO,  "");
		stringRegistry.put(UnitBase.NONE,   "");
		
		// Unit Prefix
		stringRegistry.put(UnitPrefix.__, "");
		stringRegistry.put(UnitPrefix.m,  "m");
		stringRegistry.put(UnitPrefix.u,  "u");
		stringRegistry.put(UnitPrefix.K,  "K");
		stringRegistry.put(UnitPrefix.M,  "M");
		stringRegistry.put(UnitPrefix.G,  "G");
		stringRegistry.put(UnitPrefix.T,  "T");
		// The binary prefixes reuse the decimal letters, so a heading cannot tell Ki from K. Only
		// the enum value in prefixRegistry keeps them apart.
		stringRegistry.put(UnitPrefix.Ki, "K");
		stringRegistry.put(UnitPrefix.Mi, "M");
		stringRegistry.put(UnitPrefix.Gi, "G");
		stringRegistry.put(UnitPrefix.Ti, "T");
		stringRegistry.put(UnitPrefix.pct,"%");
		
		// Pseudo keys
		stringRegistry.put(ExecKeySelection.ALL_SELECTION,    "All selection");
		stringRegistry.put(ExecKeySelection.CUSTOM_SELECTION, "Custom selection");
		
		// Exec keys
		stringRegistry.put(RootKey.class, "Total");
		stringRegistry.put(UnivKey.class, "MPI Universe");
		stringRegistry.put(RankKey.class, "MPI Process");
		stringRegistry.put(TaskKey.class, "Thread");
		
		// Perf keys
		stringRegistry.put(PerfKey.class,            "Metric");
		stringRegistry.put(CodeKey.class,            "Function");
		// PROC_NAME gets a label only, with no entries in the prefix or format tables.
		stringRegistry.put(PerfKey.PROC_NAME,        "PROC.NAME");
		stringRegistry.put(PerfKey.FREQUENCY,        "FREQUENCY");
		stringRegistry.put(PerfKey.ELAPSED_TIME,     "ELAPSED TIME");
		stringRegistry.put(PerfKey.EXCLUSIVE_TIME,   "EXCLUSIVE TIME");
		stringRegistry.put(PerfKey.AVERAGE_TIME,     "AVER.TIME");
		stringRegistry.put(PerfKey.FLOP_COUNT,       "FLOP COUNT");
		stringRegistry.put(PerfKey.BYTE_PER_FLOP,    "B/F");
		stringRegistry.put(PerfKey.MOPS,             "MOPS(EXCL.)");
		stringRegistry.put(PerfKey.MOPS_ELAPSED,     "MOPS(ELAPS.)");
		stringRegistry.put(PerfKey.MFLOPS,           "MFLOPS(EXCL.)");
		stringRegistry.put(PerfKey.MFLOPS_EPALSED,   "MFLOPS(ELAPS.)");
		
		stringRegistry.put(PerfKey.V_INST_COUNT,     "V.INST COUNT");
		stringRegistry.put(PerfKey.V_ELEMENT_COUNT,  "V.ELEM.COUNT");
		stringRegistry.put(PerfKey.V_OP_RATIO,       "V.OP.RATIO");
		stringRegistry.put(PerfKey.A_V_LENGTH,       "AVER.V.LEN");
		stringRegistry.put(PerfKey.VECTOR_TIME,      "VECTOR TIME");
		
		stringRegistry.put(PerfKey.L1_CACHE_MISS_TIME,   "L1CACHE MISS");
		stringRegistry.put(PerfKey.L1_I_CACHE_MISS_TIME, "L1ICACHE MISS");
		stringRegistry.put(PerfKey.L1_O_CACHE_MISS_TIME, "L1OCACHE MISS");
		stringRegistry.put(PerfKey.L2_CACHE_MISS_TIME,   "L2CACHE MISS");
		
		stringRegistry.put(PerfKey.CPU_PORT_CONF_TIME,        "CPU PORT CONF.");
		stringRegistry.put(PerfKey.VLD_LLC_HIT_ELEMENT_RATIO, "VLD LLC HIT ELEM.%");
		stringRegistry.put(PerfKey.V_ARITH_EXEC_TIME,         "V.ARITH.TIME");
		stringRegistry.put(PerfKey.V_LOAD_EXEC_TIME,          "V.LOAD TIME");
		stringRegistry.put(PerfKey.FLOP_COUNT,                "FLOP COUNT");
		stringRegistry.put(PerfKey.FMA_ELEMENT_COUNT,         "FMA ELEM.");
		
		stringRegistry.put(PerfKey.REQUIRED_BYTE_PER_FLOP,       "REQ.B/F");
		stringRegistry.put(PerfKey.REQUIRED_STORE_BYTE_PER_FLOP, "REQ.ST B/F");
		stringRegistry.put(PerfKey.REQUIRED_LOAD_BYTE_PER_FLOP,  "REQ.LD B/F");
		stringRegistry.put(PerfKey.ACTUAL_LOAD_BYTE_PER_FLOP,    "ACT.VLD B/F");
		
		stringRegistry.put(PerfKey.BRANCH_COUNT,        "BRANCH I.COUNT");
		stringRegistry.put(PerfKey.BPF_COUNT,           "BPF COUNT");
		stringRegistry.put(PerfKey.INST_PIPE_HOLD_TIME, "INST.PI.HOLD");
		stringRegistry.put(PerfKey.SHARED_RESOURCE_TIME,"SHARED RESOURCE");
		
		stringRegistry.put(PerfKey.ADB_HIT_ELEMENT_COUNT,     "ADB HIT ELEM.");
		stringRegistry.put(PerfKey.ADB_HIT_ELEMENT_RATIO_ALL, "ADB HIT ELEM.%(ALL)");
		stringRegistry.put(PerfKey.ADB_HIT_ELEMENT_RATIO_VC1, "ADB HIT ELEM.%(VC1)");
		stringRegistry.put(PerfKey.ADB_HIT_INST_COUNT,        "ADB HIT INST.");
		stringRegistry.put(PerfKey.ADB_HIT_INST_RATIO_ALL,    "ADB HIT INST.%(ALL)");
		stringRegistry.put(PerfKey.ADB_HIT_INST_RATIO_VC1,    "ADB HIT INST.%(VC1)");
		
		stringRegistry.put(PerfKey.MEMORY_VEC_LOAD_COUNT,     "MEMORY VEC.LOAD");
		
		stringRegistry.put(PerfKey.MSHR_HIT_ELEMENT_COUNT,      "MSHR HIT ELEM.");
		stringRegistry.put(PerfKey.MSHR_HIT_ELEMENT_RATIO,      "MSHR HIT ELEM.%");
		stringRegistry.put(PerfKey.MSHR_MISS_ELEMENT_COUNT_ALL, "MSHR MISS ELEM.(ALL)");
		stringRegistry.put(PerfKey.MSHR_MISS_ELEMENT_COUNT_VC1, "MSHR MISS ELEM.(VC1)");
		stringRegistry.put(PerfKey.MSHR_MISS_ELEMENT_RATIO_ALL, "MSHR MISS ELEM.%(ALL)");
		stringRegistry.put(PerfKey.MSHR_MISS_ELEMENT_RATIO_VC1, "MSHR MISS ELEM.%(VC1)");

		stringRegistry.put(PerfKey.V_LOAD_ELEMENT_COUNT_ALL, "V.LOAD ELEM.(ALL)");
		stringRegistry.put(PerfKey.V_LOAD_ELEMENT_COUNT_VC1, "V.LOAD ELEM.(VC1)");
		stringRegistry.put(PerfKey.V_LOAD_INST_COUNT_ALL,    "V.LOAD INST.(ALL)");
		stringRegistry.put(PerfKey.V_LOAD_INST_COUNT_VC1,    "V.LOAD INST.(VC1)");
		
		// Change labels by detail level 
		if(FtraceUtil.getDetail() < FtraceUtil.DETAIL2)
			stringRegistry.put(PerfKey.V_LOAD_ELEMENT_COUNT_ALL,    "V.LOAD ELEM.");
		// These overrides must stay after the default puts above. put replaces the earlier value,
		// and moving them earlier would let the defaults win. Below DETAIL2 the labels are shortened.
		if(FtraceUtil.getDetail() < FtraceUtil.DETAIL2) {
			// The "(ALL)" suffix is dropped, but the VC1 variants keep theirs in a shortened "E."
			// or "I." form, so the two columns stay distinguishable.
			stringRegistry.put(PerfKey.ADB_HIT_ELEMENT_RATIO_ALL, "ADB HIT ELEM.%");
			stringRegistry.put(PerfKey.ADB_HIT_ELEMENT_RATIO_VC1, "ADB HIT E.%(VC1)");
			stringRegistry.put(PerfKey.ADB_HIT_INST_RATIO_ALL,    "ADB HIT INST.%");
			stringRegistry.put(PerfKey.ADB_HIT_INST_RATIO_VC1,    "ADB HIT I.%(VC1)");
		}
		if(FtraceUtil.getDetail() < FtraceUtil.DETAIL2) {
			// Only the ratio labels are shortened. The MSHR miss count labels keep their full text
			// at every detail level.
			stringRegistry.put(PerfKey.MSHR_MISS_ELEMENT_RATIO_ALL, "MSHR MISS E.%(ALL)");
			stringRegistry.put(PerfKey.MSHR_MISS_ELEMENT_RATIO_VC1, "MSHR MISS E.%(VC1)");
		}
		if(FtraceUtil.getDetail() < FtraceUtil.DETAIL2) {
			// MOPS and MFLOPS lose "(EXCL.)", while MOPS_ELAPSED and MFLOPS_EPALSED keep
			// "(ELAPS.)", so each pair still reads differently.
			stringRegistry.put(PerfKey.MOPS,             "MOPS");
			stringRegistry.put(PerfKey.MFLOPS,           "MFLOPS");
		}
		
		stringRegistry.put(PerfKey.MPI_COMM_TIME,               "MPI COMM.TIME");
		stringRegistry.put(PerfKey.MPI_IDLE_TIME,               "MPI IDLE TIME");
		stringRegistry.put(PerfKey.MPI_COMM_ELAPSED_RATIO,      "MPI COMM.TIME/ELAPSED");
		stringRegistry.put(PerfKey.MPI_IDLE_ELAPSED_RATIO,      "MPI IDLE TIME/ELAPSED");
		stringRegistry.put(PerfKey.MPI_DATA_AVERAGE_LENGTH,     "MPI AVER.LEN");
		stringRegistry.put(PerfKey.MPI_DATA_COUNT,              "MPI COUNT");
		stringRegistry.put(PerfKey.MPI_DATA_TOTAL_LENGTH,       "MPI TOTAL LEN");
		
		// Unit prefix
		prefixRegistry.put(PerfKey.FREQUENCY,        UnitPrefix.__);
		prefixRegistry.put(PerfKey.ELAPSED_TIME,     UnitPrefix.__);
		prefixRegistry.put(PerfKey.EXCLUSIVE_TIME,   UnitPrefix.__);
		// AVERAGE_TIME is the only time metric here with a non-empty prefix. All the other times,
		// including the MPI ones, use __.
		prefixRegistry.put(PerfKey.AVERAGE_TIME,     UnitPrefix.m);
		prefixRegistry.put(PerfKey.FLOP_COUNT,       UnitPrefix.__);
		prefixRegistry.put(PerfKey.BYTE_PER_FLOP,    UnitPrefix.__);
		prefixRegistry.put(PerfKey.MOPS,             UnitPrefix.__);
		prefixRegistry.put(PerfKey.MOPS_ELAPSED,     UnitPrefix.__);
		prefixRegistry.put(PerfKey.MFLOPS,           UnitPrefix.__);
		prefixRegistry.put(PerfKey.MFLOPS_EPALSED,   UnitPrefix.__);
		
		prefixRegistry.put(PerfKey.V_INST_COUNT,     UnitPrefix.__);
		prefixRegistry.put(PerfKey.V_ELEMENT_COUNT,  UnitPrefix.__);
		prefixRegistry.put(PerfKey.V_OP_RATIO,       UnitPrefix.pct); 
		prefixRegistry.put(PerfKey.A_V_LENGTH,       UnitPrefix.__);
		prefixRegistry.put(PerfKey.VECTOR_TIME,      UnitPrefix.__);
		
		prefixRegistry.put(PerfKey.L1_CACHE_MISS_TIME,   UnitPrefix.__);
		prefixRegistry.put(PerfKey.L1_I_CACHE_MISS_TIME, UnitPrefix.__);
		prefixRegistry.put(PerfKey.L1_O_CACHE_MISS_TIME, UnitPrefix.__);
		prefixRegistry.put(PerfKey.L2_CACHE_MISS_TIME,   UnitPrefix.__);
		
		prefixRegistry.put(PerfKey.CPU_PORT_CONF_TIME,        UnitPrefix.__);
		prefixRegistry.put(PerfKey.VLD_LLC_HIT_ELEMENT_RATIO, UnitPrefix.pct);
		prefixRegistry.put(PerfKey.V_ARITH_EXEC_TIME,         UnitPrefix.__);
		prefixRegistry.put(PerfKey.V_LOAD_EXEC_TIME,          UnitPrefix.__);
		prefixRegistry.put(PerfKey.FMA_ELEMENT_COUNT,         UnitPrefix.__);
		
		prefixRegistry.put(PerfKey.REQUIRED_BYTE_PER_FLOP,       UnitPrefix.__);
		prefixRegistry.put(PerfKey.REQUIRED_STORE_BYTE_PER_FLOP, UnitPrefix.__);
		prefixRegistry.put(PerfKey.REQUIRED_LOAD_BYTE_PER_FLOP,  UnitPrefix.__);
		prefixRegistry.put(PerfKey.ACTUAL_LOAD_BYTE_PER_FLOP,    UnitPrefix.__);

		prefixRegistry.put(PerfKey.BRANCH_COUNT,        UnitPrefix.__);
		prefixRegistry.put(PerfKey.BPF_COUNT,           UnitPrefix.__);
		prefixRegistry.put(PerfKey.INST_PIPE_HOLD_TIME, UnitPrefix.__);
		prefixRegistry.put(PerfKey.SHARED_RESOURCE_TIME,UnitPrefix.__);
		
		prefixRegistry.put(PerfKey.ADB_HIT_ELEMENT_COUNT,     UnitPrefix.__);
		prefixRegistry.put(PerfKey.ADB_HIT_ELEMENT_RATIO_ALL, UnitPrefix.pct);
		prefixRegistry.put(PerfKey.ADB_HIT_ELEMENT_RATIO_VC1, UnitPrefix.pct);
		prefixRegistry.put(PerfKey.ADB_HIT_INST_COUNT,        UnitPrefix.__);
		prefixRegistry.put(PerfKey.ADB_HIT_INST_RATIO_ALL,    UnitPrefix.pct);
		prefixRegistry.put(PerfKey.ADB_HIT_INST_RATIO_VC1,    UnitPrefix.pct);
		
		prefixRegistry.put(PerfKey.MEMORY_VEC_LOAD_COUNT,       UnitPrefix.__);
		
		prefixRegistry.put(PerfKey.MSHR_HIT_ELEMENT_COUNT,      UnitPrefix.__);
		prefixRegistry.put(PerfKey.MSHR_HIT_ELEMENT_RATIO,      UnitPrefix.pct);
		prefixRegistry.put(PerfKey.MSHR_MISS_ELEMENT_COUNT_ALL, UnitPrefix.__);
		prefixRegistry.put(PerfKey.MSHR_MISS_ELEMENT_COUNT_VC1, UnitPrefix.__);
		prefixRegistry.put(PerfKey.MSHR_MISS_ELEMENT_RATIO_ALL, UnitPrefix.pct);
		prefixRegistry.put(PerfKey.MSHR_MISS_ELEMENT_RATIO_VC1, UnitPrefix.pct);
		
		prefixRegistry.put(PerfKey.V_LOAD_ELEMENT_COUNT_ALL, UnitPrefix.__);
		prefixRegistry.put(PerfKey.V_LOAD_ELEMENT_COUNT_VC1, UnitPrefix.__);
		prefixRegistry.put(PerfKey.V_LOAD_INST_COUNT_ALL,    UnitPrefix.__);
		prefixRegistry.put(PerfKey.V_LOAD_INST_COUNT_VC1,    UnitPrefix.__);
		
		prefixRegistry.put(PerfKey.MPI_COMM_TIME,               UnitPrefix.__);
		prefixRegistry.put(PerfKey.MPI_IDLE_TIME,               UnitPrefix.__);
		prefixRegistry.put(PerfKey.MPI_COMM_ELAPSED_RATIO,      UnitPrefix.pct);
		prefixRegistry.put(PerfKey.MPI_IDLE_ELAPSED_RATIO,      UnitPrefix.pct);
		// With the BYTE base, these two give the headings "(KB)" and "(MB)", because Ki and Mi
		// print as K and M.
		prefixRegistry.put(PerfKey.MPI_DATA_AVERAGE_LENGTH,     UnitPrefix.Ki);
		prefixRegistry.put(PerfKey.MPI_DATA_COUNT,              UnitPrefix.__);
		prefixRegistry.put(PerfKey.MPI_DATA_TOTAL_LENGTH,       UnitPrefix.Mi);

		// Data format
		formatRegistry.put(PerfKey.FREQUENCY,        "%.0f");
		formatRegistry.put(PerfKey.ELAPSED_TIME,     "%.2f");
		formatRegistry.put(PerfKey.EXCLUSIVE_TIME,   "%.2f");
		formatRegistry.put(PerfKey.AVERAGE_TIME,     "%.2f");
		formatRegistry.put(PerfKey.FLOP_COUNT,       "%.0f");
		formatRegistry.put(PerfKey.BYTE_PER_FLOP,    "%.2f");
		formatRegistry.put(PerfKey.MOPS,             "%.2f");
		formatRegistry.put(PerfKey.MOPS_ELAPSED,     "%.2f");
		formatRegistry.put(PerfKey.MFLOPS,           "%.2f");
		formatRegistry.put(PerfKey.MFLOPS_EPALSED,   "%.2f");
		
		formatRegistry.put(PerfKey.V_INST_COUNT,     "%.0f");
		formatRegistry.put(PerfKey.V_ELEMENT_COUNT,  "%.0f");
		formatRegistry.put(PerfKey.V_OP_RATIO,       "%.2f");
		formatRegistry.put(PerfKey.A_V_LENGTH,       "%.2f");
		formatRegistry.put(PerfKey.VECTOR_TIME,      "%.2f");
		
		formatRegistry.put(PerfKey.L1_CACHE_MISS_TIME,   "%.2f");
		formatRegistry.put(PerfKey.L1_I_CACHE_MISS_TIME, "%.2f");
		formatRegistry.put(PerfKey.L1_O_CACHE_MISS_TIME, "%.2f");
		formatRegistry.put(PerfKey.L2_CACHE_MISS_TIME,   "%.2f");
		
		formatRegistry.put(PerfKey.CPU_PORT_CONF_TIME,        "%.2f");
		formatRegistry.put(PerfKey.VLD_LLC_HIT_ELEMENT_RATIO, "%.2f");
		formatRegistry.put(PerfKey.V_ARITH_EXEC_TIME,         "%.2f");
		formatRegistry.put(PerfKey.V_LOAD_EXEC_TIME,          "%.2f");
		formatRegistry.put(PerfKey.FMA_ELEMENT_COUNT,         "%.0f");
		
		formatRegistry.put(PerfKey.REQUIRED_BYTE_PER_FLOP,       "%.2f");
		formatRegistry.put(PerfKey.REQUIRED_STORE_BYTE_PER_FLOP, "%.2f");
		formatRegistry.put(PerfKey.REQUIRED_LOAD_BYTE_PER_FLOP,  "%.2f");
		formatRegistry.put(PerfKey.ACTUAL_LOAD_BYTE_PER_FLOP,    "%.2f");
		
		formatRegistry.put(PerfKey.BRANCH_COUNT,        "%.0f");
		formatRegistry.put(PerfKey.BPF_COUNT,           "%.0f");
		formatRegistry.put(PerfKey.INST_PIPE_HOLD_TIME, "%.2f");
		formatRegistry.put(PerfKey.SHARED_RESOURCE_TIME,"%.2f");
		
		formatRegistry.put(PerfKey.ADB_HIT_ELEMENT_COUNT,     "%.0f");
		formatRegistry.put(PerfKey.ADB_HIT_ELEMENT_RATIO_ALL, "%.2f");
		formatRegistry.put(PerfKey.ADB_HIT_ELEMENT_RATIO_VC1, "%.2f");
		formatRegistry.put(PerfKey.ADB_HIT_INST_COUNT,        "%.0f");
		formatRegistry.put(PerfKey.ADB_HIT_INST_RATIO_ALL,    "%.2f");
		formatRegistry.put(PerfKey.ADB_HIT_INST_RATIO_VC1,    "%.2f");
		
		formatRegistry.put(PerfKey.MEMORY_VEC_LOAD_COUNT,       "%.0f");
		
		formatRegistry.put(PerfKey.MSHR_HIT_ELEMENT_COUNT,      "%.0f");
		formatRegistry.put(PerfKey.MSHR_HIT_ELEMENT_RATIO,      "%.2f");
		formatRegistry.put(PerfKey.MSHR_MISS_ELEMENT_COUNT_ALL, "%.0f");
		formatRegistry.put(PerfKey.MSHR_MISS_ELEMENT_COUNT_VC1, "%.0f");
		formatRegistry.put(PerfKey.MSHR_MISS_ELEMENT_RATIO_ALL, "%.2f");
		formatRegistry.put(PerfKey.MSHR_MISS_ELEMENT_RATIO_VC1, "%.2f");
		
		formatRegistry.put(PerfKey.V_LOAD_ELEMENT_COUNT_ALL, "%.0f");
		formatRegistry.put(PerfKey.V_LOAD_ELEMENT_COUNT_VC1, "%.0f");
		formatRegistry.put(PerfKey.V_LOAD_INST_COUNT_ALL,    "%.0f");
		formatRegistry.put(PerfKey.V_LOAD_INST_COUNT_VC1,    "%.0f");
		
		formatRegistry.put(PerfKey.MPI_COMM_TIME,               "%.2f");
		formatRegistry.put(PerfKey.MPI_IDLE_TIME,               "%.2f");
		formatRegistry.put(PerfKey.MPI_COMM_ELAPSED_RATIO,      "%.2f");
		formatRegistry.put(PerfKey.MPI_IDLE_ELAPSED_RATIO,      "%.2f");
		// This metric is a length, but it uses "%.2f" because it is an average and can be
		// fractional, unlike the "%.0f" used for the plain counts.
		formatRegistry.put(PerfKey.MPI_DATA_AVERAGE_LENGTH,     "%.2f");
		formatRegistry.put(PerfKey.MPI_DATA_COUNT,              "%.0f");
		formatRegistry.put(PerfKey.MPI_DATA_TOTAL_LENGTH,       "%.2f");
		
	}

}
