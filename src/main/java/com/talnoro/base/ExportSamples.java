/*
 * Streams a CSV download of every sample of type type_id under a structure's subtree, one line per
 * sample. A temporary relation table is filled with the subtree, then a second query returns one
 * row per sample value, ordered by sample and column position. Those rows are folded into lines: a
 * columnstyle 16 row starts a line, and later rows fill the configured columns in order. The
 * writer and rs fields inherited from PrintCSV are set here before use.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Column;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.struts2.ServletActionContext;

public class ExportSamples extends PrintCSV implements Result {

	private static final long serialVersionUID = 1L;
	private StructureInterface structureService;
	
	public void execute(ActionInvocation invocation) throws Exception {
	
		// file_header is unboxed, so it must be on the stack, and name must be non-null for the
		// replace below.
		Long structure_id = (Long)invocation.getStack().findValue("structure_id");
		Long type_id = (Long)invocation.getStack().findValue("type_id");
		int file_header = (Integer)invocation.getStack().findValue("file_header");
		String name = (String)invocation.getStack().findValue("name");
		
        ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
        // Spaces become underscores and fileName appends the date and extension, so "Lab Box"
        // gives "Lab_Box_" plus the formatted date and ".csv".
        ServletActionContext.getResponse().setHeader("Content-Disposition",
                            "attachment; filename=" + fileName(name.replace(' ', '_')));

		writer = new CSVWriter(ServletActionContext.getResponse().getWriter());
		try {
			
			// Ids of the configured columns in display order; the fold below matches result rows
			// against this list by position.
			List<Long> columnstyle = new ArrayList<Long>();
			List<Column> columns = new ArrayList<Column>();
			structureService.getColumns(columns, type_id, false);
			for (Column column : columns) {
				columnstyle.add(column.getColumn_id());
			}
			List<String> csv = new ArrayList<String>();
			// Only exactly 1 writes the header: eight fixed titles, then one per configured
			// column, matching the fields written per sample.
			if (file_header==1) {
				csv.add("Box");csv.add("Row");csv.add("Column");csv.add("Barcode");
				csv.add("Project");csv.add("Batch");csv.add("Catalog Number");csv.add("Parent Batch");
				for (Column column : columns) {
					csv.add(column.getName());
				}
		        writer.writeNext(csv.toArray(new String[0]));
		        csv.clear();
			}

			//build query sql string
			StringBuilder relationSql = new StringBuilder();
				// Seeds the table with the active action type 5 children of the chosen structure;
				// ON COMMIT DROP ties its lifetime to the transaction.
				relationSql.append(
						"CREATE TEMPORARY table relation ("+
						"   structure_id bigint,"+
						"   parent_id bigint"+
						" ) ON COMMIT DROP; "+
						"insert into relation "+ 
						"   select al5.structure_id,al5.parent_id "+ 
						"   from USE_ActionLog al5 "+
						"   where al5.structure_id="+structure_id+" and al5.actiontype_id=5 and al5.active=true; ");
			// Each pass adds one more level of descendants not yet present, so with SQL_LEVELS 3
			// the seed plus three deeper levels are covered.
			for (int i=0;i<Constants.SQL_LEVELS;i++) {
			relationSql.append(
						"insert into relation "+
						"   select al.structure_id,al.parent_id from USE_ActionLog al where "+
						"   al.parent_id in (select rl.structure_id from relation rl) and "+
						"   al.actiontype_id=5 and al.active=true and "+
						"   al.structure_id not in (select rl.structure_id from relation rl); ");
			}
			// Joins each container in the relation table to its vials, taking row and col from the
			// columnstyle 12 and 13 values; the ordering keeps each sample's values together by
			// column position.
			String querySql = 
						"select al8.parent_id as plate_id,al9.parent_id as vial_id,vva.value as row,vvb.value as col,"+
						"cv.columnstyle_id,cv.value,coalesce(ba.cellline,cv32.value) as cellline,ba.batch as batch,ba.catalognumber as catalognumber,ba.pbatch as pbatch,st.parent_id as structure "+
						"from relation rl,USE_ActionLog al8,USE_ActionLog al9,V_Value vva,V_Value vvb,USE_Structure st "+
						"left join USE_ActionLog al32 on st.structure_id=al32.parent_id and al32.actiontype_id=32 and al32.active=true "+
						"left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 "+
						"left join USE_ActionLog al21 on st.structure_id=al21.structure_id and al21.actiontype_id=21 and al21.active=true "+
						"left join V_Batch ba on al21.parent_id=ba.batch_id, "+
						"USE_ActionLog al4,USE_ColumnValue cv,USE_ColumnStyle cs where "+
						"al8.parent_id=rl.structure_id and al8.actiontype_id=8 and al8.active=true and "+
						"al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true and "+
						"al9.parent_id=vva.parent_id and vva.columnstyle_id=12 and "+
						"al9.parent_id=vvb.parent_id and vvb.columnstyle_id=13 and "+
						"al9.structure_id=st.structure_id and st.parent_id="+type_id+" and "+
						"st.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv.columnvalue_id and "+
						"cv.columnstyle_id=cs.columnstyle_id and cs.active=true "+
						"and cs.columnstyle_id>15 "+
						"order by st.structure_id,cs.pos_y";
			
			//execute
			rs = structureService.exportSamples(relationSql.toString(),querySql);
	        if (rs==null) return;

			//print query result
	        Map<Long,String> names = new TreeMap<Long,String>();
	        boolean fl = false;
	        int i = 0;
	        while (rs.next()) {
	        	Long columnstyle_id = rs.getLong("columnstyle_id");
		        // The fold relies on the columnstyle 16 row coming first for each sample; it
		        // flushes the previous line and starts a new one.
		        if (columnstyle_id==16) {
		        	if (fl) {
				        writer.writeNext(csv.toArray(new String[0]));
				        csv.clear();
		        	}
		        	fl = true;
					String path="";
					Long plate_id = rs.getLong("plate_id");
					if (plate_id!=null) {
			            path = names.get(plate_id);
			            if (path==null) {
			            	path = structureService.containerPath(plate_id);
			            	names.put(plate_id, path);
			            }
					}
					csv.add(path);
					// The stored column is zero-based; adding one and padding to two digits turns
					// 4 into "05" and 11 into "12".
					int col = rs.getInt("col")+1;
					csv.add(Character.toString(Constants.ROW.charAt(rs.getInt("row"))));
					csv.add((col<10?"0"+col:col).toString());
			        i = 0;
			        csv.add(rs.getString("value"));
			        csv.add(rs.getString("cellline"));
			        csv.add(rs.getString("batch"));
			        csv.add(rs.getString("catalognumber"));
			        csv.add(rs.getString("pbatch"));
		        }
		        else
		        while (i<columnstyle.size()) {
			        if (columnstyle.get(i).equals(columnstyle_id)) {
				        csv.add(rs.getString("value"));
			        	i++;
				        break;
			        }
			        csv.add("");i++;
		        }
	        }
	        // Flushes the last line, which the loop only writes when the next sample starts.
	        writer.writeNext(csv.toArray(new String[0]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public StructureInterface getStructureService() {
		return structureService;
	}

	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}

}
