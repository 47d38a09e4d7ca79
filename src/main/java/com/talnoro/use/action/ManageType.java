/*
 * Answers the requests of a Struts action that manages sample types, structure groups, container
 * layouts, vial placement, shipments, reports, projects and notifications. Most methods follow one
 * of two paths. Some run SQL through structureService and fold the flat ResultSet into output
 * objects such as typenames, GridRows, TableRows or JqGrid. Others gather request parameters, pass
 * them to a structureService write call, and report failures through uploadInfo's code or through
 * message. The public fields carry both the inputs a method reads (ids, paging, filters) and the
 * outputs it fills, and several methods overwrite input fields such as box_id, batch_id, row_id or
 * type_id that later steps then read. Many readers depend on their query ordering rows by entity
 * id, so that a change of id starts a new output row.
 */
package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.jqGrid.ColModel;
import com.talnoro.jqGrid.Editoptions;
import com.talnoro.jqGrid.Editrules;
import com.talnoro.jqGrid.Formoptions;
import com.talnoro.jqGrid.Grid;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.jqGrid.JqGrid;
import com.talnoro.jqGrid.JsonReader;
import com.talnoro.jqGrid.Select;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Calendar;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.TypeName;
import com.talnoro.use.model.meta.ColumnStyleDefaults;
import com.opensymphony.xwork2.Action;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import com.talnoro.base.Util;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.HBatch;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.jqGrid.TableRows;
import com.talnoro.use.mapping.UploadInfo;
import java.util.HashMap;
import java.util.Map;
import au.com.bytecode.opencsv.CSVReader;
import com.talnoro.cellculture.mapping.CellName;
import com.talnoro.cellculture.mapping.SeatchList;
import com.talnoro.use.mapping.container.ImportBarcode;
import com.talnoro.use.model.meta.Image;
import com.opensymphony.xwork2.ActionContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.sql.Date;
import java.util.Iterator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.model.ActionLog;
import com.talnoro.use.model.meta.Document;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import com.talnoro.cellculture.mapping.FlasksHistory;
import com.talnoro.cellculture.mapping.Search;
import com.talnoro.use.mapping.audit.Audit;
import com.talnoro.use.mapping.container.Assay;
import com.talnoro.use.mapping.container.AssayType;
import com.talnoro.use.mapping.container.Type;
import com.talnoro.use.model.meta.BoxColor;
import com.talnoro.fwa.model.Reason;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.container.Initialize;
import com.talnoro.use.mapping.container.Style;
import com.talnoro.cellculture.model.Procedure;
import com.talnoro.jqGrid.Searchoptions;
import com.talnoro.use.mapping.Count;
import com.talnoro.use.mapping.container.Capacity;
import com.talnoro.use.mapping.container.CapacityValue;
import com.talnoro.use.mapping.container.Region;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import javax.persistence.Query;
import org.hibernate.ejb.HibernateEntityManager;
import com.talnoro.use.mapping.container.Path;
import com.talnoro.base.Constants;
import com.talnoro.use.model.meta.SearchQuery;
import com.talnoro.use.model.meta.SearchValue;
import com.talnoro.use.model.Favorite;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.meta.Note;
import java.sql.Connection;

/**
 * Action for listing, editing and copying sample types, structure groups and their columns.
 */
@SuppressWarnings("serial")
public class ManageType extends Base implements Action {
	/**
	 * Label that structureTypes appends to "Add " in the id-0 entry it puts at the head of
	 * typenames.
	 */
	public String groupname;
	/**
	 * Page title chosen by structureTypes from getType(); it is left empty for any type outside 1
	 * to 4.
	 */
	public String manageprojects;

	/**
	 * Group whose structures the list methods read. It defaults to 1 when not set, and allProjects
	 * and allProjectsArchive overwrite it with 2 before building their queries.
	 */
	public Long 	structuregroup_id = 1l;

	/**
	 * Structure the edit, copy, history and tree methods act on. supressSearchQuery and
	 * savedSearchQuery read it as a search-query id, and quickInventory overwrites it with the
	 * research id.
	 */
	public Long 	structure_id = 1l;
	
	/**
	 * Name given to the new sample type by addType.
	 */
	public String	sample_name = "";

	/**
	 * The List of Sample Field types, that being used to create Sample Field List.
	 */
	public List<Long>	field_type = null;

	/**
	 * The List of Sample Field View, that being used to create Sample Field List.
	 */
	public List<Long>	field_view = null;

	/**
	 * The List of Sample Field Required: yes/no, that being used to create Sample Field List.
	 */
	public List<Long>	field_rqrd = null;

	/**
	 * The List of Sample Field names, that being used to create Sample Field List.
	 */
	public List<String>	field_name = null;

	/**
	 * Request id held as text. Many methods parse it with Long.valueOf, so a non-numeric value
	 * throws there. archive, release, bookmark and removeBookmark split it on commas instead. Some
	 * methods test it for null, but the default is "0".
	 */
	public String 	id = "0";

	/**
	 * Free-text input whose meaning depends on the method: a new type or style name, a flask name
	 * in flaskshistory, comma-separated barcodes in findVials, a shipping description in
	 * findReason, and "maxrow" or "maxcol" in styleMax.
	 */
	public String 	name = "";
	/**
	 * jqGrid edit operation. editType and editRow act only on "add" and "edit"; any other value
	 * does nothing and still returns SUCCESS.
	 */
	public String 	oper = "";
	public String 	required = "";
	
	public String active = "";
	
	/**
	 * Sample or container type id. A value of 0 makes copyGroup, uploadCellLines, uploadImages,
	 * uploadDocument, typeEdit, plateSwitch, typeState and styleAdd return without work.
	 * addSample, addSamples and batchesReport overwrite it with the type linked to a batch.
	 */
	public Long 	type_id 	= 0l;	
	public Long 	view_id 	= 0l;
	/**
	 * Column style id. documents and listDocuments branch on 29, 30 and 33. batchesReport and
	 * samplesReport treat 0 as the location view and any other value as the history view. It is
	 * also the key passed to setColumn and uploadDocument.
	 */
	public Long 	style 	= 0l;
	/**
	 * Free text used as the new name by addTable, setTable, setColumn and copyGroup, and as a
	 * like-filter on V_Value in searchReportImport, where it must not be null.
	 */
	public String 	value = "";
	/**
	 * Barcode prefix id passed unchanged to table creation and sample creation calls; it may be
	 * null.
	 */
	public Long 	prefix;

	/**
	 * Suffix placed inside the pager element id. For example, pager "2" and id "7" give
	 * "#pager2_7".
	 */
	public String 	pager = "";

	public List<TypeName> typenames = null;
	
	public GridRows gridRows;
	public JqGrid jqGrid;

	/**
	 * Id produced by the last call: the new row from editType or editRow, a document count in
	 * documents, an image id in structureImage, a batch's sample type in findBatchType. Some
	 * methods add to it, so its starting value matters there.
	 */
	public Long	row_id = 0l;

	/**
	 * Defaults of one column style, loaded by the private columnStyleDefaults(Long). importSamples
	 * and importSamplesGridCheckColumns reload it for each column they check, so after those calls
	 * it holds the last column's list.
	 */
	public List<ColumnStyleDefaults> columnStyleDefaults;
	/**
	 * Column style ids in their new order, handed unchanged to sortColumns.
	 */
	public List<Long> sort;

	/**
	 * Grid rows filled by the list and report methods; most of them create it anew before filling
	 * it.
	 */
	public List<GridInfo> infoList;
	public List<Column> columnsInfo;

	public List<Calendar> calendar;

	/**
	 * Service behind every query and write. It is injected through setStructureService, and every
	 * action method dereferences it.
	 */
	private StructureInterface structureService;

	/**
	 * Default action: renders the page without doing any work.
	 */
	public String execute() {
		return SUCCESS;
	}
	
	/**
	 * Records the current servlet path as last visited for this division and user, then renders.
	 */
	public String calendar() {
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		return SUCCESS;
	}
	
	/**
	 * Same last-visited bookkeeping as calendar, for the navigation page.
	 */
	public String navigation() {
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		return SUCCESS;
	}
	
	/**
	 * Adds or edits one column of structure_id from a jqGrid form. New default values come from
	 * parameters prefixed value_add_, and for an edit the changed ones come from value_edt_.
	 * Returns SUCCESS when done, or null after an exception, with the exception text left in
	 * message.
	 */
	public String editType() {
		List<NameValue> valuesAdd = new ArrayList<NameValue>();
		// Collected before the branch because both the add and the edit call receive the new
		// defaults.
		makeValues(valuesAdd, "value_add_");

		try {
			if(oper.equals("add"))
				row_id = structureService.addTypeRow(getResearchId(), structure_id, type_id, view_id, required, name, valuesAdd, getUser());
		
			if(oper.equals("edit")) {
				List<NameValue> valuesEdit = new ArrayList<NameValue>();
				makeValues(valuesEdit, "value_edt_");
				
				// Loads the column's current defaults into the columnStyleDefaults field, which
				// editTypeRow receives with the new and changed values. A non-numeric id throws
				// here and leads to the null result.
				columnStyleDefaults(Long.valueOf(id));
				
				structureService.editTypeRow(structure_id, Long.valueOf(id), type_id, view_id, required, active, name, 
						valuesAdd, valuesEdit, columnStyleDefaults, getUser());
			}
			
			return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			message = e.getMessage();
		}
		
		// Reached only from the catch block; null rather than SUCCESS tells the caller the edit
		// failed.
		return null;
	}

	/**
	 * Creates a sample type in structuregroup_id. Its fields are described by the parallel lists
	 * field_type, field_view, field_rqrd and field_name, matched by index. A service exception
	 * leaves its message in message and returns null.
	 */
	public String addType() {
		try {
			structureService.addType(getResearchId(), structuregroup_id, sample_name, field_type, field_view, field_rqrd, field_name, getUser());
			return SUCCESS;
		} catch (Exception e) {
			message = e.getMessage();
		}
		
		return null;
	}

	/**
	 * SQL for every structure of group id in all divisions where the user still has an open
	 * membership (no action_off_id). Each row gives the structure id, its style-1 name value, and
	 * the division name as site.
	 */
	private String shortGroupAll(Long id) {
		return "select al1.parent_id as id, cv.value as name, di.name as site from USE_UserCategoryDivision ucd, USE_Division di, USE_Structure st, "+
		"USE_StructureGroup sg, USE_ActionLog al1, USE_ColumnValue cv where ucd.user_id="+getUser().getUser_id()+" and ucd.action_off_id is null and "+
		"ucd.division_id=di.division_id and st.division_id=ucd.division_id and st.structure_id=sg.structure_id and sg.structuregroupname_id="+id+" and "+
		"sg.structure_id=al1.parent_id and al1.active=true and al1.actiontype_id=2 and al1.structure_id=cv.columnvalue_id and cv.columnstyle_id=1";
	}
	/**
	 * Builds the list SQL shared by lines, lineArchive, listTypes and structureTypes. It returns
	 * one row per structure of group id in the current division, with its style-1 name, style-2
	 * description, creation time to the minute, the child count and the prefix id. id and the
	 * research id are written into the SQL text.
	 */
	private String structureGroup(Long id, int active, String suffix) {
		// active and suffix are joined into the literal compared with cv2.value, e.g. active=1 and suffix=""
		// give '1'. The rows count includes only matching structures, and prefix falls back to 0
		// when no link exists.
		return "select al1.parent_id as id,cv.value as name,cvd.value as description,"+
		"to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate, (select count(st.structure_id) "+
		"from USE_Structure st, USE_ActionLog al2, USE_ColumnValue cv2 where st.division_id="+getResearchId()+" and "+
		"st.parent_id=al1.parent_id and st.active=true and "+
		"al2.parent_id=st.structure_id and al2.actiontype_id=4 and al2.active=true and "+
		"al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=15 and cv2.value='"+active+suffix+"') as rows,"+
		
		"coalesce((select alp.parent_id from USE_ActionLog alp where alp.structure_id=al1.parent_id and alp.actiontype_id=25 and alp.active=true),0) as prefix "+
		"from USE_Structure st, USE_StructureGroup sg, USE_ActionLog al1, USE_Action an, USE_ColumnValue cv, USE_ActionLog ald, USE_ColumnValue cvd "+
		"where st.division_id="+getResearchId()+" and st.structure_id=sg.structure_id and sg.structuregroupname_id="+id+" and "+
		"sg.structure_id=al1.parent_id and al1.active=true and al1.actiontype_id=2 and al1.action_id=an.action_id and "+
		"al1.structure_id=cv.columnvalue_id and cv.columnstyle_id=1 and sg.structure_id=ald.parent_id and "+
		"ald.actiontype_id=2 and ald.active=true and ald.structure_id=cvd.columnvalue_id and cvd.columnstyle_id=2";
	}

	/**
	 * Like structureGroup with active 1, but the count keeps only children that the current user
	 * has bookmarked in group id (favorites with no action_off_id), and there is no date column.
	 */
	private String lineBookmarks(Long id) {
		return "select al1.parent_id as id, cv.value as name, cvd.value as description, "
		+"( select count(st.parent_id) "
		+"from USE_Structure st,USE_ActionLog al2,USE_ColumnValue cv2,USE_Favorite fa,USE_Action af "
		+"where st.parent_id=al1.parent_id and st.active=true and "
		+"st.structure_id=al2.parent_id and al2.actiontype_id=4 and al2.active=true and "
		+"al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=15 and cv2.value='1' "
		+"and fa.structuregroup_id="+id+" and fa.action_off_id is null and fa.action_id=af.action_id and af.user_id="+getUser().getUser_id()+" and fa.structure_id=st.structure_id and st.division_id="+getResearchId()+"\t"
		+") as rows, "
		+"coalesce((select alp.parent_id from USE_ActionLog alp where alp.structure_id=al1.parent_id and alp.actiontype_id=25 and alp.active=true),0) as prefix "
		+"from USE_Structure st, USE_StructureGroup sg, USE_ActionLog al1, "
		+"USE_ColumnValue cv, USE_ActionLog ald, USE_ColumnValue cvd "
		+"where st.division_id="+getResearchId()+" and st.structure_id=sg.structure_id and sg.structuregroupname_id="+id+" and "
		+"sg.structure_id=al1.parent_id and al1.active=true and al1.actiontype_id=2 and al1.structure_id=cv.columnvalue_id and cv.columnstyle_id=1 "
		+"and sg.structure_id=ald.parent_id and ald.active=true and ald.actiontype_id=2 and ald.structure_id=cvd.columnvalue_id and cvd.columnstyle_id=2";
	}
	
	/**
	 * SQL for the labelled values of one row: each active value whose column style id is above 15,
	 * paired with that style's name, in the style's pos_y order. structure is the type the style
	 * belongs to, which titleValue() then names.
	 */
	private String titleValue(Long row) {
		return "select al1.parent_id as structure,cv2.value as label, cv3.value as value "
		+"from USE_ActionLog al3,USE_ColumnValue cv3,USE_ColumnStyle cs,USE_ActionLog al1,USE_ActionLog al2,USE_ColumnValue cv2 "
		+"where al3.parent_id="+row+" and al3.actiontype_id=4 and al3.active=true and al3.structure_id=cv3.columnvalue_id and "
		+"cv3.columnstyle_id=cs.columnstyle_id and cs.active=true and cs.columnstyle_id>15 and al1.structure_id=cs.columnstyle_id and "
		+"al1.active=true and al1.actiontype_id=1 and  al1.structure_id=al2.parent_id and al2.active=true and al2.actiontype_id=3 and "
		+"al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 order by cs.pos_y";
	}


	/**
	 * Appends one TypeName per result row to typenames, which the caller must already have
	 * created. It returns the list's new size, counting any placeholder the caller added first. A
	 * SQL error stops reading and keeps the rows already added.
	 */
	private int typeNames(ResultSet rs) {
		if(rs==null)
			return 0;
		try {
			while(rs.next()) {
				TypeName tn = new TypeName();
				tn.setType_id(rs.getLong("id"));
				tn.setName(rs.getString("name"));
				tn.setDescription(rs.getString("description"));
				tn.setCount(rs.getLong("rows"));
				tn.setPrefix(rs.getLong("prefix"));
				
				typenames.add(tn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return typenames.size();
	}

	/**
	 * Active structures of structuregroup_id with their child counts.
	 */
	public String lines() {
		typenames = new ArrayList<TypeName>();

		ResultSet rs = structureService.query(structureGroup(structuregroup_id, 1, ""));
		typeNames(rs);

		return SUCCESS;
	}

	/**
	 * Same purpose as lines, but through the shortGroup query and the shortTypeNames reader.
	 */
	public String types() {
		typenames = new ArrayList<TypeName>();

		ResultSet rs = structureService.query(shortGroup(structuregroup_id));
		shortTypeNames(rs, typenames);

		return SUCCESS;
	}

	/**
	 * Lists the group's structures across all the user's divisions; the description slot carries
	 * the division name. Read errors keep the rows already added.
	 */
	public String cellLineNamesAll() {
		typenames = new ArrayList<TypeName>();

		ResultSet rs = structureService.query(shortGroupAll(structuregroup_id));
		if(rs!=null) {
			try {
				while(rs.next()) {
					TypeName tn = new TypeName();
					tn.setType_id(rs.getLong("id"));
					tn.setName(rs.getString("name"));
					tn.setDescription(rs.getString("site"));
					
					typenames.add(tn);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return SUCCESS;
	}
	/**
	 * Active structures of the group, each with the number of children the user bookmarked.
	 */
	public String lineBookmarks() {
		typenames = new ArrayList<TypeName>();

		ResultSet rs = structureService.query(lineBookmarks(structuregroup_id));
		typeNames(rs);

		return SUCCESS;
	}
	/**
	 * Passes active 0, so each count covers children whose style-15 value is '0'.
	 */
	public String lineArchive() {
		typenames = new ArrayList<TypeName>();

		ResultSet rs = structureService.query(structureGroup(structuregroup_id,0,""));
		typeNames(rs);
		
		return SUCCESS;
	}

	/**
	 * Puts an id-0 "Add Sample Type" entry first, ahead of the existing types, with count 0.
	 */
	public String listTypes() {
		typenames = new ArrayList<TypeName>();

		TypeName tn = new TypeName();
		tn.setType_id(0L);
		tn.setName("Add Sample Type");
		tn.setDescription("");
		tn.setCount(0L);
		typenames.add(tn);

		ResultSet rs = structureService.query(structureGroup(structuregroup_id, 1, ""));
		typeNames(rs);

		return SUCCESS;
	}

	public String structureTypes() {
		// Chooses the title from the current type code; any code outside 1 to 4 gives an empty
		// title.
		switch(getType().intValue()) {
			case 1:
				manageprojects = "Manage Project Groups";
				break;
			case 2:
				manageprojects = "Manage Experiment Groups";
				break;
			case 3:
				manageprojects = "Manage Sample, Chemical, Treatment Groups";
				break;
			case 4:
				manageprojects = "Manage Measurement Groups";
				break;
			default:
				manageprojects = "";
		} 
		// The list is rebuilt here, after the title, with an id-0 "Add ..." entry ahead of the
		// structures of the group.
		typenames = new ArrayList<TypeName>();

		TypeName tn = new TypeName();
		tn.setType_id(0L);
		tn.setName("Add "+groupname);
		tn.setDescription("");
		tn.setCount(0L);
		typenames.add(tn);

		ResultSet rs = structureService.query(structureGroup(structuregroup_id, 1, ""));

		typeNames(rs);

		return SUCCESS;
	}

	/**
	 * Extract data from USE_ColumnStyle, USE_ActionLog and USE_ColumnValue tables of DB (Sample Fields List).
	 */
	public String columnsInfo() {
		// The left join keeps columns that have no default and gives one row per default
		// otherwise. Rows arrive ordered by columnstyle_id, so consecutive rows of one column are
		// merged into a single Column.
		columnsInfo = new ArrayList<Column>();
		
		String sql = new StringBuilder("select cv2.value as name,cs1.columnstyle_id,cs1.columntype_id,").append("cs1.columnview_id,cs1.active,cs1.required,cs1.pos_x,cs1.pos_y,csd1.value ")
			.append("from USE_ActionLog al1,USE_ColumnStyle cs1 left join USE_ColumnStyleDefaults csd1 on cs1.columnstyle_id=csd1.columnstyle_id and csd1.action_off_id is null,USE_ActionLog al3,USE_ColumnValue cv2 ")
			.append("where al1.parent_id=")
			.append(type_id)
			.append(" and al1.active=true and al1.actiontype_id=1 and al1.structure_id=cs1.columnstyle_id and cs1.active=true ")
			.append("and al1.structure_id=al3.parent_id and al3.active=true and al3.actiontype_id=3 and al3.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ")
			.append("order by cs1.columnstyle_id,cs1.pos_y")
			.toString();
		
		// With no result set, columnsInfo stays empty, and copyGroup then copies no columns.
		ResultSet rs = structureService.query(sql);
		if(rs==null)
			return SUCCESS;
		
		try {
			// save holds the last column id seen, and a change opens a new Column. For example,
			// rows (21,'a'), (21,'b'), (22,null) give column 21 with defaults [a, b] and column 22
			// with none.
			long save = 0l;
			Column column = null;
			while(rs.next()) {
				long columnstyle_id = rs.getLong("columnstyle_id");
				if(save != columnstyle_id) {
					column = new Column();
					column.setColumn_id(columnstyle_id);
					column.setName(rs.getString("name"));
					column.setType_id(rs.getLong("columntype_id"));
					column.setView_id(rs.getLong("columnview_id"));
					// Required and active become the text "1" or "0", the codes the grid's
					// checkbox columns use.
					column.setRequired((rs.getBoolean("required")) ? "1" : "0");
					column.setPos_x(rs.getInt("pos_x"));
					column.setPos_y(rs.getInt("pos_y"));
					column.setActive((rs.getBoolean("active")) ? "1" : "0");
					column.setDefaults(new ArrayList<String>());
					
					columnsInfo.add(column);
					
					save = columnstyle_id;
				}
				
				String value = rs.getString("value");
				// A null value comes from the left join when the column has no default, so nothing
				// is added.
				if(value != null)
					column.getDefaults().add(value);
			}
			
			return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return SUCCESS;
	}
	
	/**
	 * Copies the columns of type type_id, with their defaults, into a new table named value in
	 * structuregroup_id. columnsInfo() runs first so that the column list passed to the service is
	 * current.
	 */
	public String copyGroup() {
		if(type_id==0l)
			return SUCCESS;

		columnsInfo();
		
		structureService.copyGroup(getResearchId(), structuregroup_id, value, prefix, columnsInfo, getUser());

		return SUCCESS;	
	}

	/**
	 * Returns the columns of structure id as grid rows for the grid that importType defines.
	 */
	public String listColumns() {
		if(id==null)
			return SUCCESS;

		List<Column> tmp = new ArrayList<Column>();
		structureService.getColumns(tmp, Long.valueOf(id), true);

		gridRows = new GridRows();

		gridRows.setRows(tmp);
		gridRows.setRecords(tmp.size());

		return SUCCESS;
	}

	/**
	 * SQL listing the active columns of structure id: column id, name value id and text, position,
	 * active and required as 1 or 0, type and view, in pos_y order.
	 */
	private String allColumns(Long id, boolean all) {
		return new StringBuilder("select cs.columnstyle_id as id, cv2.columnvalue_id as name_id, cv2.value as name, ")
		.append("cs.pos_x, cs.pos_y, case when cs.active then 1 else 0 end, cs.columntype_id, cs.columnview_id, ")
		.append("case when cs.required then 1 else 0 end from USE_ActionLog al1, USE_ColumnStyle cs, ")
		.append("USE_ActionLog al2, USE_ColumnValue cv2 where al1.parent_id=")
		.append(id)
		.append(" and al1.active=true and al1.actiontype_id=1 and al1.structure_id=cs.columnstyle_id and ")
		.append("cs.active=true ")
		.append("and al1.structure_id=al2.parent_id ")
		.append("and al2.active=true and al2.actiontype_id=3 ")
		.append("and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ")
		.append("order by cs.pos_y")
		.toString();
	}
	
	/**
	 * Passes that SQL to gridInfo, which fills infoList; id must be numeric.
	 */
	public String allColumns() {
		infoList = new ArrayList<GridInfo>();
		structureService.gridInfo(allColumns(Long.valueOf(id), false), infoList);
		
		return SUCCESS;
	}

	/**
	 * Creates a table named value, with prefix, in structuregroup_id of the current division.
	 */
	public String addTable() {
		structureService.addTable(getResearchId(), structuregroup_id, value, prefix, getUser());
		return SUCCESS;
	}

	/**
	 * Renames table id to value and sets its prefix.
	 */
	public String setTable() {
		structureService.editTable(Long.valueOf(id), value, prefix, getUser());
		
		return SUCCESS;
	}

	/**
	 * Hands the new column order to the service.
	 */
	public String sortColumns() {
		structureService.sortColumns(sort);
		return SUCCESS;
	}

	/**
	 * Stores value under column style style for row id.
	 */
	public String setColumn() {
		structureService.editValue(Long.valueOf(id), style, value, 3l, getUser());
		return SUCCESS;
	}

	/**
	 * Builds the jqGrid definition for editing the columns of structure id: rows load from
	 * json/listColumns and edits post to editType. colNames and colModel are built in the same
	 * order, because jqGrid pairs them by position.
	 */
	public String importType() {
		if(id==null)
			return SUCCESS;

		jqGrid = new JqGrid();
		Grid grid = new Grid();
		
		grid.setUrl("json/listColumns?id="+id);
		grid.setPager("#pager"+pager+"_"+id);

		List<String> colNames = new ArrayList<String>();
		colNames.add("column_id");
		colNames.add("name_id");
		colNames.add("Column Name");
		colNames.add("Column Type");
		colNames.add("Column View");
		colNames.add("Required");
		colNames.add("Active");
		colNames.add("pos_x");
		colNames.add("pos_y");
		grid.setColNames(colNames);

		List<ColModel> colModel = new ArrayList<ColModel>();
		ColModel tmp = new ColModel("column_id");
		// The hidden key column carries the column id, which editType receives as id for an edit.
		tmp.setKey(true);
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);
		
		tmp = new ColModel("name_id");
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);
		
		tmp = new ColModel("name");
		tmp.setEdittype("text");

		Formoptions formoptions = new Formoptions();
		// Required fields are marked with " (*)" in the edit form, and editrules makes the form
		// reject an empty name.
		formoptions.setElmsuffix(" (*)");
		tmp.setFormoptions(formoptions);

	    Editrules editrules = new Editrules();
	    editrules.setRequired(true);
		tmp.setEditrules(editrules);
		
		colModel.add(tmp);

		tmp = new ColModel("type_id");
		tmp.setAlign("center");
		tmp.setEdittype("select");
		tmp.setFormatter("select");
		// Each Select pairs the stored code with the label shown. The type codes 2 and 3 are the
		// ones the type switches in importCellLines and batchesReport read as integer and date.
		List<Select> value = new ArrayList<Select>();
		value.add(new Select("1","String"));
		value.add(new Select("2","Integer"));
		value.add(new Select("3","Date"));
		Editoptions editoptions = new Editoptions();
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);

		colModel.add(tmp);

		tmp = new ColModel("view_id");
		tmp.setAlign("center");
		tmp.setEdittype("select");
		tmp.setFormatter("select");
		// View codes offered for editing; the view switches elsewhere also handle codes 3 and 6,
		// which this list does not offer.
		value = new ArrayList<Select>();
		value.add(new Select("1","Text"));
		value.add(new Select("2","Select"));
		value.add(new Select("4","Checkbox"));
		value.add(new Select("5","Radio"));
		value.add(new Select("9","AutoIncrement"));
		editoptions = new Editoptions();
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);

		colModel.add(tmp);

		tmp = new ColModel("required");
		tmp.setAlign("center");
		tmp.setEdittype("checkbox");
		value = new ArrayList<Select>();
		value.add(new Select("1",Constants.Yes));
		value.add(new Select("0",Constants.No));
		// Both checkbox columns use the codes 1 and 0, labelled with the Yes and No constants.
		editoptions = new Editoptions(1);
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);

		colModel.add(tmp);

		tmp = new ColModel("active");
		tmp.setAlign("center");
		tmp.setEdittype("checkbox");
		value = new ArrayList<Select>();
		value.add(new Select("1",Constants.Yes));
		value.add(new Select("0",Constants.No));
		editoptions = new Editoptions(1);
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);
		
		colModel.add(tmp);

		tmp = new ColModel("pos_x");
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);

		tmp = new ColModel("pos_y");
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);

		grid.setColModel(colModel);
		// Sorting starts by column id.
		grid.setSortname("column_id");
		grid.setJsonReader(new JsonReader());
		// The edit URL fixes structuregroup_id to 12 and passes id as structure_id, which editType
		// uses for both add and edit.
		grid.setEditurl("editType?structuregroup_id=12&structure_id="+id);

		jqGrid.setGrid(grid);
		
