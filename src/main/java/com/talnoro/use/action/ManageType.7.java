package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.base.Util;
import com.talnoro.cellculture.model.Procedure;
import com.talnoro.fwa.model.Batch;
import com.talnoro.jqGrid.ColModel;
import com.talnoro.jqGrid.Editoptions;
import com.talnoro.jqGrid.Editrules;
import com.talnoro.jqGrid.Formoptions;
import com.talnoro.jqGrid.Grid;
import com.talnoro.jqGrid.JqGrid;
import com.talnoro.jqGrid.JsonReader;
import com.talnoro.jqGrid.Searchoptions;
import com.talnoro.jqGrid.Select;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.jqGrid.TableRows;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.ImportBarcode;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionContext;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Struts action whose methods always return "success"; outcomes and errors reach the client only
 * through uploadInfo's code, or through jqGrid and tableRows for the report pair.
 */
public class ManageType extends Base implements Action {

	/**
	 * style 0 selects the current-position view of the batch report and any other value selects
	 * the shipping history view; both fields start at 0 when the request leaves them out.
	 */
	public Long type_id=0L, style=0L, setBarcodes, prefix;
	public JqGrid jqGrid;
	public TableRows tableRows;
	public UploadInfo uploadInfo;
	public Long box_id, shipment_id, image_id, cell_id;
	public String batch_id, cellline="";
	public long vials;
	public List<Position> positions;
	public String alert_id;
	public List<Long> used;
	public List<TableRow> table;
	private StructureInterface structureService;

	public String newSamples() {
		uploadInfo = new UploadInfo();
		
		if(box_id==null) {
			uploadInfo.setCode("Please select Box");
		} else {

			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			List<ImportBarcode> cells = new ArrayList<ImportBarcode>();
			StringBuilder str = new StringBuilder();

			// On false, makeImportBarcode leaves the message to show in str.
			if(makeImportBarcode(cells, "barc_", str)==false) {
				uploadInfo.setCode(str.toString());
			} else {
				// Scanned barcodes take priority; the selected empty positions are used only when
				// no barcode fields were sent.
				if(cells.size()>0) {
					try {
						structureService.newSamplesBarcodes(getResearchId(), type_id, cellline, box_id, cells, values, image_id, getUser(), uploadInfo);
					} catch(RuntimeException e) {
						// A runtime failure keeps any code the service already set, so its own
						// message is not replaced by the exception text.
						if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
					} catch(Exception e) {
						uploadInfo.setCode(e.getMessage());
					}
				} else {
					// positions is checked only after this call.
					consecutiveMapFrom();
					if(positions.size()==0) {
						uploadInfo.setCode("Please select empty locations");
					} else {
						try {
							structureService.newSamples(getResearchId(), type_id, positions, cellline, vials, values, image_id, setBarcodes==1, prefix, getUser(), uploadInfo);
						} catch(RuntimeException e) {
							if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
						} catch(Exception e) {
							uploadInfo.setCode(e.getMessage());
						}
					}
				}
			}
		}
		
		return "success";
	}
	
	public String addFreeze() {
		uploadInfo = new UploadInfo();
		// A missing cell_id or an unknown cell ends the request without setting any code.
		if(cell_id==null) return "success";
		
		com.talnoro.cellculture.model.Cell cell = (com.talnoro.cellculture.model.Cell)structureService.getEntityManager().find(com.talnoro.cellculture.model.Cell.class, cell_id);
		if(cell==null) return "success";
		
		Procedure action = new Procedure();
		action.setActiontype_id(getProcedure());
		action.setCell_id(cell.getCell_id());
		action.setUser_id(getUser().getUser_id());
		Map<?,?> parameters = ActionContext.getContext().getParameters();
		// The raw request parameters are handed to the service as an iterator, so it sees every
		// submitted field.
		Iterator<?> iter = parameters.entrySet().iterator();
		
		if(box_id==null) {
			return "success";
		} else {
			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			consecutiveMapFrom();
			// With no selected positions nothing is frozen and no message is set.
			if(positions.size()>0) {
				try {
					// alert_id is trimmed and parsed here; a non-numeric value throws
					// NumberFormatException, which the runtime catch below turns into the code.
					structureService.addFreeze(getResearchId(), type_id, positions, cellline, vials, values, image_id, setBarcodes==1, prefix, getUser(), getProcedure(), action, iter, used, Long.valueOf(alert_id.trim()), uploadInfo);
				} catch(RuntimeException e) {
					if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
				} catch(Exception e) {
					uploadInfo.setCode(e.getMessage());
				}
			}
		}
		
		return "success";
	}

