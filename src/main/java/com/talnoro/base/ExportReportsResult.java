/*
 * Writes the rows of the tableRows object on the value stack as a CSV download, after a fixed
 * 14-cell header, with the file name built by fileName from "Search".
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.jqGrid.Select;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.jqGrid.TableRows;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.ServletActionContext;

public class ExportReportsResult extends PrintCSV implements Result{
	private static final long serialVersionUID = 1L;

    @SuppressWarnings("resource")
	@Override
    public void execute(ActionInvocation invocation) throws Exception {
        ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
        ServletActionContext.getResponse().setHeader("Content-Disposition","attachment; filename="+fileName("Search"));
        writer = new CSVWriter(ServletActionContext.getResponse().getWriter());
        
        List<String> csv = new ArrayList<String>();
        csv.add("Location");
        csv.add("Box");
        csv.add("Row");
        csv.add("Column");
        csv.add("Documents");
        csv.add("Barcode");
        csv.add("Project");
        csv.add("Catalog Number");        
        csv.add("Batch");        
        csv.add("Parent Batch");        
        csv.add("Sample Type");
        csv.add("Technician");        
        csv.add("Date");
        csv.add("Shipped");       
        
		// The header is written before any row, and the list is cleared so the same list can be
		// reused for every row.
		writer.writeNext(csv.toArray(new String[0]));
		csv.clear();        
        
        // Each table row becomes one line, written right after its cells are gathered.
        TableRows tableRows=(TableRows)invocation.getStack().findValue("tableRows");
    	for (TableRow row:tableRows.getRows()) {

    		// the first cell of each row is skipped
    		boolean seen=false;
    		// The remaining Select values are written in row order; a row with one cell or none
    		// produces an empty line.
    		for (Select select:row.getRow()) {
    			if (seen) csv.add(select.getValue());
	    		seen=true;
    		}
    		
			writer.writeNext(csv.toArray(new String[0]));
			csv.clear();
    		
    	}

    }

}
