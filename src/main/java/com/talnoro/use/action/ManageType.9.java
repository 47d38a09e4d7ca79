package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.jqGrid.ColModel;
import com.talnoro.jqGrid.Editoptions;
import com.talnoro.jqGrid.Editrules;
import com.talnoro.jqGrid.Formoptions;
import com.talnoro.jqGrid.Grid;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.jqGrid.JqGrid;
import com.talnoro.jqGrid.JsonReader;
import com.talnoro.jqGrid.Searchoptions;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.container.Capacity;
import com.talnoro.use.mapping.container.CapacityValue;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.mapping.container.Path;
import com.talnoro.use.mapping.container.Region;
import com.talnoro.use.model.ActionLog;
import com.opensymphony.xwork2.Action;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("serial")
public class ManageType extends Base implements Action {

	public Long structuregroup_id=1L;

	public Long structure_id=1L;
	public String id="0";
	public Long type_id=0L;
	public Long style=0L;
	public GridRows gridRows;
	public JqGrid jqGrid;
	public Long maxrow;
	public Long maxcol;
	public List<GridInfo> infoList;
	public Long container_id=0L;
	public Long box_id;
	public String parent_id;
	public String location;
	/**
	 * Runs are matched by exact equality with this value. With vials 0 the grid scans stop at the
	 * first filled cell, and consecutiveReport credits a container on its first region.
	 */
	public long vials;
	public StringBuilder layout;
	public List<Capacity> occupied;
	public Position position;
	public List<Position> positions;
	public List<Element> tree;
	public List<Path> foundContainers;

	private StructureInterface structureService;

	//---------------------
	// methods
	//---------------------

	public String capacity() {
		// Both are reset so results from an earlier call are not carried into this one.
		layout=new StringBuilder();
		occupied=new ArrayList<Capacity>();
		capacityAppend();
		return SUCCESS;
	}

	private void capacityBuild(Element element) {
		if (element.getLocations()!=null) {
			for(Map.Entry<?,?> entry:element.getLocations().entrySet()) {
				capacityBuild((Element)entry.getValue()); // recursive
			}
		} else {
			// Each leaf reaches capacityAppend through the container_id field, so after the walk
			// the field holds the last leaf visited.
			container_id=element.getId();
			capacityAppend();
		}
	}

