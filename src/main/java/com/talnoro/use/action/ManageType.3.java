package com.talnoro.use.action;

import au.com.bytecode.opencsv.CSVReader;

import com.talnoro.base.Base;
import com.talnoro.cellculture.mapping.CellName;
import com.talnoro.cellculture.mapping.SeatchList;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.ImportBarcode;
import com.talnoro.use.model.meta.ColumnStyleDefaults;
import com.talnoro.use.model.meta.Image;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Struts action for sample-type and cell-line maintenance: bulk archive and bookmark, file imports
 * and plate images. Every method returns "success", so results and errors reach the view only
 * through uploadInfo, message or cellNames.
 */
public class ManageType extends Base implements Action {

	/**
	 * Bookmark group used when the request does not set one.
	 */
	public Long structuregroup_id = 1L; // default

	public String id = "0";
	public Long type_id = 0l; // id of sampletype or celltype
	public List<CellName> cellNames; // cellnames by cellline_id
	public List<ColumnStyleDefaults> columnStyleDefaults;
	
	public File upload;
	public String uploadContentType;
	public String uploadFileName;
	
	public File importbarcodes;
	public String importbarcodesContentType;
	public String importbarcodesFileName;
	
	public UploadInfo uploadInfo; // status of upload

	public SeatchList search;
	public Long box_id; // box to import samples into
	
	public String batch_id; // resetVials
	
	public Long image_id; // SampleType plate image

	private StructureInterface structureService;

// Field end ------------------------------------------------------

	private void checkedValues(List<NameValue> values) {
		// Collect checked values per name, joined with \t
		
		List<NameValue> search = new ArrayList<NameValue>();
		
		// makeValues fills search with the entries whose parameter names carry this prefix.
		makeValues(search, "search_add_");
		
		if (search.size() > 0) {
			Map<?,?> parameters = ActionContext.getContext().getParameters();
		
			for (NameValue nameValue : search) {
				// All checked values for one name are joined with tabs. ["x","y"] is stored as
				// "x\ty".
				String[] str = (String[]) parameters.get("value_add_"+nameValue.getName_id());
				StringBuilder save = new StringBuilder();
				boolean fl = false;
				for (String s: str) {
					if (fl) {
						save.append("\t");	
					}
					fl = true;
					save.append(s); 
				}
	
				NameValue nv = new NameValue();
				nv.setName_id(nameValue.getName_id());
				nv.setValue(save.toString());
				values.add(nv);	
			}
		}
	}

	public String resetVials() {
		uploadInfo = new UploadInfo();
		try {
			List<NameValue> nv = new ArrayList<NameValue>();
			checkedValues(nv);			
			
			// A non-numeric batch_id throws here, and the catch puts its message into
			// uploadInfo.code.
			List<Long> samples = structureService.get("select structure_id from ActionLog where parent_id="+Long.valueOf(batch_id)+" and actiontype_id=21 and active=true");
	
			structureService.resetVials(samples, nv, getUser());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}
		return "success";
	}	
	
	public String archive() {
		// An empty id is a no-op. Otherwise it holds comma-separated structure ids.
		if (id.equals("")) return "success";
		structureService.archive("0", id.split(","), getUser());
		return "success";
	}
	
    public String release() {
		if (id.equals("")) return "success";
		structureService.archive("1", id.split(","), getUser());		
		return "success";
    }

	public String bookmark() {
		if (id.equals("")) return "success";
		structureService.bookmark(id.split(","), structuregroup_id, getUser());		
		return "success";
	}

	public String removeBookmark() {
		if (id.equals("")) return "success";
		structureService.removeBookmark(id.split(","), getUser());		
		return "success";
	}

	public String setlines() {
		if (id == null) {
			return "success";
		}
		return "success";
	}	
	
	public String cellnames() {  // return list of cellname to Json
		if (id == null) {
			return "success";
		}
		
		cellNames = new ArrayList<CellName>();
		// division_id comes from the session research and is concatenated. The cell line id is
		// bound as the query parameter.
		String sql = "select distinct cell_id,cellname from V_Cell where division_id=" + getResearch().getDivision_id() + " and active=true and cellline_id=? order by cellname";
		ResultSet rs = structureService.query(sql, id);
		if (rs == null) return "success";
		
		try {
			while (rs.next()) {
				CellName cellName = new CellName();
				cellName.setId(rs.getLong("cell_id"));
				cellName.setName(rs.getString("cellname"));
				cellNames.add(cellName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = e.getMessage();
		}		
		
		return "success";
	}

	public String uploadCellLines() { // Import CellLines
		if (upload == null || type_id == 0l) {
			return "success";
		}
		// Column styles are ordered by pos_y, and importValues receives them in that order.
		String sql = "select cs.columnstyle_id from ActionLog al1, ColumnStyle cs where al1.parent_id=" + type_id + " and al1.active=true and al1.actiontype_id=1 and cs.active=true and al1.structure_id=cs.columnstyle_id order by cs.pos_y";
		List<Long> columnstyles = structureService.get(sql);
		
		uploadInfo = new UploadInfo();
		uploadInfo.setName(uploadFileName);
		uploadInfo.setType(uploadContentType);
		uploadInfo.setSize(upload.length());

		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(upload),'\t');
			structureService.importValues(reader, columnstyles, uploadInfo, getResearchId(), type_id, getUser());	
		} catch (RuntimeException e) {
			// A code already set by the service is kept. Only an empty code is replaced by the
			// exception message.
			if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
		} catch (Exception e) {
			uploadInfo.setCode("Incorrect file format");
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				uploadInfo.setCode("Can't save output file");
			}			
		}
		
