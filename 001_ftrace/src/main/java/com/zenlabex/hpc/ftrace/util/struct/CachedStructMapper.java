/*
 * Keeps each class's sorted bound-field list in a HashMap, so the reflective scan and sort run
 * once per class rather than on every load.
 */
package com.zenlabex.hpc.ftrace.util.struct;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedStructMapper extends DefaultStructMapper {

    private Map<Class<?>, List<Field>> cache;

    public CachedStructMapper() {
        super();
        cache = new HashMap<>();
    }

    @Override
    public List<Field> getBindedFields(Class<?> clazz) {
        if (!cache.containsKey(clazz)) {
            cache.put(clazz, super.getBindedFields(clazz));
        }
        return cache.get(clazz);
    }
}
