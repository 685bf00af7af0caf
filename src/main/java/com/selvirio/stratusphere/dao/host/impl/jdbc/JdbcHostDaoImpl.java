/*
 * Reads and writes host rows in the tnt_config.vmhost table, building on a generic integer-id JDBC
 * DAO base class. Every read filters on delete_time being null, so soft-deleted rows are never
 * returned. Saving picks insert or update, runs the statement inside a transaction callback, and
 * then chains a re-read so the returned future holds the stored row rather than the object passed
 * in. Each mapped row has its owning virtual management system loaded through a separately
 * injected DAO.
 */
package com.selvirio.stratusphere.dao.host.impl.jdbc;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.host.HostDao;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIntegerIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.model.host.Host;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class JdbcHostDaoImpl extends AbstractIntegerIdentifiableJdbcDaoImpl<Host> implements HostDao {
    /**
     * Not static, because HostRowMapper is an inner class that reaches the enclosing instance for
     * the VMS DAO and the logger.
     */
    private final RowMapper<Host> HOST_ROW_MAPPER = new HostRowMapper();
    private static final String TABLE_NAME = "tnt_config.vmhost";

    /**
     * Optional collaborator set through the setter. When it is null, mapped hosts get no owner and
     * a warning is logged for each row.
     */
    private VirtualManagementSystemDao virtualManagementSystemDao;

    public VirtualManagementSystemDao getVirtualManagementSystemDao() {
        return virtualManagementSystemDao;
    }

    public void setVirtualManagementSystemDao(final VirtualManagementSystemDao virtualManagementSystemDao) {
        this.virtualManagementSystemDao = virtualManagementSystemDao;
    }

    @Override
    protected String getByIdQuery() {
        // The delete_time filter makes an id that belongs to a soft-deleted row look the same as
        // an id that does not exist.
        return "select * from tnt_config.vmhost where delete_time is null and id = ?";
    }

    @Override
    public ListenableFuture<Host> getByVirtualManagementSystemId(final VirtualManagementSystem vms, final String vmsId) throws DataAccessException {
        if (vms == null) {
            throw new IllegalArgumentException("VMS must be defined");
        }

        if (vms.getId() == null) {
            throw new IllegalArgumentException("VMS must have an ID");
        }

        if (StringUtils.isEmpty(vmsId)) {
            throw new IllegalArgumentException("VMS ID must be defined");
        }

        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("Getting host, VMS " + vms.getId() + ", VMSID: " + vmsId);
        }

        // vmsid holds the owning VMS's database id and vmid holds the host's own identifier within
        // that VMS, matching how insert binds them. The parameters bind as INTEGER and then
        // VARCHAR, in that order.
        return get("select * from tnt_config.vmhost where delete_time is null and vmsid = ? and vmid = ?",
                new Object[]{vms.getId(), vmsId},
                new int[]{Types.INTEGER, Types.VARCHAR});
    }

    @Override
    public ListenableFuture<Host> save(final Host host) throws DataAccessException {
        ListenableFuture<Host> savedHost;

        // A null id or one of zero or below means the row is new. For example, id 0 is inserted
        // and id 7 is updated.
        if ((host.getId() != null) && ((Integer) host.getId() > 0)) {
            savedHost = update(host);
        } else {
            savedHost = insert(host);
        }

        // Drops any cached entry for the id the caller passed, so later reads do not return the
        // pre-save state.
        this.invalidateCache(host.getId());

        return savedHost;
    }

    private ListenableFuture<Host> insert(final Host host) {
        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace("Inserting host: " + host);
        }

        // No generated key is read back. The follow-up lookup at the end finds the new row by its
        // owner and vmid pair instead, so that pair is what identifies the inserted host.
        ListenableFuture<Host> updateFuture = update(new TransactionCallback<Host>() {
            @Override
            public Host doInTransaction(final TransactionStatus transactionStatus) {
                JdbcHostDaoImpl.this.getJdbcTemplate(false).update(new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(final Connection conn) throws SQLException {
						// id, creation_time, update_time, delete_time and version are omitted,
						// leaving them to whatever the table supplies.
						PreparedStatement ps = conn.prepareStatement("insert into tnt_config.vmhost (vmsid, import_time, name, vmid, hwinfo) values (?, ?, ?, ?, ?)");
						// Requires an owner with an Integer id. A host without an owner fails
						// here, inside the transaction.
						ps.setInt(1, (Integer) host.getOwner().getId());
						ps.setTimestamp(2, host.getImportTime() != null ? new Timestamp(host.getImportTime().getTime()) : null);
						ps.setString(3, host.getName());
						ps.setString(4, host.getVirtualManagementSystemId());
						// The map is handed to the driver as is. The row mapper casts the column
						// straight back to a Map, so the column type must round-trip that way.
						ps.setObject(5, host.getHardwareInformation());
						return ps;
                    }
				});

                return host;
            }
        });

        AsyncFunction<Host, Host> returnFunction = new AsyncFunction<Host, Host>() {
            @Override
            public ListenableFuture<Host> apply(final Host unused) throws Exception {
                return JdbcHostDaoImpl.this.getByVirtualManagementSystemId(host.getOwner(), host.getVirtualManagementSystemId());
            }
        };

        // The lookup runs on the local executor only after the write's future succeeds. A failed
        // write propagates its exception without running the re-read.
        return Futures.transformAsync(updateFuture, returnFunction, this.getLocalListeningExecutorService());
    }

    private ListenableFuture<Host> update(final Host host) {
        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace("Updating host: " + host);
        }

        // Always update the "updated time"
        host.setUpdateTime(new Date());

        // The new update time has already been written onto the caller's Host object, and it is
        // sent as the update_time column.
        ListenableFuture<Host> updateFuture = update(new TransactionCallback<Host>() {
            @Override
            public Host doInTransaction(final TransactionStatus transactionStatus) {
                JdbcHostDaoImpl.this.getJdbcTemplate(false).update(new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(final Connection conn) throws SQLException {
                        // The database increments version itself, so any version value on the
                        // object is ignored. The id is bound last for the where clause.
                        PreparedStatement ps = conn.prepareStatement("update tnt_config.vmhost set vmsid = ?, update_time = ?, import_time = ?, version = version + 1, name = ?, vmid = ?, hwinfo = ? where id = ?");
                        ps.setInt(1, (Integer) host.getOwner().getId());
                        ps.setTimestamp(2, new Timestamp(host.getUpdateTime().getTime()));
                        ps.setTimestamp(3, host.getImportTime() != null ? new Timestamp(host.getImportTime().getTime()) : null);
                        ps.setString(4, host.getName());
                        ps.setString(5, host.getVirtualManagementSystemId());
                        ps.setObject(6, host.getHardwareInformation());
                        ps.setInt(7, (Integer) host.getId());
                        return ps;
                    }
                });
                return host;
            }
        });

        AsyncFunction<Host, Host> returnFunction = new AsyncFunction<Host, Host>() {
            @Override
            public ListenableFuture<Host> apply(final Host unused) throws Exception {
                // Re-reads by id so the result carries the database's incremented version rather
                // than the in-memory object.
                return JdbcHostDaoImpl.this.getById(host.getId());
            }
        };

        return Futures.transformAsync(updateFuture, returnFunction, this.getLocalListeningExecutorService());
    }

    @Override
    protected RowMapper<Host> getRowMapper() {
        return HOST_ROW_MAPPER;
    }

    @Override
    protected String getTableName() {
        return null;
    }

    /**
     * Maps one result row to a Host. It copies the columns directly and resolves the owner with a
     * nested DAO call.
     */
    private final class HostRowMapper implements RowMapper<Host> {
        @Override
        public Host mapRow(final ResultSet rs, final int rowNum) throws SQLException {

            final Host host = new Host();

            host.setId(rs.getInt("id"));

            if (JdbcHostDaoImpl.this.getVirtualManagementSystemDao() != null) {
                try {
                    // Blocks on the VMS lookup once for every mapped row. An interrupt or a failed
                    // lookup is wrapped in an SQLException, so it surfaces through the JDBC
                    // template like a driver error.
                    host.setOwner(JdbcHostDaoImpl.this.getVirtualManagementSystemDao().getById(rs.getInt("vmsid")).get());
                } catch (InterruptedException | ExecutionException e) {
                    throw new SQLException("Failed to fetch associated VMS", e);
                }
            } else {
                JdbcHostDaoImpl.this.getLog().warn("Cannot assign VMS to Host, no DAO defined");
            }

            host.setCreationTime(rs.getTimestamp("creation_time"));
            host.setUpdateTime(rs.getTimestamp("update_time"));
            host.setDeleteTime(rs.getTimestamp("delete_time"));
            host.setImportTime(rs.getTimestamp("import_time"));
            host.setName(rs.getString("name"));
            host.setVirtualManagementSystemId(rs.getString("vmid"));
			// Unchecked cast: whatever object the driver returns for hwinfo must already be a Map
			// of strings.
			host.setHardwareInformation((Map<String,String>)rs.getObject("hwinfo"));
            return host;
        }
    }
}