		return "success";
	}

	public String uploadImages() {  // Upload plate image
		if (upload == null || type_id == 0l) {
			return "success";
		}
		uploadInfo = new UploadInfo();

		uploadInfo.setName(uploadFileName);
		uploadInfo.setType(uploadContentType);
		uploadInfo.setSize(upload.length());
		
		Image image = new Image();
		image.setDivision_id(getResearchId());
		// The buffer is sized to the whole file, and a single read fills it.
		image.setContent(new byte[(int)upload.length()]);
		image.setName(uploadFileName);
		image.setType(uploadContentType);
		
		FileInputStream is = null;
		try {
			is = new FileInputStream(upload);
			is.read(image.getContent());
		} catch (RuntimeException e) {
			if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
		} catch (Exception e) {
			uploadInfo.setCode("Incorrect file format");
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				uploadInfo.setCode("Can't save file");
			}			
		}
		
		try {
			structureService.uploadImages(image, getUser());	
		} catch (RuntimeException e) {
			if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
		} catch (Exception e) {
			uploadInfo.setCode(e.getMessage());
		}		
		return "success";
	}
	
	private void import2DbarcodesTxt(File importbarcodes) {
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(importbarcodes),',');

			int i=0;
			while (true) {
				String [] nextLine = reader.readNext();
				
				if (nextLine == null) break;
					
				// i counts every line including the header. Lines without exactly two fields are
				// skipped silently.
				if (i>0 && nextLine.length == 2) { // skip first line
					String str0 = nextLine[0];
					
					String str1 = nextLine[1];

					if (str1.equalsIgnoreCase("No Tube")) continue; // if empty
					
					ImportBarcode importBarcode = new ImportBarcode();
					
					// Same letter-to-row mapping as importSamples, but with no range check. A
					// position such as "B12" becomes row 1, col 11.
					importBarcode.setRow(Character.getNumericValue(str0.charAt(0))-10);
					importBarcode.setCol(Integer.valueOf(str0.substring(1,3))-1);
					importBarcode.setBarcode(str1);
					((List) uploadInfo.getData()).add(importBarcode);
				}
				i++;
			}
		} catch (Exception e) {
			uploadInfo.setCode("Incorrect file format");
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				uploadInfo.setCode("Can't save output file");
			}			
		}		
	}
	
	private void import2DbarcodesXls(File file) {
		InputStream inp = null;
		try {
			inp = new FileInputStream(importbarcodes);

			
			Workbook wb = new HSSFWorkbook(inp);

			Sheet sheet = wb.getSheetAt(0);
			Iterator<Row> rows = sheet.iterator();
			outside: while (rows.hasNext()) {
				Row row = rows.next();
				Iterator<Cell> cells = row.iterator();
				while (cells.hasNext()) {
					Cell cell = cells.next();
					
					// The whole first row is the header and is skipped.
					if (row.getRowNum() == 0) continue outside;
					
					// Column 0 holds the row labels. A barcode cell at sheet row 3, column 2
					// becomes row 2, col 1.
					if (cell.getColumnIndex() == 0) continue;

					if (cell.getStringCellValue().equalsIgnoreCase("No Tube")) continue;
					
					ImportBarcode importBarcode = new ImportBarcode();
					
					importBarcode.setRow(row.getRowNum()-1);
					importBarcode.setCol(cell.getColumnIndex()-1);
					importBarcode.setBarcode(cell.getStringCellValue());
					((List) uploadInfo.getData()).add(importBarcode);	
				}
			}
			wb.close();
		} catch (Exception e) {
			uploadInfo.setCode("Incorrect file format");
		} finally {
			try {
				inp.close();
			} catch (Exception e) {
				uploadInfo.setCode("Can't close file");
			}			
		}
	}
	
	public String import2Dbarcodes() {

		if (importbarcodes == null) return "success";

		uploadInfo = new UploadInfo();

		uploadInfo.setName(importbarcodesFileName);
		uploadInfo.setType(importbarcodesContentType);
		uploadInfo.setSize(importbarcodes.length());
		uploadInfo.setData(new ArrayList<>());

		// The extension alone picks the parser. txt and csv are both read as comma-separated.
		int pos = importbarcodesFileName.lastIndexOf('.');
		if (pos != -1) {
			String tmp = importbarcodesFileName.substring(pos+1);
			if (tmp.equalsIgnoreCase("txt") || tmp.equalsIgnoreCase("csv")) {
				import2DbarcodesTxt(importbarcodes);
			} else if (tmp.equalsIgnoreCase("xls")) {
				import2DbarcodesXls(importbarcodes);
			} else {
				uploadInfo.setCode("Incorrect file extension, should be txt or xls");
			}
		} else {
			uploadInfo.setCode("Incorrect file extension");
		}
		return "success";
	}
	
	public String importSamples() {
		if (importbarcodes == null) return "success";
		
		String[] nextLine; 
		uploadInfo = new UploadInfo();
		if (box_id == null) {
			uploadInfo.setCode("Please select Box");
			return "success";
		}
		
		uploadInfo.setName(importbarcodesFileName);
		uploadInfo.setType(importbarcodesContentType);
		uploadInfo.setSize(importbarcodes.length());
		uploadInfo.setData(new ArrayList<>());

		List<Column> columns = new ArrayList<Column>();

		structureService.getColumns(columns, type_id, false);

		List<List<String>> values = new ArrayList<List<String>>();
		Map<Long, List<ColumnStyleDefaults>> defaults = new HashMap<Long, List<ColumnStyleDefaults>>();
		
		StringBuilder message = new StringBuilder();
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(importbarcodes),',');
			
			// ind is the 1-based file line used in messages. Line 1 is the header.
			outside: for (int ind = 1; (nextLine = reader.readNext()) != null; ind++) {
				if (ind == 1) continue;  // skip first line

				// Each data line needs RowCol, Barcode and CellLine, then one field per column in
				// getColumns order. With 4 columns, a line needs at least 7 fields. The first
				// short line stops the whole scan.
				if (nextLine.length < 3+columns.size()) {
					message.append("Line " + ind + ". Should start with RowCol,Barcode,CellLine,followed by " + "Sample Type"+ " columns");	
					break outside;
				}

				// "No Tube" lines are skipped before the position is checked, so their RowCol is
				// never validated.
				if (nextLine[1].equalsIgnoreCase("No Tube")) continue; // if empty

				List<String> line = new ArrayList<String>();
				
				if (nextLine[0].length() != 3) {
					message.append("Line " + ind + ". Incorrect first field " + nextLine[0] + " (A01)");	
					break outside;
				}
				
				// Character.getNumericValue gives 10 for 'A' or 'a' up to 35 for 'Z', so
				// subtracting 10 maps letter rows to 0-based indexes. "C07" gives row 2, and the
				// range check allows only A to Y. A digit in that position gives a negative row.
				int row = Character.getNumericValue(nextLine[0].charAt(0))-10;
				if (row < 0 || row > 24) {
					message.append("Line " + ind + ". Incorrect Row " + nextLine[0].charAt(0) + " (A)");	
					break outside;
				}
				line.add(String.valueOf(row));
				
				int col;
				try {
					// The two characters after the row letter are the 1-based column. "01" gives
					// 0. A non-numeric pair stops the scan.
					col = Integer.valueOf(nextLine[0].substring(1,3))-1;
				} catch (Exception e) {
					message.append("Line " + ind + ". Incorrect Column " + nextLine[0].substring(1,3) + " (01)");	
					break outside;					
				}
				line.add(String.valueOf(col));
								
				// barcode
				line.add(nextLine[1]);
				
				// cellline
				line.add(nextLine[2]);
				
				// Fields 0 to 2 are fixed, so column values start at index 3.
				int i = 3;
				for (Column column: columns) {
					line.add(nextLine[i]); 

					// The Column objects are reused for every line, so after the loop they hold
					// the last accepted line's values.
					column.setValue(nextLine[i]);
					
					if (column.getRequired().equals("Yes") && nextLine[i].equals("")) {
						message.append("\tLine " + ind + ". Required value in " + column.getName() + " column");
					}
					
					switch (column.getView()) {
					case 2:
					case 4:
					case 5:
						{
							// Defaults are cached per column_id. The map stores whatever the
							// columnStyleDefaults field holds after columnStyleDefaults(...) runs,
							// so the cache depends on that call filling the field.
							columnStyleDefaults = defaults.get(column.getColumn_id()); // to know value
							if (columnStyleDefaults == null) {
								columnStyleDefaults(column.getColumn_id());
								defaults.put(column.getColumn_id(), columnStyleDefaults);	
							}
								
							// Multi-valued cells are tab-separated, the same separator
							// checkedValues uses. Every part must equal a default value: "a\tb"
							// needs two matches. An empty cell is split to [""] and is checked
							// too, unlike in importSamplesGridCheckColumns.
							String[] multiple = nextLine[i].split("\t");
							int found = 0;
							for (ColumnStyleDefaults columnStyleDefault: columnStyleDefaults) {
								for (String one: multiple) {
									if (columnStyleDefault.getValue().equals(one)) found++;
								}
							}
							if (found != multiple.length) {
								message.append("\tLine " + ind + ". Incorrect value " + nextLine[i] + " in " + column.getName() + " column");
							}
						}
						break;
					default:
						break;
					}					
					
					switch (column.getType()) {
					case 4:
						try {
							Double.parseDouble(nextLine[i]);  
						} catch (Exception e) {
							message.append("\tLine " + ind + ". Expected Number value " + nextLine[i] + " (123.45) in " + column.getName() + " column");
						}
						break;
					case 3:
						try {
							// Date.valueOf accepts only yyyy-[m]m-[d]d.
							Date.valueOf(nextLine[i]);  // expected format Y-M-D
						} catch (Exception e) {
							message.append("\tLine " + ind + ". Expected Date value " + nextLine[i] + " (2008-10-14) in " + column.getName() + " column");
						}						
						break;
					case 2:
						try {
							Integer.valueOf(nextLine[i]);  
						} catch (Exception e) {
							message.append("\tLine " + ind + ". Expected Integer value " + nextLine[i] + " (12) in " + column.getName() + " column");
						}						
						break;
					default:
						break;
					}
					
					i++;
				}
				values.add(line);
			}
			
			// Validation errors from all lines are collected first. If there is even one, nothing
			// is imported.
			if (message.length() != 0) {
				uploadInfo.setCode(message.toString());
			} else {
				try {
					// Any exception from the image lookup or from importSamples itself is reported
					// with the same add-image message.
					Long image_id = structureService.getValue("select parent_id from USE_ActionLog where structure_id=" + type_id + " and actiontype_id=23 and active=true").longValue();
					structureService.importSamples(getResearchId(), type_id, box_id, columns, values, image_id, getUser(), uploadInfo);
				} catch(Exception e) {
					message.append("Please add image to the Sample Type: Open Configuration, Sample Type");
					uploadInfo.setCode(message.toString());					
				}
			}
		} catch (Exception e) {
			message.append("Error: " + e.getMessage());
			uploadInfo.setCode(message.toString());					
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				uploadInfo.setCode("Can't save output file");
			}			
		}
		
		return "success";
	}


	/**
	 * Per-cell checks with the same rules as importSamples, except that an empty value skips the
	 * allowed-values check.
	 */
	private void importSamplesGridCheckColumns(Column column, Map<Long, List<ColumnStyleDefaults>> defaults, String value, int ind, StringBuilder message) {

		if (column.getRequired().equals("Yes") && value.equals("")) {
			message.append("\tLine " + ind + ". Required value in " + column.getName() + " column");
		}
		
		switch (column.getView()) {
		case 2:
		case 4:
		case 5:
			{
				if (value.equals("")) break;
				
				columnStyleDefaults = defaults.get(column.getColumn_id()); // to know value
				if (columnStyleDefaults == null) {
					columnStyleDefaults(column.getColumn_id());
					defaults.put(column.getColumn_id(), columnStyleDefaults);	
				}
					
				String[] multiple = value.split("\t");
				int found = 0;
				for (ColumnStyleDefaults columnStyleDefault: columnStyleDefaults) {
					for (String one: multiple) {
						if (columnStyleDefault.getValue().equals(one)) found++;
					}
				}
				if (found != multiple.length) {
					message.append("\tLine " + ind + ". Incorrect value " + value + " in " + column.getName() + " column");
				}
			}
			break;
		default:
			break;
		}					
		
		switch (column.getType()) {
		case 4:
			try {
				Double.parseDouble(value);  
			} catch (Exception e) {
				message.append("\tLine " + ind + ". Expected Number value " + value + " (123.45) in " + column.getName() + " column");
			}
			break;
		case 3:
			try {
				Date.valueOf(value);  // expected format Y-M-D
			} catch (Exception e) {
				message.append("\tLine " + ind + ". Expected Date value " + value + " (2008-10-14) in " + column.getName() + " column");
			}						
			break;
		case 2:
			try {
				Integer.valueOf(value);  
			} catch (Exception e) {
				message.append("\tLine " + ind + ". Expected Integer value " + value + " (12) in " + column.getName() + " column");
			}						
			break;
		default:
			break;
		}
	}
	
} // Class end
