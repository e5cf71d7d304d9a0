/*
 * Unchecked exception for struct loading failures, often wrapping a reflective or I/O cause so
 * callers need no throws clause.
 */
package com.zenlabex.hpc.ftrace.util.struct;

public class StructException extends RuntimeException {

    public StructException(String message) {
        super(message);
    }

    public StructException(Throwable cause) {
        super(cause);
    }

    public StructException(String message, Throwable cause) {
        super(message, cause);
    }

}
