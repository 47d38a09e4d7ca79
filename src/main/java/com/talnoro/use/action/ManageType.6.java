package com.talnoro.use.action;

import com.talnoro.base.Base;

import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.HBatch;
import com.talnoro.fwa.model.Reason;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.ImportBarcode;
import com.talnoro.use.mapping.container.Initialize;
import com.talnoro.use.mapping.container.Style;
import com.talnoro.use.mapping.container.Type;
import com.talnoro.use.model.meta.ColumnStyleDefaults;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionContext;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ManageType extends Base implements Action {
    public Long structure_id=1L;
    public String id="0";
    public String name="";
    public Long type_id=0L;
    public Long style_id=0L;
    public Long style=0L;
    public Long setBarcodes;
    public Long prefix;
    public Long row_id=0L;
    public List<ColumnStyleDefaults> columnStyleDefaults;
    public UploadInfo uploadInfo;
    public Long maxrow;
    public Long maxcol;
    public Type containertype;
    public Style containerstyle;
    public List<Style> containerstyles;
    public List<GridInfo> infoList;
    public Long box_id;
    public String batch_id;
    public String parent_id;
    public String catalognumber;
    public String cellline="";
    public int qcrequired=0;
    public long vials;
    public String shippingdescription;
    public String shippingdate;
    public Long shippinreason;
    public Position position;
    public List<Position> positions;
    public Long image_id;
    public Reason reasonRemove;
    public Long reason_id;
    public Long level;
    private StructureInterface structureService;

    public String plateSwitch() {
    if (type_id==0) return "success";
    String value = structureService.getValue(type_id, 5l);
    String newValue="1";
    if (value.equals("0")) newValue="1"; else newValue="0";
    getStructureService().editValue(type_id, 5l, newValue, 4l, getUser());
    containertype = new Type ();
    containertype.setType_id(type_id);
    containertype.setIsholder(!newValue.equals("0"));
    return "success";
    }    
    public String typeState() {
    if (type_id==0) return "success";
    String value = structureService.getValue(type_id, 6l);
    String newValue="1";
    if (value.equals("0")) newValue="1"; else newValue="0";
    getStructureService().editValue(type_id, 6l, newValue, 4l, getUser());
    containertype = new Type ();
    containertype.setType_id(type_id);
    containertype.setIsactive(!newValue.equals("0"));
    return "success";
    }
    
    public String styleAdd() {
    if (type_id==0 || name.equals("")) return "success";
    containerstyle=structureService.styleAdd(getResearchId(), type_id, name, maxrow, maxcol, getUser());
    return "success";
    }    

    private List<Style> styleList (String sql) throws Exception {
    ResultSet rs = structureService.query(sql);
    if (rs==null) return null;

    Long save_style=0L;
    Style style=null;
    List <Style> styles = new ArrayList<Style> ();
    while (rs.next()) {
    Long style_id = rs.getLong("row_id");
    if (!save_style.equals(style_id)) {
        save_style = style_id;
        style = new Style();
        style.setStyle_id(style_id);
        styles.add(style);
    }
    Long columnstyle_id=rs.getLong("columnstyle_id");
    if (columnstyle_id==7) style.setName(rs.getString("value"));
    else if (columnstyle_id==8) style.setMaxrow(rs.getLong("value"));
    else if (columnstyle_id==9) style.setMaxcol(rs.getLong("value"));
    else if (columnstyle_id==10) style.setIsactive(rs.getBoolean("value"));
    }
    return styles;
    }
    
    private List<Style> styleListParent (String sql) throws Exception {
    ResultSet rs = structureService.query(sql);
    if (rs==null) return null;

    Long save_style=0L;
    Style style=null;
    List <Style> styles = new ArrayList<Style> ();
    while (rs.next()) {
    Long style_id = rs.getLong("row_id");
    if (!save_style.equals(style_id)) {
        save_style = style_id;
        style = new Style();
        style.setType_id(rs.getLong("type_id"));
        style.setStyle_id(style_id);
        styles.add(style);
    }
    Long columnstyle_id=rs.getLong("columnstyle_id");
    if (columnstyle_id==7) style.setName(rs.getString("value"));
    else if (columnstyle_id==8) style.setMaxrow(rs.getLong("value"));
    else if (columnstyle_id==9) style.setMaxcol(rs.getLong("value"));
    else if (columnstyle_id==10) style.setIsactive(rs.getBoolean("value"));
    }
    return styles;
    }
    
    public String styleList () {
    try {
    String sql = "select tp.* from V_Type tp,USE_Structure st where "+
                 "tp.structure_id=3 and "+
                 "tp.row_id=st.structure_id and "+
                 "st.division_id="+getResearchId()+" and "+
                 "tp.row_id in "+
	             "(select al1.structure_id from USE_ActionLog al1 "+
	             "where al1.actiontype_id=6 and al1.parent_id not in "+
	             "(select al.structure_id from USE_ActionLog al where al.actiontype_id=20 and al.active=true)) "+
                 "order by tp.row_id,tp.columnstyle_id";
    containerstyles = styleList(sql);
    } catch (Exception e) {
    }
    return "success";
    }
    
    public String styleListNode() {
    try {
    String sql = "select tp.* from V_Type tp,USE_Structure st where "+
                 "tp.structure_id=3 and "+
                 "tp.row_id=st.structure_id and "+
                 "st.division_id="+getResearchId()+" and "+
                 "tp.row_id in "+
	             "(select al1.structure_id from USE_ActionLog al1 "+
                 "where al1.actiontype_id=6 and al1.parent_id in "+
                 "(select al.structure_id from USE_ActionLog al "+
                 "where al.actiontype_id=20 and al.parent_id="+
	             type_id+" and al.active=true)) "+
                 "order by tp.row_id,tp.columnstyle_id";
    containerstyles = styleList(sql);
    } catch (Exception e) {
    }
    return "success";
    }

    public String styleListNodeParent() {
    try {
    String sql = "select al6.parent_id as type_id,tp.* from USE_ActionLog al20,USE_ActionLog al6,V_Type tp,USE_Structure st where "+
                 "al20.parent_id="+type_id+" and al20.actiontype_id=20 and al20.active=true and "+
                 "al20.structure_id=al6.parent_id and al6.actiontype_id=6 and al6.structure_id=tp.row_id and "+
                 "tp.structure_id=3 and "+
                 "tp.row_id=st.structure_id and "+
                 "st.division_id="+getResearchId()+" "+
                 "order by tp.row_id,tp.columnstyle_id";
    containerstyles = styleListParent(sql);
    } catch (Exception e) {
    }
    return "success";
    }
    
    public String styleEdit() {
    if (style_id==0 || name.equals("")) return "success";
    getStructureService().editValue(style_id, 7l, name, 4l, getUser());
    containerstyle=new Style();
    return "success";
    }

    public String styleMax() {
    if (style_id==0) return "success";
    if (name.equalsIgnoreCase("maxrow")) structureService.editValue(style_id, 8l, id, 4l, getUser());
    if (name.equalsIgnoreCase("maxcol")) structureService.editValue(style_id, 9l, id, 4l, getUser());
    containerstyle=new Style();
    return "success";
    }
    
    public String styleSwitch() {
    if (style_id==0) return "success";
    String value = getStructureService().getValue(style_id, 10l);
    String newValue="1";
    if (value.equals("0")) newValue="1"; else newValue="0";
    getStructureService().editValue(style_id, 10l, newValue, 4l, getUser());
    containerstyle=new Style();
    containerstyle.setStyle_id(style_id);
    containerstyle.setIsactive(!newValue.equals("0"));
    return "success";
    }
    
    private Batch findBatchByName (String batch) {
    return (Batch)structureService.getEntityManager().createQuery("from Batch where batch=:batch and "+
                                                 "division_id="+getResearchId()+" and action_off_id is null")
                                                 .setParameter("batch", batch).getSingleResult();
    }

    private void columnStyleDefaults (Long id) {
    columnStyleDefaults=structureService.get("from ColumnStyleDefaults where columnstyle_id="+id+" and action_off_id is null "+
                                          "order by value");
    }

    public String columnStyleDefaults () {
    columnStyleDefaults(style_id);
    return "success";
    }

    public String usersDivision () {
    infoList=new ArrayList<GridInfo>();
    String sql="select us.user_id,us.screenname from USE_UserCategoryDivision ucd,USE_User us where ucd.division_id="+getResearchId()+" and "+
               "ucd.action_off_id is null and ucd.user_id=us.user_id "+
               "order by us.screenname";
    structureService.gridInfo (sql, infoList);
    return "success";
    }
  
    public String findBatch () {
    Batch batchObject;
    try {
    batchObject= findBatchByName(batch_id);
    batch_id = batchObject.getBatch_id().toString();
    } catch (Exception e) {
    batch_id = "0";    
    }    
    return "success";
    }
    
    public String editParentBatch () {
    uploadInfo = new UploadInfo ();
    Batch batchObject = (Batch)structureService.getEntityManager().find(Batch.class, Long.valueOf(batch_id));
    if (batchObject==null) {
    uploadInfo.setCode("Incorrect Batch: "+batch_id);
    return "success";
    }
    HBatch hbatchObject = new HBatch (batchObject);
    if (parent_id.equals("")) {
    if (batchObject.getParent_id().equals(0l)) return "success";
    batchObject.setParent_id(0l);
    } else {
    Batch parentBatchObject= findBatchByName(parent_id);
    if (parentBatchObject==null) {
    uploadInfo.setCode("Incorrect Parent Batch: "+parent_id);
    return "success";
    }
    batchObject.setParent_id(parentBatchObject.getBatch_id());
    }
    try {
    structureService.editBatch(batchObject, hbatchObject, 14l, getUser().getUser_id());
    } catch (Exception e) {uploadInfo.setCode(e.getMessage());}    
    return "success";
    }
    
    public String findBatchType () {
    Batch batchObject;
    try {
    batchObject= findBatchByName(batch_id);
    row_id=structureService.getValue("select structure_id from USE_ActionLog where "+
                                "parent_id="+batchObject.getBatch_id()+" and "+ 
                                "actiontype_id=26 and active=true").longValue();
    } catch (Exception e) {
	row_id=0L;    
    }    
    return "success";
    }
    
    public String getReason () {
    try {
    reasonRemove= (Reason)structureService.find("from Reason where division_id="+getResearchId()+" and reason_id="+reason_id);
    reasonRemove.setAction_id(null);
    reasonRemove.setDivision_id(null);
    } catch (Exception e) {
    reasonRemove= new Reason();
    reasonRemove.setReason_id(0L);
	}
    return "success";
	}	

    public String findReason () {
    try {
    reasonRemove= (Reason)structureService.getEntityManager().createQuery("select re from Reason re,Shipping sh where "+
                                              "re.division_id="+getResearchId()+" and "+
                                              "sh.description=:description and "+
                                              "sh.reason_id=re.reason_id")
                                              .setParameter("description", name).getSingleResult();
    } catch (Exception e) {
    reasonRemove= new Reason();
    reasonRemove.setReason_id(0L);
	}
    return "success";
	}
	
    // Collects name_<level>_<parent>, postfix_<level>_<parent> and style_<level>_<parent> request parameters per level
    private boolean initializeContainer (Map<Long,Initialize> map, UploadInfo uploadInfo) throws Exception {
    Map<?,?> m = ActionContext.getContext().getParameters();
    for (Iterator<?> iter = m.entrySet().iterator();iter.hasNext();) {
    Map.Entry<?, ?> me = (Map.Entry<?, ?>)iter.next();
    String [] key = ((String)me.getKey()).split("_");
    if (key.length!=3) continue;
    String [] str =(String [])me.getValue();
    String str1= key[0];
    if (str1.equals("name") || str1.equals("postfix") || str1.equals("style")) {
    Long level = Long.valueOf(key[1]);
    Initialize initialize = map.get(level);
    if (initialize==null) {
        initialize = new Initialize();
        map.put(level,initialize);
      }    
      if (str1.equals("name")) initialize.setName(str[0]);
        else
      if (str1.equals("postfix")) {
      if (!str[0].equals("")) initialize.setPostfix(Long.valueOf(str[0]));
      } else
      if (str1.equals("style")) {
      initialize.setParent(Long.valueOf(key[2]));
      String [] s = str[0].split("_");
      if (s.length!=2) {
          uploadInfo.setCode("Incorrect Value format");
          return false;
      }
      initialize.setType(Long.valueOf(s[0]));
      initialize.setStyle(Long.valueOf(s[1]));
      ResultSet rs = structureService.query("select * from V_Type where row_id="+initialize.getStyle());
      if (rs==null) continue;
      while (rs.next()) {
      Long columnstyle_id=rs.getLong("columnstyle_id");
      if (columnstyle_id==8) initialize.setMaxrow(rs.getInt("value"));
      else
      if (columnstyle_id==9) initialize.setMaxcol(rs.getInt("value"));
      }
      }
     }
    }
    return true;
    }  
    
	public String initializeContainer () {
	uploadInfo = new UploadInfo ();
    List <NameValue> cells = new ArrayList<NameValue>();
    makeLocations(cells,"locat_add_");
    Map<Long,Initialize> map = new TreeMap <Long,Initialize> ();
	try {
	if (initializeContainer(map,uploadInfo))
    structureService.initializeContainer(getResearchId(), structure_id, cells, map, getUser(), uploadInfo);
	} catch (RuntimeException e) {
    if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
	} catch (Exception e) {
    uploadInfo.setCode(e.getMessage());
	}
	return "success";
	}

	public Long container_style_x=0L;
	public Long container_style_y=0L;

	private void quickSetup (Map<Long,Initialize> map) throws Exception {
    Map<Long,String> map1 = new TreeMap <Long,String> ();
    makeNameValues(map1,"container_number_");
    Map<Long,String> map2 = new TreeMap <Long,String> ();
    makeNameValues(map2,"container_name_");
    Map<Long,String> map3 = new TreeMap <Long,String> ();
    makeNameValues(map3,"container_postfix_");
    long i=0;
    Initialize parent=null;
    String number;
    for (Map.Entry<Long,String> e:map2.entrySet()) {
    Initialize initialize = new Initialize ();
    initialize.setName(e.getValue());
    Long level = e.getKey();
    number = map1.get(level);
    if (map2.size()==i+1) {
        initialize.setMaxrow(container_style_x);
        initialize.setMaxcol(container_style_y);
    }
    if (parent!=null) {
    parent.setMaxrow(Long.valueOf(number));
    parent.setMaxcol(1L);
    }
    String postfix = map3.get(level);
    if (postfix!=null && !postfix.equals("")) initialize.setPostfix(Long.valueOf(postfix));
    map.put(i,initialize);
    parent=initialize;
    i++;
    }
	}	
	
	public String quickSetup () {
    uploadInfo = new UploadInfo ();
    Map<Long,Initialize> map = new TreeMap <Long,Initialize> ();
    try {
    long position=structureService.getValue("select count(*) from V_Freezer_Navigate where "+
    		                                "division="+getResearchId()+" and parent="+getResearchId()).longValue();
	quickSetup(map);
    structureService.quickSetup(getResearchId(), map, position, getUser(), uploadInfo);
    } catch (RuntimeException e) {
    if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
    } catch (Exception e) {
    uploadInfo.setCode(e.getMessage());
    }
    return "success";
    }	
	
    public String addBatch () {
    uploadInfo = new UploadInfo ();
    if (box_id==null) {
    uploadInfo.setCode("Please select Box");
    return "success";
    }
    Batch batchObject=null;
    try {
    batchObject= findBatchByName(batch_id);
    } catch (Exception e) {
    batchObject = new Batch ();
    batchObject.setBatch(batch_id);
    batchObject.setCellline(cellline);
    batchObject.setCatalognumber(catalognumber);
    batchObject.setQcrequired(qcrequired==1);
    } 
    Batch parentBatchObject;
    try {
    parentBatchObject= findBatchByName(parent_id);
    batchObject.setParent_id(parentBatchObject.getBatch_id());
    } catch (Exception e) {batchObject.setParent_id(0L);}
    List <NameValue> values = new ArrayList<NameValue>();
    makeValuesMap(values,"value_add_");
    List <ImportBarcode> cells= new ArrayList<ImportBarcode>();
    StringBuilder str= new StringBuilder();
    if (!makeImportBarcode(cells,"barc_",str)) {
    uploadInfo.setCode(str.toString());
    return "success";    
    }    
	if (cells.size()>0) {
	try {
	uploadInfo.setId(structureService.addBatchBarcodes(getResearchId(), type_id, batchObject, box_id, cells, values, image_id, getUser(), uploadInfo));
    } catch (RuntimeException e) {
    if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
    } catch (Exception e) {
    uploadInfo.setCode(e.getMessage());
    }	
	} else {
    consecutiveMapFrom();
    if (positions.size()==0) {
    uploadInfo.setCode("Please select empty locations");
    return "success";    
    }
    try {
    uploadInfo.setId(structureService.addBatch(getResearchId(), type_id, positions, batchObject, vials, values, image_id, setBarcodes==1, prefix, getUser(), uploadInfo));
    } catch (RuntimeException e) {
    if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
    } catch (Exception e) {
    uploadInfo.setCode(e.getMessage());
    }    
	}
    return "success";
     }

    public String addSubject () {
    uploadInfo = new UploadInfo ();
    Batch batchObject=null;
    try {
    batchObject= findBatchByName(batch_id);
    } catch (Exception e) {
    batchObject = new Batch ();
    batchObject.setBatch(batch_id);
    batchObject.setCellline(cellline);
    batchObject.setCatalognumber(catalognumber);
    batchObject.setQcrequired(qcrequired==1);
    } 
    Batch parentBatchObject;
    try {
    parentBatchObject= findBatchByName(parent_id);
    batchObject.setParent_id(parentBatchObject.getBatch_id());
    } catch (Exception e) {batchObject.setParent_id(0L);}
    Shipping shipping = new Shipping ();
    shipping.setDescription(shippingdescription);
    shipping.setCdate(shippingdate);
    shipping.setRemoval("Shipping");
    shipping.setReason_id(shippinreason);
    shipping.setDivision_id(getResearchId());
    List <NameValue> values = new ArrayList<NameValue>();
    makeValuesMap(values,"value_add_");
	try {
	uploadInfo.setId(structureService.addSubject(getResearchId(), type_id, batchObject, vials, values, image_id, setBarcodes==1, prefix, shipping, getUser(), uploadInfo));
    } catch (RuntimeException e) {
    if (uploadInfo.getCode().equals("")) uploadInfo.setCode(e.getMessage());
    } catch (Exception e) {
    uploadInfo.setCode(e.getMessage());
    }	
    StringBuilder str = new StringBuilder();
    if (shippingdate!=null) {
    str.append("Date "+shippingdate+"\n"); 
    str.append('\n');
    }
    str.append("Project  "+batchObject.getCellline()+"  ");
    str.append("Catalog Number  "+batchObject.getCatalognumber()+"  ");
    str.append("Batch Number  "+batchObject.getBatch()+"  ");
    str.append("Number of Vials  "+vials+"\n");
    try {
    structureService.reasonEmail(getResearchId(), shippinreason, str.toString());
    } catch (Exception e) {}
    return "success";
    }
        
    }
