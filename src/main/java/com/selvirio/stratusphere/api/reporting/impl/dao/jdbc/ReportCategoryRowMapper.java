/*
 * Builds one ReportCategory from the current result-set row by copying its columns into a builder.
 * Nullable columns are copied only when they hold a value.
 */
package com.selvirio.stratusphere.api.reporting.impl.dao.jdbc;

import com.selvirio.stratusphere.api.reporting.model.ReportCategory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.jdbc.core.RowMapper;

/**
 * A mapper for converting a row in the reportcategory table to a {@link ReportCategory}.
 */
public class ReportCategoryRowMapper implements RowMapper<ReportCategory> {

    @Override
    public ReportCategory mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        Timestamp updateTime = resultSet.getTimestamp("update_time");
        String description = resultSet.getString("description");
        // creation_time is read without a null check and, like update_time, is converted to epoch
        // milliseconds through getTime.
        ReportCategory.Builder builder = ReportCategory.newBuilder()
                .setDbId(resultSet.getInt("id"))
                .setSystemObject(resultSet.getBoolean("system_object"))
                .setName(resultSet.getString("name"))
                .setCreationTime(resultSet.getTimestamp("creation_time").getTime());
        // A SQL NULL description leaves the builder's default in place instead of setting null.
        if (description != null) {
            builder = builder.setDescription(description);
        }
        // A NULL update_time is skipped the same way, so only rows that have one get an update
        // time.
        if (updateTime != null) {
            builder = builder.setUpdateTime(updateTime.getTime());
        }
        return builder.build();
    }
}
