/*
 * Holds one source-to-target column mapping and how it is rolled up, as plain mutable properties
 * visible only inside the package.
 */
package com.selvirio.stratusphere.data.inspection.rollup.impl;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * How one source column is rolled up into a target column.
 */
class RollupColumnConfiguration {
	private String sourceColumn;
	private String targetColumn;
	/**
	 * Chooses how the target value is computed; when it is CUSTOM, the SQL comes from customRollup
	 * instead.
	 */
	private RollupType rollupType;
	private String customRollup;

	public String getSourceColumn() {
		return sourceColumn;
	}

	public void setSourceColumn(String sourceColumn) {
		this.sourceColumn = sourceColumn;
	}

	public String getTargetColumn() {
		return targetColumn;
	}

	public void setTargetColumn(String targetColumn) {
		this.targetColumn = targetColumn;
	}

	public RollupType getRollupType() {
		return rollupType;
	}

	public void setRollupType(RollupType rollupType) {
		this.rollupType = rollupType;
	}

	/**
	 * @return The SQL expression of a {@link RollupType#CUSTOM} rollup.
	 */
	public String getCustomRollup() {
		return customRollup;
	}

	public void setCustomRollup(String customRollup) {
		this.customRollup = customRollup;
	}

	/**
	 * Built by reflection, so new fields appear in the output without changing this method.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
