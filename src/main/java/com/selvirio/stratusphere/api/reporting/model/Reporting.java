/*
 * Builds, once when the class is first initialized, a protobuf file descriptor from serialized
 * descriptor data embedded in the class, which declares no dependencies on other files. It then
 * takes eleven message descriptors from that file by position, and pairs each with a field
 * accessor table built from a list of capitalized field names. getDescriptor exposes the file
 * descriptor, and the package-private fields hold the per-message descriptors and tables. Each
 * index and name list must line up with the message and field order inside the serialized data, or
 * the pairings break.
 */
package com.selvirio.stratusphere.api.reporting.model;

public final class Reporting {
  /**
   * Private constructor: the class only holds static state and is never instantiated.
   */
  private Reporting() {}
  /**
   * Empty body, so calling this leaves the given registry unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Full-registry overload; the cast picks the lite overload instead of calling itself, so both
   * overloads end up doing the same nothing.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Package-private and final: each descriptor field is assigned exactly once in the static
   * initializer below, together with its matching accessor table.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_QueryValue_descriptor;
  /**
   * A field accessor table lets the protobuf library reach a message's fields reflectively; the
   * library resolves the names passed at construction against message and builder methods later,
   * when the table is first used.
   */
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_QueryValue_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_QueryField_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_QueryField_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_QueryCondition_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_QueryCondition_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_QueryOrder_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_QueryOrder_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Query_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Query_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_QueryResultRow_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_QueryResultRow_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_QueryResult_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_QueryResult_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ReportCategory_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ReportCategory_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_TimeRange_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_TimeRange_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Schedule_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Schedule_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_CustomReport_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_CustomReport_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static initializer; outside callers always see it
   * already assigned, because class initialization finishes before their call returns.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * The root of all the message descriptors; it is built from the data below rather than written
   * out by hand.
   */
  private static final com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Holds one string, whose pieces are joined at compile time; each char, written mostly as
    // octal escapes, stands for one byte of the serialized descriptor and must not be edited by
    // hand.
    String[] descriptorData = {
      "\n\017reporting.proto\"7\n\nQueryValue\022\023\n\013strin" +
      "gValue\030\001 \001(\t\022\024\n\014numericValue\030\002 \001(\001\"9\n\nQu" +
      "eryField\022\014\n\004name\030\001 \001(\t\022\035\n\taggregate\030\002 \001(" +
      "\0162\n.Aggregate\"i\n\016QueryCondition\022\r\n\005field" +
      "\030\001 \001(\t\022+\n\toperation\030\002 \001(\0162\030.QueryConditi" +
      "onOperation\022\033\n\006values\030\003 \003(\0132\013.QueryValue" +
      "\"D\n\nQueryOrder\022\r\n\005field\030\001 \001(\t\022\'\n\tdirecti" +
      "on\030\002 \001(\0162\024.QueryOrderDirection\"\204\001\n\005Query" +
      "\022\033\n\006fields\030\001 \003(\0132\013.QueryField\022\016\n\006offset\030" +
      "\002 \001(\005\022\r\n\005limit\030\003 \001(\005\022\032\n\005order\030\004 \003(\0132\013.Qu" +
      "eryOrder\022#\n\nconditions\030\005 \003(\0132\017.QueryCond" +
      "ition\"*\n\016QueryResultRow\022\030\n\003row\030\001 \003(\0132\013.Qu" +
      "eryValue\"?\n\013QueryResult\022\016\n\006fields\030\001 \003(\t\022 " +
      "\n\007results\030\002 \003(\0132\017.QueryResultRow\"\215\001\n\016Repo" +
      "rtCategory\022\014\n\004dbId\030\001 \001(\r\022\014\n\004name\030\002 \001(\t\022\023\n" +
      "\013description\030\003 \001(\t\022\024\n\014creationTime\030\004 \001(\004" +
      "\022\022\n\nupdateTime\030\005 \001(\004\022\024\n\014systemObject\030\006 \001" +
      "(\010\022\n\n\002id\030\007 \001(\t\"5\n\tTimeRange\022\024\n\014startEpoc" +
      "hMs\030\001 \001(\004\022\022\n\nendEpochMs\030\002 \001(\004\"l\n\010Schedul" +
      "e\022\035\n\tfrequency\030\001 \001(\0162\n.Frequency\022\014\n\004hour" +
      "\030\002 \001(\r\022\013\n\003min\030\003 \001(\r\022\022\n\ndaysOfWeek\030\004 \003(\r\022" +
      "\022\n\ndayOfMonth\030\005 \001(\r\"\223\002\n\014CustomReport\022\014\n\004" +
      "dbId\030\001 \001(\005\022\014\n\004name\030\002 \001(\t\022\023\n\013description\030" +
      "\003 \001(\t\022!\n\010category\030\004 \001(\0132\017.ReportCategory\022" +
      "#\n\006format\030\005 \001(\0162\023.CustomReportFormat\022\020\n\010" +
      "apiQuery\030\006 \001(\t\022\027\n\006period\030\007 \001(\0162\007.Period\022" +
      "\033\n\010schedule\030\010 \001(\0132\t.Schedule\022\017\n\007emailTo\030\t" +
      " \003(\t\022\017\n\007replyTo\030\n \001(\t\022\n\n\002id\030\013 \001(\t\022\024\n\014ale" +
      "rtMessage\030\014 \001(\t*|\n\tAggregate\022\017\n\013AGG_UNKN" +
      "OWN\020\000\022\013\n\007AGG_AVG\020\001\022\013\n\007AGG_SUM\020\002\022\013\n\007AGG_M" +
      "IN\020\003\022\013\n\007AGG_MAX\020\004\022\r\n\tAGG_COUNT\020\005\022\r\n\tAGG_" +
      "FIRST\020\006\022\014\n\010AGG_LAST\020\007*\210\001\n\027QueryConditionO" +
      "peration\022\017\n\013CND_UNKNOWN\020\000\022\020\n\014CND_NOT_NUL" +
      "L\020\001\022\014\n\010CND_NULL\020\002\022\017\n\013CND_BETWEEN\020\003\022\016\n\nCN" +
      "D_EQUALS\020\004\022\014\n\010CND_LIKE\020\005\022\r\n\tCND_ILIKE\020\006*" +
      "A\n\023QueryOrderDirection\022\017\n\013ORD_UNKNOWN\020\000\022\013" +
      "\n\007ORD_ASC\020\001\022\014\n\010ORD_DESC\020\002*8\n\022CustomRepor" +
      "tFormat\022\031\n\025REPORT_FORMAT_UNKNOWN\020\000\022\007\n\003CSV" +
      "\020\001*Y\n\tFrequency\022\034\n\030REPORT_FREQUENCY_UNKNO" +
      "WN\020\000\022\n\n\006HOURLY\020\001\022\t\n\005DAILY\020\002\022\n\n\006WEEKLY\020\003\022\013" +
      "\n\007MONTHLY\020\004*\266\001\n\006Period\022\031\n\025REPORT_PERIOD_" +
      "UNKNOWN\020\000\022\r\n\tLAST_HOUR\020\001\022\022\n\016LAST_SIX_HOU" +
      "RS\020\002\022\021\n\rLAST_24_HOURS\020\003\022\t\n\005TODAY\020\004\022\r\n\tYE" +
      "STERDAY\020\005\022\017\n\013LAST_7_DAYS\020\006\022\020\n\014PRIOR_7_DAY" +
      "S\020\007\022\016\n\nTHIS_MONTH\020\010\022\016\n\nLAST_MONTH\020\tB1\n-co" +
      "m.selvirio.stratusphere.api.reporti" +
      "ng.modelP\001b\006proto3"
    };
    // Parses the bytes into a FileDescriptor; the empty array means no other descriptor files are
    // linked in. If the data cannot be parsed, the failure surfaces as an error when this class is
    // first initialized.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // getMessageTypes lists the messages in the order they appear in the serialized data, so index
    // 0 must be QueryValue; reordering the data without changing these indices would give the
    // tables the wrong descriptors.
    internal_static_QueryValue_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Names are the field names with the first letter raised, in field order: stringValue becomes
    // StringValue and numericValue becomes NumericValue, and the list has one entry per field.
    internal_static_QueryValue_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_QueryValue_descriptor,
        new String[] { "StringValue", "NumericValue", });
    internal_static_QueryField_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Two names for the two fields, name and aggregate, at index 1.
    internal_static_QueryField_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_QueryField_descriptor,
        new String[] { "Name", "Aggregate", });
    internal_static_QueryCondition_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // Values is a repeated field, so the library resolves list-style accessors for it rather than
    // single-value ones.
    internal_static_QueryCondition_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_QueryCondition_descriptor,
        new String[] { "Field", "Operation", "Values", });
    internal_static_QueryOrder_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // QueryOrder sits at index 3 with its field and direction names.
    internal_static_QueryOrder_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_QueryOrder_descriptor,
        new String[] { "Field", "Direction", });
    // Query is at index 4, after the four messages it is built from, and its table lists five
    // names; Fields, Order and Conditions are repeated, while Offset and Limit are single values.
    internal_static_Query_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_Query_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Query_descriptor,
        new String[] { "Fields", "Offset", "Limit", "Order", "Conditions", });
    internal_static_QueryResultRow_descriptor =
      getDescriptor().getMessageTypes().get(5);
    // A single name for the one repeated field that holds a row's values.
    internal_static_QueryResultRow_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_QueryResultRow_descriptor,
        new String[] { "Row", });
    internal_static_QueryResult_descriptor =
      getDescriptor().getMessageTypes().get(6);
    // QueryResult pairs its repeated name list with its repeated result rows; index 6.
    internal_static_QueryResult_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_QueryResult_descriptor,
        new String[] { "Fields", "Results", });
    internal_static_ReportCategory_descriptor =
      getDescriptor().getMessageTypes().get(7);
    // Seven names for ReportCategory at index 7; DbId comes first and Id last, so each name keeps
    // the position of its field.
    internal_static_ReportCategory_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ReportCategory_descriptor,
        new String[] { "DbId", "Name", "Description", "CreationTime", "UpdateTime", "SystemObject", "Id", });
    internal_static_TimeRange_descriptor =
      getDescriptor().getMessageTypes().get(8);
    // TimeRange at index 8 holds two names, for its start and end times.
    internal_static_TimeRange_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_TimeRange_descriptor,
        new String[] { "StartEpochMs", "EndEpochMs", });
    internal_static_Schedule_descriptor =
      getDescriptor().getMessageTypes().get(9);
    // Schedule at index 9; DaysOfWeek is the only repeated field among its five.
    internal_static_Schedule_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Schedule_descriptor,
        new String[] { "Frequency", "Hour", "Min", "DaysOfWeek", "DayOfMonth", });
    internal_static_CustomReport_descriptor =
      getDescriptor().getMessageTypes().get(10);
    // CustomReport is the last message, at index 10, and has the longest table with twelve names;
    // entries such as Category and Schedule name fields whose types are messages declared earlier
    // in the data.
    internal_static_CustomReport_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_CustomReport_descriptor,
        new String[] { "DbId", "Name", "Description", "Category", "Format", "ApiQuery", "Period", "Schedule", "EmailTo", "ReplyTo", "Id", "AlertMessage", });
  }
}
