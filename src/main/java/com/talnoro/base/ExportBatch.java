/*
 * Exports every item of a batch as a CSV download in two passes under one shared header: first the
 * items in storage positions, then the items in shipments. The batch's type id selects the user
 * columns, and their order fixes both the trailing header columns and where each value lands. Each
 * query returns one row per column value, ordered by item and then column style. A column style 16
 * row opens a new line, and later rows are padded into place. The csv buffer and the column cursor
 * carry across rows.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Column;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.struts2.ServletActionContext;

public class ExportBatch extends PrintCSV implements Result {
    private static final long serialVersionUID = 1L;

    private StructureInterface structureService;

    @Override
    public void execute(ActionInvocation invocation) throws Exception {
        String batch_id = (String) invocation .getStack().findValue("batch_id");
        String name = (String) invocation .getStack().findValue("name");
        ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
        ServletActionContext.getResponse().setHeader("Content-Disposition", "attachment; filename="+fileName("Batch_"+name));
	writer = new CSVWriter(ServletActionContext.getResponse().getWriter());
        // Assumes the lookup finds a value, since longValue() is called on the result directly.
        Long type_id = structureService .getValue("select structure_id from USE_ActionLog where parent_id="+Long.valueOf(batch_id)+" and actiontype_id=26 and active=true") .longValue();
        List<Long> columnstyle = new ArrayList<Long>();
        List<Column> columns = new ArrayList<Column>();
        // columnstyle copies the ids of these columns in the same order, so padding index i lands
        // in header column 6 + i, counted from zero.
        structureService.getColumns(columns,type_id,false);
        for (Column column : columns) {
            columnstyle.add(column.getColumn_id());
        }
        List<String> csv = new ArrayList<String>();
        // Each header name pairs two meanings: storage lines fill location, box, row and column,
        // while shipping lines fill removal, reason, date and technician in the same slots.
        csv.add("Location/Shipping");
        csv.add("Box/Comment");
        csv.add("Row/Date");
        csv.add("Column/Technician");
        csv.add("Documents");
        csv.add("Barcode");
        for (Column column : columns) {
            csv.add(column.getName());
        }
        // documentsCountTwo must yield a select item aliased documents that ends with a comma,
        // since cv1.columnstyle_id follows directly.
        ResultSet rs = structureService.query("select al1.parent_id as row_id, "
                +structureService.documentsCountTwo("al21.parent_id",29L,"al1.parent_id",30L)
                +"cv1.columnstyle_id as columnstyle_id, cv1.value as value, vp.plate_id as plate_id, vp.row as row, vp.col as col "
                + "from USE_ActionLog al21,USE_ActionLog al1,USE_ColumnValue cv1,USE_ColumnStyle cs1,USE_ActionLog al2,V_VialPosition vp "
                + "where al21.parent_id="+Long.valueOf(batch_id)
                + " and al21.actiontype_id=21 and al21.active=true "
                + "and al21.structure_id=al1.parent_id "
                + "and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id>=16 and "
                + "cv1.columnstyle_id=cs1.columnstyle_id and cs1.active=true "
                + "and al1.parent_id=al2.structure_id and al2.actiontype_id=9 and al2.active=true and al2.parent_id=vp.vial_id "
                + "order by al1.parent_id,cv1.columnstyle_id");
	// Returning here leaves even the header unwritten, because the header stays in csv until the
	// first barcode row flushes it.
	if (rs == null) {
            return;
	}
        try {
            // Caches container paths by plate, so each plate's path is looked up only once.
            Map<Long,String> names = new TreeMap<Long,String>();
            int i = 0;
            while (rs.next()) {
                Long columnstyle_id = rs.getLong("columnstyle_id");
                // the barcode column starts a new row
                if (columnstyle_id == 16) {
                    // The first time through, csv still holds the header, so the header is written
                    // here. After that, this writes the previous item's line.
                    if (csv.size() > 0) {
                        writer.writeNext(csv.toArray(new String[0]));
                        csv.clear();
                    }
                    String path = "";
                    Long plate_id = rs.getLong("plate_id");
                    if (plate_id != null) {
                        path = names.get(plate_id);
                        if (path == null) {
                            path = structureService .containerPath(plate_id);
                            names.put(plate_id, path);
                        }
                    }
                    csv.add(structureService.rootName());
                    csv.add(path);
                    // Row indexes are zero-based and mapped through Constants.ROW, so 0 prints A.
                    // Columns are shown one-based, so col 0 prints 1. Both stay blank when the
                    // path is empty.
                    csv.add(path.equals("") ? "" : Character.toString(Constants.ROW.charAt(rs.getInt("row"))));
                    csv.add(path.equals("") ? "" : String.valueOf(rs.getInt("col") + 1));
                    csv.add(rs.getString("documents"));
                    i = 0;
                    csv.add(rs.getString("value"));
                } else {
                    // pad empty cells up to the column of this value
                    while (i < columnstyle.size()) {
                        // Example: columnstyle [17,18,19] and a row for 19 with i=0 add two blanks
                        // and then the value, leaving i=3. An id not found after i fills the line
                        // with blanks, and its value is dropped.
                        if (columnstyle.get(i).equals(columnstyle_id)) {
                            csv.add(rs.getString("value"));
                            i++;
                            break;
                        } else {
                            csv.add("");
                        }
                        i++;
                    }
                }
            }
        } catch (Exception exp) {
            // A read error ends this pass and is only printed. The open line is still flushed
            // below, and the shipping pass still runs.
            exp.printStackTrace();
        }
        if (csv.size() > 0) {
            writer.writeNext(csv.toArray(new String[0]));
            csv.clear();
        }
        // Shipping lines reuse the same columns and are ordered by shipment, so items from one
        // shipment stay together.
        rs = structureService.query("select al21.structure_id as row_id, "
                + structureService.documentsCountTwo("al21.parent_id", 29L, "al4.parent_id", 30L) + "cv1.columnstyle_id as columnstyle_id,cv1.value as value,sh.cdate as cdate,sh.removal as removal,sh.reason as reason,sh.screenname as technician "
                + "from USE_ActionLog al21,V_Shipping sh,USE_ActionLog al4,USE_ColumnValue cv1,USE_ColumnStyle cs1 "
                + "where al21.parent_id=" + Long.valueOf(batch_id)
                + " and al21.actiontype_id=21 and al21.active=true and al21.structure_id=al4.parent_id and al21.structure_id=sh.structure_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv1.columnvalue_id and cv1.columnstyle_id>=16 and "
                + "cv1.columnstyle_id=cs1.columnstyle_id and cs1.active=true "
                + "order by sh.shipping_id,al21.structure_id,cv1.columnstyle_id");
        if (rs == null) {
            return;
        }
        try {
            int i = 0;
            while (rs.next()) {
                Long columnstyle_id = rs.getLong("columnstyle_id");
                if (columnstyle_id == 16) {
                    if (csv.size() > 0) {
                        writer.writeNext(csv.toArray(new String[0]));
                        csv.clear();
                    }
                    csv.add(rs.getString("removal"));
                    csv.add(rs.getString("reason"));
                    csv.add(rs.getString("cdate"));
                    csv.add(rs.getString("technician"));
                    csv.add(rs.getString("documents"));
                    i = 0;
                    csv.add(rs.getString("value"));
                } else {
                    while (i < columnstyle.size()) {
                        if (columnstyle.get(i).equals(columnstyle_id)) {
                            csv.add(rs.getString("value"));
                            i++;
                            break;
                        } else {
                            csv.add("");
                        }
                        i++;
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        if (csv.size() > 0) {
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
