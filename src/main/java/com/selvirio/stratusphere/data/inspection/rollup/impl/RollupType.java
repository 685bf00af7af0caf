/*
 * Rollup kinds that an auto-mapped column rule can name.
 */
package com.selvirio.stratusphere.data.inspection.rollup.impl;

public enum RollupType {
	MAX, AVG, MIN, TREND, SUM, PASSTHROUGH, IGNORE, MERGE, AND, OR, LAST, FIRST, CUSTOM, AVGNZ
}
