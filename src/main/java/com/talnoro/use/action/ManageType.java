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

/**
 * Action for listing, editing and copying sample types, structure groups and their columns.
 */
public class ManageType extends Base implements Action {
	public String groupname;
	public String manageprojects;

	/**
	 * Group and structure both default to 1 when the request does not set them.
	 */
	public Long 	structuregroup_id = 1l;

	public Long 	structure_id = 1l;
	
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
	 * The id stays a string, as the grid sends it. The methods that use it convert it with
	 * Long.valueOf.
	 */
	public String 	id = "0";

	public String 	name = "";
	public String 	oper = "";
	public String 	required = "";
	
	public String active = "";
	
	public Long 	type_id 	= 0l;	
	public Long 	view_id 	= 0l;
	public Long 	style 	= 0l;
	public String 	value = "";
	public Long 	prefix;

	public String 	pager = "";

	public List<TypeName> typenames = null;
	
	public GridRows gridRows;
	public JqGrid jqGrid;

	public Long	row_id = 0l;

	public List<ColumnStyleDefaults> columnStyleDefaults;
	public List<Long> sort;

	public List<GridInfo> infoList;
	public List<Column> columnsInfo;

	public List<Calendar> calendar;

	private StructureInterface structureService;

	public String execute() {
		return SUCCESS;
	}
	
	public String calendar() {
		// Records the servlet path against the current division and user before the page is shown.
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		return SUCCESS;
	}
	
	public String navigation() {
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		return SUCCESS;
	}
	
	public String editType() {
		// The "value_add_" list is built for both operations, since editTypeRow also receives it.
		List<NameValue> valuesAdd = new ArrayList<NameValue>();
		makeValues(valuesAdd, "value_add_");

		try {
			if(oper.equals("add"))
				row_id = structureService.addTypeRow(getResearchId(), structure_id, type_id, view_id, required, name, valuesAdd, getUser());
		
			if(oper.equals("edit")) {
				List<NameValue> valuesEdit = new ArrayList<NameValue>();
				makeValues(valuesEdit, "value_edt_");
				
				// Runs before editTypeRow, which is passed the columnStyleDefaults field.
				columnStyleDefaults(Long.valueOf(id));
				
				// A non-numeric id throws NumberFormatException here. The catch below turns it
				// into the message.
				structureService.editTypeRow(structure_id, Long.valueOf(id), type_id, view_id, required, active, name, 
						valuesAdd, valuesEdit, columnStyleDefaults, getUser());
			}
			
			// Any oper other than "add" or "edit" changes nothing but still returns SUCCESS.
			return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the exception text is kept in message, and null is returned instead of
			// SUCCESS.
			message = e.getMessage();
		}
		
		return null;
	}

	public String addType() {
		try {
			structureService.addType(getResearchId(), structuregroup_id, sample_name, field_type, field_view, field_rqrd, field_name, getUser());
			return SUCCESS;
		} catch (Exception e) {
			// Same failure handling as editType, without printing the stack trace.
			message = e.getMessage();
		}
		
		return null;
	}

