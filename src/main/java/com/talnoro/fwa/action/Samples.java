/*
 * Serves the pages and jqGrid data for batches, samples, shipments and reasons, and each public
 * method is an action entry point that returns SUCCESS after filling public fields for the view.
 * Request values arrive in the public fields. Page methods pass the servlet path to lastVisited.
 * Grid methods build native SQL limited to the current division, bind the optional filters in the
 * order they were appended, and fill gridRows from a page query plus a count query. Autocomplete
 * methods fill search with up to 40 matches per query, and the statistics entry points call
 * vialStatisticsParameters first because later steps read the queryParameters it builds.
 */
package com.talnoro.fwa.action;

import com.talnoro.base.Base;
import com.talnoro.base.Constants;
import com.talnoro.base.Util;
import com.talnoro.cellculture.mapping.NameValue;
import com.talnoro.cellculture.mapping.Search;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.HBatch;
import com.talnoro.fwa.model.Reason;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.jqGrid.QueryParameters;
import com.talnoro.jqGrid.Select;
import com.talnoro.jqGrid.Statistics;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.pts.model.User;
import com.talnoro.pts.model.UserCategoryDivision;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.Count;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Graph;
import com.opensymphony.xwork2.Action;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.Query;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.ejb.HibernateEntityManager;

/**
 * Calls getUser, getResearch, getResearchId, getServletPath, locationsQuery, inDivision and
 * checkParameters, which come from Base or its supertypes; the xwork2 Action interface supplies
 * SUCCESS.
 */
public class Samples extends Base implements Action {
	
	/**
	 * Renders the default view without loading any data.
	 */
	public String execute() {
		return SUCCESS;
	}

	public String components() {
		// Looks up the current user's unsuppressed UserCategoryDivision row for the current
		// division; the redirect target url is taken from its lastVisited value.
		UserCategoryDivision ucd=structureService.find("from UserCategoryDivision where user_id="+getUser().getUser_id()+" and division_id="+getResearch().getDivision_id()+" and action_off_id is null");
		// A null or empty last visit falls back to the batch list with type=3 as the start page.
		if (ucd.getLastVisited()!=null && !ucd.getLastVisited().equals(""))		
			url=ucd.getLastVisited();
		else
			url="/batches?type=3";
			
		return SUCCESS;
	}
	/**Shipments**/
	public String shipments() {
		// Passes the servlet path, division and user to lastVisited before showing the page;
		// components later reads lastVisited from the UserCategoryDivision row of the same user
		// and division.
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		return SUCCESS;
	}

	public String shipping() {
		// Records this page's path through lastVisited, as shipments does.
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		return SUCCESS;
	}
	
	public String intransit() {
		// Records this page's path through lastVisited, as shipments does.
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		return SUCCESS;
	}
	
	public String arrival() {
		// Records this page's path through lastVisited, as shipments does.
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		return SUCCESS;
	}
	
	public String allReasons() {
		// Fills one grid page of reasons of type_id in the current division, skipping suppressed
		// ones (action_off_id set), with the technician and time of the creating action.
		gridRows=new GridRows();
		infoList=new ArrayList<GridInfo>();

		// Pages are 1-based, so page 3 with rows 20 gives offset 40 and returns rows 41 to 60.
		long from=(page-1)*rows;		
		// Sort column and direction pass through Util.formatOrder and Util.formatOrderDir before
		// being inlined; state_id 0 shows intransit as No and any other value shows Yes.
		structureService.gridInfo("select re.reason_id as id,re.name,re.description, us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate, " +
				"case when re.state_id=0 then 'No' else 'Yes' end as intransit, " +
				"case when re.sendmail=true then 'Yes' else 'No' end as sendmail " +
				"from FWA_Reason re,USE_Action an,USE_User us " +
				"where re.division_id="+getResearchId()+" and type_id="+type_id+" and re.action_off_id is null and " +
				"re.action_id=an.action_id and an.user_id=us.user_id " +
				"order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord)+" " +
				"limit "+rows+" offset "+from,infoList);

		// The count uses the same division, type and suppression filter as the page query, so the
		// record total matches the grid.
		long records=structureService.getValue("select count(*) from FWA_Reason where division_id="+getResearchId()+" and type_id="+type_id+" and action_off_id is null").longValue();

		gridRows.setPage(page);
		// Total pages is records/rows plus one in integer division, so 45 records at 20 rows gives
		// 3; rows of 0 throws ArithmeticException, which this method does not catch.
		gridRows.setTotal((records/rows)+1);
		gridRows.setRows(infoList);
		gridRows.setRecords(records);

		return SUCCESS;
	}

	public String editReason() {
		// Any exception, including a null oper or a non-numeric id, is caught and its message
		// returned in message instead of failing the request.
		try {				
			// oper values other than add, edit and del do nothing and leave row_id at 0.
			if (oper.equals("add")) {
				Reason reason=new Reason();
				reason.setName(name);

				reason.setDescription(description);
				
				reason.setType_id(type_id);

				// intransit and sendmail are applied only when sent; Constants.Yes gives state 1
				// or true, and any other value gives 0 or false.
				if (intransit!=null) reason.setState_id(intransit.equals(Constants.Yes)?1l:0l);
				if (sendmail!=null) reason.setSendmail(sendmail.equals(Constants.Yes));

				// The service creates the reason in the current division for the current user and
				// returns the new id, which the grid receives through row_id.
				row_id=structureService.addReason(reason,getResearchId(),getUser().getUser_id());
			} 
			else if (oper.equals("edit")) {
				// The lookup includes the division, so an id from another division does not match
				// and the edit stops with an exception reported in message.
				Reason data=structureService.find("from Reason where reason_id="+Long.valueOf(id)+" and division_id="+getResearchId());
				data.setName(name);

				data.setDescription(description);

				if (intransit!=null) data.setState_id(intransit.equals(Constants.Yes)?1l:0l);
				if (sendmail!=null) data.setSendmail(sendmail.equals(Constants.Yes));

				// type_id is left unchanged on edit; only the name, the description and the two
				// optional flags change.
				structureService.editReason(data);

				row_id=Long.valueOf(id);					
			}
			else if (oper.equals("del")) {

				Reason data=structureService.find("from Reason where reason_id="+Long.valueOf(id)+" and division_id="+getResearchId());
				// Deleting suppresses the reason rather than removing the row, and a reason
				// already suppressed is left as it is, so a repeated del still returns its id
				// without a second suppression.
				if (data.getAction_off_id()==null)
					structureService.supressReason(data,getUser().getUser_id());

				row_id=Long.valueOf(id);					
			}
		} catch (Exception e) {	message=e.getMessage(); }
		return SUCCESS;
	}

	public String editBatch() {
		// Only oper edit is handled, and the batch must belong to the current division.
		try {
			if (oper.equals("edit")) {
				Batch tmp=structureService.find("from Batch where batch_id="+Long.valueOf(id)+" and division_id="+getResearchId());
				// The HBatch is built from tmp before the three setters run, so it is constructed
				// while tmp still holds the stored values; it is passed to the service alongside
				// the edited batch.
				HBatch hbatch=new HBatch(tmp);

				tmp.setCellline(cellline);
				tmp.setCatalognumber(catalognumber);
				tmp.setBatch(batch);

				// Passes the edited batch, the HBatch, the constant 16 and the current user to the
				// service.
				structureService.editBatch(tmp,hbatch,16l,getUser().getUser_id());

				row_id=Long.valueOf(id);
			}
		} catch (Exception e) {	message=e.getMessage(); }
		return SUCCESS;
	}

