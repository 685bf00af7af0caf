package com.selvirio.stratusphere.data.inspection.rollup.impl;

import com.selvirio.objectbase.AbstractObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Settings for one rollup table. Wrapper and collection fields read null when unset, and primary
 * reads false. Getters return the stored objects themselves, so changes made through them alter
 * this configuration.
 */
class RollupTableConfiguration extends AbstractObject {
	private String sourceTable;
	private String sourceFile;
	private String sourceSql;
	private String sourceSqlSchemaQuery;
	private String targetTable;
	/**
	 * A List, so the given period order is kept. The periods are plain strings and are not checked
	 * here.
	 */
	private List<String> rollupPeriods;
	private String startTimeColumnName;
	private String endTimeColumnName;
	private String processedColumn;
	/**
	 * A Set, so a key column named twice is kept once.
	 */
	private Set<String> primaryKeyColumns;
	private Collection<AutoMapColumnConfiguration> autoMapColumns;
	private Collection<RollupColumnConfiguration> rollupColumns;
	/**
	 * A nullable Boolean. Its getter isPassThroughUnmappedColumns returns it as is, so callers
	 * must check for null before unboxing.
	 */
	private Boolean passThroughUnmappedColumns;
	private Collection<String> autoMapExcludesPatterns;
	private Collection<String> passThroughExcludesPatterns;
	/**
	 * Primitive, so it is false unless set, unlike the nullable passThroughUnmappedColumns.
	 */
	private boolean primary;
	private Map<String, ColumnInformation> columnInformation;
	private String parentTable;
	private String objectIdentifierColumn;
	/**
	 * IndexDefinition fields have no accessors and are read and written directly within this
	 * package.
	 */
	private Collection<IndexDefinition> indexes;
	private Collection<String> excludePrimaryKeys;

	/**
	 * @return the excludePrimaryKeys
	 */
	public Collection<String> getExcludePrimaryKeys() {
		return excludePrimaryKeys;
	}

	/**
	 * @param excludePrimaryKeys the excludePrimaryKeys to set
	 */
	public void setExcludePrimaryKeys(Collection<String> excludePrimaryKeys) {
		this.excludePrimaryKeys = excludePrimaryKeys;
	}

	/**
	 * @return the indexes
	 */
	public Collection<IndexDefinition> getIndexes() {
		return indexes;
	}

	/**
	 * @param indexes the indexes to set
	 */
	public void setIndexes(Collection<IndexDefinition> indexes) {
		this.indexes = indexes;
	}

	/**
	 * @return the sourceSqlSchemaQuery
	 */
	public String getSourceSqlSchemaQuery() {
		return sourceSqlSchemaQuery;
	}

	/**
	 * @param sourceSqlSchemaQuery the sourceSqlSchemaQuery to set
	 */
	public void setSourceSqlSchemaQuery(String sourceSqlSchemaQuery) {
		this.sourceSqlSchemaQuery = sourceSqlSchemaQuery;
	}

	/**
	 * @return the sourceFile
	 */
	public String getSourceFile() {
		return sourceFile;
	}

	/**
	 * @param sourceFile the sourceFile to set
	 */
	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	/**
	 * @return the sourceSql
	 */
	public String getSourceSql() {
		return sourceSql;
	}

	/**
	 * @param sourceSql the sourceSql to set
	 */
	public void setSourceSql(String sourceSql) {
		this.sourceSql = sourceSql;
	}

	/**
	 * @return the objectIdentifierColumn
	 */
	public String getObjectIdentifierColumn() {
		return objectIdentifierColumn;
	}

	/**
	 * @param objectIdentifierColumn the objectIdentifierColumn to set
	 */
	public void setObjectIdentifierColumn(String objectIdentifierColumn) {
		this.objectIdentifierColumn = objectIdentifierColumn;
	}

	/**
	 * @return the parentTable
	 */
	public String getParentTable() {
		return parentTable;
	}

	/**
	 * @param parentTable the parentTable to set
	 */
	public void setParentTable(String parentTable) {
		this.parentTable = parentTable;
	}

	/**
	 * @return the columnInformation
	 */
	public Map<String, ColumnInformation> getColumnInformation() {
		return columnInformation;
	}

	/**
	 * @param columnInformation the columnInformation to set
	 */
	public void setColumnInformation(Map<String, ColumnInformation> columnInformation) {
		this.columnInformation = columnInformation;
	}

	/**
	 * @return the primary
	 */
	public boolean isPrimary() {
		return primary;
	}

