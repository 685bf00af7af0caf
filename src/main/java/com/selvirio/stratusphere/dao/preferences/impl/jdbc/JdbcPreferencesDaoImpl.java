/*
 * Stores and reads per-user preference rows (user id, key, value) using SQL strings set through
 * the setters, and hands query, update and delete execution to the caching JDBC base class. Cache
 * entries are keyed by a composite string of user id and preference key; getKey builds it, and
 * getObject splits it back to query the database. getPreference reads from the cache when caching
 * is enabled and from the database otherwise. Writes run the configured update inside a
 * transaction callback and then cache the written preference. init() needs the setters to have run
 * first, because it reads the init SQL and the default user id from them.
 */
package com.selvirio.stratusphere.dao.preferences.impl.jdbc;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractCachingJdbcDaoImpl;
import com.selvirio.stratusphere.dao.preferences.PreferencesDao;
import com.selvirio.stratusphere.model.preferences.Preference;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JDBC implementation of {@link PreferencesDao}.
 */
public class JdbcPreferencesDaoImpl extends AbstractCachingJdbcDaoImpl<String, Preference> implements PreferencesDao {

    /**
     * Joins user id and preference key into one cache key; for example, user 7 with key "theme"
     * becomes "7%^%^%theme".
     */
    private static final String CACHE_KEY_SEP = "%^%^%";
    /**
     * Quoted so that String.split matches the separator literally, because ^ is a regex
     * metacharacter.
     */
    private static final String CACHE_KEY_SEP_SPLIT = Pattern.quote(CACHE_KEY_SEP);

    /**
     * Reads the user_id, key and value columns, so every configured SELECT must return columns
     * with exactly these names.
     */
    private static final RowMapper<Preference> PREFERENCE_ROW_MAPPER = new RowMapper<Preference>() {

        @Override
        public Preference mapRow(ResultSet rs, int i) throws SQLException {
            Preference pref = new Preference();
            pref.setUserId(rs.getInt("user_id"));
            pref.setKey(rs.getString("key"));
            pref.setValue(rs.getString("value"));

            return pref;
        }
    };

    /**
     * The one table this DAO reports through getTableNames; it is wrapped as unmodifiable so
     * callers cannot change the shared set.
     */
    private static final Set<String> TABLE_NAMES = Collections
            .unmodifiableSet(Sets.newHashSet("tnt_config.user_preferences"));

    private String dbInitSql;
    private String getPreferencesSql;
    private String getPreferenceSql;
    private String setPreferenceSql;

    /**
     * When set and caching is on, init loads this user's preferences ahead of time.
     */
    private Integer defaultAnyUserId;
    private String deleteUserKeySql;
    private String deleteUserSql;

    /**
     * @return the deleteUserKeySql
     */
    public String getDeleteUserKeySql() {
        return deleteUserKeySql;
    }

    /**
     * @param deleteUserKeySql the deleteUserKeySql to set
     */
    public void setDeleteUserKeySql(String deleteUserKeySql) {
        this.deleteUserKeySql = deleteUserKeySql;
    }

    /**
     * @return the deleteUserSql
     */
    public String getDeleteUserSql() {
        return deleteUserSql;
    }

    /**
     * @param deleteUserSql the deleteUserSql to set
     */
    public void setDeleteUserSql(String deleteUserSql) {
        this.deleteUserSql = deleteUserSql;
    }

    /**
     * @return the getPreferencesSql
     */
    public String getGetPreferencesSql() {
        return getPreferencesSql;
    }

    /**
     * @param getPreferencesSql the getPreferencesSql to set
     */
    public void setGetPreferencesSql(String getPreferencesSql) {
        this.getPreferencesSql = getPreferencesSql;
    }

    /**
     * @return the getPreferenceSql
     */
    public String getGetPreferenceSql() {
        return getPreferenceSql;
    }

    /**
     * @param getPreferenceSql the getPreferenceSql to set
     */
    public void setGetPreferenceSql(String getPreferenceSql) {
        this.getPreferenceSql = getPreferenceSql;
    }

    /**
     * @return the setPreferenceSql
     */
    public String getSetPreferenceSql() {
        return setPreferenceSql;
    }

    /**
     * @param setPreferenceSql the setPreferenceSql to set
     */
    public void setSetPreferenceSql(String setPreferenceSql) {
        this.setPreferenceSql = setPreferenceSql;
    }