	/**Rejects a parent batch that already lies in the tree of batch_id**/
	public String findBatchTree() {
		// uploadInfo carries no code when the parent is accepted; a code is set only for a closed
		// path or for a failure.
		uploadInfo=new UploadInfo();
		try {
			// parent_id holds a batch name, not an id; single quotes are doubled for the literal,
			// and only active batches of the current division match.
			Batch batch=structureService.find("from Batch where batch='"+String.valueOf(parent_id).replace("'","''")+"' and division_id="+getResearchId()+" and action_off_id is null");

			graphs=new ArrayList<Graph>();
			// graphs is reset first because batchTree(String) appends to it; the BatchTreeId
			// procedure runs from batch_id, the batch being edited.
			batchTree("BatchTreeId");
			for (int i=0;i<graphs.size();i++)
				if (graphs.get(i).getStructure_id().equals(batch.getBatch_id())) {
					uploadInfo.setCode("Closed Path is not allowed, Parent Batch: "+parent_id);
					return SUCCESS;
				}
		} catch (Exception e) {	uploadInfo.setCode("Incorrect Parent Batch: "+parent_id); }
		return SUCCESS;
	}

	/**Subjects**/
	public String subjects() {
		// Records this page's path through lastVisited, as shipments does.
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		return SUCCESS;
	}
	
	public String allSubjects() {	
		// Builds one grid page of cell lines with their batch count and sample totals, optionally
		// filtered by part of a cell line name.
		gridRows=new GridRows();
		infoList=new ArrayList<GridInfo>();

		long from=(page-1)*rows;

			/**Filters**/
			StringBuilder str=new StringBuilder();
			// Filters go in as ? placeholders; the count query below reuses the same text, so both
			// take the same parameters.
			if (cellline!=null) str.append(" and ba.cellline like ?");

			try {
				// The inner query gives one row per batch with the count of active type-21 entries
				// whose parent is that batch. It also counts the structures of those entries that
				// have an active type-9 entry, and those that have an active type-22 or type-28
				// entry. The outer query sums these counts per cell line.
				PreparedStatement s = ((HibernateEntityManager) structureService.getEntityManager()).getSession().connection()
						.prepareStatement("select tmp.cellline as id,tmp.cellline as cellline,sum(tmp.batches) as batches,sum(samples) as total,sum(remaining) as remaining,sum(shipped) as shipped from ( " +
								"select ba.division_id as division_id, ba.cellline as cellline, count(ba.batch_id) as batches, " +

								"(select count(*) from USE_ActionLog al21 where al21.parent_id=ba.batch_id and al21.actiontype_id=21 and al21.active=true) as samples, "+

								"(select count(al9.structure_id) from USE_ActionLog al21, USE_ActionLog al9 where al21.parent_id=ba.batch_id and al21.actiontype_id=21 and al21.active=true " +
								"and al21.structure_id=al9.structure_id and al9.actiontype_id=9 and al9.active=true) as remaining, "+

								"(select count(al22.structure_id) from USE_ActionLog al21, USE_ActionLog al22 where al21.parent_id=ba.batch_id and al21.actiontype_id=21 and al21.active=true " +
								"and al21.structure_id=al22.structure_id and al22.actiontype_id in (22,28) and al22.active=true) as shipped "+

								"from FWA_Batch ba where ba.division_id="+getResearchId()+" "+str+" "+
								"group by ba.division_id,ba.cellline,ba.batch_id "+
								") tmp "+
								"group by tmp.division_id,tmp.cellline "+
								"order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord)+" " +
								"limit "+rows+" offset "+from);
				// JDBC placeholders are numbered from 1 and are bound in the order the filters
				// were appended.
				int stt=1;
				if (cellline!=null) s.setString(stt++,"%"+cellline+"%");							
				
				structureService.gridInfo(s,infoList);
			} catch (Exception e) {	e.printStackTrace(); }


			// Counts distinct cell lines under the same division and filter, which equals the
			// number of groups in the outer query.
			Query q=structureService.getEntityManager().createNativeQuery("select count(distinct ba.cellline) from FWA_Batch ba where ba.division_id="+getResearchId()+" "+str);
				
			int stt=1;
			if (cellline!=null) q.setParameter(stt++,"%"+cellline+"%");			
			
			long records=((BigInteger) q.getSingleResult()).longValue();

			gridRows.setPage(page);
			gridRows.setTotal((records/rows)+1);
			gridRows.setRows(infoList);
			gridRows.setRecords(records);
	
			return SUCCESS;
	}

	/**Batches**/	
	public String batches() {		
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		
		// A missing open_id becomes 0, so the view always receives a value.
		if (open_id==null) open_id=0l;

		return SUCCESS;
	}
	
	/**
	 * Limits the batch grid to the lineage of a named batch. When batch holds a name other than
	 * the empty string or the placeholder "Type Batch", the method finds that batch by name and
	 * fills batch_id and graphs through batchTree(). It then returns a where fragment listing the
	 * node ids; otherwise, or when no batch matches, it returns an empty string.
	 */
	private String trackLineage() {
		if (batch!=null && !batch.equals("") && !batch.equals("Type Batch")) {
			// The name lookup has no division filter, unlike the grid query that uses the result.
			Batch tmp=structureService.find("from Batch where batch='"+batch.replace("'","''")+"'");
			if (tmp==null) return "";
			batch_id=tmp.getBatch_id();

			// Overwrites batch_id and graphs as a side effect.
			batchTree();
			StringBuilder str=new StringBuilder();
			
			for (Graph graph : graphs) {
				if (str.length()!=0) str.append(",");
				str.append(graph.getStructure_id());
			}
			// With nodes 5, 8 and 9 the fragment is " ba.batch_id in (5,8,9) and ", ready to go in
			// front of the division condition.
			return " ba.batch_id in ("+str+") and ";
		} 
		else
			return "";
	}
	
