package com.selvirio.stratusphere.api.reporting.impl.query;

import com.selvirio.stratusphere.api.reporting.impl.config.FieldConfiguration;
import com.selvirio.stratusphere.api.reporting.impl.config.FieldTableConfiguration;
import com.selvirio.stratusphere.api.reporting.model.Aggregate;

import java.util.Objects;

/**
 * The QueryField wraps a {@link FieldConfiguration}, {@link Aggregate} function
 * and optional {@link FieldTableConfiguration} to describe which table
 * it is preferred to set a field from.
 *
 * The Aggregate function will be applied to the field when the select query
 * is formulated.
 */
public class QueryField implements Cloneable {
    /**
     * fieldConfig must be set before equals is called on this instance. preferredTable may be left
     * null to express no preference.
     */
    private FieldConfiguration fieldConfig;
    private Aggregate aggregate;
    private FieldTableConfiguration preferredTable;

    public Aggregate getAggregate() {
        return aggregate;
    }

    public void setAggregate(Aggregate aggregate) {
        this.aggregate = aggregate;
    }

    public FieldConfiguration getFieldConfig() {
        return fieldConfig;
    }

    public void setFieldConfig(FieldConfiguration fieldConfig) {
        this.fieldConfig = fieldConfig;
    }

    public FieldTableConfiguration getPreferredTable() {
        return preferredTable;
    }

    public void setPreferredTable(FieldTableConfiguration preferredTable) {
        this.preferredTable = preferredTable;
    }

    @Override
    public String toString() {
        return "QueryField{" +
                "fieldConfig=" + fieldConfig +
                ", aggregate=" + aggregate +
                ", preferredTable=" + preferredTable +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryField that = (QueryField) o;
        // aggregate is compared by identity, which is enough for enum constants. The other
        // instance's fieldConfig may be null.
        return fieldConfig.equals(that.fieldConfig) &&
                aggregate == that.aggregate &&
                Objects.equals(preferredTable, that.preferredTable);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances hash alike. Null
        // fields are allowed here.
        return Objects.hash(fieldConfig, aggregate, preferredTable);
    }
}
