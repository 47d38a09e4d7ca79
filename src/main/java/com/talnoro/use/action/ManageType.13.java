package com.talnoro.use.action;

import au.com.bytecode.opencsv.CSVReader;

import com.talnoro.base.Base;
import com.talnoro.base.Util;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.model.Favorite;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.meta.Note;
import com.opensymphony.xwork2.Action;

import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;
import org.hibernate.ejb.HibernateEntityManager;

public class ManageType extends Base implements Action {
	
	public Long structuregroup_id = 1L;
	public Long structure_id = 1L;
	public String name = "";
	public String description = "";
	public Long type_id = 0L;
	public GridRows gridRows;
	public long rows;
	public long page;
	public String sidx = "";
	public String sord = "asc";
	public Long row_id = 0L;

	// Загрузка файла из формы
	public File upload;
	public String uploadContentType;
	public String uploadFileName;
	public UploadInfo uploadInfo;
	public List<GridInfo> infoList;
	public Long box_id;
	public Long root_id;
	public String startdate;
	public String enddate;
	public Long reportuser;
	public Long level;
	public Long user_id;
	public Long credentials;
	public Note note = new Note();
	private StructureInterface structureService;

	// Filter conditions; the placeholders are bound in the same order in activities()
	private String activitiesFrom() {
		StringBuilder str = new StringBuilder();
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
		gridRows.setTotal((long) records / rows + 1);
		gridRows.setRows(infoList);
		gridRows.setRecords(records);
		return "success";
	}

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
				new StringBuilder("(select count(*) from USE_Curve cu where cu.measurement_id=st.structure_id)").toString());
		return "success";
	}

	public String noteAddRND() {
		uploadInfo = new UploadInfo();
		try {
			structureService.noteAddRND(note, credentials, getUser()
					.getUser_id());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return "success";
	}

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

	public String bookmarkBox() {
		uploadInfo = new UploadInfo();
		Favorite favorite = new Favorite();
		name = Util.setStringLength(name, 4090);
		favorite.setName(name);
		description = Util.setStringLength(description,
				4090);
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
}
