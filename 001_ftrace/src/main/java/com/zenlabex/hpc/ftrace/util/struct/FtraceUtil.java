/*
 * Picks a trace detail level from two system properties, trying the numeric detail property first
 * and the mode name second, with NORMAL as the fallback; setDetail and setMode write those same
 * properties.
 */
package com.zenlabex.hpc.ftrace.util.struct;

public class FtraceUtil {

    public static final String PROP_MODE = "fv.mode";
    public static final String PROP_DETAIL = "fv.detail";

    public static final int NORMAL = 0;
    public static final int MEM_DETAIL = 1;
    public static final int DETAIL1 = 2;
    public static final int DETAIL2 = 3;
    public static final int DETAIL3 = 4;

    public static int getDetail() {
        try {
            // Any nonzero number, e.g. "1" or "-3", maps to DETAIL2; an absent property makes
            // parseInt throw NumberFormatException, so the mode is tried next.
            if (Integer.parseInt(System.getProperty(PROP_DETAIL)) != 0) {
                return DETAIL2;
            }
            return NORMAL;
        } catch (NullPointerException | NumberFormatException e) {
            try {
                // Switching on an absent mode throws NullPointerException, which is caught below
                // and gives NORMAL; unknown names also give NORMAL.
                switch (System.getProperty(PROP_MODE)) {
                case "NORMAL":
                    return NORMAL;
                case "DETAIL1":
                    return DETAIL1;
                case "DETAIL2":
                    return DETAIL2;
                case "DETAIL3":
                    return DETAIL3;
                case "MEM_DETAIL":
                    return MEM_DETAIL;
                default:
                    return NORMAL;
                }
            } catch (NullPointerException e1) {
                return NORMAL;
            }
        }
    }

    public static void setDetail(int detail) {
        System.setProperty(PROP_DETAIL, Integer.toString(detail));
    }

    public static void setMode(String mode) {
        System.setProperty(PROP_MODE, mode);
    }
}
