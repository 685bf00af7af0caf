/*
 * Stores and looks up URL records in the tnt_audit.urls table. A record can be found by id or by
 * URL, can have its times_seen count and last_seen time bumped, and can be inserted together with
 * a map of parts parsed from the URI. Each public method hands its work to the local listening
 * executor and returns a future. That work runs inside a transaction from the transaction factory,
 * which is read-only when nothing will be written. Reads go through the inherited getById and get
 * helpers. After an update, the id's cache entry is invalidated before the row is re-read, so the
 * caller sees the new counts. Checked execution and interrupt failures are rethrown as
 * DataAccessResourceFailureException.
 */
package com.selvirio.stratusphere.dao.urldetails.impl.jdbc;

import com.google.common.net.InternetDomainName;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.dao.urldetails.UrlDetailsDao;
import com.selvirio.stratusphere.model.urldetails.UrlDetails;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Supplies the id type, the by-id query and the row mapper to the generic base class, and adds
 * URL-specific lookup, counting and insert logic on top of it.
 */
public class JdbcUrlDetailsDaoImpl extends AbstractIdentifiableJdbcDaoImpl<Long, UrlDetails> implements UrlDetailsDao {
    /**
     * Row mapper that maps to the {@link UrlDetails} object.
     */
    private static final class UrlDetailsRowMapper implements RowMapper<UrlDetails> {
        @Override
        public UrlDetails mapRow(ResultSet rs, int i) throws SQLException {
            // Only id, url, creation_time, last_seen and times_seen are read, so the details
            // column written by add never reaches the model; URI.create throws
            // IllegalArgumentException if a stored url string is not a valid URI.
            UrlDetails ud = new UrlDetails();
            ud.setId(rs.getLong("id"));
            ud.setUrl(URI.create(rs.getString("url")));
            ud.setCreationTime(rs.getTimestamp("creation_time"));
            ud.setLastSeenTime(rs.getTimestamp("last_seen"));
            ud.setTimesSeen(rs.getLong("times_seen"));
            return ud;
        }
    }

    /**
     * Row mapper to map to the {@link UrlDetails} object.
     */
    private static final RowMapper URL_DETAILS_ROW_MAPPER = new UrlDetailsRowMapper();

    @Override
    protected int getIdType() {
        // BIGINT matches the Long id and is also bound as the SQL type of the id parameter in
        // updateUrlDetails.
        return Types.BIGINT;
    }

    @Override
    protected String getByIdQuery() {
        // The inherited getById runs this with the id bound using getIdType, so it returns at most
        // the one row for that primary key.
        return "select * from tnt_audit.urls where id = ?";
    }

    @Override
    protected RowMapper<UrlDetails> getRowMapper() {
        return URL_DETAILS_ROW_MAPPER;
    }

    private UrlDetails updateUrlDetails(final UrlDetails ud) throws InterruptedException, ExecutionException {
        // The increment happens in SQL and last_seen takes the database clock via now(), unlike
        // add, which stamps rows with the application's clock.
        getJdbcTemplate(false).update("update tnt_audit.urls set times_seen = times_seen + 1, last_seen = now() where id = ?",
                new Object[]{ud.getId()},
                new int[]{getIdType()});

        // Without this, the getById on the next line could return the entry read before the
        // update, showing the old times_seen.
        invalidateCache(ud.getId());
        return getById(ud.getId()).get();
    }

    /**
     * If no row has the id, the result is null and no update is attempted.
     */
    @Override
    public ListenableFuture<UrlDetails> getById(final Long id, final boolean updateTimesSeen) throws DataAccessException {
        return getLocalListeningExecutorService().submit(new Callable<UrlDetails>() {
            @Override
            public UrlDetails call() throws Exception {
                // A read-only transaction is enough when only reading; updating needs a writable
                // one so the increment and the re-read happen together.
                return getTransactionFactory().getTransaction(!updateTimesSeen)
                        .execute(new TransactionCallback<UrlDetails>() {
                                     @Override
                                     public UrlDetails doInTransaction(TransactionStatus status) {
                                         UrlDetails ud = null;
                                         try {
                                             // This blocks on the inherited future while the
                                             // transaction is open.
                                             ud = getById(id).get();
                                             if (ud != null && updateTimesSeen) {
                                                 ud = updateUrlDetails(ud);
                                             }
                                             return ud;
                                         } catch (ExecutionException | InterruptedException e) {
                                             // Checked failures from the nested futures cannot
                                             // leave doInTransaction, so they are wrapped in an
                                             // unchecked DataAccessException.
                                             throw new DataAccessResourceFailureException("Failed to find/update UrlDetails", e);
                                         }
                                     }
                                 }
                        );
            }
        });
    }

    @Override
    public ListenableFuture<UrlDetails> getByUrl(final URI uri, final boolean createIfMissing, final boolean updateTimesSeen) throws DataAccessException {
        // The guard skips building the log call when trace logging is off.
        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting-by-URL: {}", uri);
        }

