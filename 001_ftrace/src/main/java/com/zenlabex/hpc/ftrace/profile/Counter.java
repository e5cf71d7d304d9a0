/*
 * Enumerates the counters a profile measure can carry and binds each to the rule Dataset uses to
 * roll its values up. Three constants (HWCOUNTER_STM, MPI_COMM_STM and MPI_IDLE_STM) sum per-code
 * maxima, and the other twenty-one take a plain sum. Each constant's ordinal is the slot for its
 * value in Measure counter arrays and in Dataset's aggregate cache, so the order of constants
 * fixes those layouts. A separate table and the int codes map numbers onto the sixteen PMC
 * constants.
 */
package com.zenlabex.hpc.ftrace.profile;

public enum Counter {
	/**
	 * aggregateInc adds, over every code key, the largest value among that key's measures, rather
	 * than adding every value.
	 */
	HWCOUNTER_STM {public long aggregate(Dataset dataset) {return dataset.aggregateInc(this);}},
	HWCOUNTER_USRCC   {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	/* performance counters */
	HWCOUNTER_PMC0    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC1    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC2    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC3    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC4    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC5    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC6    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC7    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC8    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC9    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC10    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC11    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC12    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC13    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC14    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	HWCOUNTER_PMC15    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	EXPLICIT_NCALLS    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	IMPLICIT_NCALLS    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	/**
	 * Rolled up like HWCOUNTER_STM, one maximum per code key, then summed.
	 */
	MPI_COMM_STM       {public long aggregate(Dataset dataset) {return dataset.aggregateInc(this);}},
	MPI_IDLE_STM    {public long aggregate(Dataset dataset) {return dataset.aggregateInc(this);}},
	MPI_DATA_COUNT     {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	MPI_DATA_LENGTH    {public long aggregate(Dataset dataset) {return dataset.aggregateSum(this);}},
	;

	/**
	 * Picks a PMC constant by name % 16, so 3, 19 and 0x1003 all give HWCOUNTER_PMC3; name must be
	 * non-negative, since a negative remainder indexes outside the table and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Counter fromName(int name){
		return Counter.pmc_mapping[name % 16];
	}

	/**
	 * Position i holds HWCOUNTER_PMCi; fromName depends on this order, not on ordinals, which are
	 * offset by the two constants declared before PMC0.
	 */
	static final Counter pmc_mapping[]={
			HWCOUNTER_PMC0,HWCOUNTER_PMC1,HWCOUNTER_PMC2,HWCOUNTER_PMC3,
			HWCOUNTER_PMC4,HWCOUNTER_PMC5,HWCOUNTER_PMC6,HWCOUNTER_PMC7,
			HWCOUNTER_PMC8,HWCOUNTER_PMC9,HWCOUNTER_PMC10,HWCOUNTER_PMC11,
			HWCOUNTER_PMC12,HWCOUNTER_PMC13,HWCOUNTER_PMC14,HWCOUNTER_PMC15
	};

	/**
	 * Plain int codes, separate from the enum constants; fromName reduces them to their low four
	 * bits, so L1MCC 0x1005 and L2MCC 0x1015 both land on HWCOUNTER_PMC5.
	 */
	public static final int EX        = 0x1000;
	public static final int VX        = 0x1001;
	public static final int FPEC      = 0x1002;
	public static final int VE        = 0x1003;
	public static final int VECC      = 0x1004;
	public static final int L1MCC     = 0x1005;
	public static final int VE2       = 0x1006;
	public static final int VAREC     = 0x1007;
	public static final int VLDEC     = 0x1008;
	public static final int PCCC      = 0x1009;
	public static final int VLDCC     = 0x100A;
	public static final int VLEC      = 0x100B;
	public static final int VLCME     = 0x100C;
	public static final int FMAEC     = 0x100D;
	public static final int PTCC      = 0x100E;
	public static final int TTCC      = 0x100F;
	public static final int L2MCC     = 0x1015;
	public static final int L1IMCC    = 0x1017;
	public static final int L1OMCC    = 0x1018;
	public static final int LTRC      = 0x1019;
	public static final int STRC      = 0x101A;
	public static final int VLCME2    = 0x101C;
	public static final int L1IMC     = 0x1023;
	public static final int L1IAC     = 0x1024;
	public static final int L1OMC     = 0x1025;
	public static final int L1OAC     = 0x1026;
	public static final int L2MC      = 0x1027;
	public static final int L2AC      = 0x1028;
	public static final int BPFC      = 0x1029;
	public static final int BREC      = 0x102A;
	public static final int VLXC      = 0x102B;
	public static final int VLCMX     = 0x102C;
	public static final int FMAXC     = 0x102D;
	public static final int SARCC     = 0x1039;
	public static final int IPHCC     = 0x103A;
	public static final int VLCMX2    = 0x103C;
	public static final int UXC       = 0x1085;
	public static final int UEC       = 0x1090;

	/**
	 * Each constant computes over the whole dataset without caching; Dataset.aggregate wraps this
	 * call with its per-ordinal cache, so callers wanting the cached value go through that method.
	 */
	public abstract long aggregate(Dataset dataset);
}
