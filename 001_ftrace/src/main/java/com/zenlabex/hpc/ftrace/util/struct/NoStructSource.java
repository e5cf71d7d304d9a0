/*
 * Rejects every StructSource read by throwing StructException around
 * UnsupportedOperationException, so no input is consumed. DefaultStructMapper starts with one as
 * its source, and the ByteBuffer and DataInput sources extend it while overriding all seven of its
 * methods.
 */
package com.zenlabex.hpc.ftrace.util.struct;

public class NoStructSource implements StructSource {

    private static final String MESSAGE = "This operation is not supported.";

    @Override
    public void loadNull() {
        // Wrapping keeps the failure unchecked and of the same type as other struct errors.
        throw new StructException(new UnsupportedOperationException(MESSAGE));
    }

    @Override
    public byte loadByte() {
        throw new StructException(new UnsupportedOperationException(MESSAGE));
    }

    @Override
    public short loadShort() {
        throw new StructException(new UnsupportedOperationException(MESSAGE));
    }

    @Override
    public int loadInt() {
        throw new StructException(new UnsupportedOperationException(MESSAGE));
    }

    @Override
    public long loadLong() {
        throw new StructException(new UnsupportedOperationException(MESSAGE));
    }

    @Override
    public float loadFloat() {
        throw new StructException(new UnsupportedOperationException(MESSAGE));
    }

    @Override
    public double loadDouble() {
        throw new StructException(new UnsupportedOperationException(MESSAGE));
    }

}
