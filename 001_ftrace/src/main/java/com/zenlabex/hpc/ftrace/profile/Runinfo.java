/*
 * Holds the measurement-time settings of one Ftrace run as an immutable value and derives from
 * them the list of performance keys the run can show. A Builder with public fields collects the
 * values, and its build method passes itself to the package constructor, which copies them and
 * then computes perfKeys from the PMMR mode, the architecture, the exec types and the detail level
 * read through FtraceUtil. equals and hashCode cover the measured fields but leave perfKeys out,
 * so two runs with equal fields compare equal even if built under different detail levels.
 */
package com.zenlabex.hpc.ftrace.profile;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;
import com.zenlabex.hpc.ftrace.util.struct.FtraceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Ftraceのデータ計測時情報を表す値オブジェクトのクラスです。
 */
public class Runinfo {

	private final Date execDate;
	private final ArchType archType;
	private final long numCores;
	private final double coreTick;
	private final double baseTick;
	private final MemType memType;
	private final long memSize;
	private final ADBMode adbMode;
	private final PMMRMode pmmrMode;
	private final Set<ExecType> execType;
	private final List<PerfKey> perfKeys;

	/**
	 * Requires the builder's pmmr and execType to be non-null, because computing perfKeys switches
	 * on the PMMR mode and queries the exec type set; the builder's exeClock is not copied.
	 */
	Runinfo(Runinfo.Builder b) {
		this.execDate = b.execDate;
		this.archType = b.archType;
		this.numCores = b.numCores;
		this.coreTick = b.coreTick;
		this.baseTick = b.baseTick;
		this.memType = b.memType;
		this.memSize = b.memSize;
		this.adbMode = b.adbMode;
		this.pmmrMode = b.pmmr;
		this.execType = b.execType;
		// Must stay last: the key helpers read pmmrMode, archType and execType from this object,
		// and those would still be null if this ran earlier.
		this.perfKeys = initPerfKeys();
	}

	private List<PerfKey> initPerfKeys() {
		// A set, because both helpers can add the same key, such as ELAPSED_TIME for an MPI run at
		// NORMAL, or FLOP_COUNT for VE_VECTOR_MEM at DETAIL3.
		Set<PerfKey> perfKeys = new HashSet<>();
		addPerfKeysInFtrace(perfKeys);
		addPerfKeysInFtraceViewer(perfKeys);

		// Sorting by PerfKey's natural order gives callers a stable order whatever the hash set's
		// iteration order.
		return Ordering.natural().immutableSortedCopy(
				new ArrayList<>(perfKeys));
	}

	/**
	 * Below NORMAL nothing is added. Example: NORMAL with VE_VECTOR_OP on an MPI run gives 3
	 * common, 8 vector and 8 MPI keys, 19 in all.
	 */
	private void addPerfKeysInFtrace(Set<PerfKey> perfKeys) {
		int detail = FtraceUtil.getDetail();
		if (detail >= FtraceUtil.NORMAL) {
			perfKeys.add(PerfKey.FREQUENCY);
			perfKeys.add(PerfKey.EXCLUSIVE_TIME);
			perfKeys.add(PerfKey.AVERAGE_TIME);
			// Only the two VE modes add keys here; every other mode falls through the switch with
			// nothing added.
			switch (getPMMRMode()) {
			case VE_VECTOR_OP:
				perfKeys.add(PerfKey.MOPS);
				perfKeys.add(PerfKey.MFLOPS);
				perfKeys.add(PerfKey.V_OP_RATIO);
				perfKeys.add(PerfKey.A_V_LENGTH);
				perfKeys.add(PerfKey.VECTOR_TIME);
				perfKeys.add(PerfKey.L1_CACHE_MISS_TIME);
				perfKeys.add(PerfKey.CPU_PORT_CONF_TIME);
				perfKeys.add(PerfKey.VLD_LLC_HIT_ELEMENT_RATIO);
				break;
			case VE_VECTOR_MEM:
				perfKeys.add(PerfKey.MOPS);
				perfKeys.add(PerfKey.MFLOPS);
				perfKeys.add(PerfKey.V_OP_RATIO);
				perfKeys.add(PerfKey.A_V_LENGTH);
				perfKeys.add(PerfKey.VECTOR_TIME);
				perfKeys.add(PerfKey.L1_I_CACHE_MISS_TIME);
				perfKeys.add(PerfKey.L1_O_CACHE_MISS_TIME);
				perfKeys.add(PerfKey.L2_CACHE_MISS_TIME);
				perfKeys.add(PerfKey.REQUIRED_BYTE_PER_FLOP);
				perfKeys.add(PerfKey.REQUIRED_STORE_BYTE_PER_FLOP);
				perfKeys.add(PerfKey.REQUIRED_LOAD_BYTE_PER_FLOP);
				perfKeys.add(PerfKey.ACTUAL_LOAD_BYTE_PER_FLOP);
				perfKeys.add(PerfKey.FLOP_COUNT);
				perfKeys.add(PerfKey.FMA_ELEMENT_COUNT);
				break;
			}
			if (isMPIProgram()) {
				perfKeys.add(PerfKey.ELAPSED_TIME);
				perfKeys.add(PerfKey.MPI_COMM_TIME);
				perfKeys.add(PerfKey.MPI_IDLE_TIME);
				perfKeys.add(PerfKey.MPI_COMM_ELAPSED_RATIO);
				perfKeys.add(PerfKey.MPI_IDLE_ELAPSED_RATIO);
				perfKeys.add(PerfKey.MPI_DATA_COUNT);
				perfKeys.add(PerfKey.MPI_DATA_TOTAL_LENGTH);
				perfKeys.add(PerfKey.MPI_DATA_AVERAGE_LENGTH);
			}
		}
	}