	public String capacityTree() {
		tree=new ArrayList<Element>();
		layout=new StringBuilder();
		occupied=new ArrayList<Capacity>();
		try {
			Map<Long,Element> map=new TreeMap<Long,Element>();
			ResultSet rs=structureService.procedure("ContainerNodes",structure_id);
			if (rs!=null) {
				Long save_id=0L;
				Long id;
				Long parent_id;
				Long columnstyle_id;
				Element element=null;
				Element tmp;
				while(rs.next()) {
					id=rs.getLong("structure_id");
					parent_id=rs.getLong("parent_id");
					columnstyle_id=rs.getLong("columnstyle_id");
					// Rows of one structure_id must come together, one per columnstyle value. An
					// id that reappears after another id is only reported; its later rows fill an
					// element that is not in the map.
					if (!save_id.equals(id)) {
						save_id=id;
						element=new Element();
						element.setId(id);
						element.setParent_id(parent_id);
						tmp=map.get(id);
						if (tmp==null) {
							map.put(id, element);
						} else {
							System.out.println(new StringBuilder("Error: multiple ").append(id).toString());
						}
					}
					if (columnstyle_id==5) {
						element.setIsholder(rs.getBoolean("value"));
					} else if (columnstyle_id==12) {
						element.setRow(rs.getLong("value"));
					} else if (columnstyle_id==13) {
						element.setCol(rs.getLong("value"));
					}
				}
				for(Map.Entry<?,?> entry:map.entrySet()) {
					element=(Element) entry.getValue();
					tmp=map.get(element.getParent_id());
					if (tmp!=null) {
						// Holder nodes are not attached to their parent. Children are keyed by the
						// number formed from addZero(row) followed by addZero(col), and the
						// TreeMap hands them to capacityBuild in that key order.
						if (!element.isIsholder()) {
							if (tmp.getLocations()==null) {
								tmp.setLocations(new TreeMap<Long,Element>());
							}
							tmp.getLocations().put(new Long(new StringBuilder().append(addZero(element.getRow())).append(addZero(element.getCol())).toString()), element);
						}
					}
				}
				// Only the node with the requested structure_id becomes the root, so nodes not
				// reachable from it are never visited.
				tree.add(map.get(structure_id));
			}
			for (Element e : tree) {
				capacityBuild(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	private boolean loadLayout(long[][] values,int maxrow,int maxcol,long box_id) {
		for (int i=0;i<maxrow;i++) for (int j=0;j<maxcol;j++) {
			// A new run records its start cell; node stays 0 when that cell is filled.
			if (position.getCount()==0) {
				position.setNode(values[i][j]>=0?box_id:0L);
				position.setRow(i);
				position.setCol(j);
			}
			// The count is not reset between boxes, so a run can carry from the last cells of one
			// box into the first cells of the next. Example with vials 3 and a row of free,
			// filled, free, free, free: the count goes 1, 0, 1, 2, 3 and the run starts at column
			// 2.
			if (values[i][j]>=0) position.setCount(position.getCount()+1L); else position.setCount(0L);
			if (position.getCount()==vials) {
				return true;
			}
		} 
		return false;
	}

	public String consecutiveVials() {
		position=new Position();
		ResultSet rs=structureService.query(capacityString());
		if (rs==null) return SUCCESS;
		try {
			long save=0;
			int maxrow=0;
			int maxcol=0;
			long box_id;
			long[][] values=new long[][]{}; 
			while(rs.next()) {
				box_id=rs.getLong("box_id");
				// Rows of one box must come together. A box grid is scanned when the next box id
				// shows up, and once more after the loop for the last box. The first pass, with
				// save 0, scans an empty grid and returns false.
				if (save!=box_id) {
					if (loadLayout(values,maxrow,maxcol,save))
						return SUCCESS;
					save=box_id;
					maxrow=rs.getInt("maxrow");
					maxcol=rs.getInt("maxcol");
					values=new long[maxrow][maxcol];
				} 
				// Filled cells hold -1 and empty ones hold the box id. Cells with no row in the
				// result keep the 0 of the new array and count as empty. A vrow or vcol outside
				// maxrow by maxcol throws, is caught below and gives the not-found result.
				values[rs.getInt("vrow")][rs.getInt("vcol")]=rs.getInt("sample_id")==0?box_id:-1;
			}
			if (loadLayout(values,maxrow,maxcol,save))
				return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Node 0 with no run means no box had vials consecutive empty cells; this is also the
		// result after an exception.
		position=new Position();
		position.setNode(0L);
		return SUCCESS;
	}

	private boolean loadLayout(List<Position> positions,long[][] values,int maxrow,int maxcol,long box_id) {
		Position tmp;
		for (int i=0;i<maxrow;i++) for (int j=0;j<maxcol;j++) {
			// Cells are collected from the current run start, so on success positions holds
			// exactly the vials cells of the run, possibly spread over more than one box.
			if (position.getCount()==0) {
				positions.clear();
				position.setNode(values[i][j]>=0?box_id:0L);
				position.setRow(i);
				position.setCol(j);
			}
			tmp=new Position();
			tmp.setNode(values[i][j]>=0?box_id:0L);
			tmp.setRow(i);
			tmp.setCol(j);
			tmp.setCount(1L);
			positions.add(tmp);
			if (values[i][j]>=0) position.setCount(position.getCount()+1L); else position.setCount(0L);
			if (position.getCount()==vials) {
				return true;
			}
		} 
		return false;
	}

	public String consecutiveMap() {
		positions=new ArrayList<Position>();
		position=new Position();
		ResultSet rs=structureService.query(capacityString());
		if (rs==null) return SUCCESS;
		try {
			long save=0;
			int maxrow=0;
			int maxcol=0;
			long box_id;
			long[][] values=new long[][]{}; 
			while(rs.next()) {
				box_id=rs.getLong("box_id");
				if (save!=box_id) {
					if (loadLayout(positions,values,maxrow,maxcol,save))
						return SUCCESS;
					save=box_id;
					maxrow=rs.getInt("maxrow");
					maxcol=rs.getInt("maxcol");
					values=new long[maxrow][maxcol];
				} 
				values[rs.getInt("vrow")][rs.getInt("vcol")]=rs.getInt("sample_id")==0?box_id:-1;
			}
			if (loadLayout(positions,values,maxrow,maxcol,save))
				return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		positions.clear();
		position=new Position();
		position.setNode(0L);
		return SUCCESS;
	}

	private boolean loadLayout(Element element,List<Position> positions,long[][] values,int maxrow,int maxcol,long box_id) {
		// getSampleBoxPosition() 0 scans row by row; any other value scans column by column.
		if (getSampleBoxPosition()==0) {
			for (int i=0;i<maxrow;i++) for (int j=0;j<maxcol;j++) {
				if (loadLayoutStyle(element,positions,values,i,j,box_id)) return true;
			}
		} else {
			for(int j=0;j<maxcol;j++) for (int i=0;i<maxrow;i++) {
				if (loadLayoutStyle(element,positions,values,i,j,box_id)) return true;
			}
		}
		return false;
	}

	private boolean loadLayoutStyle(Element element,List<Position> positions,long[][] values,int i,int j,long box_id) {
		Position tmp;
		// element doubles as scan state: its row and col mark the start cell, and isholder turns
		// on when the scan reaches that cell and stays on through the following boxes.
		if (i==element.getRow() && j==element.getCol()) {
			element.setIsholder(true);
		}
		if (element.isIsholder()) {
			tmp=new Position();
			tmp.setNode(values[i][j]>=0?box_id:0L);
			tmp.setRow(i);
			tmp.setCol(j);
			tmp.setCount(1L);
			positions.add(tmp);
			// A filled cell after the start ends the search with an empty list, so only an
			// unbroken run from the start cell is returned.
			if (values[i][j]<0) {
				positions.clear();
				return true;
			}
			position.setCount(position.getCount()+1L);
			if (position.getCount()==vials) {
				return true;
			}
		}
		return false;
	}

	public String consecutiveMapFrom() {
		position=new Position();
		positions=new ArrayList<Position>();
		// location needs at least three "_"-separated parts; the second and third give the start
		// row and col, and the first is unused.
		String[] start=location.split("_");
		Element element=new Element();
		element.setId(box_id);
		element.setRow(Long.valueOf(start[1]));
		element.setCol(Long.valueOf(start[2]));
		// container_id becomes the box's parent from its active type-5 ActionLog. box_id is copied
		// into element first because the field is nulled before capacityString() is called.
		ActionLog actionLog=(ActionLog) structureService.find(new StringBuilder("from ActionLog where actiontype_id=5 and active=true and structure_id=").append(box_id).toString());
		container_id=actionLog.getParent_id();
		box_id=null;
		ResultSet rs=structureService.query(capacityString());
		if (rs==null) return SUCCESS;
		try {
			long save=0;
			int maxrow=0;
			int maxcol=0;
			long box_id;
			long[][] values=new long[][]{}; 
			boolean found_box=false;
			while(rs.next()) {
				box_id=rs.getLong("box_id");
				if (save!=box_id) {
					// Boxes before the start box are skipped. The flag is set when the box just
					// filled is the start box, and it stays set so every later box is scanned too.
					// The save==0 case covers a start box that comes first; the flush at that
					// point scans only the empty initial grid.
					if (save==element.getId() || (save==0 && box_id==element.getId())) found_box=true;
					if (found_box && loadLayout(element,positions,values,maxrow,maxcol,save))
						return SUCCESS;
					save=box_id;
					maxrow=rs.getInt("maxrow");
					maxcol=rs.getInt("maxcol");
					values=new long[maxrow][maxcol];
				}
				values[rs.getInt("vrow")][rs.getInt("vcol")]=rs.getInt("sample_id")==0?box_id:-1;
			}
			if ((found_box || save==element.getId()) && loadLayout(element,positions,values,maxrow,maxcol,save))
				return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		positions.clear();
		return SUCCESS;
	}

	public String consecutiveMapFromTest() {
		position=new Position();
		positions=new ArrayList<Position>();
		String[] start=location.split("_");
		Element element=new Element();
		element.setId(box_id);
		element.setRow(Long.valueOf(start[1]));
		element.setCol(Long.valueOf(start[2]));
		ActionLog actionLog=(ActionLog) structureService.find(new StringBuilder("from ActionLog where actiontype_id=5 and active=true and structure_id=").append(box_id).toString());
		container_id=actionLog.getParent_id();
		box_id=null;
		long save=0;
		int maxrow=0;
		int maxcol=0;
		long box_id;
		long[][] values=new long[][]{}; 
		boolean found_box=false;
		Map<String,CapacityValue> capacityValues=buildCapacity();
		// Grouping needs the entries of one box to come together in the map's iteration order.
		for (Map.Entry<String,CapacityValue> entry:capacityValues.entrySet()) {
			CapacityValue capacityValue=(CapacityValue)entry.getValue();
			box_id=capacityValue.box_id;
			if (save!=box_id) {
				if (save==element.getId() || (save==0 && box_id==element.getId())) found_box=true;
				if (found_box && loadLayout(element,positions,values,maxrow,maxcol,save))
					return SUCCESS;
				save=box_id;
				maxrow=capacityValue.maxrow;
				maxcol=capacityValue.maxcol;
				values=new long[maxrow][maxcol];
			}
			values[capacityValue.vrow][capacityValue.vcol]=capacityValue.sample_id==0?box_id:-1;
		}
		if ((found_box || save==element.getId()) && loadLayout(element,positions,values,maxrow,maxcol,save))
			return SUCCESS;
		positions.clear();
		return SUCCESS;
	}

	private void consecutiveReport(List<Long> found) {
		int find=10;
		long save_id=0L;
		long parent_id=0L;
		long count=0L;
		for(Capacity capacity:occupied) {
			if (parent_id!=capacity.parent_id) {
				parent_id=capacity.parent_id;
				count=0L;
			}
			// Regions of containers sharing a parent_id form one run, credited to the container
			// where it began. Example with vials 4: container A has flag-0 regions of 2 and 1
			// around another region, then B has 3. The count goes 2, 0, 1, then 4 in B, and A is
			// reported.
			if (count==0L) save_id=capacity.container_id;
			for(Region region:capacity.regions) {
				if (region.flag==0) {
					count=count+region.length;
				} else {
					save_id=capacity.container_id;
					count=0L;
				}
				// After a hit the count restarts and the rest of this container's regions are
				// skipped; at most find (10) containers are reported.
				if (count>=vials) {
					found.add(save_id);
					if (found.size()>=find) {
						return;
					}
					count=0L;
					break;
				}
			}
		}
	}

	public String consecutiveReport() {
		foundContainers=new ArrayList<Path>();
		// This also leaves container_id set to the last leaf of the tree.
		capacityTree(); // builds tree and occupied
		List<Long> found=new ArrayList<Long>();
		consecutiveReport(found);
		Path path;
		for(Long id:found) {
			path=new Path();
			path.setContainer_id(id);
			path.setPath(structureService.containerPath(id));
			foundContainers.add(path);
		}
		return SUCCESS;
	}

	public String structureBarcode() {
		infoList=new ArrayList<GridInfo>();
		structureService.gridInfo(new StringBuilder("select al25.structure_id,al25.parent_id,pf.prefix,pf.description,pf.start from USE_ActionLog al25,V_Prefixes pf where al25.structure_id=").append(structure_id).append(" and al25.actiontype_id=25 and al25.active=true and al25.parent_id=pf.prefix_id").toString(),infoList);
		return SUCCESS;
	}

	public String allGroups() {
		gridRows=new GridRows();
		infoList=new ArrayList<GridInfo>();
		// remaining and shipped split a group's structures by whether an active ActionLog of type
		// 22 or 28 refers to them.
		structureService.gridInfo(new StringBuilder(
				"select al1.parent_id as id,cv.value as name, ").append(
				"( select count(st.structure_id) ").append("from USE_Structure st,USE_ActionLog al2,USE_ColumnValue cv2 ").append("where al1.parent_id=st.parent_id and ").append("st.division_id=").append(getResearchId()).append(" and st.active=true and st.structure_id=al2.parent_id and ").append("al2.actiontype_id=4 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=15 and cv2.value='1' ").append(") as total,").append(
				"( select count(st.structure_id) ").append("from USE_Structure st where al1.parent_id=st.parent_id and st.structure_id not in ").append("(select al22.structure_id from USE_ActionLog al22 where al22.actiontype_id in (22,28) and al22.active=true)").append(") as remaining, ").append(
				"( select count(al22.structure_id) ").append("from USE_Structure st,USE_ActionLog al22 ").append("where al1.parent_id=st.parent_id and st.structure_id=al22.structure_id and al22.actiontype_id in (22,28) and al22.active=true ").append(") as shipped, ").append(
				"vv16.value as barcode,vv17.value as description,vv18.value as start ").append("from USE_Structure st,USE_StructureGroup sg,USE_ActionLog al1,USE_ColumnValue cv, ").append("USE_ActionLog alp,V_Value vv16,V_Value vv17,V_Value vv18 ").append("where st.division_id=").append(getResearchId()).append(" and st.structure_id=sg.structure_id and sg.structuregroupname_id=").append(structuregroup_id).append(" and ").append("sg.structure_id=al1.parent_id and al1.actiontype_id=2 and al1.active=true and al1.structure_id=cv.columnvalue_id and cv.columnstyle_id=1 ").append("and al1.parent_id=alp.structure_id and alp.actiontype_id=25 and alp.active=true and ").append("alp.parent_id=vv16.parent_id and vv16.columnstyle_id=16 and ").append("alp.parent_id=vv17.parent_id and vv17.columnstyle_id=17 and ").append("alp.parent_id=vv18.parent_id and vv18.columnstyle_id=18").toString(),infoList);
		gridRows.setRows(infoList);
		return SUCCESS;
	}

	public String samplesReport() {
		List<Column> columns=new ArrayList<Column>();
		structureService.getColumns(columns,type_id,false);
		jqGrid=new JqGrid();
		Grid grid=new Grid();
		grid.setScroll(1L);
		grid.setRowNum(100L);
		grid.setLoadonce(null);
		grid.setUrl(new StringBuilder("json/samplesReportImport?type_id=").append(type_id).toString());
		grid.setPager(style==0?"pbatchesReport":"pbatchesReportHistory");
		// colNames and colModel must list the same columns in the same order: ID, Barcode, each
		// type column, Technician, Date, Shipped.
		List<String> colNames=new ArrayList<String>();
		colNames.add("ID");
		colNames.add("Barcode");
		for(Column column:columns) {
			colNames.add(column.getName());
		}
		colNames.add("Technician");
		colNames.add("Date");
		colNames.add("Shipped");
		grid.setColNames(colNames);
		List<ColModel> colModel=new ArrayList<ColModel>();
		ColModel tmp=new ColModel("row_id");
		tmp.setKey(true);
		tmp.setEditable(false);
		tmp.setHidden(true);
		colModel.add(tmp);
		tmp=new ColModel("value_add_16");
		tmp.setEditable(false);
		colModel.add(tmp);
		for(Column column:columns) {
			tmp=new ColModel(new StringBuilder("value_add_").append(column.getColumn_id()).toString());
			String edittype="text";
			switch (column.getView()) {
				case 1:edittype="text";break;
				case 3:edittype="textarea";break;
				case 4:edittype="checkbox";break;
				case 2:
				case 5:
					tmp.setStype("select");
					Searchoptions searchoptions=new Searchoptions(); 
					searchoptions.setDataUrl(new StringBuilder("sortStyleDefaults?style_id=").append(column.getColumn_id()).toString());
					tmp.setSearchoptions(searchoptions);
					edittype="select";
					Editoptions editoptions=new Editoptions();
					editoptions.setDataUrl(new StringBuilder("columnStyleDefaults?style_id=").append(column.getColumn_id()).toString());
					tmp.setEditoptions(editoptions);
					break;
				}
			tmp.setEdittype(edittype);
			Editrules editrules=new Editrules();
			switch (column.getType()) {
				case 2:editrules.setInteger(true);break;
				case 3:
					editrules.setDate(true);
					// A date column gets new Editoptions holding only dataInit. These replace any
					// dataUrl options set by the view switch above.
					Editoptions editoptions=new Editoptions()	;
					editoptions.setDataInit("editoptionsDataInit");
					tmp.setEditoptions(editoptions);
					break;
				case 4:editrules.setNumber(true);break;
				case 6:editrules.setTime(true);break;
				}
			if (column.isRequired()) {
				Formoptions formoptions=new Formoptions();
				formoptions.setElmsuffix(" (*)");
				tmp.setFormoptions(formoptions);
				editrules.setRequired(true);
			}
			tmp.setEditrules(editrules);
			colModel.add(tmp);
		}
		tmp=new ColModel("technician");
		tmp.setEditable(false);
		tmp.setStype("select");
		Searchoptions searchoptions=new Searchoptions(); 
		searchoptions.setDataUrl("usersDivision");
		tmp.setSearchoptions(searchoptions);
		colModel.add(tmp);
		tmp=new ColModel("actiondate");
		tmp.setEditable(false);
		colModel.add(tmp);
		tmp=new ColModel("shipping");
		tmp.setEditable(false);
		tmp.setStype("select");
		searchoptions=new Searchoptions(); 
		// jqGrid pairs are value:label separated by ';'. The leading empty value is labelled All.
		searchoptions.setValue(":All;Yes:Yes;No:No");
		tmp.setSearchoptions(searchoptions);
		colModel.add(tmp);
		grid.setColModel(colModel);
		grid.setSortname("value_add_16");
		grid.setJsonReader(new JsonReader());
		grid.setEditurl("editRow");
		grid.setHeight("255");
		grid.setPgtext("");
		grid.setPgbuttons(false);
		grid.setWidth(978L);
		grid.setCaption(style==0?"Select Vial":"Vial History");
		jqGrid.setGrid(grid);
		return SUCCESS;
	}
}
