/*
 * Writes a box as a CSV grid: a header row of column numbers, then one row per container row with
 * one cell per position. The grid size comes from containerValues filling an Element, and the
 * contents come from one query over the box's vials. Query rows are first grouped by position into
 * lists. The grid loop then looks each position up by the same "row_col" key and joins its list
 * with newlines. Positions with no entry show a running position number.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.container.Element;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.struts2.ServletActionContext;

public class ExportPlate extends PrintCSV implements Result{	
	private static final long serialVersionUID = 1L;

    private StructureInterface structureService;

    @Override
    public void execute(ActionInvocation invocation) throws Exception {
    	

        ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
        ServletActionContext.getResponse().setHeader("Content-Disposition","attachment; filename="+fileName("PlateReport"));
        writer = new CSVWriter(ServletActionContext.getResponse().getWriter());

        List<String> csv = new ArrayList<String>();
        // box_id is read from the value stack as a Long and concatenated into the SQL text below.
        Long box_id = (Long)invocation.getStack().findValue("box_id");
        Element container = new Element();
        
        // Fills container with the grid bounds; the loops below use only getMaxrow and getMaxcol.
        structureService.containerValues(container, box_id);


        ResultSet rs = structureService.query(
        	"select al8.parent_id as plate_id,al9.parent_id as vial_id,vva.value as row,vvb.value as col,cv3.columnstyle_id as columnstyle_id,cv3.value as value,"+
        	"cv5.value as content,ba.batch_id as batch_id,ba.batch as batch,coalesce(ba.cellline,cv32.value) as cellline,ba.catalognumber as catalognumber,ba.pbatch as pbatch,us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate "+
        	"from USE_ActionLog al8,USE_ActionLog al9,V_Value vva, V_Value vvb,USE_ActionLog al4,USE_ColumnValue cv3, USE_Structure st left join USE_ActionLog al32 on st.structure_id=al32.parent_id and al32.actiontype_id=32 and al32.active=true left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 "+
        	"left join USE_ActionLog al21 on st.structure_id=al21.structure_id and al21.actiontype_id=21 and al21.active=true left join V_Batch ba on al21.parent_id=ba.batch_id, "+
        	"USE_ActionLog al2, USE_ColumnValue cv5,USE_Action an,USE_User us "+
        	"where al8.parent_id="+box_id+" and al8.actiontype_id=8 and al8.active=true and al8.structure_id=al9.parent_id and "+
        	"al9.actiontype_id=9 and al9.active=true and al9.parent_id=vva.parent_id and vva.columnstyle_id=12 and al9.parent_id=vvb.parent_id and vvb.columnstyle_id=13 and "+
        	"al9.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv3.columnvalue_id and "+
        	"al9.structure_id=st.structure_id and st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv5.columnvalue_id and cv5.columnstyle_id=1 and st.action_id=an.action_id and an.user_id=us.user_id and "+
        	"cv3.columnstyle_id>=16 "+
        	"order by al9.parent_id,row,col,columnstyle_id"
    		);
		
        // The headers and the writer are already set, so a null result gives a download with no
        // lines.
        if (rs==null) return;
        
        Map<String, List<String>> vials=new TreeMap<String, List<String>>();
        
        try {
			while (rs.next()) {
				
				// The key has the form "row_col", e.g. row 2, col 5 gives "2_5". It must match the
				// key built in the grid loop below.
				String vial=rs.getLong("row")+"_"+rs.getLong("col");
				List<String> vialValues=vials.get(vial);
				// The first row for a position supplies its first value plus seven batch fields.
				// Rows come ordered by vial, row, col and columnstyle_id, so that first value has
				// the lowest column style id, and later rows for the position append only their
				// value after the batch fields.
				if (vialValues==null) {
					
					vialValues=new LinkedList<String>();					
					vials.put(vial, vialValues);

					vialValues.add(rs.getString("value"));
					
					
					vialValues.add(rs.getString("batch_id"));
					vialValues.add(rs.getString("batch"));
					vialValues.add(rs.getString("cellline"));
					vialValues.add(rs.getString("catalognumber"));
					vialValues.add(rs.getString("pbatch"));
					vialValues.add(rs.getString("technician"));
					vialValues.add(rs.getString("actiondate"));


				} else {
					
					vialValues.add(rs.getString("value"));
					
				}
				
			}
			
		} catch (Exception e) { e.printStackTrace();}		
		
		// Header row: an empty corner cell, then the numbers 1 to maxcol.
		csv.add("");
		for (int col=0;col<container.getMaxcol();col++) csv.add(Integer.toString(col+1));
		writer.writeNext(csv.toArray(new String[0]));
		csv.clear();
		// empty grows after every cell, filled or not, so it holds the one-based row-major
		// position; with 12 columns, row 1 col 3 gets 1*12+3+1 = 16.
		int empty=1;
		for (int row=0;row<container.getMaxrow();row++) {
			csv.add(Character.toString(Constants.ROW.charAt(row)));
			for (int col=0;col<container.getMaxcol();col++) {

				List<String> vialValues=vials.get(row+"_"+col);
				if (vialValues!=null) {
					
					// Joins the list with a newline between entries; StringBuilder writes a null
					// entry as the text "null".
					StringBuilder cell=new StringBuilder();
					boolean seen=false;
					for (String str:vialValues) {
						if (seen) cell.append("\n");
						seen=true;
						cell.append(str);
					}
					csv.add(cell.toString());
				
				} else csv.add(Integer.toString(empty));
				empty++;
				
				
			}
			// Each grid row is written as soon as its cells are complete, and the list is then
			// reused for the next row.
			writer.writeNext(csv.toArray(new String[0]));
			csv.clear();
		}
		
    }

	public StructureInterface getStructureService() {
		return structureService;
	}

	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}


}