	public String addSample() {
		uploadInfo = new UploadInfo();
		
		if(box_id==null) {
			uploadInfo.setCode("Please select Box");
		} else {
			Batch batch=null;
			// An empty batch_id skips the batch lookup, and the service gets a null batch with the
			// type_id from the request.
			if(!batch_id.equals("")) {
				try {
					batch = findBatch(batch_id);
					// The type comes from the batch's active type-26 log row; an unknown batch
					// makes findBatch return null, and the exception from using it is reported as
					// "Incorrect Batch".
					type_id = structureService.getValue("select structure_id from USE_ActionLog where parent_id="+batch.getBatch_id()+" and actiontype_id=26 and active=true").longValue();
				} catch(Exception e) {
					uploadInfo.setCode("Incorrect Batch: "+batch_id);
					return "success";
				}
			}

			List<NameValue> values = new ArrayList<NameValue>();
			makeValues(values, "value_add_");

			consecutiveMapFrom();
			if(positions.size()==0) {
				uploadInfo.setCode("Please select empty location");
			} else {
				try {
					structureService.addSample(getResearchId(), type_id, positions, batch, vials, values, image_id, setBarcodes==1, prefix, getUser(), uploadInfo);
				} catch(RuntimeException e) {
					if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
				} catch(Exception e) {
					uploadInfo.setCode(e.getMessage());
				}
			}
		}
		
		return "success";
	}
	
	public String updatePositions() {
		uploadInfo = new UploadInfo();
		if(box_id==null) {
			uploadInfo.setCode("Please select Box");
		} else {
			List<ImportBarcode> cells = new ArrayList<ImportBarcode>();
			StringBuilder str = new StringBuilder();
			if(makeImportBarcode(cells, "barc_", str)==false) {
				uploadInfo.setCode(str.toString());
			} else {
				if(cells.size()>0) {
					try {
						structureService.updatePositions(getResearchId(), box_id, cells, getUser(), uploadInfo);
					} catch(RuntimeException e) {
						if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
					} catch(Exception e) {
						uploadInfo.setCode(e.getMessage());
					}
				}
			}
		}
		
		return "success";
	}
	
	public String addNewSamples() {
		uploadInfo = new UploadInfo();
		
		if(box_id==null) {
			uploadInfo.setCode("Please select Box");
		} else {
			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			List<NameValue> cells = new ArrayList<NameValue>();
			makeLocations(cells, "locat_add_");

			try {
				structureService.addNewSamples(getResearchId(), type_id, cellline, values, box_id, cells, image_id, setBarcodes==1, prefix, getUser(), uploadInfo);
			} catch(RuntimeException e) {
				if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
			} catch(Exception e) {
				uploadInfo.setCode(e.getMessage());
			}
		}

		return "success";
	}
	
	public String addSamples() {
		uploadInfo = new UploadInfo();
		
		if(box_id==null) {
			uploadInfo.setCode("Please select Box");
		} else {
			Batch batch=null;
			try {
				batch = findBatch(batch_id);
				type_id = structureService.getValue("select structure_id from USE_ActionLog where parent_id="+batch.getBatch_id()+" and actiontype_id=26 and active=true").longValue();
			} catch(Exception e) {
				uploadInfo.setCode("Incorrect Batch: "+batch_id);
				return "success";
			}

			List<NameValue> values = new ArrayList<NameValue>();
			makeValuesMap(values, "value_add_");
			List<NameValue> cells = new ArrayList<NameValue>();
			makeLocations(cells, "locat_add_");

			try {
				structureService.addSamples(getResearchId(), type_id, batch, values, box_id, cells, image_id, setBarcodes==1, prefix, getUser(), uploadInfo);
			} catch(RuntimeException e) {
				if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
			} catch(Exception e) {
				uploadInfo.setCode(e.getMessage());
			}
		}
		
		return "success";
	}
	
