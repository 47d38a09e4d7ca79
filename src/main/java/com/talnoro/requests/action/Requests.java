/*
 * Backs the request and QC grid screens as an xwork2 Action whose public fields receive the
 * submitted form values. Writes (new requests, status changes, QC platform updates) go to the
 * injected structureService, and failures come back as a message in uploadInfo rather than as an
 * error result. Listings build native SQL and return a page through gridRows or infoList. Each
 * paged listing builds its filter text once and uses it in both a page query and a count query,
 * binding the LIKE placeholders in the same order both times. structureService must be set before
 * any action method runs, and every action method returns SUCCESS.
 */
package com.talnoro.requests.action;

import com.talnoro.base.Base;
import com.talnoro.base.Constants;
import com.talnoro.base.Util;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.mail.model.MailSettings;
import com.talnoro.requests.model.BatchRequest;
import com.talnoro.requests.model.RequestStatus;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.UploadInfo;
import com.opensymphony.xwork2.Action;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.hibernate.ejb.HibernateEntityManager;

public class Requests extends Base implements Action {
	
	
	/**
	 * Sets the type held by Base to zero and loads no data.
	 */
	public String execute() {
		setType(0l); 	    	
	    return SUCCESS;
	}
	
	/**
	 * A new instance is created by each write action, so a code from an earlier call never carries
	 * over.
	 */
	public UploadInfo uploadInfo;
	/**
	 * Saves the request, then mails a summary of it. If the save fails, the exception message
	 * becomes the code and no mail is sent. If the mail settings lookup fails, the method returns
	 * SUCCESS with no code. A mail failure sets the code, but the saved request stays saved.
	 */
	public String addRequest(){
		uploadInfo = new UploadInfo();
		// The division always comes from getResearchId(), replacing any value bound into
		// batchRequest, and shipto is copied from the top-level field.
		batchRequest.setDivision_id(getResearchId());
		batchRequest.setShipto(shipto);
		try{
			structureService.addRequest(batchRequest,getUser());
		}catch(Exception ex){
			uploadInfo.setCode(ex.getMessage());
			return SUCCESS;
		}
		MailSettings ms;
		try{
			// Settings are matched by the request's root_id and the request mail type, and rows
			// with action_off_id set are excluded.
			ms = structureService.find("from MailSettings where structure_id="+batchRequest.getRoot_id()+" and type_id="+Constants.MailTypeRequest+" and action_off_id is null");
		}catch(Exception ex){
			return SUCCESS;
		}
		// Each line reads "label  value" and notes comes last with no newline; string
		// concatenation turns a null field into the text "null".
		StringBuilder letter = new StringBuilder();
		letter.append("Ship to  "+batchRequest.getShipto()+"\n");
		letter.append("Project"+"  "+batchRequest.getCellline()+"\n");
		letter.append("Number of Vials  "+batchRequest.getVials()+"\n");
		letter.append("Catalog Number  "+batchRequest.getCatalognumber()+"\n");
		letter.append("Batch Number  "+batchRequest.getBatch()+"\n");
		letter.append("Notes  "+batchRequest.getNotes());
				
		try{
			structureService.mail(ms,letter.toString());
		}catch(Exception ex){
			uploadInfo.setCode(ex.getMessage());
		}
		return SUCCESS;
	}
	public String updateRequestStatus(){
		uploadInfo = new UploadInfo();
		try{
			structureService.updateRequestStatus(requestStatus, getUser());
		}catch(Exception ex){
			uploadInfo.setCode(ex.getMessage());
		}
		return SUCCESS;
	}
	public GridRows gridRows;
	/**
	 * Paging example: page=3 and rows=20 give offset 40; page=1 gives offset 0.
	 */
	public String allRequests(){
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		long offset = (page-1)*rows;
		StringBuilder filter = new StringBuilder();
		// Numeric filters are concatenated as numbers and need no placeholder. A shipto that isn't
		// a number throws NumberFormatException here, outside any try, so the exception leaves the
		// action.
		if(shipto!=null){
			// root_id is numeric; parse to keep the text out of the SQL
			filter.append(" and root_id="+Long.parseLong(shipto));
		}
		// The string filters add placeholders in a fixed order: cellline, catalognumber, batch,
		// notes, actiondate. Both binding blocks below must keep that order.
		if(cellline!=null){
			filter.append(" and cellline like ?");
		}
		if(vials!=null){
			filter.append(" and vials<="+vials);
		}
		if(catalognumber!=null)
			filter.append(" and catalognumber like ?");
		if(batch!=null)
			filter.append(" and batch like ?");
		if(notes!=null)
			filter.append(" and notes like ?");
		if(technician!=null){
			filter.append(" and us.user_id="+technician);
		}
		if(actiondate!=null)
			filter.append(" and to_char(an.actiondate,'YYYY-MM-DD HH24:MI') like ?");
    	// A status of 0 is treated the same as null, meaning no status filter.
    	if(status!=null&&status!=0){
	    		filter.append(" and rs.type_id="+status);
	    	}
    	
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select br.request_id as id, br.root_id as root_id, br.shipto, br.cellline as cellline, br.vials as vials, br.catalognumber as catalognumber, br.batch as batch, br.notes as notes,us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate, " );
			// Requests with no open status row get the empty label, because the left join yields a
			// null type_id.
			sql.append("case when rs.type_id=1 then 'Pending' when rs.type_id=2 then 'Completed' else '' end as status ");
			sql.append("from FWA_Request br ");
			// The left join keeps requests that have no status row, and only status rows with no
			// action_off_id are joined.
			sql.append("left join FWA_RequestStatus rs on br.request_id=rs.request_id and rs.action_off_id is null, ");
			sql.append("USE_Action an,USE_User us where br.division_id="+getResearchId()+" and br.action_off_id is null and br.action_id=an.action_id and an.user_id=us.user_id " );
			sql.append(filter).append(" ");
			// Identifiers can't be bound as parameters, so the sort column and direction pass
			// through Util.formatOrder and Util.formatOrderDir before they reach ORDER BY.
			sql.append("order by ").append(Util.formatOrder(sidx)).append(" ").append(Util.formatOrderDir(sord)).append(" ");
			sql.append("limit ").append(rows).append(" offset ").append(offset); 
			PreparedStatement pst = ((HibernateEntityManager)structureService.getEntityManager()).getSession().connection().prepareStatement(sql.toString());
			// Placeholder indexes start at 1 and advance only for filters that were actually
			// appended, so they line up with the "?" marks in the filter.
			int cnt = 1;        
			if(cellline!=null)
				pst.setString(cnt++,"%"+cellline+"%");
			if(catalognumber!=null)
				pst.setString(cnt++,"%"+catalognumber+"%");
			if(batch!=null)
				pst.setString(cnt++,"%"+batch+"%");
			if(notes!=null)
				pst.setString(cnt++,"%"+notes+"%");
			if(actiondate!=null)
				pst.setString(cnt++,"%"+actiondate+"%");
			
			structureService.gridInfo(pst, infoList);
		} catch (Exception ex) {
			// A failed page query is only logged. infoList may stay empty, and the count below
			// still runs.
			ex.printStackTrace();
		}
		// The count repeats FROM and WHERE with the same filter but without ORDER BY or LIMIT, so
		// it counts every matching row, not just the page.
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) from FWA_Request br " );
		sql.append("left join FWA_RequestStatus rs on br.request_id=rs.request_id and rs.action_off_id is null, " );
		sql.append("USE_Action an,USE_User us where br.division_id="+getResearchId()+" and br.action_off_id is null and br.action_id=an.action_id and an.user_id=us.user_id " );
		sql.append(filter);		
		Query query = structureService.getEntityManager().createNativeQuery(sql.toString());
		int cnt = 1;        
		if(cellline!=null)
			query.setParameter(cnt++,"%"+cellline+"%");
		if(catalognumber!=null)
			query.setParameter(cnt++,"%"+catalognumber+"%");
		if(batch!=null)
			query.setParameter(cnt++,"%"+batch+"%");
		if(notes!=null)
			query.setParameter(cnt++,"%"+notes+"%");
		if(actiondate!=null)
			query.setParameter(cnt++,"%"+actiondate+"%");
		
		long records = ((BigInteger)query.getSingleResult()).longValue();
		gridRows.setPage(page);
		// Example: records=45 and rows=20 give 45/20+1 = 3. A rows value of 0 makes this division
		// throw ArithmeticException.
		gridRows.setTotal(records/rows + 1);
		gridRows.setRows(infoList);
		gridRows.setRecords(records);
		return SUCCESS;
	}
	/**
	 * The argument goes straight into the SQL in front of IN. "not" lists batches that need QC and
	 * have no FWA_BatchQC row with qcrequired=1; "" lists batches that do have such a row. The
	 * type_id column is reached through two action-log hops (types 26 and 2) to a column value of
	 * style 1.
	 */
	private void awaitingqc(String in){
		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();
		long offset = (page-1)*rows;
		StringBuilder filter = new StringBuilder();
		if(cellline!=null){
			filter.append(" and cellline like ?");
		}
		
		if(catalognumber!=null)
			filter.append(" and catalognumber like ?");
		if(batch!=null)
			filter.append(" and batch like ?");
		// The parent filter matches the name of the parent batch through a subquery, not the
		// parent_id number.
		if(parent!=null)
			filter.append(" and ba.parent_id in (select ba1.batch_id from FWA_Batch ba1 where ba1.batch like ?)");
		if(type_id!=null){
	    		// type_id filters on the structure linked by the type-26 log, not on the displayed
	    		// value from cv1.
	    		filter.append(" and al26.structure_id="+type_id);
	    }    	
		if(technician!=null){
			filter.append(" and us.user_id="+technician);
		}
		if(actiondate!=null)
			filter.append(" and to_char(an.actiondate,'YYYY-MM-DD HH24:MI') like ?");
		try {
			StringBuilder sql = new StringBuilder();
			// A batch with no parent shows '' instead of null.
			sql.append("select ba.batch_id as id,ba.cellline,ba.catalognumber,ba.batch as batch," +
					"coalesce((select ba1.batch from FWA_Batch ba1 where ba.parent_id=ba1.batch_id),'') as parent," +
					"cv1.value as type_id, us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate ");
			sql.append("from FWA_Batch ba,USE_Action an,USE_User us,USE_ActionLog al26,USE_ActionLog al1,USE_ColumnValue cv1 where ");
			sql.append("ba.division_id="+getResearchId()+" and ba.qcrequired=true and ba.batch_id "+in+" in (select batch_id from FWA_BatchQC where qcrequired=1) and ba.action_off_id is null and ba.action_id=an.action_id and an.user_id=us.user_id and ");
			sql.append("ba.batch_id=al26.parent_id and al26.actiontype_id=26 and al26.active=true and al26.structure_id=al1.parent_id and al1.actiontype_id=2 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=1 "+filter+" ");
			sql.append("order by ").append(Util.formatOrder(sidx)).append(" ").append(Util.formatOrderDir(sord)).append(" ");
			sql.append("limit ").append(rows).append(" offset ").append(offset); 
			PreparedStatement pst = ((HibernateEntityManager)structureService.getEntityManager()).getSession().connection().prepareStatement(sql.toString());
			int cnt = 1;        
			if(cellline!=null)
				pst.setString(cnt++,"%"+cellline+"%");
			if(catalognumber!=null)
				pst.setString(cnt++,"%"+catalognumber+"%");
			if(batch!=null)
				pst.setString(cnt++,"%"+batch+"%");
			// parent is bound between batch and actiondate, matching where its placeholder sits in
			// the filter.
			if(parent!=null)
				pst.setString(cnt++,"%"+parent+"%");
			if(actiondate!=null)
				pst.setString(cnt++,"%"+actiondate+"%");
			
			structureService.gridInfo(pst, infoList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) from FWA_Batch ba,USE_Action an,USE_User us,USE_ActionLog al26,USE_ActionLog al1,USE_ColumnValue cv1 where ");
		sql.append("ba.division_id="+getResearchId()+" and ba.qcrequired=true and ba.batch_id "+in+" in (select batch_id from FWA_BatchQC where qcrequired=1) and ba.action_off_id is null and ba.action_id=an.action_id and an.user_id=us.user_id and ");
		sql.append("ba.batch_id=al26.parent_id and al26.actiontype_id=26 and al26.active=true and al26.structure_id=al1.parent_id and al1.actiontype_id=2 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=1 "+filter+" ");
		Query query = structureService.getEntityManager().createNativeQuery(sql.toString());
		int cnt = 1;        
		if(cellline!=null)
			query.setParameter(cnt++,"%"+cellline+"%");
		if(catalognumber!=null)
			query.setParameter(cnt++,"%"+catalognumber+"%");
		if(batch!=null)
			query.setParameter(cnt++,"%"+batch+"%");
		if(parent!=null)
			query.setParameter(cnt++,"%"+parent+"%");
		if(actiondate!=null)
			query.setParameter(cnt++,"%"+actiondate+"%");
		
		long records = ((BigInteger)query.getSingleResult()).longValue();
		gridRows.setPage(page);
		gridRows.setTotal(records/rows + 1);
		gridRows.setRows(infoList);
		gridRows.setRecords(records);
	}
	/**
	 * Batches still awaiting QC.
	 */
	public String allAwaitingqc(){
		awaitingqc("not");
		return SUCCESS;
	}	
	/**
	 * Batches whose QC is already recorded.
	 */
	public String allAwaitingqcHistory(){
		awaitingqc("");
		return SUCCESS;
	}
	
	public BatchRequest batchRequest = new BatchRequest();
	public String shipto;
	public Long request_id;
	public RequestStatus requestStatus = new RequestStatus();
	public Long status;
	public String cellline;
	public Long vials;
	public String catalognumber;
	public String batch;
	public String parent;
	public String notes;
	public Long technician;
	public String actiondate;
	
	/**
	 * Appends two result sets to the same infoList: first the single request row, then its status
	 * history, newest first by requeststatus_id. Both queries are limited to the current division,
	 * so a request_id from another division returns no rows.
	 */
	public String requestStatus(){
		infoList = new ArrayList<GridInfo>();
		StringBuilder sql = new StringBuilder();
		sql.append("select br.request_id as id, br.root_id, br.shipto, br.cellline, br.vials, br.catalognumber, br.batch, br.notes,us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate " );
		sql.append("from FWA_Request br,USE_Action an,USE_User us where br.request_id="+request_id+" and br.division_id="+getResearchId()+" and br.action_id=an.action_id and an.user_id=us.user_id");
		structureService.gridInfo(sql.toString(), infoList);
		
		sql = new StringBuilder();
		sql.append("select rs.type_id as type_id, rs.note,us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate " );
		sql.append("from FWA_RequestStatus rs,USE_Action an,USE_User us where rs.request_id="+request_id+" and rs.request_id in (select br.request_id from FWA_Request br where br.division_id="+getResearchId()+") and rs.action_id=an.action_id and an.user_id=us.user_id ");
		sql.append("order by requeststatus_id desc");
		structureService.gridInfo(sql.toString(), infoList);
		return SUCCESS;
	}
	
	/**
	 * Lists every QC platform in the division, each with the given batch's QC row if there is one.
	 * A missing row shows qcrequired as 2 and empty strings for user and date.
	 */
	public String validationPlatform(){
		infoList = new ArrayList<GridInfo>();
		StringBuilder sql = new StringBuilder();
		sql.append("select aq.awaitingqc_id,aq.name,coalesce(bq.qcrequired,2),coalesce(us.screenname,''),");
		sql.append("coalesce(to_char(an.actiondate,'YYYY-MM-DD HH24:MI'),'') from FWA_AwaitingQC aq ");
		sql.append("left join FWA_BatchQC bq on aq.awaitingqc_id=bq.awaitingqc_id and bq.batch_id="+batch_id+" ");
		sql.append("left join USE_Action an on an.action_id=bq.action_id ");
		sql.append("left join USE_User us on us.user_id=an.user_id ");
		sql.append("where aq.division_id="+getResearchId());
		structureService.gridInfo(sql.toString(), infoList);
		return SUCCESS;
	}

	/**
	 * Collects the submitted values with the inherited helpers under the prefixes value_add_,
	 * value_plf_ and value_new_, and passes all three collections to the service in one call.
	 */
	public String updateValidationPlatform(){
		uploadInfo = new UploadInfo();
		List<NameValue> values = new ArrayList<NameValue>();
		makeValues(values, "value_add_");
		Map<Long,String> value_plf = new HashMap<Long,String>();
		makeNameValues(value_plf, "value_plf_");
		Map<Long,String> value_new = new HashMap<Long,String>();
		makeNameValues(value_new, "value_new_");
		try{
			structureService.updateValidationPlatform(getResearchId(),
					batch_id,values,value_plf,value_new,getUser(),uploadInfo);
		}catch(Exception ex){
			// The exception message is used only when the service has not already set a code, so a
			// code the service set wins.
			if(uploadInfo.getCode().equals(""))
				uploadInfo.setCode(ex.getMessage());
		}
		return SUCCESS;
	}
	public Long type_id;
	public Long batch_id;
	/**
	 * Injected through the setter below; every action method uses it.
	 */
	private StructureInterface structureService;

	public StructureInterface getStructureService() {
		return structureService;
	}
	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}
	public List<GridInfo> infoList;
	/**
	 * Rows per page; it sets both the LIMIT and the page count.
	 */
	public long rows;
	public long page;
	/**
	 * The default sort column is empty and the default direction is ascending; both pass through
	 * the Util formatters.
	 */
	public String sidx="";
	public String sord="asc";
}
