package com.selvirio.stratusphere.data.inspection.rollup.impl;

import com.selvirio.objectbase.AbstractObject;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Top-level rollup settings. Each default* field has a like-named field in
 * RollupTableConfiguration, except defaultSourceTablesPatterns,
 * defaultSourceTablesExcludesPatterns and defaultTargetTableSuffix. Getters return the stored
 * objects themselves, not copies, so changes made through them alter this configuration.
 */
class RollupConfiguration extends AbstractObject {
	/**
	 * Primitive, so it reads 0 when never set, unlike the wrapper fields below, which read null.
	 */
	private int rollupJobPeriodMin;
	/**
	 * Only tables and defaultRollupPeriods are declared as List, so only they promise a fixed
	 * order.
	 */
	private List<RollupTableConfiguration> tables;
	private Collection<AutoMapColumnConfiguration> defaultAutoMapColumns;
	private Collection<String> defaultSourceTablesPatterns;
	private Collection<String> defaultSourceTablesExcludesPatterns;
	/**
	 * Periods are plain strings. Nothing in this class checks them against a known unit.
	 */
	private List<String> defaultRollupPeriods;
	private String defaultStartTimeColumnName;
	private String defaultEndTimeColumnName;
	private String defaultProcessedColumn;
	private String defaultTargetTableSuffix;
	private String defaultParentTable;
	/**
	 * The Integer and Boolean fields may be null when unset, so check them before unboxing.
	 */
	private Integer maxRowsPerMinPeriod;
	private Integer maxRowsPerPeriod;
	private Boolean defaultPassThroughUnmappedColumns;
	private String defaultObjectIdentifierColumn;
	private Collection<String> defaultPassThroughExcludesPatterns;
	private Collection<String> defaultAutoMapExcludesPatterns;

	/**
	 * @return the defaultObjectIdentifierColumn
	 */
	public String getDefaultObjectIdentifierColumn() {
		return defaultObjectIdentifierColumn;
	}

	/**
	 * @param defaultObjectIdentifierColumn the defaultObjectIdentifierColumn to set
	 */
	public void setDefaultObjectIdentifierColumn(String defaultObjectIdentifierColumn) {
		this.defaultObjectIdentifierColumn = defaultObjectIdentifierColumn;
	}

	/**
	 * @return the defaultParentTable
	 */
	public String getDefaultParentTable() {
		return defaultParentTable;
	}

	/**
	 * @param defaultParentTable the defaultParentTable to set
	 */
	public void setDefaultParentTable(String defaultParentTable) {
		this.defaultParentTable = defaultParentTable;
	}

	/**
	 * @return the defaultAutoMapExcludesPatterns
	 */
	public Collection<String> getDefaultAutoMapExcludesPatterns() {
		return defaultAutoMapExcludesPatterns;
	}

	/**
	 * @param defaultAutoMapExcludesPatterns the defaultAutoMapExcludesPatterns to
	 *                                       set
	 */
	public void setDefaultAutoMapExcludesPatterns(Collection<String> defaultAutoMapExcludesPatterns) {
		this.defaultAutoMapExcludesPatterns = defaultAutoMapExcludesPatterns;
	}

	/**
	 * @return the defaultPassThroughExcludesPatterns
	 */
	public Collection<String> getDefaultPassThroughExcludesPatterns() {
		return defaultPassThroughExcludesPatterns;
	}

	/**
	 * @param defaultPassThroughExcludesPatterns the
	 *                                           defaultPassThroughExcludesPatterns
	 *                                           to set
	 */
	public void setDefaultPassThroughExcludesPatterns(Collection<String> defaultPassThroughExcludesPatterns) {
		this.defaultPassThroughExcludesPatterns = defaultPassThroughExcludesPatterns;
	}

	/**
	 * @return the defaultPassThroughUnmappedColumns
	 */
	public Boolean getDefaultPassThroughUnmappedColumns() {
		return defaultPassThroughUnmappedColumns;
	}

	/**
	 * @param defaultPassThroughUnmappedColumns the defaultPassThroughUnmappedColumns
	 *                                          to set
	 */
	public void setDefaultPassThroughUnmappedColumns(Boolean defaultPassThroughUnmappedColumns) {
		this.defaultPassThroughUnmappedColumns = defaultPassThroughUnmappedColumns;
	}

	/**
	 * @return the maxRowsPerMinPeriod
	 */
	public Integer getMaxRowsPerMinPeriod() {
		return maxRowsPerMinPeriod;
	}

	/**
	 * @param maxRowsPerMinPeriod the maxRowsPerMinPeriod to set
	 */
	public void setMaxRowsPerMinPeriod(Integer maxRowsPerMinPeriod) {
		this.maxRowsPerMinPeriod = maxRowsPerMinPeriod;
	}

	/**
	 * @return the maxRowsPerPeriod
	 */
	public Integer getMaxRowsPerPeriod() {
		return maxRowsPerPeriod;
	}

