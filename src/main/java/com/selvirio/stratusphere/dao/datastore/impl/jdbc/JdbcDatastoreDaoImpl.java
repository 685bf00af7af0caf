/*
 * Reads and writes datastore rows in a configuration table over JDBC and returns each result as a
 * ListenableFuture. Writes go through save, which picks insert or update from the id, runs the SQL
 * inside a transaction callback, then chains a re-read so the caller gets the row as stored. Each
 * row read is turned into a Datastore by the inner row mapper, which blocks to fetch the owning
 * virtual management system through the injected DAO. A one-entry cache holds the row flagged as a
 * system object.
 */
package com.selvirio.stratusphere.dao.datastore.impl.jdbc;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.datastore.DatastoreDao;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIntegerIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.model.datastore.Datastore;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class JdbcDatastoreDaoImpl extends AbstractIntegerIdentifiableJdbcDaoImpl<Datastore>
    implements DatastoreDao {

    /**
     * An instance field rather than static, because DatastoreRowMapper is a non-static inner class
     * that needs this DAO to reach getVirtualManagementSystemDao.
     */
    private final RowMapper<Datastore> DS_ROW_MAPPER = new DatastoreRowMapper();
    private static final String TABLE_NAME = "tnt_config.datastore";
    private VirtualManagementSystemDao virtualManagementSystemDao;

    /**
     * Holds at most one entry, and callers always use the same key, so the key value does not
     * matter. Weak values let the entry be collected once no caller holds the Datastore, after
     * which the next lookup reruns the query.
     */
    private final LoadingCache<Object,Datastore> unknownDatastoreRef =
        CacheBuilder.newBuilder().weakValues().maximumSize(1).build(
            new CacheLoader<Object, Datastore>() {
                @Override
                public Datastore load(Object k) throws Exception {
                    // Blocks on the future from get until the system-object row is loaded; any
                    // failure surfaces from getUnchecked as an unchecked exception.
                    return get("select * from " + TABLE_NAME + " where system_object = true", null, null).get();
                }
            }
        );

    /**
     * @return the virtualManagementSystemDao
     */
    public VirtualManagementSystemDao getVirtualManagementSystemDao() {
        return virtualManagementSystemDao;
    }

    /**
     * @param virtualManagementSystemDao the virtualManagementSystemDao to set
     */
    public void setVirtualManagementSystemDao(VirtualManagementSystemDao virtualManagementSystemDao) {
        this.virtualManagementSystemDao = virtualManagementSystemDao;
    }

    @Override
    protected String getByIdQuery() {
        // Rows with a delete_time are excluded, so a soft-deleted datastore is not found by id.
        return "select * from "+ TABLE_NAME + " where delete_time is null and id = ?";
    }

    /**
     * Runs the cache lookup inside a transaction from the factory and wraps the result in an
     * already-completed future. The first call, or a call after the cached value was collected,
     * runs the query on the calling thread.
     */
    public ListenableFuture<Datastore> getUnknownDatastore() throws DataAccessException {
        return getTransactionFactory().getTransaction(true).execute(
            new TransactionCallback<ListenableFuture<Datastore>>() {
                @Override
                public ListenableFuture<Datastore> doInTransaction(TransactionStatus ts) {
                    return Futures.immediateFuture(unknownDatastoreRef.getUnchecked("unused"));
                }
            }
        );

    }

    @Override
    public ListenableFuture<Datastore> getByName(VirtualManagementSystem vms, String name)
        throws DataAccessException{
        // Checks run in order (VMS, its id, then name), so the first missing value decides which
        // IllegalArgumentException is thrown; an empty name fails like a null one.
        if (vms == null) {
            throw new IllegalArgumentException("VMS must be defined");
        }
        if (vms.getId() == null) {
            throw new IllegalArgumentException("VMS must have an ID");
        }
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Name must be defined");
        }

        // The guard skips building the message string when debug logging is off.
        if (getLog().isDebugEnabled()) {
            getLog().debug("Getting datastore, VMS " + vms.getId() + ", name: " + name);
        }

        // Looks up by owner id and name among rows that are not soft-deleted; both parameters are
        // bound with explicit SQL types.
        return get("select * from "+ TABLE_NAME +
            " where delete_time is null and vmsid = ? and name = ?",
            new Object[] { vms.getId(), name }, new int[] { Types.INTEGER, Types.VARCHAR });
    }

    @Override
    public ListenableFuture<Datastore> save(Datastore datastore) throws DataAccessException {
        // A null id, or a numeric id of zero or less, means the datastore is new: id 0 or -1
        // inserts, id 42 updates. A non-numeric, non-null id always updates.
        ListenableFuture<Datastore> savedDatastore;
        // Inserts/updates will invalidate cache
        if (datastore.getId() == null ||
            (datastore.getId() instanceof Number &&
                ((Number)datastore.getId()).intValue() <= 0)) {
            savedDatastore = insert(datastore);
        } else {
            savedDatastore = update(datastore);
        }
        // Just invalidate
        invalidateCache(datastore.getId());

        return savedDatastore;
    }

    private ListenableFuture<Datastore> insert(final Datastore datastore) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Inserting datastore: " + datastore);
        }

        // The callback runs the insert and hands back the same object; the row id assigned by the
        // database is not read here, which is why the chained step re-reads by name.
        ListenableFuture<Datastore> updateFuture = update(
            new TransactionCallback<Datastore>() {
                @Override
            public Datastore doInTransaction(TransactionStatus ts) {
                getJdbcTemplate(false).update(new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
                        PreparedStatement ps = conn.prepareStatement("insert into " + TABLE_NAME +
                            " (vmsid, import_time, name, uri, size, freespace, type, vmid)" +
                            " values (?, ?, ?, ?, ?, ?, ?, ?)");
                        // Throws if the owner or its id is null; the id is narrowed to an int.
                        ps.setInt(1, ((Number)datastore.getOwner().getId()).intValue());
                        // A missing import time is stored as SQL NULL.
                        ps.setTimestamp(2, datastore.getImportTime() != null ?
                            new Timestamp(datastore.getImportTime().getTime()) : null);
                        ps.setString(3, datastore.getName());
                        ps.setString(4, datastore.getVirtualManagementSystemId());
                        ps.setLong(5, datastore.getSizeKb());
                        ps.setLong(6, datastore.getFreeSpaceKb());
                        ps.setString(7, datastore.getType());
                        ps.setString(8, datastore.getVirtualManagementSystemId());
                        return ps;
                    }
                });
                return datastore;
            }
        });

        AsyncFunction<Datastore,Datastore> returnFunction = new AsyncFunction<Datastore, Datastore>() {
            @Override
            public ListenableFuture<Datastore> apply(Datastore i) throws Exception {
                // The re-read goes through getByName, so the owner must have an id and the name
                // must be non-empty, or the future fails with IllegalArgumentException.
                return getByName(datastore.getOwner(), datastore.getName());
            }
        };

        // The re-read runs on the local executor only after the insert future completes, so the
        // returned future yields the freshly read row.
        return Futures.transformAsync(updateFuture, returnFunction, getLocalListeningExecutorService());
    }

    private ListenableFuture<Datastore> update( final Datastore datastore ) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Updating datastore: " + datastore);
        }
        // Set the datastore update time to now
        datastore.setUpdateTime(new Date());

        ListenableFuture<Datastore> updateFuture = update(
            new TransactionCallback<Datastore>() {
                @Override
                public Datastore doInTransaction(TransactionStatus ts) {
                    getJdbcTemplate(false).update(new PreparedStatementCreator() {
                        @Override
                        public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
                            PreparedStatement ps = conn.prepareStatement("update "+ TABLE_NAME +
                                    " set vmsid = ?, update_time = ?, import_time = ?, version = version + 1," +
                                    " name = ?, uri = ?, type = ?, freespace = ?, size = ?, vmid = ? where id = ?");
                            ps.setInt(1, ((Number)datastore.getOwner().getId()).intValue());
                            ps.setTimestamp(2, new Timestamp(datastore.getUpdateTime().getTime()));
                            ps.setTimestamp(3, datastore.getImportTime() != null ? new Timestamp(datastore.getImportTime().getTime()) : null);
                            ps.setString(4, datastore.getName());
                            ps.setString(5, datastore.getVirtualManagementSystemId());
                            ps.setString(6, datastore.getType());
                            ps.setLong(7, datastore.getFreeSpaceKb());
                            ps.setLong(8, datastore.getSizeKb());
                            ps.setString(9, datastore.getVirtualManagementSystemId());
                            // The id must be numeric, since it is cast to Number; save only routes
                            // positive numeric ids or non-numeric ones here.
                            ps.setInt(10, ((Number)datastore.getId()).intValue());
                            return ps;
                        }
                    });
                    return datastore;
                }
            }
        );

        AsyncFunction<Datastore,Datastore> returnFunction = new AsyncFunction<Datastore, Datastore>() {
            @Override
            public ListenableFuture<Datastore> apply(Datastore i) throws Exception {
                // getById uses getByIdQuery, so the re-read returns only a row without a
                // delete_time.
                return getById(datastore.getId());
            }
        };

        return Futures.transformAsync(updateFuture, returnFunction, getLocalListeningExecutorService());
    }

    @Override
    protected RowMapper<Datastore> getRowMapper() {
        return DS_ROW_MAPPER;
    }

    @Override
    protected String getTableName() {
        return null;
    }

    /**
     * Each call may issue a separate blocking lookup for the owner, so mapping many rows costs one
     * VMS fetch per row.
     */
    private final class DatastoreRowMapper implements RowMapper<Datastore> {
        @Override
        public Datastore mapRow(ResultSet rs, int i) throws SQLException {
            Datastore datastore = new Datastore();

            // getInt yields 0 when the id column is SQL NULL.
            datastore.setId(rs.getInt("id"));
            // Read as an object so SQL NULL can be told apart from zero.
            Object vmsId = rs.getObject("vmsid");
            if (vmsId != null && getVirtualManagementSystemDao() != null) {
                try {
                    // Blocks on the VMS DAO future; interruption or a failed lookup is rethrown as
                    // SQLException so the JDBC template reports it like other row errors.
                    datastore.setOwner(getVirtualManagementSystemDao().getById(((Number) vmsId).intValue()).get());
                } catch (InterruptedException | ExecutionException e) {
                    throw new SQLException("Failed to fetch associated VMS", e);
                }
            } else if (getVirtualManagementSystemDao() == null) {
                getLog().warn("Cannot assign VMS to Host, no DAO defined");
            }
            datastore.setCreationTime(rs.getTimestamp("creation_time"));
            datastore.setUpdateTime(rs.getTimestamp("update_time"));
            datastore.setDeleteTime(rs.getTimestamp("delete_time"));
            datastore.setImportTime(rs.getTimestamp("import_time"));
            datastore.setName(rs.getString("name"));
            // Both the uri and vmid columns are written to the same property; vmid is applied
            // last, so its value is the one the object keeps.
            datastore.setVirtualManagementSystemId(rs.getString("uri"));
            datastore.setType(rs.getString("type"));
            // getLong yields 0 when size or freespace is SQL NULL.
            datastore.setSizeKb(rs.getLong("size"));
            datastore.setFreeSpaceKb(rs.getLong("freespace"));
            datastore.setVirtualManagementSystemId(rs.getString("vmid"));

            return datastore;
        }
    }
}
