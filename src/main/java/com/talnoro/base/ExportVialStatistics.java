/*
 * Writes a statistics CSV from a caller-supplied query found in queryParameters, sorted by action
 * date. The optional start and end dates are bound as string parameters, and each result row
 * becomes one line. Unshipped vials get site, box path, row and column, with path and root name
 * cached per plate; other rows leave those four fields blank.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.jqGrid.QueryParameters;
import com.talnoro.use.jpa.StructureInterface;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.struts2.ServletActionContext;
import org.hibernate.ejb.HibernateEntityManager;

public class ExportVialStatistics extends PrintCSV implements Result {

	private static final long serialVersionUID = 1L;
	private StructureInterface structureService;
	
	public void execute(ActionInvocation invocation) throws Exception {
		String startdate = (String)invocation.getStack().findValue("startdate");
		String enddate = (String)invocation.getStack().findValue("enddate");
		QueryParameters queryParameters = (QueryParameters)invocation.getStack().findValue("queryParameters");
		
        ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
        ServletActionContext.getResponse().setHeader("Content-Disposition",
                            "attachment; filename=" + fileName("Statistics"));
        
		writer = new CSVWriter(ServletActionContext.getResponse().getWriter());
		// Fourteen fixed titles, always written; each data line must keep the same order.
		List<String> csv = new ArrayList<String>();

		csv.add("Site");
		csv.add("Location");
		csv.add("Box");
		csv.add("Row");
		csv.add("Column");
		csv.add("Barcode");
		csv.add("Project");
		csv.add("Catalog Number");
		csv.add("Batch");
		csv.add("Parent Batch");
		csv.add("Sample Type");
		csv.add("Technician");
		csv.add("Date");
		csv.add("Shipped");
        writer.writeNext(csv.toArray(new String[0]));
        csv.clear();

        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
        	// prepare sql query
			statement = ((HibernateEntityManager)structureService.getEntityManager()).getSession().connection()
               .prepareStatement(queryParameters.query+" order by actiondate");
			
			// Parameters are bound in order and only when non-empty, so with only enddate given it
			// takes position 1; the query's placeholders must match the dates supplied.
			int stt = 1;
			if (startdate!=null && !startdate.equals(""))
				statement.setString(stt++,startdate);
			if (enddate!=null && !enddate.equals(""))
				statement.setString(stt++,enddate);
			
			//execute
			Map<Long,String> names = new HashMap<Long,String>();
			// Root names are cached beside paths under the same plate key, both filled on a
			// plate's first appearance.
			Map<Long,String> roots = new HashMap<Long,String>();
			rs = statement.executeQuery();
	        if (rs==null) return;

			while (rs.next()) {

				csv.add(rs.getString("name"));
				String shipped = rs.getString("shipped");
				if (shipped.equals(Constants.No)) {
					String path="";
					Long plate_id = rs.getLong("plate_id");
					// getLong returns 0 for SQL NULL, so wasNull is checked to tell a missing
					// plate from id 0.
					if (rs.wasNull()) plate_id = null;
					if (plate_id!=null) {
			            path = names.get(plate_id);
			            if (path==null) {
			            	path = structureService.containerPath(plate_id);
			            	names.put(plate_id, path);
			            	// rootName is called right after containerPath for the same plate and
			            	// its result is kept per plate.
			            	roots.put(plate_id, structureService.rootName());
			            }
					}
					csv.add(roots.get(plate_id));
					csv.add(path);
					// Row and column are left blank when no path was found; the column is
					// one-based and not zero-padded, so 4 gives "5".
					csv.add(path.equals("")?"":Character.toString(Constants.ROW.charAt(rs.getInt("row"))));
					csv.add(path.equals("")?"":String.valueOf(rs.getInt("col")+1));
				}
				else {
					// Four blanks keep the following fields under their headers.
					csv.add("");
					csv.add("");
					csv.add("");
					csv.add("");
				}
		        csv.add(rs.getString("barcode"));
		        csv.add(rs.getString("cellline"));
		        csv.add(rs.getString("catalognumber"));
		        csv.add(rs.getString("batch"));
		        csv.add(rs.getString("pbatch"));
		        csv.add(rs.getString("content"));
		        csv.add(rs.getString("technician"));
				csv.add(rs.getString("actiondate"));
				csv.add(shipped);
		        // Each row is written and the buffer cleared at once, unlike the grouped exports.
		        writer.writeNext(csv.toArray(new String[0]));
		        csv.clear();
			}
			writer.writeNext(csv.toArray(new String[0]));
        } catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Result set and statement are closed whether or not the loop failed.
			if (rs!=null) rs.close();
			if (statement!=null) statement.close();
		}
	}

	public StructureInterface getStructureService() {
		return structureService;
	}

	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}

}