	public String allBatches() {
		// Builds one grid page of active batches in the division. Each row shows the parent name,
		// the QC flag, a type value from a linked column value, the technician, the creation time,
		// a document count and the sample totals.
		gridRows=new GridRows();
		infoList=new ArrayList<GridInfo>();

		long from=(page-1)*rows;
			
			/**Filters**/
			StringBuilder str=new StringBuilder();

			// Each non-null filter adds a condition; text filters are partial matches bound as
			// %value%.
			if (open_id!=null) str.append(" and ba.batch_id = ?");
			if (cellline!=null) str.append(" and ba.cellline like ?");
			if (catalognumber!=null) str.append(" and ba.catalognumber like ?");
			if (batchname!=null) str.append(" and ba.batch like ?");
			if (parent!=null) str.append(" and ba.parent_id in (select ba1.batch_id from FWA_Batch ba1 where ba1.batch like ?)");
			// qcrequired is inlined, not bound: 1 keeps batches needing QC, and any other value
			// keeps those not needing it.
			if (qcrequired!=null) str.append(" and ba.qcrequired="+(qcrequired==1));
			// type_id 0 turns the type filter off; otherwise it must equal the structure that the
			// active type-26 entry links to the batch.
			if (type_id!=0) str.append(" and al26.structure_id="+type_id);
			if (technician!=null) str.append(" and us.user_id=?");
			// actiondate is normalized by Util.validateDate, and only a non-null result adds the
			// from-date filter.
			actiondate=Util.validateDate(actiondate);
			if (actiondate!=null) str.append(" and an.actiondate >= to_timestamp(?,'YYYY-MM-DD')");

			try {
				// trackLineage() is called inside the query text, so the lineage procedures run
				// while this query is built and again for the count. The service's documentsCount
				// supplies a select fragment for ba.batch_id with the constant 29.
				PreparedStatement s = ((HibernateEntityManager) structureService.getEntityManager()).getSession().connection()
						.prepareStatement(
								"select ba.batch_id as id,ba.cellline,ba.catalognumber,ba.batch as batchname," +
								"coalesce((select ba1.batch from FWA_Batch ba1 where ba.parent_id=ba1.batch_id),'') as parent," +
								"case when ba.qcrequired=false then 'No' else 'Yes' end as qcrequired," +
								"cv1.value as type_id, " +
								"us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate, " +
								structureService.documentsCount("ba.batch_id",29l) +
								"(select count(*) from USE_ActionLog al21 where al21.parent_id=ba.batch_id and al21.actiontype_id=21 and al21.active=true) as total, "+
								"(select count(al9.structure_id) from USE_ActionLog al21, USE_ActionLog al9 where al21.parent_id=ba.batch_id and al21.actiontype_id=21 and al21.active=true " +
								"and al21.structure_id=al9.structure_id and al9.actiontype_id=9 and al9.active=true) as remaining, "+
								"(select count(al22.structure_id) from USE_ActionLog al21, USE_ActionLog al22 where al21.parent_id=ba.batch_id and al21.actiontype_id=21 and al21.active=true " +
								"and al21.structure_id=al22.structure_id and al22.actiontype_id in (22,28) and al22.active=true) as shipped "+
								"from FWA_Batch ba,USE_Action an,USE_User us,USE_ActionLog al26,USE_ActionLog al1,USE_ColumnValue cv1 " +							
								"where "+trackLineage()+" ba.division_id="+getResearchId()+" and ba.action_off_id is null and ba.action_id=an.action_id and an.user_id=us.user_id and " +
								"ba.batch_id=al26.parent_id and al26.actiontype_id=26 and al26.active=true and al26.structure_id=al1.parent_id and al1.actiontype_id=2 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=1 "+							
								str+" "+
								"order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord)+" " +
								"limit "+rows+" offset "+from);
				// Binding order must match the append order above; qcrequired and type_id are
				// inlined and take no slot. With only cellline and technician set, cellline is
				// bound at 1 and technician at 2.
				int stt=1;
				if (open_id!=null) s.setLong(stt++,open_id);
				if (cellline!=null) s.setString(stt++,"%"+cellline+"%");
				if (catalognumber!=null) s.setString(stt++,"%"+catalognumber+"%");
				if (batchname!=null) s.setString(stt++,"%"+batchname+"%");
				if (parent!=null) s.setString(stt++,"%"+parent+"%");
				// technician holds a user id as text; a non-numeric value throws here, where the
				// try only prints it, but the same parse in the count binding below is not caught.
				if (technician!=null) s.setLong(stt++,Long.valueOf(technician));
				if (actiondate!=null) s.setString(stt++,actiondate);

				structureService.gridInfo(s,infoList);
			} catch (Exception e) {	e.printStackTrace(); }

			// The count reuses the lineage prefix and the filter text with the action, user and
			// type-26 joins, and binds the parameters in the same order.
			Query q=structureService.getEntityManager().createNativeQuery(
					"select count(*) "+
					"from FWA_Batch ba,USE_Action an,USE_User us,USE_ActionLog al26 " +
					"where "+trackLineage()+" ba.division_id="+getResearchId()+" and ba.action_off_id is null and ba.action_id=an.action_id and an.user_id=us.user_id and " +
					"ba.batch_id=al26.parent_id and al26.actiontype_id=26 and al26.active=true "+
					str);
			
			int stt=1;
			if (open_id!=null) q.setParameter(stt++,open_id);
			if (cellline!=null) q.setParameter(stt++,"%"+cellline+"%");
			if (catalognumber!=null) q.setParameter(stt++,"%"+catalognumber+"%");
			if (batchname!=null) q.setParameter(stt++,"%"+batchname+"%");
			if (parent!=null) q.setParameter(stt++,"%"+parent+"%");
			if (technician!=null) q.setParameter(stt++,Long.valueOf(technician));
			if (actiondate!=null) q.setParameter(stt++,actiondate);

			long records=((BigInteger) q.getSingleResult()).longValue();

			gridRows.setPage(page);
			gridRows.setTotal((records/rows)+1);
			gridRows.setRows(infoList);
			gridRows.setRecords(records);
		
		return SUCCESS;			
	}

	public String batch() {		
		// Autocomplete for batch names in the division, matched anywhere in the name and capped at
		// 40; with Constants.CASE_SENSITIVE false, both the column and the term are lowercased.
		search=new ArrayList<Search>();

		ResultSet rs=
				structureService.query("select ba.batch_id,ba.batch from FWA_Batch ba where ba.division_id="+getResearchId()+" and " +
						(Constants.CASE_SENSITIVE?"ba.batch ":"lower(ba.batch) ")+"like ? limit 40",
						"%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%");
		// A null result set leaves search empty.
		if (rs!=null)
			try {
				while (rs.next()) {
					Search s=new Search();

					String value=rs.getString("batch");
					// The id is the batch id while the label and value are the name, so the picker
					// shows names but can return the id.
					s.setId(Long.toString(rs.getLong("batch_id")));
					s.setLabel(value);					
					s.setValue(value);
					
					search.add(s);					
				}
			} catch (Exception e) {	e.printStackTrace(); }

		return SUCCESS;
	}
	
	public String cellline() {		
		// Autocomplete for cell lines from two sources: batch cell lines first, then column style
		// 32 values on structures in the division. Each query is capped at 40, so there can be up
		// to 80 suggestions.
		search=new ArrayList<Search>();

		// Remembers the names from the first query so the second query does not repeat them.
		Set<String> values=new HashSet<String>();
		
		ResultSet rs=
				structureService.query("select distinct ba.cellline as value from FWA_Batch ba where ba.division_id="+getResearchId()+" and " +
						(Constants.CASE_SENSITIVE?"ba.cellline ":"lower(ba.cellline) ")+"like ? limit 40",
						"%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%");
		// When the first query yields no result set, the second query is skipped as well.
		if (rs==null) return SUCCESS;
		try {
			while (rs.next()) {
				String value=rs.getString("value");
				
				values.add(value);
				
				Search s=new Search();
				s.setId(value);
				s.setLabel(value);					
				s.setValue(value);
				
				search.add(s);					
			}
		} catch (Exception e) {	e.printStackTrace(); }
		
		rs=
				structureService.query("select distinct cv32.value as value from USE_Structure st,USE_ActionLog al32,USE_ColumnValue cv32 where st.division_id="+getResearchId()+" and st.structure_id=al32.parent_id and " +
						"al32.actiontype_id=32 and al32.active=true and al32.structure_id=cv32.columnvalue_id and " +
						"cv32.columnstyle_id=32 and "+
						(Constants.CASE_SENSITIVE?"cv32.value ":"lower(cv32.value) ")+"like ? limit 40",
						"%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%");
		if (rs!=null)
			try {
				while (rs.next()) {
					String value=rs.getString("value");
					// Skips a value already suggested from batches; the second query is itself
					// distinct.
					if (values.contains(value))
						continue;
					
					Search s=new Search();
					s.setId(value);
					s.setLabel(value);					
					s.setValue(value);
					
					search.add(s);					
				}
			} catch (Exception e) {	e.printStackTrace(); }

		return SUCCESS;
	}
	
	public String catalognumber() {		
		// Autocomplete for catalog numbers in the division, distinct and capped at 40; id, label
		// and value all hold the catalog number.
		search=new ArrayList<Search>();

		ResultSet rs=
				structureService.query("select distinct ba.catalognumber from FWA_Batch ba where ba.division_id="+getResearchId()+" and " +
						(Constants.CASE_SENSITIVE?"ba.catalognumber ":"lower(ba.catalognumber) ")+"like ? limit 40",
						"%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%");
		if (rs!=null)
			try {
				while (rs.next()) {
					Search s=new Search();

					String value=rs.getString("catalognumber");
					s.setId(rs.getString("catalognumber"));
					s.setLabel(value);					
					s.setValue(value);
					
					search.add(s);					
				}
			} catch (Exception e) {	e.printStackTrace(); }

		return SUCCESS;
	}
	
	public String columnValue() {		
		// Autocomplete over the values of the column style whose id is passed in id; this query
		// has no division filter, and a non-numeric id throws before the query runs.
		search=new ArrayList<Search>();

		ResultSet rs=
				structureService.query("select distinct cv.value from USE_ColumnValue cv where cv.columnstyle_id="+Long.valueOf(id)+" and " +
						(Constants.CASE_SENSITIVE?"cv.value ":"lower(cv.value) ")+"like ? limit 40",
						"%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%");
		if (rs!=null)
			try {
				while (rs.next()) {
					Search s=new Search();

					String value=rs.getString("value");
					s.setId(value);
					s.setLabel(value);					
					s.setValue(value);
					
					search.add(s);					
				}
			} catch (Exception e) {	e.printStackTrace(); }

		return SUCCESS;
	}

