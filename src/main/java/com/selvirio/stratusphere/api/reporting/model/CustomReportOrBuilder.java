package com.selvirio.stratusphere.api.reporting.model;

/**
 * Read-only accessors shared by the message and its builder. Each string field has a String getter
 * and a ByteString getter that returns its UTF-8 bytes. Enum fields have a Value getter with the
 * raw number, which is kept even when the enum does not declare it, and a typed getter that yields
 * UNRECOGNIZED in that case. hasCategory and hasSchedule tell an unset field from a default one,
 * since the plain getters return a default instance when the field is unset. getEmailTo and
 * getEmailToBytes expect an index from 0 to getEmailToCount() minus one.
 */
public interface CustomReportOrBuilder extends
        com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     * Database ID of the report.
     * </pre>
     */
    int getDbId();

    /**
     * <pre>
     * User defined report name.
     * </pre>
     */
    String getName();

    /**
     * <pre>
     * User defined report name.
     * </pre>
     */
    com.google.protobuf.ByteString
    getNameBytes();

    /**
     * <pre>
     * User defined report description.
     * </pre>
     */
    String getDescription();

    /**
     * <pre>
     * User defined report description.
     * </pre>
     */
    com.google.protobuf.ByteString
    getDescriptionBytes();

    /**
     * <pre>
     * Optional category to store the report in.
     * </pre>
     */
    boolean hasCategory();

    /**
     * <pre>
     * Optional category to store the report in.
     * </pre>
     */
    ReportCategory getCategory();

    /**
     * <pre>
     * Optional category to store the report in.
     * </pre>
     */
    ReportCategoryOrBuilder getCategoryOrBuilder();

    /**
     * <pre>
     * The format of the file.
     * </pre>
     */
    int getFormatValue();

    /**
     * <pre>
     * The format of the file.
     * </pre>
     */
    CustomReportFormat getFormat();

    /**
     * <pre>
     * The API query of the report.
     * </pre>
     */
    String getApiQuery();

    /**
     * <pre>
     * The API query of the report.
     * </pre>
     */
    com.google.protobuf.ByteString
    getApiQueryBytes();

    /**
     * <pre>
     * Time period the report covers.
     * </pre>
     */
    int getPeriodValue();

    /**
     * <pre>
     * Time period the report covers.
     * </pre>
     */
    Period getPeriod();

    /**
     * <pre>
     * Optional scheduling information. If empty then report not scheduled.
     * </pre>
     */
    boolean hasSchedule();

    /**
     * <pre>
     * Optional scheduling information. If empty then report not scheduled.
     * </pre>
     */
    Schedule getSchedule();

    /**
     * <pre>
     * Optional scheduling information. If empty then report not scheduled.
     * </pre>
     */
    ScheduleOrBuilder getScheduleOrBuilder();

    /**
     * <pre>
     * Optional email list to send the report to if scheduled.
     * </pre>
     */
    java.util.List<String>
    getEmailToList();

    /**
     * <pre>
     * Optional email list to send the report to if scheduled.
     * </pre>
     */
    int getEmailToCount();

    /**
     * <pre>
     * Optional email list to send the report to if scheduled.
     * </pre>
     */
    String getEmailTo(int index);

    /**
     * <pre>
     * Optional email list to send the report to if scheduled.
     * </pre>
     */
    com.google.protobuf.ByteString
    getEmailToBytes(int index);

    /**
     * <pre>
     * Reply to email address, optional.
     * </pre>
     */
    String getReplyTo();

    /**
     * <pre>
     * Reply to email address, optional.
     * </pre>
     */
    com.google.protobuf.ByteString
    getReplyToBytes();

    /**
     * <pre>
     * Optional assigned ID.
     * </pre>
     */
    String getId();

    /**
     * <pre>
     * Optional assigned ID.
     * </pre>
     */
    com.google.protobuf.ByteString
    getIdBytes();

    /**
     * <pre>
     * Description of what the alert is.
     * </pre>
     */
    String getAlertMessage();

    /**
     * <pre>
     * Description of what the alert is.
     * </pre>
     */
    com.google.protobuf.ByteString
    getAlertMessageBytes();
}
