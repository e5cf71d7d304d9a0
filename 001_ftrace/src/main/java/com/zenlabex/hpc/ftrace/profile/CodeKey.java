package com.zenlabex.hpc.ftrace.profile;

import java.util.Objects;

/**
 * コードの階層構造内の要素 (関数、ユーザー定義領域) を表す抽象クラスです。
 * Keys of the same class, address and name are equal; the natural order is by name, then by
 * class name and address.
 */
public abstract class CodeKey implements ZoneKey {

	private final long addr;
	private final String name;

	protected CodeKey(long addr, String name) {
		this.addr = addr;
		this.name = name;
	}

	public long getAddr() {
		return addr;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		CodeKey that = (CodeKey) obj;
		return addr == that.addr && Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass().getName(), addr, name);
	}

	@Override
	public int compareTo(ZoneKey that) {
		CodeKey other = (CodeKey) that;
		int result = name.compareTo(other.name);
		if (result == 0) {
			result = getClass().getName().compareTo(other.getClass().getName());
		}
		return (result != 0) ? result : Long.compare(addr, other.addr);
	}

	@Override
	public String toString() {
		return name;
	}

}
