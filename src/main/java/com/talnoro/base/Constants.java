/*
 * Holds application-wide constants: display labels, date and number patterns, action-name ids, key
 * names and SQL fragments that callers splice into query text. Each SQL fragment names a column,
 * sometimes through a table alias, so it only works inside a query that provides that alias. For
 * example, adate needs an unqualified actiondate column, and actiondate needs an alias an.
 */
package com.talnoro.base;

public class Constants {
    public static final Boolean CONFIG_SUBJECT = false;
    public static final Boolean CASE_SENSITIVE = false;
    public static final int SQL_LEVELS = 10;
    public static final String fwa_names_Cell_Line_Group = "Sample Type";
    public static final String fwa_names_Cell_Line = "Project";
    public static final String fwa_names_Catalog_Number = "Catalog Number";
    public static final String fwa_names_Sample_Type = "Sample Type";
    public static final String fwa_names_Batch = "Batch";
    public static final String fwa_names_ParentBatch = "Parent Batch";
    public static final String fwa_names_Batch_Source = "Shipping";

    public static final int BASIC_VARCHAR_LENGTH = 250;
    public static final int BASIC_VARCHAR_LONG_LENGTH = 4090;
    /**
     * These patterns use Java date-format letter case, unlike the SQL to_char patterns further
     * down, which use YYYY, MM, DD, HH24 and MI.
     */
    public static final String YEAR_FORMAT = "yyyy";
    public static final String MONTH_FORMAT = "yyyy-MM";
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * In DecimalFormat syntax this gives scientific notation with up to two fraction digits, so
     * 12345 prints as 1.23E4.
     */
    public static final String DECIMAL_FORMAT = "0.##E0";
    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
    public static final String User = "user";
    public static final String Research = "research";
    /**
     * CellReportExport reads Thaw or Seeding values as the thaw date, and Split or Delivery values
     * as the passage number.
     */
    public static final Long Thaw = 1l;
    public static final Long Split = 2l;
    public static final Long Freeze = 3l;
    public static final Long Seeding = 4l;
    public static final Long Delivery = 5l;
    public static final int MailTypeRequest = 1;
    public static final int AuditColumnGap = 10;
    public static final String Type = "AType";
    public static final String MenuPage = "MenuPage";
    public static final String Procedure = "Procedure";
    public static final String Request = "Request";
    public static final String Task = "Task";
    public static final String Sample = "Sample";
    public static final String Cell = "Cell";
    public static final String LastVisited = "LastVisited";
    public static final String SampleBoxPosition = "SampleBoxPosition";
    public static final String SelectedSamples = "SelectedSamples";
    public static final String SelectedVial = "SelectedVial";
    public static final String ShippedVial = "ShippedVial";
    public static final String UserCategory = "UserCategory";
    public static final String GridHeight = "255";
    public static final String Yes = "Yes";
    public static final String No = "No";
    public static final String PathSeparator = "->";
    /**
     * The alphabet repeated three times, 78 letters in all, so a zero-based row index maps to a
     * letter through charAt. ExportBatch turns row 0 into A and row 27 into B.
     */
    public static final String ROW = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+"ABCDEFGHIJKLMNOPQRSTUVWXYZ"+"ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * SQL expression for the current time, meant to be spliced into query text.
     */
    public static final String getdate = "now()";
    public static final Long MEASUREMENT_CHEMICAL_SAMPLE = 1l;
    public static final Long NOTE_CHEMICAL_SAMPLE = 1l;
    /**
     * Ends with parent_id=, so the caller appends the parent id to complete the query.
     */
    public static final String LastColumn = "select max(cs.pos_y) from USE_ActionLog al,USE_ColumnStyle cs where al.actiontype_id=1 and al.structure_id=cs.columnstyle_id and al.parent_id=";

    public static final String[] Background = {"","#fcfcfc","#dedede","#9AC0CD","#D69391","#8ED474"};

    public static final String MyDateFormat= "'YYYY-MM-DD HH24:MI";
    /**
     * Formats the unqualified actiondate column to day precision. adate below keeps minutes, and
     * CellReportExport selects it as actiondate.
     */
    public static final String aday = "to_char(actiondate,'YYYY-MM-DD')";

    public static final String adate = "to_char(actiondate,'YYYY-MM-DD HH24:MI')";
    public static final String adate_off = "to_char(actiondate_off,'YYYY-MM-DD HH24:MI')";
    public static final String actiondate = "to_char(an.actiondate,'YYYY-MM-DD HH24:MI')";
    public static final String actiondate_off = "to_char(an.actiondate_off,'YYYY-MM-DD HH24:MI')";
    public static final String actiondate1 = "to_char(an1.actiondate,'YYYY-MM-DD HH24:MI')";
    public static final String actiondate2 = "to_char(an2.actiondate,'YYYY-MM-DD HH24:MI')";
    public static final String actiondate_off1 = "to_char(oan.actiondate,'YYYY-MM-DD HH24:MI')";
    public static final String datetime = "to_char(nt.actiondate,'YYYY-MM-DD HH24:MI')";
    public static final String ulcdate = "to_char(ul.cdate,'YYYY-MM-DD HH24:MI')";
    public static final String cdate = "to_char(cdate,'YYYY-MM-DD HH24:MI')";
    /**
     * Name of the SQL null-coalescing function, for use when building queries.
     */
    public static final String ifnull = "coalesce";
    
    /**
     * The same parse pattern CellReportExport writes inline for its date filters. The single ?
     * must be bound with YYYY-MM-DD text.
     */
    public static final String paramTimestamp = "to_timestamp(?,'YYYY-MM-DD')";
    public static final String LocationNotEmpty = "Specified location is not empty";
    public static final String NoTube = "No Tube";
    public static final String LUCENE = "C:/Program Files/Freezer Web Access/lucene";
    
    public static final String[] GraphsColors = {"#1870AD","#FF0000","#FFD700",
		"#044c29","#DD1E2F","#9932CC",
		"#06A2CB","#FFD700","#218559",
		"#FF0000","#0000FF","#00FF00",
		"#FF7F50","#008B8B","#FF1493",
		"#6495ED","#FF00FF","#FF4500",
		"#EBB035","#4169E1","#5F9EA0",
		"#FF6347","#1870AD","#DC143C",
		"#167f39"};
    public static final int EXPIRED = 60;
    public static final String DaysLeft = "Days Left";
    public static final int maximumUsers = 5;
}