        return getLocalListeningExecutorService().submit(new Callable<UrlDetails>() {
            // For example, getByUrl(u, false, false) reads in a read-only transaction, while
            // getByUrl(u, true, false) needs a writable one because it may insert.
            final boolean readOnly = !createIfMissing && !updateTimesSeen;

            @Override
            public UrlDetails call() throws Exception {
                return getTransactionFactory()
                        .getTransaction(readOnly)
                        .execute(new TransactionCallback<UrlDetails>() {
                                     @Override
                                     public UrlDetails doInTransaction(TransactionStatus status) {
                                         UrlDetails ud = null;
                                         try {
                                             // Matches on the exact string form of the URI, so
                                             // URIs that differ only in case or encoding count as
                                             // different rows.
                                             ud = get("select * from tnt_audit.urls where url = ?",
                                                     new Object[]{uri.toString()},
                                                     new int[]{Types.VARCHAR}).get();
                                             // An existing row is counted as seen only when asked;
                                             // a missing row is inserted only when createIfMissing
                                             // is set, and otherwise null is returned.
                                             if (ud != null && updateTimesSeen) {
                                                 ud = updateUrlDetails(ud);
                                             } else if (ud == null && createIfMissing) {
                                                 // add submits another task to the executor and this
                                                 // thread blocks until it finishes; the new row
                                                 // starts with times_seen 1, so it is not incremented
                                                 // again.
                                                 ud = add(uri).get();
                                             }
                                             return ud;
                                         } catch (ExecutionException | InterruptedException e) {
                                             throw new DataAccessResourceFailureException("Failed to find/update UrlDetails", e);
                                         }
                                     }
                                 }
                        );
            }
        });
    }

    @Override
    public ListenableFuture<UrlDetails> add(final URI uri) throws DataAccessException {
        return getLocalListeningExecutorService().submit(new Callable<UrlDetails>() {
            @Override
            public UrlDetails call() throws Exception {
                return getTransactionFactory()
                        .getTransaction(false)
                        .execute(new TransactionCallback<UrlDetails>() {
                                     @Override
                                     public UrlDetails doInTransaction(TransactionStatus status) {
                                         // One timestamp is taken up front so that creation_time
                                         // and last_seen are identical on a new row.
                                         final Timestamp now = new Timestamp(System.currentTimeMillis());
                                         try {
                                             getJdbcTemplate(false).execute("insert into tnt_audit.urls (url, creation_time, times_seen, last_seen, details) values (?, ?, ?, ?, ?)",
                                                     new PreparedStatementCallback() {
                                                         @Override
                                                         public Object doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {
                                                             ps.setString(1, uri.toString());
                                                             ps.setTimestamp(2, now);
                                                             // A newly inserted URL counts as seen once.
                                                             ps.setInt(3, 1);
                                                             ps.setTimestamp(4, now);
                                                             // The map is passed as-is through setObject, so
                                                             // binding it to the details column is left to the
                                                             // JDBC driver.
                                                             ps.setObject(5, toMap(uri));
                                                             ps.executeUpdate();
                                                             return null;
                                                         }

                                                         private Map<String, String> toMap(URI uri) {
                                                             // The initial capacity of 5 matches the most keys
                                                             // this method can add: proto, host, domain, port and
                                                             // path.
                                                             Map<String, String> uriDetails = new HashMap<>(5);
                                                             // A null URI gives an empty map instead of failing.
                                                             if (uri != null) {
                                                                 uriDetails.put("proto", uri.getScheme());
                                                                 uriDetails.put("host", uri.getHost());
                                                                 uriDetails.put("domain", getDomain(uri.getHost()));
                                                                 if (uri.getPort() != -1) {
                                                                     uriDetails.put("port", Integer.toString(uri.getPort()));
                                                                 }
                                                                 uriDetails.put("path", uri.getPath());
                                                             }
                                                             return uriDetails;
                                                         }

                                                         private String getDomain(String host) {
                                                             StringBuilder domain = null;
                                                             // A null or empty host leaves domain null, so the
                                                             // map gets a null domain value.
                                                             if (StringUtils.isNotEmpty(host)) {
                                                                 if (getLog().isTraceEnabled()) {
                                                                     getLog().trace("Getting domain for host: {}", host);
                                                                 }

                                                                 domain = new StringBuilder();
                                                                 if (InternetDomainName.isValid(host)) {
                                                                     InternetDomainName idn = InternetDomainName.from(host);
                                                                     if (getLog().isTraceEnabled()) {
                                                                         getLog().trace("Domain name: {}", idn);
                                                                     }

                                                                     if (idn.hasPublicSuffix()) {
                                                                         domain.append((idn.isPublicSuffix() ? idn : idn.topPrivateDomain()).toString());
                                                                     } else {
                                                                         domain.append(idn.toString());
                                                                     }
                                                                 } else {
                                                                     // Hosts that Guava does not accept as domain names
                                                                     // are stored unchanged.
                                                                     domain.append(host);
                                                                 }
                                                             }
                                                             if (getLog().isTraceEnabled()) {
                                                                 getLog().trace("Domain: {}", domain);
                                                             }
                                                             return domain != null ? domain.toString() : null;
                                                         }
                                                     }
                                             );

                                             // re-read the inserted row to return it with its id
                                             return getByUrl(uri, false, false).get();
                                         } catch (ExecutionException | InterruptedException e) {
                                             // Covers failures from both the insert's re-read
                                             // future and the nested lookup it waits on.
                                             throw new DataAccessResourceFailureException("Failed to find/update UrlDetails", e);
                                         }
                                     }
                                 }
                        );
            }
        });
    }
}