    /**
     * @return the dbInitSql
     */
    public String getDbInitSql() {
        return dbInitSql;
    }

    /**
     * @param dbInitSql the dbInitSql to set
     */
    public void setDbInitSql(String dbInitSql) {
        this.dbInitSql = dbInitSql;
    }

    @Override
    protected RowMapper<Preference> getRowMapper() {
        return PREFERENCE_ROW_MAPPER;
    }

    @Override
    protected Set<String> getTableNames() {
        return TABLE_NAMES;
    }

    /**
     * @return the defaultAnyUserId
     */
    public Integer getDefaultAnyUserId() {
        return defaultAnyUserId;
    }

    /**
     * @param defaultAnyUserId the defaultAnyUserId to set
     */
    public void setDefaultAnyUserId(Integer defaultAnyUserId) {
        this.defaultAnyUserId = defaultAnyUserId;
    }

    /**
     * Init method
     */
    public void init() {
        // The init SQL runs only when both the SQL string and the template factory are present;
        // otherwise this step is skipped without error.
        if (getDbInitSql() != null && getTemplateFactory() != null) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Running DB init SQL: {}", getDbInitSql());
            }

            TransactionTemplate tt = getTransactionFactory().getTransaction(false);
            tt.execute(
                    new TransactionCallbackWithoutResult() {

                        @Override
                        protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                            // Runs the init SQL on a superuser connection, while the reads and
                            // writes below use the STANDARD connection type.
                            getTemplateFactory().createJdbcTemplate(ConnectionType.SUPERUSER)
                                    .execute(getDbInitSql());
                        }
                    }
            );
        }

        // Loading ahead only matters when caching is on. The returned future is discarded, so init
        // does not wait for the load or see its failure.
        if (getDefaultAnyUserId() != null && isEnableCaching()) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Pre-loading default preferences");
            }
            getPreferences(getDefaultAnyUserId());
        }
    }

    @Override
    protected String getKey(Preference value) {
        // A null user id or an empty key would give a key such as "null%^%^%theme" or "7%^%^%",
        // which getObject cannot parse back, so both are rejected here.
        if (value.getUserId() == null || StringUtils.isEmpty(value.getKey())) {
            throw new IllegalArgumentException("Cannot generate cache key for preference + " + value);
        }
        return getKey(value.getUserId(), value.getKey());
    }

    private String getKey(Serializable userId, String key) {
        return userId + CACHE_KEY_SEP + key;
    }

    @Override
    public Preference getObject(String key) throws Exception {
        // "7%^%^%theme" splits into ["7", "theme"]. "7%^%^%" gives length 1 because split drops
        // trailing empty strings, and a preference key that contains the separator gives more than
        // two parts; both of these fail the check below.
        String[] prefComps = key.split(CACHE_KEY_SEP_SPLIT);
        if (prefComps.length != 2) {
            throw new IllegalArgumentException("Invalid preference key: " + key + ", resulting length: " + prefComps.length);
        }
        // parseInt throws NumberFormatException if the first part is not numeric, and get() blocks
        // until the single-row query finishes.
        return getPreferenceImpl(Integer.parseInt(prefComps[0]), prefComps[1]).get();
    }

    @Override
    public ListenableFuture<List<Preference>> getPreferences(Integer userId) throws DataAccessException {
        if (userId == null) {
            throw new IllegalArgumentException("Missing userId");
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Getting all preferences, user ID {}", userId);
        }

        // The configured getPreferencesSql must take exactly one integer placeholder, the user id.
        return super.getAll(getPreferencesSql, new Object[]{
                    userId
                }, new int[]{
                    Types.INTEGER
                });

    }

    @Override
    public Collection<ListenableFuture<Preference>> setPreferences(Collection<Preference> preferences)
            throws DataAccessException {
        // An empty collection is allowed and returns an empty list of futures.
        if (preferences == null) {
            throw new IllegalArgumentException("Missing preferences");
        }

        // Futures come back in the input's iteration order. If one entry fails validation, the
        // exception stops the loop, and the earlier entries have already gone through
        // setPreference.
        Collection<ListenableFuture<Preference>> setPreferences = new ArrayList<>(preferences.size());
        preferences.forEach((p) -> {
            setPreferences.add(setPreference(p));
        });

        return setPreferences;
    }

    @Override
    public ListenableFuture<Preference> setPreference(Preference preference) throws DataAccessException {
        // A null preference fails here with NullPointerException. A null value is allowed and is
        // written as SQL NULL.
        if (preference.getUserId() == null) {
            throw new IllegalArgumentException("Missing userId");
        } else if (preference.getKey() == null) {
            throw new IllegalArgumentException("Missing key");
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Setting preference {} via SQL {}", preference, getSetPreferenceSql());
        }

        return super.update(new TransactionCallback<Preference>() {
            @Override
            public Preference doInTransaction(TransactionStatus transactionStatus) {
                // Parameters are bound in the order value, user id, key, so the placeholders in
                // setPreferenceSql must appear in that order. A null value is bound with
                // Types.NULL and not VARCHAR.
                getTemplateFactory().createJdbcTemplate(ConnectionType.STANDARD).update(
                        getSetPreferenceSql(),
                        new Object[]{
                            preference.getValue() != null ? preference.getValue() : null,
                            preference.getUserId(),
                            preference.getKey()
                        },
                        new int[]{
                            preference.getValue() != null
                            ? Types.VARCHAR
                            : Types.NULL, Types.INTEGER,
                            Types.VARCHAR
                        }
                );

                // The cache is updated only after the update call returns without throwing, inside
                // the same transaction callback.
                if (isEnableCaching()) {
                    cacheValue(preference);
                }

                return preference;
            }
        });

    }

    @Override
    public ListenableFuture<Preference> getPreference(Integer userId, String key) throws DataAccessException {
        // With caching on, the cached result is wrapped in an already-completed future. This path
        // skips getPreferenceImpl's argument checks, so a null user id becomes the key
        // "null%^%^%key" and no exception is thrown.
        return isEnableCaching()
                ? Futures.immediateFuture(getCachedValue(getKey(userId, key)))
                : getPreferenceImpl(userId, key);
    }

    private ListenableFuture<Preference> getPreferenceImpl(Integer userId, String key) throws DataAccessException {
        // These checks apply only to the uncached path and to getObject.
        if (userId == null) {
            throw new IllegalArgumentException("Missing userId");
        } else if (StringUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Missing key");
        }

        // getPreferenceSql must take two placeholders, in the order user id (integer) and key
        // (varchar).
        return super.get(getPreferenceSql, new Object[]{
                    userId, key
                }, new int[]{
                    Types.INTEGER, Types.VARCHAR
                });
    }

    @Override
    public ListenableFuture<Integer> deletePreference(Integer userId, String key) throws DataAccessException {
        if (userId == null) {
            throw new IllegalArgumentException("Missing userId");
        } else if (StringUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Missing key");
        }

        // Binds user id then key, so getDeleteUserKeySql must use the same placeholder order as
        // getPreferenceSql.
        return super.delete(getDeleteUserKeySql(),
                new Object[]{
                    userId,
                    key
                },
                new int[]{
                    Types.INTEGER,
                    Types.VARCHAR
                });
    }

    @Override
    public ListenableFuture<Integer> deletePreference(Preference preference) throws DataAccessException {
        // Unlike setPreference, this overload also rejects an empty key string, and it checks that
        // the user id is an Integer before binding it as Types.INTEGER.
        if (preference.getUserId() == null || !(preference.getUserId() instanceof Integer)) {
            throw new IllegalArgumentException("Missing or invalid userId");
        } else if (StringUtils.isEmpty(preference.getKey())) {
            throw new IllegalArgumentException("Missing key");
        }

        return super.delete(getDeleteUserKeySql(),
                new Object[]{
                    preference.getUserId(),
                    preference.getKey()
                },
                new int[]{
                    Types.INTEGER,
                    Types.VARCHAR
                });
    }

    @Override
    public ListenableFuture<Integer> deletePreferences(Integer userId) throws DataAccessException {
        if (userId == null) {
            throw new IllegalArgumentException("Missing userId");
        }

        // getDeleteUserSql takes only the user id, so it applies to every key stored for that
        // user.
        return super.delete(getDeleteUserSql(),
                new Object[]{
                    userId
                },
                new int[]{
                    Types.INTEGER
                });
    }
}
