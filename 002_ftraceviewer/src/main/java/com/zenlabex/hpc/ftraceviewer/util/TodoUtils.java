/*
 * Declares an empty, deprecated class with no fields or methods.
 */
package com.zenlabex.hpc.ftraceviewer.util;

@Deprecated
public class TodoUtils {
}
