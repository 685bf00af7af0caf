/*
 * Describes how one configured field maps onto a database column: the table and column names,
 * optional table conditions, and flags marking the mapping optional, preferred, aggregate, formula
 * or join-primary. Table and column names are lowercased when set. fieldConfig points back to the
 * owning FieldConfiguration and is left out of equals, hashCode and toString.
 */
package com.selvirio.stratusphere.api.reporting.impl.config;

import java.util.Objects;

public class FieldTableConfiguration {
        private String tableName;
        private String columnName;
        private boolean optional;
        private String tableConditions;
        private boolean preferred;
        /**
         * Back-reference that ServiceConfiguration.fromJson sets after parsing. Leaving it out of
         * equality means two mappings with the same table, column and flags compare equal
         * whichever field owns them.
         */
        private FieldConfiguration fieldConfig;
        private boolean aggregate;
        private boolean formula;
        private boolean joinPrimary;

        public boolean isFormula() {
            return formula;
        }

        public void setFormula(boolean formula) {
            this.formula = formula;
        }

        public boolean isAggregate() {
            return aggregate;
        }

        public void setAggregate(boolean aggregate) {
            this.aggregate = aggregate;
        }

        public boolean isPreferred() {
            return preferred;
        }

        public void setPreferred(boolean preferred) {
            this.preferred = preferred;
        }

        public String getTableConditions() {
            return tableConditions;
        }

        public void setTableConditions(String tableConditions) {
            this.tableConditions = tableConditions;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            // Lowercasing on set means 'Sessions' and 'SESSIONS' are stored and compared as
            // 'sessions'. A null name is stored as null.
            this.tableName = tableName != null ? tableName.toLowerCase() : null;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            // Column names are lowercased the same way as table names, so equals compares them
            // case-insensitively with respect to what was set.
            this.columnName = columnName != null ? columnName.toLowerCase() : null;
        }

        public boolean isOptional() {
            return optional;
        }

        public void setOptional(boolean optional) {
            this.optional = optional;
        }

        @Override
        public String toString() {
            return "FieldTableConfiguration{" +
                    "tableName='" + tableName + '\'' +
                    ", columnName='" + columnName + '\'' +
                    ", optional=" + optional +
                    ", tableConditions='" + tableConditions + '\'' +
                    ", preferred=" + preferred +
                    ", aggregate=" + aggregate +
                    ", formula=" + formula +
                    ", joinPrimary=" + joinPrimary +
                    '}';
        }

        public FieldConfiguration getFieldConfig() {
            return fieldConfig;
        }

        public void setFieldConfig(FieldConfiguration fieldConfig) {
            this.fieldConfig = fieldConfig;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FieldTableConfiguration that = (FieldTableConfiguration) o;
            // tableName and columnName are compared with a direct equals call, so both must be
            // non-null on this object; a null on the other object only gives false.
            // tableConditions may be null on either side.
            return optional == that.optional &&
                    preferred == that.preferred &&
                    formula == that.formula &&
                    joinPrimary == that.joinPrimary &&
                    aggregate == that.aggregate &&
                    tableName.equals(that.tableName) &&
                    columnName.equals(that.columnName) &&
                    Objects.equals(tableConditions, that.tableConditions);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares, so equal mappings share a hash code. This
            // keeps them usable as set members and map keys.
            return Objects.hash(tableName, columnName, optional, tableConditions, preferred, aggregate, formula, joinPrimary);
        }
    }
