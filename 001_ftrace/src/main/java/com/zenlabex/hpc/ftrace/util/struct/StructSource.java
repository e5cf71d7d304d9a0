/*
 * Reads primitive values in sequence, each call consuming the next; loadNull skips one slot, 8
 * bytes by default, and big-endian is the default order.
 */
package com.zenlabex.hpc.ftrace.util.struct;

import java.nio.ByteOrder;

public interface StructSource {

    public static final int DEFAULT_NULL_SKIP_BYTES = 8;
    public static final ByteOrder DEFAULT_ENDIAN = ByteOrder.BIG_ENDIAN;

    public void loadNull();

    public byte loadByte();
    public short loadShort();
    public int loadInt();
    public long loadLong();
    public float loadFloat();
    public double loadDouble();

}
