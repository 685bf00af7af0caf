/*
 * Mutable settings for one auto-mapped column rule: column name patterns, a RollupType, a
 * condition string and a custom rollup string, each with a plain getter and setter.
 */
package com.selvirio.stratusphere.data.inspection.rollup.impl;

import java.util.Collection;

import org.apache.commons.lang3.builder.ToStringBuilder;

class AutoMapColumnConfiguration {
	/**
	 * Stored as the very collection passed to the setter; the getter hands back that same
	 * reference.
	 */
	private Collection<String> columnNamePatterns;
	private RollupType rollupType;
	private String rollupCondition;
	private String customRollup;

	/**
	 * @return the customRollup
	 */
	public String getCustomRollup() {
		return customRollup;
	}

	/**
	 * @param customRollup the customRollup to set
	 */
	public void setCustomRollup(String customRollup) {
		this.customRollup = customRollup;
	}

	public String getRollupCondition() {
		return rollupCondition;
	}

	public void setRollupCondition(String rollupCondition) {
		this.rollupCondition = rollupCondition;
	}

	public Collection<String> getColumnNamePatterns() {
		return columnNamePatterns;
	}

	public void setColumnNamePatterns(Collection<String> columnNamePatterns) {
		this.columnNamePatterns = columnNamePatterns;
	}

	public RollupType getRollupType() {
		return rollupType;
	}

	public void setRollupType(RollupType rollupType) {
		this.rollupType = rollupType;
	}

	@Override
	public String toString() {
		// Reflection prints every field, so fields added later show up here without changing this
		// method.
		return ToStringBuilder.reflectionToString(this);
	}

}