	/**
	 * Example: DETAIL3 with PS6_ADB_ALL adds ELAPSED_TIME and V_LOAD_ELEMENT_COUNT_ALL, then the
	 * four DETAIL2 counters and BYTE_PER_FLOP, then FLOP_COUNT and both ALL hit ratios.
	 */
	private void addPerfKeysInFtraceViewer(Set<PerfKey> perfKeys) {
		int detail = FtraceUtil.getDetail();
		if (detail >= FtraceUtil.NORMAL) {
			perfKeys.add(PerfKey.ELAPSED_TIME);
			switch(getPMMRMode()) {
			// These three modes and PS6_ADB_MEM_ALL get the ALL load count; PS6_ADB,
			// PS6_MSHR_MISS_ADB and PS6_ADB_MEM get the VC1 count.
			case PS6_ADB_ALL:
			case PS6_MSHR_HIT:
			case PS6_MSHR_MISS:
				perfKeys.add(PerfKey.V_LOAD_ELEMENT_COUNT_ALL);
				break;
			case PS6_ADB:
			case PS6_MSHR_MISS_ADB:
				perfKeys.add(PerfKey.V_LOAD_ELEMENT_COUNT_VC1);
				break;
			case PS6_ADB_MEM_ALL:
				perfKeys.add(PerfKey.V_LOAD_ELEMENT_COUNT_ALL);
				break;
			case PS6_ADB_MEM:
				perfKeys.add(PerfKey.V_LOAD_ELEMENT_COUNT_VC1);
				break;
			}
		}
		// Levels are cumulative: DETAIL3 also receives every key added for NORMAL and DETAIL2.
		if (FtraceUtil.DETAIL2 <= detail) {
			perfKeys.add(PerfKey.V_INST_COUNT);
			perfKeys.add(PerfKey.V_ELEMENT_COUNT);
			perfKeys.add(PerfKey.MOPS_ELAPSED);
			perfKeys.add(PerfKey.MFLOPS_EPALSED);
			// BYTE_PER_FLOP is added only for the two all-element ADB modes.
			switch(getPMMRMode()) {
			case PS6_ADB_ALL:
			case PS6_ADB_MEM_ALL:
				perfKeys.add(PerfKey.BYTE_PER_FLOP);
				break;
			}
		}
		if (FtraceUtil.DETAIL3 <= detail) {
			perfKeys.add(PerfKey.FLOP_COUNT);
			switch(getPMMRMode()) {
			case PS6_ADB_ALL:
				perfKeys.add(PerfKey.ADB_HIT_INST_RATIO_ALL);
				perfKeys.add(PerfKey.ADB_HIT_ELEMENT_RATIO_ALL);
				break;
			case PS6_ADB:
				perfKeys.add(PerfKey.ADB_HIT_INST_RATIO_VC1);
				perfKeys.add(PerfKey.ADB_HIT_ELEMENT_RATIO_VC1);
				break;
			case PS6_MSHR_HIT:
				perfKeys.add(PerfKey.MSHR_HIT_ELEMENT_RATIO);
				break;
			case PS6_MSHR_MISS:
				perfKeys.add(PerfKey.MSHR_MISS_ELEMENT_RATIO_ALL);
				break;
			case PS6_MSHR_MISS_ADB:
				perfKeys.add(PerfKey.MSHR_MISS_ELEMENT_RATIO_VC1);
				break;
			case PS6_ADB_MEM_ALL:
				perfKeys.add(PerfKey.ADB_HIT_ELEMENT_RATIO_ALL);
				break;
			case PS6_ADB_MEM:
				perfKeys.add(PerfKey.ADB_HIT_ELEMENT_RATIO_VC1);
				break;
			}
		}
		// SX-ACE with unknown PMMR mode
		if (detail >= FtraceUtil.NORMAL && archType == ArchType.SXACE && getPMMRMode() == PMMRMode.UNKNOWN) {
			// An SX-ACE run whose mode is UNKNOWN thus still gets the ALL load count and ALL hit
			// ratio at NORMAL and above.
			perfKeys.add(PerfKey.V_LOAD_ELEMENT_COUNT_ALL);
			perfKeys.add(PerfKey.ADB_HIT_ELEMENT_RATIO_ALL);
		}
	}

