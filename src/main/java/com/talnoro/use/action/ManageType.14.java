package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.base.Constants;
import com.talnoro.base.Util;
import com.talnoro.cellculture.mapping.CellName;
import com.talnoro.cellculture.mapping.FlasksHistory;
import com.talnoro.cellculture.mapping.SeatchList;
import com.talnoro.fwa.model.Reason;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.jqGrid.JqGrid;
import com.talnoro.jqGrid.Select;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.jqGrid.TableRows;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Calendar;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.TypeName;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.audit.Audit;
import com.talnoro.use.mapping.container.AssayType;
import com.talnoro.use.mapping.container.Capacity;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.mapping.container.Path;
import com.talnoro.use.mapping.container.Style;
import com.talnoro.use.mapping.container.Type;
import com.talnoro.use.model.meta.BoxColor;
import com.talnoro.use.model.meta.ColumnStyleDefaults;
import com.talnoro.use.model.meta.Note;
import com.talnoro.use.model.meta.SearchQuery;
import com.opensymphony.xwork2.Action;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.hibernate.ejb.HibernateEntityManager;

/**
 * Action that serves grid, calendar and pivot data. Every public method returns SUCCESS, even
 * after a failed query, so failures surface only as empty or partial results.
 */
public class ManageType extends Base implements Action {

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
			// Caches container paths per structure, so rows that share a structure call
			// containerPath only once.
			Map<Long, String> names = new TreeMap<Long, String>();
			while (rs.next()) {
				Long structure_id = rs.getLong("structure_id");
				String path = names.get(structure_id);
				if (path == null) {
					path = structureService.containerPath(structure_id);
					names.put(structure_id, path);
				}
				gridInfo = new GridInfo();
				gridInfo.setCell(new ArrayList<String>());
				infoList.add(gridInfo);
				// Cell order must match the grid's column order: favorite_id, structure_id, root
				// name, path, name, description, actiondate.
				gridInfo(rs, gridInfo, "favorite_id");
				gridInfo(rs, gridInfo, "structure_id");
				gridInfo.getCell().add(structureService.rootName());
				gridInfo.getCell().add(path);
				gridInfo(rs, gridInfo, "name");
				gridInfo(rs, gridInfo, "description");
				gridInfo(rs, gridInfo, "actiondate");
			}
		} catch (Exception e) {
			// Rows read before the exception stay in infoList and are still returned.
			e.printStackTrace();
		}
		// All rows go out as one page, so page and total are fixed at 1.
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		return SUCCESS;
	}

	/**
	 * The query in str must select structure_id, notification_id, name, notification, duedate,
	 * isprivate, screenname and actiondate.
	 */
	public void boxNotifications(String str) {
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		ResultSet rs = structureService.query(str);
		if (rs == null) return;
		try {
			GridInfo gridInfo = null;
			Map<Long, String> names = new TreeMap<Long, String>();
			while (rs.next()) {
				Long structure_id = rs.getLong("structure_id");
				String path = names.get(structure_id);
				if (path == null) {
					path = structureService.containerPath(structure_id);
					names.put(structure_id, path);
				}
				gridInfo = new GridInfo();
				gridInfo.setCell(new ArrayList<String>());
				infoList.add(gridInfo);
				gridInfo(rs, gridInfo, "notification_id");
				gridInfo(rs, gridInfo, "structure_id");
				gridInfo.getCell().add(structureService.rootName());
				gridInfo.getCell().add(path);
				gridInfo(rs, gridInfo, "name");
				gridInfo(rs, gridInfo, "notification");
				gridInfo(rs, gridInfo, "duedate");
				gridInfo.getCell().add(rs.getBoolean("isprivate")?"Yes":"No");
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
	 * Selects type 2 notifications linked through an active action type 40 log entry, whose parent
	 * is the structure. The string ends with a space and no trailing "and", so callers append
	 * either "and ..." or "order by".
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

	public String boxNotifications() {
		// Only notifications whose date has already passed.
		boxNotifications(notificationString() +
		"and nt.actiondate<"+"now()"+" " +
		"order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord));
		return SUCCESS;
	}

	public String allBoxNotifications() {
		// All notifications, whether due or not.
		boxNotifications(notificationString() +
		"order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord));
		return SUCCESS;
	}

	/**
	 * Uses the same due filter as boxNotifications, but without the action log join or ordering.
	 */
	public String checkBoxNotifications() {
		infoList = new ArrayList<GridInfo>();
		structureService.gridInfo("select nt.* from USE_Notification "
				+ "nt,USE_Action an where "
				+ "nt.division_id=" + getResearchId() + " and "
				+ "nt.type_id=2 and "
				+ "nt.actiondate<"+"now()"+" and "
				+ "nt.action_id=an.action_id and "
				+ "(an.user_id=" + getUser().getUser_id()
				+ " or nt.isprivate=true) "
				+ "and nt.action_off_id is null"
				, infoList
		);
		return SUCCESS;
	}

	/**
	 * Shared WHERE fragment for batch alerts (type 3, action types 41 or 42). It uses the aliases
	 * nt, al41 and an, which the caller's FROM clause must declare. It ends with "and ", so
	 * another condition must follow it.
	 */
	private String checkBatchAlertsNotifications1() {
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
	private String checkBatchAlertsNotifications2() {
		// Example: a count of 5 with 3 remaining active items fires, since 5 > 3. A count of 5
		// with 5 remaining does not fire.
		return
		"((nt.count is null and nt.actiondate<"+"now()"+") or "+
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
	 * Returns the parent ids of the batch alerts that fire now.
	 */
	public String checkBatchAlerts() {
		infoList = new ArrayList<GridInfo>();
		structureService.gridInfo("select al41.parent_id from USE_Notification "
				+ "nt,USE_ActionLog al41,USE_Action an "
				+ checkBatchAlertsNotifications1()
				+ checkBatchAlertsNotifications2()
				, infoList
		);
		return SUCCESS;
	}

	/**
	 * notified is placed between the shared conditions and the batch join, so it must be empty or
	 * end with "and ". total counts the batch's active type 21 entries, and remaining counts those
	 * that also have an active type 9 entry. Only rows are set on gridRows.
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
checkBatchAlertsNotifications1()+
notified+
"al41.parent_id=ba.batch_id "+
"and an.user_id=us.user_id "+
"order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord)
		, infoList
		);
		gridRows.setRows(infoList);
	}

	public String batchAlerts() {
		// The " and " is needed because checkBatchAlertsNotifications2 ends without one.
		batchAlerts(checkBatchAlertsNotifications2()+" and ");
		return SUCCESS;
	}

	public String allBatchAlerts() {
		batchAlerts("");
		return SUCCESS;
	}

	public String notificationByParent() {
		infoList = new ArrayList<GridInfo>();
		Long parent;
		try {
			// Long.valueOf throws NumberFormatException on null or non-numeric text, so only a
			// parsed number reaches the query. Any other input gives an empty list.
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

	public String fullCalendar() {
		calendar = new ArrayList<Calendar>();
		// Takes type 2 notifications and type 3 alerts without a count. Count-based alerts are
		// left out because their firing does not depend on a date.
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
				// Calendar entries added before the error are kept, and message carries the error
				// text.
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
			// Maps each active column style of the type to its display name, taken from the
			// style's column style 1 value linked by action type 3.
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
			StringBuilder str = new StringBuilder(); 
			// Each "like ?" appended here must be bound later in the same order and under the same
			// condition, or the parameter indexes shift.
			if (!cellline.equals("")) {
				str.append(" and");
				// When not case sensitive, the column is lowered here and the value is lowered at
				// binding.
				str.append((Constants.CASE_SENSITIVE == true ? " cellline" : " lower(cellline)") + " like ?");					
			}
			if (!catalognumber.equals("")) {
				str.append(" and");
				str.append((Constants.CASE_SENSITIVE == true ? " catalognumber" : " lower(catalognumber)") + " like ?");					
			}
			// batch_id holds batch name text matched with like, not a numeric id.
			if (!batch_id.equals("")) {
				str.append(" and");
				str.append((Constants.CASE_SENSITIVE == true ? " batch" : " lower(batch)") + " like ?");					
			}
			if (!reportuser.equals(0L))
				str.append(" and" + " an.user_id=" + reportuser);
			List<NameValue> search = new ArrayList<NameValue>();
			makeValues(search,"search_add_");
			// Limits values to the column styles whose name_id appears in search.
			if (!search.isEmpty()) { 
				str.append(" and cv.columnstyle_id in (");
				boolean next = false;
				for (NameValue nameValue : search) {
					if (next) str.append(","); else next = true;
					str.append(nameValue.getName_id());
				}
				str.append(")");
			}
			// cellline comes from the batch linked by action type 21, falling back to the column
			// style 32 value. The left joins keep structures that have neither.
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
			// JDBC parameter indexes start at 1.
			int stt = 1;
			// Wrapping in % makes each filter a substring match.
			if (!cellline.equals(""))
				statement.setString(stt++, "%" + (Constants.CASE_SENSITIVE == true ? cellline : cellline.toLowerCase()) + "%");
			if (!catalognumber.equals(""))
				statement.setString(stt++, "%" + (Constants.CASE_SENSITIVE == true ? catalognumber : catalognumber.toLowerCase()) + "%");
			if (!batch_id.equals(""))
				statement.setString(stt++, "%" + (Constants.CASE_SENSITIVE == true ? batch_id : batch_id.toLowerCase()) + "%");
			rs = statement.executeQuery();
			if (rs != null) {
				List<Select> nv = null;
				Long save = 0L; 
				while (rs.next()) {
					Long structure_id = rs.getLong("structure_id");
					// Relies on the order by structure_id: all rows of one structure arrive
					// together, so a change of id opens a new table row.
					if (!structure_id.equals(save)) {
						save = structure_id;
						nv = new ArrayList<Select>();
						TableRow tableRow = new TableRow();
						tableRow.setRow(nv);
						table.add(tableRow);
					}
					String name = columns.get(rs.getLong("columnstyle_id")); 
					// Values of column styles missing from columns are dropped, so a structure can
					// yield an empty row.
					if (name != null) 
						nv.add(new Select(name, rs.getString("value")));
				}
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
	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}
	public Long setting_id = 0L;
	public String groupname, manageprojects;
	public Long structuregroup_id = 1L, structure_id = 1L;
	public String sample_name = "";
	public List<Long> field_type = null,
	field_view = null, field_rqrd = null;
	public List<String> field_name = null;
	public String id = "0";
	public String name = "";
	public String description = "";
	public String oper = "";
	public String required = "";
	public String active = "";
	public Long type_id = 0L, style_id = 0L, view_id = 0L;
	public Long style = 0L;
	public String value = "";
	public Long setBarcodes, prefix;
	public String pager = "";
	public List<TypeName> typenames = null;
	public GridRows gridRows;
	public JqGrid jqGrid;
	public TableRows tableRows;
	public long rows, page;
	public String sidx = "", sord = "asc";
	public String shipping = "";
	public String technician, actiondate;
	public Long row_id = 0L;
	public List<CellName> cellNames;
	public List<ColumnStyleDefaults> columnStyleDefaults;
	public List<Long> sort;
	public File upload;
	public String uploadContentType;
	public String uploadFileName;
	public File importbarcodes;
	public String importbarcodesContentType;
	public String importbarcodesFileName;
	public UploadInfo uploadInfo;
	public SeatchList search;
	public FlasksHistory flaskshistory;
	public Map<Long, Map<Long,Audit>> structurehistory;
	public String containerPath;
	public Long type_parent;
	public int holder;
	public Long root_id;
	public Long maxrow, maxcol;
	public Type containertype;
	public Style containerstyle;
	public AssayType containers;
	public List<Style> containerstyles;
	public List<GridInfo> infoList;
	public Map<String,List<List<String>>> mappedProperties;
	public Long container_id = 0L, box_id, location_id;
	public String batch_id, batchname, parent_id, catalognumber, cellline = "";
	public int qcrequired = 0;
	public String location, shipped_id = "";
	public long vials;
	public String shippingdescription, shippingdate;
	public Long shippintype, shippinreason;
	public String startdate,enddate,removalstart,removalend;
	public Long reportuser;
	public String barcodestart,barcodeend,samplesstart,samplesend;
	public StringBuilder layout;
	public List<Capacity> occupied;
	public Position position;
	public List<Position> positions;
	public List<Element> tree;
	public List<Long> images;
	public Long image_id, document_id, shipment_id;
	public String reason;
	public Reason reasonRemove;
	public Long reason_id;
	public List<BoxColor> boxcolors;
	public List<String> strList;
	public Boolean multiselect = false;
	public List<Column> columnsInfo;
	public List<Path> foundContainers;
	public Long cell_id;
	public String alert_id;
	public List<Long> used;
	public Long level, user_id, credentials;
	public Note note = new Note();
	public SearchQuery searchQuery;
	public List<Calendar> calendar;
	public int file_header = 0;
	public String height = "255";
	public String siteStatType;
	public List<TableRow> table;
	private StructureInterface structureService;
}