	/**Remaining samples per cell line**/
	private void cellLines(Map<String,Count> lines,ResultSet rs) {
		// Adds each row's remaining value to the Count for its cell line: the first row for a name
		// creates a Count from its value, and later rows pass their value to increment.
		// allCellLines calls this twice on the same map so both sources meet under one name, and a
		// read failure is printed and keeps the rows read so far.
		if (rs!=null)
			try {
				while (rs.next()) {
					String cellline=rs.getString("cellline");
					Long remaining=rs.getLong("remaining");

					Count tmp=lines.get(cellline);
					if (tmp==null) {
						tmp=new Count(remaining);
						lines.put(cellline,tmp);
					} else
						tmp.increment(remaining);
				}
			} catch (Exception e) {	e.printStackTrace(); }
	}

	public String allCellLines() {
		// Lists cell lines with their remaining counts from both sources, without paging.
		gridRows=new GridRows();
		infoList=new ArrayList<GridInfo>();
	
		// TreeMap keeps the rows sorted by cell line name.
		Map<String,Count> lines=new TreeMap<String,Count>();

		// First source: each batch in the division, with the count of structures on its type-21
		// entries that have an active type-9 entry.
		ResultSet rs=structureService.query("select ba.cellline as cellline, " +
				"(select count(al9.structure_id) from USE_ActionLog al21, USE_ActionLog al9 where al21.parent_id=ba.batch_id and al21.actiontype_id=21 and al21.active=true " +
				"and al21.structure_id=al9.structure_id and al9.actiontype_id=9 and al9.active=true) as remaining "+
				"from FWA_Batch ba where ba.division_id="+getResearchId());
		cellLines(lines,rs);

		// Second source: structures in the division with an active column style 32 value that are
		// not the structure of an active type-21 entry; each adds 1 when its type-9 entry is
		// active and 0 otherwise.
		rs=structureService.query("select cv32.value as cellline, " +
				"case when al9.active then 1 else 0 end as remaining " +
				"from USE_Structure st,USE_ColumnValue cv32,USE_ActionLog al32,USE_ActionLog al9 " +
				"where st.division_id="+getResearchId()+" and st.structure_id=al32.parent_id  and " +
				"al32.actiontype_id=32 and al32.active=true and al32.structure_id=cv32.columnvalue_id and " +
				"cv32.columnstyle_id=32 and al32.parent_id=al9.structure_id and " +
				"al9.actiontype_id=9 and al9.structure_id not in (select structure_id from USE_ActionLog al21 where al21.actiontype_id=21 and al21.active=true)");
		cellLines(lines,rs);

		for (Map.Entry<String,Count> entry : lines.entrySet()) {
			GridInfo gridInfo=new GridInfo();			
			gridInfo.setCell(new ArrayList<String>());	

			// The name fills both the id cell and the cell line cell.
			gridInfo.getCell().add(entry.getKey());			
			gridInfo.getCell().add(entry.getKey());			
			gridInfo.getCell().add(entry.getValue().getCount().toString());			
			
			infoList.add(gridInfo);
		}

		// All rows are returned at once, so records is the list size and page is echoed unchanged.
		long records=infoList.size();

		gridRows.setPage(page);
		gridRows.setTotal((records/rows)+1);
		gridRows.setRows(infoList);
		gridRows.setRecords(records);

		return SUCCESS;
	}

	/**Shipments History**/
	public String allShipments() {
		// Builds one grid page of shipments in one of two modes, chosen by whether reason_id is
		// sent.
		gridRows=new GridRows();
		infoList=new ArrayList<GridInfo>();

		long from=(page-1)*rows;

			/**Filters**/
			StringBuilder str=new StringBuilder();

			// description defaults to an empty string, so an empty value turns this filter off;
			// the other text filters are off when null.
			if (!description.equals("")) str.append(" and sh.description like ?");
			if (shipping!=null) str.append(" and sh.cdate like ?");
			if (removal!=null) str.append(" and sh.removal like ?");
			if (reason!=null) str.append(" and re.name like ?");
			if (technician!=null) str.append(" and us.user_id=?");
			// stechnician is a Long and is inlined, so it takes no placeholder slot.
			if (stechnician!=null) str.append(" and ous.user_id="+stechnician);
			actiondate=Util.validateDate(actiondate);
			if (actiondate!=null) str.append(" and an.actiondate >= to_timestamp(?,'YYYY-MM-DD')");
			sactiondate=Util.validateDate(sactiondate);
			if (sactiondate!=null) str.append(" and oan.actiondate >= to_timestamp(?,'YYYY-MM-DD')");

			StringBuilder reasonIds=new StringBuilder();
			if (reason_id!=null) {
				// With reason_id set, shipments are limited to unsuppressed reasons of the
				// division with state 1; the value of reason_id itself is not used.
				List<Long> ids=structureService.get("select reason_id from Reason where division_id="+getResearchId()+" and action_off_id is null and state_id=1");
				for (Long id : ids) {
					if (reasonIds.length()!=0) reasonIds.append(",");
					reasonIds.append(id);
				}
			}
			// A "0" keeps the IN list non-empty when no reasons qualify.
			if (reasonIds.length()==0) reasonIds.append("0");

			try {
				// Without reason_id, the query lists shipments including suppressed ones and
				// left-joins the off action and its user for the stechnician and sactiondate
				// columns; total counts every type-22 entry. With reason_id, it lists only
				// unsuppressed shipments with the collected reasons, and total counts active
				// type-22 entries only.
				PreparedStatement s = ((HibernateEntityManager) structureService.getEntityManager()).getSession().connection()
						.prepareStatement("select sh.shipping_id as id,sh.description as description,sh.cdate as shipping,sh.removal as removal,re.name as reason," +
								"us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate, " +
								structureService.documentsCount("sh.shipping_id",33l) +
								(reason_id==null?"(select count(*) from USE_ActionLog where parent_id=sh.shipping_id and actiontype_id=22) as total, " +
										"ous.screenname as stechnician,to_char(oan.actiondate,'YYYY-MM-DD HH24:MI') as sactiondate from FWA_Shipping sh " +
										"left join USE_Action oan on sh.action_off_id=oan.action_id " +
										"left join USE_User ous on oan.user_id=ous.user_id, ":
											"(select count(*) from USE_ActionLog where parent_id=sh.shipping_id and actiontype_id=22 and active=true) as total from FWA_Shipping sh,")+
											"FWA_Reason re,USE_Action an,USE_User us " +
											"where sh.division_id="+getResearchId()+" and "+(reason_id==null?"":"sh.action_off_id is null and sh.reason_id in ("+reasonIds+") and ")+"sh.reason_id=re.reason_id and sh.action_id=an.action_id and an.user_id=us.user_id "+
											str+" " +
											"order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord)+" " +
											"limit "+rows+" offset "+from);
				// Bound in the order the filters were appended; stechnician is skipped because it
				// is inlined.
				int stt=1;
				if (!description.equals("")) s.setString(stt++,"%"+description+"%");
				if (shipping!=null) s.setString(stt++,"%"+shipping+"%");
				if (removal!=null) s.setString(stt++,"%"+removal+"%");
				if (reason!=null) s.setString(stt++,"%"+reason+"%");
				if (technician!=null) s.setLong(stt++,Long.valueOf(technician));
				if (actiondate!=null) s.setString(stt++,actiondate);
				if (sactiondate!=null) s.setString(stt++,sactiondate);					

				structureService.gridInfo(s,infoList);
			} catch (Exception e) {	e.printStackTrace(); }


			// The count repeats the mode choice and the filter text, so the record total matches
			// the page query.
			Query q=structureService.getEntityManager().createNativeQuery("select count(*) "+
					(reason_id==null?
							"from FWA_Shipping sh " +
									"left join USE_Action oan on sh.action_off_id=oan.action_id " +
									"left join USE_User ous on oan.user_id=ous.user_id, ":
										"from FWA_Shipping sh,")+
										"FWA_Reason re,USE_Action an,USE_User us " +
										"where sh.division_id="+getResearchId()+" and "+(reason_id==null?"":"sh.action_off_id is null and sh.reason_id in ("+reasonIds+") and ")+"sh.reason_id=re.reason_id and sh.action_id=an.action_id and an.user_id=us.user_id "+
										str);
			int stt=1;
			if (!description.equals("")) q.setParameter(stt++,"%"+description+"%");
			if (shipping!=null) q.setParameter(stt++,"%"+shipping+"%");
			if (removal!=null) q.setParameter(stt++,"%"+removal+"%");
			if (reason!=null) q.setParameter(stt++,"%"+reason+"%");
			if (technician!=null) q.setParameter(stt++,Long.valueOf(technician));
			if (actiondate!=null) q.setParameter(stt++,actiondate);
			if (sactiondate!=null) q.setParameter(stt++,sactiondate);					

			long records=((BigInteger) q.getSingleResult()).longValue();

			gridRows.setPage(page);
			gridRows.setTotal((records/rows)+1);
			gridRows.setRows(infoList);
			gridRows.setRecords(records);
	
		return SUCCESS;
	}

