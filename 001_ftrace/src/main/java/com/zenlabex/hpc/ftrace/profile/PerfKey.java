/*
 * Turns aggregated counters into named performance metrics: each constant reads counter totals
 * from a Dataset through aggregate, scales cycle counts by the tick lengths held in a Runinfo, and
 * returns a double from its own _calculate body. Callers go through calculate, which first checks
 * that the Runinfo lists the key as available, then clamps any negative result to 0; the
 * three-argument overload also passes that result through a UnitPrefix. Each constant also carries
 * a UnitBase, which supplies its prefix list, and a Stackable flag that sets what isStackable and
 * isRankStackable report. Divisions go through divideOrZero, so a zero denominator gives 0 instead
 * of Infinity or NaN.
 */
package com.zenlabex.hpc.ftrace.profile;

import java.util.List;

/**
 * Constant bodies may call other constants' calculate, as AVERAGE_TIME does, so those keys must be
 * available too.
 */
public enum PerfKey {

    /**
     * This key carries no number: once the availability check in calculate passes, calling
     * calculate on it always throws, so callers that list all keys must treat it separately.
     */
    PROC_NAME(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            throw new UnsupportedOperationException("calculate is unsupported");
        }
    },
    /**
     * The two call counts are added as longs, then widened to double; for example 3 explicit and 5
     * implicit calls give 8.0.
     */
    FREQUENCY(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long explicitNcalls = dataset.aggregate(Counter.EXPLICIT_NCALLS);
            final long implicitNcalls = dataset.aggregate(Counter.IMPLICIT_NCALLS);
            return explicitNcalls + implicitNcalls;
        }
    },
    /**
     * Multiplies the STM count by the base tick, so 2,000,000 ticks at 1e-6 s give 2.0 s; OK_RANK
     * makes isRankStackable true and isStackable false.
     */
    ELAPSED_TIME(UnitBase.SEC, Stackable.OK_RANK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_STM) * baseTick(runinfo);
        }
    },
    /**
     * Uses the USRCC cycle count and the core tick, unlike ELAPSED_TIME, which uses the base tick.
     */
    EXCLUSIVE_TIME(UnitBase.SEC, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_USRCC) * coreTick(runinfo);
        }
    },
    /**
     * Both values come from the public calculate, so FREQUENCY and EXCLUSIVE_TIME must also be
     * available or this throws; the frequency is cut to a long, and zero calls give 0, e.g. 2.0 s
     * over 4 calls gives 0.5 s.
     */
    AVERAGE_TIME(UnitBase.SEC, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long frequency = (long) FREQUENCY.calculate(runinfo, dataset);
            return divideOrZero(EXCLUSIVE_TIME.calculate(runinfo, dataset), frequency);
        }
    },
    /**
     * PMC9 times 8 over PMC4, both as longs, then divided as doubles: 100 and 400 give 800 / 400 =
     * 2.0; a zero PMC4 gives 0.
     */
    BYTE_PER_FLOP(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long vlec = dataset.aggregate(Counter.HWCOUNTER_PMC9);
            final long fpec = dataset.aggregate(Counter.HWCOUNTER_PMC4);
            return divideOrZero(vlec * 8, fpec);
        }
    },
    /**
     * The operation count ex - vx + ve2 + fmaec is divided by the user time in seconds (usrcc
     * times core tick) and then by 1e6; 3e9 operations over 1.5 s give 2e9 per second, so 2000.0.
     * A zero usrcc makes the denominator 0 and the result 0.
     */
    MOPS(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long usrcc = dataset.aggregate(Counter.HWCOUNTER_USRCC);
            final long ex = dataset.aggregate(Counter.fromName(Counter.EX));
            final long vx = dataset.aggregate(Counter.fromName(Counter.VX));
            final long ve2 = dataset.aggregate(Counter.fromName(Counter.VE2));
            final long fmaec = dataset.aggregate(Counter.fromName(Counter.FMAEC));
            return divideOrZero(ex - vx + ve2 + fmaec, usrcc * coreTick(runinfo)) / 1e6;
        }
    },
    /**
     * Same numerator as MOPS, but the seconds come from STM and the base tick, so the rate is
     * taken over elapsed time instead of user cycles.
     */
    MOPS_ELAPSED(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long stm = dataset.aggregate(Counter.HWCOUNTER_STM);
            final long ex = dataset.aggregate(Counter.fromName(Counter.EX));
            final long vx = dataset.aggregate(Counter.fromName(Counter.VX));
            final long ve2 = dataset.aggregate(Counter.fromName(Counter.VE2));
            final long fmaec = dataset.aggregate(Counter.fromName(Counter.FMAEC));
            return divideOrZero(ex - vx + ve2 + fmaec, stm * baseTick(runinfo)) / 1e6;
        }
    },
    /**
     * Floating-point count per user second in millions: 4e8 over 0.5 s gives 800.0.
     */
    MFLOPS(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long usrcc = dataset.aggregate(Counter.HWCOUNTER_USRCC);
            final long fpec = dataset.aggregate(Counter.fromName(Counter.FPEC));
            return divideOrZero(fpec, usrcc * coreTick(runinfo)) / 1e6;
        }
    },
    /**
     * Same as MFLOPS but over elapsed time from STM and the base tick.
     */
    MFLOPS_EPALSED(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long stm = dataset.aggregate(Counter.HWCOUNTER_STM);
            final long fpec = dataset.aggregate(Counter.fromName(Counter.FPEC));
            return divideOrZero(fpec, stm * baseTick(runinfo)) / 1e6;
        }
    },
    /**
     * The share of ve2 + fmaec within the MOPS operation total, capped at 1: ex 100, vx 20, ve2
     * 50, fmaec 10 give 60 / 140, about 0.43.
     */
    V_OP_RATIO(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long vx = dataset.aggregate(Counter.fromName(Counter.VX));
            final long ex = dataset.aggregate(Counter.fromName(Counter.EX));
            final long ve2 = dataset.aggregate(Counter.fromName(Counter.VE2));
            final long fmaec = dataset.aggregate(Counter.fromName(Counter.FMAEC));
            return Math.min(1d, divideOrZero(ve2 + fmaec, ex - vx + ve2 + fmaec));
        }
    },
    /**
     * Ratio of the VE count to the VX count; 6400 over 100 gives 64.0, and a zero VX gives 0.
     */
    A_V_LENGTH(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long vx = dataset.aggregate(Counter.fromName(Counter.VX));
            final long ve = dataset.aggregate(Counter.fromName(Counter.VE));
            return divideOrZero(ve, vx);
        }
    },
    /**
     * Like the time keys after it, converts a cycle count to seconds by multiplying by the core
     * tick; these keys are marked OK, so isStackable is true.
     */
    VECTOR_TIME(UnitBase.SEC, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.fromName(Counter.VECC)) * coreTick(runinfo);
        }
    },
    /**
     * The cache and port time keys down to CPU_PORT_CONF_TIME each read their own named counter
     * and use the same cycles-times-core-tick rule.
     */
    L1_CACHE_MISS_TIME(UnitBase.SEC, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.fromName(Counter.L1MCC)) * coreTick(runinfo);
        }
    },
    L1_I_CACHE_MISS_TIME(UnitBase.SEC, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.fromName(Counter.L1IMCC)) * coreTick(runinfo);
        }
    },
    L1_O_CACHE_MISS_TIME(UnitBase.SEC, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.fromName(Counter.L1OMCC)) * coreTick(runinfo);
        }
    },
    L2_CACHE_MISS_TIME(UnitBase.SEC, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.fromName(Counter.L2MCC)) * coreTick(runinfo);
        }
    },
    CPU_PORT_CONF_TIME(UnitBase.SEC, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.fromName(Counter.PTCC)) * coreTick(runinfo);
        }
    },
    /**
     * For example vlec 200 and vlcme2 50 give 150 / 200 = 0.75.
     */
    VLD_LLC_HIT_ELEMENT_RATIO(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long vlec = dataset.aggregate(Counter.fromName(Counter.VLEC));
            final long vlcme2 = dataset.aggregate(Counter.fromName(Counter.VLCME2));
            // If VLCME2 exceeds VLEC, the difference goes negative and calculate clamps it to 0. A
            // zero vlec yields 0.
            return divideOrZero(vlec - vlcme2, vlec);
        }
    },
    /**
     * Arithmetic and load execution times use the core tick like the other cycle-based times.
     */
    V_ARITH_EXEC_TIME(UnitBase.SEC, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.fromName(Counter.VAREC)) * coreTick(runinfo);
        }
    },
    V_LOAD_EXEC_TIME(UnitBase.SEC, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.fromName(Counter.VLDEC)) * coreTick(runinfo);
        }
    },
    /**
     * Load plus store counts times 4, over the flop count, capped at 100: ltrc 30, strc 20, fpec
     * 100 give 200 / 100 = 2.0; with fpec 1 the raw 200.0 is capped to 100.0.
     */
    REQUIRED_BYTE_PER_FLOP(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long ltrc = dataset.aggregate(Counter.fromName(Counter.LTRC));
            final long strc = dataset.aggregate(Counter.fromName(Counter.STRC));
            final long fpec = dataset.aggregate(Counter.fromName(Counter.FPEC));
            return Math.min(divideOrZero((ltrc + strc) * 4, fpec), 100d);
        }
    },
    /**
     * Store part alone of REQUIRED_BYTE_PER_FLOP, with the same factor 4 and cap of 100.
     */
    REQUIRED_STORE_BYTE_PER_FLOP(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long strc = dataset.aggregate(Counter.fromName(Counter.STRC));
            final long fpec = dataset.aggregate(Counter.fromName(Counter.FPEC));
            return Math.min(divideOrZero(strc * 4, fpec), 100d);
        }
    },
    /**
     * Load part alone, with the same factor 4 and cap of 100.
     */
    REQUIRED_LOAD_BYTE_PER_FLOP(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long ltrc = dataset.aggregate(Counter.fromName(Counter.LTRC));
            final long fpec = dataset.aggregate(Counter.fromName(Counter.FPEC));
            return Math.min(divideOrZero(ltrc * 4, fpec), 100d);
        }
    },
    /**
     * Uses a factor of 128 on VLCME instead of 4, so small flop counts reach the 100 cap quickly:
     * vlcme 10 and fpec 20 give 1280 / 20 = 64.0.
     */
    ACTUAL_LOAD_BYTE_PER_FLOP(UnitBase.NONE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long fpec = dataset.aggregate(Counter.fromName(Counter.FPEC));
            final long vlcme = dataset.aggregate(Counter.fromName(Counter.VLCME));
            return Math.min(divideOrZero(vlcme * 128, fpec), 100d);
        }
    },
    /**
     * The count keys from here on return a raw aggregated counter as a double with no tick
     * scaling.
     */
    FLOP_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.fromName(Counter.FPEC));
        }
    },
    FMA_ELEMENT_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.fromName(Counter.FMAEC));
        }
    },
    V_INST_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC1);
        }
    },
    V_ELEMENT_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC2);
        }
    },
    BRANCH_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC10);
        }
    },
    BPF_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC8);
        }
    },
    /**
     * A time built from the PMC9 count and the core tick, but marked NG, so neither isStackable
     * nor isRankStackable is true for it.
     */
    INST_PIPE_HOLD_TIME(UnitBase.SEC, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC9) * coreTick(runinfo);
        }
    },
    /**
     * Same cycles-times-core-tick rule on PMC14, also marked NG.
     */
    SHARED_RESOURCE_TIME(UnitBase.SEC, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC14) * coreTick(runinfo);
        }
    },
    V_LOAD_INST_COUNT_ALL(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC8);
        }
    },
    V_LOAD_INST_COUNT_VC1(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC8);
        }
    },
    MEMORY_VEC_LOAD_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC10);
        }
    },
    ADB_HIT_INST_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC10);
        }
    },
    /**
     * PMC10 over PMC8, capped at 1: 30 over 40 gives 0.75, and 50 over 40 gives 1.0 instead of
     * 1.25.
     */
    ADB_HIT_INST_RATIO_ALL(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long pmc01 = dataset.aggregate(Counter.HWCOUNTER_PMC10);
            final long pmc00 = dataset.aggregate(Counter.HWCOUNTER_PMC8);
            return Math.min(1d, divideOrZero(pmc01, pmc00));
        }
    },
    /**
     * Same formula and cap as ADB_HIT_INST_RATIO_ALL.
     */
    ADB_HIT_INST_RATIO_VC1(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long pmc01 = dataset.aggregate(Counter.HWCOUNTER_PMC10);
            final long pmc00 = dataset.aggregate(Counter.HWCOUNTER_PMC8);
            return Math.min(1d, divideOrZero(pmc01, pmc00));
        }
    },
    V_LOAD_ELEMENT_COUNT_ALL(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC9);
        }
    },
    V_LOAD_ELEMENT_COUNT_VC1(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC9);
        }
    },
    ADB_HIT_ELEMENT_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC14);
        }
    },
    /**
     * PMC14 over PMC9, capped at 1; a zero PMC9 gives 0.
     */
    ADB_HIT_ELEMENT_RATIO_ALL(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long pmc03 = dataset.aggregate(Counter.HWCOUNTER_PMC14);
            final long pmc02 = dataset.aggregate(Counter.HWCOUNTER_PMC9);
            return Math.min(1d, divideOrZero(pmc03, pmc02));
        }
    },
    ADB_HIT_ELEMENT_RATIO_VC1(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long pmc03 = dataset.aggregate(Counter.HWCOUNTER_PMC14);
            final long pmc02 = dataset.aggregate(Counter.HWCOUNTER_PMC9);
            return Math.min(1d, divideOrZero(pmc03, pmc02));
        }
    },
    MSHR_HIT_ELEMENT_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC14);
        }
    },
    /**
     * This ratio has no upper cap of 1, unlike the ratios around it; only the lower clamp to 0 in
     * calculate applies.
     */
    MSHR_HIT_ELEMENT_RATIO(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long pmc03 = dataset.aggregate(Counter.HWCOUNTER_PMC14);
            final long pmc02 = dataset.aggregate(Counter.HWCOUNTER_PMC9);
            return divideOrZero(pmc03, pmc02);
        }
    },
    MSHR_MISS_ELEMENT_COUNT_ALL(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC14);
        }
    },
    MSHR_MISS_ELEMENT_COUNT_VC1(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.HWCOUNTER_PMC14);
        }
    },
    /**
     * PMC14 over PMC9 with the cap at 1, as in the ADB element ratios.
     */
    MSHR_MISS_ELEMENT_RATIO_ALL(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long pmc03 = dataset.aggregate(Counter.HWCOUNTER_PMC14);
            final long pmc02 = dataset.aggregate(Counter.HWCOUNTER_PMC9);
            return Math.min(1d, divideOrZero(pmc03, pmc02));
        }
    },
    MSHR_MISS_ELEMENT_RATIO_VC1(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long pmc03 = dataset.aggregate(Counter.HWCOUNTER_PMC14);
            final long pmc02 = dataset.aggregate(Counter.HWCOUNTER_PMC9);
            return Math.min(1d, divideOrZero(pmc03, pmc02));
        }
    },
    /**
     * The MPI times use the base tick like ELAPSED_TIME and are likewise OK_RANK.
     */
    MPI_COMM_TIME(UnitBase.SEC, Stackable.OK_RANK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.MPI_COMM_STM) * baseTick(runinfo);
        }
    },
    MPI_IDLE_TIME(UnitBase.SEC, Stackable.OK_RANK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.MPI_IDLE_STM) * baseTick(runinfo);
        }
    },
    /**
     * Communication ticks over STM ticks, both in base-tick units, so no tick scaling is needed;
     * capped at 1.
     */
    MPI_COMM_ELAPSED_RATIO(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long stm = dataset.aggregate(Counter.HWCOUNTER_STM);
            final long comm = dataset.aggregate(Counter.MPI_COMM_STM);
            return Math.min(1d, divideOrZero(comm, stm));
        }
    },
    /**
     * Idle ticks over STM ticks, capped at 1 in the same way.
     */
    MPI_IDLE_ELAPSED_RATIO(UnitBase.RATIO, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long stm = dataset.aggregate(Counter.HWCOUNTER_STM);
            final long idle = dataset.aggregate(Counter.MPI_IDLE_STM);
            return Math.min(1d, divideOrZero(idle, stm));
        }
    },
    /**
     * Average bytes per message; checks count itself instead of calling divideOrZero but gives the
     * same 0 on zero: 4096 bytes over 4 messages give 1024.0.
     */
    MPI_DATA_AVERAGE_LENGTH(UnitBase.BYTE, Stackable.NG) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            final long count = dataset.aggregate(Counter.MPI_DATA_COUNT);
            final long length = dataset.aggregate(Counter.MPI_DATA_LENGTH);
            if (count == 0) {
                return 0;
            }
            return (double) length / count;
        }
    },
    MPI_DATA_COUNT(UnitBase.COUNT, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.MPI_DATA_COUNT);
        }
    },
    MPI_DATA_TOTAL_LENGTH(UnitBase.BYTE, Stackable.OK) {
        @Override
        double _calculate(final Runinfo runinfo, final Dataset dataset) {
            return dataset.aggregate(Counter.MPI_DATA_LENGTH);
        }
    },
    /**
     * Ends the constant list so the fields and methods below can follow.
     */
    ;

    /**
     * isStackable is true only for OK and isRankStackable only for OK_RANK; NG makes both false.
     */
    enum Stackable {
        OK, NG, OK_RANK
    }

    /**
     * Unit family for this key; getUnitPrefixes reads its prefix list from here.
     */
    private final UnitBase base;
    private final Stackable stackable;

    PerfKey(UnitBase base, Stackable stackable) {
        this.base = base;
        this.stackable = stackable;
    }

    /**
     * Throws before any counter is read if the Runinfo's list of keys does not contain this
     * constant.
     */
    private void checkIfAvailable(Runinfo runinfo) {
        if (!runinfo.getPerfKeys().contains(this)) {
            throw new UnsupportedOperationException(this + " is not available");
        }
    }

    /**
     * Per-constant formula; it may return a negative value, so callers use calculate, which adds
     * the check and the clamp.
     */
    abstract double _calculate(Runinfo runinfo, Dataset dataset);

    /**
     * Math.max(0, ...) turns any negative result, such as from a counter difference, into 0.0;
     * e.g. -0.2 becomes 0.0, while 0.75 passes through.
     */
    double calculate(final Runinfo runinfo, final Dataset dataset) {
        checkIfAvailable(runinfo);
        return Math.max(0, _calculate(runinfo, dataset));
    }

    /**
     * Thin wrappers that read the tick lengths fresh from the Runinfo on each call.
     */
    private static final double baseTick(final Runinfo runinfo) {
        return runinfo.getBaseTick();
    }

    private static final double coreTick(final Runinfo runinfo) {
        return runinfo.getCoreTick();
    }

    /**
     * Only an exact zero denominator is guarded; long arguments widen to double, so
     * divideOrZero(5, 0) is 0.0 and divideOrZero(5, 2) is 2.5.
     */
    private static final double divideOrZero(final double numer, final double denom) {
        return (denom == 0) ? 0d : (numer / denom);
    }

    public UnitBase getUnitBase() {
        return base;
    }

    /**
     * True only for keys built with Stackable.OK.
     */
    public boolean isStackable() {
        if (this.stackable == Stackable.OK)
            return true;
        return false;
    }

    /**
     * True only for keys built with Stackable.OK_RANK.
     */
    public boolean isRankStackable() {
        if (this.stackable == Stackable.OK_RANK)
            return true;
        return false;
    }

    /**
     * Delegates to the UnitBase, so every key with the same base offers the same prefixes.
     */
    public List<UnitPrefix> getUnitPrefixes() {
        return base.getPrefixes();
    }

    /**
     * Goes through calculate, so the availability check and the clamp to 0 run before the value is
     * handed to prefix.apply.
     */
    double calculate(final Runinfo runinfo, final Dataset dataset, final UnitPrefix prefix) {
        return prefix.apply(calculate(runinfo, dataset));
    }
}
