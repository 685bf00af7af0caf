/*
 * Holds the system-wide options as one mutable, serializable bean identified by an Integer id.
 * These cover login-lockout and session limits, privacy and statistics flags, concurrent-license
 * tracking values, metering state, a private key with its X509 certificate, a nested
 * CidConfiguration, and the database purge settings with a time zone per time unit. Nearly every
 * field is a wrapper type, so null means the value was never set; userAutoRegistration is the one
 * primitive and starts as false. The accessors only store and return references, so nested objects
 * and the time-zone map are shared with callers, not copied.
 */
package com.selvirio.stratusphere.model.globalopts;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selvirio.objectbase.AbstractObject;
import com.selvirio.objectbase.Identifiable;
import com.selvirio.stratusphere.model.cid.CidConfiguration;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TimeZone;

public class GlobalOpts extends AbstractObject implements Identifiable<Serializable>, Serializable {

    /**
     * Null until setId is called; getId returns it unchanged.
     */
    private Integer id;

    private boolean userAutoRegistration;

    private DatabasePurgeParameters databasePurgeParameters;
    /**
     * Keyed by ChronoUnit, so each time unit maps to at most one TimeZone; the map itself is held
     * by reference, so a caller's map becomes this object's state.
     */
    private Map<ChronoUnit, TimeZone> lastPurgeTimeZones;
    /**
     * The concurrent-license fields are boxed, so a stage, percent or day count that was never set
     * reads as null rather than 0.
     */
    private Integer concurrentLicenseViolationStage;
    private Float concurrentLicenseGracePercent;
    private Integer concurrentLicenseValidDays;
    private Integer concurrentLicenseViolationDays;
    /**
     * A millisecond value held as a Long; null means no metering time has been recorded on this
     * object.
     */
    private Long awsLastMeteringTimeMs;
    private Boolean awsMeteringActive;
    private Integer awsMeteringTimeThresholdHours;    

    private PrivateKey privateKey;
    private X509Certificate certificate;
    private Integer sessionExpirationTimeMin;

    private String cidCallbackName;
    private Integer maximumNumberFailedLogins;
    private Integer lockedAccountRetryPeriodMinutes;


    /**
     * Marked deprecated but still held and returned through the deprecated accessors below, like
     * any other field.
     */
    @Deprecated
    private Integer updateInterval;
    @Deprecated
    private Integer defaultCollectionInterval;

    private Boolean enableStatsCallback;
    /**
     * The is-prefixed field names differ from the bean property names userPrivacyEnabled and
     * machinePrivacyEnabled that their getters and setters define.
     */
    private Boolean isUserPrivacyEnabled;
    private Boolean isMachinePrivacyEnabled;

    private CidConfiguration cidConfiguration;

    private Boolean rollupActive;

    public GlobalOpts() {
    }

    public CidConfiguration getCidConfiguration() {
        return cidConfiguration;
    }

    public Boolean getRollupActive() {
        return rollupActive;
    }

    public void setRollupActive(Boolean rollupActive) {
        this.rollupActive = rollupActive;
    }

    public void setCidConfiguration(CidConfiguration cidConfiguration) {
        this.cidConfiguration = cidConfiguration;
    }

    public Boolean getUserPrivacyEnabled() {
        return isUserPrivacyEnabled;
    }

    public void setUserPrivacyEnabled(Boolean userPrivacyEnabled) {
        isUserPrivacyEnabled = userPrivacyEnabled;
    }

    public Boolean getMachinePrivacyEnabled() {
        return isMachinePrivacyEnabled;
    }

    public void setMachinePrivacyEnabled(Boolean machinePrivacyEnabled) {
        isMachinePrivacyEnabled = machinePrivacyEnabled;
    }

    /**
     * Returns a Boolean that may be null; assigning the result straight to a boolean throws
     * NullPointerException when the flag was never set.
     */
    public Boolean isEnableStatsCallback() {
        return enableStatsCallback;
    }

    public void setEnableStatsCallback(Boolean enableStatsCallback) {
        this.enableStatsCallback = enableStatsCallback;
    }

    public Integer getMaximumNumberFailedLogins() {
        return maximumNumberFailedLogins;
    }

    public void setMaximumNumberFailedLogins(Integer maximumNumberFailedLogins) {
        this.maximumNumberFailedLogins = maximumNumberFailedLogins;
    }

    public Integer getLockedAccountRetryPeriodMinutes() {
        return lockedAccountRetryPeriodMinutes;
    }

