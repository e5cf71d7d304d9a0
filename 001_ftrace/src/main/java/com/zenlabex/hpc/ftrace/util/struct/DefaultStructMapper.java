/*
 * Fills objects and arrays from a StructSource by reflection, taking values in a fixed depth-first
 * order. The class-based load methods allocate the target and create objects for non-primitive
 * leaf slots. They then hand it to load(Object), which reads each primitive array element or each
 * @Bind field in Bind order and recurses into nested objects and arrays. A null reference met
 * during loading consumes one null slot from the source. setSource must be called before loading,
 * since the initial source rejects every read.
 */
package com.zenlabex.hpc.ftrace.util.struct;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DefaultStructMapper implements StructMapper {

    /**
     * Shared default source; it holds no state, and each read on it throws StructException.
     */
    private static final StructSource NO_SOURCE = new NoStructSource();

    private StructSource source;

    public DefaultStructMapper() {
        source = NO_SOURCE;
    }

    @Override
    public StructSource getSource() {
        return source;
    }

    @Override
    public void setSource(StructSource source) {
        this.source = source;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T load(Class<T> clazz) {
        try {
            // Loads through a one-element array so that the array path allocates the instance; for
            // int.class one int is read and returned boxed.
            return (T) Array.get(load(Array.newInstance(clazz, 1).getClass(), 1), 0);
        } catch (StructException e) {
            // Rethrown as is, so an existing StructException is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new StructException(e);
        }
    }

    @Override
    public <T> T load(Class<T> clazz, int... dimensions) {
        // The leaf type below all array levels, e.g. Foo for Foo[][].
        Class<?> ctype = getArrayElementType(clazz);
        checkIfNotPrimitiveWrapper(ctype);
        // Allocates every array level at once, e.g. dimensions {2, 3} with int give int[2][3].
        Object object = Array.newInstance(ctype, dimensions);
        try {
            // Rejects a dimension count that does not match clazz: Foo[][].class with {4} builds
            // Foo[4], which fails the cast and becomes a StructException.
            clazz.cast(object);
        } catch (ClassCastException e) {
            throw new StructException(e);
        }
        if (!ctype.isPrimitive()) {
            // Leaf objects must exist before load(Object), otherwise each null slot would be read
            // as a null skip instead of a struct.
            newArrayElements(object);
        }
        load(object);
        return clazz.cast(object);
    }

    @Override
    public void load(Object object) {
        try {
            if (object == null) {
                source.loadNull();
                return;
            } else {
                Class<?> clazz = object.getClass();
                // A boxed value, such as a non-null Integer field, is rejected here instead of
                // being read.
                checkIfNotPrimitiveWrapper(clazz);
                if (clazz.isArray()) {
                    Class<?> ctype = clazz.getComponentType();
                    int length = Array.getLength(object);
                    for (int i=0; i<length; i++) {
                        // Object or nested-array elements recurse; primitive elements are read in
                        // index order.
                        if (!ctype.isPrimitive()) {
                            load(Array.get(object, i));
                        } else if (ctype.equals(byte.class)) {
                            Array.set(object, i, source.loadByte());
                        } else if (ctype.equals(short.class)) {
                            Array.set(object, i, source.loadShort());
                        } else if (ctype.equals(int.class)) {
                            Array.set(object, i, source.loadInt());
                        } else if (ctype.equals(long.class)) {
                            Array.set(object, i, source.loadLong());
                        } else if (ctype.equals(float.class)) {
                            Array.set(object, i, source.loadFloat());
                        } else if (ctype.equals(double.class)) {
                            Array.set(object, i, source.loadDouble());
                        } else {
                            throw new StructException(String.format("array '%s' must consist primitive except boolean, char, and void", object));
                        }
                    }
                    return;
                } else if (!clazz.isPrimitive()) {
                    // Only fields declared on this class are visited, so a class with no @Bind
                    // fields reads nothing and superclass fields are not loaded by this method.
                    for (Field field : getBindedFields(clazz)) {
                        // Lets private bound fields be read and written.
                        field.setAccessible(true);
                        Class<?> ctype = field.getType();
                        if (!ctype.isPrimitive()) {
                            // The field's current value is loaded in place, so a nested struct
                            // field must already hold an object to be filled; a null one consumes
                            // a null slot.
                            load(field.get(object));
                        } else if (ctype.equals(byte.class)) {
                            field.set(object, source.loadByte());
                        } else if (ctype.equals(short.class)) {
                            field.set(object, source.loadShort());
                        } else if (ctype.equals(int.class)) {
                            field.set(object, source.loadInt());
                        } else if (ctype.equals(long.class)) {
                            field.set(object, source.loadLong());
                        } else if (ctype.equals(float.class)) {
                            field.set(object, source.loadFloat());
                        } else if (ctype.equals(double.class)) {
                            field.set(object, source.loadDouble());
                        } else {
                            throw new StructException(String.format("field '%s' must be primitive except boolean, char, and void", object));
                        }
                    }
                    return;
                } else {
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new StructException(e);
        }
    }

    private static final Comparator<Field> memberComparator = new Comparator<Field>() {
        @Override
        public int compare(Field member1, Field member2) {
            int pos1 = member1.getAnnotation(Bind.class).value();
            int pos2 = member2.getAnnotation(Bind.class).value();
            return Integer.compare(pos1, pos2);
        }
    };

    public List<Field> getBindedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (isBindedField(field)) {
                // An annotated field that is final, static or otherwise not an ordinary instance
                // field stops the load with StructException rather than being skipped.
                checkIfNormalField(field);
                fields.add(field);
            }
        }
        // Collections.sort is stable, so equal Bind values keep the order getDeclaredFields
        // returned, which the JDK leaves unspecified.
        Collections.sort(fields, memberComparator);
        return fields;
    }

    private static final void checkIfNotPrimitiveWrapper(Class<?> clazz) {
        // Boxed types cannot be filled in place, so they are refused as struct or leaf types.
        if (clazz.equals(Byte.class)
                || clazz.equals(Short.class)
                || clazz.equals(Integer.class)
                || clazz.equals(Long.class)
                || clazz.equals(Float.class)
                || clazz.equals(Double.class)
                || clazz.equals(Void.class)
                || clazz.equals(Boolean.class)
                || clazz.equals(Character.class))   {
            throw new StructException(String.format("primitive wrappers (including '%s') can not available to define struct and array", clazz));
        }
    }

    private static final void checkIfNormalField(Field field) {
        int modifiers = field.getModifiers();
        if (field.isSynthetic()
                || field.isEnumConstant()
                || Modifier.isFinal(modifiers)
                || Modifier.isNative(modifiers)
                || Modifier.isStatic(modifiers)
                || Modifier.isAbstract(modifiers)) {
          throw new StructException(String.format("field '%s' must be normal (no-final, no-synthetic, no-static, no-abstract and so on)", field));
        }
    }

    private static final boolean isBindedField(Field field) {
        if (field.getAnnotation(Bind.class) != null) {
            return true;
        }
        return false;
    }

    private static final Class<?> getArrayElementType(Class<?> clazz) {
        while (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        return clazz;
    }

    private static final void newArrayElements(Object array) {
        try {
            Class<?> clazz = array.getClass();
            if (!clazz.isArray()) {
                return;
            }
            Class<?> ctype = clazz.getComponentType();
            if (ctype.isPrimitive()) {
                return;
            }
            int length = Array.getLength(array);
            if (length == 0) {
                return;
            }
            for (int i=0; i<length; i++) {
                Object child = Array.get(array, i);
                // Array.newInstance has already allocated every nested array level, so only leaf
                // slots are null; each gets a new instance from the no-argument constructor, and
                // if that constructor is missing or inaccessible a StructException results.
                if (child == null) {
                    Array.set(array, i, ctype.newInstance());
                }
                if (ctype.isArray()) {
                    newArrayElements(child);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new StructException(e);
        }
    }
}
