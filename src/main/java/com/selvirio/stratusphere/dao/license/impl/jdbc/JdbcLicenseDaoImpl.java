/*
 * Loads the single license from tnt_config.globaloptions, using a chain of decoders to turn its
 * stored text into a License. For AWS Marketplace or concurrent licenses, it also adds active-user
 * statistics and the unacknowledged login-violation count from tnt_audit tables. A separate write
 * transaction lets a user acknowledge every pending login violation. The row mapper is built only
 * in setLicenseDecoderList, so that setter must run before any read uses the mapper. Daily
 * bucketing uses a time zone named in a properties file.
 */
package com.selvirio.stratusphere.dao.license.impl.jdbc;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractCachingJdbcDaoImpl;
import com.selvirio.stratusphere.dao.license.LicenseDao;
import com.selvirio.stratusphere.license.LicenseDecoder;
import com.selvirio.stratusphere.model.license.License;
import com.selvirio.stratusphere.model.user.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class JdbcLicenseDaoImpl extends AbstractCachingJdbcDaoImpl<Boolean,License> implements LicenseDao {

    private static final String TABLE_NAME = "tnt_config.globaloptions";

    /**
     * Stays null until setLicenseDecoderList runs, and getRowMapper returns it as it is.
     */
    private RowMapper<License> licenseRowMapper;
    private String tntDbConfFilename;
    private String tntDbTimeZoneKey;
    private PropertiesUtil propertiesUtil;
    private List<LicenseDecoder<String>> licenseDecoderList;

    public List<LicenseDecoder<String>> getLicenseDecoderList() {
        return licenseDecoderList;
    }

    public void setLicenseDecoderList(List<LicenseDecoder<String>> licenseDecoderList) {
        this.licenseDecoderList = licenseDecoderList;
        // Each call replaces the mapper, so the mapper always decodes with the most recently set
        // list.
        licenseRowMapper = new LicenseRowMapper(this.licenseDecoderList);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    public String getTntDbConfFilename() {
        return tntDbConfFilename;
    }

    public void setTntDbConfFilename(String tntDbConfFilename) {
        this.tntDbConfFilename = tntDbConfFilename;
    }

    public String getTntDbTimeZoneKey() {
        return tntDbTimeZoneKey;
    }

    public void setTntDbTimeZoneKey(String tntDbTimeZoneKey) {
        this.tntDbTimeZoneKey = tntDbTimeZoneKey;
    }

    public PropertiesUtil getPropertiesUtil() {
        return propertiesUtil;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }

    // There is only one license, so it is always cached under the same key
    @Override
    protected Boolean getKey(License value) {
        return Boolean.TRUE;
    }

    private TimeZone getLocalTimeZone() {
        if(getLog().isTraceEnabled()) {
            getLog().trace("Fetching local timezone");
        }
        String localTzName = getPropertiesUtil().getPropertiesValue(getTntDbConfFilename(), getTntDbTimeZoneKey(), "UTC");
        if(getLog().isTraceEnabled()) {
            getLog().trace("Local TZ is {}", localTzName);
        }
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelled zone
        // name silently buckets days by GMT.
        return TimeZone.getTimeZone(localTzName);
    }

    @Override
    public Integer acknowledgeViolations(final User ackUser) throws DataAccessException {
        // A null user, or one without an id, is rejected with IllegalArgumentException before any
        // transaction is opened.
        if(ackUser != null && ackUser.getId() != null) {
            return getTransactionFactory().getTransaction(false).execute(new TransactionCallback<Integer>() {
                @Override
                public Integer doInTransaction(TransactionStatus transactionStatus) {
                    JdbcTemplate jdbcTemplate = getJdbcTemplate(false);
                    // Every unacknowledged violation is stamped with this user's id, whoever
                    // caused it. The result is the number of rows changed, for example 3 with
                    // three pending violations and 0 with none.
                    return jdbcTemplate.update("update tnt_audit.login_violations set acked = true, acked_at = current_timestamp, acked_by = ? where acked = false", new Object[]{ackUser.getId()});
                }
            });
        } else {
            throw new IllegalArgumentException("User is null or has missing ID");
        }
    }


    @Override
    public License getObject(Boolean key) throws Exception {
        if(getLog().isDebugEnabled()) {
            getLog().debug("Fetching license");
        }
        // The read path passes true to both the transaction and the template, where
        // acknowledgeViolations passes false.
        License license = getTransactionFactory().getTransaction(true).execute(new TransactionCallback<License>() {
            @Override
            public License doInTransaction(TransactionStatus status) {
                TimeZone localTz = getLocalTimeZone();
                JdbcTemplate jdbcTemplate = getJdbcTemplate(true);
                // queryForObject throws unless the table yields exactly one row. The mapper may
                // still return null when no decoder succeeds, which is why the next line checks
                // for null.
                License license = jdbcTemplate.queryForObject("select license, activationcertificate from " + TABLE_NAME, (Object[]) null, licenseRowMapper);
                if (license != null && (license.isAwsMarketplace() || license.isConcurrent())) {
                    // Takes the larger of the two most recent hourly counts, so hours holding 12
                    // and then 15 give 15. An empty table gives 0 through coalesce.
                    license.setActiveUsersCountRecent(jdbcTemplate.queryForObject("select coalesce(max(iq.activeusers), 0) as activeusers from (select activeusers from tnt_audit.activeusers order by hour desc limit 2) as iq;", Integer.class));
                    // Daily peaks of active users over the last 7 days, bucketed by local day
                    jdbcTemplate.query("select coalesce(avg(iq.max), 0) as avg_active_users, " +
                            "coalesce(min(iq.max), 0) as min_active_users, " +
                            "coalesce(max(iq.max), 0) as max_active_users " +
                            "from " +
                            "(select date_trunc('day', hour::timestamptz at time zone '" + localTz.getID() + "'), max(activeusers) from tnt_audit.activeusers group by date_trunc('day', hour::timestamptz at time zone '" + localTz.getID() + "') order by date_trunc desc limit 7) as iq;", new RowCallbackHandler() {
                        // The aggregate query always returns one row, so processRow runs once.
                        // Daily peaks of 10, 20 and 30 give an average of 20.0, a minimum of 10
                        // and a maximum of 30. With fewer than seven days, only the days present
                        // count, and with none all three are 0.
                        @Override
                        public void processRow(ResultSet resultSet) throws SQLException {
                            license.setActiveUsersCount7DayAverage(resultSet.getFloat(1));
                            license.setActiveUsersCount7DayMin(resultSet.getInt(2));
                            license.setActiveUsersCount7DayMax(resultSet.getInt(3));
                        }
                    });
                    // Counts the same rows that acknowledgeViolations would update.
                    license.setUnacknowledgedViolationCount(jdbcTemplate.queryForObject("select count(*) from tnt_audit.login_violations where acked = false", Integer.class));
                }

                return license;
            }
        });
        if(getLog().isDebugEnabled()) {
            getLog().debug("Retrieved: " + license);
        }
        return license;
    }

    @Override
    public ListenableFuture<License> getLicense() throws DataAccessException {
        // With caching on, the cached value stored under the constant TRUE key, the same key
        // getKey returns, is wrapped in an already-completed future. Otherwise the inherited get
        // runs the query.
        return isEnableCaching() ? Futures.immediateFuture(getCachedValue(Boolean.TRUE)) : get("select license from " + TABLE_NAME, null, null);
    }

    @Override
    protected RowMapper<License> getRowMapper() {
        return licenseRowMapper;
    }

    /**
     * Maps the one globaloptions row to a License by trying each decoder in turn on the stored
     * strings.
     */
    private final class LicenseRowMapper extends AbstractLoggingObject implements RowMapper<License> {
        private List<LicenseDecoder<String>> licenseDecoderList = null;

        private LicenseRowMapper(List<LicenseDecoder<String>> licenseDecoderList) {
            this.licenseDecoderList = licenseDecoderList;
        }

        @Override
        public License mapRow(ResultSet rs, int rowNum) throws SQLException {
            License license = null;
            String licenseString = rs.getString("license");
            String certString = rs.getString("activationcertificate");

            if(getLog().isTraceEnabled()) {
                getLog().trace("License {}, certificate {}", licenseString, certString);
            }

            // Try every decoder on the license first, then on the activation certificate
            if(licenseDecoderList != null) {
                for(String val : new String[]{licenseString, certString}) {
                    // Once the license string has decoded, the activation certificate is not
                    // tried.
                    if(license != null) {
                        break;
                    }
                    for(LicenseDecoder<String> decoder : licenseDecoderList) {
                        // The check sits inside the decoder loop, so a null or empty value is
                        // skipped for every decoder and never reaches decodeLicense.
                        if(!StringUtils.isNotEmpty(val)) {
                            continue;
                        }
                        try {
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Trying to decode: {} with {}", val, decoder);
                            }
                            license = decoder.decodeLicense(val);
                            // The first non-null result wins, and later decoders are not tried.
                            if(license != null) {
                                break;
                            }
                        } catch (Exception e) {
                            getLog().debug("Decoder failed", e);
                        }
                    }
                }
            }
            // Reached when the decoder list is null, both strings are empty, or every decoder
            // fails or returns null. Null is returned rather than thrown, so callers must handle a
            // null License.
            if(license == null) {
                getLog().error("All license decoders failed, license {}, cert {}", licenseString, certString);
            }

            return license;
        }
    }
}