	/**
	 * execType and perfKeys are shared references, and perfKeys is taken over rather than
	 * recomputed, so the detail level in effect when the source was built still applies.
	 */
	public Runinfo(Runinfo other) {
		this.execDate = other.execDate;
		this.archType = other.archType;
		this.numCores = other.numCores;
		this.coreTick = other.coreTick;
		this.baseTick = other.baseTick;
		this.memType = other.memType;
		this.memSize = other.memSize;
		this.adbMode = other.adbMode;
		this.pmmrMode = other.pmmrMode;
		this.execType = other.execType;
		this.perfKeys = other.perfKeys;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		else if (this == obj) {
			return true;
		}
		else if (getClass() != obj.getClass()) {
			return false;
		}
		else {
			Runinfo that = getClass().cast(obj);
			// Every object field on this side must be non-null, since equals is called on it;
			// perfKeys is not compared.
			if (  ! this.execDate.equals(that.execDate)
				|| ! this.archType.equals(that.archType)
				||   this.numCores != that.numCores
				||   this.coreTick != that.coreTick
				||   this.baseTick != that.baseTick
				|| ! this.memType.equals(that.memType)
				||   this.memSize != that.memSize
				|| ! this.adbMode.equals(that.adbMode)
				|| ! this.pmmrMode.equals(that.pmmrMode)
				|| ! this.execType.equals(that.execType) ) {
				return false;
			}
			else {
				return true;
			}
		}
	}

	@Override
	public int hashCode() {
		// Packs the hashes into one int array, using Guava's Longs and Doubles hashes for the
		// primitives; the fields match those in equals, so equal objects hash alike.
		return Arrays.hashCode(new int[] {
				Objects.hash(
						execDate, archType, memType,
						adbMode, pmmrMode, execType
					),
				Longs.hashCode(numCores),
				Doubles.hashCode(coreTick),
				Doubles.hashCode(baseTick),
				Longs.hashCode(memSize)
		});
	}

	/**
	 * Ftrace計測日を返します。
	 *
	 * @return Ftrace計測日
	 */
	public Date getExecDate() {
		return execDate;
	}

	/**
	 * Ftrace計測アーキテクチャを返します。
	 *
	 * @return Ftrace計測アーキテクチャ
	 */
	public ArchType getArchType() {
		return archType;
	}

	/**
	 * Ftrace計測時コア数を返します。
	 *
	 * @return Ftrace計測時コア数
	 */
	public long getNumCores() {
		return numCores;
	}

	/**
	 * Ftrace計測時コアのクロック周期を返します。
	 *
	 * @return Ftrace計測時コアのクロック周期
	 */
	public double getCoreTick() {
		return coreTick;
	}

	/**
	 * Ftrace計測時ベースクロック周期を返します。
	 *
	 * @return Ftrace計測時ベースクロック周期
	 */
	public double getBaseTick() {
		return baseTick;
	}