	private String shortGroupAll(Long id) {
		// Limits the groups to divisions that are linked to the current user by a row with a null
		// action_off_id. The division name is returned as site.
		String str = "select al1.parent_id as id, cv.value as name, di.name as site from USE_UserCategoryDivision ucd, USE_Division di, USE_Structure st, "+
		"USE_StructureGroup sg, USE_ActionLog al1, USE_ColumnValue cv where ucd.user_id="+getUser().getUser_id()+" and ucd.action_off_id is null and "+
		"ucd.division_id=di.division_id and st.division_id=ucd.division_id and st.structure_id=sg.structure_id and sg.structuregroupname_id="+id+" and "+
		"sg.structure_id=al1.parent_id and al1.active=true and al1.actiontype_id=2 and al1.structure_id=cv.columnvalue_id and cv.columnstyle_id=1";
		return str;
	}
	private String structureGroup(Long id, int fl, String test) {
		// fl and test are joined into the literal compared with cv2.value, e.g. fl=1 and test=""
		// give '1'. The rows count includes only matching structures, and prefix falls back to 0
		// when no link exists.
		String str = "select al1.parent_id as id,cv.value as name,cvd.value as description,"+
		"to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate, (select count(st.structure_id) "+
		"from USE_Structure st, USE_ActionLog al2, USE_ColumnValue cv2 where st.division_id="+getResearchId()+" and "+
		"st.parent_id=al1.parent_id and st.active=true and "+
		"al2.parent_id=st.structure_id and al2.actiontype_id=4 and al2.active=true and "+
		"al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=15 and cv2.value='"+fl+test+"') as rows,"+
		
		"coalesce((select alp.parent_id from USE_ActionLog alp where alp.structure_id=al1.parent_id and alp.actiontype_id=25 and alp.active=true),0) as prefix "+
		"from USE_Structure st, USE_StructureGroup sg, USE_ActionLog al1, USE_Action an, USE_ColumnValue cv, USE_ActionLog ald, USE_ColumnValue cvd "+
		"where st.division_id="+getResearchId()+" and st.structure_id=sg.structure_id and sg.structuregroupname_id="+id+" and "+
		"sg.structure_id=al1.parent_id and al1.active=true and al1.actiontype_id=2 and al1.action_id=an.action_id and "+
		"al1.structure_id=cv.columnvalue_id and cv.columnstyle_id=1 and sg.structure_id=ald.parent_id and "+
		"ald.actiontype_id=2 and ald.active=true and ald.structure_id=cvd.columnvalue_id and cvd.columnstyle_id=2";
		return str;
	}

	private String lineBookmarks(Long id) {
		// Same columns as structureGroup, but rows counts only structures the current user has an
		// open favorite for in this group. The value filter is fixed at '1'.
		String str = "select al1.parent_id as id, cv.value as name, cvd.value as description, "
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
		return str;
	}
	
	private String titleValue(Long row) {
		// The column labels are ordered by pos_y, which is the same order the column lists use.
		String str = "select al1.parent_id as structure,cv2.value as label, cv3.value as value "
		+"from USE_ActionLog al3,USE_ColumnValue cv3,USE_ColumnStyle cs,USE_ActionLog al1,USE_ActionLog al2,USE_ColumnValue cv2 "
		+"where al3.parent_id="+row+" and al3.actiontype_id=4 and al3.active=true and al3.structure_id=cv3.columnvalue_id and "
		+"cv3.columnstyle_id=cs.columnstyle_id and cs.active=true and cs.columnstyle_id>15 and al1.structure_id=cs.columnstyle_id and "
		+"al1.active=true and al1.actiontype_id=1 and  al1.structure_id=al2.parent_id and al2.active=true and al2.actiontype_id=3 and "
		+"al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 order by cs.pos_y";
		return str;
	}


