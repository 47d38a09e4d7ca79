package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.cellculture.mapping.SeatchList;
import com.talnoro.jqGrid.ColModel;
import com.talnoro.jqGrid.Editoptions;
import com.talnoro.jqGrid.Editrules;
import com.talnoro.jqGrid.Formoptions;
import com.talnoro.jqGrid.Grid;
import com.talnoro.jqGrid.JqGrid;
import com.talnoro.jqGrid.JsonReader;
import com.talnoro.jqGrid.Searchoptions;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.jqGrid.TableRows;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.NameValue;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManageType extends Base implements Action
{
	public Long type_id = 0L;
	public String value = "";
	// Grid parameters
	public JqGrid jqGrid;
	public TableRows tableRows;
	public long rows;
	public long page;
	public SeatchList search;
	
	// Report parameters
	public Long location_id;
	public String batch_id;
	public String parent_id;
	public String catalognumber;
	public String cellline="";
	public String shipped_id = "";
	public Long shippintype;
	public Long shippinreason;
	public String startdate;
	public String enddate;
	public String removalstart;
	public String removalend;
	public Long reportuser;
	public String barcodestart;
	public String barcodeend;
	public String samplesstart;
	public String samplesend;

	public String height = "255";

	public List<TableRow> table;

	private StructureInterface structureService;

	//import ---------------------------------------------------------------
	private void importSamplesTable(String pager, String url, List<?> data, boolean id)
	{
		List<Column> columns = new ArrayList<Column>();
		structureService.getColumns(columns, type_id, false);

		jqGrid = new JqGrid();

		Grid grid = new Grid();
		grid.setScroll(1L);
		// The very large rowNum, together with loadonce and disabled pager buttons, shows every
		// row on a single page.
		grid.setRowNum(1000000L);
		grid.setUrl(url);
		grid.setData(data);

		grid.setPager(pager);

		List<String> colNames = new ArrayList<String>();
		if (id) colNames.add("ID");
		colNames.add("RowColumn");
		colNames.add("Barcode");
		colNames.add("Project");

		// colNames and colModel must list the same columns in the same order: optional ID,
		// RowColumn, Barcode, Project, then one per Column.
		for (Column column: columns)
			colNames.add(column.getName());
		grid.setColNames(colNames);

		List<ColModel> colModel = new ArrayList<ColModel>();

		ColModel tmp=null;

		if (id)
		{
			tmp = new ColModel("row_id");
			tmp.setKey(true);
			tmp.setEditable(false);
			tmp.setHidden(true);
			colModel.add(tmp);
		}

		tmp = new ColModel("rowcol");
		tmp.setEditable(false);
		colModel.add(tmp);

		tmp = new ColModel("value_add_16");
		tmp.setEditable(false);
		colModel.add(tmp);

		tmp = new ColModel("cell_line");
		tmp.setEditable(true);
		colModel.add(tmp);

		// Each column's model name is built from its column id, e.g. column id 7 gives
		// value_add_7.
		for (Column column: columns)
		{
			tmp = new ColModel("value_add_"+column.getColumn_id());
			tmp.setEditable(true);

			String edittype = "text";

			// Views 2 and 5 get identical select search and edit lists; any view not listed keeps
			// the text edit type.
			switch (column.getView())
			{
				case 1: edittype = "text"; break;
				case 2:
				{
					tmp.setStype("select");
					Searchoptions searchoptions = new Searchoptions();
					searchoptions.setDataUrl("sortStyleDefaults?style_id="+column.getColumn_id());
					tmp.setSearchoptions(searchoptions);

					edittype = "select";
					Editoptions editoptions = new Editoptions();
					editoptions.setDataUrl("columnStyleDefaults?style_id="+column.getColumn_id());
					tmp.setEditoptions(editoptions);
					break;
				}
				case 3: edittype = "textarea"; break;
				case 4: edittype = "checkbox"; break;
				case 5:
				{
					tmp.setStype("select");
					Searchoptions searchoptions = new Searchoptions();
					searchoptions.setDataUrl("sortStyleDefaults?style_id="+column.getColumn_id());
					tmp.setSearchoptions(searchoptions);

					edittype = "select";
					Editoptions editoptions = new Editoptions();
					editoptions.setDataUrl("columnStyleDefaults?style_id="+column.getColumn_id());
					tmp.setEditoptions(editoptions);
					break;
				}
			}
			tmp.setEdittype(edittype);

			Editrules editrules = new Editrules();
			// Types not listed here get no type check, only the required rule below if it applies.
			switch (column.getType())
			{
				case 2:	editrules.setInteger(true);	break;
				case 3:
				{
					editrules.setDate(true);

					Editoptions editoptions = new Editoptions();
					// For a column whose view is 2 or 5, this replaces the select editoptions
					// built above, so its dataUrl is dropped.
					editoptions.setDataInit("editoptionsDataInit");
					tmp.setEditoptions(editoptions);
					break;
				}
				case 4: editrules.setNumber(true);	break;
				case 6: editrules.setTime(true); break;
			}
			if (column.isRequired())
			{
				Formoptions formoptions = new Formoptions();
				formoptions.setElmsuffix(" (*)");
				tmp.setFormoptions(formoptions);

				editrules.setRequired(true);
			}
			tmp.setEditrules(editrules);

			colModel.add(tmp);
		}

		grid.setColModel(colModel);

		// With local datatype the grid draws from the data list rather than the url;
		// importSamplesReport passes null data.
		grid.setDatatype("local");
		grid.setJsonReader(new JsonReader());

		// The height field defaults to "255" unless the request sets it.
		grid.setHeight(height);
		grid.setLoadonce(true);
		grid.setPgtext("");
		grid.setPgbuttons(false);
		jqGrid.setGrid(grid);
	}

	public String importSamplesReport()
	{
		importSamplesTable(
				"pbatchTable",
				"json/importSamplesReportImport?type_id="+type_id,
				null,
				true);
		return SUCCESS;
	}

	public String importSamplesReportImport()
	{
		tableRows = new TableRows();

		// This local list shadows the table field, which this method leaves unset, so the response
		// always has no rows.
		List<TableRow> table = new ArrayList<TableRow>();

		int records = 0;

		tableRows.setPage(page);
		// With records fixed at 0, the total is always 1 page (0/100 + 1); rows must be nonzero or
		// the long division throws ArithmeticException.
		tableRows.setTotal( (records/rows)+1);
		tableRows.setRows(table);
		tableRows.setRecords( records);

		return SUCCESS;
	}

	//search ---------------------------------------------------------------
	public String searchReport()
	{
		StringBuilder str = new StringBuilder();

		List<NameValue> search = new ArrayList<NameValue>();
		makeValues(search, "search_add_");

		if (search.size()>0)
		{
			Map<?, ?> parameters = ActionContext.getContext().getParameters();

			// pass the selected search values on to the report data URL
			for (NameValue nameValue: search)
			{
			    // Every search_add_ entry needs a matching value_add_ request parameter, since a
			    // missing one leaves values null and the loop below throws.
			    String[] values = (String[]) parameters.get("value_add_"+nameValue.getName_id());
				for (String value: values)
					str.append("&value_add_"+nameValue.getName_id()+"="+value);
			}
		}

		jqGrid = new JqGrid();

		Grid grid = new Grid();
		grid.setScroll(1L);
		grid.setRowNum(100L);
		grid.setLoadonce(null);
		// Report fields that were never set are concatenated as the text "null", and the extra
		// value_add_ pairs from str are appended last.
		grid.setUrl("json/searchReportImport?location_id="+location_id
				+ "&batch_id="+batch_id
				+ "&parent_id="+parent_id
				+ "&startdate="+startdate
				+ "&enddate="+enddate
				+ "&cellline="+cellline
				+ "&catalognumber="+catalognumber
				+ "&samplesstart="+samplesstart
				+ "&samplesend="+samplesend
				+ "&value="+value
				+ "&reportuser="+reportuser
				+ "&barcodestart="+barcodestart
				+ "&barcodeend="+barcodeend
				+ "&shipped_id="+shipped_id
				+ "&shippintype="+shippintype
				+ "&shippinreason="+shippinreason
				+ "&removalstart="+removalstart
				+ "&removalend="+removalend
				+ str);

		grid.setPager("pbatchesReport");

		// These 15 names must stay aligned one to one with the 15 column models below.
		List<String> colNames = new ArrayList<String>();
		colNames.add("content_id");
		colNames.add("Location");
		colNames.add("Box");
		colNames.add("Row");
		colNames.add("Column");
		colNames.add("Documents");
		colNames.add("Barcode");
		colNames.add("Project");
		colNames.add("Catalog Number");
		colNames.add("Batch");
		colNames.add("Parent Batch");
		colNames.add("Sample Type");
		colNames.add("Technician");
		colNames.add("Date");
		colNames.add("Shipped");

		grid.setColNames(colNames);

		List<ColModel> colModel = new ArrayList<ColModel>();

		// content_id is the hidden row key and also the default sort column set further down.
		ColModel tmp = new ColModel("content_id");
		tmp.setKey(true);
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);

		tmp = new ColModel("root_id");
		tmp.setEditable(false);
		tmp.setStype("select");
		Searchoptions searchoptions = new Searchoptions();
		searchoptions.setDataUrl("locationsId");
		tmp.setSearchoptions(searchoptions);
		colModel.add(tmp);

		tmp = new ColModel("plate_id");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("row");
		tmp.setEditable(false);
		tmp.setSearch(false);
		tmp.setAlign("center");
		tmp.setEditable(false);
		tmp.setWidth(25L);
		colModel.add(tmp);

		tmp = new ColModel("col");
		tmp.setSorttype("int");
		tmp.setEditable(false);
		tmp.setSearch(false);
		tmp.setAlign("center");
		tmp.setWidth(25L);
		colModel.add(tmp);

		tmp = new ColModel("documents");
		tmp.setEditable(false);
		tmp.setSearch(false);
		tmp.setAlign("center");
		tmp.setWidth(50L);
		colModel.add(tmp);

		tmp = new ColModel("barcode");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("cellline");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("catalognumber");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("batch");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("pbatch");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("content");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("technician");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("actiondate");
		tmp.setEditable(false);
		tmp.setSearch(false);
		colModel.add(tmp);

		tmp = new ColModel("shipped_id");
		tmp.setEditable(false);
		tmp.setSearch(false);
		tmp.setAlign("center");
		tmp.setWidth(100L);
		colModel.add(tmp);

		grid.setColModel(colModel);

		grid.setSortname("content_id");
		grid.setJsonReader(new JsonReader());

		grid.setHeight("255");

		grid.setPgtext("");
		grid.setPgbuttons(false);

		grid.setWidth(978L);
		grid.setCaption("Select Row");

		jqGrid.setGrid(grid);

		return SUCCESS;
	}
}
