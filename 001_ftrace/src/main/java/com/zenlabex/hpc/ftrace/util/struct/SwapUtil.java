/*
 * Turns a value read in big-endian order into the given byte order: BIG_ENDIAN returns it
 * unchanged, and any other order reverses its bytes. The struct sources apply it to each
 * multi-byte value they read.
 */
package com.zenlabex.hpc.ftrace.util.struct;

import java.nio.ByteOrder;

public abstract class SwapUtil {

    static short hton(short v, ByteOrder b) {
        if (b.equals(ByteOrder.BIG_ENDIAN)) {
            return v;
        } else {
            // For example 0x0100, read from bytes 01 00, becomes 1.
            return Short.reverseBytes(v);
        }
    }

    static int hton(int v, ByteOrder b) {
        if (b.equals(ByteOrder.BIG_ENDIAN)) {
            return v;
        } else {
            return Integer.reverseBytes(v);
        }
    }

    static long hton(long v, ByteOrder b) {
        if (b.equals(ByteOrder.BIG_ENDIAN)) {
            return v;
        } else {
            return Long.reverseBytes(v);
        }
    }

    static float hton(float v, ByteOrder b) {
        if (b.equals(ByteOrder.BIG_ENDIAN)) {
            return v;
        } else {
            // Raw bits keep NaN payloads intact; bits 0x0000803F reverse to 0x3F800000, which is
            // 1.0f.
            return Float.intBitsToFloat(Integer.reverseBytes(Float.floatToRawIntBits(v)));
        }
    }

    static double hton(double v, ByteOrder b) {
        if (b.equals(ByteOrder.BIG_ENDIAN)) {
            return v;
        } else {
            return Double.longBitsToDouble(Long.reverseBytes(Double.doubleToRawLongBits(v)));
        }
    }
}
