/*
 * Streams a CSV download of vial counts for one division: a header row, then one row per project
 * line, catalog number and batch with its vial count and remaining count, then a totals row.
 * Filter text from the action's value stack becomes optional LIKE clauses on a JDBC statement
 * taken from the Hibernate session. Parameters are bound in the same order the clauses were
 * appended. One reusable list buffers each row and is cleared after every write.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.use.jpa.StructureInterface;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.ServletActionContext;
import org.hibernate.ejb.HibernateEntityManager;

public class QuickInventory extends PrintCSV implements Result {
	private static final long serialVersionUID = 1L;

	public void execute(ActionInvocation invocation) throws Exception {
		// Each of the three text filters is skipped when it equals the empty string, while
		// structure_id is joined into the SQL text itself rather than bound.
		Long structure_id = (Long) invocation.getStack().findValue("structure_id");
		String batch_id = (String) invocation.getStack().findValue("batch_id");
		String cellline = (String) invocation.getStack().findValue("cellline");
		String catalognumber = (String) invocation.getStack().findValue("catalognumber");
		
		ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
		ServletActionContext.getResponse().setHeader("Content-Disposition", "attachment; filename=" + fileName("QuickInventory"));
		writer = new CSVWriter(ServletActionContext.getResponse().getWriter());
		
		csv.add("Catalog Number");
		csv.add("Project");
		csv.add("Batch");
		csv.add("Vials");
		csv.add("Remaining Vials");
	
		writer.writeNext(csv.toArray(new String[]{}));
		csv.clear();
		
		StringBuilder filter=new StringBuilder();
		if(!batch_id.equals("")){
			filter.append(" and ");
			// When matching is case-insensitive the column is lowered here and the bound value is
			// lowered below, so "AB" matches a stored "xaby" through "%ab%".
			filter.append((Constants.CASE_SENSITIVE?"ba.batch":"lower(ba.batch)")+" like ? ");
		}
		if(!cellline.equals("")){
			// The line filter is parenthesised because it matches either the batch's own cell line
			// or the cv32 value, and the OR must stay inside the surrounding ANDs.
			filter.append(" and (");
			filter.append((Constants.CASE_SENSITIVE?"ba.cellline":"lower(ba.cellline)")+" like ? ");
			filter.append(" or ");
			filter.append((Constants.CASE_SENSITIVE?"cv32.value":"lower(cv32.value)")+" like ? ");
			filter.append(") ");
		}
		if(!catalognumber.equals("")){
			filter.append(" and ");
			filter.append((Constants.CASE_SENSITIVE?"ba.catalognumber":"lower(ba.catalognumber)")+" like ? ");
		}
		
		PreparedStatement statement = null;
		try {
			statement = ((HibernateEntityManager) structureService
					.getEntityManager()).getSession().connection()
					.prepareStatement("select ba.catalognumber as catalognumber, "
							+ "coalesce(ba.cellline,cv32.value) as line, "
							+ "ba.batch as batch, "
							+ "count(st.structure_id) as vials, "
							+ "(select count(al9.structure_id) "
							+ "from USE_ActionLog al21, USE_ActionLog al9 "
							+ "where al21.parent_id=ba.batch_id "
							+ "and al21.actiontype_id=21 "
							+ "and al21.active=true "
							+ "and al21.structure_id=al9.structure_id "
							+ "and al9.actiontype_id=9 "
							+ "and al9.active=true) as remaining "
							+ "from USE_StructureGroup sg, USE_Structure st "
							+ "left join USE_ActionLog al32 on al32.parent_id=st.structure_id and al32.actiontype_id=32 and al32.active=true "
							+ "left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 "
							+ "left join USE_ActionLog al21 on al21.structure_id=st.structure_id and al21.actiontype_id=21 and al21.active=true "
							+ "left join FWA_Batch ba on al21.parent_id=ba.batch_id "
							+ "where sg.structuregroupname_id=12 "
							+ "and st.parent_id=sg.structure_id "
							+ "and st.division_id=" + structure_id + " "+filter
							+ "group by line,ba.catalognumber,ba.batch,ba.batch_id "
							+ "order by line,ba.catalognumber,ba.batch");
			// Binding must follow the append order above: with batch and line filters set, index 1
			// gets "%batch%" and indexes 2 and 3 both get the line text for its two placeholders.
			int stt=1;
			if(!batch_id.equals(""))
				statement.setString(stt++, "%"+(Constants.CASE_SENSITIVE?batch_id:batch_id.toLowerCase())+"%");
			if(!cellline.equals("")) {
				statement.setString(stt++, "%"+(Constants.CASE_SENSITIVE?cellline:cellline.toLowerCase())+"%");
				statement.setString(stt++, "%"+(Constants.CASE_SENSITIVE?cellline:cellline.toLowerCase())+"%");
			}
			if(!catalognumber.equals("")) 
				statement.setString(stt++, "%"+(Constants.CASE_SENSITIVE?catalognumber:catalognumber.toLowerCase())+"%");

			rs = statement.executeQuery();

			if (rs == null)
				return;

			// Running sums for the totals row; remaining per group counts structures attached to
			// the batch by an active type 21 log that also have an active type 9 log.
			long vials=0;
			long remaining=0;
			while (rs.next()) {
				csv.add(rs.getString("catalognumber"));
				csv.add(rs.getString("line"));
				csv.add(rs.getString("batch"));
				csv.add(rs.getString("vials"));
				csv.add(rs.getString("remaining"));
				vials+=rs.getLong("vials");
				remaining+=rs.getLong("remaining");
				writer.writeNext(csv.toArray(new String[]{}));
				csv.clear();
			}
			// Three blank cells keep the sums under the Vials and Remaining Vials headers.
			csv.add("");
			csv.add("");
			csv.add("");
			csv.add(Long.toString(vials));
			csv.add(Long.toString(remaining));
			writer.writeNext(csv.toArray(new String[]{}));
			csv.clear();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) rs.close();
			if (statement != null) statement.close();
		}

	}

	/**
	 * Row buffer shared by every writeNext call in execute; each write is followed by clear so no
	 * cells carry into the next row.
	 */
	private List<String> csv = new ArrayList<String>();

	private StructureInterface structureService;

	public StructureInterface getStructureService() {
		return structureService;
	}

	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}

}
