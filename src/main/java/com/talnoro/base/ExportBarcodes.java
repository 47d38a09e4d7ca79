/*
 * Exports a batch's barcode values as a one-column CSV download named after the batch name. The
 * query collects the active column values with column style 16 linked to the batch, sorted by
 * value, and each value becomes its own CSV line.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.use.jpa.StructureInterface;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.ServletActionContext;

public class ExportBarcodes extends PrintCSV implements Result {
    private static final long serialVersionUID = 1L;

    private StructureInterface structureService;

    @Override
    public void execute(ActionInvocation invocation) throws Exception {
        // batch_id arrives as text and is parsed with Long.valueOf before going into the SQL, so
        // non-numeric input throws NumberFormatException.
        String batch_id = (String) invocation .getStack().findValue("batch_id");
        String name = (String) invocation .getStack().findValue("name");
        ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
        ServletActionContext.getResponse().setHeader("Content-Disposition", "attachment; filename="+fileName("Barcodes_"+name));
	writer = new CSVWriter(ServletActionContext.getResponse().getWriter());
        List<String> csv = new ArrayList<String>();
        ResultSet rs = structureService.query("select cv1.value as value from USE_ActionLog al21,USE_ActionLog al1,USE_ColumnValue cv1 "
                + "where al21.parent_id="+Long.valueOf(batch_id)
                + " and al21.actiontype_id=21 and al21.active=true "
                + "and al21.structure_id=al1.parent_id "
                + "and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=16 "
                + "order by cv1.value");
	// With no result set, the response carries only headers and no CSV lines.
	if (rs == null) {
            return;
	}
        try {
            // A read error ends the loop and is only printed, so lines already written stay in the
            // response.
            while (rs.next()) {
                csv.add(rs.getString("value"));
		writer.writeNext(csv.toArray(new String[0]));
                csv.clear();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
	// After a complete loop csv is empty, so this writes one trailing empty record.
	writer.writeNext(csv.toArray(new String[0]));
    }

    public StructureInterface getStructureService() {
        return structureService;
    }

    public void setStructureService(StructureInterface structureService) {
        this.structureService = structureService;
    }
}
