/*
 * Unchecked error the trace reader throws for an empty path list, malformed data or mismatched
 * headers.
 */
package com.zenlabex.hpc.ftrace.profile.tflow;

public class TflowException extends RuntimeException {
	
	public TflowException(String message) {
		super(message);
	}

	public TflowException(Throwable cause) {
		super(cause);
	}

	public TflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
