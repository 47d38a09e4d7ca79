package com.talnoro.use.action;

import au.com.bytecode.opencsv.CSVReader;

import com.talnoro.base.Base;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.Select;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.model.ActionLog;
import com.talnoro.use.model.meta.ColumnStyleDefaults;
import com.talnoro.use.model.meta.Document;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ManageType extends Base implements Action {

	public String id="0";
	public String name=""; 
	public Long type_id=0L,style=0L;
	public long rows;
	public Long row_id=0L;
	public File upload, importbarcodes;
	public String uploadContentType, importbarcodesContentType;
	public String uploadFileName, importbarcodesFileName;

		
	public UploadInfo uploadInfo;
	public java.util.List<GridInfo> infoList;

	
	public Map<String, java.util.List<java.util.List<String>>> mappedProperties;

	public Long box_id;
	
	public Long image_id;
	
	public int file_header=0;

	private StructureInterface structureService;
	
	private void importSamplesGridValues(CSVReader reader, Element container, java.util.List<Column> columns, List<List<String>> values, StringBuilder save) throws Exception {
		
		Map<Long,  List<ColumnStyleDefaults>> defaults = new HashMap();
		String[] nextLine;
		int ind=1;
		while ((nextLine = reader.readNext()) != null) {
			if (file_header==1 && ind==1) {
				ind++;
				continue;
			}
			if (nextLine.length!=(3+columns.size())) {
				save.append("Line " + ind + ". Incorrect number of fields " + 
			    		nextLine.length + ", expected " + (3+columns.size()) +
						". Should start with RowCol,Barcode,CellLine,followed by " + "Sample Type" + " columns");
				
				return;
			}
			if (nextLine[1].equalsIgnoreCase("No Tube")) {
				continue;
			}
			List<String> line= new ArrayList<String>();
			
			if (nextLine[0].length()!=2 && nextLine[0].length()!=3) {
				save.append("Line " + ind + ". Incorrect Row Column field " + 
			    		nextLine[0] + " (A01)");
			
				return;
			}
			
			
			int row=Character.getNumericValue(nextLine[0].charAt(0))-10;
			if (row<0 || row>24) {
				save.append("Line " + ind + ". Incorrect Row value " + 
			    		nextLine[0].charAt(0) + " (A)");
			
				return;				
			}
			line.add(String.valueOf(row));
			
			int col=0;
			try {
				col=Integer.valueOf(nextLine[0].substring(1))-1;
			} catch (Exception e) {
				save.append("Line " + ind + ". Incorrect Column value " + 
			    		nextLine[0].substring(1) + " (01)");
				return;	
			}
			
			if (row>=container.getMaxrow() || col>=container.getMaxcol()) {
				save.append("Line " + ind + ". Check sample location " + 
			    		nextLine[0] + ", this box is " + container.getMaxrow() + " x " + container.getMaxcol());
				
				return;				
			}
			line.add(String.valueOf(col));
			

			line.add(nextLine[1]);
			line.add(nextLine[2]);
			
			int i=3;
			for (Column column: columns) {
				line.add(nextLine[i]);
				
				importSamplesGridCheckColumns(column, defaults, nextLine[i], ind, save);
				
				i++;
			}
			
			values.add(line);
			ind++;
		}
	}	
	
	
	public String importSamplesGrid() { 
		if (importbarcodes==null) {
            return SUCCESS;			
		}
		
		uploadInfo = new UploadInfo(); 
        
		if (box_id==null) {
			uploadInfo.setCode("Please select Box");
			return SUCCESS;
		}
			
		uploadInfo.setName(importbarcodesFileName);
		uploadInfo.setType(importbarcodesContentType);
		uploadInfo.setSize(importbarcodes.length());
		uploadInfo.setData(new ArrayList<>());
		
		
		java.util.List<Column> columns = new ArrayList<Column>();
		structureService.getColumns(columns, type_id, false);
		uploadInfo.setColumns(columns);
         
        
        StringBuilder save=new StringBuilder();
        java.util.List<java.util.List<String>> values = new ArrayList<java.util.List<String>>();

        CSVReader reader=null;
        try { 
        	reader = new CSVReader(new FileReader(importbarcodes),',');   
            
        	Element container = new Element();
        	structureService.containerValues(container, box_id);
            
            importSamplesGridValues(reader, container, columns, values, save);
    		if (save.length()!=0) {
    			uploadInfo.setCode(save.toString());
    		} else {
        		uploadInfo.setData(values);
        	}
        } catch (Exception e) {
        	if (uploadInfo.getCode().equals("")) {
        		save.append("Error: " + e.getMessage());
        	} else {
        		save.append(uploadInfo.getCode());
        	}
            uploadInfo.setCode(save.toString());
        } finally {
           try {
        	   reader.close();
           } catch (Exception e) {
        	   uploadInfo.setCode("Can't save output file");
           }
        }
        
        return SUCCESS;
	}
    

	
	public String importSamplesValues() { 
		
		uploadInfo = new UploadInfo(); 
        
		if (box_id==null) {
			uploadInfo.setCode("Please select Box");
			return SUCCESS;
		}
		
		java.util.List<Column> columns = new ArrayList<Column>();
		structureService.getColumns(columns, type_id, false);
        

        StringBuilder save=new StringBuilder();

        Map<Long,Map<Long,String>> lines = new TreeMap<Long,Map<Long,String>>();
		Map<?,?> parameters = ActionContext.getContext().getParameters(); 

		Iterator<?> iter=parameters.entrySet().iterator();
		
    	Element container = new Element();
    	structureService.containerValues(container, box_id);
    	
    	try {
			while (iter.hasNext()) {
				Map.Entry<?,?> keys=(Map.Entry<?,?>)iter.next();
				
				// grid cell parameters carry the column in the third and the row in the fourth part of their name
				String key[]=((String)keys.getKey()).split("_");
				String[] vals=(String[])keys.getValue();
						
				if (key.length!=4) {
					continue;
				}
				
				Long row=Long.valueOf(key[3]);
				Long col=Long.valueOf(key[2]);
				
				if (key[2].equals("0") && Long.valueOf(vals[0])>=container.getMaxrow()) {
					save.append("Check sample row , this box is " + container.getMaxrow() + " x " + container.getMaxcol());
				}
	
				if (key[2].equals("1") && Long.valueOf(vals[0])>=container.getMaxcol()) {
					save.append("Check sample column , this box is " + container.getMaxrow() + " x " + container.getMaxcol());
				}			
				
				Map<Long,String> line=lines.get(row);
				if (line==null) { line= new HashMap<Long,String>(); lines.put(row, line); }
				line.put(col, vals[0]);
			}
			
	        
			if (file_header==1) {
				lines.remove(0L);
			}
			
        	Map<Long,  java.util.List<ColumnStyleDefaults>> defaults = new HashMap();
            
        	int ind=1;
        	
    		Iterator<Map.Entry<Long, Map<Long, String>>> it=lines.entrySet().iterator();
    		while (it.hasNext()) {
    			
    			Map<Long, String> line=it.next().getValue();
    			if (line.size()!=(4+columns.size())) {
    				save.append("Line " + ind + ". Incorrect number of fields " + 
    			    		line.size() + ", expected " + (4+columns.size()) +
    						". Should start with RowCol,Barcode,CellLine,followed by " + "Sample Type" + " columns");
    				break;
    			}
    			for (Column column: columns) {
    				importSamplesGridCheckColumns(column, defaults, line.get(column.getColumn_id()), ind, save);
    			}

    			ind++;
    		}
    	} catch (Exception e) {
    		save.append("Incorrect file format");
    	}
            
        try { 
    		if (save.length()!=0) {
    			uploadInfo.setCode(save.toString());
    		} else {
            	try {
            		Long image_id=structureService.getValue("select parent_id from USE_ActionLog where structure_id="+type_id+" and actiontype_id=23 and active=true").longValue();
            		structureService.importSamples(getResearchId(), type_id, box_id, columns, lines, image_id, getUser(), uploadInfo);
            	} catch (Exception e) {
	    	        save.append("Please add image to the Sample Type: Open Configuration, Sample Type");
	    	        uploadInfo.setCode(save.toString());
            	}
        	}
        } catch (Exception e) {
        	if (uploadInfo.getCode().equals("")) {
        		save.append("Error: " + e.getMessage());
        	} else {
        		save.append(uploadInfo.getCode());
        	}
            uploadInfo.setCode(save.toString());
        }
        
        return SUCCESS;
	}
    
	
	
	public String convertSamplesToTable() { 

		java.util.List<Column> columns = new ArrayList<Column>();
		structureService.getColumns(columns, type_id, false);
        

        Map<Long,Map<Long,String>> lines = new TreeMap<Long,Map<Long,String>>();
		Map<?,?> parameters = ActionContext.getContext().getParameters(); 

		Iterator<?> iter=parameters.entrySet().iterator();
		
    	Element container = new Element();
    	structureService.containerValues(container, box_id);
    	
		while (iter.hasNext()) {
			Map.Entry<?,?> keys=(Map.Entry<?,?>)iter.next();
			
			String key[]=((String)keys.getKey()).split("_");
			String[] vals=(String[])keys.getValue();
					
			if (key.length!=4) {
				continue;
			}
			
			Long row=Long.valueOf(key[3]);
			Long col=Long.valueOf(key[2]);
			
			Map<Long,String> line=lines.get(row);
			if (line==null) { line= new TreeMap<Long,String>(); lines.put(row, line); }
			line.put(col, vals[0]);
		}
		
        
		if (file_header==1) {
			lines.remove(0L);
		}
		
        
		java.util.List<TableRow> rows = new ArrayList<TableRow>();

		Iterator<Map.Entry<Long, Map<Long, String>>> it=lines.entrySet().iterator();
		while (it.hasNext()) {
			
			Map<Long, String> values = it.next().getValue();
			
			System.out.println(values.size() + " " + columns.size());
			
			if (values.size()!=(3+columns.size())) {
				continue;
			}
			
			
			TableRow r = new TableRow();
	        rows.add(r);
						
			java.util.List<Select> nv=new ArrayList<Select>();
			r.setRow(nv);
			
	        
	        nv.add(new Select("rowcol", values.get(0L)));
	        nv.add(new Select("value_add_16", values.get(1L)));
	        nv.add(new Select("cell_line", values.get(2L)));

	        Long col=3L;
			for (Column column: columns) {
		        nv.add(new Select("value_add_"+column.getColumn_id(), values.get(col)));
				col++;
			}

		}
		
		importSamplesTable("pcp_table", null, rows, false);
		
		return SUCCESS;
	}
    
	
	
	public String manageVials() {

		String sql="select al8.parent_id as plate_id," +
				"al9.parent_id as vial_id," +
				"vva.value as row," + 
				"vvb.value as col," +
				"st.structure_id," +
				"cv.columnstyle_id," +
				"cv.value," +
				"coalesce(" +
				" ( select ba.cellline from USE_ActionLog al21,FWA_Batch ba where st.structure_id=al21.structure_id and al21.parent_id=ba.batch_id and al21.actiontype_id=21 and al21.active=true )" +
				"," +
				" ( select cv32.value from USE_ActionLog al32,USE_ColumnValue cv32 where st.structure_id=al32.parent_id and al32.actiontype_id=32 " +
				"and al32.active=true and al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 )) as cellline " +
				"from USE_ActionLog al8,USE_ActionLog al9,V_Value vva,V_Value vvb,USE_Structure st, USE_ActionLog al4,USE_ColumnValue cv left join USE_ColumnStyle cs on cv.columnstyle_id=cs.columnstyle_id and cs.active=true " +
				"where al8.parent_id="+box_id+" and al8.actiontype_id=8 and al8.active=true and al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true " +
				"and al9.parent_id=vva.parent_id and vva.columnstyle_id=12 and al9.parent_id=vvb.parent_id and vvb.columnstyle_id=13 and al9.structure_id=st.structure_id and " +
				"st.parent_id="+type_id+" and " +
				"st.structure_id=al4.parent_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv.columnvalue_id " +
				"order by st.structure_id,cv.columnstyle_id";

		

		Map<String, java.util.List<Select>> save = new TreeMap<String, java.util.List<Select>>();

		
		ResultSet rs=structureService.query(sql);
		if (rs==null) {
			return SUCCESS;
		}
		try {

	        java.util.List<Select> nv=null;
			while (rs.next()) {
				Long columnstyle_id=rs.getLong("columnstyle_id");
				if (columnstyle_id==14) { // rowcol
					nv=new ArrayList<Select>();
					int col=rs.getInt("col")+1;
					String rowcol=Character.toString("ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(rs.getInt("row")))+(col<10?"0"+col:col);
	
					nv.add(new Select("rowcol", rowcol));
					save.put(rowcol, nv);
					continue;
				}
				if (columnstyle_id==15) {
					continue;
				}
				if (columnstyle_id==16) { // barcode
					nv.add(new Select("value_add_16", rs.getString("value")));
					nv.add(new Select("cell_line", rs.getString("cellline")));
					continue;
				}
				nv.add(new Select("value_add_"+columnstyle_id, rs.getString("value")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		java.util.List<TableRow> rows = new ArrayList<TableRow>();

		Iterator<Map.Entry<String, java.util.List<Select>>> it=save.entrySet().iterator();
		while (it.hasNext()) {
			java.util.List<Select> nv = it.next().getValue();
			
			TableRow s = new TableRow();
	        rows.add(s);
			s.setRow(nv);
		}

		importSamplesTable("pmanageVials_table", null, rows, true);

		return SUCCESS;
	}
    

	
	public String findVials() { 

		mappedProperties = new LinkedHashMap<String, java.util.List<java.util.List<String>>>();
		
		StringBuilder save=new StringBuilder();
		
		
		
		try { 
        	CSVReader reader = new CSVReader(new StringReader(name),',');   
            
        	boolean next=false;
        	
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
            	String barcode=nextLine[0].trim();
            	if (barcode.equals("")) {
                	continue;
            	}
            	if (next) {
            		save.append(",");
            	}
        		next=true;
        		
        		save.append("'"+barcode.replace("'", "''")+"'");
            	mappedProperties.put(barcode, new ArrayList<java.util.List<String>>());
            }

            reader.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
        
		if (save.toString().equals("")) {
			return SUCCESS;
		}
		String sql="select al2.structure_id as row_id, al2.parent_id as vial_id, cv1.columnstyle_id as columnstyle_id, cv1.value as value, vp.plate_id as plate_id, vp.row as row, vp.col as col from USE_ActionLog al1,USE_ColumnValue cv1,USE_ColumnStyle cs1," +
				"USE_ActionLog al2,V_VialPosition vp where al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=16 and cv1.value in ("+save.toString()+") and " +
				"cv1.columnstyle_id=cs1.columnstyle_id and cs1.active=true " +
				"and al1.parent_id=al2.structure_id and al2.actiontype_id=9 and al2.active=true and al2.parent_id=vp.vial_id " +
				"order by al1.parent_id,cv1.columnstyle_id";
				
		ResultSet rs=structureService.query(sql);
		if (rs==null) {
			return SUCCESS;
		}
		
		try {
			java.util.List<java.util.List<String>> properties = null;
			Map<Long,String> names = new TreeMap();
			Map<Long,String> roots = new TreeMap();
			
			while (rs.next()) {
					String barcode=rs.getString("value");
													
					properties=mappedProperties.get(barcode);
					
					if (properties!=null) {
						List<String> list= new ArrayList<String>();
						properties.add(list);
						list.add(rs.getString("row_id"));
						list.add(rs.getString("vial_id"));
						list.add(barcode);
						
						String path=""; 
						String root=""; 
						Long plate_id=rs.getLong("plate_id");
						if (plate_id!=null) {
							path=names.get(plate_id);
							root=roots.get(plate_id);
							if (path==null) {
								path=structureService.containerPath(plate_id);
								names.put(plate_id, path);
								root=structureService.rootName();
								roots.put(plate_id, root);
							}
						}
						list.add(root);
						list.add(path);
						list.add(path.equals("")?"":Character.toString("ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(rs.getInt("row"))));
						list.add(path.equals("")?"":String.valueOf(rs.getInt("col")+1));
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return SUCCESS;
	}
    
	
	
	public String uploadDocument() {

		
        if (upload==null || type_id==0) {        	
            return SUCCESS;			
        }
 
        uploadInfo = new UploadInfo();
		
		
        uploadInfo.setName(uploadFileName);
        uploadInfo.setType(uploadContentType);
		uploadInfo.setSize(upload.length());
        
		Document document = new Document();
		document.setContent(new byte[(int)upload.length()]);
		document.setName(uploadFileName);
		document.setType(uploadContentType);
        
		FileInputStream is=null;
        try { 
        	is = new FileInputStream(upload);
        	is.read(document.getContent());
        } catch (java.lang.RuntimeException e) {
        	if (uploadInfo.getCode().equals("")) {
        		uploadInfo.setCode(e.getMessage());
        	}
        } catch (Exception e) {
        	uploadInfo.setCode("Incorrect file format");
        } finally {
           try {
        	   is.close();
           } catch (Exception e) {
        	   uploadInfo.setCode("Can't close file");
           }
        }


        try {
        	structureService.uploadDocument(style, row_id, document, getUser());
        } catch (java.lang.RuntimeException e) {
        	if (uploadInfo.getCode().equals("")) {
        		uploadInfo.setCode(e.getMessage());
        	}
        } catch (Exception e) {
           	uploadInfo.setCode(e.getMessage());
        }
        
        return SUCCESS;
	}
	
	
	
	public String documents() { 
		
		if (style.longValue()==29L || style.longValue()==33L) {
			row_id=structureService.getValue(structureService.documentsCountQuery(Long.valueOf(id).toString(), style)).longValue();
		} else if (style.longValue()==30L) {
			try {
				ActionLog actionLog = (ActionLog) structureService.find("from ActionLog where actiontype_id=21 and active=true and structure_id="+Long.valueOf(id));
				row_id+=structureService.getValue(structureService.documentsCountQuery(actionLog.getParent_id().toString(),29L)).longValue();
			} catch (Exception e) {}
			try {
				ActionLog actionLog = (ActionLog) structureService.find("from ActionLog where actiontype_id=22 and active=true and structure_id="+Long.valueOf(id));
				row_id+=structureService.getValue(structureService.documentsCountQuery(actionLog.getParent_id().toString(),33L)).longValue();
			} catch (Exception e) {}
			row_id+=structureService.getValue(structureService.documentsCountQuery(Long.valueOf(id).toString(), style)).longValue();
		}

		return SUCCESS;
	}
	
	
	
	private void listDocuments(long row_id, long style) { 
		
		
		String sql="select dt.document_id,dt.name,dt.type,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,us.screenname from USE_ActionLog al,USE_Document dt,USE_Action an,USE_User us where al.structure_id="+row_id+" and al.actiontype_id="+style+" and " +
				"al.parent_id=dt.document_id and al.action_id=an.action_id and an.user_id=us.user_id " +
				"order by dt.name";
		structureService.gridInfo(sql, infoList);
		
	}
	
}
