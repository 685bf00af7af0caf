/*
 * Loads domain records and their directory-server controllers from two PostgreSQL tables,
 * returning each result as a ListenableFuture. Domain reads share one select that joins
 * controllers and groups by domain id, so each domain row carries an encrypted flag combined from
 * its controllers. Filters for id, name, the system domain, deleted rows and login domains are
 * spliced between that select and its group-by suffix. Controller reads run their own query on a
 * submitted task inside a transaction, and the count query reads only the domain table.
 */
package com.selvirio.stratusphere.dao.domain.impl.jdbc;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIntegerIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.domain.DomainController;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class JdbcDomainDaoImpl extends AbstractIntegerIdentifiableJdbcDaoImpl<Domain>
implements DomainDao {

    /**
     * Qualified with its schema, and also returned by getTableName so that getCount and inherited
     * code use the same table.
     */
    private static final String TABLE_NAME = "tnt_config.domain";
    /**
     * The full outer join keeps domains with no controllers; for such a row bool_or yields NULL,
     * so the flag becomes NULL unless system_object is true, and the mapper then reads that NULL
     * as false.
     */
    private static final String SELECT_COMMON =
            "select dom.*, (bool_or(dc.encrypted) or dom.system_object = true) as encrypted from " +
                    TABLE_NAME + " dom full outer join tnt_config.domaincontroller dc on dom.id = dc.domainid";
    /**
     * Ends with a where clause, so callers add further filters with "and" rather than "where".
     */
    private static final String SELECT_COMMON_NO_DELETED = SELECT_COMMON + " where dom.delete_time is null";
    /**
     * Must come after every where condition and before any order, offset or limit, because all
     * dom.* columns depend on the grouped dom.id.
     */
    private static final String SELECT_COMMON_SUFFIX =
            " group by dom.id";

    /**
     * Maps one grouped row to a Domain; the encrypted column is the computed flag from the shared
     * select, not a stored column.
     */
    private static final RowMapper<Domain> DOMAIN_ROW_MAPPER = new RowMapper<Domain>() {
        @Override
        public Domain mapRow(ResultSet rs, int rowNum) throws SQLException {
            Domain domain = new Domain();
            domain.setId(rs.getInt("id"));
            domain.setName(rs.getString("name"));
            domain.setCreationTime(rs.getTimestamp("creation_time"));
            domain.setUpdateTime(rs.getTimestamp("update_time"));
            domain.setDeleteTime(rs.getTimestamp("delete_time"));
            domain.setSystemObject(rs.getBoolean("system_object"));
            domain.setScheduledImport(rs.getInt("scheduledimport"));
            domain.setDefaultEmailDomain(rs.getString("defaultemaildomain"));
            domain.setLastImportTime(rs.getTimestamp("lastimporttime"));
            domain.setLastImportStatus(rs.getString("lastimportstatus"));
            domain.setEnableMachineImport(rs.getBoolean("enablemachineimport"));
            domain.setEnableUserImport(rs.getBoolean("enableuserimport"));
            // JDBC getBoolean returns false for SQL NULL, so a domain with no encrypted controller
            // and no system flag maps to false.
            domain.setEncrypted(rs.getBoolean("encrypted"));
            domain.setAvailableForLogins(rs.getBoolean("use_for_logins"));

            return domain;
        }
    };

    /**
     * Maps a full domaincontroller row; both the administrator name and the bind DN are filled
     * from the same binddn column.
     */
    private static final RowMapper<DomainController> DOMAIN_CONTROLLER_ROW_MAPPER = new RowMapper<DomainController>() {
        public DomainController mapRow(java.sql.ResultSet rs, int row) throws java.sql.SQLException {
            DomainController dc = new DomainController();
            dc.setId(rs.getInt("id"));
            dc.setAdministratorName(rs.getString("binddn"));
            dc.setAdministratorPassword(rs.getString("adminpass"));
            dc.setBaseDn(rs.getString("basedn"));
            dc.setCreationTime(rs.getTimestamp("creation_time"));
            dc.setDeleteTime(rs.getTimestamp("delete_time"));
            dc.setEncrypted(rs.getBoolean("encrypted"));
            dc.setPort(rs.getInt("port"));
            dc.setSystemObject(rs.getBoolean("system_object"));
            dc.setUpdateTime(rs.getTimestamp("update_time"));
            dc.setHostname(rs.getString("hostname"));
            dc.setDomainId(rs.getInt("domainid"));
            dc.setLdap(rs.getBoolean("isldap"));
            dc.setAd(rs.getBoolean("isad"));
            dc.setBindDn(rs.getString("binddn"));
            dc.setUserSearchFilter(rs.getString("usersearchfilter"));
            dc.setUserAttributeName(rs.getString("userattributename"));
            dc.setUserSearchBase(rs.getString("usersearchbase"));
            dc.setGroupSearchFilter(rs.getString("groupsearchfilter"));
            dc.setGroupAttributeName(rs.getString("groupattributename"));
            dc.setGroupSearchBase(rs.getString("groupsearchbase"));
            dc.setMailAttributeName(rs.getString("mailattributename"));
            dc.setLoginAttributeName(rs.getString("loginattributename"));
            dc.setDisabledAttribute(rs.getString("disabledattribute"));
            dc.setGroupNameAttribute(rs.getString("groupnameattribute"));
            dc.setUniqueOsIdAttributeName(rs.getString("uniqueosidattributename"));

            dc.setMachineSearchBase(rs.getString("machinesearchbase"));
            dc.setMachineSearchFilter(rs.getString("machinesearchfilter"));
            dc.setMachineHostNameAttributeName(rs.getString("machinehostnameattributename"));
            dc.setMachineIpAddressAttributeName(rs.getString("machineipaddressattributename"));
            dc.setMachineNameAttributeName(rs.getString("machinenameattributename"));

            dc.setMachineGroupAttributeName(rs.getString("machinegroupattributename"));
            dc.setMachineGroupSearchBase(rs.getString("machinegroupsearchbase"));
            dc.setMachineGroupSearchFilter(rs.getString("machinegroupsearchfilter"));
            dc.setMachineGroupNameAttributeName(rs.getString("machinegroupnameattributename"));
            dc.setMachineGroupMachineAttributeName(rs.getString("machinegroupmachineattributename"));

            return dc;
        };
    };

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected RowMapper<Domain> getRowMapper() {
        return DOMAIN_ROW_MAPPER;
    }

    @Override
    protected String getByIdQuery() {
        // Excludes soft-deleted rows; getById(id, true) below builds its own query without that
        // condition.
        return SELECT_COMMON + " where dom.id = ? and dom.delete_time is null" + SELECT_COMMON_SUFFIX;
    }

    @Override
    public ListenableFuture<Domain> getById(Integer id,
                                            boolean includeDeleted) throws DataAccessException {
        if (includeDeleted) {
            // Drops the delete_time condition so soft-deleted domains can also be found by id.
            return get(SELECT_COMMON + " where dom.id = ?" + SELECT_COMMON_SUFFIX,
                    new Object[]{
                            id
                    },
                    new int[]{
                            Types.INTEGER
                    });
        } else {
            // Takes the inherited single-argument lookup, which is paired with getByIdQuery above.
            return getById(id);
        }
    }

    @Override
    public ListenableFuture<Domain> getByName(String name) throws DataAccessException {
        // Defaults to skipping soft-deleted domains.
        return getByName(name, false);
    }

    @Override
    public ListenableFuture<Domain> getByName(String name,
                                              boolean includeDeleted) throws DataAccessException {
        if (includeDeleted) {
            // ilike matches case-insensitively in PostgreSQL, so "CORP" and "corp" find the same
            // domain; the name goes through escapeLikeSpecialCharacters before being bound as a
            // VARCHAR.
            return get(SELECT_COMMON + " where dom.name ilike ?" + SELECT_COMMON_SUFFIX,
                    new Object[]{
                            escapeLikeSpecialCharacters(name)
                    },
                    new int[]{
                            Types.VARCHAR
                    });
        } else {
            return get(SELECT_COMMON_NO_DELETED + " and dom.name ilike ?" + SELECT_COMMON_SUFFIX,
                    new Object[]{
                            escapeLikeSpecialCharacters(name)
                    },
                    new int[]{
                            Types.VARCHAR
                    });
        }
    }

    @Override
    public ListenableFuture<Domain> getManualDomain() throws DataAccessException {
        // Selects the non-deleted domain flagged as a system object; no parameters are bound, so
        // both argument arrays are null.
        return get(SELECT_COMMON + " where dom.system_object = true and dom.delete_time is null" + SELECT_COMMON_SUFFIX,
                null, null);
    }

    @Override
    public ListenableFuture<Iterable<DomainController>> getDomainControllers(final Integer id)
            throws DataAccessException {
        // The query runs on a submitted task, so the caller gets a future at once and any failure
        // surfaces through that future.
        return getLocalListeningExecutorService().submit(new Callable<Iterable<DomainController>>() {
            @Override
            public Iterable<DomainController> call() throws Exception {
                return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Iterable<DomainController>>() {
                    @Override
                    public Iterable<DomainController> doInTransaction(TransactionStatus status) {
                        // No delete_time filter is applied here, so soft-deleted controllers of
                        // the domain are returned too.
                        return getJdbcTemplate(true).query("select * from tnt_config.domaincontroller where domainid = ?",
                                new Object[]{
                                        id
                                },
                                new int[]{
                                        Types.INTEGER
                                },
                                DOMAIN_CONTROLLER_ROW_MAPPER);
                    }
                });
            }
        });
    }

    @Override
    public ListenableFuture<Integer> getCount(boolean includeDeleted) throws DataAccessException {
        // Counts the domain table alone, without the controller join; the alias dom is added only
        // when the deleted filter needs it.
        return count("select count(*) from " + getTableName() + (!includeDeleted ? " dom where dom.delete_time is null" : ""),
                null, null);
    }

    @Override
    public ListenableFuture<List<Domain>> getAll(String orderBy,
                                                 boolean includeDeleted,
                                                 int startAt,
                                                 int limit,
                                                 boolean onlyLoginDomains) throws DataAccessException {
        // The builder begins with the query that includes deleted rows and is replaced below when
        // those rows must be skipped.
        StringBuilder query = new StringBuilder(SELECT_COMMON + (onlyLoginDomains ? " where dom.use_for_logins = true" : "") + SELECT_COMMON_SUFFIX);
        if (!includeDeleted) {
            // With includeDeleted false and onlyLoginDomains true this yields "... where
            // dom.delete_time is null and dom.use_for_logins = true group by dom.id".
            query = new StringBuilder(SELECT_COMMON_NO_DELETED + (onlyLoginDomains ? " and dom.use_for_logins = true" : "") + SELECT_COMMON_SUFFIX);
        }

        if (StringUtils.isNotEmpty(orderBy)) {
            // orderBy is appended as raw SQL text after the group-by clause; a null or empty value
            // leaves the grouped order unspecified.
            query.append(" order by " + orderBy);
        }

        // A value of zero or below means no offset and no limit; for example startAt 20 and limit
        // 10 append " offset 20 limit 10".
        if (startAt > 0) {
            query.append(" offset " + startAt);
        }

        if (limit > 0) {
            query.append(" limit " + limit);
        }

        // Both lists stay empty because every value is inlined into the SQL text, so the query is
        // run with empty argument and type arrays.
        List<Object> args = new ArrayList<Object>();
        List<Integer> argTypes = new ArrayList<Integer>();

        return super.getAll(query.toString(),
                args.toArray(),
                ArrayUtils.toPrimitive(argTypes.toArray(new Integer[0])));
    }

}