	/**
	 * @param maxRowsPerPeriod the maxRowsPerPeriod to set
	 */
	public void setMaxRowsPerPeriod(Integer maxRowsPerPeriod) {
		this.maxRowsPerPeriod = maxRowsPerPeriod;
	}

	/**
	 * @return the defaultTargetTableSuffix
	 */
	public String getDefaultTargetTableSuffix() {
		return defaultTargetTableSuffix;
	}

	/**
	 * @param defaultTargetTableSuffix the defaultTargetTableSuffix to set
	 */
	public void setDefaultTargetTableSuffix(String defaultTargetTableSuffix) {
		this.defaultTargetTableSuffix = defaultTargetTableSuffix;
	}

	/**
	 * @return the defaultStartTimeColumnName
	 */
	public String getDefaultStartTimeColumnName() {
		return defaultStartTimeColumnName;
	}

	/**
	 * @param defaultStartTimeColumnName the defaultStartTimeColumnName to set
	 */
	public void setDefaultStartTimeColumnName(String defaultStartTimeColumnName) {
		this.defaultStartTimeColumnName = defaultStartTimeColumnName;
	}

	/**
	 * @return the defaultEndTimeColumnName
	 */
	public String getDefaultEndTimeColumnName() {
		return defaultEndTimeColumnName;
	}

	/**
	 * @param defaultEndTimeColumnName the defaultEndTimeColumnName to set
	 */
	public void setDefaultEndTimeColumnName(String defaultEndTimeColumnName) {
		this.defaultEndTimeColumnName = defaultEndTimeColumnName;
	}

	/**
	 * @return the defaultProcessedColumn
	 */
	public String getDefaultProcessedColumn() {
		return defaultProcessedColumn;
	}

	/**
	 * @param defaultProcessedColumn the defaultProcessedColumn to set
	 */
	public void setDefaultProcessedColumn(String defaultProcessedColumn) {
		this.defaultProcessedColumn = defaultProcessedColumn;
	}

	/**
	 * @return the defaultSourceTablesPatterns
	 */
	public Collection<String> getDefaultSourceTablesPatterns() {
		return defaultSourceTablesPatterns;
	}

	/**
	 * @param defaultSourceTablesPatterns the defaultSourceTablesPatterns to set
	 */
	public void setDefaultSourceTablesPatterns(Collection<String> defaultSourceTablesPatterns) {
		this.defaultSourceTablesPatterns = defaultSourceTablesPatterns;
	}

	/**
	 * @return the defaultSourceTablesExcludesPatterns
	 */
	public Collection<String> getDefaultSourceTablesExcludesPatterns() {
		return defaultSourceTablesExcludesPatterns;
	}

	/**
	 * @param defaultSourceTablesExcludesPatterns the
	 *                                            defaultSourceTablesExcludesPatterns
	 *                                            to set
	 */
	public void setDefaultSourceTablesExcludesPatterns(Collection<String> defaultSourceTablesExcludesPatterns) {
		this.defaultSourceTablesExcludesPatterns = defaultSourceTablesExcludesPatterns;
	}

	/**
	 * @return the defaultRollupPeriods
	 */
	public List<String> getDefaultRollupPeriods() {
		return defaultRollupPeriods;
	}

	/**
	 * @param defaultRollupPeriods the defaultRollupPeriods to set
	 */
	public void setDefaultRollupPeriods(List<String> defaultRollupPeriods) {
		this.defaultRollupPeriods = defaultRollupPeriods;
	}

	/**
	 * @return the defaultAutoMapColumns
	 */
	public Collection<AutoMapColumnConfiguration> getDefaultAutoMapColumns() {
		return defaultAutoMapColumns;
	}

	/**
	 * @param defaultAutoMapColumns the defaultAutoMapColumns to set
	 */
	public void setDefaultAutoMapColumns(Collection<AutoMapColumnConfiguration> defaultAutoMapColumns) {
		this.defaultAutoMapColumns = defaultAutoMapColumns;
	}

	/**
	 * @return the tables
	 */
	public List<RollupTableConfiguration> getTables() {
		return tables;
	}

	/**
	 * @param tables the tables to set
	 */
	public void setTables(List<RollupTableConfiguration> tables) {
		this.tables = tables;
	}

	/**
	 * @return the rollupJobPeriodMin
	 */
	public int getRollupJobPeriodMin() {
		return rollupJobPeriodMin;
	}

	/**
	 * @param rollupJobPeriodMin the rollupJobPeriodMin to set
	 */
	public void setRollupJobPeriodMin(int rollupJobPeriodMin) {
		this.rollupJobPeriodMin = rollupJobPeriodMin;
	}

	@Override
	public String toString() {
		// Reflection-based, so every field is printed, and each table prints through its own
		// toString.
		return ToStringBuilder.reflectionToString(this);
	}

}
