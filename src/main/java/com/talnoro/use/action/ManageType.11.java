package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.base.Constants;
import com.talnoro.base.Util;
import com.talnoro.cellculture.mapping.SeatchList;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.jqGrid.Select;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.jqGrid.TableRows;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.model.meta.SearchQuery;
import com.talnoro.use.model.meta.SearchValue;
import com.opensymphony.xwork2.Action;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.Query;
import org.hibernate.ejb.HibernateEntityManager;

@SuppressWarnings("serial")
public class ManageType extends Base implements Action {

	public Long structure_id = 1L;
	public String name = "";
	
	public Long type_id = 0L;
	public String value = "";

	public GridRows gridRows;
	public TableRows tableRows;
	
	public long rows;
	public long page;
	public String sidx = "";
	public String sord = "asc";


	public UploadInfo uploadInfo;
	public SeatchList search;
	public List<GridInfo> infoList;
	
	public Long box_id;
	public Long location_id;
	public Long root_id;
	public String batch_id;
	public String catalognumber;
	public String cellline = "";	
	public String shipped_id = "";
	public Long shippintype;
	public Long shippinreason;
	public String startdate;
	public String enddate;
	public String removalstart;
	public String removalend;
	public Long reportuser;	
	public String barcodestart;
	public String barcodeend;
	public String samplesstart;
	public String samplesend;

	public SearchQuery searchQuery;
	public List<TableRow> table;

	
	private StructureInterface structureService;
			

	public String searchReportImport(){
		tableRows = new TableRows();
		List<TableRow> table = new ArrayList<TableRow>();
		
		Map<Long, String> names = new HashMap<Long, String>();
				
		long from = (page - 1) * rows;
		
		StringBuilder str = new StringBuilder();
		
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
			str.append(new StringBuilder(Constants.CASE_SENSITIVE?" batch":" lower(batch)").append(" like ?").toString());
		}
		if (!cellline.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(new StringBuilder(Constants.CASE_SENSITIVE?" cellline":" lower(cellline)").append(" like ?").toString());
		}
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
		
		if (!shipped_id.equals("")){
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(" shipped_id is null");
		}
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
		makeValuesAll(search, "value_add_");
		
		for (NameValue nameValue : search) {		
			if (str.length() != 0){
				str.append(" and");
			}
			str.append(new StringBuilder(" content_id in ( select parent_id from V_Value where columnstyle_id=? and ").append(Constants.CASE_SENSITIVE?"value":"lower(value)").append(" like ?)").toString());
		}
		ResultSet rs = null;		
		try {
			PreparedStatement statement = ((HibernateEntityManager)structureService.getEntityManager()).getSession().connection().prepareStatement(new StringBuilder("select * from V_Reports where division_id=").append(getResearchId()).append((str.length()==0)?"":new StringBuilder(" and ").append(str).toString()).append((sidx.equals(""))?"":new StringBuilder(" order by ").append(Util.formatOrder(sidx)).append(" ").append(Util.formatOrderDir(sord)).toString()).append(" limit ").append(rows).append(" offset ").append(from).toString());
			int stt = 1;
			if (!batch_id.equals("")){
				statement.setString(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?batch_id:batch_id.toLowerCase()).append("%").toString());	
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
			return SUCCESS;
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
				if (shipped_id == null){
					String path = "";
					Long plate_id = rs.getLong("plate_id");
					if (plate_id != null){
						path = names.get(plate_id);
						if (path == null){
							path = structureService.containerPath(plate_id);
							names.put(plate_id, path);
						}
					}
					
					nv.add(new Select("root_id", structureService.rootName()));
					nv.add(new Select("plate_id", path));
					nv.add(new Select("row", (path.equals(""))?"":Character.toString("ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(rs.getInt("row")))));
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
				
				nv.add(new Select("shipped_id", (shipped_id==null)?"No":"Yes"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}				
		Query query = structureService.getEntityManager().createNativeQuery(new StringBuilder("select count(content_id) from V_Reports where division_id=").append(getResearchId()).append((str.length()==0)?"":new StringBuilder(" and ").append(str).toString()).toString());
		int stt = 1;

		if (!batch_id.equals("")){
			query.setParameter(stt++, new StringBuilder("%").append(Constants.CASE_SENSITIVE?batch_id:batch_id.toLowerCase()).append("%").toString());	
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
		tableRows.setTotal((records/rows)+1);
		tableRows.setRows(table);
		tableRows.setRecords(records);
		
		return SUCCESS;
		
	}
	
	public String reportImport(){	
		
		page = 1L;
		rows = 1000000L;
		
		searchReportImport();
		
		return SUCCESS;
	}
	
	public String quickInventory(){
		structure_id = getResearchId();
		return SUCCESS;
	}
	
	public String saveSearchQuery(){
		
		uploadInfo = new UploadInfo();
		
		SearchQuery searchQuery = new SearchQuery();
		
		name = Util.setStringLength(name, 4090);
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
	
	public String searchManager(){
		
		gridRows = new GridRows();		
		infoList = new ArrayList<GridInfo>();		
		structureService.gridInfo(new StringBuilder("select sq.searchquery_id,sq.name,sq.batch_id,sq.cellline,sq.catalognumber,sq.type_id,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate from USE_SearchQuery sq,USE_Action an where sq.division_id=").append(getResearchId()).append(" and sq.action_off_id is null and sq.action_id=an.action_id and an.user_id=").append(getUser().getUser_id()).append(" ").append("order by ").append(Util.formatOrder(sidx)).append(" ").append(Util.formatOrderDir(sord)).toString(), infoList);
		gridRows.setRows(infoList);
		
		return SUCCESS;
	}
	
	public String savedSearchQuery(){
		
		searchQuery = structureService.getEntityManager().find(SearchQuery.class, structure_id);
		
		List<SearchValue> searchValues = structureService.get(new StringBuilder("from SearchValue where structure_id=").append(structure_id).toString());
		
		searchQuery.setSearchValues(searchValues);
		
		searchQuery.setSearchquery_id(null);
		searchQuery.setDivision_id(null);
		searchQuery.setAction_id(null);
		
		return SUCCESS;
	}
		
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
	
	public String selectVisitedBox(){
		
		selectVisitedBox(12);
		
		return SUCCESS;
	}
	
	public String lastVisitedBox(){
		
		gridRows = new GridRows();		
		
		selectVisitedBox(40);
		
		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);
		gridRows.setRecords(infoList.size());
		
		return SUCCESS;
	}
	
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
				gridInfo.getCell().add((path.equals(""))?"":Character.toString("ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(rs.getInt("row"))));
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

}
