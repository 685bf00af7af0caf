/*
 * Builds a read-only JSON view of a report category: the constructor copies the fields once,
 * encoding the database id as a hash id, and null fields are left out when serialized.
 */
package com.selvirio.stratusphere.api.reporting.model.simple;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.api.reporting.model.ReportCategory;

import org.apache.commons.lang3.StringUtils;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SimpleReportCategory {
    private final String id;
    private final String name;
    private final String description;

    public SimpleReportCategory(ReportCategory reportCategory, HashIdGenerator hashIdGenerator) {
        // A database id of zero or below gives a null id, so no id is written.
        this.id = reportCategory.getDbId() > 0 ? hashIdGenerator.encodeIds(reportCategory.getDbId()) : null;
        this.name = reportCategory.getName();
        // A blank or whitespace-only description becomes null and is left out.
        this.description = StringUtils.trimToNull(reportCategory.getDescription());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