	/**
	 * typenames must already be a list, because rows are appended to it. A null result set adds
	 * nothing and returns 0. An exception ends the loop, but the rows read before it stay in the
	 * list.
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

	public String lines() {
		typenames = new ArrayList<TypeName>();

		ResultSet rs = structureService.query(structureGroup(structuregroup_id, 1, ""));
		typeNames(rs);

		return SUCCESS;
	}

	public String types() {
		typenames = new ArrayList<TypeName>();

		ResultSet rs = structureService.query(shortGroup(structuregroup_id));
		shortTypeNames(rs, typenames);

		return SUCCESS;
	}

	public String cellLineNamesAll() {
		typenames = new ArrayList<TypeName>();

		ResultSet rs = structureService.query(shortGroupAll(structuregroup_id));
		if(rs!=null) {
			try {
				while(rs.next()) {
					TypeName tn = new TypeName();
					tn.setType_id(rs.getLong("id"));
					tn.setName(rs.getString("name"));
					// The site name goes into description. Count and prefix are left unset for
					// these entries.
					tn.setDescription(rs.getString("site"));
					
					typenames.add(tn);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return SUCCESS;
	}
	public String lineBookmarks() {
		typenames = new ArrayList<TypeName>();

		ResultSet rs = structureService.query(lineBookmarks(structuregroup_id));
		typeNames(rs);

		return SUCCESS;
	}
	public String lineArchive() {
		typenames = new ArrayList<TypeName>();

		ResultSet rs = structureService.query(structureGroup(structuregroup_id,0,""));
		typeNames(rs);
		
		return SUCCESS;
	}

	public String listTypes() {
		typenames = new ArrayList<TypeName>();

		// This placeholder row has type_id 0 and comes before the queried types, so it is listed
		// first. copyGroup treats type_id 0 as nothing to copy.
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
		// Any type other than 1 to 4 gets an empty heading.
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
		typenames = new ArrayList<TypeName>();

		TypeName tn = new TypeName();
		tn.setType_id(0L);
		// If groupname was never set, Java string concatenation gives "Add null".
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
		columnsInfo = new ArrayList<Column>();
		
		// A column with several defaults comes back as several rows, one per default, because of
		// the left join; a column with none comes back once with a null value.
		String sql = new StringBuilder("select cv2.value as name,cs1.columnstyle_id,cs1.columntype_id,").append("cs1.columnview_id,cs1.active,cs1.required,cs1.pos_x,cs1.pos_y,csd1.value ")
			.append("from USE_ActionLog al1,USE_ColumnStyle cs1 left join USE_ColumnStyleDefaults csd1 on cs1.columnstyle_id=csd1.columnstyle_id and csd1.action_off_id is null,USE_ActionLog al3,USE_ColumnValue cv2 ")
			.append("where al1.parent_id=")
			.append(type_id)
			.append(" and al1.active=true and al1.actiontype_id=1 and al1.structure_id=cs1.columnstyle_id and cs1.active=true ")
			.append("and al1.structure_id=al3.parent_id and al3.active=true and al3.actiontype_id=3 and al3.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ")
			.append("order by cs1.columnstyle_id,cs1.pos_y")
			.toString();
		
		ResultSet rs = structureService.query(sql);
		if(rs==null)
			return SUCCESS;
		
		try {
			long save = 0l;
			Column column = null;
			while(rs.next()) {
				long columnstyle_id = rs.getLong("columnstyle_id");
				// Rows are ordered by columnstyle_id, so a change of id starts a new Column and
				// the rows that follow add their defaults to it. save starts at 0, so the first
				// row always opens a column.
				if(save != columnstyle_id) {
					column = new Column();
					column.setColumn_id(columnstyle_id);
					column.setName(rs.getString("name"));
					column.setType_id(rs.getLong("columntype_id"));
					column.setView_id(rs.getLong("columnview_id"));
					column.setRequired((rs.getBoolean("required")) ? "1" : "0");
					column.setPos_x(rs.getInt("pos_x"));
					column.setPos_y(rs.getInt("pos_y"));
					column.setActive((rs.getBoolean("active")) ? "1" : "0");
					column.setDefaults(new ArrayList<String>());
					
					columnsInfo.add(column);
					
					save = columnstyle_id;
				}
				
				String value = rs.getString("value");
				// A null value comes from the left join finding no default, which leaves the
				// column with an empty defaults list.
				if(value != null)
					column.getDefaults().add(value);
			}
			
			return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return SUCCESS;
	}
	
	public String copyGroup() {
		// Type 0 is the "Add" placeholder, so there are no columns to copy.
		if(type_id==0l)
			return SUCCESS;

		// Fills the columnsInfo field that the copyGroup call below reads, so it must run first.
		columnsInfo();
		
		structureService.copyGroup(getResearchId(), structuregroup_id, value, prefix, columnsInfo, getUser());

		return SUCCESS;	
	}

	public String listColumns() {
		// Only a null id is caught here. A non-numeric id throws from Long.valueOf.
		if(id==null)
			return SUCCESS;

		List<Column> tmp = new ArrayList<Column>();
		structureService.getColumns(tmp, Long.valueOf(id), true);

		gridRows = new GridRows();

		gridRows.setRows(tmp);
		gridRows.setRecords(tmp.size());

		return SUCCESS;
	}

	private String allColumns(Long id, boolean all) {
		String sql = new StringBuilder("select cs.columnstyle_id as id, cv2.columnvalue_id as name_id, cv2.value as name, ")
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
		return sql;
	}
	
	public String allColumns() {
		infoList = new ArrayList<GridInfo>();
		// A non-numeric id throws NumberFormatException, which this method does not catch.
		structureService.gridInfo(allColumns(Long.valueOf(id), false), infoList);
		
		return SUCCESS;
	}

	public String addTable() {
		structureService.addTable(getResearchId(), structuregroup_id, value, prefix, getUser());
		return SUCCESS;
	}

	public String setTable() {
		structureService.editTable(Long.valueOf(id), value, prefix, getUser());
		
		return SUCCESS;
	}

	public String sortColumns() {
		structureService.sortColumns(sort);
		return SUCCESS;
	}

	public String setColumn() {
		structureService.editValue(Long.valueOf(id), style, value, 3l, getUser());
		return SUCCESS;
	}

	public String importType() {
		if(id==null)
			return SUCCESS;

		jqGrid = new JqGrid();
		Grid grid = new Grid();
		
		grid.setUrl("json/listColumns?id="+id);
		// The pager selector depends on both pager and id, e.g. pager "2" and id "7" give
		// "#pager2_7".
		grid.setPager("#pager"+pager+"_"+id);

		// jqGrid pairs colNames with colModel by position, so the two lists must keep the same
		// length (nine) and order.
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
		// The hidden key column identifies the row in the edit requests sent to editurl.
		ColModel tmp = new ColModel("column_id");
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
		// The suffix marks the name as required on the form, which matches the required edit rule
		// below.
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
		// Option keys are the stored type ids, and the labels are what the select formatter shows.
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
		value.add(new Select("1","Yes"));
		value.add(new Select("0","No"));
		editoptions = new Editoptions(1);
		editoptions.setValue(value);
		tmp.setEditoptions(editoptions);

		colModel.add(tmp);

		tmp = new ColModel("active");
		tmp.setAlign("center");
		tmp.setEdittype("checkbox");
		value = new ArrayList<Select>();
		value.add(new Select("1","Yes"));
		value.add(new Select("0","No"));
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
		grid.setSortname("column_id");
		grid.setJsonReader(new JsonReader());
		// Row edits go to editType, which only acts when jqGrid's oper parameter is "add" or
		// "edit". structure_id carries the same id that the grid was loaded with.
		grid.setEditurl("editType?structuregroup_id=12&structure_id="+id);

		jqGrid.setGrid(grid);
		
		return SUCCESS;
	}
	private void select(List<Select> values, Long id, String type) {
		// type is placed directly before the subquery, so it must form a valid predicate with it,
		// such as "in" or "not in". Grouping by cv.value yields each distinct value once.
		String str = "select cv.value,max(cv.columnvalue_id) as max_id from USE_ColumnStyle cs,USE_ColumnValue cv,USE_ActionLog al "
		+"where cs.columnstyle_id="+id
		+" and cs.columnstyle_id=cv.columnstyle_id and cv.columnvalue_id=al.structure_id and al.actiontype_id=4 and al.active=true "
		+"and al.parent_id "+type+" ( select al1.parent_id from USE_ActionLog al1,USE_ColumnValue cv1 "
		+"where al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=15 and cv1.value='1' ) "
		+"group by cv.value";
	
		ResultSet rs = structureService.query(str);
		if(rs==null)
			return;

		try {
			while(rs.next()) {
				String value = rs.getString("value");
				// Each value serves as both the option key and its label.
				values.add(new Select(value, value));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
