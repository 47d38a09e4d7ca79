/*
 * Streams a CSV download of the shipping history of the vials linked to one batch taken from the
 * value stack; name only feeds the file name. execute sets the response headers, opens the writer
 * inherited from PrintCSV, and builds a 13-cell header in the same list that is later reused for
 * each data line. One prepared statement with a single bound parameter yields the rows, newest
 * content_id first. Each line is written only when the next row starts, and the last one after the
 * statement is closed. Container paths come from structureService once per plate and are cached
 * for the rest of the request.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.use.jpa.StructureInterface;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.struts2.ServletActionContext;
import org.hibernate.ejb.HibernateEntityManager;

public class ExportBatchesActivityHistory extends PrintCSV implements Result{	
	private static final long serialVersionUID = 1L;

    private StructureInterface structureService;
    

    
	/**
	 * Appends the named column as text, turning SQL NULL and the literal text "NULL" in any letter
	 * case (e.g. "null") into an empty cell, so both show as blank.
	 */
	private void addCell(ResultSet rs, List<String> csv, String name) throws Exception {
        
	    String value = rs.getString(name);
	    if (value==null || value.equalsIgnoreCase("NULL")) value = "";
	    csv.add(value);
		
	}	

    @Override
    public void execute(ActionInvocation invocation) throws Exception {
    	
        // batch_id is parsed where the statement is bound. A non-numeric value throws there, the catch below
        // swallows it, and the download holds only the header.
        String batch_id = (String)invocation.getStack().findValue("batch_id");
        String name = (String)invocation.getStack().findValue("name");

        ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
        ServletActionContext.getResponse().setHeader("Content-Disposition","attachment; filename="+fileName("Batch_"+name));
        writer = new CSVWriter(ServletActionContext.getResponse().getWriter());
    	
        // Header order must match the 13 cells appended per row below, e.g. the fifth cell, value,
        // lands under Barcode and the tenth, the reason name, under Comment.
        List<String> csv = new ArrayList<String>();
        csv.add("Location");
        csv.add("Removed from");
        csv.add("Row");
        csv.add("Column");
        csv.add("Barcode");
        csv.add("Shipping Documents");
        csv.add("Description");
        csv.add("Shipping Date");
        csv.add("Shipping");
        csv.add("Comment");
        csv.add("Technician");
        csv.add("Date");
        csv.add("Shipped");
        
        StringBuilder filter = new StringBuilder();
        // The only bind parameter, bound after prepareStatement. Any further "?" added here needs a setter
        // in the same order.
        filter.append(" and al21.parent_id = ?");
        
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
        	
    		
    		// The documentsCount fragment sits between two select items, so it must end with a
    		// separator and supply the column labelled documents that addCell reads below.
    		statement = ((HibernateEntityManager) structureService.getEntityManager()).getSession().connection().
    				prepareStatement(
		        		"select "+ 
		        		"al22.actionlog_id as content_id, "+
		        		"al21.parent_id, "+
		        		"al21.structure_id, "+
		        		"vp.plate_id as plate_id,"+
		        		"vp.row as row,"+
		        		"vp.col as col, "+ 
		        		structureService.documentsCount("sh.shipping_id", 33L)+
		        		"cv1.value as value, "+
		        		"sh.action_off_id as action_off_id,"+
		        		"sh.description,"+
		        		"sh.cdate,"+
		        		"sh.removal,"+
		        		"re.name, "+
		        		"to_char(an.actiondate,'YYYY-MM-DD HH24:MI')" +
		        		" as actiondate,"+
		        		"us.screenname as technician,"+
	                	"to_char(oan.actiondate,'YYYY-MM-DD HH24:MI')"+","+
		        		"ous.screenname "+
		        		
		        		"from USE_ActionLog al21,USE_ActionLog al22,USE_ActionLog al31,V_VialPosition vp, USE_ActionLog al4,USE_ColumnValue cv1, "+
		        		"FWA_Shipping sh left join USE_Action oan on sh.action_off_id=oan.action_id left join USE_User ous on oan.user_id=ous.user_id,"+
	                	"FWA_Reason re,USE_Action an,USE_User us where "+
		        		"al21.actiontype_id=21 and al21.active=true and al4.parent_id=al21.structure_id and al4.actiontype_id=4 "+
		        		"and al4.active=true and al4.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=16 "+
		        		"and al22.structure_id=al21.structure_id and al22.actiontype_id=22 "+
		        		"and al22.structure_id=al31.structure_id and al22.action_id=al31.action_id and al31.actiontype_id=31 and al31.active=true "+
		        		"and al31.parent_id=vp.vial_id "+
		        		"and al22.parent_id=sh.shipping_id and sh.reason_id=re.reason_id and sh.action_id=an.action_id and an.user_id=us.user_id "+
		        		" "+filter+" "+"order by content_id desc"
        		);
    		
    		int position = 1;
        	
    		statement.setLong(position++, Long.valueOf(batch_id));

            
    		// Caches container paths by plate id so containerPath runs once per distinct plate;
    		// getLong turns a NULL plate_id into 0, and all such rows then share one entry.
    		Map<Long,String> names=new TreeMap<Long,String>();
    		
    		rs = statement.executeQuery();
    		if (rs!=null) while (rs.next()) {
    			
    			// Writes the previous line before starting a new one. On the first pass that line
    			// is the header. The last data line is left for the flush after the loop.
    			if (csv.size()>0) {
    				writer.writeNext(csv.toArray(new String[0]));
    				csv.clear();
    			}
    			
    			Long plate_id = rs.getLong("plate_id");
    			String path=names.get(plate_id);
    			if (path==null) {
    				path=structureService.containerPath(plate_id);
    				names.put(plate_id, path);
    			}
    			
    			csv.add(structureService.rootName());
    			csv.add(path);    			
    			// An empty path leaves Row and Column blank. Otherwise the row index picks a
    			// character of Constants.ROW and the zero-based column is shown one-based, e.g.
    			// col 4 prints "5".
    			csv.add(path.equals("")?"":Character.toString(Constants.ROW.charAt(rs.getInt("row"))));
    			csv.add(path.equals("")?"":String.valueOf(rs.getInt("col")+1));
            	addCell(rs, csv, "value");
            	addCell(rs, csv, "documents");
            	addCell(rs, csv, "description");
            	addCell(rs, csv, "cdate");
            	addCell(rs, csv, "removal");
            	addCell(rs, csv, "name");
            	addCell(rs, csv, "technician");
            	addCell(rs, csv, "actiondate");
            	// getLong returns 0 for SQL NULL, so a row with no action_off_id is marked
            	// Constants.Yes and any other id Constants.No.
            	Long action_off_id = rs.getLong("action_off_id");
            	csv.add(action_off_id==0?Constants.Yes:Constants.No);

    		}
    		
            
        } catch (Exception e) { e.printStackTrace();}
        finally {
        	// Closes the result set before its statement; rs stays null if executeQuery threw, and
        	// statement stays null if prepareStatement threw.
        	if (rs!=null) rs.close();
        	if (statement!=null) statement.close();
        }
		// Runs even after an exception was printed above, so the output ends with whatever line
		// was pending: the last data line, or the header alone when no row was read.
		if (csv.size()>0) {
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
