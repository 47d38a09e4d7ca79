/*
 * Exports a box as flat CSV, one line per vial position. A first query maps each structure to its
 * custom column style ids above 15, in pos_y order. A second query returns every value row,
 * ordered by vial, row, col and pos_y. Walking those rows, a change of position writes the pending
 * line and starts a new one with a label and fixed batch fields. Each value is then placed after
 * blank cells so it lines up with its slot in that structure's list, and the last line is written
 * after the loop.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.use.jpa.StructureInterface;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.struts2.ServletActionContext;

/**
 * Writes one CSV line per vial position. Each line holds a label, the sample type, fixed batch fields, then custom
 * column values aligned to that structure's list of custom columns.
 */
public class ExportPlateCSV extends PrintCSV implements Result{	
	private static final long serialVersionUID = 1L;

    private StructureInterface structureService;
    

    
    public void execute(ActionInvocation invocation) throws Exception {
    	
    	
        // box_id is concatenated into both queries; name must be non-null, since its spaces are
        // replaced with underscores to form the file name.
        Long box_id = (Long)invocation.getStack().findValue("box_id");
        String name = (String)invocation.getStack().findValue("name");

        ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
        ServletActionContext.getResponse().setHeader("Content-Disposition","attachment; filename="+fileName(name.replace(' ', '_')));
        writer = new CSVWriter(ServletActionContext.getResponse().getWriter());
        

        
        // Maps each structure id to its custom column style ids (above 15) in pos_y order. The
        // padding loop below relies on this order.
        Map<Long,List<Long>> custom=new HashMap<Long,List<Long>>();
        try {
            ResultSet rs = structureService.query("select al1.parent_id as structure,cs4.columnstyle_id as columnstyle_id " +
            		"from USE_ActionLog al8,USE_ActionLog al9,USE_ActionLog al4,USE_ColumnValue cv4,USE_ColumnStyle cs4,USE_ActionLog al1 where " +
            		"al8.parent_id="+box_id+" and al8.actiontype_id=8 and al8.active=true and " +
            		"al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true and " +
            		"al9.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv4.columnvalue_id and " +
            		"cv4.columnstyle_id=cs4.columnstyle_id and cs4.active=true and cs4.columnstyle_id>15 and " +
            		"al1.structure_id=cs4.columnstyle_id and al1.active=true and al1.actiontype_id=1 " +
            		"group by al1.parent_id,cs4.columnstyle_id " +
            		"order by al1.parent_id,cs4.pos_y");
            // A null result returns before any line is written; an exception is printed and leaves
            // custom partly or wholly empty.
            if (rs==null) return;
            while (rs.next()) {
            	
            	Long structure=rs.getLong("structure");
        		List<Long> columns=custom.get(structure);
        		// Each structure's list is created on first sight; the group by keeps one entry
        		// per structure and column style.
        		if (columns==null) { columns=new ArrayList<Long>(); custom.put(structure, columns); }
        		columns.add(rs.getLong("columnstyle_id"));
            	
            }
            
        } catch (Exception e) { e.printStackTrace();}
        
        ResultSet rs = structureService.query("select al8.parent_id as plate_id,al9.parent_id as vial_id,vva.value as row,vvb.value as col,cv4.columnstyle_id as columnstyle_id,cv4.value as value," +
        		"cv5.value as content,ba.batch as batch,coalesce(ba.cellline,cv32.value) as cellline,ba.catalognumber as catalognumber,coalesce(ba.pbatch,'') as pbatch,us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,st.parent_id as structure " +
        		"from USE_ActionLog al8,USE_ActionLog al9,V_Value vva,V_Value vvb,USE_ActionLog al4,USE_ColumnValue cv4,USE_ColumnStyle cs4,USE_Structure st left join USE_ActionLog al32 on st.structure_id=al32.parent_id and al32.actiontype_id=32 and al32.active=true " +
        		"left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 left join USE_ActionLog al21 on st.structure_id=al21.structure_id and al21.actiontype_id=21 and al21.active=true " +
        		"left join V_Batch ba on al21.parent_id=ba.batch_id, USE_ActionLog al2, USE_ColumnValue cv5,USE_Action an,USE_User us " +
        		"where al8.parent_id="+box_id+" and al8.actiontype_id=8 and al8.active=true and al8.structure_id=al9.parent_id and " +
        		"al9.actiontype_id=9 and al9.active=true and al9.parent_id=vva.parent_id and vva.columnstyle_id=12 and al9.parent_id=vvb.parent_id and vvb.columnstyle_id=13 and " +
        		"al9.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv4.columnvalue_id and " +
        		"al9.structure_id=st.structure_id and st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv5.columnvalue_id and cv5.columnstyle_id=1 and st.action_id=an.action_id and an.user_id=us.user_id and " +
        		"cv4.columnstyle_id=cs4.columnstyle_id and cs4.active=true and cs4.columnstyle_id>15 " +
        		"order by al9.parent_id,row,col,cs4.pos_y"
        		);
            
        // As above, a null result returns before any line is written.
        if (rs==null) return;        
        List<String> csv = new ArrayList<String>();

        // Only marks positions already started; the lists put here are never filled.
        Map<String, List<String>> vials=new TreeMap<String, List<String>>();
        
       
		try {
			// index is the next slot in the current structure's custom column list and is reset
			// for each new position; seen stops an empty line from being written before the first
			// position.
			int index=0;
			boolean seen=false;
			
			while (rs.next()) {
				
				String vial=rs.getLong("row")+"_"+rs.getLong("col");
				List<String> vialValues=vials.get(vial);
				if (vialValues==null) {

					if (seen) { writer.writeNext(csv.toArray(new String[0])); csv.clear(); } seen=true;
					vialValues=new LinkedList<String>();					
					vials.put(vial, vialValues);
					
					// The label is the Constants.ROW character at the row index plus the one-based
					// column padded to two digits, e.g. stored col 4 gives "05" and col 10 gives
					// "11".
					int col=(rs.getInt("col") + 1);
					
					csv.add(Character.toString(Constants.ROW.charAt(rs.getInt("row")))+(col<10 ? "0"+col:col));
					csv.add(rs.getString("content"));
					csv.add(rs.getString("batch"));
					csv.add(rs.getString("cellline"));
					csv.add(rs.getString("catalognumber"));
					// coalesce makes a missing pbatch an empty string rather than null, and the
					// fixed fields end with technician and actiondate before any custom values.
					csv.add(rs.getString("pbatch"));
					csv.add(rs.getString("technician"));
					csv.add(rs.getString("actiondate"));
					index=0;

				}
				
				long columnstyle_id=rs.getLong("columnstyle_id");
				// Column style 16 is appended directly and does not move index.
				if (columnstyle_id==16) csv.add(rs.getString("value"));
				else {
					// pad with empty cells up to this value's position among the structure's custom columns
					List<Long> columns=custom.get(rs.getLong("structure"));
		    		// Example: with columns [20, 25, 30] and values for 20 and 30, 20 matches slot
		    		// 0 and index becomes 1. Then 30 adds one blank for 25, then its value, and
		    		// index becomes 3. A style missing from the list pads every remaining slot and
		    		// is dropped. Trailing unmatched columns get no blanks, so line lengths can
		    		// differ.
		    		for (;index<columns.size();index++) {
		    			if (columns.get(index).equals(columnstyle_id)) {
		    				csv.add(rs.getString("value"));
		    				index++;
		    				break;
		    			} else csv.add(""); 
		    		}
					
				}
				
			}
			
			// Writes the line still in progress; when there were no value rows, csv is still empty
			// here.
			writer.writeNext(csv.toArray(new String[0]));
			
			
		} catch (Exception e) { e.printStackTrace();}		
		

		
    	}

	public StructureInterface getStructureService() {
		return structureService;
	}

	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}


}
