/*
 * Reads struct values one after another from a ByteBuffer, each call advancing the buffer's
 * position by the value's size. Multi-byte values are read in the buffer's own order and then
 * passed to SwapUtil.hton, which reverses their bytes unless endian is big-endian.
 */
package com.zenlabex.hpc.ftrace.util.struct;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferStructSource extends NoStructSource {

    private ByteBuffer buffer;
    private int skipBytes;
    private ByteOrder endian;

    public ByteBufferStructSource(ByteBuffer buffer) {
        this(buffer, DEFAULT_NULL_SKIP_BYTES, DEFAULT_ENDIAN);
    }

    public ByteBufferStructSource(ByteBuffer buffer, int skipBytes, ByteOrder endian) {
        this.buffer = buffer;
        this.skipBytes = skipBytes;
        this.endian = endian;
    }

    @Override
    public void loadNull() {
        // A null slot skips skipBytes bytes without reading them, 8 by default.
        buffer.position(buffer.position()+skipBytes);
    }

    @Override
    public byte loadByte() {
        return buffer.get();
    }

    @Override
    public short loadShort() {
        return SwapUtil.hton(buffer.getShort(), endian);
    }

    @Override
    public int loadInt() {
        return SwapUtil.hton(buffer.getInt(), endian);
    }

    @Override
    public long loadLong() {
        return SwapUtil.hton(buffer.getLong(), endian);
    }

    @Override
    public float loadFloat() {
        return SwapUtil.hton(buffer.getFloat(), endian);
    }

    @Override
    public double loadDouble() {
        return SwapUtil.hton(buffer.getDouble(), endian);
    }

}
