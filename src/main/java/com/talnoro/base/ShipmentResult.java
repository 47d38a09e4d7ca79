/*
 * Streams a CSV download for one shipment with one line per shipped item: container path, row
 * letter, 1-based column, project line, catalog number, batch, parent batch and sample type, then
 * its custom column values. A first query maps each parent structure to its active custom column
 * styles (ids above 15) ordered by pos_y. The second query returns one result row per item value
 * in that same order, and the loop aligns values to the layout, padding gaps with empty cells.
 * Container paths are looked up once per plate and cached.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.use.jpa.StructureInterface;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.struts2.ServletActionContext;

public class ShipmentResult extends PrintCSV implements Result{
	private static final long serialVersionUID = 1L;
	private StructureInterface structureService;

	public void execute(ActionInvocation invocation) throws Exception {

		Long shipment_id = (Long)invocation.getStack().findValue("shipment_id");

		ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
		ServletActionContext.getResponse().setHeader("Content-Disposition", "attachment; filename="+fileName("Shipment_"+shipment_id));

		writer=new CSVWriter(ServletActionContext.getResponse().getWriter());
		
		//columns for QuickList
		Map<Long,List<Long>> custom=new HashMap<Long,List<Long>>();

		try {
			// Rows arrive grouped by structure, so each list keeps pos_y order; a failure here is
			// printed and leaves the map as built so far.
			ResultSet rs = structureService
					.query("select al1.parent_id as structure,cs4.columnstyle_id as columnstyle_id "+
							"from USE_ActionLog al22,USE_ActionLog al4,USE_ColumnValue cv4,USE_ColumnStyle cs4,USE_ActionLog al1 "+
							"where al22.parent_id="+shipment_id+" and al22.actiontype_id=22 "+
							"and al22.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv4.columnvalue_id and "+
							"cv4.columnstyle_id=cs4.columnstyle_id and cs4.active=true and cs4.columnstyle_id>15 and "+
							"al1.structure_id=cs4.columnstyle_id and al1.active=true and al1.actiontype_id=1 "+
							"group by al1.parent_id,cs4.columnstyle_id "+
							"order by al1.parent_id,cs4.pos_y");	

			if (rs == null)
				return;

			while(rs.next()){
				Long structure=rs.getLong("structure");
				List<Long> columns=custom.get(structure);
				if(columns==null){
					columns=new ArrayList<Long>();
					custom.put(structure,columns);
				}
				columns.add(rs.getLong("columnstyle_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		// Ordered by item then pos_y, so all values of one item are consecutive and follow the
		// same order as the lists in custom.
		rs = structureService
				.query("select al4.parent_id as row_id, vp.plate_id as plate_id,vp.row as row,vp.col as col, "+
						"coalesce(ba1.cellline,cv32.value) as cellline,coalesce(ba1.catalognumber,'') as catalognumber,coalesce(ba1.batch,'') as batch,coalesce(ba2.batch,'') as parent, "+
						"cv2.value as type,cv4.columnstyle_id as columnstyle_id,cv4.value as value,cs4.pos_y, st.parent_id as structure "+
						"from USE_ActionLog al22 "+
						"left join USE_ActionLog al31 on al22.structure_id=al31.structure_id and al22.action_id=al31.action_id and al31.actiontype_id=31 and al31.active=true "+
						"left join V_VialPosition vp on al31.parent_id=vp.vial_id "+
						",USE_Structure st "+
						"left join USE_ActionLog al32 on st.structure_id=al32.parent_id and al32.actiontype_id=32 and al32.active=true "+
						"left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 "+
						"left join USE_ActionLog al21 on st.structure_id=al21.structure_id and al21.actiontype_id=21 and al21.active=true "+
						"left join FWA_Batch ba1 on al21.parent_id=ba1.batch_id "+
						"left join FWA_Batch ba2 on ba1.parent_id=ba2.batch_id, " +
						"USE_ActionLog al2,USE_ColumnValue cv2,USE_ActionLog al4,USE_ColumnValue cv4,USE_ColumnStyle cs4 "+
						"where al22.parent_id="+shipment_id+" and al22.actiontype_id=22 "+
						"and al22.structure_id=st.structure_id "+
						"and st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 "+
						"and al22.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv4.columnvalue_id and "+
						"cv4.columnstyle_id=cs4.columnstyle_id and cs4.active=true and cs4.columnstyle_id>15 "+
						"order by al22.structure_id,cs4.pos_y");	

		if (rs == null)
			return;

		try {
			Map<Long,String> names=new TreeMap<Long,String>();
			// Id of the item whose line is being built; starting at 0 makes the first result row
			// flush the header line.
			long save=0;
			List<String> csv=new ArrayList<String>();

			field(csv,"Container");
			field(csv,"Row");
			field(csv,"Column");
			field(csv,"Project");
			field(csv,"Catalog Number");
			field(csv,"Batch");
			field(csv,"Parent Batch");
			field(csv,"Sample Type");
			// Eight blank header cells sit over the custom value columns.
			field(csv,"");
			field(csv,"");
			field(csv,"");
			field(csv,"");
			field(csv,"");
			field(csv,"");
			field(csv,"");
			field(csv,"");

			int i=0;
			String path;
			while (rs.next()) {
				long row_id=rs.getLong("row_id");
				// A new row_id flushes the finished line and starts the next one; the last line is
				// flushed after the loop, which also writes the header alone when there are no
				// rows.
				if(save!=row_id){
					writer.writeNext(csv.toArray(new String[]{}));
					csv.clear();
					Long plate_id=rs.getLong("plate_id");
					// A null plate_id is read as 0, so an item without a vial position gets three
					// blank location cells.
					if(plate_id==0){
						field(csv,"");
						field(csv,"");
						field(csv,"");
					}
					else{
						path=names.get(plate_id);
						if(path==null){
							path=structureService.containerPath(plate_id);
							names.put(plate_id, path);
						}
						field(csv,path);
						// Stored row and column are 0-based: row 0 takes the first character of
						// Constants.ROW, and column 0 prints as 1.
						field(csv,Character.toString(Constants.ROW.charAt(rs.getInt("row"))));
						field(csv,String.valueOf(rs.getInt("col")+1));
					}
					write(csv,"cellline");
					write(csv,"catalognumber");
					write(csv,"batch");
					write(csv,"parent");
					write(csv,"type");
					save=row_id;
					i=0;
				}
				//to put here null columns from QuickList
				long columnstyle_id=rs.getLong("columnstyle_id");
				// Column style 16 is written in place without consulting or advancing the column
				// cursor i.
				if(columnstyle_id==16){
					//samplelocation = static
					write(csv,"value");
					continue;
				}
				
				
				List<Long> columns=custom.get(rs.getLong("structure"));
				// Walks the item's layout from cursor i, writing a blank for each column with no
				// value, then the value, and moves past it; the i++ is needed because break skips
				// the loop's own increment. Example: layout [17,18,19] with values for 17 and 19
				// gives value, blank, value, ending at i=3, and trailing missing columns are not
				// padded.
				for(;i<columns.size();i++){
					if(columns.get(i).equals(columnstyle_id)){
						write(csv,"value");
						i++;
						break;
					}
					else
						csv.add("");
				}
			}
			writer.writeNext(csv.toArray(new String[]{}));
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
