package com.zenlabex.hpc.ftrace.profile;

/**
 * 実行構造の要素 (MPIユニヴァース、MPIランク、OpenMPタスク) をIDで表す抽象クラスです。
 * Keys of the same class and id are equal; the natural order is by id, then by class name.
 */
public abstract class ExecKey implements ZoneKey {

	private final int id;

	protected ExecKey(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id == ((ExecKey) obj).id;
	}

	@Override
	public int hashCode() {
		return 31 * getClass().getName().hashCode() + id;
	}

	@Override
	public int compareTo(ZoneKey that) {
		ExecKey other = (ExecKey) that;
		int result = Integer.compare(id, other.id);
		return (result != 0) ? result : getClass().getName().compareTo(other.getClass().getName());
	}

	@Override
	public String toString() {
		return String.format("%s(%d)", getClass().getSimpleName(), id);
	}

}