	/**
	 * @param primary the primary to set
	 */
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	/**
	 * @return the passThroughExcludesPatterns
	 */
	public Collection<String> getPassThroughExcludesPatterns() {
		return passThroughExcludesPatterns;
	}

	/**
	 * @param passThroughExcludesPatterns the passThroughExcludesPatterns to set
	 */
	public void setPassThroughExcludesPatterns(Collection<String> passThroughExcludesPatterns) {
		this.passThroughExcludesPatterns = passThroughExcludesPatterns;
	}

	/**
	 * @return the autoMapExcludesPatterns
	 */
	public Collection<String> getAutoMapExcludesPatterns() {
		return autoMapExcludesPatterns;
	}

	/**
	 * @param autoMapExcludesPatterns the autoMapExcludesPatterns to set
	 */
	public void setAutoMapExcludesPatterns(Collection<String> autoMapExcludesPatterns) {
		this.autoMapExcludesPatterns = autoMapExcludesPatterns;
	}

	/**
	 * @return the passThroughUnmappedColumns
	 */
	public Boolean isPassThroughUnmappedColumns() {
		return passThroughUnmappedColumns;
	}

	/**
	 * @param passThroughUnmappedColumns the passThroughUnmappedColumns to set
	 */
	public void setPassThroughUnmappedColumns(Boolean passThroughUnmappedColumns) {
		this.passThroughUnmappedColumns = passThroughUnmappedColumns;
	}

	/**
	 * @return the autoMapColumns
	 */
	public Collection<AutoMapColumnConfiguration> getAutoMapColumns() {
		return autoMapColumns;
	}

	/**
	 * @param autoMapColumns the autoMapColumns to set
	 */
	public void setAutoMapColumns(Collection<AutoMapColumnConfiguration> autoMapColumns) {
		this.autoMapColumns = autoMapColumns;
	}

	/**
	 * @return the processedColumn
	 */
	public String getProcessedColumn() {
		return processedColumn;
	}

	/**
	 * @param processedColumn the processedColumn to set
	 */
	public void setProcessedColumn(String processedColumn) {
		this.processedColumn = processedColumn;
	}

	/**
	 * @return the rollupColumns
	 */
	public Collection<RollupColumnConfiguration> getRollupColumns() {
		return rollupColumns;
	}

	/**
	 * @param rollupColumns the rollupColumns to set
	 */
	public void setRollupColumns(Collection<RollupColumnConfiguration> rollupColumns) {
		this.rollupColumns = rollupColumns;
	}

	/**
	 * @return the primaryKeyColumns
	 */
	public Set<String> getPrimaryKeyColumns() {
		return primaryKeyColumns;
	}

	/**
	 * @param primaryKeyColumns the primaryKeyColumns to set
	 */
	public void setPrimaryKeyColumns(Set<String> primaryKeyColumns) {
		this.primaryKeyColumns = primaryKeyColumns;
	}

	/**
	 * @return the startTimeColumnName
	 */
	public String getStartTimeColumnName() {
		return startTimeColumnName;
	}

	/**
	 * @param startTimeColumnName the startTimeColumnName to set
	 */
	public void setStartTimeColumnName(String startTimeColumnName) {
		this.startTimeColumnName = startTimeColumnName;
	}

	/**
	 * @return the endTimeColumnName
	 */
	public String getEndTimeColumnName() {
		return endTimeColumnName;
	}

	/**
	 * @param endTimeColumnName the endTimeColumnName to set
	 */
	public void setEndTimeColumnName(String endTimeColumnName) {
		this.endTimeColumnName = endTimeColumnName;
	}

	/**
	 * @return the sourceTable
	 */
	public String getSourceTable() {
		return sourceTable;
	}

	/**
	 * @param sourceTable the sourceTable to set
	 */
	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}

	/**
	 * @return the targetTable
	 */
	public String getTargetTable() {
		return targetTable;
	}

	/**
	 * @param targetTable the targetTable to set
	 */
	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}

	/**
	 * @return the rollupPeriods
	 */
	public List<String> getRollupPeriods() {
		return rollupPeriods;
	}

	/**
	 * @param rollupPeriods the rollupPeriods to set
	 */
	public void setRollupPeriods(List<String> rollupPeriods) {
		this.rollupPeriods = rollupPeriods;
	}

	@Override
	public String toString() {
		// Reflection-based. IndexDefinition has no toString of its own, so each index prints as
		// its class name and hash code.
		return ToStringBuilder.reflectionToString(this);
	}

}
