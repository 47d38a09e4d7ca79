package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.cellculture.mapping.FlasksHistory;
import com.talnoro.cellculture.mapping.Search;
import com.talnoro.cellculture.mapping.SeatchList;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.TypeName;
import com.talnoro.use.mapping.audit.Audit;
import com.talnoro.use.mapping.container.Assay;
import com.talnoro.use.mapping.container.AssayType;
import com.talnoro.use.mapping.container.Type;
import com.talnoro.use.model.ActionLog;
import com.talnoro.use.model.meta.BoxColor;
import com.opensymphony.xwork2.Action;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ManageType extends Base implements Action {

	public Long structure_id = 1L;
	/**
	 * Defaults to "0" so that Long.valueOf(id) parses even when no id is submitted.
	 */
	public String id = "0";
	public String name = "";
	public Long type_id = 0L;
	public Long style = 0L;
	public String value = "";
	public List<TypeName> typenames = null;
	public GridRows gridRows;
	public String actiondate;
	public Long row_id = 0L;
	public SeatchList search;
	public FlasksHistory flaskshistory;
	public Map<Long, Map<Long, Audit>> structurehistory;

	public Long type_parent;
	public int holder;
	public Type containertype;
	public AssayType containers;

	public List<GridInfo> infoList;
	public List<Long> images;
	public Long image_id;
	public List<BoxColor> boxcolors;

	private StructureInterface structureService;

	/**
	 * Lists the documents of the row; style 30 also lists the linked
	 * documents of styles 29 and 33.
	 */
	@SuppressWarnings("unchecked")
	public String listDocuments() {
		// infoList is reset once here, before any of the calls below.
		infoList = new ArrayList<GridInfo>();
		if (style == 29L || style == 33L) {
			listDocuments(row_id, style);
		} else if (style == 30L) {
			// Each linked lookup has its own try, so a missing link (a failed find, or a null
			// result failing on getParent_id) skips only that one lookup. The linked style 29
			// documents are requested first, then style 33, then the row's own.
			try {
				ActionLog arow_id = (ActionLog) structureService.find("from ActionLog where actiontype_id=21 and active=true and structure_id=" + row_id);
				listDocuments(arow_id.getParent_id(), 29L);
			} catch (Exception e) {
			}
			try {
				ActionLog arow_id = (ActionLog) structureService.find("from ActionLog where actiontype_id=22 and active=true and structure_id=" + row_id);
				listDocuments(arow_id.getParent_id(), 33L);
			} catch (Exception e) {
			}
			listDocuments(row_id, style);
		}
		return SUCCESS;
	}

	@SuppressWarnings("unchecked")
	public String images() {
		images = structureService.get("select image_id from Image where division_id=" + getResearchId() + " and action_off_id is null "
				+ "order by name");
		return SUCCESS;
	}

	@SuppressWarnings("unchecked")
	public String boxcolors() {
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
		// With no result set, gridRows is returned without rows, page or record count.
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
				info.getCell().add(rs.getString("screenname"));
				info.getCell().add(rs.getString("actiondate"));
				infoList.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// All rows go out as a single page, so page and total are both 1 and records is the row
		// count.
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		return SUCCESS;
	}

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
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		return SUCCESS;
	}

	public String setStructureImage() {
		// id arrives as a string and must parse as a long, or Long.valueOf throws a
		// NumberFormatException.
		structureService.setStructureImage(Long.valueOf(id), image_id, getUser());
		return SUCCESS;
	}

	/**
	 * Looks up the image linked to the structure.
	 */
	@SuppressWarnings("unchecked")
	public String structureImage() {
		try {
			// When no active link exists, the exception is swallowed and row_id keeps its previous
			// value, 0 by default.
			ActionLog arow_id = (ActionLog) structureService.find("from ActionLog where actiontype_id=23 and active=true and structure_id=" + structure_id);
			row_id = arow_id.getParent_id();
		} catch (Exception e) {
		}
		return SUCCESS;
	}

	public String setcellname() {
		// A null id skips the cell-name lookup entirely.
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

		// The first entry, type id 0, stands for adding a new procedure. It stays in the list even
		// when the query returns nothing.
		TypeName nv = new TypeName();
		nv.setType_id(0L);
		nv.setName("Add new Procedure");
		nv.setDescription("");
		nv.setCount(0L);
		typenames.add(nv);

		// "rows" counts the action names that belong to each action type, and the list follows the
		// types' position.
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
			Long id = 0L;
			while (rs.next()) {
				Search nv = new Search();
				nv.setLabel(rs.getString("label"));
				nv.setValue(rs.getString("value"));
				// After the loop, id holds the structure of the last row, or stays 0 when there
				// are no rows. The name lookup below uses it.
				id = rs.getLong("structure");
				search.getSearch().add(nv);
			}
			search.setName((String) structureService.find("select cv.value as name from ActionLog al1, ColumnValue cv where al1.parent_id=" + id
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
					// Only hours and minutes are kept, so "08:15:30" becomes "08:15". A value with
					// no colon throws, and the catch below stores the message.
					String[] time = actiontime.split(":");
					flaskshistory.setActiontime(time[0] + ":" + time[1]);
					flaskshistory.setScreenname(rs.getString("screenname"));
					flaskshistory.setUactionname(rs.getString("uactionname"));
					flaskshistory.setUactiondate(rs.getString("uactiondate"));
					actiontime = rs.getString("uactiontime");
					time = actiontime.split(":");
					// The end time is rebuilt only when the split yields exactly two parts;
					// otherwise the raw string is kept.
					if (time.length == 2) {
						flaskshistory.setUactiontime(time[0] + ":" + time[1]);
					} else {
						flaskshistory.setUactiontime(actiontime);
					}
					flaskshistory.setUscreenname(rs.getString("uscreenname"));
					// Only the first matching row is used. row_id is overwritten with the cell
					// line so that titleValue loads that line's title values into search.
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
		// The condition's single placeholder is bound to id, which must parse as a long or
		// Long.valueOf throws before the query runs.
		ResultSet rs = structureService.query("select "
				+ "coalesce((select va.value from V_Value va where va.parent_id=hi.parent_id and va.columnstyle_id=11),'') as parent, "
				+ "coalesce((select cv1.value from USE_ActionLog al2,USE_ActionLog al1,USE_ColumnValue cv1 where al2.action_id=hi.action_off_id and al2.actiontype_id=5 and al2.parent_id=al1.parent_id and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=11),'') as parent_off, "
				+ "(select count(al.action_id) from USE_ActionLog al where al.action_off_id=hi.action_id and al.actiontype_id=5) as old, "
				+ "parent_id,structure_id,active,action_id,to_char(actiondate,'YYYY-MM-DD HH24:MI') as actiondate,screenname,action_off_id,to_char(actiondate_off,'YYYY-MM-DD HH24:MI') as actiondate_off,screenname_off,"
				+ "columnstyle_id,value,vactive,vaction_id,vactiondate,vscreenname,vaction_off_id,vactiondate_off,vscreenname_off "
				+ "from V_ValueHistory hi where division_id=1 and "
				+ str
				+ " and actiontype_id=5 and (columnstyle_id=11 or columnstyle_id=12) "
				+ "order by structure_id,action_id,vaction_id", Long.valueOf(id));

		if (rs != null) {
			try {
				while (rs.next()) {
					String parent = rs.getString("parent");
					int old = rs.getInt("old");
					long structure_id = rs.getLong("structure_id");
					// Entries are grouped per structure and keyed by action id in TreeMaps, so
					// each structure's history comes out in ascending action id order.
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
						// "old" counts log rows that this action replaced. Zero means a first
						// placement, anything else a move.
						audit.getValues()[0] = (old == 0) ? "added" : "moved";
						map.put(action_id, audit);
					} else {
						audit.setParent(parent);
						audit.getValues()[0] = (old == 0) ? "added" : "moved";
					}
					long action_off_id = rs.getLong("action_off_id");
					// getLong returns 0 for SQL NULL, so 0 means the structure was never taken
					// off.
					if (action_off_id > 0) {
						audit = map.get(action_off_id);
						if (audit == null) {
							audit = new Audit(rs.getString("actiondate_off"), rs.getString("screenname_off"));
							String parent_off = rs.getString("parent_off");
							audit.setParent(parent_off);
							// The coalesce turns a missing new parent into an empty string. Empty
							// means the structure was removed outright; otherwise it moved to
							// another parent.
							audit.getValues()[0] = parent_off.equals("") ? "removed" : "moved out";
							map.put(action_off_id, audit);
						}
					}
					long vaction_id = rs.getLong("vaction_id");
					int columnstyle_id = rs.getInt("columnstyle_id");
					String value = rs.getString("value");
					audit = map.get(vaction_id);
					if (audit == null) {
						// Everything from the first dot on is cut off the timestamp, so "x.123"
						// becomes "x".
						String[] actiondate = rs.getString("vactiondate").split("\\.");
						String screenname = rs.getString("vscreenname");
						audit = new Audit(actiondate[0], screenname);
						audit.getValues()[0] = (columnstyle_id == 11) ? "updated" : "moved";
						// Column styles 11 and 12 map to slots 1 and 2, and slot 0 holds the
						// action label. The query admits no other styles, so the index stays 1 or
						// 2.
						audit.getValues()[columnstyle_id - 10] = value;
						map.put(vaction_id, audit);
					} else {
						if (audit.getValues()[0].equals("")) {
							audit.getValues()[0] = (columnstyle_id == 11) ? "updated" : "moved";
						}
						// A slot is filled only while it is empty, so the first row in vaction_id
						// order keeps its value for that action.
						if (audit.getValues()[columnstyle_id - 10].equals("")) {
							audit.getValues()[columnstyle_id - 10] = value;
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
				+ "from V_ValueHistory hi where division_id=1 and "
				+ str
				+ " and actiontype_id=5 and (columnstyle_id=11 or columnstyle_id=12) "
				+ "order by structure_id,action_id,vaction_id", Long.valueOf(id));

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
					if (action_id == vaction_id) {
						// When the value was set by the same action that placed the structure, it
						// is written into that entry and overwrites any earlier value.
						audit.getValues()[columnstyle_id - 10] = value;
					} else {
						if (vactive) {
							// A later active value fills the slot only while it is still empty, so
							// the first such row in vaction_id order wins.
							if (audit.getValues()[columnstyle_id - 10].equals("")) {
								audit.getValues()[columnstyle_id - 10] = value;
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
						// The removal entry records the value that is still active when the
						// structure was removed.
						if (vactive) {
							audit.getValues()[columnstyle_id - 10] = value;
						}
					}
					// Only value changes made after this placement, and before its removal if it
					// was removed, get an entry of their own. Only column style 11 creates or
					// fills that entry; style 12 changes are dropped here.
					if (vaction_id > action_id && (action_off_id == 0 || vaction_id < action_off_id)) {
						audit = map.get(vaction_id);
						if (audit == null) {
							if (columnstyle_id == 11) {
								String[] actiondate = rs.getString("vactiondate").split("\\.");
								String screenname = rs.getString("vscreenname");
								audit = new Audit(actiondate[0], screenname);
								audit.getValues()[0] = (columnstyle_id == 11) ? "updated" : "moved";
								audit.getValues()[columnstyle_id - 10] = value;
								map.put(vaction_id, audit);
							}
						} else {
							if (columnstyle_id == 11) {
								if (audit.getValues()[0].equals("")) {
									audit.getValues()[0] = (columnstyle_id == 11) ? "updated" : "moved";
								}
								if (audit.getValues()[columnstyle_id - 10].equals("")) {
									audit.getValues()[columnstyle_id - 10] = value;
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
		// An empty name adds nothing and leaves containertype unset.
		if (name.equals("")) {
			return SUCCESS;
		}
		containertype = getStructureService().addType(getResearchId(), type_parent, name, holder, getUser());
		return SUCCESS;
	}

	/**
	 * Lists the types with their styles, and the assays.
	 */
	public String typeList() {
		containers = new AssayType();
		containers.setTypes(new ArrayList<Type>());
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
					// Rows come ordered by row_id, one row per column style. A new Type starts
					// whenever row_id changes, and the following rows fill its fields.
					if (!save_type.equals(type_id)) {
						save_type = type_id;
						type = new Type();
						type.setType_id(type_id);
						// The coalesce makes the parent 0 when the type has no active action type
						// 20 link.
						type.setType_parent(rs1.getLong("parent_id"));
						// Each new type runs an extra query to load its own styles.
						type.setStyles(styleList("select vt.* from V_Type vt where vt.structure_id=3 and vt.row_id in (select al.structure_id from USE_ActionLog al where al.actiontype_id=6 and al.parent_id="
								+ type_id + ") " + "order by vt.row_id,vt.columnstyle_id"));
						containers.getTypes().add(type);
					}
					Long columnstyle_id = rs1.getLong("columnstyle_id");
					// Style 4 holds the name, 5 the holder flag and 6 the active flag; other
					// styles are ignored.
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
		// Assays are the entries of structure group 5, each named by its active column style 1
		// value.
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
		// Type id 0 or an empty name leaves the type unchanged. The 4L arguments match column
		// style 4, which typeList reads as the type name.
		if (type_id == 0 || name.equals("")) {
			return SUCCESS;
		}
		structureService.editValue(type_id, 4L, name, 4L, getUser());
		// After a rename, containertype is a new, empty Type rather than the edited one.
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

}