	/**
	 * Finds only a batch that is still active (action_off_id null) in the current research
	 * division; the first match is returned, or null if there is none.
	 */
	private Batch findBatch(String name) {
		List<?> list = structureService.getEntityManager()
				.createQuery("from Batch where batch=:batch and division_id=:division_id and action_off_id is null")
				.setParameter("batch", name)
				.setParameter("division_id", getResearchId())
				.setMaxResults(1)
				.getResultList();
		return list.isEmpty() ? null : (Batch)list.get(0);
	}
	
	public String newArrival() {
		uploadInfo = new UploadInfo();
			List<Long> samples = null;
			// With vials 0, positions and samples stay null and no box is needed.
			if(vials!=0) {
				if(box_id==null) {
					uploadInfo.setCode("Please select Box");
					return "success";
				} else {
					consecutiveMapFrom();
					if(positions.size()==0) {
						uploadInfo.setCode("Please select empty locations");
						return "success";
					} else {
						// The shipment's active type-22 log rows list its samples, and their count
						// must equal vials before anything is placed.
						samples = structureService.get("select structure_id from ActionLog where parent_id="+shipment_id+" and actiontype_id=22 and active=true");
						if(samples.size()!=vials) {
							uploadInfo.setCode("Incorect vials number");
							return "success";
						}
					}
				}
			}
			try {
				structureService.newArrival(getResearchId(), shipment_id, positions, vials, samples, getUser(), uploadInfo);
			} catch(RuntimeException e) {
				if(uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
			} catch(Exception e) {
				uploadInfo.setCode(e.getMessage());
			}
		return "success";
	}
	
	public String batchesReport() {
		// Long.valueOf rejects a non-numeric batch_id before it is concatenated into the SQL.
		type_id = structureService.getValue("select structure_id from USE_ActionLog where parent_id="+Long.valueOf(batch_id)+" and actiontype_id=26 and active=true").longValue();

        List<Column> columns = new ArrayList<Column>();
        structureService.getColumns(columns, type_id, false);

        jqGrid = new JqGrid();
        Grid grid = new Grid();
        // The data URL carries style and batch_id so batchesReportImport builds rows that match
        // these columns.
        grid.setUrl("json/batchesReportImport?"+(style==0 ? "style=0" : "style=1")+"&batch_id="+batch_id);
        grid.setPager(style==0 ? "pbatchesReport" : "pbatchesReportHistory");
        List<String> colNames = new ArrayList<String>();
        colNames.add("ID");
        if(style==0) {
        	colNames.add("Location");
        	colNames.add("Box");
        	colNames.add("Row");
        	colNames.add("Column");
        	colNames.add("Documents");
		} else {
			colNames.add("Shipping");
			colNames.add("Comment");
			colNames.add("Date");
        	colNames.add("Technician");
        	colNames.add("Documents");
		}
		// jqGrid pairs names with colModel entries by index: hidden ID, five fixed columns,
		// Barcode, then one per style column, in the same order in both lists.
		colNames.add("Barcode");
		for(Column column : columns) colNames.add(column.getName());
        grid.setColNames(colNames);

        List<ColModel> colModel = new ArrayList<ColModel>();
        ColModel tmp = new ColModel("row_id");
        tmp.setKey(true);
        tmp.setEditable(false);
        tmp.setHidden(true);
        colModel.add(tmp);
		if(style==0) {
	        tmp = new ColModel("root_id");
	        tmp.setEditable(false);
	        tmp.setStype("select");
	        Searchoptions searchoptions = new Searchoptions();
	        searchoptions.setDataUrl("locations");
	        tmp.setSearchoptions(searchoptions);
	        colModel.add(tmp);

	        tmp = new ColModel("plate_id");
	        tmp.setEditable(false);
	        colModel.add(tmp);
	        
			tmp = new ColModel("row");
	        tmp.setEditable(false);    
	        tmp.setAlign("center");    
	        tmp.setEditable(false);
	        tmp.setWidth(25L);    
	        colModel.add(tmp);

	        tmp = new ColModel("col");
	        tmp.setSorttype("int");    
	        tmp.setEditable(false);    
	        tmp.setAlign("center");    
	        tmp.setWidth(25L);    
	        colModel.add(tmp);
	        
	        tmp = new ColModel("documents");
	        tmp.setSorttype("int");
	        tmp.setEditable(false);
	        tmp.setAlign("center");
	        tmp.setWidth(50L);
	        colModel.add(tmp);
		} else {
			tmp = new ColModel("removal");
	        tmp.setEditable(false);
			colModel.add(tmp);

			tmp = new ColModel("reason");
	        tmp.setEditable(false);
	        colModel.add(tmp);
	        
	        tmp = new ColModel("cdate");
	        tmp.setSorttype("date");    
	        tmp.setEditable(false);    
	        colModel.add(tmp);
			
			tmp = new ColModel("technician");
	        tmp.setEditable(false);
	        colModel.add(tmp);
	        
	        tmp = new ColModel("documents");
	        tmp.setSorttype("int");
	        tmp.setEditable(false);
	        tmp.setAlign("center");
	        tmp.setWidth(50L);
	        colModel.add(tmp);
		}
        // The Barcode column shows style 16 values.
        tmp = new ColModel("value_add_16");
        tmp.setEditable(false);
        colModel.add(tmp);
        for(Column column : columns) {
        	ColModel tmp1 = new ColModel("value_add_"+column.getColumn_id());
			String edittype="text";
            switch(column.getView()) {
	            case 1: edittype = "text";
	            	break;
	            // views 5 and 2 add a search select, then share the edit select with view 4
	            case 5:
				case 2: tmp1.setStype("select");
		        		Searchoptions searchoptions = new Searchoptions();
		        		searchoptions.setDataUrl("sortStyleDefaults?style_id="+column.getColumn_id());
		        		tmp1.setSearchoptions(searchoptions);
				case 4: edittype = "select";
						Editoptions editoptions = new Editoptions();
				    	editoptions.setDataUrl("columnStyleDefaults?style_id="+column.getColumn_id());
				    	tmp1.setEditoptions(editoptions);
            		break;
            	// Views not listed keep the "text" edit type.
            	case 3: edittype = "textarea";
            		break;
            }
        	tmp1.setEdittype(edittype);

        	Editrules editrules = new Editrules();
            // A date column replaces any select editoptions set above with the date-picker init.
            switch(column.getType()) {
            	case 2: editrules.setInteger(true); break;
            	case 3:	{
            		editrules.setDate(true);
            		Editoptions editoptions = new Editoptions();
                	editoptions.setDataInit("editoptionsDataInit");
                	tmp1.setEditoptions(editoptions);
            	} break;
            	case 4: editrules.setNumber(true); break;
            	case 6: editrules.setTime(true); break;
            }
            if(column.isRequired()) {
	        	Formoptions formoptions = new Formoptions();
	        	// Required columns are marked " (*)" in the edit form.
	        	formoptions.setElmsuffix(" (*)");
	        	tmp1.setFormoptions(formoptions);
	        	editrules.setRequired(true);
            }
        	tmp1.setEditrules(editrules);
        	
        	colModel.add(tmp1);
        }
        grid.setColModel(colModel);

        grid.setSortname("row_id");
        grid.setJsonReader(new JsonReader());
        grid.setEditurl("editRow");
        grid.setHeight("255");
        grid.setPgtext("");
        grid.setPgbuttons(false);
        grid.setWidth(978L);
        grid.setCaption(style==0 ? "Select Vial" : "Vial History");
        jqGrid.setGrid(grid);
		
		return "success";
	}
	
	public String batchesReportImport() {
    	// This local list shadows the field table, so the field is not filled here.
    	List<TableRow> table = new ArrayList<TableRow>();
    	TableRow tableRow;

    	// batch_id is concatenated into the SQL below, so only numeric ids are accepted
    	if(batch_id==null || !batch_id.matches("-?\\d+")) return "success";
    	
		// Style 0 lists each vial with its box position, and any other style lists the batch's
		// shipping records; both are ordered so that all values of one record arrive together.
		ResultSet rs = structureService.query(style==0 ?
						  "select al1.parent_id as row_id, "+
				          		structureService.documentsCountTwo("al21.parent_id",29L, "al1.parent_id",30L)+
	    				  		"cv1.columnstyle_id as columnstyle_id, cv1.value as value, vp.plate_id as plate_id, vp.row as row, vp.col as col "+
    	    				  "from USE_ActionLog al21,USE_ActionLog al1,USE_ColumnValue cv1,USE_ColumnStyle cs1,USE_ActionLog al2,V_VialPosition vp "+
	    				  "where al21.parent_id="+batch_id+" and al21.actiontype_id=21 and al21.active=true "+
	                      "and al21.structure_id=al1.parent_id "+
	                      "and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=cs1.columnstyle_id and cs1.active=true "+
	                      "and al1.parent_id=al2.structure_id and al2.actiontype_id=9 and al2.active=true and al2.parent_id=vp.vial_id "+
	    				  "order by al1.parent_id,cv1.columnstyle_id"
	    				  : 
				      "select al21.structure_id as row_id, "+
				      		structureService.documentsCountTwo("al21.parent_id",29L, "al4.parent_id",30L)+
					          "cv1.columnstyle_id as columnstyle_id,cv1.value as value,sh.cdate as cdate,sh.removal as removal,sh.reason as reason,sh.screenname as technician "+
					  "from USE_ActionLog al21,V_Shipping sh,USE_ActionLog al4,USE_ColumnValue cv1,USE_ColumnStyle cs1 "+
					  "where al21.parent_id="+batch_id+" and al21.actiontype_id=21 and al21.active=true and al21.structure_id=al4.parent_id "+
					      "and al21.structure_id=sh.structure_id "+
					      "and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=cs1.columnstyle_id and cs1.active=true "+
					  "order by sh.shipping_id,al21.structure_id,cv1.columnstyle_id");
		// A null result leaves tableRows unset.
		if(rs==null) return "success";
		try {
			Map<Long, String> names = new TreeMap<Long, String>();
			Map<Long, String> roots = new TreeMap<Long, String>();
			List<Select> nv = null;
			while(rs.next()) {
				Long columnstyle_id = rs.getLong("columnstyle_id");
				// A style-14 value opens a new grid row, and the record's later values are
				// appended to it; style 15 values are not shown.
				if(columnstyle_id==14) {
					tableRow = new TableRow();
					nv = new ArrayList<Select>();
					tableRow.setRow(nv);
					table.add(tableRow);
					nv.add(new Select("row_id",rs.getString("row_id")));
					if(style==0) {
						String path="", root="";
						Long plate_id = rs.getLong("plate_id");
						if(plate_id!=null) {
							path = names.get(plate_id);
							root = roots.get(plate_id);
							// Path and root are computed only the first time a plate is seen and
							// are cached together, so later vials in the same box reuse them.
							if(path==null) {
								path = structureService.containerPath(plate_id);
								names.put(plate_id, path);
								root = structureService.rootName();
								roots.put(plate_id, root);
							}
						}
						nv.add(new Select("root_id",root));
						nv.add(new Select("plate_id",path));
						// Stored row and column are zero-based: row 2, column 4 shows as "C" and
						// "5"; both stay blank when the box path is empty.
						nv.add(new Select("row",path.equals("") ? "" : Character.toString("ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(rs.getInt("row")))));
						nv.add(new Select("col",path.equals("") ? "" : String.valueOf(rs.getInt("col")+1)));
						nv.add(new Select("documents",rs.getString("documents")));
					} else {
						nv.add(new Select("removal",rs.getString("removal")));
						nv.add(new Select("reason",rs.getString("reason")));
						nv.add(new Select("cdate",rs.getString("cdate")));
						nv.add(new Select("technician",rs.getString("technician")));
						nv.add(new Select("documents",rs.getString("documents")));
					}
				} else
					if(columnstyle_id!=15) nv.add(new Select("value_add_"+columnstyle_id,rs.getString("value")));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
        tableRows = new TableRows();
    	tableRows.setRows(table);
        tableRows.setRecords(table.size());

		return "success";
	}
	
}
