/*
 * Marks a field for the struct mapper to fill; value sets its order among a class's bound fields.
 */
package com.zenlabex.hpc.ftrace.util.struct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Bind {
    int value();
}