    public void setLockedAccountRetryPeriodMinutes(Integer lockedAccountRetryPeriodMinutes) {
        this.lockedAccountRetryPeriodMinutes = lockedAccountRetryPeriodMinutes;
    }

    public Boolean getAwsMeteringActive() {
        return awsMeteringActive;
    }

    public void setAwsMeteringActive(Boolean awsMeteringActive) {
        this.awsMeteringActive = awsMeteringActive;
    }

    public Integer getAwsMeteringTimeThresholdHours() {
        return awsMeteringTimeThresholdHours;
    }

    public void setAwsMeteringTimeThresholdHours(Integer awsMeteringTimeThresholdHours) {
        this.awsMeteringTimeThresholdHours = awsMeteringTimeThresholdHours;
    }

    public String getCidCallbackName() {
        return cidCallbackName;
    }

    public void setCidCallbackName(String cidCallbackName) {
        this.cidCallbackName = cidCallbackName;
    }

    public Integer getSessionExpirationTimeMin() {
        return sessionExpirationTimeMin;
    }

    public void setSessionExpirationTimeMin(Integer sessionExpirationTimeMin) {
        this.sessionExpirationTimeMin = sessionExpirationTimeMin;
    }

    /**
     * Jackson skips this property when it writes JSON, so serialized output of this object carries
     * no private key.
     */
    @JsonIgnore
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Ignored by Jackson in the same way as the private key, so the certificate is not written to
     * JSON either.
     */
    @JsonIgnore
    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public Float getConcurrentLicenseGracePercent() {
        return concurrentLicenseGracePercent;
    }

    public void setConcurrentLicenseGracePercent(Float concurrentLicenseGracePercent) {
        this.concurrentLicenseGracePercent = concurrentLicenseGracePercent;
    }

    public Integer getConcurrentLicenseViolationStage() {
        return concurrentLicenseViolationStage;
    }

    public void setConcurrentLicenseViolationStage(Integer concurrentLicenseViolationStage) {
        this.concurrentLicenseViolationStage = concurrentLicenseViolationStage;
    }

    public Integer getConcurrentLicenseValidDays() {
        return concurrentLicenseValidDays;
    }

    public void setConcurrentLicenseValidDays(Integer concurrentLicenseValidDays) {
        this.concurrentLicenseValidDays = concurrentLicenseValidDays;
    }

    public Integer getConcurrentLicenseViolationDays() {
        return concurrentLicenseViolationDays;
    }

    public void setConcurrentLicenseViolationDays(Integer concurrentLicenseViolationDays) {
        this.concurrentLicenseViolationDays = concurrentLicenseViolationDays;
    }

    /**
     * Returns the stored map itself, so a caller that adds or removes entries changes this
     * object's state.
     */
    public Map<ChronoUnit, TimeZone> getLastPurgeTimeZones() {
        return lastPurgeTimeZones;
    }

    public void setLastPurgeTimeZones(Map<ChronoUnit, TimeZone> lastPurgeTimeZones) {
        this.lastPurgeTimeZones = lastPurgeTimeZones;
    }

    /**
     * Returns the held DatabasePurgeParameters instance, so calling its setters changes this
     * object's purge settings directly.
     */
    public DatabasePurgeParameters getDatabasePurgeParameters() {
        return databasePurgeParameters;
    }

    public void setDatabasePurgeParameters(DatabasePurgeParameters databasePurgeParameters) {
        this.databasePurgeParameters = databasePurgeParameters;
    }

    /**
     * Identifiable is typed on Serializable, and this override narrows the return type to Integer.
     */
    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Primitive, so it reads false until set and can never be null, unlike the other flags.
     */
    public boolean isUserAutoRegistration() {
        return userAutoRegistration;
    }

    public void setUserAutoRegistration(boolean useAutoRegistration) {
        this.userAutoRegistration = useAutoRegistration;
    }

    public Long getAwsLastMeteringTimeMs() {
        return awsLastMeteringTimeMs;
    }

    public void setAwsLastMeteringTimeMs(Long awsLastMeteringTimeMs) {
        this.awsLastMeteringTimeMs = awsLastMeteringTimeMs;
    }

    @Deprecated
    public Integer getUpdateInterval() {
        return updateInterval;
    }

    @Deprecated
    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }

    @Deprecated
    public Integer getDefaultCollectionInterval() {
        return defaultCollectionInterval;
    }

    @Deprecated
    public void setDefaultCollectionInterval(Integer defaultCollectionInterval) {
        this.defaultCollectionInterval = defaultCollectionInterval;
    }
}