	/**
	 * Ftrace計測時メモリタイプを返します。
	 *
	 * @return Ftrace計測時メモリタイプ
	 */
	public MemType getMemType() {
		return memType;
	}

	/**
	 * Ftrace計測時メモリサイズを返します。
	 *
	 * @return Ftrace計測時メモリサイズ
	 */
	public long getMemSize() {
		return memSize;
	}

	/**
	 * Ftrace計測時ADBモードを返します。
	 *
	 * @return Ftrace計測時ADBモード
	 */
	public ADBMode getADBMode() {
		return adbMode;
	}

	/**
	 * Ftrace計測時のケイパビリティのモードを返します。
	 *
	 * @return Ftrace計測時のケイパビリティのモード
	 */
	public PMMRMode getPMMRMode() {
		return pmmrMode;
	}

	/**
	 * Ftrace計測プログラムがMPIプログラムか否かを返します。
	 *
	 * @return Ftrace計測プログラムがMPIプログラムなら {@code true}
	 */
	public boolean isMPIProgram() {
		// A set holding both MPI and SMP makes both this and isSMPProgram true.
		return execType.contains(ExecType.MPI);
	}

	/**
	 * Ftrace計測プログラムが共有メモリ型並列プログラムか否かを返します。
	 *
	 * @return Ftrace計測プログラムが共有メモリ型並列プログラムなら {@code true}
	 */
	public boolean isSMPProgram() {
		return execType.contains(ExecType.SMP);
	}

	/**
	 * Ftraceで計測可能な性能指標のリストを返します。
	 *
	 * @return Ftraceで計測可能な性能指標のリスト
	 */
	public List<PerfKey> getPerfKeys() {
		return perfKeys;
	}

	/**
	 * Runinfoクラスのビルダーです。
	 */
	public static class Builder {

		// Runinfo-like values
		public Date execDate;
		public ArchType archType;
		public long numCores;
		public double coreTick;
		public double baseTick;
		public MemType memType;
		public long memSize;
		public ADBMode adbMode;
		public PMMRMode pmmr;
		public Set<ExecType> execType;

		// other metadata
		public double exeClock;

		/**
		 * {@code Runinfo} object を生成します。
		 *
		 * @return Runinfoクラスのオブジェクト
		 */
		public Runinfo build() {
			// Each call makes a new Runinfo and recomputes perfKeys from the current detail level.
			return new Runinfo(this);
		}

	}

	/**
	 * Ftrace計測アーキテクチャの種類です。
	 */
	public static enum ArchType {
		UNKNOWN,
		SX4,
		SX5,
		SX6,
		SX6i,
		SX7,
		SX8,
		SX8R,
		SX9,
		SXACE,
		VE
	}

	/**
	 * メモリタイプの種類です。
	 */
	public static enum MemType {
		UNKNOWN,
		SDRAM,
		DDR_SDRAM,
		DDR2_SDRAM,
		DDR3_SDRAM,
		FCRAM,
		FPLRAM
	}

	/**
	 * ADBのモードの種類です。
	 */
	public static enum ADBMode {
		UNKNOWN,
		N,
		V,
		S,
		SV,
		D
	}

	/**
	 * ケイパビリティレジスタのモードの種類です。
	 */
	public static enum PMMRMode {
		/**
		 * Only VE_VECTOR_OP and VE_VECTOR_MEM add keys in addPerfKeysInFtrace, and only the PS6_
		 * modes after PS6_NORMAL add mode-specific viewer keys; UNKNOWN matters only for SXACE.
		 */
		UNKNOWN,
		NONE,
		PS4,
		PS5,
		PS5_2,
		PS6_NORMAL,
		PS6_ADB_ALL,
		PS6_ADB,
		PS6_MSHR_HIT,
		PS6_MSHR_MISS,
		PS6_MSHR_MISS_ADB,
		PS6_ADB_MEM_ALL,
		PS6_ADB_MEM,
		VE_VECTOR_OP,
		VE_VECTOR_MEM,
	}

	/**
	 * プログラムの実行形態の種類です。
	 */
	public static enum ExecType {
		/**
		 * Held as a set in Runinfo, so a run can be both, either or neither.
		 */
		MPI, SMP
	}

}
