/*
 * Reads report categories from the tnt_config.reportcategory table through the inherited JDBC
 * helpers and returns the results as ListenableFutures. getAll runs the base query with no filter,
 * and getById adds an id filter after checking that the id is not negative. Rows are converted by
 * the injected row mapper, which getRowMapper returns.
 */
package com.selvirio.stratusphere.api.reporting.impl.dao.jdbc;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.api.reporting.dao.ReportCategoryDao;
import com.selvirio.stratusphere.api.reporting.model.ReportCategory;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractJdbcDaoImpl;

import java.sql.Types;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.RowMapper;

/**
 * JDBC implementation of {@link ReportCategoryDao}.
 */
public class JdbcReportCategoryDaoImpl extends AbstractJdbcDaoImpl<ReportCategory> implements ReportCategoryDao {
    private static final String BASE_QUERY = "select * from tnt_config.reportcategory";

    private RowMapper<ReportCategory> reportCategoryRowMapper;

    public RowMapper<ReportCategory> getReportCategoryRowMapper() {
        return reportCategoryRowMapper;
    }

    public void setReportCategoryRowMapper(RowMapper<ReportCategory> reportCategoryRowMapper) {
        this.reportCategoryRowMapper = reportCategoryRowMapper;
    }

    @Override
    public ListenableFuture<List<ReportCategory>> getAll() throws DataAccessException {
        // The two nulls pass no bind values and no SQL types, so every row of the table is
        // selected.
        return super.getAll(BASE_QUERY, null, null);
    }

    protected RowMapper<ReportCategory> getRowMapper() {
        return getReportCategoryRowMapper();
    }

    @Override
    public ListenableFuture<ReportCategory> getById(int id) throws DataAccessException {
        // A negative id is rejected before any query runs; zero is accepted.
        if (id < 0) {
            throw new InvalidDataAccessApiUsageException("Invalid category ID: " + id);
        }
        // The id is bound as an INTEGER placeholder, so id 5 runs the base query followed by where
        // id = ? with 5 bound.
        return super.get(BASE_QUERY + " where id = ?", new Object[] {id}, new int[] {Types.INTEGER});
    }
}
