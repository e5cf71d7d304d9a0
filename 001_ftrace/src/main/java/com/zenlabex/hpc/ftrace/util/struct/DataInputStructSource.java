/*
 * Reads struct values one after another from a DataInput, which yields primitives in big-endian
 * order; SwapUtil.hton reverses the bytes of multi-byte values when endian is not big-endian. Each
 * IOException, including running out of input, is rethrown as the unchecked StructException, which
 * lets the StructSource methods keep their throws-free signatures.
 */
package com.zenlabex.hpc.ftrace.util.struct;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteOrder;

public class DataInputStructSource extends NoStructSource {

    private DataInput stream;
    private int skipBytes;
    private ByteOrder endian;

    public DataInputStructSource(DataInput stream) {
        this(stream, DEFAULT_NULL_SKIP_BYTES, DEFAULT_ENDIAN);
    }

    public DataInputStructSource(DataInput stream, int skipBytes, ByteOrder endian) {
        this.stream = stream;
        this.skipBytes = skipBytes;
        this.endian = endian;
    }

    @Override
    public void loadNull() {
        try {
            // A null slot asks to skip skipBytes bytes, 8 by default, in place of a value.
            stream.skipBytes(skipBytes);
        } catch (IOException e) {
            throw new StructException(e);
        }
    }

    @Override
    public byte loadByte() {
        try {
            // Single bytes have no order to swap, so they are returned as read.
            return stream.readByte();
        } catch (IOException e) {
            throw new StructException(e);
        }
    }

    @Override
    public short loadShort() {
        try {
            return SwapUtil.hton(stream.readShort(), endian);
        } catch (IOException e) {
            throw new StructException(e);
        }
    }

    @Override
    public int loadInt() {
        try {
            // With LITTLE_ENDIAN, bytes 01 00 00 00 read as 0x01000000 and are reversed to 1.
            return SwapUtil.hton(stream.readInt(), endian);
        } catch (IOException e) {
            throw new StructException(e);
        }
    }

    @Override
    public long loadLong() {
        try {
            return SwapUtil.hton(stream.readLong(), endian);
        } catch (IOException e) {
            throw new StructException(e);
        }
    }

    @Override
    public float loadFloat() {
        try {
            return SwapUtil.hton(stream.readFloat(), endian);
        } catch (IOException e) {
            throw new StructException(e);
        }
    }

    @Override
    public double loadDouble() {
        try {
            return SwapUtil.hton(stream.readDouble(), endian);
        } catch (IOException e) {
            throw new StructException(e);
        }
    }

}