	public String reasonRemove() {
		// Loads the unsuppressed reasons of type_id in the division, sorted by name.
		reasons=structureService.get("from Reason where division_id="+getResearchId()+" and type_id="+type_id+" and action_off_id is null order by name");

		return SUCCESS;
	}
	
	
	/**
	 * Runs the stored procedure named by str with batch_id and appends one Graph per row with node
	 * id, parent id and name; it never clears graphs, so callers reset the list first.
	 */
	private void batchTree(String str) {
		ResultSet rs=structureService.procedure(str, batch_id);
		
		if (rs!=null)
			try {
				while (rs.next()) {
					Graph graph=new Graph();
					
					graph.setStructure_id(rs.getLong("structure_id"));
					graph.setParent_id(rs.getLong("parent_id"));
					graph.setName(rs.getString("name"));
					
					graphs.add(graph);
				}
			} catch (Exception e) {	e.printStackTrace(); }
	}
	
	/**Path to batch_id followed by its tree
	 **/
	public String batchTree() {
		// Starts a fresh list, then fills it with the path result followed by the tree result.
		graphs=new ArrayList<Graph>();
		
		batchTree("BatchPathId");
		// Drops the first path entry for batch_id itself, so that node is not carried over from
		// the path result before the tree is appended.
		for (int i=0;i<graphs.size();i++)
			if (graphs.get(i).getStructure_id().equals(batch_id)) {
				graphs.remove(i);
				break;
			}
		
		batchTree("BatchTreeId");
        
		return SUCCESS;	
	}
	
	/**Reports**/
	public String reports() {
		// Records the page visit, then loads the report locations, the default dates and the user
		// choices.
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());
		
		/**Locations**/
		reportlocations=new ArrayList<Search>();
		// locationsQuery supplies the SQL; each row gives a location id and title for the
		// selection list.
		ResultSet rs=structureService.query(locationsQuery());	
		if (rs!=null)
			try {
				while (rs.next()) {
					Search search=new Search();
					
					search.setId(rs.getString("id"));
					search.setValue(rs.getString("title"));
					
					reportlocations.add(search);
				}
			} catch (Exception e) {	e.printStackTrace(); }

		/**Dates**/
		if (startdate==null) {
			// The default range starts 14 days before now, formatted with Constants.DATE_FORMAT.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			startdate	=(new SimpleDateFormat(Constants.DATE_FORMAT)).format(cal.getTime());
		}

		if (enddate==null) {
			// The default end is one day ahead of now.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			enddate=(new SimpleDateFormat(Constants.DATE_FORMAT)).format(cal.getTime());
		}
		
		/**Users**/
		reportusers=structureService.reportusers(getResearchId());
		// Without a chosen user, the report starts with the current user.
		if (reportuser==null) reportuser=getUser().getUser_id();

