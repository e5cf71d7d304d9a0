/*
 * Loads objects and arrays from a StructSource that is set separately from, and before, the load
 * calls.
 */
package com.zenlabex.hpc.ftrace.util.struct;

public interface StructMapper {

    public StructSource getSource();
    public void setSource(StructSource source);

    public void load(Object object);
    public <T> T load(Class<T> clazz);
    public <T> T load(Class<T> clazz, int... dimensions);
}