		return SUCCESS;
	}
	/**
	 * Fills values with the distinct values stored under column style id, each used as both code
	 * and label. type is "in" or "not in". It selects values of rows whose parent does, or does
	 * not, have a style-15 value of '1'; importArchive passes "not in".
	 */
	private void select(List<Select> values, Long id, String type) {
		String str = "select cv.value,max(cv.columnvalue_id) as max_id from USE_ColumnStyle cs,USE_ColumnValue cv,USE_ActionLog al "
		+"where cs.columnstyle_id="+id
		+" and cs.columnstyle_id=cv.columnstyle_id and cv.columnvalue_id=al.structure_id and al.actiontype_id=4 and al.active=true "
		+"and al.parent_id "+type+" ( select al1.parent_id from USE_ActionLog al1,USE_ColumnValue cv1 "
		+"where al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=15 and cv1.value='1' ) "
		+"group by cv.value";
	
		// Grouping by value removes duplicates, so each choice appears once.
		ResultSet rs = structureService.query(str);
		if(rs==null)
			return;

		try {
			while(rs.next()) {
				String value = rs.getString("value");
				values.add(new Select(value, value));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rows returned by the table methods, with their count in records.
	 */
	public TableRows tableRows;

	/**
	 * Page size from the grid. Methods that compute a page count divide by it, so it must be
	 * positive there.
	 */
	public long rows;

	/**
	 * Status object returned by upload and write actions. Its code holds error text, and the
	 * methods compare it with "" to tell whether a service already reported an error.
	 */
	public UploadInfo uploadInfo;

	/**
	 * Batch given as text. It is a numeric id in resetBatch, resetVials, editParentBatch,
	 * batchesReport and batchesReportImport, but a batch name in findBatch, findBatchType,
	 * addBatch, addSubject, addSample, addSamples, batchSamples and the searches.
	 */
	public String batch_id;
	public String batchname;
	/**
	 * Parent batch name; an empty value means no parent in resetBatch and editParentBatch.
	 */
	public String parent_id;
	public String catalognumber;
	public String cellline = "";
	/**
	 * 1 turns on the batch's QC flag; any other value turns it off.
	 */
	public int qcrequired = 0;
	
	/**
	 * Rows built by loadPivot, one per structure.
	 */
	public List<TableRow> table;

	/**
	 * Builds the jqGrid definition for the rows of structure id: a hidden row_id key, one column
	 * per field named value_add_<column id>, and a read-only bookmark column. name chooses the
	 * JSON action that supplies the rows. type is passed to select() so that select lists offer
	 * values from rows marked '1' ("in") or from the other rows ("not in").
	 */
	private void importCellLines(String name, String type) {

		List<Column> columns = new ArrayList<Column>();
		
		structureService.getColumns(columns, Long.valueOf(id), false);

		jqGrid = new JqGrid();

		Grid grid = new Grid();

		// The data URL fixes structuregroup_id to 12 and sends id, which the cellLine... row
		// methods read.
		grid.setUrl("json/" + name + "?structuregroup_id=12&id=" + id);
		
		grid.setPager("#pager" + pager + "_" + id);

		List<String> colNames = new ArrayList<String>();

		ColModel tmp;

		// colNames holds Id, then the field names, then bookmark, in the same order as colModel
		// below.
		colNames.add("Id");
		
		for (Column column : columns)
			colNames.add(column.getName());

		colNames.add("bookmark");

		grid.setColNames(colNames);

		List<ColModel> colModel = new ArrayList<ColModel>();

		tmp = new ColModel("row_id");
		tmp.setKey(true);
		tmp.setEditable(false);
		tmp.setHidden(true);

		colModel.add(tmp);

		String edittype, formatter;

		for (Column column : columns) {

			tmp = new ColModel("value_add_" + column.getColumn_id());

			// Text input is the default when the view code has no case below.
			edittype = "text";
			formatter = "text";

			
			switch (column.getView()) {
			case 1:
				edittype = "text";
				formatter = "text";
				break;
			// A select column uses the custom element and value functions named here, and its
			// choices come from select(), filtered by type.
			case 2:
				formatter = "select";
				edittype = "custom";
				List<Select> value = new ArrayList<Select>();

				select(value, column.getColumn_id(), type);
				Editoptions editoptions = new Editoptions();
				editoptions.setCustom_element("selectCustomElement");
				editoptions.setCustom_value("selectCustomValue");
				editoptions.setValue(value);

				tmp.setEditoptions(editoptions);
				break;
			case 3:
				edittype = "textarea";
				formatter = "textarea";
				break;
			// The checkbox uses the codes 1 and 0 labelled Yes and No.
			case 4:
				edittype = "checkbox";

				List<Select> checkboxValues = new ArrayList<Select>();
				checkboxValues.add(new Select("1", Constants.Yes));
				checkboxValues.add(new Select("0", Constants.No));

				Editoptions checkboxOptions = new Editoptions(1);
				checkboxOptions.setValue(checkboxValues);

				tmp.setEditoptions(checkboxOptions);
				break;
			case 5:
				edittype = "text";
				formatter = "text";
				break;
			case 6:
				edittype = "text";
				formatter = "text";
				break;
			}

			tmp.setEdittype(edittype);
			tmp.setFormatter(formatter);

			Editrules editrules = new Editrules();

			// Type codes 2, 3, 4 and 6 add integer, date, number and time checks; any other code
			// leaves the field unchecked.
			switch (column.getType()) {
			case 2:
				editrules.setInteger(true);
				break;
			case 3:
				editrules.setDate(true);
				break;
			case 4:
				editrules.setNumber(true);
				break;
			case 6:
				editrules.setTime(true);
				break;
			}

			// Required fields get the " (*)" marker and a required rule.
			if (column.isRequired()) {

				Formoptions formoptions = new Formoptions();
				formoptions.setElmsuffix(" (*)");
				tmp.setFormoptions(formoptions);

				editrules.setRequired(true);
			}

			tmp.setEditrules(editrules);

			colModel.add(tmp);
		}

		tmp = new ColModel("bookmark");

		tmp.setEdittype("text");
		tmp.setEditable(false);
		tmp.setAlign("center");

		colModel.add(tmp);

		grid.setColModel(colModel);

		grid.setSortname("row_id");

		grid.setJsonReader(new JsonReader());

		// Edits post to editRow with the same fixed group and id as structure_id.
		grid.setEditurl("editRow?structuregroup_id=12&structure_id="
				+ id);
		
		// Several rows can be checked at once, and only their checkboxes select them.
		grid.setMultiselect(true);
		grid.setMultiboxonly(true);

		jqGrid.setGrid(grid);
	}

	/**
	 * Rows come from cellLineRows, and select lists offer values of rows marked '1'.
	 */
	public String importGroup() {
		importCellLines("cellLineRows", "in");
		return "success";
	}

	/**
	 * Rows come from cellLineBookmarkRows, with the same select choices as importGroup.
	 */
	public String importBookmark() {
		importCellLines("cellLineBookmarkRows", "in");
		return "success";
	}

	/**
	 * Rows come from cellLineArchiveRows, and select choices come from rows not marked '1'.
	 */
	public String importArchive() {
		importCellLines("cellLineArchiveRows", "not in");
		return "success";
	}
	
	/**
	 * Reads the field values of every child of id (structuretype_id 2) and appends one TableRow
	 * per kept child to table. show limits values to active column styles, and condition is raw
	 * SQL placed just before the ordering. bookmark keeps only children this user bookmarked in
	 * structuregroup_id. archive keeps only children whose style-15 value is "0"; without archive,
	 * only the others are kept.
	 */
	private void rows(List<TableRow> table, boolean show, String id, String condition, boolean bookmark, boolean archive) {

		// favorite is the child's own id when an open bookmark of this user exists, else 0. Rows
		// are ordered by child, then pos_y.
		ResultSet rs = structureService.query("select al1.parent_id as row_id," + "cv1.columnstyle_id as columnstyle_id,"
				+ "cs1.columntype_id as columntype_id," + "cs1.columnview_id as columnview_id,"
				+ "cs1.required as required," + "cv1.value as value,coalesce((select max(fa.structure_id) from USE_Favorite fa,USE_Action af"
			    +" where al1.parent_id=fa.structure_id and fa.structuregroup_id=" + structuregroup_id +" and fa.action_off_id is null and fa.action_id=af.action_id and af.user_id=" + getUser().getUser_id() + "),0) as favorite "
				+ "from USE_ActionLog al1,USE_ColumnValue cv1,USE_ColumnStyle cs1 "
				+ "where al1.parent_id in "
				+ "(select structure_id from USE_Structure st where st.parent_id=" + Long.valueOf(id)
				+ " and st.structuretype_id=2) " + (show ? "and cs1.active=true " : "")
				+ "and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=cs1.columnstyle_id "+condition+"order by al1.parent_id,cs1.pos_y");

		if (rs == null)
			return;

		try {

			List<Select> nv = null;
			Long row_id, favorite, columnstyle_id;

			// save tracks the current child; a change of row_id resets active to true for that
			// child.
			Long save = 0L;
			boolean active = true;
			
			String value;

			while (rs.next()) {

				row_id = rs.getLong("row_id"); 

				favorite = rs.getLong("favorite");
				
				if (!save.equals(row_id)) {
					save = row_id;
					active = true;
				}

				columnstyle_id = rs.getLong("columnstyle_id");

				value = rs.getString("value");

				// Style-14 values add nothing to the row.
				if (columnstyle_id==14) {
				} else
				if (columnstyle_id==15) {
					// A value of "0" marks the child inactive for the filter that follows.
					if (value.equals("0"))
						active=false;
					
					// skip rows that do not match the requested bookmark or archive state
					if ((bookmark && (!bookmark || favorite<=0)) || ((archive || !active) && (!archive || active))) continue;
					
					// A new TableRow starts with row_id and a bookmark cell holding the Yes
					// constant or nothing.
					nv = new ArrayList<Select>();

					TableRow tableRow = new TableRow();
					tableRow.setRow(nv);
					
					table.add(tableRow);

					nv.add(new Select("row_id", row_id));
					nv.add(new Select("bookmark", (favorite == 0 ? "" : Constants.Yes)));
					
				} else {
					
					
					// Same filter as above, so the values of a skipped child are dropped too.
					if ((bookmark && (!bookmark || favorite<=0)) || ((archive || !active) && (!archive || active))) continue;
					
					// Each value is named value_add_<style id>, matching the grid's colModel
					// names.
					nv.add(new Select("value_add_" + columnstyle_id, value));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Variant of rows() used by cellLineList. It keeps only children with a non-empty value in the
	 * column at pos_y 1, orders them by that value, leaves out empty values, and keeps only
	 * children whose style-15 value is not "0".
	 */
	private void orderedRows(List<TableRow> table, String id) {

		ResultSet rs = structureService.query("select al1.parent_id as row_id," + "cv1.columnstyle_id as columnstyle_id,"
				+ "cv1.value as value," + "cs1.pos_y as pos_y " + "from "

				+ "USE_ActionLog al2," + "USE_ColumnValue cv2," + "USE_ColumnStyle cs2,"

				+ "USE_ActionLog al1," + "USE_ColumnValue cv1," + "USE_ColumnStyle cs1 "

				+ "where al2.parent_id in "
				+ "(select structure_id from USE_Structure st where st.parent_id=" + Long.valueOf(id)
				+ " and st.structuretype_id=2) and "

				+ "al2.actiontype_id=4 and " + "al2.active=true and "
				+ "al2.structure_id=cv2.columnvalue_id and " + "cv2.value!='' and "
				+ "cv2.columnstyle_id=cs2.columnstyle_id and " + "cs2.active=true and "
				+ "cs2.pos_y=1 and "

				+ "al2.parent_id=al1.parent_id and "

				+ "cs1.active=true and " + "al1.actiontype_id=4 and " + "al1.active=true and "
				+ "al1.structure_id=cv1.columnvalue_id and " + "cv1.value!='' and "
				+ "cv1.columnstyle_id=cs1.columnstyle_id " + "order by cv2.value,al1.parent_id,cs1.pos_y");

		if (rs == null)
			return;

		try {

			List<Select> nv = null;
			Long row_id, columnstyle_id;

			Long save = 0L;
			boolean active = true;
			
			String value;

			while (rs.next()) {

				row_id = rs.getLong("row_id");

				if (!save.equals(row_id)) {
					save = row_id;
					active = true;
				}

				columnstyle_id = rs.getLong("columnstyle_id");

				value = rs.getString("value");

				if (columnstyle_id==14) {
			
				} else
				if (columnstyle_id==15) {
					// "0" marks the child inactive, and its values are then skipped.
					if (value.equals("0"))
						active=false;
					
					if (!active) continue;
					
					nv = new ArrayList<Select>();
					
					TableRow tableRow = new TableRow();
					tableRow.setRow(nv);
					
					table.add(tableRow);

					// Rows here carry no bookmark cell.
					nv.add(new Select("row_id", row_id));
				} else {
					
					if (!active) continue;
				
					nv.add(new Select("value_add_" + columnstyle_id, value));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lists the current user's bookmarks in group 12 of this division whose style-15 value is '1',
	 * ordered by their pos_y-1 value. The subquery already selects only rows marked '1', so no
	 * filter is applied while reading.
	 */
	public String bookmarks() {
		
		tableRows = new TableRows();

		ResultSet rs = structureService
				.query("select al1.parent_id as row_id," + "cv1.columnstyle_id as columnstyle_id, "
						+ "cv1.value as value, "
						+ "cs1.pos_y from " 

						+ "USE_ActionLog al2," + "USE_ColumnValue cv2,"
						+ "USE_ColumnStyle cs2, " 

						+ "USE_ActionLog al1,"
						+ "USE_ColumnValue cv1," + "USE_ColumnStyle cs1 "

						+ "where al2.parent_id in ( "

						+ "select st.structure_id from " + "USE_Favorite fa," + "USE_Action af,"
						+ "USE_Structure st,"

						+ "USE_ActionLog al2," + "USE_ColumnValue cv2 "

						+ "where fa.action_id=af.action_id and " + "fa.action_off_id is null and "
						+ "af.user_id=" + getUser().getUser_id() + " and " + "fa.structuregroup_id=12 and "

						+ "fa.structure_id=st.structure_id and "

						+ "st.division_id=" + getResearchId() + " and " + "st.active=true and "

						+ "st.structure_id=al2.parent_id and "

						+ "al2.actiontype_id=4 and " + "al2.active=true and "
						+ "al2.structure_id=cv2.columnvalue_id and "

						+ "cv2.columnstyle_id=15 and " + "cv2.value='1' ) "

						+ "and cs2.active=true and " + "al2.actiontype_id=4 and " + "al2.active=true and "
						+ "al2.structure_id=cv2.columnvalue_id and " + "cv2.value!='' and "
						+ "cv2.columnstyle_id=cs2.columnstyle_id and " + "cs2.pos_y=1 and "

						+ "al2.parent_id=al1.parent_id and "

						+ "al1.actiontype_id=4 and " + "al1.active=true and "
						+ "al1.structure_id=cv1.columnvalue_id and " + "cv1.columnstyle_id=cs1.columnstyle_id and "+

						"cs1.active=true " + "order by cv2.value,al1.parent_id,cs1.pos_y");
		
		// With no result set, tableRows stays empty.
		if (rs == null)
			return SUCCESS;

		try {

			List<Select> nv = null;
			Long row_id, columnstyle_id;

			Long save = 0L;
		
			String value;
			
			List<TableRow> table = new ArrayList<TableRow>();

			while (rs.next()) {

				row_id = rs.getLong("row_id");

				if (!save.equals(row_id)) {
					save = row_id;
				}

				columnstyle_id = rs.getLong("columnstyle_id");

				value = rs.getString("value");

				if (columnstyle_id==14) {
					
				} else
				if (columnstyle_id==15) {
					
					nv = new ArrayList<Select>();
					
					TableRow tableRow = new TableRow();
					tableRow.setRow(nv);
					
					table.add(tableRow);

					nv.add(new Select("row_id", row_id));
					
				} else {
					
					nv.add(new Select("value_add_" + columnstyle_id, value));
				}

			}
			
			// Rows are set only after reading succeeds; a read error leaves tableRows without
			// rows.
			tableRows.setRows(table);
			tableRows.setRecords(table.size());

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return SUCCESS;
	}

	/**
	 * Appends the named column of the current row to gridInfo's cells. It turns SQL null and the
	 * text "NULL" in any case into "", so a missing value still takes its cell.
	 */
	private void gridInfo(ResultSet rs, GridInfo gridInfo, String name)
			throws Exception {
		String tmp = rs.getString(name);

		if (tmp == null || tmp.equalsIgnoreCase("NULL"))
			tmp = "";

		gridInfo.getCell().add(tmp);
	}

	/**
	 * Builds the grid of samples in shipment structure_id. The first query maps each sample type
	 * to the ordered list of its custom column styles (ids above 15) used by shipped samples. The
	 * second reads every value of each sample. Each row starts with id, cell line, catalog number,
	 * batch, parent batch, type and document count, then the barcode (style 16), then the custom
	 * values.
	 */
	public String shipmentSamples() {

		Map<Long, List<Long>> custom = new HashMap<Long, List<Long>>();

		try {

			ResultSet rs = structureService
					.query("select al1.parent_id as structure,cs4.columnstyle_id as columnstyle_id "
							+ "from USE_ActionLog al22,USE_ActionLog al4,USE_ColumnValue cv4,USE_ColumnStyle cs4,USE_ActionLog al1 "
							+ "where al22.parent_id=" + structure_id + " and al22.actiontype_id=22 and "

							+ "al22.structure_id=al4.parent_id and " + "al4.actiontype_id=4 and "
							+ "al4.active=true and " + "al4.structure_id=cv4.columnvalue_id and "
							+ "cv4.columnstyle_id=cs4.columnstyle_id and " + "cs4.active=true and "
							+ "cs4.columnstyle_id>15 and "

							+ "al1.structure_id=cs4.columnstyle_id and " + "al1.active=true and "
							+ "al1.actiontype_id=1 " + "group by al1.parent_id,cs4.columnstyle_id "
							+ "order by al1.parent_id,cs4.pos_y");

			if (rs == null)
				return SUCCESS;

			Long id;
			List<Long> columns;

			while (rs.next()) {

				id = rs.getLong("structure");

				columns = custom.get(id);

				if (columns == null) {
					columns = new ArrayList<Long>();
					custom.put(id, columns);
				}

				columns.add(rs.getLong("columnstyle_id"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building the column map returns null before any grid is set.
			return null;
		}

		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();

		// The cell line comes from the linked batch when there is one, otherwise from the sample's
		// style-32 value. The joins are left joins, so samples without a batch still appear.
		ResultSet rs = structureService
				.query("select al4.parent_id as row_id,coalesce(ba.cellline,cv32.value) as cellline,ba.catalognumber,ba.batch,coalesce(ba.pbatch,'') as parent,cv2.value as type,"
						+ structureService.documentsCountTwo("ba.batch_id", 29L, "al4.parent_id", 30L)
						+"cv4.columnstyle_id as columnstyle_id, "
						+ "cv4.value as value, cs1.pos_y,"
						+ "st.parent_id as structure "
						+ "from USE_ActionLog al22,USE_ActionLog al4 "

								+" left join USE_ActionLog al32 on al4.parent_id=al32.parent_id and al32.actiontype_id=32 and al32.active=true "
							+" left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32"

								+" left join USE_ActionLog al21 on al4.parent_id=al21.structure_id and al21.actiontype_id=21 and al21.active=true "
							+" left join V_Batch ba on al21.parent_id=ba.batch_id,"

						+  "USE_Structure st,USE_ActionLog al2,USE_ColumnValue cv2,"
						+ "USE_ColumnValue cv4,USE_ColumnStyle cs1 "

						+ "where al22.parent_id=" + structure_id + " and al22.actiontype_id=22 and "

						+ "al22.structure_id=al4.parent_id and " + "al4.actiontype_id=4 and "
						+ "al4.active=true and "

						+ "al4.parent_id=st.structure_id and "
						+ "st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 and "

						+ "al4.structure_id=cv4.columnvalue_id and "
						+ "cv4.columnstyle_id=cs1.columnstyle_id and " + "cs1.active=true "
						+ "order by al4.parent_id,cs1.pos_y");

		if (rs == null)
			return SUCCESS;

		try {

			GridInfo gridInfo = null;

			long row_id;
			long save = 0;
			
			long columnstyle_id;
			long structure;

			// i is the index of the next expected custom column of the current sample's type; it
			// resets with each new sample.
			int i = 0;

			List<Long> columns = new ArrayList<Long>();

			while (rs.next()) {

				row_id = rs.getLong("row_id");

				// Rows come ordered by sample, so a change of row_id starts a new grid row with
				// the seven fixed cells.
				if (save != row_id) {
					gridInfo = new GridInfo();

					gridInfo.setCell(new ArrayList<String>());
					infoList.add(gridInfo);

					gridInfo.getCell().add(String.valueOf(row_id));

					gridInfo(rs, gridInfo, "cellline");
					gridInfo(rs, gridInfo, "catalognumber");
					gridInfo(rs, gridInfo, "batch");
					gridInfo(rs, gridInfo, "parent");
					
					gridInfo(rs, gridInfo, "type");

					gridInfo(rs, gridInfo, "documents");

					save = row_id;
					
					i = 0;
				}

				columnstyle_id = rs.getLong("columnstyle_id");

				// Styles 14 and 15 are not shown, and style 16 (barcode) always takes the cell
				// after the fixed ones.
				if (columnstyle_id==14) {
				} else
				if (columnstyle_id==15) {
				} else
				if (columnstyle_id==16) {
					gridInfo(rs, gridInfo, "value");
				} else {
					
				structure = rs.getLong("structure");

				// The padding uses the custom-column list of the sample's own type.
				columns = custom.get(structure);

				if (columns == null)
					columns = new ArrayList<Long>();

				// pad missing custom columns with empty cells until the current one is reached
				while (true) {

					if (i >= columns.size())
						break;

					// For example, with custom columns [17, 18, 19] and values only for 17 and 19:
					// 17 matches at i=0, and at 19 position 1 (column 18) gets an empty cell
					// before 19 matches. A style missing from the list pads every remaining column
					// and is itself dropped. Columns after the last value are not padded.
					if (columns.get(i).equals(columnstyle_id)) {
						gridInfo(rs, gridInfo, "value");

						i++;
						break;
					}

					gridInfo.getCell().add("");

					i++;
				}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// All rows are sent as one page.
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);

		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	/**
	 * Active children of id, including values of inactive column styles (show is false).
	 */
	public String cellLineRows() {

		if (id == null)
			return SUCCESS;

		List<TableRow> table = new ArrayList<TableRow>();
		
		rows(table, false, id, "", false, false);
		
		tableRows = new TableRows();
		tableRows.setRows(table);
		tableRows.setRecords(table.size());

		return SUCCESS;
	}

	/**
	 * Active children of id sorted by their first column's value.
	 */
	public String cellLineList() {

		if (id == null)
			return SUCCESS;

		List<TableRow> table = new ArrayList<TableRow>();
		
		orderedRows(table, id);

		tableRows = new TableRows();
		tableRows.setRows(table);
		tableRows.setRecords(table.size());

		return SUCCESS;
	}

	/**
	 * Active children of id that this user bookmarked.
	 */
	public String cellLineBookmarkRows() {

		if (id == null)
			return SUCCESS;

		List<TableRow> table = new ArrayList<TableRow>();
		
		rows(table, false, id, "", true, false);
		
		tableRows = new TableRows();
		tableRows.setRows(table);
		tableRows.setRecords(table.size());

		return SUCCESS;
	}

	/**
	 * Children of id whose style-15 value is "0".
	 */
	public String cellLineArchiveRows() {

		if (id == null)
			return SUCCESS;

		List<TableRow> table = new ArrayList<TableRow>();
		
		rows(table, false, id, "", false, true);
		
		tableRows = new TableRows();
		tableRows.setRows(table);
		tableRows.setRecords(table.size());

		return SUCCESS;
	}
	
	/**
	 * Adds a data row under structure_id (oper "add") or edits row id (oper "edit") from
	 * value_add_ parameters, storing the resulting id in row_id. Errors go to message, and SUCCESS
	 * is returned either way.
	 */
	public String editRow() {

		try {

			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			
			if (oper.equals("add")) {

				row_id = structureService.addValues(getResearchId(), 0L, structure_id, 0L, values, getUser());

			} else if (oper.equals("edit")) {

				row_id = structureService.editValues(Long.valueOf(id), values, getUser());

			}

		} catch (Exception e) {
			message = e.getMessage();
		}

		return SUCCESS;
	}
	
	/**
	 * Updates the batch whose numeric id is batch_id: its parent (looked up by name, empty for
	 * none), cell line, catalog number, name and QC flag. The HBatch is built from the batch
	 * before any setter runs, and the service receives both.
	 */
	public String resetBatch() {

		uploadInfo = new UploadInfo();

		try {
			
			// A non-numeric batch_id throws here, and the catch below puts the exception text in
			// the code.
			Batch batch = structureService.getEntityManager().find(Batch.class, Long.valueOf(batch_id));
			
			if (batch==null) {
				uploadInfo.setCode("Incorrect Batch: "+batch_id);
				return SUCCESS;
			}

			HBatch  hbatch = new HBatch(batch);
			
			if (parent_id.equals("")) {
				// An empty parent_id clears the parent by storing 0.
				batch.setParent_id(0L);
			} else {
				List<?> parents = structureService.getEntityManager()
					.createQuery("from Batch where batch=:batch and division_id="+ getResearchId()+" and action_off_id is null")
					.setParameter("batch", parent_id)
					.getResultList();
				// When several open batches of the division share the name, the first one returned
				// is used.
				Batch parent = parents.isEmpty() ? null : (Batch) parents.get(0);
			
				if (parent==null) {
					uploadInfo.setCode("Incorrect Parent Batch: "+parent_id);
					return SUCCESS;
				}
			
				batch.setParent_id(parent.getBatch_id());
			}
			
			batch.setCellline(cellline);
			batch.setCatalognumber(catalognumber);
			batch.setBatch(batchname);
			batch.setQcrequired(qcrequired==1);
			
			structureService.resetBatch(batch,hbatch,getUser());

		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		
		return Action.SUCCESS;
	}

	public List<CellName> cellNames; // cellnames by cellline_id
	
	/**
	 * Struts file upload fills the file, its content type and its name into fields sharing the
	 * upload prefix. They are used by uploadCellLines, uploadImages, uploadDocument and
	 * addRNDMeasurements.
	 */
	public File upload;
	public String uploadContentType;
	public String uploadFileName;
	
	/**
	 * Second upload slot, with the same naming, used by the barcode and sample imports.
	 */
	public File importbarcodes;
	public String importbarcodesContentType;
	public String importbarcodesFileName;

	/**
	 * Labelled values loaded by titleValue() and attached to flaskshistory.
	 */
	public SeatchList search;
	public Long box_id; // box to import samples into
	
	public Long image_id; // SampleType plate image

	/**
	 * Expects a value_add_<id> request parameter for every search_add_ entry. Several checked
	 * values are joined with tabs: for example, "a" and "b" checked for id 17 become one NameValue
	 * 17 with value "a\tb".
	 */
	private void checkedValues(List<NameValue> values) {
		// Collect checked values per name, joined with \t
		
		List<NameValue> search = new ArrayList<NameValue>();
		
		makeValues(search, "search_add_");
		
		if (search.size() > 0) {
			Map<?,?> parameters = ActionContext.getContext().getParameters();
		
			for (NameValue nameValue : search) {
				String[] str = (String[]) parameters.get("value_add_"+nameValue.getName_id());
				StringBuilder save = new StringBuilder();
				boolean fl = false;
				for (String s: str) {
					// fl is false only before the first value, so no tab is added in front of it.
					if (fl) {
						save.append("\t");	
					}
					fl = true;
					save.append(s); 
				}
	
				NameValue nv = new NameValue();
				nv.setName_id(nameValue.getName_id());
				nv.setValue(save.toString());
				values.add(nv);	
			}
		}
	}

	/**
	 * Applies the checked values to every sample of the numeric batch batch_id. The samples are
	 * those the batch links to through active actiontype 21 entries.
	 */
	public String resetVials() {
		uploadInfo = new UploadInfo();
		try {
			List<NameValue> nv = new ArrayList<NameValue>();
			checkedValues(nv);			
			
			List<Long> samples = structureService.get("select structure_id from ActionLog where parent_id="+Long.valueOf(batch_id)+" and actiontype_id=21 and active=true");
	
			structureService.resetVials(samples, nv, getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return "success";
	}	
	
	/**
	 * id is a comma-separated list of row ids; an empty id does nothing. archive passes "0" as the
	 * state and release passes "1".
	 */
	public String archive() {
		if (id.equals("")) return "success";
		structureService.archive("0", id.split(","), getUser());
		return "success";
	}
	
    public String release() {
		if (id.equals("")) return "success";
		structureService.archive("1", id.split(","), getUser());		
		return "success";
    }

	/**
	 * Bookmarks the comma-separated ids in structuregroup_id for the current user.
	 */
	public String bookmark() {
		if (id.equals("")) return "success";
		structureService.bookmark(id.split(","), structuregroup_id, getUser());		
		return "success";
	}

	/**
	 * Removes the current user's bookmarks on the comma-separated ids.
	 */
	public String removeBookmark() {
		if (id.equals("")) return "success";
		structureService.removeBookmark(id.split(","), getUser());		
		return "success";
	}

	/**
	 * Renders without work, whether or not id is given.
	 */
	public String setlines() {
		if (id == null) {
			return "success";
		}
		return "success";
	}	
	
	/**
	 * id is bound as the one query parameter, so it is not placed in the SQL text. The rows are
	 * distinct (cell_id, cellname) pairs of active cells in this division, sorted by name.
	 */
	public String cellnames() {  // return list of cellname to Json
		if (id == null) {
			return "success";
		}
		
		cellNames = new ArrayList<CellName>();
		String sql = "select distinct cell_id,cellname from V_Cell where division_id=" + getResearch().getDivision_id() + " and active=true and cellline_id=? order by cellname";
		ResultSet rs = structureService.query(sql, id);
		// A query error keeps the names already read and puts the text in message.
		if (rs == null) return "success";
		
		try {
			while (rs.next()) {
				CellName cellName = new CellName();
				cellName.setId(rs.getLong("cell_id"));
				cellName.setName(rs.getString("cellname"));
				cellNames.add(cellName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = e.getMessage();
		}		
		
		return "success";
	}

	/**
	 * Reads a tab-separated file of rows for type type_id. columnstyles lists the type's active
	 * column styles in pos_y order, for the service to match against the file's fields. A runtime
	 * error keeps any code the service already set; other exceptions become "Incorrect file
	 * format".
	 */
	public String uploadCellLines() { // Import CellLines
		if (upload == null || type_id == 0l) {
			return "success";
		}
		String sql = "select cs.columnstyle_id from ActionLog al1, ColumnStyle cs where al1.parent_id=" + type_id + " and al1.active=true and al1.actiontype_id=1 and cs.active=true and al1.structure_id=cs.columnstyle_id order by cs.pos_y";
		List<Long> columnstyles = structureService.get(sql);
		
		uploadInfo = new UploadInfo();
		uploadInfo.setName(uploadFileName);
		uploadInfo.setType(uploadContentType);
		uploadInfo.setSize(upload.length());

		CSVReader reader = null;
		try {
			// The '\t' separator makes CSVReader split fields on tabs.
			reader = new CSVReader(new FileReader(upload),'\t');
			structureService.importValues(reader, columnstyles, uploadInfo, getResearchId(), type_id, getUser());	
		} catch (RuntimeException e) {
			if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
		} catch (Exception e) {
			uploadInfo.setCode("Incorrect file format");
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				uploadInfo.setCode("Can't save output file");
			}			
		}
		
		return "success";
	}

	/**
	 * Reads the whole upload into a byte array sized by the file length, then stores it as an
	 * image of this division. A file error and a service error each set the code.
	 */
	public String uploadImages() {  // Upload plate image
		if (upload == null || type_id == 0l) {
			return "success";
		}
		uploadInfo = new UploadInfo();

		uploadInfo.setName(uploadFileName);
		uploadInfo.setType(uploadContentType);
		uploadInfo.setSize(upload.length());
		
		Image image = new Image();
		image.setDivision_id(getResearchId());
		// The array length is upload.length() cast to int.
		image.setContent(new byte[(int)upload.length()]);
		image.setName(uploadFileName);
		image.setType(uploadContentType);
		
		FileInputStream is = null;
		try {
			is = new FileInputStream(upload);
			is.read(image.getContent());
		} catch (RuntimeException e) {
			if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
		} catch (Exception e) {
			uploadInfo.setCode("Incorrect file format");
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				uploadInfo.setCode("Can't save file");
			}			
		}
		
		try {
			structureService.uploadImages(image, getUser());	
		} catch (RuntimeException e) {
			if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}		
		return "success";
	}
	
	/**
	 * Parses a comma-separated rack file: a header line, then lines of exactly two fields,
	 * position and barcode. Lines with any other field count are ignored. A barcode equal to
	 * Constants.NoTube in any case is skipped.
	 */
	private void import2DbarcodesTxt(File importbarcodes) {
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(importbarcodes),',');

			int i=0;
			while (true) {
				String [] nextLine = reader.readNext();
				
				if (nextLine == null) break;
					
				if (i>0 && nextLine.length == 2) { // skip first line
					String rowcol = nextLine[0];
					
					String barcode = nextLine[1];

					if (barcode.equalsIgnoreCase(Constants.NoTube)) continue; // if empty
					
					ImportBarcode importBarcode = new ImportBarcode();
					
					// Character.getNumericValue gives 10 for 'A' (and 'a'), so "B03" becomes row 1
					// and column 2, both zero-based.
					importBarcode.setRow(Character.getNumericValue(rowcol.charAt(0))-10);
					// The position needs at least three characters; a shorter one throws and ends
					// the file with "Incorrect file format".
					importBarcode.setCol(Integer.valueOf(rowcol.substring(1,3))-1);
					importBarcode.setBarcode(barcode);
					((List) uploadInfo.getData()).add(importBarcode);
				}
				i++;
			}
		} catch (Exception e) {
			uploadInfo.setCode("Incorrect file format");
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				uploadInfo.setCode("Can't save output file");
			}			
		}		
	}
	
	/**
	 * Reads the first sheet of an .xls workbook as a grid. Row 0 is a header and column 0 of each
	 * row a label; every other cell is a barcode at (row-1, column-1). Cells equal to NoTube are
	 * skipped, and DataFormatter turns numbers into their displayed text.
	 */
	private void import2DbarcodesXls(File file) {
		InputStream inp = null;
		try {
			inp = new FileInputStream(importbarcodes);

			
			Workbook wb = new HSSFWorkbook(inp);
			DataFormatter formatter = new DataFormatter();

			Sheet sheet = wb.getSheetAt(0);
			Iterator<Row> rows = sheet.iterator();
			outside: while (rows.hasNext()) {
				Row row = rows.next();
				Iterator<Cell> cells = row.iterator();
				while (cells.hasNext()) {
					Cell cell = cells.next();
					
					// The first cell of row 0 skips the whole header row.
					if (row.getRowNum() == 0) continue outside;
					
					if (cell.getColumnIndex() == 0) continue;

					if (formatter.formatCellValue(cell).equalsIgnoreCase(Constants.NoTube)) continue;
					
					ImportBarcode importBarcode = new ImportBarcode();
					
					// Positions come from the sheet's own row and column indexes, so an empty
					// spreadsheet row shifts nothing.
					importBarcode.setRow(row.getRowNum()-1);
					importBarcode.setCol(cell.getColumnIndex()-1);
					importBarcode.setBarcode(formatter.formatCellValue(cell));
					((List) uploadInfo.getData()).add(importBarcode);	
				}
			}
			wb.close();
		} catch (Exception e) {
			uploadInfo.setCode("Incorrect file format");
		} finally {
			try {
				inp.close();
			} catch (Exception e) {
				uploadInfo.setCode("Can't close file");
			}			
		}
	}
	
	/**
	 * Chooses the parser from the file extension: txt or csv (any case) go to the text reader and
	 * xls to the workbook reader. Any other extension, or a name without a dot, sets an error.
	 * Parsed barcodes are returned in uploadInfo's data list, which the parsers append to.
	 */
	public String import2Dbarcodes() {

		if (importbarcodes == null) return "success";

		uploadInfo = new UploadInfo();

		uploadInfo.setName(importbarcodesFileName);
		uploadInfo.setType(importbarcodesContentType);
		uploadInfo.setSize(importbarcodes.length());
		uploadInfo.setData(new ArrayList<>());

		// lastIndexOf makes only the final extension count: "rack.v2.csv" gives "csv".
		int pos = importbarcodesFileName.lastIndexOf('.');
		if (pos != -1) {
			String tmp = importbarcodesFileName.substring(pos+1);
			if (tmp.equalsIgnoreCase("txt") || tmp.equalsIgnoreCase("csv")) {
				import2DbarcodesTxt(importbarcodes);
			} else if (tmp.equalsIgnoreCase("xls")) {
				import2DbarcodesXls(importbarcodes);
			} else {
				uploadInfo.setCode("Incorrect file extension, should be txt or xls");
			}
		} else {
			uploadInfo.setCode("Incorrect file extension");
		}
		return "success";
	}
	
	/**
	 * Checks a comma-separated import file against the fields of type type_id and, if nothing
	 * failed, imports it into box box_id. Each line after the header must hold RowCol, Barcode,
	 * CellLine and one field per column in getColumns order. Errors in a field are collected
	 * across all lines, but a problem with a line's layout stops reading at that line.
	 */
	public String importSamples() {
		if (importbarcodes == null) return "success";
		
		String[] nextLine; 
		uploadInfo = new UploadInfo();
		if (box_id == null) {
			uploadInfo.setCode("Please select Box");
			return "success";
		}
		
		uploadInfo.setName(importbarcodesFileName);
		uploadInfo.setType(importbarcodesContentType);
		uploadInfo.setSize(importbarcodes.length());
		uploadInfo.setData(new ArrayList<>());

		List<Column> columns = new ArrayList<Column>();

		structureService.getColumns(columns, type_id, false);

		List<List<String>> values = new ArrayList<List<String>>();
		Map<Long, List<ColumnStyleDefaults>> defaults = new HashMap<Long, List<ColumnStyleDefaults>>();
		
		StringBuilder message = new StringBuilder();
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(importbarcodes),',');
			
			outside: for (int ind = 1; (nextLine = reader.readNext()) != null; ind++) {
				if (ind == 1) continue;  // skip first line

				// Extra trailing fields are allowed; only too few fields stop the import.
				if (nextLine.length < 3+columns.size()) {
					message.append("Line " + ind + ". Should start with RowCol,Barcode,CellLine,followed by " + Constants.fwa_names_Sample_Type+ " columns");	
					break outside;
				}

				// Lines whose barcode is NoTube are left out entirely.
				if (nextLine[1].equalsIgnoreCase(Constants.NoTube)) continue; // if empty

				List<String> line = new ArrayList<String>();
				
				if (nextLine[0].length() != 3) {
					message.append("Line " + ind + ". Incorrect first field " + nextLine[0] + " (A01)");	
					break outside;
				}
				
				// getNumericValue maps A to Y, in either case, to 0 to 24. A digit or a later
				// letter falls outside that range and stops the import.
				int row = Character.getNumericValue(nextLine[0].charAt(0))-10;
				if (row < 0 || row > 24) {
					message.append("Line " + ind + ". Incorrect Row " + nextLine[0].charAt(0) + " (A)");	
					break outside;
				}
				line.add(String.valueOf(row));
				
				int col;
				try {
					// Characters 2 and 3 give the one-based column; for example, "A12" gives 11.
					col = Integer.valueOf(nextLine[0].substring(1,3))-1;
				} catch (Exception e) {
					message.append("Line " + ind + ". Incorrect Column " + nextLine[0].substring(1,3) + " (01)");	
					break outside;					
				}
				line.add(String.valueOf(col));
								
				// barcode
				line.add(nextLine[1]);
				
				// cellline
				line.add(nextLine[2]);
				
				int i = 3;
				for (Column column: columns) {
					line.add(nextLine[i]); 

					// setValue runs on every line, so after the loop each column holds the value
					// from the last line read.
					column.setValue(nextLine[i]);
					
					if (column.getRequired().equals(Constants.Yes) && nextLine[i].equals("")) {
						message.append("\tLine " + ind + ". Required value in " + column.getName() + " column");
					}
					
					// Views 2, 4 and 5 accept only known defaults. A cell may hold several
					// tab-separated values, and the number of matches must equal the number of
					// parts. For example, with defaults {red, blue}, "red\tblue" passes and
					// "red\tgreen" is reported. An empty cell is one empty part, so it passes only
					// if "" is a default.
					switch (column.getView()) {
					case 2:
					case 4:
					case 5:
						{
							// The defaults map caches each column's list for this import, with the
							// columnStyleDefaults field carrying the freshly loaded list.
							columnStyleDefaults = defaults.get(column.getColumn_id()); // to know value
							if (columnStyleDefaults == null) {
								columnStyleDefaults(column.getColumn_id());
								defaults.put(column.getColumn_id(), columnStyleDefaults);	
							}
								
							String[] multiple = nextLine[i].split("\t");
							int found = 0;
							for (ColumnStyleDefaults columnStyleDefault: columnStyleDefaults) {
								for (String one: multiple) {
									if (columnStyleDefault.getValue().equals(one)) found++;
								}
							}
							if (found != multiple.length) {
								message.append("\tLine " + ind + ". Incorrect value " + nextLine[i] + " in " + column.getName() + " column");
							}
						}
						break;
					default:
						break;
					}					
					
					// Type 4 must parse as a double, 3 as a date through java.sql.Date.valueOf,
					// and 2 as an int. An empty cell fails any of these checks.
					switch (column.getType()) {
					case 4:
						try {
							Double.parseDouble(nextLine[i]);  
						} catch (Exception e) {
							message.append("\tLine " + ind + ". Expected Number value " + nextLine[i] + " (123.45) in " + column.getName() + " column");
						}
						break;
					case 3:
						try {
							Date.valueOf(nextLine[i]);  // expected format Y-M-D
						} catch (Exception e) {
							message.append("\tLine " + ind + ". Expected Date value " + nextLine[i] + " (2008-10-14) in " + column.getName() + " column");
						}						
						break;
					case 2:
						try {
							Integer.valueOf(nextLine[i]);  
						} catch (Exception e) {
							message.append("\tLine " + ind + ". Expected Integer value " + nextLine[i] + " (12) in " + column.getName() + " column");
						}						
						break;
					default:
						break;
					}
					
					i++;
				}
				values.add(line);
			}
			
			// Only a file with no reported problem reaches the service.
			if (message.length() != 0) {
				uploadInfo.setCode(message.toString());
			} else {
				Long image_id = null;
				try {
					// A failed image lookup is reported with the add-image message, a failed
					// import with the code importSamples set or else its own error.
					image_id = structureService.getValue("select parent_id from USE_ActionLog where structure_id=" + type_id + " and actiontype_id=23 and active=true").longValue();
					structureService.importSamples(getResearchId(), type_id, box_id, columns, values, image_id, getUser(), uploadInfo);
				} catch(Exception e) {
					if (image_id == null)
						message.append("Please add image to the Sample Type: Open Configuration, Sample Type");
					else
						message.append(uploadInfo.getCode().equals("") ? "Error: " + e.getMessage() : uploadInfo.getCode());
					uploadInfo.setCode(message.toString());					
				}
			}
		} catch (Exception e) {
			// A read error adds its text after any line errors already collected.
			message.append("Error: " + e.getMessage());
			uploadInfo.setCode(message.toString());					
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				uploadInfo.setCode("Can't save output file");
			}			
		}
		
		return "success";
	}


	/**
	 * Appends to message every problem with one cell: a missing required value, a value of view 2,
	 * 4 or 5 that is not among the column's defaults, or a value that does not parse as its type.
	 * An empty value skips the defaults check but still reaches the type check, so an empty
	 * number, date or integer cell is reported.
	 */
	private void importSamplesGridCheckColumns(Column column, Map<Long, List<ColumnStyleDefaults>> defaults, String value, int ind, StringBuilder message) {

		if (column.getRequired().equals(Constants.Yes) && value.equals("")) {
			message.append("\tLine " + ind + ". Required value in " + column.getName() + " column");
		}
		
		switch (column.getView()) {
		case 2:
		case 4:
		case 5:
			{
				if (value.equals("")) break;
				
				// Defaults are loaded once per column through the shared map and then read from
				// it.
				columnStyleDefaults = defaults.get(column.getColumn_id()); // to know value
				if (columnStyleDefaults == null) {
					columnStyleDefaults(column.getColumn_id());
					defaults.put(column.getColumn_id(), columnStyleDefaults);	
				}
					
				String[] multiple = value.split("\t");
				int found = 0;
				for (ColumnStyleDefaults columnStyleDefault: columnStyleDefaults) {
					for (String one: multiple) {
						if (columnStyleDefault.getValue().equals(one)) found++;
					}
				}
				if (found != multiple.length) {
					message.append("\tLine " + ind + ". Incorrect value " + value + " in " + column.getName() + " column");
				}
			}
			break;
		default:
			break;
		}					
		
		switch (column.getType()) {
		case 4:
			try {
				Double.parseDouble(value);  
			} catch (Exception e) {
				message.append("\tLine " + ind + ". Expected Number value " + value + " (123.45) in " + column.getName() + " column");
			}
			break;
		case 3:
			try {
				Date.valueOf(value);  // expected format Y-M-D
			} catch (Exception e) {
				message.append("\tLine " + ind + ". Expected Date value " + value + " (2008-10-14) in " + column.getName() + " column");
			}						
			break;
		case 2:
			try {
				Integer.valueOf(value);  
			} catch (Exception e) {
				message.append("\tLine " + ind + ". Expected Integer value " + value + " (12) in " + column.getName() + " column");
			}						
			break;
		default:
			break;
		}
	}

	
	/**
	 * Output of findVials: each requested barcode, in input order, mapped to one list per matching
	 * vial.
	 */
	public Map<String, List<List<String>>> mappedProperties;
	
	/**
	 * 1 when the first file line, or grid row 0, is a header to drop.
	 */
	public int file_header=0;
	
	/**
	 * Checks each line against container's size and the columns and adds good lines to values.
	 * Unlike importSamples, it accepts two- or three-character positions and requires exactly 3
	 * plus the number of columns fields. It stops at the first problem with a line's layout,
	 * returning with the reason in save.
	 */
	private void importSamplesGridValues(CSVReader reader, Element container, List<Column> columns, List<List<String>> values, StringBuilder save) throws Exception {
		
		Map<Long,  List<ColumnStyleDefaults>> defaults = new HashMap();
		String[] nextLine;
		int ind=1;
		while ((nextLine = reader.readNext()) != null) {
			// The header is skipped only when file_header is 1.
			if (file_header==1 && ind==1) {
				ind++;
				continue;
			}
			if (nextLine.length!=(3+columns.size())) {
				save.append("Line " + ind + ". Incorrect number of fields " + 
			    		nextLine.length + ", expected " + (3+columns.size()) +
						". Should start with RowCol,Barcode,CellLine,followed by " + Constants.fwa_names_Sample_Type + " columns");
				
				return;
			}
			// NoTube lines are skipped without advancing ind, so later messages number lines
			// without them.
			if (nextLine[1].equalsIgnoreCase(Constants.NoTube)) {
				continue;
			}
			List<String> line= new ArrayList<String>();
			
			if (nextLine[0].length()!=2 && nextLine[0].length()!=3) {
				save.append("Line " + ind + ". Incorrect Row Column field " + 
			    		nextLine[0] + " (A01)");
			
				return;
			}
			
			
			int row=Character.getNumericValue(nextLine[0].charAt(0))-10;
			if (row<0 || row>24) {
				save.append("Line " + ind + ". Incorrect Row value " + 
			    		nextLine[0].charAt(0) + " (A)");
			
				return;				
			}
			line.add(String.valueOf(row));
			
			int col=0;
			try {
				// Everything after the row letter is the one-based column: "A1" gives 0 and "B12"
				// gives 11.
				col=Integer.valueOf(nextLine[0].substring(1))-1;
			} catch (Exception e) {
				save.append("Line " + ind + ". Incorrect Column value " + 
			    		nextLine[0].substring(1) + " (01)");
				return;	
			}
			
			// Rows and columns are zero-based, so an 8 x 12 box accepts rows 0 to 7 and columns 0
			// to 11; "I01" (row 8) is rejected.
			if (row>=container.getMaxrow() || col>=container.getMaxcol()) {
				save.append("Line " + ind + ". Check sample location " + 
			    		nextLine[0] + ", this box is " + container.getMaxrow() + " x " + container.getMaxcol());
				
				return;				
			}
			line.add(String.valueOf(col));
			

			line.add(nextLine[1]);
			line.add(nextLine[2]);
			
			int i=3;
			for (Column column: columns) {
				line.add(nextLine[i]);
				
				// Field problems are collected and do not stop the loop.
				importSamplesGridCheckColumns(column, defaults, nextLine[i], ind, save);
				
				i++;
			}
			
			values.add(line);
			ind++;
		}
	}	
	
	
	/**
	 * Parses and checks the file and writes nothing. On success the parsed lines are returned in
	 * uploadInfo's data, and the type's columns in uploadInfo's columns, for display.
	 */
	public String importSamplesGrid() { 
		if (importbarcodes==null) {
            return SUCCESS;			
		}
		
		uploadInfo = new UploadInfo(); 
        
		if (box_id==null) {
			uploadInfo.setCode("Please select Box");
			return SUCCESS;
		}
			
		uploadInfo.setName(importbarcodesFileName);
		uploadInfo.setType(importbarcodesContentType);
		uploadInfo.setSize(importbarcodes.length());
		uploadInfo.setData(new ArrayList<>());
		
		
		List<Column> columns = new ArrayList<Column>();
		structureService.getColumns(columns, type_id, false);
		// The columns are set before parsing, so they are returned even when a line fails.
		uploadInfo.setColumns(columns);
         
        
        StringBuilder save=new StringBuilder();
        List<List<String>> values = new ArrayList<List<String>>();

        CSVReader reader=null;
        try { 
        	reader = new CSVReader(new FileReader(importbarcodes),',');   
            
        	Element container = new Element();
        	// containerValues supplies the box's maxrow and maxcol for the position check.
        	structureService.containerValues(container, box_id);
            
            importSamplesGridValues(reader, container, columns, values, save);
    		if (save.length()!=0) {
    			uploadInfo.setCode(save.toString());
    		} else {
        		uploadInfo.setData(values);
        	}
        } catch (Exception e) {
        	// A code already set on uploadInfo takes precedence over the exception text.
        	if (uploadInfo.getCode().equals("")) {
        		save.append("Error: " + e.getMessage());
        	} else {
        		save.append(uploadInfo.getCode());
        	}
            uploadInfo.setCode(save.toString());
        } finally {
           try {
        	   reader.close();
           } catch (Exception e) {
        	   uploadInfo.setCode("Can't save output file");
           }
        }
        
        return SUCCESS;
	}
    

	
	/**
	 * Imports samples from posted grid cells whose parameter names have four underscore-separated
	 * parts: the third is the column index and the fourth the row index. Cells are grouped per row
	 * in a TreeMap, so rows are checked in index order, and with file_header 1 row 0 is dropped.
	 * Each row must hold 4 plus the number of columns cells.
	 */
	public String importSamplesValues() { 
		
		uploadInfo = new UploadInfo(); 
        
		if (box_id==null) {
			uploadInfo.setCode("Please select Box");
			return SUCCESS;
		}
		
		List<Column> columns = new ArrayList<Column>();
		structureService.getColumns(columns, type_id, false);
        

        StringBuilder save=new StringBuilder();

        Map<Long,Map<Long,String>> lines = new TreeMap<Long,Map<Long,String>>();
		Map<?,?> parameters = ActionContext.getContext().getParameters(); 

		Iterator<?> iter=parameters.entrySet().iterator();
		
    	Element container = new Element();
    	structureService.containerValues(container, box_id);
    	
    	try {
			while (iter.hasNext()) {
				Map.Entry<?,?> keys=(Map.Entry<?,?>)iter.next();
				
				// grid cell parameters carry the column in the third and the row in the fourth part of their name
				String key[]=((String)keys.getKey()).split("_");
				String[] vals=(String[])keys.getValue();
						
				// Parameters whose names do not have four parts are ignored.
				if (key.length!=4) {
					continue;
				}
				
				Long row=Long.valueOf(key[3]);
				Long col=Long.valueOf(key[2]);
				
				// Cell 0 holds the zero-based row and cell 1 the zero-based column. In a 9 x 9
				// box, a row value of 9 or more is reported.
				if (key[2].equals("0") && Long.valueOf(vals[0])>=container.getMaxrow()) {
					save.append("Check sample row , this box is " + container.getMaxrow() + " x " + container.getMaxcol());
				}
	
				if (key[2].equals("1") && Long.valueOf(vals[0])>=container.getMaxcol()) {
					save.append("Check sample column , this box is " + container.getMaxrow() + " x " + container.getMaxcol());
				}			
				
				// A repeated row and column keeps the last value posted.
				Map<Long,String> line=lines.get(row);
				if (line==null) { line= new HashMap<Long,String>(); lines.put(row, line); }
				line.put(col, vals[0]);
			}
			
	        
			if (file_header==1) {
				lines.remove(0L);
			}
			
        	Map<Long,  List<ColumnStyleDefaults>> defaults = new HashMap();
            
        	int ind=1;
        	
    		Iterator<Map.Entry<Long, Map<Long, String>>> it=lines.entrySet().iterator();
    		while (it.hasNext()) {
    			
    			Map<Long, String> line=it.next().getValue();
    			if (line.size()!=(4+columns.size())) {
    				save.append("Line " + ind + ". Incorrect number of fields " + 
    			    		line.size() + ", expected " + (4+columns.size()) +
    						". Should start with RowCol,Barcode,CellLine,followed by " + Constants.fwa_names_Sample_Type + " columns");
    				break;
    			}
    			for (Column column: columns) {
    				importSamplesGridCheckColumns(column, defaults, line.get(column.getColumn_id()), ind, save);
    			}

    			ind++;
    		}
    	} catch (Exception e) {
    		// Any failure while grouping or checking is reported as a format error, added to the
    		// problems already collected.
    		save.append("Incorrect file format");
    	}
            
        try { 
    		if (save.length()!=0) {
    			uploadInfo.setCode(save.toString());
    		} else {
            	Long image_id=null;
            	try {
            		image_id=structureService.getValue("select parent_id from USE_ActionLog where structure_id="+type_id+" and actiontype_id=23 and active=true").longValue();
            		structureService.importSamples(getResearchId(), type_id, box_id, columns, lines, image_id, getUser(), uploadInfo);
            	} catch (Exception e) {
            		// A failure after the image id was found is rethrown to the outer handler;
            		// only a missing image id leads to the add-image hint.
            		if (image_id!=null) throw e;
	    	        save.append("Please add image to the Sample Type: Open Configuration, Sample Type");
	    	        uploadInfo.setCode(save.toString());
            	}
        	}
        } catch (Exception e) {
        	if (uploadInfo.getCode().equals("")) {
        		save.append("Error: " + e.getMessage());
        	} else {
        		save.append(uploadInfo.getCode());
        	}
            uploadInfo.setCode(save.toString());
        }
        
        return SUCCESS;
	}
    
	
	
	/**
	 * Turns posted grid cells, named as in importSamplesValues, into table rows for local display.
	 * Cell 0 becomes rowcol, cell 1 the barcode field value_add_16, cell 2 the cell line, and
	 * cells from 3 on the type's fields in getColumns order. Rows whose cell count is not 3 plus
	 * the number of columns are left out.
	 */
	public String convertSamplesToTable() { 

		List<Column> columns = new ArrayList<Column>();
		structureService.getColumns(columns, type_id, false);
        

        Map<Long,Map<Long,String>> lines = new TreeMap<Long,Map<Long,String>>();
		Map<?,?> parameters = ActionContext.getContext().getParameters(); 

		Iterator<?> iter=parameters.entrySet().iterator();
		
    	Element container = new Element();
    	structureService.containerValues(container, box_id);
    	
		while (iter.hasNext()) {
			Map.Entry<?,?> keys=(Map.Entry<?,?>)iter.next();
			
			String key[]=((String)keys.getKey()).split("_");
			String[] vals=(String[])keys.getValue();
					
			if (key.length!=4) {
				continue;
			}
			
			Long row=Long.valueOf(key[3]);
			Long col=Long.valueOf(key[2]);
			
			Map<Long,String> line=lines.get(row);
			// A TreeMap per row keeps the cells in index order.
			if (line==null) { line= new TreeMap<Long,String>(); lines.put(row, line); }
			line.put(col, vals[0]);
		}
		
        
		if (file_header==1) {
			lines.remove(0L);
		}
		
        
		List<TableRow> rows = new ArrayList<TableRow>();

		Iterator<Map.Entry<Long, Map<Long, String>>> it=lines.entrySet().iterator();
		while (it.hasNext()) {
			
			Map<Long, String> values = it.next().getValue();
			
			System.out.println(values.size() + " " + columns.size());
			
			if (values.size()!=(3+columns.size())) {
				continue;
			}
			
			
			TableRow r = new TableRow();
	        rows.add(r);
						
			List<Select> nv=new ArrayList<Select>();
			r.setRow(nv);
			
	        
	        nv.add(new Select("rowcol", values.get(0L)));
	        nv.add(new Select("value_add_16", values.get(1L)));
	        nv.add(new Select("cell_line", values.get(2L)));

	        Long col=3L;
			for (Column column: columns) {
		        nv.add(new Select("value_add_"+column.getColumn_id(), values.get(col)));
				col++;
			}

		}
		
		// The rows are handed to the grid as local data, with no id column.
		importSamplesTable("pcp_table", null, rows, false);
		
		return SUCCESS;
	}
    
	
	
	/**
	 * Lists the samples of type type_id placed in box box_id, one row per position, for local
	 * editing. Query rows come ordered by sample and then by style, so the style-14 value opens a
	 * row and later values join it. Rows are keyed by position text in a TreeMap, so the table is
	 * sorted by position, and a later sample at the same position replaces the earlier one.
	 */
	public String manageVials() {

		String sql="select al8.parent_id as plate_id," +
				"al9.parent_id as vial_id," +
				"vva.value as row," + 
				"vvb.value as col," +
				"st.structure_id," +
				"cv.columnstyle_id," +
				"cv.value," +
				"coalesce(" +
				" ( select ba.cellline from USE_ActionLog al21,FWA_Batch ba where st.structure_id=al21.structure_id and al21.parent_id=ba.batch_id and al21.actiontype_id=21 and al21.active=true )" +
				"," +
				" ( select cv32.value from USE_ActionLog al32,USE_ColumnValue cv32 where st.structure_id=al32.parent_id and al32.actiontype_id=32 " +
				"and al32.active=true and al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 )) as cellline " +
				"from USE_ActionLog al8,USE_ActionLog al9,V_Value vva,V_Value vvb,USE_Structure st, USE_ActionLog al4,USE_ColumnValue cv left join USE_ColumnStyle cs on cv.columnstyle_id=cs.columnstyle_id and cs.active=true " +
				"where al8.parent_id="+box_id+" and al8.actiontype_id=8 and al8.active=true and al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true " +
				"and al9.parent_id=vva.parent_id and vva.columnstyle_id=12 and al9.parent_id=vvb.parent_id and vvb.columnstyle_id=13 and al9.structure_id=st.structure_id and " +
				"st.parent_id="+type_id+" and " +
				"st.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv.columnvalue_id " +
				"order by st.structure_id,cv.columnstyle_id";

		

		Map<String, List<Select>> save = new TreeMap<String, List<Select>>();

		
		ResultSet rs=structureService.query(sql);
		if (rs==null) {
			return SUCCESS;
		}
		try {

	        List<Select> nv=null;
			while (rs.next()) {
				Long columnstyle_id=rs.getLong("columnstyle_id");
				if (columnstyle_id==14) { // rowcol
					nv=new ArrayList<Select>();
					// The column is shown one-based and padded to two digits: row 1, column 9
					// gives "B10" and column 0 gives "B01". This keeps text order equal to
					// position order up to column 99.
					int col=rs.getInt("col")+1;
					String rowcol=Character.toString(Constants.ROW.charAt(rs.getInt("row")))+(col<10?"0"+col:col);
	
					nv.add(new Select("rowcol", rowcol));
					save.put(rowcol, nv);
					continue;
				}
				if (columnstyle_id==15) {
					continue;
				}
				if (columnstyle_id==16) { // barcode
					nv.add(new Select("value_add_16", rs.getString("value")));
					// The cell line comes from the linked batch when there is one, else from the
					// sample's style-32 value.
					nv.add(new Select("cell_line", rs.getString("cellline")));
					continue;
				}
				nv.add(new Select("value_add_"+columnstyle_id, rs.getString("value")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		List<TableRow> rows = new ArrayList<TableRow>();

		Iterator<Map.Entry<String, List<Select>>> it=save.entrySet().iterator();
		while (it.hasNext()) {
			List<Select> nv = it.next().getValue();
			
			TableRow s = new TableRow();
	        rows.add(s);
			s.setRow(nv);
		}

		// true adds the hidden row_id column ahead of rowcol.
		importSamplesTable("pmanageVials_table", null, rows, true);

		return SUCCESS;
	}
    

	
	/**
	 * Looks up vials by barcode. name holds comma-separated barcodes; each non-blank one becomes a
	 * quoted SQL literal and a key of mappedProperties. For each vial whose style-16 value
	 * matches, a list [row id, vial id, barcode, root name, container path, row letter, column
	 * number] is added under that barcode, and unknown barcodes keep an empty list.
	 */
	public String findVials() { 

		mappedProperties = new LinkedHashMap<String, List<List<String>>>();
		
		StringBuilder save=new StringBuilder();
		
		
		
		try { 
        	CSVReader reader = new CSVReader(new StringReader(name),',');   
            
        	boolean next=false;
        	
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
            	String barcode=nextLine[0].trim();
            	if (barcode.equals("")) {
                	continue;
            	}
            	if (next) {
            		save.append(",");
            	}
        		next=true;
        		
        		// Single quotes are doubled inside the literal: O'Neil becomes 'O''Neil'.
        		save.append("'"+barcode.replace("'", "''")+"'");
            	mappedProperties.put(barcode, new ArrayList<List<String>>());
            }

            reader.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
        
		// With no barcode, no query runs.
		if (save.toString().equals("")) {
			return SUCCESS;
		}
		String sql="select al2.structure_id as row_id, al2.parent_id as vial_id, cv1.columnstyle_id as columnstyle_id, cv1.value as value, vp.plate_id as plate_id, vp.row as row, vp.col as col from USE_ActionLog al1,USE_ColumnValue cv1,USE_ColumnStyle cs1," +
				"USE_ActionLog al2,V_VialPosition vp where al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=16 and cv1.value in ("+save.toString()+") and " +
				"cv1.columnstyle_id=cs1.columnstyle_id and cs1.active=true " +
				"and al1.parent_id=al2.structure_id and al2.actiontype_id=9 and al2.active=true and al2.parent_id=vp.vial_id " +
				"order by al1.parent_id,cv1.columnstyle_id";
				
		ResultSet rs=structureService.query(sql);
		if (rs==null) {
			return SUCCESS;
		}
		
		try {
			List<List<String>> properties = null;
			Map<Long,String> names = new TreeMap();
			Map<Long,String> roots = new TreeMap();
			
			while (rs.next()) {
					String barcode=rs.getString("value");
													
					properties=mappedProperties.get(barcode);
					
					if (properties!=null) {
						List<String> list= new ArrayList<String>();
						properties.add(list);
						list.add(rs.getString("row_id"));
						list.add(rs.getString("vial_id"));
						list.add(barcode);
						
						String path=""; 
						String root=""; 
						Long plate_id=rs.getLong("plate_id");
						if (plate_id!=null) {
							// The path and root are cached per plate, so containerPath and
							// rootName run once per plate; rootName is read right after
							// containerPath and cached with it.
							path=names.get(plate_id);
							root=roots.get(plate_id);
							if (path==null) {
								path=structureService.containerPath(plate_id);
								names.put(plate_id, path);
								root=structureService.rootName();
								roots.put(plate_id, root);
							}
						}
						list.add(root);
						list.add(path);
						// Row and column stay empty when the vial has no container path; otherwise
						// the column is shown one-based.
						list.add(path.equals("")?"":Character.toString(Constants.ROW.charAt(rs.getInt("row"))));
						list.add(path.equals("")?"":String.valueOf(rs.getInt("col")+1));
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return SUCCESS;
	}
    
	
	
	/**
	 * Stores the uploaded file as a document attached to row row_id under style style. The file is
	 * read and errors are handled as in uploadImages.
	 */
	public String uploadDocument() {

		
        if (upload==null || type_id==0) {        	
            return SUCCESS;			
        }
 
        uploadInfo = new UploadInfo();
		
		
        uploadInfo.setName(uploadFileName);
        uploadInfo.setType(uploadContentType);
		uploadInfo.setSize(upload.length());
        
		Document document = new Document();
		document.setContent(new byte[(int)upload.length()]);
		document.setName(uploadFileName);
		document.setType(uploadContentType);
        
		FileInputStream is=null;
        try { 
        	is = new FileInputStream(upload);
        	is.read(document.getContent());
        } catch (RuntimeException e) {
        	if (uploadInfo.getCode().equals("")) {
        		uploadInfo.setCode(e.getMessage());
        	}
        } catch (Exception e) {
        	uploadInfo.setCode("Incorrect file format");
        } finally {
           try {
        	   is.close();
           } catch (Exception e) {
        	   uploadInfo.setCode("Can't close file");
           }
        }


        try {
        	structureService.uploadDocument(style, row_id, document, getUser());
        } catch (RuntimeException e) {
        	if (uploadInfo.getCode().equals("")) {
        		uploadInfo.setCode(e.getMessage());
        	}
        } catch (Exception e) {
           	uploadInfo.setCode(e.getMessage());
        }
        
        return SUCCESS;
	}
	
	
	
	/**
	 * Counts documents for id. Styles 29 and 33 are counted directly. Style 30 adds the count of
	 * the row's batch (through an active type-21 link, counted as 29) and of its shipment (type-22
	 * link, counted as 33) to its own. A missing link fails inside its own try and adds nothing.
	 */
	public String documents() { 
		
		if (style.longValue()==29L || style.longValue()==33L) {
			row_id=structureService.getValue(structureService.documentsCountQuery(Long.valueOf(id).toString(), style)).longValue();
		} else if (style.longValue()==30L) {
			try {
				ActionLog actionLog = structureService.find("from ActionLog where actiontype_id=21 and active=true and structure_id="+Long.valueOf(id));
				// The sums start from row_id's current value, which is 0 unless the request set
				// it.
				row_id+=structureService.getValue(structureService.documentsCountQuery(actionLog.getParent_id().toString(),29L)).longValue();
			} catch (Exception e) {}
			try {
				ActionLog actionLog = structureService.find("from ActionLog where actiontype_id=22 and active=true and structure_id="+Long.valueOf(id));
				row_id+=structureService.getValue(structureService.documentsCountQuery(actionLog.getParent_id().toString(),33L)).longValue();
			} catch (Exception e) {}
			row_id+=structureService.getValue(structureService.documentsCountQuery(Long.valueOf(id).toString(), style)).longValue();
		}

		return SUCCESS;
	}
	
	
	
	/**
	 * Appends to infoList the documents linked to row_id with actiontype style, with name, type,
	 * upload time and uploader, sorted by name.
	 */
	private void listDocuments(long row_id, long style) { 
		
		
		String sql="select dt.document_id,dt.name,dt.type,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,us.screenname from USE_ActionLog al,USE_Document dt,USE_Action an,USE_User us where al.structure_id="+row_id+" and al.actiontype_id="+style+" and " +
				"al.parent_id=dt.document_id and al.action_id=an.action_id and an.user_id=us.user_id " +
				"order by dt.name";
		structureService.gridInfo(sql, infoList);
		
	}
	/**
	 * Creation-time text matched with like by samplesReportFrom; null means no filter.
	 */
	public String actiondate;
	public FlasksHistory flaskshistory;
	/**
	 * Per structure id, audits keyed by action id in a TreeMap, so events are listed in id order.
	 */
	public Map<Long, Map<Long, Audit>> structurehistory;

	public Long type_parent;
	public int holder;
	public Type containertype;
	public AssayType containers;
	public List<Long> images;
	public List<BoxColor> boxcolors;

	/**
	 * Lists the documents of the row; style 30 also lists the linked
	 * documents of styles 29 and 33.
	 */
	@SuppressWarnings("unchecked")
	public String listDocuments() {
		// infoList is created here so that the private overload can keep appending across the
		// three lookups.
		infoList = new ArrayList<GridInfo>();
		if (style == 29L || style == 33L) {
			listDocuments(row_id, style);
		} else if (style == 30L) {
			try {
				ActionLog actionLog = structureService.find("from ActionLog where actiontype_id=21 and active=true and structure_id=" + row_id);
				listDocuments(actionLog.getParent_id(), 29L);
			} catch (Exception e) {
			}
			try {
				ActionLog actionLog = structureService.find("from ActionLog where actiontype_id=22 and active=true and structure_id=" + row_id);
				listDocuments(actionLog.getParent_id(), 33L);
			} catch (Exception e) {
			}
			listDocuments(row_id, style);
		}
		return SUCCESS;
	}

	@SuppressWarnings("unchecked")
	public String images() {
		// Ids of this division's open images, sorted by name.
		images = structureService.get("select image_id from Image where division_id=" + getResearchId() + " and action_off_id is null "
				+ "order by name");
		return SUCCESS;
	}

	@SuppressWarnings("unchecked")
	public String boxcolors() {
		// Open box colours of this division.
		boxcolors = structureService.get("from BoxColor where division_id=" + getResearchId() + " and action_off_id is null");
		return SUCCESS;
	}

	/**
	 * Grid of the division's active images.
	 */
	public String activeImages() {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		ResultSet rs = structureService
				.query("select im.image_id,im.name,im.type,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,us.screenname from USE_Image im,USE_Action an, USE_User us where im.division_id=" + getResearchId()
						+ " and im.action_off_id is null and im.action_id=an.action_id and an.user_id=us.user_id "
						+ "order by im.name");
		if (rs == null) {
			return SUCCESS;
		}
		try {
			while (rs.next()) {
				GridInfo info = new GridInfo();
				// The grid row id and the first cell both carry image_id.
				info.setId(rs.getLong("image_id"));
				info.setCell(new ArrayList<String>());
				info.getCell().add(rs.getString("image_id"));
				info.getCell().add(rs.getString("name"));
				info.getCell().add(rs.getString("type"));
				info.getCell().add(rs.getString("screenname"));
				info.getCell().add(rs.getString("actiondate"));
				infoList.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		return SUCCESS;
	}

	/**
	 * Suppresses image image_id for the current user.
	 */
	public String supressImage() {
		structureService.supressImage(image_id, getUser());
		return SUCCESS;
	}

	/**
	 * Grid of the division's suppressed images.
	 */
	public String supressedImages() {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		ResultSet rs = structureService.query("select im.image_id,im.name,im.type,to_char(an1.actiondate,'YYYY-MM-DD HH24:MI') as actiondate1,"
				+ "us1.screenname as screenname1, to_char(an2.actiondate,'YYYY-MM-DD HH24:MI') as actiondate2,us2.screenname as screenname2 "
				+ "from USE_Image im,USE_Action an1,USE_User us1,USE_Action an2,USE_User us2 "
				+ "where im.division_id=" + getResearchId() + " and im.action_off_id is not null and "
				+ "im.action_id=an1.action_id and an1.user_id=us1.user_id and "
				+ "im.action_off_id=an2.action_id and an2.user_id=us2.user_id "
				+ "order by im.name");
		if (rs == null) {
			return SUCCESS;
		}
		try {
			while (rs.next()) {
				GridInfo info = new GridInfo();
				info.setId(rs.getLong("image_id"));
				info.setCell(new ArrayList<String>());
				info.getCell().add(rs.getString("image_id"));
				info.getCell().add(rs.getString("name"));
				info.getCell().add(rs.getString("type"));
				info.getCell().add(rs.getString("screenname1"));
				info.getCell().add(rs.getString("actiondate1"));
				info.getCell().add(rs.getString("screenname2"));
				info.getCell().add(rs.getString("actiondate2"));
				infoList.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// All rows are sent as one page.
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		return SUCCESS;
	}

	public String setStructureImage() {
		// Links image image_id to structure id.
		structureService.setStructureImage(Long.valueOf(id), image_id, getUser());
		return SUCCESS;
	}

	/**
	 * Looks up the image linked to the structure.
	 */
	@SuppressWarnings("unchecked")
	public String structureImage() {
		try {
			ActionLog actionLog = structureService.find("from ActionLog where actiontype_id=23 and active=true and structure_id=" + structure_id);
			// On any failure row_id keeps its previous value.
			row_id = actionLog.getParent_id();
		} catch (Exception e) {
		}
		return SUCCESS;
	}

	public String setcellname() {
		if (id == null) {
			return SUCCESS;
		}
		cellnames();
		return SUCCESS;
	}

	/**
	 * Lists the procedures, led by an entry for adding a new one.
	 */
	public String manageProcedures() {

		typenames = new ArrayList<TypeName>();

		TypeName nv = new TypeName();
		nv.setType_id(0L);
		nv.setName("Add new Procedure");
		nv.setDescription("");
		nv.setCount(0L);
		typenames.add(nv);

		// rows counts the action names of each procedure; procedures follow their position.
		ResultSet rs = structureService
				.query("select p.actiontype_id as id,p.name as name,p.description as description,p.prefix_id as name_id,p.active as active,( select count(*) from CCT_ActionName n where n.actiontype_id=p.actiontype_id) as rows from CCT_ActionType p order by p.position ");
		if (rs == null) {
			return SUCCESS;
		}
		try {
			while (rs.next()) {
				nv = new TypeName();
				nv.setType_id(rs.getLong("id"));
				nv.setName(rs.getString("name"));
				nv.setDescription(rs.getString("description"));
				nv.setName_id(rs.getLong("name_id"));
				nv.setCount(rs.getLong("rows"));
				nv.setActive(rs.getBoolean("active"));
				typenames.add(nv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return SUCCESS;
	}

	/**
	 * Loads the title values of the row and its name.
	 */
	@SuppressWarnings("unchecked")
	public String titleValue() {
		search = new SeatchList();
		search.setSearch(new ArrayList<Search>());
		ResultSet rs = structureService.query(titleValue(row_id));
		if (rs == null) {
			return SUCCESS;
		}
		try {
			// id ends as the structure of the last row read, and the name lookup uses it. With no
			// rows it stays 0.
			Long id = 0L;
			while (rs.next()) {
				Search nv = new Search();
				nv.setLabel(rs.getString("label"));
				nv.setValue(rs.getString("value"));
				id = rs.getLong("structure");
				search.getSearch().add(nv);
			}
			search.setName(structureService.find("select cv.value as name from ActionLog al1, ColumnValue cv where al1.parent_id=" + id
					+ " and al1.active=true and al1.actiontype_id=2 and al1.structure_id=cv.columnvalue_id and cv.columnstyle_id=1"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Loads the history of the named flask together with the title values
	 * of its cell line.
	 */
	public String flaskshistory() {
		flaskshistory = new FlasksHistory();
		ResultSet rs = structureService
				.query("select * from V_Flasks_History where division_id=" + getResearch().getDivision_id() + " and flaskname=?",
						name);
		if (rs != null) {
			try {
				if (rs.next()) {
					flaskshistory.setFlask_id(rs.getLong("flask_id"));
					flaskshistory.setFlaskname(rs.getString("flaskname"));
					flaskshistory.setCellname(rs.getString("cellname"));
					flaskshistory.setActionname(rs.getString("actionname"));
					flaskshistory.setActiondate(rs.getString("actiondate"));
					String actiontime = rs.getString("actiontime");
					// The action time is cut to hours and minutes: "14:05:33" becomes "14:05".
					String[] time = actiontime.split(":");
					flaskshistory.setActiontime(time[0] + ":" + time[1]);
					flaskshistory.setScreenname(rs.getString("screenname"));
					flaskshistory.setUactionname(rs.getString("uactionname"));
					flaskshistory.setUactiondate(rs.getString("uactiondate"));
					actiontime = rs.getString("uactiontime");
					time = actiontime.split(":");
					if (time.length == 2) {
						flaskshistory.setUactiontime(time[0] + ":" + time[1]);
					} else {
						flaskshistory.setUactiontime(actiontime);
					}
					flaskshistory.setUscreenname(rs.getString("uscreenname"));
					// row_id is set to the cell line so that titleValue(), called next, loads that
					// cell line's labelled values into search.
					row_id = rs.getLong("cellline_id");
					titleValue();
					flaskshistory.setSearch(search);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
			}
		}
		return SUCCESS;
	}

	/**
	 * Value history of the structures selected by the condition.
	 * 
	 * @param str
	 *            condition with one parameter, bound to id
	 */
	private String valuehistory(String str) {
		structurehistory = new TreeMap<Long, Map<Long, Audit>>();
		// Only type-5 events on style 11 and 12 values are read, and id is bound as a Long to the
		// one placeholder in str.
		ResultSet rs = structureService.query("select "
				+ "coalesce((select va.value from V_Value va where va.parent_id=hi.parent_id and va.columnstyle_id=11),'') as parent, "
				+ "coalesce((select cv1.value from USE_ActionLog al2,USE_ActionLog al1,USE_ColumnValue cv1 where al2.action_id=hi.action_off_id and al2.actiontype_id=5 and al2.parent_id=al1.parent_id and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=11),'') as parent_off, "
				+ "(select count(al.action_id) from USE_ActionLog al where al.action_off_id=hi.action_id and al.actiontype_id=5) as old, "
				+ "parent_id,structure_id,active,action_id,to_char(actiondate,'YYYY-MM-DD HH24:MI') as actiondate,screenname,action_off_id,to_char(actiondate_off,'YYYY-MM-DD HH24:MI') as actiondate_off,screenname_off,"
				+ "columnstyle_id,value,vactive,vaction_id,vactiondate,vscreenname,vaction_off_id,vactiondate_off,vscreenname_off "
				+ "from V_ValueHistory hi where division_id=" + getResearchId() + " and "
				+ str
				+ " and actiontype_id=5 and (columnstyle_id=11 or columnstyle_id=12) "
				+ "order by structure_id,action_id,vaction_id", Long.valueOf(id));

		if (rs != null) {
			try {
				while (rs.next()) {
					String parent = rs.getString("parent");
					// old counts type-5 entries that this action closed: none gives "added", any
					// gives "moved".
					int old = rs.getInt("old");
					long structure_id = rs.getLong("structure_id");
					Map<Long, Audit> map = structurehistory.get(structure_id);
					if (map == null) {
						map = new TreeMap<Long, Audit>();
						structurehistory.put(structure_id, map);
					}
					long action_id = rs.getLong("action_id");
					Audit audit = map.get(action_id);
					if (audit == null) {
						audit = new Audit(rs.getString("actiondate"), rs.getString("screenname"));
						audit.setParent(parent);
						audit.getValues()[0] = (old == 0) ? "added" : "moved";
						map.put(action_id, audit);
					} else {
						audit.setParent(parent);
						audit.getValues()[0] = (old == 0) ? "added" : "moved";
					}
					// A closing action adds a second event: "removed" when the parent_off lookup
					// finds no value, else "moved out".
					long action_off_id = rs.getLong("action_off_id");
					if (action_off_id > 0) {
						audit = map.get(action_off_id);
						if (audit == null) {
							audit = new Audit(rs.getString("actiondate_off"), rs.getString("screenname_off"));
							String parent_off = rs.getString("parent_off");
							audit.setParent(parent_off);
							audit.getValues()[0] = parent_off.equals("") ? "removed" : "moved out";
							map.put(action_off_id, audit);
						}
					}
					long vaction_id = rs.getLong("vaction_id");
					int columnstyle_id = rs.getInt("columnstyle_id");
					String value = rs.getString("value");
					audit = map.get(vaction_id);
					if (audit == null) {
						// vactiondate is not formatted in SQL, so any text after the first dot,
						// such as fractional seconds, is dropped.
						String[] actiondate = rs.getString("vactiondate").split("\\.");
						String screenname = rs.getString("vscreenname");
						audit = new Audit(actiondate[0], screenname);
						audit.getValues()[0] = (columnstyle_id == 11) ? "updated" : "moved";
						// Values go to index columnstyle_id minus Constants.AuditColumnGap of the
						// audit's values; index 0 holds the event word.
						audit.getValues()[columnstyle_id - Constants.AuditColumnGap] = value;
						map.put(vaction_id, audit);
					} else {
						if (audit.getValues()[0].equals("")) {
							audit.getValues()[0] = (columnstyle_id == 11) ? "updated" : "moved";
						}
						// Later rows fill only empty slots, so the first value read for an event
						// is kept.
						if (audit.getValues()[columnstyle_id - Constants.AuditColumnGap].equals("")) {
							audit.getValues()[columnstyle_id - Constants.AuditColumnGap] = value;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
			}
		}
		return SUCCESS;
	}

	/**
	 * Value audit of the structures selected by the condition.
	 * 
	 * @param str
	 *            condition with one parameter, bound to id
	 */
	private String valueaudit(String str) {
		structurehistory = new TreeMap<Long, Map<Long, Audit>>();
		ResultSet rs = structureService.query("select "
				+ "coalesce((select va.value from V_Value va where va.parent_id=hi.parent_id and va.columnstyle_id=11),'') as parent, "
				+ "coalesce((select cv1.value from USE_ActionLog al2,USE_ActionLog al1,USE_ColumnValue cv1 where al2.action_id=hi.action_off_id and al2.actiontype_id=5 and al2.parent_id=al1.parent_id and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=11),'') as parent_off, "
				+ "(select count(al.action_id) from USE_ActionLog al where al.action_off_id=hi.action_id and al.actiontype_id=5) as old, "
				+ "parent_id,structure_id,active,action_id,to_char(actiondate,'YYYY-MM-DD HH24:MI') as actiondate,screenname,action_off_id,to_char(actiondate_off,'YYYY-MM-DD HH24:MI') as actiondate_off,screenname_off,"
				+ "columnstyle_id,value,vactive,vaction_id,vactiondate,vscreenname,vaction_off_id,vactiondate_off,vscreenname_off "
				+ "from V_ValueHistory hi where division_id=" + getResearchId() + " and "
				+ str
				+ " and actiontype_id=5 and (columnstyle_id=11 or columnstyle_id=12) "
				+ "order by structure_id,action_id,vaction_id", id);

		if (rs != null) {
			try {
				while (rs.next()) {
					String parent = rs.getString("parent");
					int old = rs.getInt("old");
					long structure_id = rs.getLong("structure_id");
					Map<Long, Audit> map = structurehistory.get(structure_id);
					if (map == null) {
						map = new TreeMap<Long, Audit>();
						structurehistory.put(structure_id, map);
					}
					long vaction_id = rs.getLong("vaction_id");
					int columnstyle_id = rs.getInt("columnstyle_id");
					String value = rs.getString("value");
					boolean vactive = rs.getBoolean("vactive");
					long action_id = rs.getLong("action_id");
					Audit audit = map.get(action_id);
					if (audit == null) {
						audit = new Audit(rs.getString("actiondate"), rs.getString("screenname"));
						audit.setParent(parent);
						audit.getValues()[0] = (old == 0) ? "added" : "moved";
						map.put(action_id, audit);
					} else {
						audit.setParent(parent);
						audit.getValues()[0] = (old == 0) ? "added" : "moved";
					}
					// A value written by the placing action itself is always stored on that event.
					if (action_id == vaction_id) {
						audit.getValues()[columnstyle_id - Constants.AuditColumnGap] = value;
					} else {
						// A value from another action is used only while active, and only to fill
						// an empty slot.
						if (vactive) {
							if (audit.getValues()[columnstyle_id - Constants.AuditColumnGap].equals("")) {
								audit.getValues()[columnstyle_id - Constants.AuditColumnGap] = value;
							}
						}
					}
					long action_off_id = rs.getLong("action_off_id");
					if (action_off_id > 0) {
						audit = map.get(action_off_id);
						if (audit == null) {
							audit = new Audit(rs.getString("actiondate_off"), rs.getString("screenname_off"));
							String parent_off = rs.getString("parent_off");
							audit.setParent(parent_off);
							audit.getValues()[0] = parent_off.equals("") ? "removed" : "moved out";
							map.put(action_off_id, audit);
						}
						// The closing event gets the value that was active when the placement
						// closed.
						if (vactive) {
							audit.getValues()[columnstyle_id - Constants.AuditColumnGap] = value;
						}
					}
					// A value changed between the placement and its closing (or with no closing)
					// becomes its own "updated" event, but only for style 11.
					if (vaction_id > action_id && (action_off_id == 0 || vaction_id < action_off_id)) {
						audit = map.get(vaction_id);
						if (audit == null) {
							if (columnstyle_id == 11) {
								String[] actiondate = rs.getString("vactiondate").split("\\.");
								String screenname = rs.getString("vscreenname");
								audit = new Audit(actiondate[0], screenname);
								audit.getValues()[0] = (columnstyle_id == 11) ? "updated" : "moved";
								audit.getValues()[columnstyle_id - Constants.AuditColumnGap] = value;
								map.put(vaction_id, audit);
							}
						} else {
							if (columnstyle_id == 11) {
								if (audit.getValues()[0].equals("")) {
									audit.getValues()[0] = (columnstyle_id == 11) ? "updated" : "moved";
								}
								if (audit.getValues()[columnstyle_id - Constants.AuditColumnGap].equals("")) {
									audit.getValues()[columnstyle_id - Constants.AuditColumnGap] = value;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
			}
		}
		return SUCCESS;
	}

	/**
	 * Value history of one structure.
	 */
	public String valuehistory() {
		valuehistory("structure_id=?");
		return SUCCESS;
	}

	/**
	 * Value audit of the children of one parent.
	 */
	public String valuecontent() {
		valueaudit("parent_id=?");
		return SUCCESS;
	}

	/**
	 * Value audit of the children of the entries holding the given value.
	 */
	public String valuedeleted() {
		valueaudit("structure_id in (select al.parent_id from USE_ActionLog al,USE_ColumnValue cv where cv.value=? and cv.columnvalue_id=al.structure_id and al.actiontype_id=4)");
		return SUCCESS;
	}

	/**
	 * Adds a type.
	 */
	public String typeAdd() {
		if (name.equals("")) {
			return SUCCESS;
		}
		// The new type is returned in containertype.
		containertype = getStructureService().addType(getResearchId(), type_parent, name, holder, getUser());
		return SUCCESS;
	}

	/**
	 * Lists the types with their styles, and the assays.
	 */
	public String typeList() {
		containers = new AssayType();
		containers.setTypes(new ArrayList<Type>());
		// Reads V_Type rows of structure 2 in this division, ordered by type. Each new type starts
		// a Type, loads its styles with a separate query, and takes its parent from an active
		// type-20 link, or 0 when there is none.
		ResultSet rs1 = structureService.query("select tp.*,coalesce(al.parent_id,0) as parent_id from V_Type tp left join USE_ActionLog al "
				+ "on al.structure_id=tp.row_id and al.actiontype_id=20 and al.active=true,USE_Structure st "
				+ "where tp.structure_id=2 and tp.row_id=st.structure_id and st.division_id=" + getResearchId() + " "
				+ "order by tp.row_id,tp.columnstyle_id");
		if (rs1 != null) {
			try {
				Long save_type = 0L;
				Type type = null;
				while (rs1.next()) {
					Long type_id = rs1.getLong("row_id");
					if (!save_type.equals(type_id)) {
						save_type = type_id;
						type = new Type();
						type.setType_id(type_id);
						type.setType_parent(rs1.getLong("parent_id"));
						type.setStyles(styleList("select vt.* from V_Type vt where vt.structure_id=3 and vt.row_id in (select al.structure_id from USE_ActionLog al where al.actiontype_id=6 and al.parent_id="
								+ type_id + ") " + "order by vt.row_id,vt.columnstyle_id"));
						containers.getTypes().add(type);
					}
					Long columnstyle_id = rs1.getLong("columnstyle_id");
					// Styles 4, 5 and 6 carry the type's name, holder flag and active flag.
					if (columnstyle_id == 4) {
						type.setName(rs1.getString("value"));
					} else {
						if (columnstyle_id == 5) {
							type.setIsholder(rs1.getBoolean("value"));
						} else {
							if (columnstyle_id == 6) {
								type.setIsactive(rs1.getBoolean("value"));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		containers.setAssay(new ArrayList<Assay>());
		// Assays are the structures of group 5 with their names, read without a division filter.
		ResultSet rs2 = getStructureService().query(
				"select al1.parent_id as id, cv.value as name from USE_StructureGroup sg, USE_ActionLog al1, USE_ColumnValue cv where sg.structuregroupname_id=5 and sg.structure_id=al1.parent_id and al1.active=true and al1.actiontype_id=2 and al1.structure_id=cv.columnvalue_id and cv.columnstyle_id=1");
		if (rs2 != null) {
			try {
				while (rs2.next()) {
					Assay assay = new Assay();
					assay.setId(rs2.getLong("id"));
					assay.setName(rs2.getString("name"));
					containers.getAssay().add(assay);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return SUCCESS;
	}

	/**
	 * Renames a type.
	 */
	public String typeEdit() {
		if (type_id == 0 || name.equals("")) {
			return SUCCESS;
		}
		// Stores the new name as style 4 of the type; containertype is returned empty.
		structureService.editValue(type_id, 4L, name, 4L, getUser());
		containertype = new Type();
		return SUCCESS;
	}

	/**
	 * Changes the parent of a type.
	 */
	public String typeParentEdit() {
		getStructureService().typeParentEdit(type_id, type_parent, getUser());
		return SUCCESS;
	}
    public Long style_id=0L;
    /**
     * Must be set wherever setBarcodes==1 is evaluated, since a null Long cannot be unboxed; 1 is
     * passed on as true.
     */
    public Long setBarcodes;
    public Long maxrow;
    public Long maxcol;
    public Style containerstyle;
    public List<Style> containerstyles;
    /**
     * Number of vials to place; also the run length that the consecutive-cell searches look for.
     */
    public long vials;
    public String shippingdescription;
    public String shippingdate;
    public Long shippinreason;
    /**
     * Outputs of the free-cell searches: position holds the box, start row, start column and run
     * count, and positions the cells chosen.
     */
    public Position position;
    public List<Position> positions;
    public Reason reasonRemove;
    public Long reason_id;
    public Long level;

    /**
     * Flips style 5 of type type_id: "0" becomes "1" and any other value "0". containertype
     * returns the new state.
     */
    public String plateSwitch() {
    if (type_id==0) return "success";
    String value = structureService.getValue(type_id, 5l);
    String newValue="1";
    if (value.equals("0")) newValue="1"; else newValue="0";
    getStructureService().editValue(type_id, 5l, newValue, 4l, getUser());
    containertype = new Type ();
    containertype.setType_id(type_id);
    containertype.setIsholder(!newValue.equals("0"));
    return "success";
    }    
    /**
     * Same flip on style 6, the active flag.
     */
    public String typeState() {
    if (type_id==0) return "success";
    String value = structureService.getValue(type_id, 6l);
    String newValue="1";
    if (value.equals("0")) newValue="1"; else newValue="0";
    getStructureService().editValue(type_id, 6l, newValue, 4l, getUser());
    containertype = new Type ();
    containertype.setType_id(type_id);
    containertype.setIsactive(!newValue.equals("0"));
    return "success";
    }
    
    /**
     * Adds a style named name with maxrow by maxcol cells to type type_id.
     */
    public String styleAdd() {
    if (type_id==0 || name.equals("")) return "success";
    containerstyle=structureService.styleAdd(getResearchId(), type_id, name, maxrow, maxcol, getUser());
    return "success";
    }    

    /**
     * Folds V_Type rows, ordered by row_id, into one Style per row_id; styles 7 to 10 carry name,
     * row count, column count and active flag. Returns null when the query gives no result set.
     */
    private List<Style> styleList (String sql) throws Exception {
    ResultSet rs = structureService.query(sql);
    if (rs==null) return null;

    Long save_style=0L;
    Style style=null;
    List <Style> styles = new ArrayList<Style> ();
    while (rs.next()) {
    Long style_id = rs.getLong("row_id");
    if (!save_style.equals(style_id)) {
        save_style = style_id;
        style = new Style();
        style.setStyle_id(style_id);
        styles.add(style);
    }
    Long columnstyle_id=rs.getLong("columnstyle_id");
    if (columnstyle_id==7) style.setName(rs.getString("value"));
    else if (columnstyle_id==8) style.setMaxrow(rs.getLong("value"));
    else if (columnstyle_id==9) style.setMaxcol(rs.getLong("value"));
    else if (columnstyle_id==10) style.setIsactive(rs.getBoolean("value"));
    }
    return styles;
    }
    
    /**
     * Same fold as styleList, also recording each style's type_id from the first row of that
     * style.
     */
    private List<Style> styleListParent (String sql) throws Exception {
    ResultSet rs = structureService.query(sql);
    if (rs==null) return null;

    Long save_style=0L;
    Style style=null;
    List <Style> styles = new ArrayList<Style> ();
    while (rs.next()) {
    Long style_id = rs.getLong("row_id");
    if (!save_style.equals(style_id)) {
        save_style = style_id;
        style = new Style();
        style.setType_id(rs.getLong("type_id"));
        style.setStyle_id(style_id);
        styles.add(style);
    }
    Long columnstyle_id=rs.getLong("columnstyle_id");
    if (columnstyle_id==7) style.setName(rs.getString("value"));
    else if (columnstyle_id==8) style.setMaxrow(rs.getLong("value"));
    else if (columnstyle_id==9) style.setMaxcol(rs.getLong("value"));
    else if (columnstyle_id==10) style.setIsactive(rs.getBoolean("value"));
    }
    return styles;
    }
    
    /**
     * Styles of this division whose type is not the child in any active type-20 link; errors leave
     * containerstyles unchanged.
     */
    public String styleList () {
    try {
    String sql = "select tp.* from V_Type tp,USE_Structure st where "+
                 "tp.structure_id=3 and "+
                 "tp.row_id=st.structure_id and "+
                 "st.division_id="+getResearchId()+" and "+
                 "tp.row_id in "+
	             "(select al1.structure_id from USE_ActionLog al1 "+
	             "where al1.actiontype_id=6 and al1.parent_id not in "+
	             "(select al.structure_id from USE_ActionLog al where al.actiontype_id=20 and al.active=true)) "+
                 "order by tp.row_id,tp.columnstyle_id";
    containerstyles = styleList(sql);
    } catch (Exception e) {
    }
    return "success";
    }
    
    /**
     * Styles of the types linked under type_id by an active type-20 link.
     */
    public String styleListNode() {
    try {
    String sql = "select tp.* from V_Type tp,USE_Structure st where "+
                 "tp.structure_id=3 and "+
                 "tp.row_id=st.structure_id and "+
                 "st.division_id="+getResearchId()+" and "+
                 "tp.row_id in "+
	             "(select al1.structure_id from USE_ActionLog al1 "+
                 "where al1.actiontype_id=6 and al1.parent_id in "+
                 "(select al.structure_id from USE_ActionLog al "+
                 "where al.actiontype_id=20 and al.parent_id="+
	             type_id+" and al.active=true)) "+
                 "order by tp.row_id,tp.columnstyle_id";
    containerstyles = styleList(sql);
    } catch (Exception e) {
    }
    return "success";
    }

    /**
     * Same set as styleListNode, with each style's own type id.
     */
    public String styleListNodeParent() {
    try {
    String sql = "select al6.parent_id as type_id,tp.* from USE_ActionLog al20,USE_ActionLog al6,V_Type tp,USE_Structure st where "+
                 "al20.parent_id="+type_id+" and al20.actiontype_id=20 and al20.active=true and "+
                 "al20.structure_id=al6.parent_id and al6.actiontype_id=6 and al6.structure_id=tp.row_id and "+
                 "tp.structure_id=3 and "+
                 "tp.row_id=st.structure_id and "+
                 "st.division_id="+getResearchId()+" "+
                 "order by tp.row_id,tp.columnstyle_id";
    containerstyles = styleListParent(sql);
    } catch (Exception e) {
    }
    return "success";
    }
    
    /**
     * Renames style style_id through style 7.
     */
    public String styleEdit() {
    if (style_id==0 || name.equals("")) return "success";
    getStructureService().editValue(style_id, 7l, name, 4l, getUser());
    containerstyle=new Style();
    return "success";
    }

    /**
     * name chooses the dimension and id carries the new number as text. Any other name changes
     * nothing but still resets containerstyle.
     */
    public String styleMax() {
    if (style_id==0) return "success";
    if (name.equalsIgnoreCase("maxrow")) structureService.editValue(style_id, 8l, id, 4l, getUser());
    if (name.equalsIgnoreCase("maxcol")) structureService.editValue(style_id, 9l, id, 4l, getUser());
    containerstyle=new Style();
    return "success";
    }
    
    /**
     * Flips the style's active flag, style 10, as plateSwitch does for types.
     */
    public String styleSwitch() {
    if (style_id==0) return "success";
    String value = getStructureService().getValue(style_id, 10l);
    String newValue="1";
    if (value.equals("0")) newValue="1"; else newValue="0";
    getStructureService().editValue(style_id, 10l, newValue, 4l, getUser());
    containerstyle=new Style();
    containerstyle.setStyle_id(style_id);
    containerstyle.setIsactive(!newValue.equals("0"));
    return "success";
    }
    
    /**
     * getSingleResult throws when no open batch of the division has the name, or when several do;
     * callers treat that exception as not found.
     */
    private Batch findBatchByName (String batch) {
    return (Batch)structureService.getEntityManager().createQuery("from Batch where batch=:batch and "+
                                                 "division_id="+getResearchId()+" and action_off_id is null")
                                                 .setParameter("batch", batch).getSingleResult();
    }

    /**
     * Loads the open defaults of one column, sorted by value, into the columnStyleDefaults field.
     */
    private void columnStyleDefaults (Long id) {
    columnStyleDefaults=structureService.get("from ColumnStyleDefaults where columnstyle_id="+id+" and action_off_id is null "+
                                          "order by value");
    }

    public String columnStyleDefaults () {
    columnStyleDefaults(style_id);
    return "success";
    }

    /**
     * Users with an open membership in this division, sorted by screen name; samplesReport uses it
     * for the technician filter.
     */
    public String usersDivision () {
    infoList=new ArrayList<GridInfo>();
    String sql="select us.user_id,us.screenname from USE_UserCategoryDivision ucd,USE_User us where ucd.division_id="+getResearchId()+" and "+
               "ucd.action_off_id is null and ucd.user_id=us.user_id "+
               "order by us.screenname";
    structureService.gridInfo (sql, infoList);
    return "success";
    }
  
    /**
     * Replaces the batch name in batch_id with its numeric id, or with "0" when none or several
     * match.
     */
    public String findBatch () {
    Batch batchObject;
    try {
    batchObject= findBatchByName(batch_id);
    batch_id = batchObject.getBatch_id().toString();
    } catch (Exception e) {
    batch_id = "0";    
    }    
    return "success";
    }
    
    /**
     * Sets or clears the parent of the numeric batch batch_id. An empty parent_id clears it,
     * returning early when it is already 0; otherwise the parent is found by name with findBatch,
     * which takes the first match.
     */
    public String editParentBatch () {
    uploadInfo = new UploadInfo ();
    Batch batchObject = structureService.getEntityManager().find(Batch.class, Long.valueOf(batch_id));
    if (batchObject==null) {
    uploadInfo.setCode("Incorrect Batch: "+batch_id);
    return "success";
    }
    HBatch hbatchObject = new HBatch (batchObject);
    if (parent_id.equals("")) {
    if (batchObject.getParent_id().equals(0l)) return "success";
    batchObject.setParent_id(0l);
    } else {
    Batch parentBatchObject= findBatch(parent_id);
    if (parentBatchObject==null) {
    uploadInfo.setCode("Incorrect Parent Batch: "+parent_id);
    return "success";
    }
    batchObject.setParent_id(parentBatchObject.getBatch_id());
    }
    try {
    structureService.editBatch(batchObject, hbatchObject, 14l, getUser().getUser_id());
    } catch (Exception e) {uploadInfo.setCode(e.getMessage());}    
    return "success";
    }
    
    /**
     * Sets row_id to the sample type that an active type-26 link ties to the named batch, or to 0
     * when the batch or the link is missing.
     */
    public String findBatchType () {
    Batch batchObject;
    try {
    batchObject= findBatchByName(batch_id);
    row_id=structureService.getValue("select structure_id from USE_ActionLog where "+
                                "parent_id="+batchObject.getBatch_id()+" and "+ 
                                "actiontype_id=26 and active=true").longValue();
    } catch (Exception e) {
	row_id=0L;    
    }    
    return "success";
    }
    
    /**
     * On success the returned Reason has its action and division ids set to null; on failure an
     * empty Reason with id 0 is returned.
     */
    public String getReason () {
    try {
    reasonRemove= structureService.find("from Reason where division_id="+getResearchId()+" and reason_id="+reason_id);
    reasonRemove.setAction_id(null);
    reasonRemove.setDivision_id(null);
    } catch (Exception e) {
    reasonRemove= new Reason();
    reasonRemove.setReason_id(0L);
	}
    return "success";
	}	

    /**
     * Finds the reason of the shipping whose description equals name; the id is 0 when none or
     * several match.
     */
    public String findReason () {
    try {
    reasonRemove= (Reason)structureService.getEntityManager().createQuery("select re from Reason re,Shipping sh where "+
                                              "re.division_id="+getResearchId()+" and "+
                                              "sh.description=:description and "+
                                              "sh.reason_id=re.reason_id")
                                              .setParameter("description", name).getSingleResult();
    } catch (Exception e) {
    reasonRemove= new Reason();
    reasonRemove.setReason_id(0L);
	}
    return "success";
	}
	
    // Collects name_<level>_<parent>, postfix_<level>_<parent> and style_<level>_<parent> request parameters per level
    private boolean initializeContainer (Map<Long,Initialize> map, UploadInfo uploadInfo) throws Exception {
    // Style values must look like "<type>_<style>": for example, "3_7" sets type 3 and style 7 and
    // loads that style's maxrow and maxcol. Any other form sets an error and returns false,
    // stopping the whole setup.
    Map<?,?> m = ActionContext.getContext().getParameters();
    for (Iterator<?> iter = m.entrySet().iterator();iter.hasNext();) {
    Map.Entry<?, ?> me = (Map.Entry<?, ?>)iter.next();
    String [] key = ((String)me.getKey()).split("_");
    if (key.length!=3) continue;
    String [] str =(String [])me.getValue();
    String kind= key[0];
    if (kind.equals("name") || kind.equals("postfix") || kind.equals("style")) {
    Long level = Long.valueOf(key[1]);
    Initialize initialize = map.get(level);
    if (initialize==null) {
        initialize = new Initialize();
        map.put(level,initialize);
      }    
      if (kind.equals("name")) initialize.setName(str[0]);
        else
      if (kind.equals("postfix")) {
      // An empty postfix leaves the level's postfix unset.
      if (!str[0].equals("")) initialize.setPostfix(Long.valueOf(str[0]));
      } else
      if (kind.equals("style")) {
      initialize.setParent(Long.valueOf(key[2]));
      String [] s = str[0].split("_");
      if (s.length!=2) {
          uploadInfo.setCode("Incorrect Value format");
          return false;
      }
      initialize.setType(Long.valueOf(s[0]));
      initialize.setStyle(Long.valueOf(s[1]));
      ResultSet rs = structureService.query("select * from V_Type where row_id="+initialize.getStyle());
      if (rs==null) continue;
      while (rs.next()) {
      Long columnstyle_id=rs.getLong("columnstyle_id");
      if (columnstyle_id==8) initialize.setMaxrow(rs.getInt("value"));
      else
      if (columnstyle_id==9) initialize.setMaxcol(rs.getInt("value"));
      }
      }
     }
    }
    return true;
    }  
    
	/**
	 * Builds the per-level settings and, only when they parse, calls the service with the
	 * locat_add_ cells chosen.
	 */
	public String initializeContainer () {
	uploadInfo = new UploadInfo ();
    List <NameValue> cells = new ArrayList<NameValue>();
    makeLocations(cells,"locat_add_");
    Map<Long,Initialize> map = new TreeMap <Long,Initialize> ();
	try {
	if (initializeContainer(map,uploadInfo))
    structureService.initializeContainer(getResearchId(), structure_id, cells, map, getUser(), uploadInfo);
	} catch (RuntimeException e) {
    if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
	} catch (Exception e) {
    uploadInfo.setCode(e.getMessage());
	}
	return "success";
	}

	/**
	 * Row and column count of the innermost level in quickSetup.
	 */
	public Long container_style_x=0L;
	public Long container_style_y=0L;

	/**
	 * Builds one Initialize per container_name_ level, keyed 0, 1, 2... in level order. Each
	 * level's container_number_ value becomes the row count, with one column, of the entry before
	 * it, and the last entry takes container_style_x by container_style_y. For example, numbers 4
	 * and 6 on levels 2 and 3 with a 9 x 9 box give entry 0 4 x 1, entry 1 6 x 1 and entry 2 9 x
	 * 9.
	 */
	private void quickSetup (Map<Long,Initialize> map) throws Exception {
    Map<Long,String> numbers = new TreeMap <Long,String> ();
    makeNameValues(numbers,"container_number_");
    Map<Long,String> names = new TreeMap <Long,String> ();
    makeNameValues(names,"container_name_");
    Map<Long,String> postfixes = new TreeMap <Long,String> ();
    makeNameValues(postfixes,"container_postfix_");
    long i=0;
    Initialize parent=null;
    String number;
    for (Map.Entry<Long,String> e:names.entrySet()) {
    Initialize initialize = new Initialize ();
    initialize.setName(e.getValue());
    Long level = e.getKey();
    number = numbers.get(level);
    if (names.size()==i+1) {
        initialize.setMaxrow(container_style_x);
        initialize.setMaxcol(container_style_y);
    }
    if (parent!=null) {
    // A missing number for a level after the first throws here, and quickSetup() reports the
    // exception text.
    parent.setMaxrow(Long.valueOf(number));
    parent.setMaxcol(1L);
    }
    String postfix = postfixes.get(level);
    if (postfix!=null && !postfix.equals("")) initialize.setPostfix(Long.valueOf(postfix));
    map.put(i,initialize);
    parent=initialize;
    i++;
    }
	}	
	
	public String quickSetup () {
    uploadInfo = new UploadInfo ();
    Map<Long,Initialize> map = new TreeMap <Long,Initialize> ();
    try {
    // position counts the entries directly under the division in V_Freezer_Navigate and is passed
    // to the service with the levels.
    long position=structureService.getValue("select count(*) from V_Freezer_Navigate where "+
    		                                "division="+getResearchId()+" and parent="+getResearchId()).longValue();
	quickSetup(map);
    structureService.quickSetup(getResearchId(), map, position, getUser(), uploadInfo);
    } catch (RuntimeException e) {
    if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
    } catch (Exception e) {
    uploadInfo.setCode(e.getMessage());
    }
    return "success";
    }	
	
    /**
     * Places vials of batch batch_id, given by name, in box box_id; an unknown name creates a new
     * Batch from cellline, catalognumber and qcrequired. barc_ parameters give explicit positions
     * and barcodes; without them, consecutiveMapFrom chooses vials free cells starting at
     * location.
     */
    public String addBatch () {
    uploadInfo = new UploadInfo ();
    if (box_id==null) {
    uploadInfo.setCode("Please select Box");
    return "success";
    }
    Batch batchObject=null;
    try {
    batchObject= findBatchByName(batch_id);
    } catch (Exception e) {
    batchObject = new Batch ();
    batchObject.setBatch(batch_id);
    batchObject.setCellline(cellline);
    batchObject.setCatalognumber(catalognumber);
    batchObject.setQcrequired(qcrequired==1);
    } 
    Batch parentBatchObject;
    try {
    // An unknown or ambiguous parent name leaves the parent at 0.
    parentBatchObject= findBatchByName(parent_id);
    batchObject.setParent_id(parentBatchObject.getBatch_id());
    } catch (Exception e) {batchObject.setParent_id(0L);}
    List <NameValue> values = new ArrayList<NameValue>();
    makeValuesMap(values,"value_add_");
    List <ImportBarcode> cells= new ArrayList<ImportBarcode>();
    StringBuilder str= new StringBuilder();
    // On a barc_ parse error, str carries the reason.
    if (!makeImportBarcode(cells,"barc_",str)) {
    uploadInfo.setCode(str.toString());
    return "success";    
    }    
	if (cells.size()>0) {
	try {
	uploadInfo.setId(structureService.addBatchBarcodes(getResearchId(), type_id, batchObject, box_id, cells, values, image_id, getUser(), uploadInfo));
    } catch (RuntimeException e) {
    if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
    } catch (Exception e) {
    uploadInfo.setCode(e.getMessage());
    }	
	} else {
    // consecutiveMapFrom reads location and box_id, fills positions, and sets box_id to null.
    consecutiveMapFrom();
    if (positions.size()==0) {
    uploadInfo.setCode("Please select empty locations");
    return "success";    
    }
    try {
    uploadInfo.setId(structureService.addBatch(getResearchId(), type_id, positions, batchObject, vials, values, image_id, setBarcodes==1, prefix, getUser(), uploadInfo));
    } catch (RuntimeException e) {
    if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
    } catch (Exception e) {
    uploadInfo.setCode(e.getMessage());
    }    
	}
    return "success";
     }

    /**
     * Creates vials of a batch that leave at once as a shipment, then passes a text summary to
     * reasonEmail. Errors from the mail step are ignored.
     */
    public String addSubject () {
    uploadInfo = new UploadInfo ();
    Batch batchObject=null;
    try {
    batchObject= findBatchByName(batch_id);
    } catch (Exception e) {
    batchObject = new Batch ();
    batchObject.setBatch(batch_id);
    batchObject.setCellline(cellline);
    batchObject.setCatalognumber(catalognumber);
    batchObject.setQcrequired(qcrequired==1);
    } 
    Batch parentBatchObject;
    try {
    parentBatchObject= findBatchByName(parent_id);
    batchObject.setParent_id(parentBatchObject.getBatch_id());
    } catch (Exception e) {batchObject.setParent_id(0L);}
    Shipping shipping = new Shipping ();
    shipping.setDescription(shippingdescription);
    shipping.setCdate(shippingdate);
    shipping.setRemoval("Shipping");
    shipping.setReason_id(shippinreason);
    shipping.setDivision_id(getResearchId());
    List <NameValue> values = new ArrayList<NameValue>();
    makeValuesMap(values,"value_add_");
	try {
	uploadInfo.setId(structureService.addSubject(getResearchId(), type_id, batchObject, vials, values, image_id, setBarcodes==1, prefix, shipping, getUser(), uploadInfo));
    } catch (RuntimeException e) {
    if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
    } catch (Exception e) {
    uploadInfo.setCode(e.getMessage());
    }	
    // The summary starts with the date when one is given, then one line with project, catalog
    // number, batch and vial count.
    StringBuilder str = new StringBuilder();
    if (shippingdate!=null) {
    str.append("Date "+shippingdate+"\n"); 
    str.append('\n');
    }
    str.append("Project  "+batchObject.getCellline()+"  ");
    str.append("Catalog Number  "+batchObject.getCatalognumber()+"  ");
    str.append("Batch Number  "+batchObject.getBatch()+"  ");
    str.append("Number of Vials  "+vials+"\n");
    try {
    structureService.reasonEmail(getResearchId(), shippinreason, str.toString());
    } catch (Exception e) {}
    return "success";
    }

	public Long shipment_id, cell_id;
	/**
	 * Alert id as text; a blank value means no alert.
	 */
	public String alert_id;
	public List<Long> used;

	/**
	 * Same flow as addBatch, but the samples take only the cell line text and no batch.
	 */
	public String newSamples() {
		uploadInfo = new UploadInfo();
		
		if(box_id==null) {
			uploadInfo.setCode("Please select Box");
		} else {

			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			List<ImportBarcode> cells = new ArrayList<ImportBarcode>();
			StringBuilder str = new StringBuilder();

			if(makeImportBarcode(cells, "barc_", str)==false) {
				uploadInfo.setCode(str.toString());
			} else {
				if(cells.size()>0) {
					try {
						structureService.newSamplesBarcodes(getResearchId(), type_id, cellline, box_id, cells, values, image_id, getUser(), uploadInfo);
					} catch(RuntimeException e) {
						if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
					} catch(Exception e) {
						uploadInfo.setCode(e.getMessage());
					}
				} else {
					consecutiveMapFrom();
					if(positions.size()==0) {
						uploadInfo.setCode("Please select empty locations");
					} else {
						try {
							structureService.newSamples(getResearchId(), type_id, positions, cellline, vials, values, image_id, setBarcodes==1, prefix, getUser(), uploadInfo);
						} catch(RuntimeException e) {
							if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
						} catch(Exception e) {
							uploadInfo.setCode(e.getMessage());
						}
					}
				}
			}
		}
		
		return "success";
	}
	
	/**
	 * Freezes cells of cell cell_id. A Procedure is built for the current procedure type and user,
	 * and the raw request parameters go to the service as an iterator. Nothing is done, and no
	 * code is set, when cell_id, the cell, box_id or any free cell is missing.
	 */
	public String addFreeze() {
		uploadInfo = new UploadInfo();
		if(cell_id==null) return "success";
		
		com.talnoro.cellculture.model.Cell cell = structureService.getEntityManager().find(com.talnoro.cellculture.model.Cell.class, cell_id);
		if(cell==null) return "success";
		
		Procedure action = new Procedure();
		action.setActiontype_id(getProcedure());
		action.setCell_id(cell.getCell_id());
		action.setUser_id(getUser().getUser_id());
		Map<?,?> parameters = ActionContext.getContext().getParameters();
		Iterator<?> iter = parameters.entrySet().iterator();
		
		if(box_id==null) {
			return "success";
		} else {
			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			consecutiveMapFrom();
			if(positions.size()>0) {
				try {
					// A blank alert_id means no alert; a non-numeric value throws
					// NumberFormatException, which the runtime catch below turns into the code.
					structureService.addFreeze(getResearchId(), type_id, positions, cellline, vials, values, image_id, setBarcodes==1, prefix, getUser(), getProcedure(), action, iter, used, (alert_id == null || alert_id.trim().isEmpty() ? null : Long.valueOf(alert_id.trim())), uploadInfo);
				} catch(RuntimeException e) {
					if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
				} catch(Exception e) {
					uploadInfo.setCode(e.getMessage());
				}
			}
		}
		
		return "success";
	}

	/**
	 * With a batch name, the sample type comes from the batch's active type-26 link and replaces
	 * type_id; an unknown batch or a missing link reports "Incorrect Batch". An empty name places
	 * samples with no batch.
	 */
	public String addSample() {
		uploadInfo = new UploadInfo();
		
		if(box_id==null) {
			uploadInfo.setCode("Please select Box");
		} else {
			Batch batch=null;
			if(!batch_id.equals("")) {
				try {
					batch = findBatch(batch_id);
					type_id = structureService.getValue("select structure_id from USE_ActionLog where parent_id="+batch.getBatch_id()+" and actiontype_id=26 and active=true").longValue();
				} catch(Exception e) {
					uploadInfo.setCode("Incorrect Batch: "+batch_id);
					return "success";
				}
			}

			List<NameValue> values = new ArrayList<NameValue>();
			makeValues(values, "value_add_");

			consecutiveMapFrom();
			if(positions.size()==0) {
				uploadInfo.setCode("Please select empty location");
			} else {
				try {
					structureService.addSample(getResearchId(), type_id, positions, batch, vials, values, image_id, setBarcodes==1, prefix, getUser(), uploadInfo);
				} catch(RuntimeException e) {
					if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
				} catch(Exception e) {
					uploadInfo.setCode(e.getMessage());
				}
			}
		}
		
		return "success";
	}
	
	/**
	 * Moves samples to the barc_ positions given; when no barc_ cells are present, nothing is
	 * done.
	 */
	public String updatePositions() {
		uploadInfo = new UploadInfo();
		if(box_id==null) {
			uploadInfo.setCode("Please select Box");
		} else {
			List<ImportBarcode> cells = new ArrayList<ImportBarcode>();
			StringBuilder str = new StringBuilder();
			if(makeImportBarcode(cells, "barc_", str)==false) {
				uploadInfo.setCode(str.toString());
			} else {
				if(cells.size()>0) {
					try {
						structureService.updatePositions(getResearchId(), box_id, cells, getUser(), uploadInfo);
					} catch(RuntimeException e) {
						if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
					} catch(Exception e) {
						uploadInfo.setCode(e.getMessage());
					}
				}
			}
		}
		
		return "success";
	}
	
	/**
	 * Places new samples, with cell line text and no batch, in the locat_add_ cells chosen.
	 */
	public String addNewSamples() {
		uploadInfo = new UploadInfo();
		
		if(box_id==null) {
			uploadInfo.setCode("Please select Box");
		} else {
			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			List<NameValue> cells = new ArrayList<NameValue>();
			makeLocations(cells, "locat_add_");

			try {
				structureService.addNewSamples(getResearchId(), type_id, cellline, values, box_id, cells, image_id, setBarcodes==1, prefix, getUser(), uploadInfo);
			} catch(RuntimeException e) {
				if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
			} catch(Exception e) {
				uploadInfo.setCode(e.getMessage());
			}
		}

		return "success";
	}
	
	/**
	 * Like addSample, but the batch is required and the cells come from locat_add_ parameters.
	 */
	public String addSamples() {
		uploadInfo = new UploadInfo();
		
		if(box_id==null) {
			uploadInfo.setCode("Please select Box");
		} else {
			Batch batch=null;
			try {
				batch = findBatch(batch_id);
				type_id = structureService.getValue("select structure_id from USE_ActionLog where parent_id="+batch.getBatch_id()+" and actiontype_id=26 and active=true").longValue();
			} catch(Exception e) {
				uploadInfo.setCode("Incorrect Batch: "+batch_id);
				return "success";
			}

			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			List<NameValue> cells = new ArrayList<NameValue>();
			makeLocations(cells, "locat_add_");

			try {
				structureService.addSamples(getResearchId(), type_id, batch, values, box_id, cells, image_id, setBarcodes==1, prefix, getUser(), uploadInfo);
			} catch(RuntimeException e) {
				if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
			} catch(Exception e) {
				uploadInfo.setCode(e.getMessage());
			}
		}
		
		return "success";
	}
	
	/**
	 * Returns the first open batch of this division with that name, or null; name and division are
	 * both bound as parameters.
	 */
	private Batch findBatch(String name) {
		List<?> list = structureService.getEntityManager()
				.createQuery("from Batch where batch=:batch and division_id=:division_id and action_off_id is null")
				.setParameter("batch", name)
				.setParameter("division_id", getResearchId())
				.setMaxResults(1)
				.getResultList();
		return list.isEmpty() ? null : (Batch)list.get(0);
	}
	
	/**
	 * Receives shipment shipment_id. With vials 0 the service is called without positions or
	 * samples. Otherwise a box and free cells are required, and the shipment's samples (active
	 * type-22 links) must number exactly vials.
	 */
	public String newArrival() {
		uploadInfo = new UploadInfo();
			List<Long> samples = null;
			if(vials!=0) {
				if(box_id==null) {
					uploadInfo.setCode("Please select Box");
					return "success";
				} else {
					consecutiveMapFrom();
					if(positions.size()==0) {
						uploadInfo.setCode("Please select empty locations");
						return "success";
					} else {
						samples = structureService.get("select structure_id from ActionLog where parent_id="+shipment_id+" and actiontype_id=22 and active=true");
						if(samples.size()!=vials) {
							uploadInfo.setCode("Incorect vials number");
							return "success";
						}
					}
				}
			}
			try {
				structureService.newArrival(getResearchId(), shipment_id, positions, vials, samples, getUser(), uploadInfo);
			} catch(RuntimeException e) {
				if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
			} catch(Exception e) {
				uploadInfo.setCode(e.getMessage());
			}
		return "success";
	}
	
	/**
	 * Builds the grid definition for the vials of the numeric batch batch_id. Style 0 lists
	 * current locations and any other style the shipping history. Names and models are added in
	 * the same order: ID, five view-specific columns, barcode, then the type's fields.
	 */
	public String batchesReport() {
		// The batch's sample type, from its active type-26 link, decides which fields are shown.
		type_id = structureService.getValue("select structure_id from USE_ActionLog where parent_id="+Long.valueOf(batch_id)+" and actiontype_id=26 and active=true").longValue();

        List<Column> columns = new ArrayList<Column>();
        structureService.getColumns(columns, type_id, false);

        jqGrid = new JqGrid();
        Grid grid = new Grid();
        grid.setUrl("json/batchesReportImport?"+(style==0 ? "style=0" : "style=1")+"&batch_id="+batch_id);
        grid.setPager(style==0 ? "pbatchesReport" : "pbatchesReportHistory");
        List<String> colNames = new ArrayList<String>();
        colNames.add("ID");
        // Each branch adds five names, matching the five models added below.
        if(style==0) {
        	colNames.add("Location");
        	colNames.add("Box");
        	colNames.add("Row");
        	colNames.add("Column");
        	colNames.add("Documents");
		} else {
			colNames.add("Shipping");
			colNames.add("Comment");
			colNames.add("Date");
        	colNames.add("Technician");
        	colNames.add("Documents");
		}
		colNames.add("Barcode");
		for(Column column : columns) colNames.add(column.getName());
        grid.setColNames(colNames);

        List<ColModel> colModel = new ArrayList<ColModel>();
        ColModel tmp = new ColModel("row_id");
        tmp.setKey(true);
        tmp.setEditable(false);
        tmp.setHidden(true);
        colModel.add(tmp);
		if(style==0) {
	        tmp = new ColModel("root_id");
	        tmp.setEditable(false);
	        tmp.setStype("select");
	        Searchoptions searchoptions = new Searchoptions();
	        searchoptions.setDataUrl("locations");
	        tmp.setSearchoptions(searchoptions);
	        colModel.add(tmp);

	        tmp = new ColModel("plate_id");
	        tmp.setEditable(false);
	        colModel.add(tmp);
	        
			tmp = new ColModel("row");
	        tmp.setEditable(false);    
	        tmp.setAlign("center");    
	        tmp.setEditable(false);
	        tmp.setWidth(25L);    
	        colModel.add(tmp);

	        tmp = new ColModel("col");
	        tmp.setSorttype("int");    
	        tmp.setEditable(false);    
	        tmp.setAlign("center");    
	        tmp.setWidth(25L);    
	        colModel.add(tmp);
	        
	        tmp = new ColModel("documents");
	        tmp.setSorttype("int");
	        tmp.setEditable(false);
	        tmp.setAlign("center");
	        tmp.setWidth(50L);
	        colModel.add(tmp);
		} else {
			tmp = new ColModel("removal");
	        tmp.setEditable(false);
			colModel.add(tmp);

			tmp = new ColModel("reason");
	        tmp.setEditable(false);
	        colModel.add(tmp);
	        
	        tmp = new ColModel("cdate");
	        tmp.setSorttype("date");    
	        tmp.setEditable(false);    
	        colModel.add(tmp);
			
			tmp = new ColModel("technician");
	        tmp.setEditable(false);
	        colModel.add(tmp);
	        
	        tmp = new ColModel("documents");
	        tmp.setSorttype("int");
	        tmp.setEditable(false);
	        tmp.setAlign("center");
	        tmp.setWidth(50L);
	        colModel.add(tmp);
		}
        tmp = new ColModel("value_add_16");
        tmp.setEditable(false);
        colModel.add(tmp);
        for(Column column : columns) {
        	ColModel tmp1 = new ColModel("value_add_"+column.getColumn_id());
			String edittype="text";
            switch(column.getView()) {
	            case 1: edittype = "text";
	            	break;
	            // views 5 and 2 add a search select, then share the edit select with view 4
	            case 5:
				case 2: tmp1.setStype("select");
		        		Searchoptions searchoptions = new Searchoptions();
		        		searchoptions.setDataUrl("sortStyleDefaults?style_id="+column.getColumn_id());
		        		tmp1.setSearchoptions(searchoptions);
				case 4: edittype = "select";
						Editoptions editoptions = new Editoptions();
				    	editoptions.setDataUrl("columnStyleDefaults?style_id="+column.getColumn_id());
				    	tmp1.setEditoptions(editoptions);
            		break;
            	case 3: edittype = "textarea";
            		break;
            }
        	tmp1.setEdittype(edittype);

        	// Type codes 2, 3, 4 and 6 add integer, date, number and time checks; date fields also
        	// get the editoptionsDataInit hook.
        	Editrules editrules = new Editrules();
            switch(column.getType()) {
            	case 2: editrules.setInteger(true); break;
            	case 3:	{
            		editrules.setDate(true);
            		Editoptions editoptions = new Editoptions();
                	editoptions.setDataInit("editoptionsDataInit");
                	tmp1.setEditoptions(editoptions);
            	} break;
            	case 4: editrules.setNumber(true); break;
            	case 6: editrules.setTime(true); break;
            }
            if(column.isRequired()) {
	        	Formoptions formoptions = new Formoptions();
	        	formoptions.setElmsuffix(" (*)");
	        	tmp1.setFormoptions(formoptions);
	        	editrules.setRequired(true);
            }
        	tmp1.setEditrules(editrules);
        	
        	colModel.add(tmp1);
        }
        grid.setColModel(colModel);

        grid.setSortname("row_id");
        grid.setJsonReader(new JsonReader());
        grid.setEditurl("editRow");
        grid.setHeight(Constants.GridHeight);
        grid.setPgtext("");
        grid.setPgbuttons(false);
        grid.setWidth(978L);
        grid.setCaption(style==0 ? "Select Vial" : "Vial History");
        jqGrid.setGrid(grid);
		
		return "success";
	}
	
	/**
	 * Returns the rows of batchesReport's grid. Query rows come ordered by sample (or by shipping,
	 * then sample) and by style. A style-14 value opens a row with location or shipping cells,
	 * style 15 is skipped, and every other value becomes value_add_<style>.
	 */
	public String batchesReportImport() {
    	List<TableRow> table = new ArrayList<TableRow>();
    	TableRow tableRow;

    	// batch_id is concatenated into the SQL below, so only numeric ids are accepted
    	if(batch_id==null || !batch_id.matches("-?\\d+")) return "success";
    	
		ResultSet rs = structureService.query(style==0 ?
						  "select al1.parent_id as row_id, "+
				          		structureService.documentsCountTwo("al21.parent_id",29L, "al1.parent_id",30L)+
	    				  		"cv1.columnstyle_id as columnstyle_id, cv1.value as value, vp.plate_id as plate_id, vp.row as row, vp.col as col "+
    	    				  "from USE_ActionLog al21,USE_ActionLog al1,USE_ColumnValue cv1,USE_ColumnStyle cs1,USE_ActionLog al2,V_VialPosition vp "+
	    				  "where al21.parent_id="+batch_id+" and al21.actiontype_id=21 and al21.active=true "+
	                      "and al21.structure_id=al1.parent_id "+
	                      "and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=cs1.columnstyle_id and cs1.active=true "+
	                      "and al1.parent_id=al2.structure_id and al2.actiontype_id=9 and al2.active=true and al2.parent_id=vp.vial_id "+
	    				  "order by al1.parent_id,cv1.columnstyle_id"
	    				  : 
				      "select al21.structure_id as row_id, "+
				      		structureService.documentsCountTwo("al21.parent_id",29L, "al4.parent_id",30L)+
					          "cv1.columnstyle_id as columnstyle_id,cv1.value as value,sh.cdate as cdate,sh.removal as removal,sh.reason as reason,sh.screenname as technician "+
					  "from USE_ActionLog al21,V_Shipping sh,USE_ActionLog al4,USE_ColumnValue cv1,USE_ColumnStyle cs1 "+
					  "where al21.parent_id="+batch_id+" and al21.actiontype_id=21 and al21.active=true and al21.structure_id=al4.parent_id "+
					      "and al21.structure_id=sh.structure_id "+
					      "and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=cs1.columnstyle_id and cs1.active=true "+
					  "order by sh.shipping_id,al21.structure_id,cv1.columnstyle_id");
		if(rs==null) return "success";
		try {
			Map<Long, String> names = new TreeMap<Long, String>();
			Map<Long, String> roots = new TreeMap<Long, String>();
			List<Select> nv = null;
			while(rs.next()) {
				Long columnstyle_id = rs.getLong("columnstyle_id");
				if(columnstyle_id==14) {
					tableRow = new TableRow();
					nv = new ArrayList<Select>();
					tableRow.setRow(nv);
					table.add(tableRow);
					nv.add(new Select("row_id",rs.getString("row_id")));
					if(style==0) {
						String path="", root="";
						Long plate_id = rs.getLong("plate_id");
						if(plate_id!=null) {
							// The path and root are cached per plate, so each plate is looked up
							// once.
							path = names.get(plate_id);
							root = roots.get(plate_id);
							if(path==null) {
								path = structureService.containerPath(plate_id);
								names.put(plate_id, path);
								root = structureService.rootName();
								roots.put(plate_id, root);
							}
						}
						nv.add(new Select("root_id",root));
						nv.add(new Select("plate_id",path));
						// The row is the character of Constants.ROW at the zero-based row index,
						// and the column is shown one-based.
						nv.add(new Select("row",path.equals("") ? "" : Character.toString(Constants.ROW.charAt(rs.getInt("row")))));
						nv.add(new Select("col",path.equals("") ? "" : String.valueOf(rs.getInt("col")+1)));
						nv.add(new Select("documents",rs.getString("documents")));
					} else {
						nv.add(new Select("removal",rs.getString("removal")));
						nv.add(new Select("reason",rs.getString("reason")));
						nv.add(new Select("cdate",rs.getString("cdate")));
						nv.add(new Select("technician",rs.getString("technician")));
						nv.add(new Select("documents",rs.getString("documents")));
					}
				} else
					if(columnstyle_id!=15) nv.add(new Select("value_add_"+columnstyle_id,rs.getString("value")));
			}
		} catch(Exception e) {
			e.printStackTrace();
			// As in editType, the failure is kept in message and no partial table is sent.
			message = e.getMessage();
			return null;
		} finally {
			// Closing the statement closes its result set as well.
			try { rs.getStatement().close(); } catch(Exception e) { e.printStackTrace(); }
		}
        tableRows = new TableRows();
    	tableRows.setRows(table);
        tableRows.setRecords(table.size());

		return "success";
	}

	/**
	 * Box position setting id stored by samplePositionSettings.
	 */
	public Long setting_id=0L;
	/**
	 * One-based page number from the grid; the row offset is (page-1)*rows.
	 */
	public long page;
	/**
	 * Sort column and direction, passed through Util.formatOrder and Util.formatOrderDir before
	 * being put in order by clauses.
	 */
	public String sidx="";
	public String sord="asc";
	/**
	 * Filter for samplesReportFrom: the Yes constant keeps shipped samples, the No constant
	 * unshipped ones, and an empty value applies no filter.
	 */
	public String shipping="";
	public String containerPath;
	public Long container_id = 0L;
	public Long shippintype;
	
	/**
	 * Text map of box occupancy: one digit per cell, 1 for a sample and 0 for free, with a space
	 * after each box.
	 */
	public StringBuilder layout;
	/**
	 * Per box, its parent and the runs of equal occupancy in scan order; consecutiveReport reads
	 * them.
	 */
	public List<Capacity> occupied;
		
	/**
	 * Returns one page of shipping history rows, for all batches or for batch batch_id only, bound
	 * as a parameter. For example, page 3 with rows 20 starts at offset 40. total is (records - 1)
	 * / rows + 1, so 41 records give 3 pages and 0 records give 1.
	 */
	public String batchesActivityHistory() {
		
		gridRows=new GridRows();	
		infoList=new ArrayList<GridInfo>();

		long from=(page-1)*rows;

		StringBuilder str=new StringBuilder();
		if(batch_id!=null)
			str.append(" and al21.parent_id = ?");
		try {	
			
			// The page query runs on the JDBC connection of the Hibernate session so that batch_id
			// can be bound.
			PreparedStatement statement=
			((HibernateEntityManager)structureService.getEntityManager()).getSession().connection()
			.prepareStatement(
			new StringBuilder("select al22.actionlog_id as content_id, al21.parent_id, al21.structure_id, vp.plate_id as plate_id,vp.row as row,vp.col as col, ")
			.append(structureService.documentsCount("sh.shipping_id", 33L))
			.append("cv1.value as value, ")
			.append("sh.action_off_id as action_off_id,sh.description,sh.cdate,sh.removal,re.name, ")
			.append(Constants.actiondate)
			.append(" as actiondate,us.screenname as technician,")
			.append(Constants.actiondate_off1).append(",ous.screenname ")
			.append("from USE_ActionLog al21,USE_ActionLog al22,USE_ActionLog al31,V_VialPosition vp, USE_ActionLog al4,USE_ColumnValue cv1, FWA_Shipping sh left join USE_Action oan on sh.action_off_id=oan.action_id left join USE_User ous on oan.user_id=ous.user_id,FWA_Reason re,USE_Action an,USE_User us where al21.actiontype_id=21 and al21.active=true and al4.parent_id=al21.structure_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=16 and al22.structure_id=al21.structure_id and al22.actiontype_id=22 and al22.structure_id=al31.structure_id and al22.action_id=al31.action_id and al31.actiontype_id=31 and al31.active=true and al31.parent_id=vp.vial_id and al22.parent_id=sh.shipping_id and sh.reason_id=re.reason_id and sh.action_id=an.action_id and an.user_id=us.user_id ")
			.append(" ").append(str).append(" ")
			.append("order by ").append(Util.formatOrder(sidx)).append(" ").append(Util.formatOrderDir(sord)).append(" ")
			.append("limit ").append(rows).append(" offset ").append(from)
			.toString());
			
			int stt=1;
			
			if(batch_id!=null)
				statement.setLong(stt++,Long.valueOf(batch_id));
			
			Map<Long, String> names=new TreeMap<Long, String>();
			Map<Long, String> roots=new TreeMap<Long, String>();
			String path;
			ResultSet rs=statement.executeQuery();
			if(rs!=null)
			while(rs.next()) {

				GridInfo gridInfo=new GridInfo();
				gridInfo.setCell(new ArrayList<String>());

				gridInfo.getCell().add(rs.getString("content_id"));
				
				Long plate_id=rs.getLong("plate_id");
				//get path
				path = names.get(plate_id);
				if(path==null)
				{ path=structureService.containerPath(plate_id); names.put(plate_id, path); roots.put(plate_id, structureService.rootName()); }
				
				gridInfo.getCell().add(roots.get(plate_id));
				gridInfo.getCell().add(path);
				gridInfo.getCell().add(path.equals("") ? "" :
				Character.toString(Constants.ROW.charAt(rs.getInt("row"))));
				gridInfo.getCell().add(path.equals("") ? "" : String.valueOf(rs.getInt("col")+1));

				gridInfo(rs,gridInfo,"value");	
				gridInfo(rs,gridInfo,"documents");	
				gridInfo(rs,gridInfo,"description");	
				gridInfo(rs,gridInfo,"cdate");	
				gridInfo(rs,gridInfo,"removal");	
				gridInfo(rs,gridInfo,"name");	
				gridInfo(rs,gridInfo,"technician");	
				gridInfo(rs,gridInfo,"actiondate");	

				Long action_off_id=rs.getLong("action_off_id");
				// The last cell shows Yes while the shipping has no action_off_id.
				gridInfo.getCell().add(action_off_id==0L ? Constants.Yes : Constants.No);
				infoList.add(gridInfo);
			}
			rs.close();
			statement.close();
			
		}catch(Exception e) {
			
			e.printStackTrace();
			// As in editType, the failure is kept in message and no rows or count are sent.
			message = e.getMessage();
			return null;
		}
		
		// The count query repeats the same joins and filter without paging, so records covers
		// every page.
		Query query=structureService.getEntityManager()
				.createNativeQuery(
						new StringBuilder("select count(al21.parent_id) ")
						.append("from USE_ActionLog al21,USE_ActionLog al22,USE_ActionLog al31,V_VialPosition vp, USE_ActionLog al4,USE_ColumnValue cv1, FWA_Shipping sh left join USE_Action oan on sh.action_off_id=oan.action_id left join USE_User ous on oan.user_id=ous.user_id,FWA_Reason re,USE_Action an,USE_User us where al21.actiontype_id=21 and al21.active=true and al4.parent_id=al21.structure_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=16 and al22.structure_id=al21.structure_id and al22.actiontype_id=22 and al22.structure_id=al31.structure_id and al22.action_id=al31.action_id and al31.actiontype_id=31 and al31.active=true and al31.parent_id=vp.vial_id and al22.parent_id=sh.shipping_id and sh.reason_id=re.reason_id and sh.action_id=an.action_id and an.user_id=us.user_id  ")
						.append(str)
						.toString());

		int stt=1;
		if(batch_id!=null)
			query.setParameter(stt++,Long.valueOf(batch_id));

		// The native count comes back as a BigInteger.
		long records=((BigInteger)query.getSingleResult()).longValue();
		
		gridRows.setPage(page);
		gridRows.setTotal((records - 1) / rows + 1);
		gridRows.setRows(infoList);
		gridRows.setRecords(records);
		
        return SUCCESS;
	}
	
	/**
	 * Path text of container container_id.
	 */
	public String containerPath() {

		containerPath=structureService.containerPath(container_id);
    	return SUCCESS;
	}

	/**
	 * Path text followed by the container's count text.
	 */
	public String containerPathCount() {

		containerPath=structureService.containerPath(container_id);
		containerPath+=structureService.containerPathCount(container_id);
    	return SUCCESS;
	}

	public List<String> strList;
	/**
	 * Asks the service for the last sample of container container_id. When it returns five items,
	 * the fifth is read as a container id and its path is added as a sixth.
	 */
	public String lastSample() {
		
		strList=new ArrayList<String>();
		try {
			
			structureService.lastSample(container_id, vials, strList);
			if(strList.size()==5) {
				strList.add(structureService.containerPath(Long.parseLong(strList.get(4))));
			}
		}catch(Exception e) {
			
			this.message=e.getMessage();
		}
        return SUCCESS;
	}

	/**
	 * Builds a Shipping from the form, with shippintype 1 meaning "In-House" and any other value
	 * "Shipping"; shippintype must be present, since the comparison unboxes it.
	 */
	public String makeShipment() {
		
		uploadInfo=new UploadInfo();
		Shipping shipping=new Shipping();
		shipping.setDescription(shippingdescription);
		shipping.setCdate(shippingdate);
		shipping.setRemoval(shippintype==1L ? "In-House" : "Shipping");
		shipping.setReason_id(shippinreason);
		shipping.setDivision_id(getResearchId());

		List<NameValue> values=new ArrayList<NameValue>();
		makeValues(values, "value_add_");
		try {

			structureService.makeShipment(shipping,values,getUser(),uploadInfo);

		}catch(RuntimeException e) {
			
			if(uploadInfo.getCode().equals(""))
				uploadInfo.setCode(e.getMessage());
			
		}catch(Exception e) {

			uploadInfo.setCode(e.getMessage());
		}
        return SUCCESS;
	}

	/**
	 * Records the shipment of the value_add_ samples. When the reason has sendmail set, a summary
	 * of vial counts per batch and per project text is then passed to reasonEmail. A sample linked
	 * to a batch (type 21) counts under that batch; for a sample without one the lookup throws,
	 * and its style-32 values count under that text instead.
	 */
	public String addShipment() {

		uploadInfo=new UploadInfo();
		Shipping shipping=new Shipping();
		shipping.setDescription(shippingdescription);
		shipping.setCdate(shippingdate);
		shipping.setRemoval(shippintype==1L ? "In-House" : "Shipping");
		shipping.setReason_id(shippinreason);
		shipping.setDivision_id(getResearchId());

		List<NameValue> values=new ArrayList<NameValue>();
		makeValues(values, "value_add_");
		
		try {

			structureService.addShipment(shipping,values,getUser());

		}catch(Exception e) {

			uploadInfo.setCode(e.getMessage());
	        return SUCCESS;
		}

			try {
				
				reasonRemove=
				structureService.find(
				new StringBuilder("from Reason where division_id=")
				.append(getResearchId())
				.append(" and reason_id=")
				.append(shippinreason)
				.toString()
				);

				// A reason without sendmail, or a failed reason lookup, ends the action after the
				// shipment is recorded.
				if(!reasonRemove.isSendmail()) {

					return SUCCESS;
				}
				
			}catch(Exception e) {

				return SUCCESS;
			}
			
			// The TreeMaps keep the summary lines sorted by batch id and by project text.
			Map<Long,Count> batches=new TreeMap<Long,Count>();
			Map<String,Count> lines=new TreeMap<String,Count>();

			for(NameValue nv : values) {
 
				try {
					Long batch=
					structureService.getValue(
					new StringBuilder("select parent_id from USE_ActionLog where structure_id=")
					.append(nv.getName_id())
					.append(" and actiontype_id=21 and active=true")
					.toString()
					).longValue();
					
					Count tmp=batches.get(batch);
					// A first sample starts its count at 1, and each further one increments it.
					if(tmp==null)
					batches.put(batch, new Count(1L));
					else
					tmp.increment();
					
				}catch(Exception e) {

					ResultSet rs=
					structureService.query(new StringBuilder()
					.append("select distinct cv32.value as value")
					.append(" from USE_ColumnValue cv32,USE_ActionLog al32")
					.append(" where al32.parent_id=")
					.append(nv.getName_id())
					.append(" and al32.actiontype_id=32")
					.append(" and al32.active=true")
					.append(" and al32.structure_id=cv32.columnvalue_id")
					.append(" and cv32.columnstyle_id=32")
					.toString()
					);
					
					if(rs!=null)
					try {
						
						while(rs.next()) {
							
							String value=rs.getString("value");
							Count tmp=lines.get(value);
							if(tmp==null)
							lines.put(value, new Count(1L));
							else
							tmp.increment();
						}
						
					}catch(Exception e2) {

						e2.printStackTrace();
					}
				}
			}

			StringBuilder save=new StringBuilder();
			save.append(new StringBuilder().append("Date ").append(shippingdate).append("\n").toString());
			save.append("\n");

			for(Map.Entry<?,?> entry:batches.entrySet()) {
				
				Long batch_id=(Long)entry.getKey();
				Count count=(Count)entry.getValue();

				Batch batch=structureService.getEntityManager().find(Batch.class,batch_id);

				save.append(
				new StringBuilder("Project  ").append(batch.getCellline()).append("  ")
				.append("Catalog Number  ").append(batch.getCatalognumber()).append("  ")
				.append("Batch Number  ").append(batch.getBatch()).append("  ")
				.append("Number of Vials  ").append(count.getCount()).append("\n")
				.toString()
				);
			}
			
			for(Map.Entry<?,?> entry:lines.entrySet()) {
				
				String value=(String)entry.getKey();
				Count count=(Count)entry.getValue();

				save.append(
				new StringBuilder("Project  ").append(value).append("  ")
				.append("Number of Vials  ").append(count.getCount()).append("\n")
				.toString()
				);
			}

			try {
				
				structureService.reasonEmail(getResearchId(),shippinreason,save.toString());

			}catch(Exception e) {}
				
	        return SUCCESS;
	}

	public String samplePositionSettings() {

		uploadInfo=new UploadInfo();
		try {
			
			structureService.samplePositionSettings(
			setting_id,
			getResearch().getDivision_id(),
			getUser().getUser_id()
			);
			// The chosen setting is also kept in the long-lived session under
			// Constants.SampleBoxPosition.
			getLongSession().put(Constants.SampleBoxPosition,setting_id);
			
		}catch(Exception e) {

		uploadInfo.setCode(e.getMessage());
        return SUCCESS;
	}

		return SUCCESS;
	}

	/**
	 * With an empty shipping description, the samples are removed under reason shippinreason.
	 * Otherwise they go with the first shipping having that description, or with null when none
	 * has it.
	 */
	public String removeSample() {

		uploadInfo=new UploadInfo();
		List<NameValue> values=new ArrayList<NameValue>();
		makeValues(values, "value_add_");

		if(shippingdescription.equals(""))
			structureService.removeSample(values,shippinreason.longValue(),getUser());
		else {

			Shipping shipping;
			try {
				
				List<?> shippings=structureService.getEntityManager()
				.createQuery("from Shipping where description=:description")
				.setParameter("description", shippingdescription)
				.getResultList();
				shipping=shippings.isEmpty() ? null : (Shipping)shippings.get(0);

				structureService.removeSample(shipping, values, getUser());
			
			}catch(Exception e) {
				
				uploadInfo.setCode(e.getMessage());
		        return SUCCESS;
			}
			
		}

        return SUCCESS;
	}

	/**
	 * Turns the batch name into its first open batch of this division, rewrites batch_id as that
	 * numeric id, then applies the value_add_ values to its samples.
	 */
	public String batchSamples() {

		uploadInfo=new UploadInfo();
		List<?> batches=structureService.getEntityManager()
				.createQuery("from Batch where batch=:batch and division_id="+getResearchId()+" and action_off_id is null")
				.setParameter("batch", batch_id)
				.getResultList();
		Batch batch=batches.isEmpty() ? null : (Batch)batches.get(0);
		if(batch==null)
		{ uploadInfo.setCode("Incorrect Batch: "+batch_id); return SUCCESS; }

		batch_id=batch.getBatch_id().toString();

		List<NameValue> values=new ArrayList<NameValue>();
		makeValues(values, "value_add_");
		try {
			
			structureService.batchSamples(batch,values,getUser(),uploadInfo);
			
		}catch(RuntimeException e) {
			
			if(uploadInfo.getCode().equals(""))
				uploadInfo.setCode(e.getMessage());
			
		}catch(Exception e) {
			
			uploadInfo.setCode(e.getMessage());
		}

        return SUCCESS;
	}

	/**
	 * Adds the value_add_ selections to the selection map kept in the session, creating the map
	 * when absent, and reports its size.
	 */
	public String selectSamples() {

		uploadInfo=new UploadInfo();
		Map<Long,Long> values=getSelectedSamples();
		if(values==null) values=new TreeMap<Long,Long>();
		makeValuesSelected(values, "value_add_");
		getSelectedSession().put(Constants.SelectedSamples,values);
		uploadInfo.setSize(values==null ? 0 : values.size());

        return SUCCESS;
	}

	public String showSelected() {

		uploadInfo=new UploadInfo();
		Map<Long,Long> values=getSelectedSamples();
		uploadInfo.setSize(values==null ? 0 : values.size());

		return SUCCESS;
	}

	public String cancelSelected() {

		uploadInfo=new UploadInfo();
		Map<Long,Long> values=getSelectedSamples();
		if(values!=null) values.clear();
        return SUCCESS;
	}

	/**
	 * Places the selected samples in free cells from location. After the service call the
	 * selection is cleared, whether or not the call succeeded; the early returns keep it.
	 */
	public String pasteSamples() {

		uploadInfo=new UploadInfo();
		Map<Long,Long> values=getSelectedSamples();
		if(values==null || values.size()==0)
		{ uploadInfo.setCode("Please select samples"); return SUCCESS; }

		consecutiveMapFrom();

		if(positions.size()==0)
		{ uploadInfo.setCode("Please select empty locations"); return SUCCESS; }

		try {
			
			structureService.pasteSamples(getResearchId(),positions,values,getUser(),uploadInfo);
			
		}catch(RuntimeException e) {
			
			if(uploadInfo.getCode().equals(""))
				uploadInfo.setCode(e.getMessage());
			
		}catch(Exception e) {
			
			uploadInfo.setCode(e.getMessage());
		}

		getSelectedSamples().clear();
		return SUCCESS;
	}

	/**
	 * SQL listing every box in container container_id (or only box box_id when set) with its size,
	 * its own position, and each vial slot with the sample in it, 0 when empty. A box with no vial
	 * rows still yields one row at cell 0,0. A saved box position of 0 orders cells row by row,
	 * and any other value column by column.
	 */
	private String capacityString() {

		return new StringBuilder()

		.append("select\tal5.parent_id as container_id,al5.structure_id as box_id,vv78.value as maxrow,vv79.value as maxcol,vv512.numerical as brow,vv513.numerical as bcol,al8.structure_id as vial_id, ")
		.append("coalesce((select vv812.numerical from V_Value vv812 where al8.structure_id=vv812.parent_id and vv812.columnstyle_id=12),0) as vrow, ")
		.append("coalesce((select vv813.numerical from V_Value vv813 where al8.structure_id=vv813.parent_id and vv813.columnstyle_id=13),0) as vcol, ")
		.append("coalesce(al9.structure_id,0) as sample_id from USE_ActionLog al5 left join V_Value vv512 on al5.structure_id=vv512.parent_id and vv512.columnstyle_id=12 left join V_Value vv513 on al5.structure_id=vv513.parent_id and vv513.columnstyle_id=13 ")
		.append("left join USE_ActionLog al7 on al5.structure_id=al7.structure_id and al7.actiontype_id=7 and al7.active=true ")
		.append("left join V_Value vv78 on al7.parent_id=vv78.parent_id and vv78.columnstyle_id=8 left join V_Value vv79 on al7.parent_id=vv79.parent_id and vv79.columnstyle_id=9 ")
		.append("left join USE_ActionLog al8 on al5.structure_id=al8.parent_id and al8.actiontype_id=8 and al8.active=true left join USE_ActionLog al9 on al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true ")
		.append("where ")
		.append(box_id==null ? "al5.parent_id="+container_id : "al5.structure_id="+box_id)
		.append(" and\tal5.actiontype_id=5 and al5.active=true ")
		.append(getSampleBoxPosition()==0L ? "order by brow,bcol,vrow,vcol" : "order by brow,bcol,vcol,vrow")
		.toString();
	}
	
	/**
	 * Reads the same data as capacityString, keyed by box row, box column, vial row and vial
	 * column, each padded to two digits and joined with '_', so the TreeMap walks boxes and cells
	 * in position order. For example, a box at 1,2 and a vial at 0,10 give "01_02_00_10".
	 */
	private Map<String,CapacityValue> buildCapacity() {

		Map<String,CapacityValue> capacityValues=new TreeMap<String,CapacityValue>();
		CapacityValue cv;

		now();
		ResultSet rs=
		structureService.query(new StringBuilder()
		.append("select al5.parent_id as container_id,al5.structure_id as box_id,vv78.value as maxrow,vv79.value as maxcol,vv512.value as brow,vv513.value as bcol,al8.structure_id as vial_id, ")
		.append("coalesce((select vv812.value from V_Value vv812 where al8.structure_id=vv812.parent_id and vv812.columnstyle_id=12),'0') as vrow, ")
		.append("coalesce((select vv813.value from V_Value vv813 where al8.structure_id=vv813.parent_id and vv813.columnstyle_id=13),'0') as vcol, ")
		.append("coalesce(al9.structure_id,0) as sample_id, CONCAT_WS('_',LPAD(vv512.value,2,'0'),LPAD(vv513.value,2,'0'), ")
		.append("LPAD(coalesce((select vv812.value from V_Value vv812 where al8.structure_id=vv812.parent_id and vv812.columnstyle_id=12),'0'),2,'0'), ")
		.append("LPAD(coalesce((select vv813.value from V_Value vv813 where al8.structure_id=vv813.parent_id and vv813.columnstyle_id=13),'0'),2,'0')) as cmp ")
		.append("from USE_ActionLog al5\t")
		.append("left join USE_ActionLog al8 on al5.structure_id=al8.parent_id and al8.actiontype_id=8 and al8.active=true left join USE_ActionLog al9 on al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true, ")
		.append("USE_ActionLog al7,V_Value vv78, V_Value vv79,V_Value vv512,V_Value vv513 where ")
		.append(box_id==null ? "al5.parent_id="+container_id : "al5.structure_id="+box_id)
		.append(" and\tal5.actiontype_id=5 and al5.active=true and al5.structure_id=al7.structure_id and al7.actiontype_id=7 and al7.active=true and ")
		.append("al7.parent_id=vv78.parent_id and vv78.columnstyle_id=8 and al7.parent_id=vv79.parent_id and vv79.columnstyle_id=9 and ")
		.append("al5.structure_id=vv512.parent_id and vv512.columnstyle_id=12 and al5.structure_id=vv513.parent_id and vv513.columnstyle_id=13")
		.toString());
		now();
		if(rs==null)
		return capacityValues;

		try {

			while(rs.next()) {

				cv=new CapacityValue();

				cv.box_id=rs.getLong("box_id");
				cv.maxrow=rs.getInt("maxrow");
				cv.maxcol=rs.getInt("maxcol");
				cv.vrow=rs.getInt("vrow");
				cv.vcol=rs.getInt("vcol");
				cv.sample_id=rs.getInt("sample_id");
	
				// A later row with the same key replaces the earlier one.
				capacityValues.put(rs.getString("cmp"),cv);
			}

		}catch(Exception e) {

			e.printStackTrace();
		}

		now();
		return capacityValues;
	}

	/**
	 * Appends one digit per cell of a finished box to layout and records its occupancy as runs,
	 * starting a new Region whenever the value changes. For example, a 2 x 3 box holding 0 0 1 / 1
	 * 0 0 adds "001100 " and regions with flags 0, 1, 0. A box id of 0 means no box has been read
	 * yet, and the call is ignored.
	 */
	private void loadLayout(int[][] values, int maxrow, int maxcol, long box_id, long container_id) {
		
		if(box_id==0L) return;
		int fl=-1;

		Capacity tmp=new Capacity();
		tmp.container_id=box_id;
		tmp.parent_id=container_id;
	
		tmp.regions=new ArrayList<Region>();
		Region region=null;
		for(int i=0;i<maxrow;i++)
		{
			for(int j=0;j<maxcol;j++)
			{
				int value=values[i][j];
				layout.append(value);

				if(fl!=value) {
					region=new Region();
					region.flag=value;
					tmp.regions.add(region);
					fl=value;
				}
				else
					region.length++;
			}
		}

		layout.append(' ');
		occupied.add(tmp);
	}

	/**
	 * Reads capacityString rows box by box. A change of box_id flushes the previous box through
	 * loadLayout and allocates a fresh maxrow x maxcol grid, and the last box is flushed after the
	 * loop. A vial position outside the box's size throws and stops the read.
	 */
	private void capacityAppend() {

		ResultSet rs=structureService.query(capacityString());
		if(rs==null)
		return;

		try {

			long save_box=0L;
			long save_container=0L;

			long box_id,container_id;
			int maxrow=0,maxcol=0;

			int[][] values=new int[0][];
			while(rs.next()) {

				box_id=rs.getLong("box_id");
				container_id=rs.getLong("container_id");
				if(save_box!=box_id)
				{
					loadLayout(values, maxrow, maxcol, save_box, save_container);
	
					save_box=box_id;
					save_container=container_id;
					maxrow=rs.getInt("maxrow"); maxcol=rs.getInt("maxcol");
					values=new int[maxrow][maxcol];
				}

				// A cell is 1 when a sample occupies it and 0 otherwise.
				values[rs.getInt("vrow")][rs.getInt("vcol")]= rs.getInt("sample_id")==0 ? 0 : 1;
			}

			loadLayout(values, maxrow, maxcol, save_box, save_container);

		}catch(Exception e) {

			e.printStackTrace();
		}
	}
	/**
	 * Start cell as "<prefix>_<row>_<col>", which consecutiveMapFrom splits on '_'; for example,
	 * "cell_2_5" gives row 2 and column 5.
	 */
	public String location;
	public List<Element> tree;
	public List<Path> foundContainers;

	/**
	 * Occupancy of the boxes of container_id, or of box box_id alone.
	 */
	public String capacity() {
		layout=new StringBuilder();
		occupied=new ArrayList<Capacity>();
		capacityAppend();
		return SUCCESS;
	}

	/**
	 * Walks the tree depth first. A node with locations recurses into its children in key order; a
	 * leaf sets the container_id field to its id and appends its boxes.
	 */
	private void capacityBuild(Element element) {
		if (element.getLocations()!=null) {
			for(Map.Entry<?,?> entry:element.getLocations().entrySet()) {
				capacityBuild((Element)entry.getValue()); // recursive
			}
		} else {
			container_id=element.getId();
			capacityAppend();
		}
	}

	/**
	 * Loads the container tree below structure_id from the ContainerNodes procedure and links each
	 * non-holder node into its parent's locations, keyed by its row and column through addZero. It
	 * then computes occupancy for every leaf, in tree order.
	 */
	public String capacityTree() {
		tree=new ArrayList<Element>();
		layout=new StringBuilder();
		occupied=new ArrayList<Capacity>();
		try {
			Map<Long,Element> map=new TreeMap<Long,Element>();
			ResultSet rs=structureService.procedure("ContainerNodes",structure_id);
			if (rs!=null) {
				Long save_id=0L;
				Long id;
				Long parent_id;
				Long columnstyle_id;
				Element element=null;
				Element tmp;
				while(rs.next()) {
					id=rs.getLong("structure_id");
					parent_id=rs.getLong("parent_id");
					columnstyle_id=rs.getLong("columnstyle_id");
					// Procedure rows come grouped by node, so a change of id starts a new Element.
					if (!save_id.equals(id)) {
						save_id=id;
						element=new Element();
						element.setId(id);
						element.setParent_id(parent_id);
						tmp=map.get(id);
						if (tmp==null) {
							map.put(id, element);
						} else {
							System.out.println(new StringBuilder("Error: multiple ").append(id).toString());
						}
					}
					// Styles 5, 12 and 13 carry the holder flag, the row and the column.
					if (columnstyle_id==5) {
						element.setIsholder(rs.getBoolean("value"));
					} else if (columnstyle_id==12) {
						element.setRow(rs.getLong("value"));
					} else if (columnstyle_id==13) {
						element.setCol(rs.getLong("value"));
					}
				}
				for(Map.Entry<?,?> entry:map.entrySet()) {
					element=(Element) entry.getValue();
					tmp=map.get(element.getParent_id());
					if (tmp!=null) {
						// Holder nodes are not attached to a parent, so they are not walked below.
						if (!element.isIsholder()) {
							if (tmp.getLocations()==null) {
								tmp.setLocations(new TreeMap<Long,Element>());
							}
							tmp.getLocations().put(new Long(new StringBuilder().append(addZero(element.getRow())).append(addZero(element.getCol())).toString()), element);
						}
					}
				}
				// Only the node for structure_id becomes the root; it is null if the procedure did
				// not return it.
				tree.add(map.get(structure_id));
			}
			for (Element e : tree) {
				capacityBuild(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Scans one box row by row, counting consecutive free cells (value 0 or more) in position's
	 * count and resetting it at an occupied cell (-1). The start is recorded each time the count
	 * is 0, and the scan returns true once the count reaches vials. The count carries over between
	 * boxes. For example, with vials 3 and a row free, free, occupied, free, free, free, the start
	 * is column 3.
	 */
	private boolean loadLayout(long[][] values,int maxrow,int maxcol,long box_id) {
		for (int i=0;i<maxrow;i++) for (int j=0;j<maxcol;j++) {
			if (position.getCount()==0) {
				position.setNode(values[i][j]>=0?box_id:0L);
				position.setRow(i);
				position.setCol(j);
			}
			if (values[i][j]>=0) position.setCount(position.getCount()+1L); else position.setCount(0L);
			if (position.getCount()==vials) {
				return true;
			}
		} 
		return false;
	}

	/**
	 * Finds the first run of vials free cells across the boxes in capacityString order, leaving
	 * the box, start cell and count in position. When no run is found, position is reset with node
	 * 0.
	 */
	public String consecutiveVials() {
		position=new Position();
		ResultSet rs=structureService.query(capacityString());
		if (rs==null) return SUCCESS;
		try {
			long save=0;
			int maxrow=0;
			int maxcol=0;
			long box_id;
			long[][] values=new long[][]{}; 
			while(rs.next()) {
				box_id=rs.getLong("box_id");
				if (save!=box_id) {
					if (loadLayout(values,maxrow,maxcol,save))
						return SUCCESS;
					save=box_id;
					maxrow=rs.getInt("maxrow");
					maxcol=rs.getInt("maxcol");
					values=new long[maxrow][maxcol];
				} 
				// Free cells hold the box id and occupied ones -1; cells with no vial row keep 0
				// and count as free.
				values[rs.getInt("vrow")][rs.getInt("vcol")]=rs.getInt("sample_id")==0?box_id:-1;
			}
			if (loadLayout(values,maxrow,maxcol,save))
				return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		position=new Position();
		position.setNode(0L);
		return SUCCESS;
	}

	/**
	 * Same scan as the one above, also collecting each scanned cell into positions. The list is
	 * cleared whenever a new run starts, so on success it holds exactly the cells of the run,
	 * which may span two boxes.
	 */
	private boolean loadLayout(List<Position> positions,long[][] values,int maxrow,int maxcol,long box_id) {
		Position tmp;
		for (int i=0;i<maxrow;i++) for (int j=0;j<maxcol;j++) {
			if (position.getCount()==0) {
				positions.clear();
				position.setNode(values[i][j]>=0?box_id:0L);
				position.setRow(i);
				position.setCol(j);
			}
			tmp=new Position();
			tmp.setNode(values[i][j]>=0?box_id:0L);
			tmp.setRow(i);
			tmp.setCol(j);
			tmp.setCount(1L);
			positions.add(tmp);
			if (values[i][j]>=0) position.setCount(position.getCount()+1L); else position.setCount(0L);
			if (position.getCount()==vials) {
				return true;
			}
		} 
		return false;
	}

	/**
	 * Like consecutiveVials, but also returns the chosen cells in positions; with no run,
	 * positions is empty and position has node 0.
	 */
	public String consecutiveMap() {
		positions=new ArrayList<Position>();
		position=new Position();
		ResultSet rs=structureService.query(capacityString());
		if (rs==null) return SUCCESS;
		try {
			long save=0;
			int maxrow=0;
			int maxcol=0;
			long box_id;
			long[][] values=new long[][]{}; 
			while(rs.next()) {
				box_id=rs.getLong("box_id");
				if (save!=box_id) {
					if (loadLayout(positions,values,maxrow,maxcol,save))
						return SUCCESS;
					save=box_id;
					maxrow=rs.getInt("maxrow");
					maxcol=rs.getInt("maxcol");
					values=new long[maxrow][maxcol];
				} 
				values[rs.getInt("vrow")][rs.getInt("vcol")]=rs.getInt("sample_id")==0?box_id:-1;
			}
			if (loadLayout(positions,values,maxrow,maxcol,save))
				return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		positions.clear();
		position=new Position();
		position.setNode(0L);
		return SUCCESS;
	}

	/**
	 * Scans a box row by row when the saved box position is 0, and column by column otherwise,
	 * handing each cell to loadLayoutStyle.
	 */
	private boolean loadLayout(Element element,List<Position> positions,long[][] values,int maxrow,int maxcol,long box_id) {
		if (getSampleBoxPosition()==0) {
			for (int i=0;i<maxrow;i++) for (int j=0;j<maxcol;j++) {
				if (loadLayoutStyle(element,positions,values,i,j,box_id)) return true;
			}
		} else {
			for(int j=0;j<maxcol;j++) for (int i=0;i<maxrow;i++) {
				if (loadLayoutStyle(element,positions,values,i,j,box_id)) return true;
			}
		}
		return false;
	}

	/**
	 * Collecting starts when the scan reaches the element's row and column, and isholder records
	 * that it has started. From then on every cell is added to positions. An occupied cell clears
	 * positions and ends the search, so the caller gets an empty list; otherwise the search ends
	 * after vials free cells. For example, from (0,5) with vials 3, row-wise, the cells are (0,5),
	 * (0,6), (0,7).
	 */
	private boolean loadLayoutStyle(Element element,List<Position> positions,long[][] values,int i,int j,long box_id) {
		Position tmp;
		if (i==element.getRow() && j==element.getCol()) {
			element.setIsholder(true);
		}
		if (element.isIsholder()) {
			tmp=new Position();
			tmp.setNode(values[i][j]>=0?box_id:0L);
			tmp.setRow(i);
			tmp.setCol(j);
			tmp.setCount(1L);
			positions.add(tmp);
			if (values[i][j]<0) {
				positions.clear();
				return true;
			}
			// The count is the one kept in the position field, so it goes on into the following
			// boxes, which are collected from their first cell.
			position.setCount(position.getCount()+1L);
			if (position.getCount()==vials) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects vials consecutive cells, starting at location in box box_id and continuing into the
	 * following boxes of the same parent container. It looks up the box's parent through its
	 * active type-5 link, then scans that container's boxes in order, skipping those before the
	 * start box.
	 */
	public String consecutiveMapFrom() {
		position=new Position();
		positions=new ArrayList<Position>();
		String[] start=location.split("_");
		Element element=new Element();
		element.setId(box_id);
		element.setRow(Long.valueOf(start[1]));
		element.setCol(Long.valueOf(start[2]));
		ActionLog actionLog=structureService.find(new StringBuilder("from ActionLog where actiontype_id=5 and active=true and structure_id=").append(box_id).toString());
		container_id=actionLog.getParent_id();
		// box_id is cleared so that capacityString lists every box of the container; callers read
		// it as null afterwards.
		box_id=null;
		ResultSet rs=structureService.query(capacityString());
		if (rs==null) return SUCCESS;
		try {
			long save=0;
			int maxrow=0;
			int maxcol=0;
			long box_id;
			long[][] values=new long[][]{}; 
			boolean found_box=false;
			while(rs.next()) {
				box_id=rs.getLong("box_id");
				if (save!=box_id) {
					// A box is flushed only once the next box begins, so reaching the start box's
					// successor means the start box itself is processed first.
					if (save==element.getId() || (save==0 && box_id==element.getId())) found_box=true;
					if (found_box && loadLayout(element,positions,values,maxrow,maxcol,save))
						return SUCCESS;
					save=box_id;
					maxrow=rs.getInt("maxrow");
					maxcol=rs.getInt("maxcol");
					values=new long[maxrow][maxcol];
				}
				// Free cells hold the box id and occupied ones -1; cells without a vial row keep 0
				// and count as free.
				values[rs.getInt("vrow")][rs.getInt("vcol")]=rs.getInt("sample_id")==0?box_id:-1;
			}
			// The last box is processed when the start box was reached or is the last box.
			if ((found_box || save==element.getId()) && loadLayout(element,positions,values,maxrow,maxcol,save))
				return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		positions.clear();
		return SUCCESS;
	}

	/**
	 * Same walk as consecutiveMapFrom, but over buildCapacity's sorted map instead of the
	 * ResultSet, so boxes and cells follow the zero-padded position key rather than the SQL order.
	 */
	public String consecutiveMapFromTest() {
		position=new Position();
		positions=new ArrayList<Position>();
		String[] start=location.split("_");
		Element element=new Element();
		element.setId(box_id);
		element.setRow(Long.valueOf(start[1]));
		element.setCol(Long.valueOf(start[2]));
		ActionLog actionLog=structureService.find(new StringBuilder("from ActionLog where actiontype_id=5 and active=true and structure_id=").append(box_id).toString());
		container_id=actionLog.getParent_id();
		box_id=null;
		long save=0;
		int maxrow=0;
		int maxcol=0;
		long box_id;
		long[][] values=new long[][]{}; 
		boolean found_box=false;
		Map<String,CapacityValue> capacityValues=buildCapacity();
		for (Map.Entry<String,CapacityValue> entry:capacityValues.entrySet()) {
			CapacityValue capacityValue=entry.getValue();
			box_id=capacityValue.box_id;
			if (save!=box_id) {
				if (save==element.getId() || (save==0 && box_id==element.getId())) found_box=true;
				if (found_box && loadLayout(element,positions,values,maxrow,maxcol,save))
					return SUCCESS;
				save=box_id;
				maxrow=capacityValue.maxrow;
				maxcol=capacityValue.maxcol;
				values=new long[maxrow][maxcol];
			}
			values[capacityValue.vrow][capacityValue.vcol]=capacityValue.sample_id==0?box_id:-1;
		}
		if ((found_box || save==element.getId()) && loadLayout(element,positions,values,maxrow,maxcol,save))
			return SUCCESS;
		positions.clear();
		return SUCCESS;
	}

	/**
	 * Walks occupied, in the tree order capacityTree produced, looking for runs of at least vials
	 * free cells. The free count continues from one box to the next under the same parent and
	 * restarts when the parent changes, and save_id records the box where the current run began.
	 * For example, with vials 5, three free cells at the end of box A and two at the start of box
	 * B report A.
	 */
	private void consecutiveReport(List<Long> found) {
		int maxFound=10;
		long save_id=0L;
		long parent_id=0L;
		long count=0L;
		for(Capacity capacity:occupied) {
			if (parent_id!=capacity.parent_id) {
				parent_id=capacity.parent_id;
				count=0L;
			}
			if (count==0L) save_id=capacity.container_id;
			for(Region region:capacity.regions) {
				if (region.flag==0) {
					count=count+region.length;
				} else {
					save_id=capacity.container_id;
					count=0L;
				}
				// After a hit the count restarts and the rest of this container's regions are
				// skipped; at most maxFound (10) containers are reported.
				if (count>=vials) {
					found.add(save_id);
					if (found.size()>=maxFound) {
						return;
					}
					count=0L;
					break;
				}
			}
		}
	}

	/**
	 * Fills foundContainers with the id and path of each box reported.
	 */
	public String consecutiveReport() {
		foundContainers=new ArrayList<Path>();
		capacityTree(); // builds tree and occupied
		List<Long> found=new ArrayList<Long>();
		consecutiveReport(found);
		Path path;
		for(Long id:found) {
			path=new Path();
			path.setContainer_id(id);
			path.setPath(structureService.containerPath(id));
			foundContainers.add(path);
		}
		return SUCCESS;
	}

	/**
	 * Prefix linked to structure_id through an active type-25 link, with its description and
	 * start.
	 */
	public String structureBarcode() {
		infoList=new ArrayList<GridInfo>();
		structureService.gridInfo(new StringBuilder("select al25.structure_id,al25.parent_id,pf.prefix,pf.description,pf.start from USE_ActionLog al25,V_Prefixes pf where al25.structure_id=").append(structure_id).append(" and al25.actiontype_id=25 and al25.active=true and al25.parent_id=pf.prefix_id").toString(),infoList);
		return SUCCESS;
	}

	/**
	 * For each structure of structuregroup_id in this division that has a prefix, lists its name
	 * and three counts. total counts children with a style-15 value of '1', remaining those not in
	 * an active type-22 or type-28 link, and shipped those in such a link. The prefix's style 16,
	 * 17 and 18 values follow. Structures without a prefix link are left out.
	 */
	public String allGroups() {
		gridRows=new GridRows();
		infoList=new ArrayList<GridInfo>();
		structureService.gridInfo(new StringBuilder(
				"select al1.parent_id as id,cv.value as name, ").append(
				"( select count(st.structure_id) ").append("from USE_Structure st,USE_ActionLog al2,USE_ColumnValue cv2 ").append("where al1.parent_id=st.parent_id and ").append("st.division_id=").append(getResearchId()).append(" and st.active=true and st.structure_id=al2.parent_id and ").append("al2.actiontype_id=4 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=15 and cv2.value='1' ").append(") as total,").append(
				"( select count(st.structure_id) ").append("from USE_Structure st where al1.parent_id=st.parent_id and st.structure_id not in ").append("(select al22.structure_id from USE_ActionLog al22 where al22.actiontype_id in (22,28) and al22.active=true)").append(") as remaining, ").append(
				"( select count(al22.structure_id) ").append("from USE_Structure st,USE_ActionLog al22 ").append("where al1.parent_id=st.parent_id and st.structure_id=al22.structure_id and al22.actiontype_id in (22,28) and al22.active=true ").append(") as shipped, ").append(
				"vv16.value as barcode,vv17.value as description,vv18.value as start ").append("from USE_Structure st,USE_StructureGroup sg,USE_ActionLog al1,USE_ColumnValue cv, ").append("USE_ActionLog alp,V_Value vv16,V_Value vv17,V_Value vv18 ").append("where st.division_id=").append(getResearchId()).append(" and st.structure_id=sg.structure_id and sg.structuregroupname_id=").append(structuregroup_id).append(" and ").append("sg.structure_id=al1.parent_id and al1.actiontype_id=2 and al1.active=true and al1.structure_id=cv.columnvalue_id and cv.columnstyle_id=1 ").append("and al1.parent_id=alp.structure_id and alp.actiontype_id=25 and alp.active=true and ").append("alp.parent_id=vv16.parent_id and vv16.columnstyle_id=16 and ").append("alp.parent_id=vv17.parent_id and vv17.columnstyle_id=17 and ").append("alp.parent_id=vv18.parent_id and vv18.columnstyle_id=18").toString(),infoList);
		gridRows.setRows(infoList);
		return SUCCESS;
	}

	/**
	 * Builds the grid definition for the samples of type type_id. Rows load from
	 * samplesReportImport in scrolled pages of 100, and the type's fields are followed by
	 * technician, date and shipped filters.
	 */
	public String samplesReport() {
		List<Column> columns=new ArrayList<Column>();
		structureService.getColumns(columns,type_id,false);
		jqGrid=new JqGrid();
		Grid grid=new Grid();
		grid.setScroll(1L);
		grid.setRowNum(100L);
		grid.setLoadonce(null);
		grid.setUrl(new StringBuilder("json/samplesReportImport?type_id=").append(type_id).toString());
		grid.setPager(style==0?"pbatchesReport":"pbatchesReportHistory");
		List<String> colNames=new ArrayList<String>();
		colNames.add("ID");
		colNames.add("Barcode");
		for(Column column:columns) {
			colNames.add(column.getName());
		}
		colNames.add("Technician");
		colNames.add("Date");
		colNames.add("Shipped");
		grid.setColNames(colNames);
		List<ColModel> colModel=new ArrayList<ColModel>();
		ColModel tmp=new ColModel("row_id");
		tmp.setKey(true);
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);
		tmp=new ColModel("value_add_16");
		tmp.setEditable(false);
		colModel.add(tmp);
		for(Column column:columns) {
			tmp=new ColModel(new StringBuilder("value_add_").append(column.getColumn_id()).toString());
			String edittype="text";
			switch (column.getView()) {
				case 1:edittype="text";break;
				case 3:edittype="textarea";break;
				case 4:edittype="checkbox";break;
				case 2:
				case 5:
					tmp.setStype("select");
					Searchoptions searchoptions=new Searchoptions(); 
					searchoptions.setDataUrl(new StringBuilder("sortStyleDefaults?style_id=").append(column.getColumn_id()).toString());
					tmp.setSearchoptions(searchoptions);
					edittype="select";
					Editoptions editoptions=new Editoptions();
					editoptions.setDataUrl(new StringBuilder("columnStyleDefaults?style_id=").append(column.getColumn_id()).toString());
					tmp.setEditoptions(editoptions);
					break;
				}
			tmp.setEdittype(edittype);
			Editrules editrules=new Editrules();
			switch (column.getType()) {
				case 2:editrules.setInteger(true);break;
				case 3:
					editrules.setDate(true);
					Editoptions editoptions=new Editoptions()	;
					editoptions.setDataInit("editoptionsDataInit");
					tmp.setEditoptions(editoptions);
					break;
				case 4:editrules.setNumber(true);break;
				case 6:editrules.setTime(true);break;
				}
			if (column.isRequired()) {
				Formoptions formoptions=new Formoptions();
				formoptions.setElmsuffix(" (*)");
				tmp.setFormoptions(formoptions);
				editrules.setRequired(true);
			}
			tmp.setEditrules(editrules);
			colModel.add(tmp);
		}
		tmp=new ColModel("technician");
		tmp.setEditable(false);
		tmp.setStype("select");
		Searchoptions searchoptions=new Searchoptions(); 
		searchoptions.setDataUrl("usersDivision");
		tmp.setSearchoptions(searchoptions);
		colModel.add(tmp);
		tmp=new ColModel("actiondate");
		tmp.setEditable(false);
		colModel.add(tmp);
		tmp=new ColModel("shipping");
		tmp.setEditable(false);
		tmp.setStype("select");
		searchoptions=new Searchoptions(); 
		// jqGrid's value:label list, where the empty value labelled All means no filter.
		searchoptions.setValue(":All;Yes:Yes;No:No");
		tmp.setSearchoptions(searchoptions);
		colModel.add(tmp);
		grid.setColModel(colModel);
		grid.setSortname("value_add_16");
		grid.setJsonReader(new JsonReader());
		grid.setEditurl("editRow");
		grid.setHeight(Constants.GridHeight);
		grid.setPgtext("");
		grid.setPgbuttons(false);
		grid.setWidth(978L);
		grid.setCaption(style==0?"Select Vial":"Vial History");
		jqGrid.setGrid(grid);
		return SUCCESS;
	}
	
	// Report parameters
	public Long location_id;
	/**
	 * Report filters read by searchReportImport; an empty string applies no filter, and each must
	 * be non-null there.
	 */
	public String shipped_id = "";
	public String startdate = "";
	public String enddate = "";
	public String removalstart;
	public String removalend;
	/**
	 * 0 means any user.
	 */
	public Long reportuser = 0L;
	public String barcodestart;
	public String barcodeend;
	public String samplesstart;
	public String samplesend;

	public String height = Constants.GridHeight;

	//import ---------------------------------------------------------------
	private void importSamplesTable(String pager, String url, List<?> data, boolean id)
	{
		List<Column> columns = new ArrayList<Column>();
		structureService.getColumns(columns, type_id, false);

		jqGrid = new JqGrid();

		Grid grid = new Grid();
		grid.setScroll(1L);
		// A row count this large shows every row at once.
		grid.setRowNum(1000000L);
		grid.setUrl(url);
		grid.setData(data);

		grid.setPager(pager);

		List<String> colNames = new ArrayList<String>();
		if (id) colNames.add("ID");
		colNames.add("RowColumn");
		colNames.add("Barcode");
		colNames.add(Constants.fwa_names_Cell_Line);

		for (Column column: columns)
			colNames.add(column.getName());
		grid.setColNames(colNames);

		List<ColModel> colModel = new ArrayList<ColModel>();

		ColModel tmp=null;

		if (id)
		{
			tmp = new ColModel("row_id");
			tmp.setKey(true);
			tmp.setEditable(false);
			tmp.setHidden(true);
			colModel.add(tmp);
		}

		tmp = new ColModel("rowcol");
		tmp.setEditable(false);
		colModel.add(tmp);

		tmp = new ColModel("value_add_16");
		tmp.setEditable(false);
		colModel.add(tmp);

		tmp = new ColModel("cell_line");
		tmp.setEditable(true);
		colModel.add(tmp);

		for (Column column: columns)
		{
			tmp = new ColModel("value_add_"+column.getColumn_id());
			tmp.setEditable(true);

			String edittype = "text";

			switch (column.getView())
			{
				case 1: edittype = "text"; break;
				case 2:
				{
					tmp.setStype("select");
					Searchoptions searchoptions = new Searchoptions();
					searchoptions.setDataUrl("sortStyleDefaults?style_id="+column.getColumn_id());
					tmp.setSearchoptions(searchoptions);

					edittype = "select";
					Editoptions editoptions = new Editoptions();
					editoptions.setDataUrl("columnStyleDefaults?style_id="+column.getColumn_id());
					tmp.setEditoptions(editoptions);
					break;
				}
				case 3: edittype = "textarea"; break;
				case 4: edittype = "checkbox"; break;
				case 5:
				{
					tmp.setStype("select");
					Searchoptions searchoptions = new Searchoptions();
					searchoptions.setDataUrl("sortStyleDefaults?style_id="+column.getColumn_id());
					tmp.setSearchoptions(searchoptions);

					edittype = "select";
					Editoptions editoptions = new Editoptions();
					editoptions.setDataUrl("columnStyleDefaults?style_id="+column.getColumn_id());
					tmp.setEditoptions(editoptions);
					break;
				}
			}
			tmp.setEdittype(edittype);

			Editrules editrules = new Editrules();
			switch (column.getType())
			{
				case 2:	editrules.setInteger(true);	break;
				case 3:
				{
					editrules.setDate(true);

					Editoptions editoptions = new Editoptions();
					editoptions.setDataInit("editoptionsDataInit");
					tmp.setEditoptions(editoptions);
					break;
				}
				case 4: editrules.setNumber(true);	break;
				case 6: editrules.setTime(true); break;
			}
			if (column.isRequired())
			{
				Formoptions formoptions = new Formoptions();
				formoptions.setElmsuffix(" (*)");
				tmp.setFormoptions(formoptions);

				editrules.setRequired(true);
			}
			tmp.setEditrules(editrules);

			colModel.add(tmp);
		}

		grid.setColModel(colModel);

		grid.setDatatype("local");
		grid.setJsonReader(new JsonReader());

		grid.setHeight(height);
		grid.setLoadonce(true);
		grid.setPgtext("");
		grid.setPgbuttons(false);
		jqGrid.setGrid(grid);
	}

	/**
	 * Grid definition for the sample import report, with an id column.
	 */
	public String importSamplesReport()
	{
		importSamplesTable(
				"pbatchTable",
				"json/importSamplesReportImport?type_id="+type_id,
				null,
				true);
		return SUCCESS;
	}

	/**
	 * Returns an empty page: page is echoed, total is 0/rows+1, that is 1, and records is 0.
	 */
	public String importSamplesReportImport()
	{
		tableRows = new TableRows();

		List<TableRow> table = new ArrayList<TableRow>();

		int records = 0;

		tableRows.setPage(page);
		tableRows.setTotal( (records/rows)+1);
		tableRows.setRows(table);
		tableRows.setRecords( records);

		return SUCCESS;
	}

	//search ---------------------------------------------------------------
	public String searchReport()
	{
		StringBuilder str = new StringBuilder();

		List<NameValue> search = new ArrayList<NameValue>();
		makeValues(search, "search_add_");

		if (search.size()>0)
		{
			Map<?, ?> parameters = ActionContext.getContext().getParameters();

			// pass the selected search values on to the report data URL
			for (NameValue nameValue: search)
			{
			    String[] values = (String[]) parameters.get("value_add_"+nameValue.getName_id());
				for (String value: values)
					str.append("&value_add_"+nameValue.getName_id()+"="+value);
			}
		}

		jqGrid = new JqGrid();

		Grid grid = new Grid();
		grid.setScroll(1L);
		grid.setRowNum(100L);
		grid.setLoadonce(null);
		grid.setUrl("json/searchReportImport?location_id="+location_id
				+ "&batch_id="+batch_id
				+ "&parent_id="+parent_id
				+ "&startdate="+startdate
				+ "&enddate="+enddate
				+ "&cellline="+cellline
				+ "&catalognumber="+catalognumber
				+ "&samplesstart="+samplesstart
				+ "&samplesend="+samplesend
				+ "&value="+value
				+ "&reportuser="+reportuser
				+ "&barcodestart="+barcodestart
				+ "&barcodeend="+barcodeend
				+ "&shipped_id="+shipped_id
				+ "&shippintype="+shippintype
				+ "&shippinreason="+shippinreason
				+ "&removalstart="+removalstart
				+ "&removalend="+removalend
				+ str);

		grid.setPager("pbatchesReport");

		List<String> colNames = new ArrayList<String>();
		colNames.add("content_id");
		colNames.add("Location");
		colNames.add("Box");
		colNames.add("Row");
		colNames.add("Column");
		colNames.add("Documents");
		colNames.add("Barcode");
		colNames.add(Constants.fwa_names_Cell_Line);
		colNames.add(Constants.fwa_names_Catalog_Number);
		colNames.add(Constants.fwa_names_Batch);
		colNames.add(Constants.fwa_names_ParentBatch);
		colNames.add(Constants.fwa_names_Sample_Type);
		colNames.add("Technician");
		colNames.add("Date");
		colNames.add("Shipped");

		grid.setColNames(colNames);

		List<ColModel> colModel = new ArrayList<ColModel>();

		ColModel tmp = new ColModel("content_id");
		tmp.setKey(true);
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);

		tmp = new ColModel("root_id");
		tmp.setEditable(false);
		tmp.setStype("select");
		Searchoptions searchoptions = new Searchoptions();
		searchoptions.setDataUrl("locationsId");
		tmp.setSearchoptions(searchoptions);
		colModel.add(tmp);

		tmp = new ColModel("plate_id");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("row");
		tmp.setEditable(false);
		tmp.setSearch(false);
		tmp.setAlign("center");
		tmp.setEditable(false);
		tmp.setWidth(25L);
		colModel.add(tmp);

		tmp = new ColModel("col");
		tmp.setSorttype("int");
		tmp.setEditable(false);
		tmp.setSearch(false);
		tmp.setAlign("center");
		tmp.setWidth(25L);
		colModel.add(tmp);

		tmp = new ColModel("documents");
		tmp.setEditable(false);
		tmp.setSearch(false);
		tmp.setAlign("center");
		tmp.setWidth(50L);
		colModel.add(tmp);

		tmp = new ColModel("barcode");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("cellline");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("catalognumber");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("batch");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("pbatch");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("content");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("technician");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("actiondate");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("shipped_id");
		tmp.setEditable(false);
		tmp.setSearch(false);
		tmp.setAlign("center");
		tmp.setWidth(100L);
		colModel.add(tmp);

		grid.setColModel(colModel);

		grid.setSortname("content_id");
		grid.setJsonReader(new JsonReader());

		grid.setHeight(Constants.GridHeight);

		grid.setPgtext("");
		grid.setPgbuttons(false);

		grid.setWidth(978L);
		grid.setCaption("Select Row");

		jqGrid.setGrid(grid);

		return SUCCESS;
	}
	public Long root_id;

	public SearchQuery searchQuery;
			

	/**
	 * Builds one page of V_Reports rows for this division. Each non-empty filter adds a condition
	 * to str. Text filters become like ?, with the value wrapped in % and lowercased unless
	 * Constants.CASE_SENSITIVE is set. The same placeholders are bound in the same order for the
	 * page query and for the count query, so a new filter must be added in all three places in
	 * matching order.
	 */
	public String searchReportImport(){
		tableRows = new TableRows();
		List<TableRow> table = new ArrayList<TableRow>();
		
		Map<Long, String> names = new HashMap<Long, String>();
		Map<Long, String> roots = new HashMap<Long, String>();
				
		long from = (page - 1) * rows;
		
		StringBuilder str = new StringBuilder();
		
		// location_id takes precedence over root_id; 0 means no location filter.
		if (!location_id.equals(0L)){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(new StringBuilder(" root_id=").append(location_id).toString());
		} else if (root_id != null){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(new StringBuilder(" root_id=").append(root_id).toString());
		}
		if (!batch_id.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			// For example, "AB" with CASE_SENSITIVE false gives lower(batch) like ?, bound to
			// "%ab%".
			str.append(new StringBuilder(Constants.CASE_SENSITIVE?" batch":" lower(batch)").append(" like ?").toString());
		}
		if (!parent_id.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(new StringBuilder(Constants.CASE_SENSITIVE?" pbatch":" lower(pbatch)").append(" like ?").toString());
		}
		if (!cellline.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(new StringBuilder(Constants.CASE_SENSITIVE?" cellline":" lower(cellline)").append(" like ?").toString());
		}
		// Both dates give a between; only one gives >= or <=.
		if (!startdate.equals("") && !enddate.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(" actiondate between ? and ?");
		} else if (!startdate.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(" actiondate >= ?");
		} else if (!enddate.equals("")) {
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(" actiondate <= ?");
		}
		if (!catalognumber.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(new StringBuilder(Constants.CASE_SENSITIVE?" catalognumber":" lower(catalognumber)").append(" like ?").toString());
		}
		if (!value.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(new StringBuilder(" content_id in ( select parent_id from V_Value where ").append(Constants.CASE_SENSITIVE?"value":"lower(value)").append(" like ?)").toString());
		}
		
		if (!reportuser.equals(0L)){
			if (str.length() != 0){
				str.append(" and");
			}
			// The user filter is written into the SQL text and takes no placeholder.
			str.append(new StringBuilder(" user_id=").append(reportuser).toString());
		}
		
		if (!barcodestart.equals("") && !barcodeend.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(" barcode between ? and ?");
		} else if (!barcodestart.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(" barcode >= ?");
		} else if (!barcodeend.equals("")) {
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(" barcode <= ?");
		}
		
		// Any non-empty shipped_id keeps only unshipped rows.
		if (!shipped_id.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(" shipped_id is null");
		}
		// Type 1 selects "In-House" shippings and any other non-zero type "Shipping"; a non-zero
		// reason narrows them further.
		if (!shippintype.equals(0L)){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(new StringBuilder(" shipped_id in ( select shipping_id from FWA_Shipping sh where removal='").append((shippintype==1)?"In-House":"Shipping").append("'").toString());
			if (!shippinreason.equals(0L)){
				str.append(new StringBuilder(" and reason_id=").append(shippinreason).toString());
			}
			str.append(")");
			
		}
		// Removal dates filter on the cdate of the sample's shipping.
		if (!removalstart.equals("") || !removalend.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(" shipped_id in ( select shipping_id from FWA_Shipping sh where ");
			if (!removalstart.equals("") && !removalend.equals("")){
				str.append(" cdate between ? and ?");
			} else if (!removalstart.equals("")){
				str.append(" cdate >= ?");
			} else if (!removalend.equals("")) {
				str.append(" cdate <= ?");
			}
			str.append(")");
		}
		
		List<NameValue> search = new ArrayList<NameValue>();
		// Each field value adds two placeholders: its column style id and its like pattern.
		makeValuesAll(search, "value_add_");
		
		for (NameValue nameValue : search) {		
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(new StringBuilder(" content_id in ( select parent_id from V_Value where columnstyle_id=? and ").append(Constants.CASE_SENSITIVE?"value":"lower(value)").append(" like ?)").toString());
		}
		ResultSet rs = null;		
		try {
			// An order by is added only when sidx is set, and the limit and offset give the page.
			PreparedStatement statement = ((HibernateEntityManager)structureService.getEntityManager()).getSession().connection().prepareStatement(new StringBuilder("select * from V_Reports where division_id=").append(getResearchId()).append((str.length()==0)?"":new StringBuilder(" and ").append(str).toString()).append((sidx.equals(""))?"":new StringBuilder(" order by ").append(Util.formatOrder(sidx)).append(" ").append(Util.formatOrderDir(sord)).toString()).append(" limit ").append(rows).append(" offset ").append(from).toString());
			int stt = 1;
			if (!batch_id.equals("")){
				statement.setString(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?batch_id:batch_id.toLowerCase()).append("%").toString());	
			}
			if (!parent_id.equals("")){
				statement.setString(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?parent_id:parent_id.toLowerCase()).append("%").toString());
			}
			if (!cellline.equals("")){
				statement.setString(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?cellline:cellline.toLowerCase()).append("%").toString());
			}
			if (!startdate.equals("") && !enddate.equals("")){
				statement.setString(stt++, startdate);
				statement.setString(stt++, enddate);
			} else if (!startdate.equals("")){
				statement.setString(stt++, startdate);
			} else if (!enddate.equals("")) {
				statement.setString(stt++, enddate);
			}
			if (!catalognumber.equals("")){
				statement.setString(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?catalognumber:catalognumber.toLowerCase()).append("%").toString());
			}
			if (!value.equals("")){
				statement.setString(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?value:value.toLowerCase()).append("%").toString());
			}			
			if (!barcodestart.equals("") && !barcodeend.equals("")){
				statement.setString(stt++, barcodestart);
				statement.setString(stt++, barcodeend);
			} else if (!barcodestart.equals("")){
				statement.setString(stt++, barcodestart);
			} else if (!barcodeend.equals("")) {
				statement.setString(stt++, barcodeend);
			}	
			if (!removalstart.equals("") && !removalend.equals("")){
				statement.setString(stt++, removalstart);
				statement.setString(stt++, removalend);
			} else if (!removalstart.equals("")){
				statement.setString(stt++, removalstart);
			} else if (!removalend.equals("")) {
				statement.setString(stt++, removalend);
			}
			for (NameValue nameValue : search) {
				statement.setLong(stt++, nameValue.getName_id());
				statement.setString(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?nameValue.getValue():nameValue.getValue().toLowerCase()).append("%").toString());
			}
			rs = statement.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
			// As in editType, the failure is kept in message and no grid is sent.
			message = e.getMessage();
			return null;
		}		
		if (rs == null) {
			return SUCCESS;
		}
		try {
			TableRow tableRow = null;
			List<Select> nv = null;
			while (rs.next()){
				tableRow = new TableRow();
				nv = new ArrayList<Select>();
				tableRow.setRow(nv);
				table.add(tableRow);
				nv.add(new Select("content_id", rs.getString("content_id")));
				String shipped_id = rs.getString("shipped_id");
				// Unshipped rows show their location; shipped ones get empty location cells.
				if (shipped_id == null){
					String path = "";
					Long plate_id = rs.getLong("plate_id");
					if (plate_id != null){
						path = names.get(plate_id);
						if (path == null){
							path = structureService.containerPath(plate_id);
							names.put(plate_id, path);
							roots.put(plate_id, structureService.rootName());
						}
					}
					
					nv.add(new Select("root_id", roots.get(plate_id)));
					nv.add(new Select("plate_id", path));
					nv.add(new Select("row", (path.equals(""))?"":Character.toString(Constants.ROW.charAt(rs.getInt("row")))));
					nv.add(new Select("col", (path.equals(""))?"":String.valueOf(rs.getInt("col") + 1)));
				} else {
					nv.add(new Select("root_id", ""));
					nv.add(new Select("plate_id", ""));
					nv.add(new Select("row", ""));
					nv.add(new Select("col", ""));
				}
				nv.add(new Select("documents", rs.getString("documents")));
				nv.add(new Select("barcode", rs.getString("barcode")));
				nv.add(new Select("cellline", rs.getString("cellline")));
				nv.add(new Select("catalognumber", rs.getString("catalognumber")));
				nv.add(new Select("batch", rs.getString("batch")));
				nv.add(new Select("pbatch", rs.getString("pbatch")));
				nv.add(new Select("content", rs.getString("content")));
				nv.add(new Select("technician", rs.getString("technician")));
				nv.add(new Select("actiondate", rs.getString("actiondate")));
				
				nv.add(new Select("shipped_id", (shipped_id==null)?Constants.No:Constants.Yes));
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = e.getMessage();
			return null;
		} finally {
			// Closing the statement closes its result set as well.
			try { rs.getStatement().close(); } catch (Exception e) { e.printStackTrace(); }
		}				
		// Same filter without paging, to get the total number of matches.
		Query query = structureService.getEntityManager().createNativeQuery(new StringBuilder("select count(content_id) from V_Reports where division_id=").append(getResearchId()).append((str.length()==0)?"":new StringBuilder(" and ").append(str).toString()).toString());
		int stt = 1;

		if (!batch_id.equals("")){
			query.setParameter(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?batch_id:batch_id.toLowerCase()).append("%").toString());	
		}
		if (!parent_id.equals("")){
			query.setParameter(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?parent_id:parent_id.toLowerCase()).append("%").toString());
		}
		if (!cellline.equals("")){
			query.setParameter(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?cellline:cellline.toLowerCase()).append("%").toString());
		}
		if (!startdate.equals("") && !enddate.equals("")){
			query.setParameter(stt++, startdate);
			query.setParameter(stt++, enddate);
		} else if (!startdate.equals("")){
			query.setParameter(stt++, startdate);
		} else if (!enddate.equals("")) {
			query.setParameter(stt++, enddate);
		}
		if (!catalognumber.equals("")){
			query.setParameter(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?catalognumber:catalognumber.toLowerCase()).append("%").toString());
		}
		if (!value.equals("")){
			query.setParameter(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?value:value.toLowerCase()).append("%").toString());
		}
		if (!barcodestart.equals("") && !barcodeend.equals("")){
			query.setParameter(stt++, barcodestart);
			query.setParameter(stt++, barcodeend);
		} else if (!barcodestart.equals("")){
			query.setParameter(stt++, barcodestart);
		} else if (!barcodeend.equals("")) {
			query.setParameter(stt++, barcodeend);
		}
		if (!removalstart.equals("") && !removalend.equals("")){
			query.setParameter(stt++, removalstart);
			query.setParameter(stt++, removalend);
		} else if (!removalstart.equals("")){
			query.setParameter(stt++, removalstart);
		} else if (!removalend.equals("")) {
			query.setParameter(stt++, removalend);
		}
		for (NameValue nameValue : search) {
			query.setParameter(stt++, nameValue.getName_id());
			query.setParameter(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?nameValue.getValue():nameValue.getValue().toLowerCase()).append("%").toString());
		}
		long records = ((BigInteger)query.getSingleResult()).longValue();		
		
		// samplesstart and samplesend bound the total number of matches, not a row range: when the
		// total falls outside them, the page is emptied and records set to 0. For example, a start
		// of 10 with 7 matches gives an empty result.
		if (!samplesstart.equals("") && !samplesend.equals("")){
			if (records < Long.valueOf(samplesstart) || records > Long.valueOf(samplesend)){
				records = 0L;
				table = new ArrayList<TableRow>();				
			}
		} else if (!samplesstart.equals("")){
			if (records < Long.valueOf(samplesstart)){
				records = 0L;
				table = new ArrayList<TableRow>();				
			}
		} else if (!samplesend.equals("")){
			if (records > Long.valueOf(samplesend)){
				records = 0L;
				table = new ArrayList<TableRow>();				
			}
		}		
		tableRows.setPage(page);
		// total is records/rows+1, so 40 records at 20 rows give 3.
		tableRows.setTotal((records/rows)+1);
		tableRows.setRows(table);
		tableRows.setRecords(records);
		
		return SUCCESS;
		
	}
	
	public String reportImport(){	
		
		// Page 1 and a very large page size make the export cover every match.
		page = 1L;
		rows = 1000000L;
		
		// A failed search is not exported as an empty report.
		if (searchReportImport() == null) return null;
		
		return SUCCESS;
	}
	
	public String quickInventory(){
		structure_id = getResearchId();
		return SUCCESS;
	}
	
	/**
	 * Saves the current filters under name, shortened by Util.setStringLength; checked field
	 * values are saved only when a type is chosen.
	 */
	public String saveSearchQuery(){
		
		uploadInfo = new UploadInfo();
		
		SearchQuery searchQuery = new SearchQuery();
		
		name = Util.setStringLength(name, Constants.BASIC_VARCHAR_LONG_LENGTH);
		searchQuery.setName(name);		
		searchQuery.setLocation_id(location_id);
		searchQuery.setBatch_id(batch_id);
		searchQuery.setCellline(cellline);
		searchQuery.setStartdate(startdate);
		searchQuery.setEnddate(enddate);
		searchQuery.setCatalognumber(catalognumber);
		searchQuery.setValue(value);
		searchQuery.setReportuser(reportuser);
		searchQuery.setBarcodestart(barcodestart);
		searchQuery.setBarcodeend(barcodeend);
		searchQuery.setShipped_id(shipped_id);
		searchQuery.setShippintype(shippintype );
		searchQuery.setShippinreason(shippinreason);
		searchQuery.setSamplesstart(samplesstart);
		searchQuery.setSamplesend(samplesend);
		searchQuery.setRemovalstart(removalstart);
		searchQuery.setRemovalend(removalend);
		searchQuery.setType_id(type_id);
		searchQuery.setDivision_id(getResearchId());
		
		List<NameValue> values = new ArrayList<NameValue>();
		
		if (!type_id.equals(0L)){
			checkedValues(values);
		}		
		
		try {
			structureService.saveSearchQuery(searchQuery, values, getUser(), uploadInfo);
		} catch (RuntimeException e) {
			if (uploadInfo.getCode().equals("")){
				uploadInfo.setCode(e.getMessage());
			}
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		
		return SUCCESS;
	}
	
	public String supressSearchQuery(){
		uploadInfo = new UploadInfo();
				
		// structure_id carries the search query id here.
		SearchQuery searchQuery = structureService.getEntityManager().find(SearchQuery.class, structure_id);
		if (searchQuery != null){
			try {
				structureService.supressSearchQuery(searchQuery,getUser().getUser_id());
			} catch (Exception e) {
				uploadInfo.setCode(e.getMessage());
			}
		}
		
		return SUCCESS;
	}
	
	/**
	 * Open search queries of this user in this division, sorted by the grid's column.
	 */
	public String searchManager(){
		
		gridRows = new GridRows();		
		infoList = new ArrayList<GridInfo>();		
		structureService.gridInfo(new StringBuilder("select sq.searchquery_id,sq.name,sq.batch_id,sq.cellline,sq.catalognumber,sq.type_id,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate from USE_SearchQuery sq,USE_Action an where sq.division_id=").append(getResearchId()).append(" and sq.action_off_id is null and sq.action_id=an.action_id and an.user_id=").append(getUser().getUser_id()).append(" ").append("order by ").append(Util.formatOrder(sidx)).append(" ").append(Util.formatOrderDir(sord)).toString(), infoList);
		gridRows.setRows(infoList);
		
		return SUCCESS;
	}
	
	/**
	 * Loads saved query structure_id with its values, and sets its id, division and action to null
	 * before returning it.
	 */
	public String savedSearchQuery(){
		
		searchQuery = structureService.getEntityManager().find(SearchQuery.class, structure_id);
		
		List<SearchValue> searchValues = structureService.get(new StringBuilder("from SearchValue where structure_id=").append(structure_id).toString());
		
		searchQuery.setSearchValues(searchValues);
		
		searchQuery.setSearchquery_id(null);
		searchQuery.setDivision_id(null);
		searchQuery.setAction_id(null);
		
		return SUCCESS;
	}
		
	/**
	 * Lists up to limit boxes this user visited in this division (type 2), each with visit id, box
	 * id, root name, path and visit time. The path is cached per box, and rootName is read right
	 * after each row's path lookup.
	 */
	public String selectVisitedBox(int limit){
		
		infoList = new ArrayList<GridInfo>();		
		ResultSet rs = structureService.query(new StringBuilder("select uservisited_id,structure_id,to_char(cdate,'YYYY-MM-DD HH24:MI') as actiondate from USE_UserVisited where division_id=").append(getResearchId()).append(" and user_id=").append(getUser().getUser_id()).append(" and type_id=2 ").append("order by ").append(Util.formatOrder(sidx)).append(" ").append(Util.formatOrderDir(sord)).append(" limit ").append(limit).toString());
		if (rs == null){
			return SUCCESS;
		}
		try {
			GridInfo gridInfo = null;
			Long structure_id = null;
			String path = null;
			Map<Long, String> names = new TreeMap<Long, String>();
			while (rs.next()){
				structure_id = rs.getLong("structure_id");
				path = names.get(structure_id);
				if (path == null){
					path = structureService.containerPath(structure_id);
					names.put(structure_id, path);
				}
				gridInfo = new GridInfo();
				gridInfo.setCell(new ArrayList<String>());
				infoList.add(gridInfo);
				gridInfo(rs, gridInfo, "uservisited_id");
				gridInfo(rs, gridInfo, "structure_id");
				gridInfo.getCell().add(structureService.rootName());
				gridInfo.getCell().add(path);
				gridInfo(rs, gridInfo, "actiondate");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return SUCCESS;
	}
	
	/**
	 * Last 12 visited boxes.
	 */
	public String selectVisitedBox(){
		
		selectVisitedBox(12);
		
		return SUCCESS;
	}
	
	/**
	 * Last 40 visited boxes as a single-page grid.
	 */
	public String lastVisitedBox(){
		
		gridRows = new GridRows();		
		
		selectVisitedBox(40);
		
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		
		return SUCCESS;
	}
	
	/**
	 * All V_Reports rows in box box_id, with the path computed once per plate.
	 */
	public String listView(){
		
		gridRows = new GridRows();		
		infoList = new ArrayList<GridInfo>();		
		ResultSet rs = structureService.query(new StringBuilder("select rt.* from V_Reports rt where rt.plate_id=").append(box_id).append(" ").append("order by ").append(Util.formatOrder(sidx)).append(" ").append(Util.formatOrderDir(sord)).toString());
		if (rs == null){
			return SUCCESS;
		}
		try {
			GridInfo gridInfo = null;
			String path = null;
			Map<Long, String> names = new TreeMap<Long, String>();
			while (rs.next()){
				gridInfo = new GridInfo();
				gridInfo.setCell(new ArrayList<String>());
				infoList.add(gridInfo);
				gridInfo(rs, gridInfo, "content_id");
				gridInfo(rs, gridInfo, "vial_id");
				
				path = "";
				Long plate_id = rs.getLong("plate_id");
				if (plate_id != null){
					path = names.get(plate_id);
					if (path == null){
						path = structureService.containerPath(plate_id);
						names.put(plate_id, path);
					}
				}
				
				gridInfo.getCell().add(path);
				gridInfo.getCell().add((path.equals(""))?"":Character.toString(Constants.ROW.charAt(rs.getInt("row"))));
				gridInfo.getCell().add((path.equals(""))?"":String.valueOf(rs.getInt("col") + 1));
				gridInfo(rs, gridInfo, "documents");
				gridInfo(rs, gridInfo, "barcode");
				gridInfo(rs, gridInfo, "cellline");
				gridInfo(rs, gridInfo, "catalognumber");
				gridInfo(rs, gridInfo, "batch");
				gridInfo(rs, gridInfo, "pbatch");
				gridInfo(rs, gridInfo, "content");
				gridInfo(rs, gridInfo, "technician");
				gridInfo(rs, gridInfo, "actiondate");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		
		return SUCCESS;
	}

    // statistics
    public String technician;

    // site statistics
    public String siteStatType;

    // box report
    private void boxReport(Map<Long, Map<String, Map<String, Long>>> report) {
        // For each box, builds a header row (Technician, each sample type, Total), one row per
        // technician with counts or blanks, and a Total row. Types and users come sorted through
        // TreeMaps. For example, users a (x=2) and b (x=1, y=4) give a: 2, blank, 2; b: 1, 4, 5;
        // Total: 3, 4, 7.
        for (Map.Entry<Long, Map<String, Map<String, Long>>> entry : report.entrySet()) {
            Map<String, Long> types = new TreeMap<String, Long>();
            for (Map.Entry<String, Map<String, Long>> user : entry.getValue().entrySet()) {
                for (Map.Entry<String, Long> type : user.getValue().entrySet()) {
                    String name = type.getKey();
                    Long samples = types.get(name);
                    if (samples == null)
                        types.put(name, type.getValue());
                    else
                        types.put(name, samples + type.getValue());
                }
            }
            GridInfo gridInfo = new GridInfo();
            gridInfo.setCell(new ArrayList<String>());
            gridInfo.getCell().add("Technician");
            for (Map.Entry<String, Long> type : types.entrySet())
                gridInfo.getCell().add(type.getKey());
            gridInfo.getCell().add("Total");
            infoList.add(gridInfo);
            for (Map.Entry<String, Map<String, Long>> user : entry.getValue().entrySet()) {
                long total = 0;
                gridInfo = new GridInfo();
                gridInfo.setCell(new ArrayList<String>());
                gridInfo.getCell().add(user.getKey());
                for (Map.Entry<String, Long> type : types.entrySet()) {
                    Long samples = user.getValue().get(type.getKey());
                    if (samples == null)
                        gridInfo.getCell().add("");
                    else {
                        gridInfo.getCell().add(String.valueOf(samples));
                        total += samples;
                    }
                }
                gridInfo.getCell().add(String.valueOf(total));
                infoList.add(gridInfo);
            }
            long total = 0;
            gridInfo = new GridInfo();
            gridInfo.setCell(new ArrayList<String>());
            gridInfo.getCell().add("Total");
            for (Map.Entry<String, Long> type : types.entrySet()) {
                gridInfo.getCell().add(String.valueOf(type.getValue()));
                total += type.getValue();
            }
            gridInfo.getCell().add(String.valueOf(total));
            infoList.add(gridInfo);
        }
    }

    /**
     * Groups the query rows by id, then screen name, then type name, keeping each triple's sample
     * count; a repeated triple keeps the last count.
     */
    private void boxReport(String query) {
        infoList = new ArrayList<GridInfo>();
        ResultSet rs = structureService.query(query);
        if (rs == null)
            return;
        Map<Long, Map<String, Map<String, Long>>> report = new HashMap<Long, Map<String, Map<String, Long>>>();
        try {
            while (rs.next()) {
                Long id = rs.getLong("id");
                Map<String, Map<String, Long>> all_users = report.get(id);
                if (all_users == null) {
                    all_users = new TreeMap<String, Map<String, Long>>();
                    report.put(id, all_users);
                }
                String screenname = rs.getString("screenname");
                Map<String, Long> all_types = all_users.get(screenname);
                if (all_types == null) {
                    all_types = new TreeMap<String, Long>();
                    all_users.put(screenname, all_types);
                }
                all_types.put(rs.getString("type"), rs.getLong("samples"));
            }
            boxReport(report);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts, per technician who created them and per sample type, the group-12 samples held in
     * vials of box id; id must be numeric.
     */
    public String boxReport() {
        StringBuilder query = new StringBuilder();
        query.append("select al8.parent_id as id,us.screenname,cv2.value as type, count(st.structure_id) as samples from USE_Structure st, USE_ActionLog al8, USE_ActionLog al9, USE_StructureGroup sg,");
        query.append("USE_Action an,USE_User us, USE_ActionLog al2,USE_ColumnValue cv2 where al8.parent_id=");
        query.append(Long.valueOf(id));
        query.append(" and al8.actiontype_id=8 and al8.active=true and ");
        query.append("al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true and ");
        query.append("st.structure_id=al9.structure_id and st.parent_id=sg.structure_id and sg.structuregroupname_id=12 and ");
        query.append("st.action_id=an.action_id and an.user_id=us.user_id and ");
        query.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ");
        query.append("group by al8.parent_id,us.screenname,cv2.value");
        boxReport(query.toString());
        return SUCCESS;
    }

    // site report
    private void siteReport(Map<Long, String> names, Map<Long, Map<String, Map<String, Long>>> report) {
        // Same layout as the box report, preceded for each division by a title row with its name
        // and its column count, which is the type count plus 2.
        for (Map.Entry<Long, Map<String, Map<String, Long>>> entry : report.entrySet()) {
            Map<String, Long> types = new TreeMap<String, Long>();
            for (Map.Entry<String, Map<String, Long>> user : entry.getValue().entrySet()) {
                for (Map.Entry<String, Long> type : user.getValue().entrySet()) {
                    String name = type.getKey();
                    Long samples = types.get(name);
                    if (samples == null)
                        types.put(name, type.getValue());
                    else
                        types.put(name, samples + type.getValue());
                }
            }
            GridInfo gridInfo = new GridInfo();
            gridInfo.setCell(new ArrayList<String>());
            gridInfo.getCell().add(names.get(entry.getKey()));
            gridInfo.getCell().add(String.valueOf(types.size() + 2));
            infoList.add(gridInfo);
            gridInfo = new GridInfo();
            gridInfo.setCell(new ArrayList<String>());
            gridInfo.getCell().add("Technician");
            for (Map.Entry<String, Long> type : types.entrySet())
                gridInfo.getCell().add(type.getKey());
            gridInfo.getCell().add("Total");
            infoList.add(gridInfo);
            for (Map.Entry<String, Map<String, Long>> user : entry.getValue().entrySet()) {
                long total = 0;
                gridInfo = new GridInfo();
                gridInfo.setCell(new ArrayList<String>());
                gridInfo.getCell().add(user.getKey());
                for (Map.Entry<String, Long> type : types.entrySet()) {
                    Long samples = user.getValue().get(type.getKey());
                    if (samples == null)
                        gridInfo.getCell().add("");
                    else {
                        gridInfo.getCell().add(String.valueOf(samples));
                        total += samples;
                    }
                }
                gridInfo.getCell().add(String.valueOf(total));
                infoList.add(gridInfo);
            }
            long total = 0;
            gridInfo = new GridInfo();
            gridInfo.setCell(new ArrayList<String>());
            gridInfo.getCell().add("Total");
            for (Map.Entry<String, Long> type : types.entrySet()) {
                gridInfo.getCell().add(String.valueOf(type.getValue()));
                total += type.getValue();
            }
            gridInfo.getCell().add(String.valueOf(total));
            infoList.add(gridInfo);
        }
    }

    private void siteReport(String query) {
        infoList = new ArrayList<GridInfo>();
        ResultSet rs = structureService.query(query);
        if (rs == null)
            return;
        Map<Long, String> names = new HashMap<Long, String>();
        Map<Long, Map<String, Map<String, Long>>> report = new HashMap<Long, Map<String, Map<String, Long>>>();
        try {
            while (rs.next()) {
                Long id = rs.getLong("id");
                Map<String, Map<String, Long>> all_users = report.get(id);
                if (all_users == null) {
                    all_users = new TreeMap<String, Map<String, Long>>();
                    report.put(id, all_users);
                    names.put(id, rs.getString("name"));
                }
                String screenname = rs.getString("screenname");
                Map<String, Long> all_types = all_users.get(screenname);
                if (all_types == null) {
                    all_types = new TreeMap<String, Long>();
                    all_users.put(screenname, all_types);
                }
                all_types.put(rs.getString("type"), rs.getLong("samples"));
            }
            siteReport(names, report);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "all" counts every sample, "inBox" only samples held in a vial, and "inHouse" and "shipping"
     * only samples in a shipment whose reason has type 1 or 2. Any other value uses reason type 0.
     * In the shipment variants the technician is the shipment's creator.
     */
    public String siteReport() {
        StringBuilder query = new StringBuilder();
        if (siteStatType.equals("all")) {
            query.append("select st.division_id as id,dv.name as name,us.screenname,cv2.value as type, count(st.structure_id) as samples from USE_Structure st,USE_StructureGroup sg,USE_Division dv, USE_Action an,USE_User us, USE_ActionLog al2,USE_ColumnValue cv2");
            query.append(" where st.division_id ");
            query.append(this.inDivision());
            query.append(" and ");
            query.append("st.parent_id=sg.structure_id and sg.structuregroupname_id=12 and dv.division_id=st.division_id and ");
            query.append("st.action_id=an.action_id and an.user_id=us.user_id and ");
            query.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ");
            query.append("group by st.division_id,dv.name,us.screenname,cv2.value");
        } else if (siteStatType.equals("inBox")) {
            query.append("select st.division_id as id,dv.name as name,us.screenname,cv2.value as type, count(st.structure_id) as samples from USE_Structure st,USE_StructureGroup sg,USE_Division dv, USE_ActionLog al9,USE_Action an,USE_User us, USE_ActionLog al2,USE_ColumnValue cv2");
            query.append(" where st.division_id ");
            query.append(this.inDivision());
            query.append(" and ");
            query.append("st.parent_id=sg.structure_id and sg.structuregroupname_id=12 and dv.division_id=st.division_id and ");
            query.append("st.structure_id=al9.structure_id and al9.actiontype_id=9 and al9.active=true and ");
            query.append("st.action_id=an.action_id and an.user_id=us.user_id and ");
            query.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ");
            query.append("group by st.division_id,dv.name,us.screenname,cv2.value");
        } else {
            int type_id = 0;
            if (siteStatType.equals("inHouse"))
                type_id = 1;
            else if (siteStatType.equals("shipping"))
                type_id = 2;
            query.append("select st.division_id as id,dv.name as name,us.screenname,cv2.value as type, count(st.structure_id) as samples from USE_Structure st,USE_StructureGroup sg,USE_Division dv, ");
            query.append("FWA_Shipping sh,FWA_Reason re,USE_ActionLog al22, USE_Action an,USE_User us, USE_ActionLog al2,USE_ColumnValue cv2");
            query.append(" where st.division_id ");
            query.append(this.inDivision());
            query.append(" and ");
            query.append("st.parent_id=sg.structure_id and sg.structuregroupname_id=12 and dv.division_id=st.division_id and ");
            query.append("st.structure_id=al22.structure_id and al22.actiontype_id=22 and ");
            query.append("al22.parent_id=sh.shipping_id and sh.reason_id=re.reason_id and re.type_id=");
            query.append(type_id);
            query.append(" and ");
            query.append("sh.action_id=an.action_id and an.user_id=us.user_id and ");
            query.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ");
            query.append("group by st.division_id,dv.name,us.screenname,cv2.value");
        }
        siteReport(query.toString());
        return SUCCESS;
    }

    // last visited vials
    public String lastVisitedVial() {
        gridRows = new GridRows();
        infoList = new ArrayList<GridInfo>();
        // The visited vials are joined to V_Reports, ordered by the grid's column, limited to 40.
        ResultSet rs = structureService.query("select rt.* from USE_UserVisited uv,V_Reports rt where uv.division_id=" + getResearchId() + " and uv.user_id=" + getUser().getUser_id() + " and uv.type_id=3 and " +
                "uv.structure_id=rt.vial_id " +
                "order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord) + " limit 40");
        if (rs == null)
            return SUCCESS;
        try {
            GridInfo gridInfo = null;
            Map<Long, String> names = new TreeMap<Long, String>();
            Map<Long, String> roots = new TreeMap<Long, String>();
            while (rs.next()) {
                gridInfo = new GridInfo();
                gridInfo.setCell(new ArrayList<String>());
                infoList.add(gridInfo);
                gridInfo(rs, gridInfo, "content_id");
                String shipped_id = rs.getString("shipped_id");
                if (shipped_id == null) {
                    String path = "";
                    Long plate_id = rs.getLong("plate_id");
                    if (plate_id != null) {
                        path = names.get(plate_id);
                        if (path == null) {
                            path = structureService.containerPath(plate_id);
                            names.put(plate_id, path);
                            roots.put(plate_id, structureService.rootName());
                        }
                    }
                    gridInfo.getCell().add(roots.get(plate_id));
                    gridInfo.getCell().add(path);
                    gridInfo.getCell().add(path.equals("") ? "" : Character.toString(Constants.ROW.charAt(rs.getInt("row"))));
                    gridInfo.getCell().add(path.equals("") ? "" : String.valueOf(rs.getInt("col") + 1));
                } else {
                    gridInfo.getCell().add("");
                    gridInfo.getCell().add("");
                    gridInfo.getCell().add("");
                    gridInfo.getCell().add("");
                }
                gridInfo(rs, gridInfo, "documents");
                gridInfo(rs, gridInfo, "barcode");
                gridInfo(rs, gridInfo, "cellline");
                gridInfo(rs, gridInfo, "catalognumber");
                gridInfo(rs, gridInfo, "batch");
                gridInfo(rs, gridInfo, "pbatch");
                gridInfo(rs, gridInfo, "content");
                gridInfo(rs, gridInfo, "technician");
                gridInfo(rs, gridInfo, "actiondate");
                gridInfo.getCell().add(shipped_id == null ? Constants.No : Constants.Yes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        gridRows.setPage(1L);
        gridRows.setTotal(1L);
        gridRows.setRows(infoList);
        gridRows.setRecords(infoList.size());
        return SUCCESS;
    }

    /* SAMPLES SUMMARY REPORT */
    private String samplesReportFrom(long type_id, List<NameValue> valuesAdd) {
        // Builds the shared from and where part for samplesReportImport: every active value of
        // every sample of type type_id, limited by a subquery to the samples that pass the
        // filters. Each value_add_ filter adds its own numbered aliases al<i>, cv<i>, cs<i>, so
        // the filters combine with and.
        StringBuilder sql = new StringBuilder();
        sql.append("from USE_Structure st left join USE_ActionLog al22 on st.structure_id=al22.structure_id and al22.actiontype_id in (22,28) and al22.active=true, ");
        sql.append("USE_ActionLog al1,USE_ColumnValue cv1,USE_ColumnStyle cs1,USE_Action an,USE_User us ");
        sql.append("where st.parent_id=" + type_id + " and ");
        sql.append("st.structure_id=al1.parent_id and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and ");
        sql.append("cv1.columnstyle_id=cs1.columnstyle_id and cs1.active=true and ");
        sql.append("st.action_id=an.action_id and an.user_id=us.user_id and ");
        sql.append("st.structure_id in ");
        sql.append("(select distinct st.structure_id from USE_Structure st ");
        if (!shipping.equals("")) {
            if (shipping.equals(Constants.Yes))
                sql.append(",USE_ActionLog al22 ");
            else if (shipping.equals(Constants.No))
                ;
        }
        if (technician != null)
            sql.append(",USE_Action an,USE_User us ");
        if (actiondate != null && technician == null)
            sql.append(",USE_Action an ");
        for (int i = 0; i < valuesAdd.size(); i++)
            sql.append(",USE_ActionLog al" + i + ",USE_ColumnValue cv" + i + ",USE_ColumnStyle cs" + i + " ");
        sql.append("where st.parent_id=" + type_id + " ");
        if (technician != null || actiondate != null)
            sql.append("and st.action_id=an.action_id ");
        // user input inside string literals gets its quotes doubled
        if (technician != null)
            sql.append("and an.user_id=us.user_id and us.screenname='" + technician.replace("'", "''") + "' ");
        if (actiondate != null)
            sql.append("and to_char(an.actiondate,'YYYY-MM-DD HH24:MI') like '%" + actiondate.replace("'", "''") + "%' ");
        if (!shipping.equals("")) {
            // Yes keeps samples with an active type-22 or type-28 link, and No keeps the rest.
            if (shipping.equals(Constants.Yes))
                sql.append("and st.structure_id=al22.structure_id and al22.actiontype_id in (22,28) and al22.active=true ");
            else if (shipping.equals(Constants.No))
                sql.append("and st.structure_id not in ( select al22.structure_id from USE_ActionLog al22 where al22.actiontype_id in (22,28) and al22.active=true) ");
        }
        int i = 0;
        for (NameValue nv : valuesAdd) {
            sql.append("and st.structure_id=al" + i + ".parent_id and al" + i + ".actiontype_id=4 and al" + i + ".active=true ");
            sql.append("and al" + i + ".structure_id=cv" + i + ".columnvalue_id and cv" + i + ".columnstyle_id=cs" + i + ".columnstyle_id and cs" + i + ".active=true ");
            // Each field filter is a like match on that column's value, with quotes doubled and
            // surrounding spaces trimmed.
            sql.append("and cv" + i + ".columnstyle_id=" + nv.getName_id() + " and cv" + i + ".value like '%" + nv.getValue().trim().replace("'", "''") + "%' ");
            i++;
        }
        sql.append(") ");
        return sql.toString();
    }

    /**
     * Pages samples whose values arrive as several rows each. fields is the type's active column
     * count plus 3, and records is the number of value rows divided by fields, so limit and offset
     * are multiplied by fields. For example, 4 columns give fields 7, 70 rows give 10 samples, and
     * page 2 of 5 reads 35 rows from offset 35.
     */
    public String samplesReportImport() {
        tableRows = new TableRows();
        List<TableRow> table = new ArrayList<>();
        List<NameValue> valuesAdd = new ArrayList<>();
        makeValues(valuesAdd, "value_add_");
        long fields = structureService.getValue("select count(al.structure_id) from USE_ActionLog al, USE_ColumnStyle cs where al.parent_id=" + type_id + " and al.actiontype_id=1 and al.active=true and al.structure_id=cs.columnstyle_id and cs.active=true").longValue() + 3;
        long records = structureService.getValue("select count(st.structure_id) " + samplesReportFrom(type_id, valuesAdd)).longValue() / fields;
        long from = (page - 1) * rows;
        if (!sidx.equals("shipping") && !sidx.equals("technician") && !sidx.equals("actiondate"))
            // Without a sort column the rows follow the barcode, the grid's own sort column.
            sidx = sidx.equals("") ? "16" : sidx.split("_")[2];
        StringBuilder sql = new StringBuilder();
        sql.append("select st.parent_id as type_id,al1.parent_id as row_id,cv1.columnstyle_id as columnstyle_id, cv1.value as value ");
        sql.append(",coalesce(al22.parent_id,0) as shipping, ");
        sql.append("us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,");
        // comp is the sort key: the shipping id, the technician, the creation time, or the value
        // of the chosen column.
        if (sidx.equals("shipping"))
            sql.append("coalesce(al22.parent_id,0) as comp ");
        else if (sidx.equals("technician"))
            sql.append("us.screenname as comp ");
        else if (sidx.equals("actiondate"))
            sql.append("to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as comp ");
        else
            sql.append("( select cv.value from USE_ActionLog al,USE_ColumnValue cv,USE_ColumnStyle cs where st.structure_id=al.parent_id and al.actiontype_id=4 and al.active=true and al.structure_id=cv.columnvalue_id and cv.columnstyle_id=" + Long.valueOf(sidx) + " and cv.columnstyle_id=cs.columnstyle_id and cs.active=true ) as comp ");
        sql.append(samplesReportFrom(type_id, valuesAdd));
        sql.append("order by comp " + Util.formatOrderDir(sord) + ",al1.parent_id,cv1.columnstyle_id ");
        sql.append("limit " + (rows * fields) + " offset " + (from * fields));
        ResultSet rs = structureService.query(sql.toString());
        if (rs == null)
            return SUCCESS;
        try {
            List<Select> selects = null;
            while (rs.next()) {
                Long columnstyle_id = rs.getLong("columnstyle_id");
                // The style-14 value opens each sample's row with id, technician, time and shipped
                // flag; style 15 is skipped.
                if (columnstyle_id.longValue() == 14) {
                    TableRow tableRow = new TableRow();
                    selects = new ArrayList<>();
                    tableRow.setRow(selects);
                    table.add(tableRow);
                    selects.add(new Select("row_id", rs.getString("row_id")));
                    selects.add(new Select("technician", rs.getString("technician")));
                    selects.add(new Select("actiondate", rs.getString("actiondate")));
                    selects.add(new Select("shipping", rs.getInt("shipping") > 0 ? Constants.Yes : Constants.No));
                    continue;
                } else if (columnstyle_id.longValue() == 15) continue;
                String s = rs.getString("value");
                // A null value is sent as an empty cell.
                if (s == null)
                    s = "";
                selects.add(new Select("value_add_" + columnstyle_id, s));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tableRows.setPage(page);
        // total is (records - 1) / rows + 1.
        tableRows.setTotal((records - 1) / rows + 1);
        tableRows.setRows(table);
        tableRows.setRecords(records);
        return SUCCESS;
    }
	public String description = "";

	public Long user_id;
	public Long credentials;
	/**
	 * Note filled from the request and passed to noteAddRND.
	 */
	public Note note = new Note();

	// Filter conditions; the placeholders are bound in the same order in activities()
	private String activitiesFrom() {
		StringBuilder str = new StringBuilder();
		// Dates are parsed as midnight, so an end date only reaches actions up to the start of
		// that day.
		if(reportuser!=null && !reportuser.equals(0L)){
			str.append(" and us.user_id = ?");
		}
		if(!startdate.equals("") && !enddate.equals("")){
			str.append(" and an.actiondate between to_timestamp(?,'YYYY-MM-DD') and to_timestamp(?,'YYYY-MM-DD')");
		}else if(!startdate.equals("")){
			str.append(" and an.actiondate >= to_timestamp(?,'YYYY-MM-DD')");
		}else if(!enddate.equals("")){
			str.append(" and an.actiondate <= to_timestamp(?,'YYYY-MM-DD')");
		}
		return str.toString();
	}

	/**
	 * Returns one page of actions with their name, technician and time, filtered by user and
	 * dates. A failed page query leaves infoList empty, and the count query still runs. total is
	 * records/rows+1.
	 */
	public String activities() {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		long from = (page - 1) * rows;
		String select = "select an.action_id as id,ae.name as name,us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate ";
		String count = "select count(distinct an.action_id) ";
		String query = new StringBuilder("from USE_Action an,USE_ActionName ae,USE_User us ")
		.append("where an.actionname_id=ae.actionname_id and an.user_id=us.user_id ")
		.append(activitiesFrom())
		.toString();
		try {
			Connection con = ((HibernateEntityManager) structureService
					.getEntityManager()).getSession().connection();
			PreparedStatement statement = con.prepareStatement(new StringBuilder(select)
					.append(query).append(" order by ").append(Util.formatOrder(sidx))
					.append(" ").append(Util.formatOrderDir(sord))
					.append(" limit ").append(rows).append(" offset ")
					.append(from).toString());
			int stt = 1;
			if(reportuser!=null && !reportuser.equals(0L)){
				statement.setLong(stt++, reportuser);
			}
			if(!startdate.equals("") && !enddate.equals("")){
				statement.setString(stt++, startdate);
				statement.setString(stt++, enddate);
			}else if(!startdate.equals("")){
				statement.setString(stt++, startdate);
			}else if(!enddate.equals("")){
				statement.setString(stt++, enddate);
			}
			structureService.gridInfo(statement, infoList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Query nquery = structureService.getEntityManager().createNativeQuery(new StringBuilder(count).append(query).toString());
		int stt = 1;
		if(reportuser!=null && !reportuser.equals(0L)){
			nquery.setParameter(stt++, reportuser);
		}
		if(!startdate.equals("") && !enddate.equals("")){
			nquery.setParameter(stt++, startdate);
			nquery.setParameter(stt++, enddate);
		}else if(!startdate.equals("")){
			nquery.setParameter(stt++, startdate);
		}else if(!enddate.equals("")){
			nquery.setParameter(stt++, enddate);
		}
		long records = (((BigInteger) nquery.getSingleResult()).longValue());
		gridRows.setPage(page);
		gridRows.setTotal(records / rows + 1);
		gridRows.setRows(infoList);
		gridRows.setRecords(records);
		return "success";
	}

	/**
	 * Adds a project under structure_id from the value_add_ parameters; row_id receives its id.
	 */
	public String addProject() {
		uploadInfo = new UploadInfo();
		List<NameValue> values = new ArrayList<NameValue>();
		makeValuesMap(values, "value_add_");
		try {
			row_id = structureService.addProject(getResearchId(), structure_id,
					values, getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return "success";
	}

	/**
	 * Archives project structure_id if it exists.
	 */
	public String archiveProject() {
		uploadInfo = new UploadInfo();
		try {
			Structure structure = structureService.getEntityManager().find(
					Structure.class, structure_id);
			if (structure != null) {
				structureService.archiveProject(structure, getUser());
			}
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return "success";
	}

	/**
	 * Adds an RND structure under structure_id with root_id and type_id; row_id receives its id.
	 */
	public String addRND() {
		uploadInfo = new UploadInfo();
		List<NameValue> values = new ArrayList<NameValue>();
		makeValuesMap(values, "value_add_");
		try {
			row_id = structureService.addRND(getResearchId(), structure_id,
					root_id, type_id, values, getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return "success";
	}

	/**
	 * Lists the open projects (group 2) of this division that user_id created or shares through an
	 * open RND_ProjectUserLevel row. users is the share count plus one, and user_id defaults to
	 * the current user.
	 */
	public String allProjects() {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		structuregroup_id = 2L;
		if (user_id == null) {
			user_id = getUser().getUser_id();
		}
		ResultSet rs = structureService.query(new StringBuilder("select st.parent_id as type_id,cv2.value as type,st.structure_id as row_id,")
				.append("cv.columnstyle_id as columnstyle_id,cv.value as value,")
				.append("us.screenname as technician,")
				.append("to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,")
				.append("(select count(*) from USE_ActionLog al36 where al36.parent_id=st.structure_id and al36.actiontype_id=36 and al36.active=true) as experiments,")
				.append("(select count(*) from RND_ProjectUserLevel rd where rd.project_id=st.structure_id and rd.action_off_id is null)+1 as users ")
				.append("from USE_Structure st,USE_Action an,USE_User us,")
				.append("USE_ActionLog al4,USE_ColumnValue cv,USE_ColumnStyle cs,")
				.append("USE_ActionLog al2,USE_ColumnValue cv2 ")
				.append("where st.parent_id in (select sg.structure_id from USE_Structure st, USE_StructureGroup sg where st.division_id=")
				.append(getResearchId())
				.append(" and st.structure_id=sg.structure_id and sg.structuregroupname_id=")
				.append(structuregroup_id)
				.append(" ) and ")
				.append("st.action_off_id is null and ")
				.append("st.action_id=an.action_id and an.user_id=us.user_id and ")
				.append("(us.user_id=")
				.append(user_id)
				.append(" or st.structure_id in (select rd.project_id from RND_ProjectUserLevel rd where rd.user_id=")
				.append(user_id)
				.append(" and rd.action_off_id is null)) and ")
				.append("st.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv.columnvalue_id and cv.columnstyle_id=cs.columnstyle_id and cs.active=true and ")
				.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ")
				.append("order by st.parent_id,st.structure_id,cs.pos_y")
				.toString());
		if (rs == null) {
			return "success";
		}
		try {
			GridInfo gridInfo = null;
			long save_type = 0L;
			long save_row = 0L;
			while (rs.next()) {
				long type_id = rs.getLong("type_id");
				long row_id = rs.getLong("row_id");
				// Rows are ordered by type, structure and pos_y, so a change of either id opens a
				// new grid row, and the values follow in column order without styles 14 and 15.
				if ((save_type != type_id) || (save_row != row_id)) {
					gridInfo = new GridInfo();
					gridInfo.setCell(new ArrayList<String>());
					infoList.add(gridInfo);
					gridInfo(rs, gridInfo, "row_id");
					gridInfo(rs, gridInfo, "type_id");
					gridInfo(rs, gridInfo, "type");
					gridInfo(rs, gridInfo, "experiments");
					gridInfo(rs, gridInfo, "users");
					gridInfo(rs, gridInfo, "technician");
					gridInfo(rs, gridInfo, "actiondate");
					save_type = type_id;
					save_row = row_id;
				}
				long columnstyle_id = rs.getLong("columnstyle_id");
				if ((columnstyle_id != 14L)
						&& (columnstyle_id != 15L)) {
					gridInfo(rs, gridInfo, "value");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		return "success";
	}

	/**
	 * Same listing for archived projects, adding who archived each one and when.
	 */
	public String allProjectsArchive() {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		structuregroup_id = 2L;
		if (user_id == null) {
			user_id = getUser().getUser_id();
		}
		ResultSet rs = structureService.query(new StringBuilder("select st.parent_id as type_id,cv2.value as type,st.structure_id as row_id,")
				.append("cv.columnstyle_id as columnstyle_id,cv.value as value,")
				.append("us.screenname as technician,")
				.append("to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate, ")
				.append("ous.screenname as otechnician,")
				.append("to_char(oan.actiondate,'YYYY-MM-DD HH24:MI') as oactiondate,")
				.append(" ")
				.append("(select count(*) from USE_ActionLog al36 where al36.parent_id=st.structure_id and al36.actiontype_id=36 and al36.active=true) as experiments,")
				.append("(select count(*) from RND_ProjectUserLevel rd where rd.project_id=st.structure_id and rd.action_off_id is null)+1 as users ")
				.append("from USE_Structure st,USE_Action an,USE_User us,USE_Action oan,USE_User ous,")
				.append("USE_ActionLog al4,USE_ColumnValue cv,USE_ColumnStyle cs,")
				.append("USE_ActionLog al2,USE_ColumnValue cv2 ")
				.append("where st.parent_id in (select sg.structure_id from USE_Structure st, USE_StructureGroup sg where st.division_id=")
				.append(getResearchId())
				.append(" and st.structure_id=sg.structure_id and sg.structuregroupname_id=")
				.append(structuregroup_id)
				.append(" ) and ")
				.append("st.action_off_id is not null and ")
				.append("st.action_id=an.action_id and an.user_id=us.user_id and ")
				.append("st.action_off_id=oan.action_id and oan.user_id=ous.user_id and ")
				.append("(us.user_id=")
				.append(user_id)
				.append(" or st.structure_id in (select rd.project_id from RND_ProjectUserLevel rd where rd.user_id=")
				.append(user_id)
				.append(" and rd.action_off_id is null)) and ")
				.append("st.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv.columnvalue_id and cv.columnstyle_id=cs.columnstyle_id and cs.active=true and ")
				.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ")
				.append("order by st.parent_id,st.structure_id,cs.pos_y")
				.toString());
		if (rs == null) {
			return "success";
		}
		try {
			GridInfo gridInfo = null;
			long save_type = 0L;
			long save_row = 0L;
			while (rs.next()) {
				long type_id = rs.getLong("type_id");
				long row_id = rs.getLong("row_id");
				if ((save_type != type_id) || (save_row != row_id)) {
					gridInfo = new GridInfo();
					gridInfo.setCell(new ArrayList<String>());
					infoList.add(gridInfo);
					gridInfo(rs, gridInfo, "row_id");
					gridInfo(rs, gridInfo, "type_id");
					gridInfo(rs, gridInfo, "type");
					gridInfo(rs, gridInfo, "experiments");
					gridInfo(rs, gridInfo, "users");
					gridInfo(rs, gridInfo, "technician");
					gridInfo(rs, gridInfo, "actiondate");
					gridInfo(rs, gridInfo, "otechnician");
					gridInfo(rs, gridInfo, "oactiondate");
					save_type = type_id;
					save_row = row_id;
				}
				long columnstyle_id = rs.getLong("columnstyle_id");
				if ((columnstyle_id != 14L)
						&& (columnstyle_id != 15L)) {
					gridInfo(rs, gridInfo, "value");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		return "success";
	}

	public String projectUserLevel() {
		uploadInfo = new UploadInfo();
		List<NameValue> users = new ArrayList<NameValue>();
		// Selected grid rows are read from jqg_manageUsers_ parameters; when none are selected,
		// nothing is done.
		makeLocations(users, "jqg_manageUsers_");
		if (users.size() == 0) {
			return "success";
		}
		try {
			structureService.projectUserLevel(structure_id, level, users,
					getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return "success";
	}

	/**
	 * Removes the selected users from project structure_id.
	 */
	public String disconnectUserLevel() {
		uploadInfo = new UploadInfo();
		List<NameValue> users = new ArrayList<NameValue>();
		makeLocations(users, "jqg_manageUsers_");
		if (users.size() == 0) {
			return "success";
		}
		try {
			structureService.disconnectUserLevel(structure_id, users, getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return "success";
	}

	/**
	 * Lists the structures linked under structure_id through active links of actiontype_id, with
	 * their type, their values in pos_y order, and a count given as a SQL expression in total.
	 * allExperiments, allSamples and allMeasurements pass 36, 37 and 38, each with the count of
	 * the level below.
	 */
	private void allExperiments(long actiontype_id, String total) {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		if (user_id == null) {
			user_id = getUser().getUser_id();
		}
		ResultSet rs = structureService.query(new StringBuilder("select st.parent_id as type_id,cv2.value as type,st.structure_id as row_id,")
				.append("cv.columnstyle_id as columnstyle_id,cv.value as value,")
				.append("us.screenname as technician,")
				.append("to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate, ")
				.append(total)
				.append(" as total ")
				.append("from USE_ActionLog al,USE_Structure st,")
				.append("USE_Action an,USE_User us,")
				.append("USE_ActionLog al4,USE_ColumnValue cv,USE_ColumnStyle cs,")
				.append("USE_ActionLog al2,USE_ColumnValue cv2 ")
				.append("where ")
				.append("al.parent_id=")
				.append(structure_id)
				.append(" and al.actiontype_id=")
				.append(actiontype_id)
				.append(" and al.active=true and ")
				.append("al.structure_id=st.structure_id and ")
				.append("st.action_id=an.action_id and an.user_id=us.user_id and ")
				.append("st.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv.columnvalue_id and cv.columnstyle_id=cs.columnstyle_id and cs.active=true and ")
				.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ")
				.append("order by st.parent_id,st.structure_id,cs.pos_y")
				.toString());
		if (rs == null) {
			return;
		}
		try {
			GridInfo gridInfo = null;
			long save_type = 0L;
			long save_row = 0L;
			while (rs.next()) {
				long type_id = rs.getLong("type_id");
				long row_id = rs.getLong("row_id");
				if ((save_type != type_id) || (save_row != row_id)) {
					gridInfo = new GridInfo();
					gridInfo.setCell(new ArrayList<String>());
					infoList.add(gridInfo);
					gridInfo(rs, gridInfo, "row_id");
					gridInfo(rs, gridInfo, "type_id");
					gridInfo(rs, gridInfo, "type");
					gridInfo(rs, gridInfo, "total");
					gridInfo(rs, gridInfo, "technician");
					gridInfo(rs, gridInfo, "actiondate");
					save_type = type_id;
					save_row = row_id;
				}
				long columnstyle_id = rs.getLong("columnstyle_id");
				if ((columnstyle_id != 14L)
						&& (columnstyle_id != 15L)) {
					gridInfo(rs, gridInfo, "value");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
	}

	public String allExperiments() {
		allExperiments(36L,
				new StringBuilder("(select count(*) from USE_ActionLog al37 ")
						.append("where al37.parent_id=st.structure_id and al37.actiontype_id=37 and al37.active=true)").toString());
		return "success";
	}

	public String allSamples() {
		allExperiments(
				37L,
				new StringBuilder("(select count(*) from USE_ActionLog al38 ")
						.append("where al38.parent_id=st.structure_id and al38.actiontype_id=38 and al38.active=true)").toString());
		return "success";
	}

	public String allMeasurements() {
		allExperiments(38L,
				"(select count(*) from USE_Curve cu where cu.measurement_id=st.structure_id)");
		return "success";
	}

	public String noteAddRND() {
		uploadInfo = new UploadInfo();
		try {
			// credentials is passed through with the note and the current user id.
			structureService.noteAddRND(note, credentials, getUser()
					.getUser_id());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return "success";
	}

	/**
	 * Puts a first row, id 0 and named Message, counting notes of ptype 0 on row_id, then one row
	 * per note type of type_id with its count.
	 */
	public String noteTypeRND() {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		GridInfo gridInfo = new GridInfo();
		gridInfo.setCell(new ArrayList<String>());
		gridInfo.getCell().add("0");
		// message to structure
		gridInfo.getCell().add("Message");
		gridInfo.getCell().add(
			structureService.getValue(
			new StringBuilder("select count(*) from USE_Note ne where ne.ptype=0 and ne.parent_id=")
			.append(row_id)
			.toString()).toString());
		infoList.add(gridInfo);
		structureService.gridInfo(new StringBuilder("select nt.notetype_id,nt.name,(select count(*) from USE_Note ne where ne.ptype=nt.notetype_id and ne.parent_id=")
			.append(row_id)
			.append(") as notes ")
			.append("from USE_NoteType nt where nt.parent_id=")
			.append(type_id)
			.append(" ")
			.append("order by nt.name")
			.toString(),
			infoList);
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		return "success";
	}

	/**
	 * Open notes of type type_id on row row_id, in id order.
	 */
	public String noteListRND() {
		infoList = new ArrayList<GridInfo>();
		structureService.gridInfo(new StringBuilder("select nt.note_id,nt.name,nt.comment,us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate ")
			.append("from USE_Note nt,USE_Action an,USE_User us ")
			.append("where nt.ptype=")
			.append(type_id)
			.append(" and nt.parent_id=")
			.append(row_id)
			.append(" and nt.action_id=an.action_id and an.user_id=us.user_id and nt.action_off_id is null ")
			.append("order by nt.note_id")
			.toString(),
			infoList);
		return "success";
	}

	/**
	 * Reads a tab-separated measurements file into structure_id; both upload and root_id must be
	 * present, or a format error is reported.
	 */
	public String addRNDMeasurements() {
		uploadInfo = new UploadInfo();
		if ((upload != null) && (root_id != null)) {
			uploadInfo.setName(uploadFileName);
			uploadInfo.setType(uploadContentType);
			uploadInfo.setSize(upload.length());
			// properties
			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			CSVReader reader = null;
			try {
				// Read CSv file
				reader = new CSVReader(new FileReader(upload), '\t');
				// Parse input file
				structureService.addRNDMeasurements(getResearchId(), structure_id,
						root_id, type_id, values, reader, getUser(), uploadInfo);
			} catch (RuntimeException e) {
				if (uploadInfo.getCode().equals("")) {
					uploadInfo.setCode(e.getMessage());
				}
			} catch (Exception e) {
				uploadInfo.setCode("Incorrect file format");
			} finally {
				try {
					reader.close();
				} catch (Exception e) {
					uploadInfo.setCode("Can not save output file");
				}
			}
		} else {
			uploadInfo.setCode("Incorrect parameters format");
		}
		return "success";
	}

	/**
	 * Saves box box_id as a favorite with group 4 and type 2; name and description are shortened
	 * by Util.setStringLength first.
	 */
	public String bookmarkBox() {
		uploadInfo = new UploadInfo();
		Favorite favorite = new Favorite();
		name = Util.setStringLength(name, Constants.BASIC_VARCHAR_LONG_LENGTH);
		favorite.setName(name);
		description = Util.setStringLength(description,
				Constants.BASIC_VARCHAR_LONG_LENGTH);
		favorite.setDescription(description);
		favorite.setStructure_id(box_id);
		favorite.setDivision_id(getResearchId());
		favorite.setStructuregroup_id(4L);
		favorite.setType_id(2L);
		try {
			structureService.bookmark(favorite, getUser().getUser_id());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return "success";
	}

	public String supressBookmarkBox() {
		uploadInfo = new UploadInfo();
		// box_id carries the favorite id here.
		Favorite favorite = structureService.getEntityManager().find(
				Favorite.class, box_id);
		if (favorite != null) {
			try {
				structureService.supressBookmarkBox(favorite, getUser()
						.getUser_id());
			} catch (Exception e) {
				uploadInfo.setCode(e.getMessage());
			}
		}
		return "success";
	}

	/**
	 * Favorites of this user in structuregroup_id with type type_id, each with the root and path
	 * of its structure, cached per structure.
	 */
	public String allBookmarks() {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		ResultSet rs = structureService.query("select fa.favorite_id,fa.name,fa.description,fa.structure_id,"
				+ "to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate from "
				+ "USE_Favorite fa,USE_Action an where "
				+ "fa.division_id=" + getResearchId() + " and "
				+ "fa.structuregroup_id=" + structuregroup_id + " and "
				+ "fa.type_id=" + type_id + " and "
				+ "fa.action_off_id is null and "
				+ "fa.action_id=an.action_id and "
				+ "an.user_id=" + getUser().getUser_id() + " "
				+ "order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord));
		if (rs == null) return SUCCESS;
		try {
			GridInfo gridInfo = null;
			Map<Long, String> names = new TreeMap<Long, String>();
			Map<Long, String> roots = new TreeMap<Long, String>();
			while (rs.next()) {
				Long structure_id = rs.getLong("structure_id");
				String path = names.get(structure_id);
				if (path == null) {
					path = structureService.containerPath(structure_id);
					names.put(structure_id, path);
					roots.put(structure_id, structureService.rootName());
				}
				gridInfo = new GridInfo();
				gridInfo.setCell(new ArrayList<String>());
				infoList.add(gridInfo);
				gridInfo(rs, gridInfo, "favorite_id");
				gridInfo(rs, gridInfo, "structure_id");
				gridInfo.getCell().add(roots.get(structure_id));
				gridInfo.getCell().add(path);
				gridInfo(rs, gridInfo, "name");
				gridInfo(rs, gridInfo, "description");
				gridInfo(rs, gridInfo, "actiondate");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		return SUCCESS;
	}

	/**
	 * Runs str and lists each notification with the root and path of its structure, cached per
	 * structure, and its private flag as Yes or No.
	 */
	public void boxNotifications(String str) {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		ResultSet rs = structureService.query(str);
		if (rs == null) return;
		try {
			GridInfo gridInfo = null;
			Map<Long, String> names = new TreeMap<Long, String>();
			Map<Long, String> roots = new TreeMap<Long, String>();
			while (rs.next()) {
				Long structure_id = rs.getLong("structure_id");
				String path = names.get(structure_id);
				if (path == null) {
					path = structureService.containerPath(structure_id);
					names.put(structure_id, path);
					roots.put(structure_id, structureService.rootName());
				}
				gridInfo = new GridInfo();
				gridInfo.setCell(new ArrayList<String>());
				infoList.add(gridInfo);
				gridInfo(rs, gridInfo, "notification_id");
				gridInfo(rs, gridInfo, "structure_id");
				gridInfo.getCell().add(roots.get(structure_id));
				gridInfo.getCell().add(path);
				gridInfo(rs, gridInfo, "name");
				gridInfo(rs, gridInfo, "notification");
				gridInfo(rs, gridInfo, "duedate");
				gridInfo.getCell().add(rs.getBoolean("isprivate")?Constants.Yes:Constants.No);
				gridInfo(rs, gridInfo, "screenname");
				gridInfo(rs, gridInfo, "actiondate");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
	}

	/**
	 * Box notifications (type 2) of this division that are open, linked through an active type-40
	 * link, and created by this user or marked private. The text ends with a space so callers can
	 * append "and ..." or "order by ...".
	 */
	private String notificationString() {
		return "select nt.notification_id," +
	"nt.name,nt.notification,al.parent_id as structure_id,to_char(nt.actiondate,'YYYY-MM-DD HH24:MI') as duedate," +
	"isprivate,us.screenname,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate from USE_Notification nt," +
	"USE_ActionLog al,USE_Action an,USE_User us where " +
	"nt.division_id=" + getResearchId() + " and " +
	"nt.type_id=2 and " +
	"nt.action_off_id is null and " +
	"nt.notification_id=al.structure_id and " +
	"al.actiontype_id=40 and " +
	"al.active=true and " +
	"nt.action_id=an.action_id and " +
	"(an.user_id=" + getUser().getUser_id() + " or nt.isprivate=true) and " +
	"an.user_id=us.user_id ";
	}

	/**
	 * Notifications whose due time is before Constants.getdate.
	 */
	public String boxNotifications() {
		boxNotifications(notificationString() +
		"and nt.actiondate<"+Constants.getdate+" " +
		"order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord));
		return SUCCESS;
	}

	public String allBoxNotifications() {
		boxNotifications(notificationString() +
		"order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord));
		return SUCCESS;
	}

	/**
	 * Due box notifications, returned as raw rows.
	 */
	public String checkBoxNotifications() {
		infoList = new ArrayList<GridInfo>();
		structureService.gridInfo("select nt.* from USE_Notification "
				+ "nt,USE_Action an where "
				+ "nt.division_id=" + getResearchId() + " and "
				+ "nt.type_id=2 and "
				+ "nt.actiondate<"+Constants.getdate+" and "
				+ "nt.action_id=an.action_id and "
				+ "(an.user_id=" + getUser().getUser_id()
				+ " or nt.isprivate=true) "
				+ "and nt.action_off_id is null"
				, infoList
		);
		return SUCCESS;
	}

	/**
	 * Open batch alerts (type 3) of this division, linked through a type-41 or type-42 entry,
	 * created by this user or marked private. The text ends with "and ", so a condition must
	 * follow.
	 */
	private String batchAlertsWhere() {
		return
		"where "+
		"nt.division_id=" + getResearchId() + " and "+
		"nt.type_id=3 and "+
		"nt.action_off_id is null and "+
		"nt.notification_id=al41.structure_id and "+
		"(al41.actiontype_id=41 or al41.actiontype_id=42) and "+
		"nt.action_id=an.action_id and "+
		"(an.user_id="+ getUser().getUser_id()+" or nt.isprivate=true) and ";
	}

	/* due by date when no count is set, otherwise when fewer active items remain than the count */
	private String batchAlertsDue() {
		// Remaining means samples of the alert's batch (type-21 links) still in a vial (active
		// type-9 link). For example, a count of 5 with 3 remaining is due, and with 5 remaining it
		// is not.
		return
		"((nt.count is null and nt.actiondate<"+Constants.getdate+") or "+
		"(nt.count is not null and "+
		"nt.count > "+
		"(select "+
		"count(al9.structure_id) "+
		"from USE_ActionLog al21, USE_ActionLog al9 where "+
		"al21.parent_id=al41.parent_id and "+
		"al21.actiontype_id=21 and "+
		"al21.active=true and "+
		"al21.structure_id=al9.structure_id and "+
		"al9.actiontype_id=9 and "+
		"al9.active=true)))";
	}

	/**
	 * Batch ids of the alerts that are due.
	 */
	public String checkBatchAlerts() {
		infoList = new ArrayList<GridInfo>();
		structureService.gridInfo("select al41.parent_id from USE_Notification "
				+ "nt,USE_ActionLog al41,USE_Action an "
				+ batchAlertsWhere()
				+ batchAlertsDue()
				, infoList
		);
		return SUCCESS;
	}

	/**
	 * notified sits between the shared conditions and the batch join, so it must be empty or end
	 * with " and ".
	 */
	private void batchAlerts(String notified) {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		structureService.gridInfo("select nt.notification_id,ba.batch_id as id,ba.cellline,ba.catalognumber,"+
"ba.batch as batchname,"+
"coalesce((select ba1.batch from FWA_Batch ba1 where ba.parent_id=ba1.batch_id),'') as parent,"+
"nt.name,nt.notification,nt.count as alert_count,"+
"case when nt.count is null then to_char(nt.actiondate,'YYYY-MM-DD HH24:MI') else '' end as duedate,"+
"case when nt.isprivate=true then 'Yes' else 'No' end as isprivate,"+
"(select count(*) from USE_ActionLog al21 where al21.parent_id=ba.batch_id "+
"and al21.actiontype_id=21 and al21.active=true) as total,"+
"(select count(al9.structure_id) from USE_ActionLog al21, USE_ActionLog al9 where "+
"al21.parent_id=ba.batch_id and "+
"al21.actiontype_id=21 and "+
"al21.active=true and "+
"al21.structure_id=al9.structure_id and "+
"al9.actiontype_id=9 and "+
"al9.active=true) as remaining,"+
"us.screenname as technician,"+
"to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate "+
"from USE_Notification nt,USE_ActionLog al41,FWA_Batch ba,USE_Action an,USE_User us "+
batchAlertsWhere()+
notified+
"al41.parent_id=ba.batch_id "+
"and an.user_id=us.user_id "+
"order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord)
		, infoList
		);
		gridRows.setRows(infoList);
	}

	public String batchAlerts() {
		// The " and " is needed because batchAlertsDue ends without one.
		batchAlerts(batchAlertsDue()+" and ");
		return SUCCESS;
	}

	/**
	 * Every batch alert, due or not.
	 */
	public String allBatchAlerts() {
		batchAlerts("");
		return SUCCESS;
	}

	/**
	 * Open notifications linked to parent_id by types 40, 41 or 42; a non-numeric parent_id leaves
	 * infoList empty.
	 */
	public String notificationByParent() {
		infoList = new ArrayList<GridInfo>();
		Long parent;
		try {
			parent = Long.valueOf(parent_id);
		} catch (NumberFormatException e) {
			return SUCCESS;
		}
		structureService.gridInfo("select nt.notification_id from USE_ActionLog al,USE_Notification nt where "
				+ "al.parent_id=" + parent + " and "
				+ "(al.actiontype_id=40 or al.actiontype_id=41 or al.actiontype_id=42) and "
				+ "nt.notification_id=al.structure_id"
				+ " and nt.action_off_id is null"
				, infoList
		);
		return SUCCESS;
	}

	/**
	 * Calendar entries: box notifications and batch alerts without a count, each with the id of
	 * the linked structure or batch and the link type.
	 */
	public String fullCalendar() {
		calendar = new ArrayList<Calendar>();
		ResultSet rs = structureService.query("select al.parent_id as id, "
				+ "nt.name as title,to_char(nt.actiondate,'YYYY-MM-DD HH24:MI') "
				+ "as start,al.actiontype_id as actiontype_id "
				+ "from USE_Notification nt,USE_Action an,USE_ActionLog al "
				+ "where nt.division_id="
				+ getResearchId() + " and nt.action_off_id is null and "
				+ "nt.action_id=an.action_id and "
				+ "(an.user_id=" + getUser().getUser_id() + " or nt.isprivate=true) and "
				+ "(nt.type_id=2 or (nt.type_id=3 and nt.count is null)) and "
				+ "nt.notification_id=al.structure_id and "
				+ "(al.actiontype_id=40 or al.actiontype_id=42)"
		);
		if (rs != null) {
			try {
				while (rs.next()) {
					Calendar temp = new Calendar();
					temp.setId(rs.getString("id"));
					temp.setTitle(rs.getString("title"));
					temp.setStart(rs.getString("start"));
					temp.setActiontype_id(rs.getLong("actiontype_id"));
					calendar.add(temp);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
			}
		}
		return SUCCESS;
	}

	/* builds one table row per structure, with the column values named by their column styles */
	public String loadPivot() {
		table = new ArrayList<TableRow>();
		try {
			// columns maps each active column style of type type_id to its name; values of other
			// styles are dropped.
			Map<Long, String> columns = new HashMap<Long, String>();
			PreparedStatement statement = ((HibernateEntityManager) structureService.getEntityManager()).getSession().connection().prepareStatement(
					"select cs.columnstyle_id as columnstyle_id, cv.value as name from USE_ActionLog al1, "
							+ "USE_ColumnStyle cs, "
							+ "USE_ActionLog al3, "
							+ "USE_ColumnValue cv "
							+ "where al1.parent_id=" + type_id + " and "
							+ "al1.active=true and "
							+ "al1.actiontype_id=1 and "
							+ "al1.structure_id=cs.columnstyle_id and "
							+ "cs.active=true and "
							+ "al1.structure_id=al3.parent_id and "
							+ "al3.active=true and "
							+ "al3.actiontype_id=3 and "
							+ "al3.structure_id=cv.columnvalue_id and "
							+ "cv.columnstyle_id=1"
							);
			ResultSet rs = statement.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					columns.put(rs.getLong("columnstyle_id"), rs.getString("name"));
				}
			}
			rs.close();
			statement.close();
			StringBuilder str = new StringBuilder(); 
			// Text filters are bound below in the order they are added here, and cellline must not
			// be null.
			if (!cellline.equals("")) {
				str.append(" and");
				str.append((Constants.CASE_SENSITIVE == true ? " cellline" : " lower(cellline)") + " like ?");					
			}
			if (catalognumber != null && !catalognumber.equals("")) {
				str.append(" and");
				str.append((Constants.CASE_SENSITIVE == true ? " catalognumber" : " lower(catalognumber)") + " like ?");					
			}
			if (batch_id != null && !batch_id.equals("")) {
				str.append(" and");
				str.append((Constants.CASE_SENSITIVE == true ? " batch" : " lower(batch)") + " like ?");					
			}
			if (!reportuser.equals(0L))
				str.append(" and" + " an.user_id=" + reportuser);
			List<NameValue> search = new ArrayList<NameValue>();
			makeValues(search,"search_add_");
			// Checked search fields limit which values are read, by column style id.
			if (!search.isEmpty()) { 
				str.append(" and cv.columnstyle_id in (");
				boolean next = false;
				for (NameValue nameValue : search) {
					if (next) str.append(","); else next = true;
					str.append(nameValue.getName_id());
				}
				str.append(")");
			}
			statement = ((HibernateEntityManager) structureService.getEntityManager()).getSession().connection().prepareStatement(
					"select st.structure_id,cv.columnstyle_id as columnstyle_id, cv.value as value,"
				+ "coalesce(ba1.cellline,cv32.value) as cellline,ba1.catalognumber as catalognumber,ba1.batch as batch "
				+ "from USE_Structure st "
				+ "left join USE_ActionLog al32 on st.structure_id=al32.parent_id and al32.actiontype_id=32 and al32.active=true "
				+ "left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 "
				+ "left join USE_ActionLog al21 on st.structure_id=al21.structure_id and al21.actiontype_id=21 and al21.active=true "
				+ "left join FWA_Batch ba1 on al21.parent_id=ba1.batch_id,"
				+ "USE_ActionLog al9,"
				+ "USE_ActionLog al4,"
				+ "USE_ColumnValue cv,"
				+ "USE_Action an where "
				+ "st.parent_id="+type_id+" and "
				+ "st.structure_id=al9.structure_id and "
				+ "al9.actiontype_id=9 and "
				+ "al9.active=true and "
				+ "st.structure_id=al4.parent_id and "
				+ "al4.actiontype_id=4 and "
				+ "al4.active=true and "
				+ "al4.structure_id=cv.columnvalue_id and "
				+ "st.action_id=an.action_id "
				+  str
				+ " order by st.structure_id,cv.columnstyle_id" 
					);
			int stt = 1;
			if (!cellline.equals(""))
				statement.setString(stt++, "%" + (Constants.CASE_SENSITIVE == true ? cellline : cellline.toLowerCase()) + "%");
			if (catalognumber != null && !catalognumber.equals(""))
				statement.setString(stt++, "%" + (Constants.CASE_SENSITIVE == true ? catalognumber : catalognumber.toLowerCase()) + "%");
			if (batch_id != null && !batch_id.equals(""))
				statement.setString(stt++, "%" + (Constants.CASE_SENSITIVE == true ? batch_id : batch_id.toLowerCase()) + "%");
			rs = statement.executeQuery();
			if (rs != null) {
				List<Select> nv = null;
				Long save = 0L; 
				while (rs.next()) {
					Long structure_id = rs.getLong("structure_id");
					// Rows come ordered by structure, so each new structure_id opens a TableRow.
					if (!structure_id.equals(save)) {
						save = structure_id;
						nv = new ArrayList<Select>();
						TableRow tableRow = new TableRow();
						tableRow.setRow(nv);
						table.add(tableRow);
					}
					String name = columns.get(rs.getLong("columnstyle_id")); 
					if (name != null) 
						nv.add(new Select(name, rs.getString("value")));
				}
				rs.close();
				statement.close();
				return SUCCESS;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	public StructureInterface getStructureService() {
		return structureService;
	}
	/**
	 * Injection point for the service that every action method uses.
	 */
	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}
	public Long document_id;
	public String reason;
	public Boolean multiselect = false;
}
