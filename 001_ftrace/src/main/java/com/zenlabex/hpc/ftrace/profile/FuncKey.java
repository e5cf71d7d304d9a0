/*
 * A CodeKey subtype created only through of.
 */
package com.zenlabex.hpc.ftrace.profile;

public class FuncKey extends CodeKey {
	private FuncKey(long addr, String name){
		super(addr, name);
	}
	public static FuncKey of(long addr, String name){
		return new FuncKey(addr, name);
	}
}