		return SUCCESS;
	}

	public String activity() {
		/**Dates**/
		if (startdate==null) {
			// Same default 14-day start and next-day end as reports.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			startdate	=(new SimpleDateFormat(Constants.DATE_FORMAT)).format(cal.getTime());
		}
		if (enddate==null) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			enddate=(new SimpleDateFormat(Constants.DATE_FORMAT)).format(cal.getTime());
		}
		
		/**Users**/
		reportusers=new ArrayList<Search>();
		// Unlike reports, the user list holds every user ordered by screen name and is not limited
		// to the division.
		List<User> users = structureService.get("from User order by screenname");
		
		for (User user : users) {
			Search search=new Search();
			search.setId(user.getUser_id().toString());
			search.setValue(user.getScreenname());
			reportusers.add(search);
		}
		if (reportuser==null) reportuser=getUser().getUser_id();

		return SUCCESS;
	}

	/**Value changes of a sample, one column per action**/
	public String sampleValueHistory() {
		// Builds a matrix for the structure with the given id: one header row, then one row per
		// column.
		infoList=new ArrayList<GridInfo>();

		Map<Long,NameValue> actions=new LinkedHashMap<Long,NameValue>();
		Map<Long,Column> columns=new HashMap<Long,Column>();
		Map<Integer,Long> columnPositions=new TreeMap<Integer,Long>();
		Map<String,String> values=new HashMap<String,String>();

		// Reads every type-4 entry on the structure whose column style id is above 15, with its
		// action, user and value. The column name comes through active type-1 and type-3 entries,
		// and rows arrive newest action first.
		ResultSet rs=structureService.query("select al4.action_id,al4.active as aactive,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,us.screenname,al4.parent_id,cv4.value as value,cv4.columnstyle_id,cs4.active as sactive,cv2.value as name,cs4.pos_y " +
				"from USE_ActionLog al4,USE_Action an,USE_User us,USE_ColumnValue cv4,USE_ColumnStyle cs4,USE_ActionLog al1,USE_ActionLog al2,USE_ColumnValue cv2 " +
				"where al4.parent_id="+Long.valueOf(id)+" and " +
				"al4.actiontype_id=4 and al4.action_id=an.action_id and an.user_id=us.user_id and " +
				"al4.structure_id=cv4.columnvalue_id and " +
				"cv4.columnstyle_id=cs4.columnstyle_id and " +
				"cs4.columnstyle_id>15 and " +
				"cs4.columnstyle_id=al1.structure_id and al1.actiontype_id=1 and al1.active=true and " +
				"al1.structure_id=al2.parent_id and al2.actiontype_id=3 and al2.active=true and " +
				"al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 " +
				"order by al4.action_id desc");
		if (rs!=null)
			try {
				while (rs.next()) {
					Long action_id=rs.getLong("action_id");
					// LinkedHashMap keeps the actions in the query's newest-first order, which
					// sets the column order of the matrix.
					NameValue action=actions.get(action_id);
					if (action==null) {
						action=new NameValue();
						// The action's name slot holds the type-4 entry's active flag, not a name.
						action.setName(rs.getString("aactive"));
						action.setUser(rs.getString("screenname"));
						action.setDate(rs.getString("actiondate"));
						actions.put(action_id,action);
					}

					Long columnstyle_id=rs.getLong("columnstyle_id");
					Column column=columns.get(columnstyle_id);
					if (column==null) {
						column=new Column();
						column.setColumn_id(columnstyle_id);
						column.setActive(rs.getString("sactive"));
						column.setName(rs.getString("name"));
						columns.put(columnstyle_id,column);
						// Rows are ordered by pos_y; when two columns share a pos_y, only the one
						// read later keeps a row.
						columnPositions.put(rs.getInt("pos_y"),columnstyle_id);
					}

					// Values are keyed by action id and column id, for example "12_17".
					values.put(action_id+"_"+columnstyle_id,rs.getString("value"));
				}

				/**Header: one entry per action**/
				GridInfo gridInfo=new GridInfo();
				// The header holds three cells per action: active flag, user and date.
				gridInfo.setCell(new ArrayList<String>());
				for (Map.Entry<Long,NameValue> col : actions.entrySet()) {
					NameValue action=col.getValue();
					gridInfo.getCell().add(action.getName());
					gridInfo.getCell().add(action.getUser());
					gridInfo.getCell().add(action.getDate());
				}
				infoList.add(gridInfo);

				for (Map.Entry<Integer,Long> row : columnPositions.entrySet()) {
					Column column=columns.get(row.getValue());

					GridInfo gridInfo1=new GridInfo();
					gridInfo1.setCell(new ArrayList<String>());
					gridInfo1.getCell().add(column.getActive());
					gridInfo1.getCell().add(column.getName());
					for (Map.Entry<Long,NameValue> col : actions.entrySet()) {
						String value=values.get(col.getKey()+"_"+column.getColumn_id());
						// A column with no value for an action gets an empty cell, so each row has
						// two cells plus one per action. With actions 12 and 10 and column 17 set
						// only at 12, the row is [active, name, value, ""].
						gridInfo1.getCell().add(value==null?"":value);
					}
					infoList.add(gridInfo1);
				}
			} catch (Exception e) {	e.printStackTrace(); }

		return SUCCESS;
	}

	/**Shipments of a sample with its plate position**/
	public String sampleHistory() {
		// Lists each shipment of the sample with the given id together with its plate position,
		// newest first.
		infoList=new ArrayList<GridInfo>();

		// Joins each type-22 entry of the sample to the active type-31 entry of the same action to
		// get the vial position, and left-joins the shipment's off action and its user.
		structureService.gridInfo("select vp.plate_id as plate_id,vp.row as row,vp.col as col,sh.description,sh.cdate,sh.removal,re.name,to_char(an.actiondate,'YYYY-MM-DD HH24:MI'),us.screenname,to_char(oan.actiondate,'YYYY-MM-DD HH24:MI'),ous.screenname " +
				"from USE_ActionLog al22,USE_ActionLog al31,V_VialPosition vp,FWA_Shipping sh " +
				"left join USE_Action oan on sh.action_off_id=oan.action_id " +
				"left join USE_User ous on oan.user_id=ous.user_id,FWA_Reason re,USE_Action an,USE_User us " +
				"where al22.structure_id="+Long.valueOf(id)+" and al22.actiontype_id=22 and al22.structure_id=al31.structure_id and al22.action_id=al31.action_id and al31.actiontype_id=31 and al31.active=true and al31.parent_id=vp.vial_id and al22.parent_id=sh.shipping_id and sh.reason_id=re.reason_id and sh.action_id=an.action_id and an.user_id=us.user_id " +
				"order by an.actiondate desc",infoList);

		// Caches container paths per plate so each plate is resolved once.
		Map<Long,String> names=new TreeMap<Long,String>();
		for (GridInfo info : infoList) {
			Long plate_id=Long.valueOf(info.getCell().get(0));
			String path=names.get(plate_id);
			if (path==null) {
				path=structureService.containerPath(plate_id);
				names.put(plate_id,path);
			}
			info.getCell().set(0,path);
			// The row index maps to a letter of Constants.ROW and the 0-based column becomes
			// 1-based, so row 1, col 0 gives Constants.ROW.charAt(1) and "1".
			info.getCell().set(1,Character.toString(Constants.ROW.charAt(Integer.valueOf(info.getCell().get(1)))));
			info.getCell().set(2,String.valueOf(Integer.valueOf(info.getCell().get(2))+1));
		}

		return SUCCESS;
	}

	/**Statistics**/
	public String statistics() {
		// Records the page visit, then sets the default dates.
		structureService.lastVisited(getServletPath(), getResearch().getDivision_id(), getUser().getUser_id());

		/**Dates**/
		if (startdate==null) {
			// The default window is 30 days, longer than the 14 days used by reports.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -30);
			startdate=(new SimpleDateFormat(Constants.DATE_FORMAT)).format(cal.getTime());
		}
		if (enddate==null) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			enddate=(new SimpleDateFormat(Constants.DATE_FORMAT)).format(cal.getTime());
		}

		return SUCCESS;
	}

	private String statisticParameters() {
		// Builds the selection condition, where site ids take precedence over user ids. The chosen
		// list goes through checkParameters and is inlined in an IN list, and with both lists
		// empty the result is an empty string.
		StringBuilder str=new StringBuilder("");
		if (!siteParameters.equals(""))
			str.append(" dv.division_id in ("+checkParameters(siteParameters)+") ");
		else if (!userParameters.equals(""))
			str.append(" us.user_id in ("+checkParameters(userParameters)+") ");
		return str.toString();
	}

	public String vialStatistics() {
		// Prepares the query, then fills the graph data and the totals.
		vialStatisticsParameters();
		vialStatisticsGraph();
		return SUCCESS;
	}

	public String vialStatisticsExport() {
		// Prepares the query and its grid form in queryParameters without executing either.
		vialStatisticsParameters();
		vialStatisticsGridParameters();
		return SUCCESS;
	}

	private void vialStatisticsParameters() {
		// Writes queryParameters from reasonType, siteParameters, userParameters and the dates;
		// gridRows is recreated here.
		gridRows=new GridRows();

		/**Dates**/
		StringBuilder str=new StringBuilder();
		// The dates become placeholders in str, which ends each where clause, so the dates are the
		// only bound parameters and come after all inlined values.
		if (startdate!=null && !startdate.equals("")) str.append("and an.actiondate >= to_timestamp(?,'YYYY-MM-DD') ");
		if (enddate!=null && !enddate.equals("")) str.append("and an.actiondate <= to_timestamp(?,'YYYY-MM-DD') ");

		queryParameters=new QueryParameters();
		// In "all" mode, structures under structure group 12 are counted per creation date and
		// grouped by the selected divisions, by the selected users, or by division when nothing is
		// selected.
		if (reasonType.equals("all")) {
			if (!siteParameters.equals("")) {
				// from1 ends with USE_Structure st and from2 starts with a comma, so the grid step
				// can insert left joins on st between them.
				queryParameters.from1="from USE_Structure st ";
				queryParameters.from2=",USE_Division dv,USE_StructureGroup sg,USE_Action an ";
				queryParameters.where="where "+statisticParameters()+" and st.division_id "+inDivision()+
						" and dv.division_id=st.division_id and st.parent_id=sg.structure_id and sg.structuregroupname_id=12 and st.action_id=an.action_id "+
						str;
				String group="group by dv.name,to_char(an.actiondate,'YYYY-MM-DD')";
				queryParameters.query="select dv.name as name,count(st.structure_id) as vials,to_char(an.actiondate,'YYYY-MM-DD') as actiondate "+
						queryParameters.from1+queryParameters.from2+queryParameters.where+group;
			} else if (!userParameters.equals("")) {
				queryParameters.from1="from USE_User us,USE_Action an,USE_Structure st ";
				queryParameters.from2=",USE_StructureGroup sg ";
				queryParameters.where="where "+statisticParameters()+" and an.user_id=us.user_id and st.action_id=an.action_id and st.division_id "+inDivision()+
						" and st.parent_id=sg.structure_id and sg.structuregroupname_id=12 "+
						str;
				String group="group by us.screenname,to_char(an.actiondate,'YYYY-MM-DD')";
				queryParameters.query="select us.screenname as name,count(st.structure_id) as vials,to_char(an.actiondate,'YYYY-MM-DD') as actiondate "+
						queryParameters.from1+queryParameters.from2+queryParameters.where+group;
			} else {
				queryParameters.from1="from USE_Structure st ";
				queryParameters.from2=",USE_Division dv,USE_StructureGroup sg,USE_Action an ";
				queryParameters.where="where st.division_id "+inDivision()+
						" and dv.division_id=st.division_id and st.parent_id=sg.structure_id and sg.structuregroupname_id=12 and st.action_id=an.action_id "+
						str;
				String group="group by dv.name,to_char(an.actiondate,'YYYY-MM-DD')";
				queryParameters.query="select dv.name as name,count(st.structure_id) as vials,to_char(an.actiondate,'YYYY-MM-DD') as actiondate "+
						queryParameters.from1+queryParameters.from2+queryParameters.where+group;
			}
		} else {
			// Other reasonType values count structures shipped through type-22 entries of
			// shipments whose reason type matches: inHouse gives 1, shipping gives 2 and anything
			// else gives 0.
			int type=0;
			if (reasonType.equals("inHouse")) type=1;
			else if (reasonType.equals("shipping")) type=2;

			if (!siteParameters.equals("")) {
				queryParameters.from1="from FWA_Shipping sh,FWA_Reason re,USE_ActionLog al22,USE_Structure st ";
				queryParameters.from2=",USE_Division dv,USE_StructureGroup sg,USE_Action an ";
				queryParameters.where="where sh.division_id "+inDivision()+" and sh.reason_id=re.reason_id and "+
						"re.type_id="+type+" and "+
						"an.action_id=sh.action_id and al22.parent_id=sh.shipping_id and al22.actiontype_id=22 and "+
						"st.structure_id=al22.structure_id and dv.division_id=st.division_id and "+
						statisticParameters()+
						"and st.parent_id=sg.structure_id and sg.structuregroupname_id=12 "+
						str;
				String group="group by dv.name,to_char(an.actiondate,'YYYY-MM-DD')";
				queryParameters.query="select dv.name as name,count(st.structure_id) as vials,to_char(an.actiondate,'YYYY-MM-DD') as actiondate "+
						queryParameters.from1+queryParameters.from2+queryParameters.where+group;
			} else if (!userParameters.equals("")) {
				queryParameters.from1="from FWA_Shipping sh,FWA_Reason re,USE_ActionLog al22,USE_Structure st ";
				queryParameters.from2=",USE_StructureGroup sg,USE_Action an,USE_User us ";
				queryParameters.where="where sh.division_id "+inDivision()+" and sh.reason_id=re.reason_id and "+
						"re.type_id="+type+" and "+
						"an.action_id=sh.action_id and us.user_id=an.user_id and "+
						statisticParameters()+
						"and al22.parent_id=sh.shipping_id and al22.actiontype_id=22 and "+
						"st.structure_id=al22.structure_id and "+
						"st.parent_id=sg.structure_id and sg.structuregroupname_id=12 "+
						str;
				// This branch groups and labels by us.name, while the "all" user branch uses
				// us.screenname.
				String group="group by us.name,to_char(an.actiondate,'YYYY-MM-DD')";
				queryParameters.query="select us.name as name,count(st.structure_id) as vials,to_char(an.actiondate,'YYYY-MM-DD') as actiondate "+
						queryParameters.from1+queryParameters.from2+queryParameters.where+group;
			} else {
				queryParameters.from1="from FWA_Shipping sh,FWA_Reason re,USE_ActionLog al22,USE_Structure st ";
				queryParameters.from2=",USE_Division dv,USE_StructureGroup sg,USE_Action an ";
				queryParameters.where="where sh.division_id "+inDivision()+" and sh.reason_id=re.reason_id and "+
						"re.type_id="+type+" and "+
						"an.action_id=sh.action_id and al22.parent_id=sh.shipping_id and al22.actiontype_id=22 and "+
						"st.structure_id=al22.structure_id and dv.division_id=st.division_id and st.parent_id=sg.structure_id and sg.structuregroupname_id=12 "+
						str;
				String group="group by dv.name,to_char(an.actiondate,'YYYY-MM-DD')";
				queryParameters.query="select dv.name as name,count(st.structure_id) as vials,to_char(an.actiondate,'YYYY-MM-DD') as actiondate "+
						queryParameters.from1+queryParameters.from2+queryParameters.where+group;
			}
		}
	}

	private void vialStatisticsGraph() {
		// The totals query uses the same tables and conditions without grouping, and returns the
		// vial count and the span in days between the first and last action.
		String total="select count(st.structure_id) as vials,(EXTRACT(EPOCH FROM max(an.actiondate))-EXTRACT(EPOCH FROM min(an.actiondate)))/86400 as days "+
				queryParameters.from1+queryParameters.from2+queryParameters.where;
		try {
			PreparedStatement s = ((HibernateEntityManager) structureService.getEntityManager()).getSession().connection()
					.prepareStatement(queryParameters.query);
			// JDBC placeholders start at 1 here.
			int stt=1;
			if (startdate!=null && !startdate.equals("")) s.setString(stt++,startdate);
			if (enddate!=null && !enddate.equals("")) s.setString(stt++,enddate);

			ResultSet rs=s.executeQuery();

			/**Vials per date and series**/
			Map<String,Map<String,Long>> points=new HashMap<String,Map<String,Long>>();
			// mapping gives each series name an index in first-seen order, used for the keys "v0",
			// "v1" and so on, while points holds the vials per date and series.
			Map<String,Integer> mapping=new HashMap<String,Integer>();
			int position=0;
			if (rs!=null)
				while (rs.next()) {
					String division=rs.getString("name");
					Long vials=rs.getLong("vials");
					String date=rs.getString("actiondate");

					if (mapping.get(division)==null) mapping.put(division,position++);

					Map<String,Long> x=points.get(date);
					if (x==null) {
						x=new HashMap<String,Long>();
						points.put(date,x);
					}
					x.put(division,vials);
				}
			rs.close();
			s.close();

			List<String> ykeys=new ArrayList<String>();
			gridRows.setYkeys(ykeys);
			List<String> labels=new ArrayList<String>();
			gridRows.setLabels(labels);
			List<String> lineColors=new ArrayList<String>();
			gridRows.setLineColors(lineColors);

			List<TableRow> graphRows=new ArrayList<TableRow>();
			// Each date becomes one graph row with "x" set to the date and one "v<index>" entry
			// per series present that day; points is a HashMap, so dates come out unsorted.
			for (Map.Entry<String,Map<String,Long>> top : points.entrySet()) {
				TableRow r=new TableRow();
				List<Select> nv=new ArrayList<Select>();
				r.setRow(nv);
				graphRows.add(r);

				nv.add(new Select("x",top.getKey()));
				Map<String,Long> x=top.getValue();
				for (Map.Entry<String,Long> entry : x.entrySet()) {
					nv.add(new Select("v"+mapping.get(entry.getKey()),entry.getValue()));
				}
			}
			gridRows.setGraph(graphRows);

			for (Map.Entry<String,Integer> entry : mapping.entrySet()) {
				labels.add(entry.getKey());
				ykeys.add("v"+entry.getValue());
				// Colors cycle through Constants.GraphsColors by index modulo its length, so with
				// 6 colors series 7 gets color 1.
				lineColors.add(Constants.GraphsColors[entry.getValue()%Constants.GraphsColors.length]);
			}

			/**Totals**/
			SQLQuery totals=((HibernateEntityManager) structureService.getEntityManager()).getSession().createSQLQuery(total);
			// Hibernate numbers SQLQuery positional parameters from 0, so the counter restarts at
			// 0 here, not 1.
			stt=0;
			if (startdate!=null && !startdate.equals("")) totals.setParameter(stt++,startdate);
			if (enddate!=null && !enddate.equals("")) totals.setParameter(stt++,enddate);
			// Each result becomes a map keyed by column alias, read below as vials and days.
			totals.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

			long records=0l;
			Statistics statistics=new Statistics();
			gridRows.setStatistics(statistics);

			List<?> values=totals.list();
			for (Object value : values) {
				HashMap<?,?> tmp=(HashMap<?,?>) value;
				records=((BigInteger) tmp.get("vials")).longValue();
				// With no vials, the statistics stay unset.
				if (records!=0l) {
					statistics.setTotal_amount(((BigInteger) tmp.get("vials")).longValue());
					// Days are rounded up, and a span of 0 becomes 1 so the rate never divides by
					// zero; 250 vials over 2.3 days gives 3 days and 83 per day.
					statistics.setDays(new BigDecimal(((Number) tmp.get("days")).doubleValue()).setScale(0,RoundingMode.UP));
					if (statistics.getDays().compareTo(BigDecimal.ZERO)==0) statistics.setDays(BigDecimal.ONE);

					BigDecimal total_amount=new BigDecimal(statistics.getTotal_amount().longValue());
					statistics.setItems_day(total_amount.divide(statistics.getDays(),0,RoundingMode.HALF_UP));
				}
			}
		} catch (Exception e) {	e.printStackTrace(); }
	}

	private void vialStatisticsGridParameters() {
		// The left joins attach to st, the last table of from1, and add the plate position, the
		// column 32 cell line, the type-21 batch and its parent batch. In "all" mode al22 is
		// left-joined here, while the other modes already inner-join it in from1. The fragment
		// then adds USE_User us or USE_Division dv, whichever from2 lacks, so whereGrid can join
		// both.
		queryParameters.fromGrid="left join V_VialsSample vs on st.structure_id=vs.sample_id " +
				"left join USE_ActionLog al32 on st.structure_id=al32.parent_id and al32.actiontype_id=32 and al32.active=true " +
				"left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 " +
				"left join USE_ActionLog al21 on st.structure_id=al21.structure_id and al21.actiontype_id=21 and al21.active=true " +
				"left join FWA_Batch ba1 on al21.parent_id=ba1.batch_id " +
				"left join FWA_Batch ba2 on ba1.parent_id=ba2.batch_id "+
				(reasonType.equals("all")?"left join USE_ActionLog al22 on st.structure_id=al22.structure_id and al22.actiontype_id=22 and al22.active=true,":",")+
				(siteParameters.equals("") && !userParameters.equals("")?"USE_Division dv,":"USE_User us,")+
				"USE_ActionLog al2,USE_ColumnValue cv2,"+
				"USE_ActionLog al4,USE_ColumnValue cv4";
		// Also requires an active type-2 content value of column style 1 on the structure's parent
		// and an active column style 16 value, shown as the barcode.
		queryParameters.whereGrid="and an.user_id=us.user_id and dv.division_id=st.division_id and st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 and " +
				"st.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv4.columnvalue_id and cv4.columnstyle_id=16 ";
		// shipped is No only when no al22 row joined, which can happen only in "all" mode.
		queryParameters.query="select dv.name as name,root_id,plate_id,row,col,cv4.value as barcode,coalesce(ba1.cellline,cv32.value) as cellline,ba1.catalognumber as catalognumber,ba1.batch as batch,ba2.batch as pbatch,cv2.value as content,us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD') as actiondate,case when al22.parent_id is null then 'No' else 'Yes' end as shipped "+
				queryParameters.from1+queryParameters.fromGrid+queryParameters.from2+queryParameters.where+queryParameters.whereGrid;
	}

	private void vialStatisticsGrid() {
		// Runs the grid form with the same date bindings, paging and sort handling as the other
		// grids, then counts an.action_id over the same joins.
		infoList=new ArrayList<GridInfo>();

		long offset=(page-1)*rows;
		try {
			PreparedStatement s = ((HibernateEntityManager) structureService.getEntityManager()).getSession().connection()
					.prepareStatement(queryParameters.query+" order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord)+" " +
							"limit "+rows+" offset "+offset);
			int stt=1;
			if (startdate!=null && !startdate.equals("")) s.setString(stt++,startdate);
			if (enddate!=null && !enddate.equals("")) s.setString(stt++,enddate);

			structureService.gridInfo(s,infoList);

			Query q=structureService.getEntityManager().createNativeQuery("select count(an.action_id) "+
					queryParameters.from1+queryParameters.fromGrid+queryParameters.from2+queryParameters.where+queryParameters.whereGrid);
			stt=1;
			if (startdate!=null && !startdate.equals("")) q.setParameter(stt++,startdate);
			if (enddate!=null && !enddate.equals("")) q.setParameter(stt++,enddate);

			long records=((BigInteger) q.getSingleResult()).longValue();

			gridRows.setPage(page);
			gridRows.setTotal((records/rows)+1);
			gridRows.setRows(infoList);
			gridRows.setRecords(records);
		} catch (Exception e) {	e.printStackTrace(); }
	}
	
	/**
	 * Batch name: the lineage filter for allBatches and the new name in editBatch.
	 */
	public String batch;
	public String batchname;
	public String cellline;
	public String catalognumber;
	public String parent;
	/**
	 * 1 keeps batches needing QC, any other value keeps those not needing it, and null leaves the
	 * filter off.
	 */
	public Long qcrequired;
	/**
	 * User id as text, parsed with Long.valueOf where it is bound.
	 */
	public String technician;
	
	public String actiondate;
	public String sactiondate;
	
	public String shipping;
	public String removal;
	public String reason;
	/**
	 * User id of the off action, inlined into the shipment filter.
	 */
	public Long stechnician;
	
	/**
	 * Row id as text, parsed as a Long by the edit, history and column-value methods.
	 */
	public String id;
	/**
	 * Page size, and also the divisor for the page total.
	 */
	public long rows;
	/**
	 * 1-based page number.
	 */
	public long page;
	
	public String startdate;
	public String enddate;
	
	/**
	 * Grid operation: add, edit or del.
	 */
	public String oper;
	/**
	 * Id of the row an edit touched, returned to the grid; stays 0 when nothing ran.
	 */
	public Long row_id=0l;

	public GridRows gridRows;
	public List<GridInfo> infoList;

	/**
	 * Sort column and direction, passed through Util before use in order by.
	 */
	public String sidx="";
	public String sord="asc";
	
	/**Reasons**/	
	public String name="";
	/**
	 * Reason description, also used as the shipment description filter; the empty default turns
	 * that filter off.
	 */
	public String description="";
	/**
	 * Reason type for the reason methods and the batch type filter in allBatches, where 0 turns
	 * the filter off.
	 */
	public Long type_id=0l;
	
	public List<Reason> reasons;

	/**
	 * Compared with Constants.Yes; null leaves the stored flag unchanged.
	 */
	public String intransit;
	public String sendmail;
	
	//Reports	
	public List<Search> reportlocations;
	public List<Search> reportusers;
	/**
	 * Selected report user, defaulting to the current user.
	 */
	public Long reportuser;
	
	public List<Search> search=null;
	
	/**
	 * Partial text typed into an autocomplete, wrapped in % on both sides.
	 */
	public String term;

	/**BatchPathId**/	
	public Long batch_id;
	/**
	 * Name of the proposed parent batch that findBatchTree checks.
	 */
	public String parent_id;
	
	/**BatchTree**/		
	public List<Graph> graphs;
	
	/**Reasons**/
	public Long reason_id;
	
	/**
	 * When set, limits allBatches to this one batch id; batches sets it to 0 when missing.
	 */
	public Long open_id;
	
	/**Statistics**/
	public String siteParameters="";
	/**
	 * Comma list of user ids for an IN list, used only when siteParameters is empty.
	 */
	public String userParameters="";
	/**
	 * "all", "inHouse" or "shipping", choosing what vialStatisticsParameters counts.
	 */
	public String reasonType="";			

	public UploadInfo uploadInfo;
	
	/**
	 * Query pieces built by vialStatisticsParameters and read by the graph and grid steps.
	 */
	public QueryParameters queryParameters;
	
	/**Components**/
	public String url;
	
	/**Service**/	
	private StructureInterface structureService;
	public StructureInterface getStructureService() {
		return structureService;
	}
	/**
	 * Injection point for the service that most methods here call.
	 */
	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}
}
