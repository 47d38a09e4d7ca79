package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.base.Util;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.HBatch;
import com.talnoro.jqGrid.ColModel;
import com.talnoro.jqGrid.Editoptions;
import com.talnoro.jqGrid.Editrules;
import com.talnoro.jqGrid.Formoptions;
import com.talnoro.jqGrid.Grid;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.jqGrid.JqGrid;
import com.talnoro.jqGrid.JsonReader;
import com.talnoro.jqGrid.Select;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.jqGrid.TableRows;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.UploadInfo;
import com.opensymphony.xwork2.Action;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManageType extends Base implements Action {

	public Long structuregroup_id = 1L;
	public Long structure_id = 1L;
	public String id = "0";
	public String oper = "";
	public String active = "";
	public String value = "";

	public String pager = "";

	public GridRows gridRows;

	public JqGrid jqGrid;
	public TableRows tableRows;

	public long rows;

	public Long row_id = 0L;

	public UploadInfo uploadInfo;
	public List<GridInfo> infoList;

	public String batch_id;
	public String batchname;
	public String parent_id;
	public String catalognumber;
	public String cellline = "";
	public int qcrequired = 0;
	
	public List<TableRow> table;
	
	private StructureInterface structureService;

	private void importCellLines(String name, String type) {

		List<Column> columns = new ArrayList<Column>();
		
		structureService.getColumns(columns, Long.valueOf(id), false);

		jqGrid = new JqGrid();

		Grid grid = new Grid();

		grid.setUrl("json/" + name + "?structuregroup_id=12&id=" + id);
		
		grid.setPager("#pager" + pager + "_" + id);

		List<String> colNames = new ArrayList<String>();

		ColModel tmp;

		colNames.add("Id");
		
		for (Column column : columns)
			colNames.add(column.getName());

		colNames.add("bookmark");

		grid.setColNames(colNames);

		List<ColModel> colModel = new ArrayList<ColModel>();

		tmp = new ColModel("row_id");
		tmp.setKey(true);
		tmp.setEditable(false);
		tmp.setHidden(true);

		colModel.add(tmp);

		String edittype, formatter;

		for (Column column : columns) {

			tmp = new ColModel("value_add_" + column.getColumn_id());

			edittype = "text";
			formatter = "text";

			
			switch (column.getView()) {
			case 1:
				edittype = "text";
				formatter = "text";
				break;
			case 2:
				formatter = "select";
				edittype = "custom";
				List<Select> value = new ArrayList<Select>();

				select(value, column.getColumn_id(), type);
				Editoptions editoptions = new Editoptions();
				editoptions.setCustom_element("selectCustomElement");
				editoptions.setCustom_value("selectCustomValue");
				editoptions.setValue(value);

				tmp.setEditoptions(editoptions);
				break;
			case 3:
				edittype = "textarea";
				formatter = "textarea";
				break;
			case 4:
				edittype = "checkbox";

				List<Select> value1 = new ArrayList<Select>();
				value1.add(new Select("1", "Yes"));
				value1.add(new Select("0", "No"));

				Editoptions editoptions1 = new Editoptions(1);
				editoptions1.setValue(value1);

				tmp.setEditoptions(editoptions1);
				break;
			case 5:
				edittype = "text";
				formatter = "text";
				break;
			case 6:
				edittype = "text";
				formatter = "text";
				break;
			}

			tmp.setEdittype(edittype);
			tmp.setFormatter(formatter);

			Editrules editrules = new Editrules();

			switch (column.getType()) {
			case 2:
				editrules.setInteger(true);
				break;
			case 3:
				editrules.setDate(true);
				break;
			case 4:
				editrules.setNumber(true);
				break;
			case 6:
				editrules.setTime(true);
				break;
			}

			if (column.isRequired()) {

				Formoptions formoptions = new Formoptions();
				formoptions.setElmsuffix(" (*)");
				tmp.setFormoptions(formoptions);

				editrules.setRequired(true);
			}

			tmp.setEditrules(editrules);

			colModel.add(tmp);
		}

		tmp = new ColModel("bookmark");

		tmp.setEdittype("text");
		tmp.setEditable(false);
		tmp.setAlign("center");

		colModel.add(tmp);

		grid.setColModel(colModel);

		grid.setSortname("row_id");

		JsonReader jsonReader = new JsonReader();

		grid.setJsonReader(jsonReader);

		grid.setEditurl("editRow?structuregroup_id=12&structure_id="
				+ id);
		
		grid.setMultiselect(true);
		grid.setMultiboxonly(true);

		jqGrid.setGrid(grid);
	}

	public String importGroup() {
		importCellLines("cellLineRows", "in");
		return "success";
	}

	public String importBookmark() {
		importCellLines("cellLineBookmarkRows", "in");
		return "success";
	}

	public String importArchive() {
		importCellLines("cellLineArchiveRows", "not in");
		return "success";
	}
	
	private void rows(List<TableRow> table, boolean show, String id, String test, boolean bookmark, boolean archive) {

		ResultSet rs = structureService.query("select al1.parent_id as row_id," + "cv1.columnstyle_id as columnstyle_id,"
				+ "cs1.columntype_id as columntype_id," + "cs1.columnview_id as columnview_id,"
				+ "cs1.required as required," + "cv1.value as value,coalesce(fa.structure_id,0) as favorite "
				+ "from USE_ActionLog al1 left join USE_Favorite fa"
			    +" on al1.parent_id=fa.structure_id and fa.structuregroup_id=" + structuregroup_id +" and fa.action_off_id is null left join USE_Action af on fa.action_id=af.action_id and af.user_id=" + getUser().getUser_id() + ",USE_ColumnValue cv1,USE_ColumnStyle cs1 "
				+ "where al1.parent_id in "
				+ "(select structure_id from USE_Structure st where st.parent_id=" + Long.valueOf(id)
				+ " and st.structuretype_id=2) " + (show ? "and cs1.active=true " : "")
				+ "and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=cs1.columnstyle_id "+test+"order by al1.parent_id,cs1.pos_y");

		if (rs == null)
			return;

		try {

			List<Select> nv = null;
			Long row_id, favorite, columnstyle_id;

			Long save = 0L;
			boolean active = true;
			
			String value;

			while (rs.next()) {

				row_id = rs.getLong("row_id"); 

				favorite = rs.getLong("favorite");
				
				if (!save.equals(row_id)) {
					save = row_id;
					active = true;
				}

				columnstyle_id = rs.getLong("columnstyle_id");

				value = rs.getString("value");

				if (columnstyle_id==14) {
				} else
				if (columnstyle_id==15) {
					if (value.equals("0"))
						active=false;
					
					// skip rows that do not match the requested bookmark or archive state
					if ((bookmark && (!bookmark || favorite<=0)) || ((archive || !active) && (!archive || active))) continue;
					
					nv = new ArrayList<Select>();

					TableRow tableRow = new TableRow();
					tableRow.setRow(nv);
					
					table.add(tableRow);

					nv.add(new Select("row_id", row_id));
					nv.add(new Select("bookmark", (favorite == 0 ? "" : "Yes")));
					
				} else {
					
					
					if ((bookmark && (!bookmark || favorite<=0)) || ((archive || !active) && (!archive || active))) continue;
					
					nv.add(new Select("value_add_" + columnstyle_id, value));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void orderedRows(List<TableRow> table, String id) {

		ResultSet rs = structureService.query("select al1.parent_id as row_id," + "cv1.columnstyle_id as columnstyle_id,"
				+ "cv1.value as value," + "cs1.pos_y as pos_y " + "from "

				+ "USE_ActionLog al2," + "USE_ColumnValue cv2," + "USE_ColumnStyle cs2,"

				+ "USE_ActionLog al1," + "USE_ColumnValue cv1," + "USE_ColumnStyle cs1 "

				+ "where al2.parent_id in "
				+ "(select structure_id from USE_Structure st where st.parent_id=" + Long.valueOf(id)
				+ " and st.structuretype_id=2) and "

				+ "al2.actiontype_id=4 and " + "al2.active=true and "
				+ "al2.structure_id=cv2.columnvalue_id and " + "cv2.value!='' and "
				+ "cv2.columnstyle_id=cs2.columnstyle_id and " + "cs2.active=true and "
				+ "cs2.pos_y=1 and "

				+ "al2.parent_id=al1.parent_id and "

				+ "cs1.active=true and " + "al1.actiontype_id=4 and " + "al1.active=true and "
				+ "al1.structure_id=cv1.columnvalue_id and " + "cv1.value!='' and "
				+ "cv1.columnstyle_id=cs1.columnstyle_id " + "order by cv2.value,al1.parent_id,cs1.pos_y");

		if (rs == null)
			return;

		try {

			List<Select> nv = null;
			Long row_id, columnstyle_id;

			Long save = 0L;
			boolean active = true;
			
			String value;

			while (rs.next()) {

				row_id = rs.getLong("row_id");

				if (!save.equals(row_id)) {
					save = row_id;
					active = true;
				}

				columnstyle_id = rs.getLong("columnstyle_id");

				value = rs.getString("value");

				if (columnstyle_id==14) {
			
				} else
				if (columnstyle_id==15) {
					if (value.equals("0"))
						active=false;
					
					if (!active) continue;
					
					nv = new ArrayList<Select>();
					
					TableRow tableRow = new TableRow();
					tableRow.setRow(nv);
					
					table.add(tableRow);

					nv.add(new Select("row_id", row_id));
				} else {
					
					if (!active) continue;
				
					nv.add(new Select("value_add_" + columnstyle_id, value));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String bookmarks() {
		
		tableRows = new TableRows();

		ResultSet rs = structureService
				.query("select al1.parent_id as row_id," + "cv1.columnstyle_id as columnstyle_id, "
						+ "cv1.value as value, "
						+ "cs1.pos_y from " 

						+ "USE_ActionLog al2," + "USE_ColumnValue cv2,"
						+ "USE_ColumnStyle cs2, " 

						+ "USE_ActionLog al1,"
						+ "USE_ColumnValue cv1," + "USE_ColumnStyle cs1 "

						+ "where al2.parent_id in ( "

						+ "select st.structure_id from " + "USE_Favorite fa," + "USE_Action af,"
						+ "USE_Structure st,"

						+ "USE_ActionLog al2," + "USE_ColumnValue cv2 "

						+ "where fa.action_id=af.action_id and " + "af.action_off_id is null and "
						+ "af.user_id=" + getUser().getUser_id() + " and " + "fa.structuregroup_id=12 and "

						+ "fa.structure_id=st.structure_id and "

						+ "st.division_id=" + 1 + " and " + "st.active=true and "

						+ "st.structure_id=al2.parent_id and "

						+ "al2.actiontype_id=4 and " + "al2.active=true and "
						+ "al2.structure_id=cv2.columnvalue_id and "

						+ "cv2.columnstyle_id=15 and " + "cv2.value='1' ) "

						+ "and cs2.active=true and " + "al2.actiontype_id=4 and " + "al2.active=true and "
						+ "al2.structure_id=cv2.columnvalue_id and " + "cv2.value!='' and "
						+ "cv2.columnstyle_id=cs2.columnstyle_id and " + "cs2.pos_y=1 and "

						+ "al2.parent_id=al1.parent_id and "

						+ "al1.actiontype_id=4 and " + "al1.active=true and "
						+ "al1.structure_id=cv1.columnvalue_id and " + "cv1.columnstyle_id=cs1.columnstyle_id and "+

						"cs1.active=true " + "order by cv2.value,al1.parent_id,cs1.pos_y");
		
		if (rs == null)
			return SUCCESS;

		try {

			List<Select> nv = null;
			Long row_id, columnstyle_id;

			Long save = 0L;
		
			String value;
			
			List<TableRow> table = new ArrayList<TableRow>();

			while (rs.next()) {

				row_id = rs.getLong("row_id");

				if (!save.equals(row_id)) {
					save = row_id;
				}

				columnstyle_id = rs.getLong("columnstyle_id");

				value = rs.getString("value");

				if (columnstyle_id==14) {
					
				} else
				if (columnstyle_id==15) {
					
					nv = new ArrayList<Select>();
					
					TableRow tableRow = new TableRow();
					tableRow.setRow(nv);
					
					table.add(tableRow);

					nv.add(new Select("row_id", row_id));
					
				} else {
					
					nv.add(new Select("value_add_" + columnstyle_id, value));
				}

			}
			
			tableRows.setRows(table);
			tableRows.setRecords(table.size());

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return SUCCESS;
	}

	private void gridInfo(ResultSet rs, GridInfo gridInfo, String name)
			throws Exception {
		String tmp = rs.getString(name);

		if (tmp == null || tmp.equalsIgnoreCase("NULL"))
			tmp = "";

		gridInfo.getCell().add(tmp);
	}

	public String shipmentSamples() {

		Map<Long, List<Long>> custom = new HashMap<Long, List<Long>>();

		try {

			ResultSet rs = structureService
					.query("select al1.parent_id as structure,cs4.columnstyle_id as columnstyle_id "
							+ "from USE_ActionLog al22,USE_ActionLog al4,USE_ColumnValue cv4,USE_ColumnStyle cs4,USE_ActionLog al1 "
							+ "where al22.parent_id=" + structure_id + " and al22.actiontype_id=22 and "

							+ "al22.structure_id=al4.parent_id and " + "al4.actiontype_id=4 and "
							+ "al4.active=true and " + "al4.structure_id=cv4.columnvalue_id and "
							+ "cv4.columnstyle_id=cs4.columnstyle_id and " + "cs4.active=true and "
							+ "cs4.columnstyle_id>15 and "

							+ "al1.structure_id=cs4.columnstyle_id and " + "al1.active=true and "
							+ "al1.actiontype_id=1 " + "group by al1.parent_id,cs4.columnstyle_id "
							+ "order by al1.parent_id,cs4.pos_y");

			if (rs == null)
				return SUCCESS;

			Long id;
			List<Long> columns;

			while (rs.next()) {

				id = rs.getLong("structure");

				columns = custom.get(id);

				if (columns == null) {
					columns = new ArrayList<Long>();
					custom.put(id, columns);
				}

				columns.add(rs.getLong("columnstyle_id"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		gridRows = new GridRows();
		infoList = new ArrayList<GridInfo>();

		ResultSet rs = structureService
				.query("select al4.parent_id as row_id,coalesce(ba.cellline,cv32.value) as cellline,ba.catalognumber,ba.batch,coalesce(ba.pbatch,'') as parent,cv2.value as type,"
						+ structureService.documentsCountTwo("ba.batch_id", 29L, "al4.parent_id", 30L)
						+"cv4.columnstyle_id as columnstyle_id, "
						+ "cv4.value as value, cs1.pos_y,"
						+ "st.parent_id as structure "
						+ "from USE_ActionLog al22,USE_ActionLog al4 "

								+" left join USE_ActionLog al32 on al4.parent_id=al32.parent_id and al32.actiontype_id=32 and al32.active=true "
							+" left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32"

								+" left join USE_ActionLog al21 on al4.parent_id=al21.structure_id and al21.actiontype_id=21 and al21.active=true "
							+" left join V_Batch ba on al21.parent_id=ba.batch_id,"

						+  "USE_Structure st,USE_ActionLog al2,USE_ColumnValue cv2,"
						+ "USE_ColumnValue cv4,USE_ColumnStyle cs1 "

						+ "where al22.parent_id=" + structure_id + " and al22.actiontype_id=22 and "

						+ "al22.structure_id=al4.parent_id and " + "al4.actiontype_id=4 and "
						+ "al4.active=true and "

						+ "al4.parent_id=st.structure_id and "
						+ "st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 and "

						+ "al4.structure_id=cv4.columnvalue_id and "
						+ "cv4.columnstyle_id=cs1.columnstyle_id and " + "cs1.active=true "
						+ "order by al4.parent_id,cs1.pos_y");

		if (rs == null)
			return SUCCESS;

		try {

			GridInfo gridInfo = null;

			long row_id;
			long save = 0;
			
			long columnstyle_id;
			long structure;

			int i = 0;

			List<Long> columns = new ArrayList<Long>();

			while (rs.next()) {

				row_id = rs.getLong("row_id");

				if (save != row_id) {
					gridInfo = new GridInfo();

					gridInfo.setCell(new ArrayList<String>());
					infoList.add(gridInfo);

					gridInfo.getCell().add(String.valueOf(row_id));

					gridInfo(rs, gridInfo, "cellline");
					gridInfo(rs, gridInfo, "catalognumber");
					gridInfo(rs, gridInfo, "batch");
					gridInfo(rs, gridInfo, "parent");
					
					gridInfo(rs, gridInfo, "type");

					gridInfo(rs, gridInfo, "documents");

					save = row_id;
					
					i = 0;
				}

				columnstyle_id = rs.getLong("columnstyle_id");

				if (columnstyle_id==14) {
				} else
				if (columnstyle_id==15) {
				} else
				if (columnstyle_id==16) {
					gridInfo(rs, gridInfo, "value");
				} else {
					
				structure = rs.getLong("structure");

				columns = custom.get(structure);

				// pad missing custom columns with empty cells until the current one is reached
				while (true) {

					if (i >= columns.size())
						break;

					if (columns.get(i).equals(columnstyle_id)) {
						gridInfo(rs, gridInfo, "value");

						i++;
						break;
					}

					gridInfo.getCell().add("");

					i++;
				}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		gridRows.setPage(1L);
		gridRows.setTotal(1L);
		gridRows.setRows(infoList);

		gridRows.setRecords(infoList.size());

		return SUCCESS;
	}
	
	public String cellLineRows() {

		if (id == null)
			return SUCCESS;

		List<TableRow> table = new ArrayList<TableRow>();
		
		rows(table, false, id, "", false, false);
		
		tableRows = new TableRows();
		tableRows.setRows(table);
		tableRows.setRecords(table.size());

		return SUCCESS;
	}

	public String cellLineList() {

		if (id == null)
			return SUCCESS;

		List<TableRow> table = new ArrayList<TableRow>();
		
		orderedRows(table, id);

		tableRows = new TableRows();
		tableRows.setRows(table);
		tableRows.setRecords(table.size());

		return SUCCESS;
	}

	public String cellLineBookmarkRows() {

		if (id == null)
			return SUCCESS;

		List<TableRow> table = new ArrayList<TableRow>();
		
		rows(table, false, id, "", true, false);
		
		tableRows = new TableRows();
		tableRows.setRows(table);
		tableRows.setRecords(table.size());

		return SUCCESS;
	}

	public String cellLineArchiveRows() {

		if (id == null)
			return SUCCESS;

		List<TableRow> table = new ArrayList<TableRow>();
		
		rows(table, false, id, "", false, true);
		
		tableRows = new TableRows();
		tableRows.setRows(table);
		tableRows.setRecords(table.size());

		return SUCCESS;
	}
	
	public String editRow() {

		try {

			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			
			if (oper.equals("add")) {

				row_id = structureService.addValues(getResearchId(), 0L, structure_id, 0L, values, getUser());

			} else if (oper.equals("edit")) {

				row_id = structureService.editValues(Long.valueOf(id), values, getUser());

			}

		} catch (Exception e) {
			message = e.getMessage();
		}

		return SUCCESS;
	}
	
	public String resetBatch() {

		uploadInfo = new UploadInfo();

		try {
			
			Batch save = (Batch) structureService.getEntityManager().find(Batch.class, Long.valueOf(batch_id));
			
			if (save==null) {
				uploadInfo.setCode("Incorrect Batch: "+batch_id);
				return SUCCESS;
			}

			HBatch  hbatch = new HBatch(save);
			
			if (parent_id.equals("")) {
				save.setParent_id(0L);
			} else {
				List<?> parents = structureService.getEntityManager()
					.createQuery("from Batch where batch=:batch and division_id="+ getResearchId()+" and action_off_id is null")
					.setParameter("batch", parent_id)
					.getResultList();
				Batch tmp = parents.isEmpty() ? null : (Batch) parents.get(0);
			
				if (tmp==null) {
					uploadInfo.setCode("Incorrect Parent Batch: "+parent_id);
					return SUCCESS;
				}
			
				save.setParent_id(tmp.getBatch_id());
			}
			
			save.setCellline(cellline);
			save.setCatalognumber(catalognumber);
			save.setBatch(batchname);
			save.setQcrequired(qcrequired==1);
			
			structureService.resetBatch(save,hbatch,getUser());

		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		
		return Action.SUCCESS;
	}
}
