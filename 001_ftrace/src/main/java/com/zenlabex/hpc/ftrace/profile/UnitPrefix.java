/*
 * Converts a value in base units to a prefixed scale through apply: sub-unit prefixes and pct
 * multiply, larger prefixes divide by powers of 1000, or of 1024 for the binary ones.
 */
package com.zenlabex.hpc.ftrace.profile;

/**
 * 計測性能指標の単位を表す列挙型です．
 * 単位係数の表現に使われます．
 */
public enum UnitPrefix {
	__ { // 1E0
		@Override
		double apply(double value) {
			return value;
		}
	},
	m { // 1E-3
		@Override
		double apply(double value) {
			// Example: 0.0025 seconds becomes 2.5 milliseconds.
			return value * 1000.0;
		}
	},
	u { // 1E-6
		@Override
		double apply(double value) {
			return value * 1000.0 * 1000.0;
		}
	},
	K { // 1E3
		@Override
		double apply(double value) {
			return value / 1000.0;
		}
	},
	M { // 1E6
		@Override
		double apply(double value) {
			return value / 1000.0 / 1000.0;
		}
	},
	G { // 1E9
		@Override
		double apply(double value) {
			return value / 1000.0 / 1000.0 / 1000.0;
		}
	},
	T { // 1E12
		@Override
		double apply(double value) {
			return value / 1000.0 / 1000.0 / 1000.0 / 1000.0;
		}
	},
	pct { // make percentage
		@Override
		double apply(double value) {
			// Example: a ratio of 0.25 becomes 25.0.
			return value * 100.0;
		}
	},
	Ki { // 2^10
		@Override
		double apply(double value) {
			// Example: 2048 bytes becomes 2.0.
			return value / 1024.0;
		}
	},
	Mi { // 2^20
		@Override
		double apply(double value) {
			return value / 1024.0 / 1024.0;
		}
	},
	Gi { // 2^30
		@Override
		double apply(double value) {
			return value / 1024.0 / 1024.0 / 1024.0;
		}
	},
	Ti { // 2^40
		@Override
		double apply(double value) {
			return value / 1024.0 / 1024.0 / 1024.0 / 1024.0;
		}
	},
	;

	/**
	 * Package-private; each constant supplies its own body.
	 */
	abstract double apply(double value);
}
