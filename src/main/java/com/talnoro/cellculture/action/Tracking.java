/*
 * Runs the cell-culture tracking pages as an XWork action: each public String method is an entry
 * point that fills public fields for the view and returns SUCCESS, so its result travels only
 * through those fields. The thaw, split and process methods load a cell, its flasks and the field
 * definitions of a procedure type, and the matching add methods pass the new objects and every
 * request parameter to a service to store. Search, history, calendar, Gantt and report methods
 * build SQL, run it through the two injected services and map rows into view objects. Both
 * services must be set through their setters before any action runs, and several getters cache
 * their result in a field for the life of the instance.
 */
package com.talnoro.cellculture.action;

import com.talnoro.base.Base;
import com.talnoro.base.Constants;
import com.talnoro.base.Util;
import com.talnoro.cellculture.jpa.TrackingInterface;
import com.talnoro.cellculture.mapping.CellRelation;
import com.talnoro.cellculture.mapping.History;
import com.talnoro.cellculture.mapping.Mapping;
import com.talnoro.cellculture.mapping.NameValue;
import com.talnoro.cellculture.mapping.Notification;
import com.talnoro.cellculture.mapping.Search;
import com.talnoro.cellculture.mapping.report.ActionInfo;
import com.talnoro.cellculture.mapping.report.CellInfo;
import com.talnoro.cellculture.mapping.report.FlaskInfo;
import com.talnoro.cellculture.mapping.report.LineInfo;
import com.talnoro.cellculture.mapping.report.NameInfo;
import com.talnoro.cellculture.mapping.report.ValueInfo;
import com.talnoro.cellculture.model.Cell;
import com.talnoro.cellculture.model.Flask;
import com.talnoro.cellculture.model.Procedure;
import com.talnoro.cellculture.model.ProcedureName;
import com.talnoro.cellculture.model.ProcedureType;
import com.talnoro.cellculture.model.ProcedureValue;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.jqGrid.Select;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.pts.model.Menu;
import com.talnoro.pts.model.Module;
import com.talnoro.pts.model.User;
import com.talnoro.pts.model.UserCategoryDivision;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Calendar;
import com.talnoro.use.mapping.GattChart;
import com.talnoro.use.mapping.GattValues;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.hibernate.ejb.HibernateEntityManager;

/**
 * Service queries return raw lists that are cast to typed lists throughout the class, which is why
 * unchecked and rawtypes warnings are suppressed.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Tracking extends Base implements Action {

    // Default entry point; it only resets the inherited type to 0 before the view renders.
    public String execute() {
        
        setType(0L);

        return SUCCESS;
    }
    
    // Records the servlet path as the last page visited by this user in this division, then resets
    // the type. incubators, thaw and the report pages start the same way.
    public String cellculture() {
        
        structureService.lastVisited(getServletPath(),getResearch().getDivision_id(),getUser().getUser_id());
        
        setType(0L);

        return SUCCESS;
    }
    
    public String incubators() {
        
        structureService.lastVisited(getServletPath(),getResearch().getDivision_id(),getUser().getUser_id());
        
        setType(0L);

        return SUCCESS;
    }
    
    
    
    // Loads all modules by position only when the user's category assignment in the current
    // research division is category 1; any other category gets an empty list, so the view can
    // iterate without a null check.
    public String modules() {
        
        // Only the assignment row whose action_off_id is null is used, and the user and division
        // ids are concatenated into the HQL.
        UserCategoryDivision userCategoryDivision =
                    structureService.find("from UserCategoryDivision where user_id="+getUser().getUser_id()+" and division_id="+getResearchId()+" and action_off_id is null");

        if(userCategoryDivision.getCategory_id() == 1){
            modules = structureService.get("from Module order by position");
        }else {
            modules = new ArrayList<>();
        }

        return SUCCESS;
    }
    
    // Fills a grid payload with every cell line ordered by name, and sets the record count to the
    // number of rows so the grid can show a total.
    public String celllines_rows() {
        
        gridRows = new GridRows();

        gridRows.setRows(structureService.get("from CellLine order by name"));
        
        gridRows.setRecords( gridRows.getRows().size() );
        
        return SUCCESS;
    }
    
    
    
    // Message returned by split and process when neither the request nor getCell() gives a cell to
    // work on.
    static final String SelectPassage = "You have to select a passage first";
    
    // Loads the active procedure names with the requested id and keeps the note of the last one
    // returned; note stays null when nothing matches.
    public String getnote() {
        
        List<ProcedureName> an = trackingService.get("ProcedureName", "actionname_id", id, "and active=true");

        for (ProcedureName pn : an) {
            note = pn.getNote();
        }
        return SUCCESS;
    }

    
    
    // Builds a map from field id to the distinct active values recorded for it, limited to fields
    // of procedure type id that have view_id 2. The forms use it to offer earlier values as
    // choices.
    private void nameValuesGrouped(Long id)
    {
        nameValuesGrouped = new TreeMap<>();
        
        // The query groups and orders by field id and then by value, so all rows of one id arrive
        // together; the loop below relies on that to open a new list only when the id changes.
        ResultSet rs = structureService.query("select av.actionname_id as actionname_id,av.value as value from CCT_ActionValue av,CCT_ActionName an where av.active=true and av.actionname_id=an.actionname_id and an.view_id=2 and an.actiontype_id=? group by av.actionname_id,av.value order by av.actionname_id,av.value ", id);
        
        // A null result set leaves the map empty rather than null, so callers can iterate it.
        if(rs == null) return;
        
        try
            {
                // save_id starts at 0, so the first row opens a list unless its id is also 0.
                // Example: rows (7,a), (7,b), (9,c) give {7=[a,b], 9=[c]}.
                Long        save_id = 0L;
                List<String>  list = null;
                while(rs.next()) 
                {
                    Long actionname_id = rs.getLong("actionname_id");
                    
                    if( !save_id.equals( actionname_id ) ) 
                    {
                        list = new ArrayList<>();
                        nameValuesGrouped.put(actionname_id, list);
                        save_id=actionname_id;
                    }
                    list.add( rs.getString("value") );
                }    
            }
        catch (Exception e) {e.printStackTrace();} 
    }

    
    // Prepares the thaw form for the procedure type from getProcedure(). It fills a star marker
    // for each read-only field that has a note, the grouped earlier values, and the editable
    // fields ordered by position.
    public String thaw() {
    	
    	structureService.lastVisited(getServletPath(),getResearch().getDivision_id(),getUser().getUser_id());
    	
        setType(0L);
        
        // actionNotes maps each read-only field id to "*" when the field has a non-empty note and
        // to "" otherwise, so the view can mark fields that carry help text.
        actionNotes = new TreeMap<>();

        // Read-only fields are loaded here only for their note markers; the editable ones come
        // from the separate query below.
        List<ProcedureName> an = trackingService.get("ProcedureName", "actiontype_id", getProcedure(), "and active=true and readonly=true order by position");

        for (ProcedureName pn : an) {
            actionNotes.put(pn.getActionname_id(), pn.getNote()!=null && pn.getNote().length()>0 ? "*" : "");
        } 

        nameValuesGrouped(getProcedure());

        actionNames = trackingService.get("ProcedureName", "actiontype_id", getProcedure(), "and active=true and readonly=false order by position");

        return SUCCESS;
    }

    // Handles the thaw form. It creates a new cell of the chosen line and a procedure of type
    // Constants.Thaw, and optionally a shipping record. It hands them, with the form values and
    // every request parameter, to structureService.addThaw. A missing line id or cell name returns
    // at once and stores nothing.
    public String addThaw() {
    	
    	// cellline and name must be provided
    	if(cellline_id == null || cellname == null) return SUCCESS;
    	
    	// Add New Cell
    	Cell cell = new Cell();
    	cell.setCellline_id(cellline_id);
    	cell.setCellline(cellline);
    	cell.setName(cellname);
    	// The new cell belongs to the current research division, which later searches and reports
    	// filter on.
    	cell.setDivision_id(getResearchId());
    	
    	// Add New Action
    	Procedure procedure = new Procedure();
    	procedure.setActiontype_id(Constants.Thaw);
    	procedure.setUser_id(getUser().getUser_id());
    	
    	// shipping stays null unless removevial is exactly 1, so addThaw receives a removal record
    	// only when the form asks for one.
    	Shipping shipping = null;
    	
    	// Add Forzen container to shipping
    	if(removevial != null && removevial == 1) {
    		// The removal is dated with the thaw date and marked "In-House". Reason id 10 and the
    		// empty description are passed as they stand.
    		shipping = new Shipping();
    		shipping.setDescription("");
    		shipping.setCdate(thawdate);
    		shipping.setRemoval("In-House");
    		shipping.setReason_id(10L);
                shipping.setDivision_id(getResearchId());
    	}
    	
    	// Extract All other values from Context Request 
    	ActionContext context = ActionContext.getContext();     
    	// Every request parameter is passed on as an iterator, so fields not bound to properties
    	// of this class still reach the service.
    	Map<?,?> parameters = context.getParameters();
    	// The alert id is trimmed. Null, empty or blank becomes null; anything else is parsed as a
    	// Long, so a non-numeric value throws NumberFormatException out of the action.
    	Iterator<?> iter = parameters.entrySet().iterator();
    	
    	//Add new Thaw to database
    	structureService.addThaw(getProcedure(),cell,shipping,procedure,iter,thawdate,passage,flasks,containers,(alert_id == null || alert_id.trim().isEmpty() ? null : Long.valueOf(alert_id.trim())),getUser());
    	
    	// After the save, the line and the new cell are made current. split and process fall back
    	// on getCell() when no cell_id is sent, and this relies on addThaw having assigned the new
    	// cell its id.
    	setSample(cellline_id);
    	setCell(cell.getCell_id());

    	return SUCCESS;
    }
    
    // Split
    
    private String getValue(Long cell_id,int type) {

        // Reads the one active value of field type among the cell's procedures. getSingleResult
        // throws when the cell has no such value or more than one.
        ProcedureValue actionValue = (ProcedureValue) trackingService.getEntityManager().createQuery(
                "select av from Procedure ac,ProcedureValue av where ac.cell_id="+cell_id+" and ac.action_id=av.action_id and av.active=true and av.actionname_id="+type).getSingleResult();

        return actionValue.getValue();
    }
    
    // Prepares the split form for an existing cell. It fills the cell's line and name, the thaw
    // date and next passage taken from its stored values, the number of unused flasks, the source
    // flasks, and the same field data as thaw.
    public String split() {
        
        setType(0L);
        
        // The request's cell_id wins; otherwise getCell() is used. With neither, only the message
        // is set and the form shows empty.
        if(cell_id == null) {
            cell_id = getCell();
            if(cell_id == null) {
                message = SelectPassage;
                return SUCCESS;
            }
        }
        
        Cell cell = trackingService.getEntityManager().find(Cell.class,cell_id);
        // An id with no Cell row returns with no form fields filled.
        if(cell == null)  return SUCCESS;
        
        // Cell Line
        
        cellline = cell.getCellline();
        // A cell with no parent is read through fields 1 (date) and 2 (passage), a child cell
        // through fields 4 and 5. pivot reads these same ids as thaw date and passage.
        cellname = cell.getName();
        
        // Thaw Date
        
        if(cell.getParent_id() == null) thawdate = getValue(cell.getCell_id(), 1);
        else                            thawdate = getValue(cell.getCell_id(), 4);
        
        // Flasks
        
        Long flaskCount = (Long) trackingService.getEntityManager().createQuery(
                "select count(fl) from Procedure ac, Flask fl where ac.cell_id="+cell.getCell_id()+" and (ac.actiontype_id=1 or ac.actiontype_id=2) and ac.action_id=fl.action_id and fl.used_id is null").getSingleResult();
        
        // flasks is the count of flasks made by procedure types 1 or 2 on this cell whose used_id
        // is still null, turned into text for the form field.
        flasks = flaskCount.toString();
        
        // Unlike the count above, this list keeps flasks that are already used, so the form can
        // show every source flask of the cell.
        sourceFlasks = trackingService.getEntityManager().createQuery(
                "select fl from Procedure ac, Flask fl where ac.cell_id="+cell.getCell_id()+" and ac.action_id=fl.action_id and (ac.actiontype_id=1 or ac.actiontype_id=2)").getResultList();
        
        // Passage
        
        if(cell.getParent_id() == null) passage = getValue(cell.getCell_id(), 2);
        else                            passage = getValue(cell.getCell_id(), 5);
        // The form proposes the next passage: a stored "7" becomes "8". A non-numeric stored value
        // throws NumberFormatException.
        passage = Long.toString(new Long(passage)+1);
        
        // Same note markers and field lists as thaw, built for the current procedure type.
        actionNotes = new TreeMap<>();

        List<ProcedureName> an = trackingService.get("ProcedureName", "actiontype_id", getProcedure(), "and active=true and readonly=true order by position");

        for (ProcedureName pn : an) {
            actionNotes.put(pn.getActionname_id(), pn.getNote()!=null && pn.getNote().length()>0 ? "*" : "");
        } 

        nameValuesGrouped(getProcedure());

        actionNames = trackingService.get("ProcedureName", "actiontype_id", getProcedure(), "and active=true and readonly=false order by position");

        return SUCCESS;

    }
    
    // Handles the split form. It creates a child cell of the source cell with the submitted name
    // and a procedure of type Constants.Split. These go, with the form values, the used flasks,
    // the containers, the alert and every request parameter, to trackingService.addSplit.
    public String addSplit() {
        
        // If either cell_id or cellname is missing, cell_id is replaced by getCell(), and the
        // action stops only when that is null too.
        if(cell_id == null || cellname == null) {
            cell_id = getCell();
            if(cell_id == null) return SUCCESS;
        }
        
        Cell tmp = trackingService.getEntityManager().find(Cell.class,cell_id);
        if(tmp == null)  return SUCCESS;
        
        // Add New Cell
    	Cell cell = new Cell();
        // parent_id links the child to its source; split later uses it to read fields 4 and 5
        // instead of 1 and 2. The child inherits the source's line.
        cell.setParent_id(tmp.getCell_id());
    	cell.setCellline_id(tmp.getCellline_id());
    	cell.setCellline(tmp.getCellline());
    	cell.setName(cellname);
    	cell.setDivision_id(getResearchId());
    	
        // Unlike addThaw, the procedure gets no cell id here; the new cell is passed alongside it.
        Procedure action = new Procedure();
        action.setActiontype_id(Constants.Split);
        action.setUser_id(getUser().getUser_id());
            
        // Extract All other values from Context Request 
    	ActionContext context = ActionContext.getContext();     
    	Map<?,?> parameters = context.getParameters();
    	Iterator<?> iter = parameters.entrySet().iterator();
        
        trackingService.addSplit(getProcedure(),cell,action,iter,thawdate,passage,ratio,flasks,result,used,containers,(alert_id == null || alert_id.trim().isEmpty() ? null : Long.valueOf(alert_id.trim())));
        
        // The child becomes the current cell, which again relies on the service having assigned
        // its id.
        setCell(cell.getCell_id());

    	return SUCCESS;
    }
    
    // Process
    
    public String process() {

        // Prepares the form for a procedure type other than thaw and split. It loads the cell and
        // sets type_id to the parent structure of its line. It also lists the cell's source flasks
        // and loads every active field of the type, read-only ones included, plus the type itself
        // for the submit button.
        setType(0L);

        if(cell_id == null) {
            cell_id = getCell();
            if(cell_id == null) {
                message = SelectPassage;
                return SUCCESS;
            }
        }
        
        Cell cell = trackingService.getEntityManager().find(Cell.class,cell_id);
        if(cell == null)  return SUCCESS;
        
        // Cell Line
        
        cellline = cell.getCellline();
        cellname = cell.getName();
        cellline_id = cell.getCellline_id();
        
        // type_id comes from a SQL query built by concatenating the line id. The returned number
        // is narrowed to long.
        type_id = structureService.getValue("select st.parent_id from USE_Structure st where st.structure_id="+cellline_id).longValue();
        
        // Flasks
        
        sourceFlasks = trackingService.getEntityManager().createQuery(
                "select fl from Procedure ac, Flask fl where ac.cell_id="+cell.getCell_id()+" and ac.action_id=fl.action_id and (ac.actiontype_id=1 or ac.actiontype_id=2)").getResultList();
        
        nameValuesGrouped(getProcedure());
        // Unlike thaw and split, this list does not filter on readonly, and no note markers are
        // built.
        actionNames = trackingService.get("ProcedureName", "actiontype_id", getProcedure(), "and active=true order by position");

        // actionButton is the procedure type record itself, looked up by the same id used for the
        // fields.
        actionButton = trackingService.getEntityManager().find(ProcedureType.class,getProcedure());

        return SUCCESS;

    }
    
    // Records a procedure of type getProcedure() on an existing cell. The used flasks, containers,
    // alert id and every request parameter go to trackingService.addProcess. The cell is found in
    // the same way as in process.
    public String addProcess() {

        if(cell_id == null) {
            cell_id = getCell();
            if(cell_id == null) {
                message = SelectPassage;
                return SUCCESS;
            }
        }

        Cell cell = trackingService.getEntityManager().find(Cell.class,cell_id);
        if(cell == null)  return SUCCESS;
 
        Procedure action = new Procedure();
        action.setActiontype_id(getProcedure());
        // Unlike a thaw or split, the procedure is tied straight to the existing cell, because no
        // new cell is made.
        action.setCell_id(cell.getCell_id());
        action.setUser_id(getUser().getUser_id());
            
        // Extract All other values from Context Request 
    	ActionContext context = ActionContext.getContext();     
    	Map<?,?> parameters = context.getParameters();
    	Iterator<?> iter = parameters.entrySet().iterator();
    	
        trackingService.addProcess(getProcedure(),action,iter,used,containers,(alert_id == null || alert_id.trim().isEmpty() ? null : Long.valueOf(alert_id.trim())));
               
        return SUCCESS;
    }

    // Report
    
    public String report() {
        
        // passages holds the distinct active values of fields 2 and 5, where split reads passages.
        // The cast to List<Long> is unchecked, so the element type is only tested when an element
        // is read.
        passages = (List<Long>)trackingService.nativeQuery("select distinct value from CCT_ActionValue where active=true and (actionname_id=2 or actionname_id=5)");
        
        return SUCCESS;
    }

    // Lists one flask's history from V_History: action name, date, time cut to hours and minutes,
    // and user.
    public String flaskHistory() {
    	
    	// Without a flask id the action returns and history stays null.
    	if(id == null) return SUCCESS;
    	
    	history = new ArrayList<>();
    	
    	ResultSet rs = structureService.query("select * from V_History where flask_id=?",id);
	    
	    if(rs == null)  return SUCCESS;
	    
	    try
		        {
		            while(rs.next()) 
		            {
		            	History h = new History();

		            	h.setActionname(rs.getString("actionname"));
		            	
		            	h.setDate(rs.getString("actiondate"));
		            	
		            	String actiontime = rs.getString("actiontime");
		            	
		            	// actiontime is split on ":" and only hours and minutes are kept, so
		            	// "14:05:33" gives "14:05". A value without a colon throws, and the catch
		            	// below prints it and leaves the rows read so far.
		            	String[] time = actiontime.split(":");
		            	
		            	h.setTime(time[0]+":"+time[1]);

		            	h.setUser(rs.getString("screenname"));

		            	history.add(h);
		            }    
		        }
		    catch (Exception e) {e.printStackTrace();} 

	    return SUCCESS;
    }
	    
    // Same History mapping over V_Container_History for one id, action and style, newest value_id
    // first. When the request omits them, action is 4 and style is 0 from their field defaults.
    // The stored value is shown as the action name.
    public String containerHistory() {

        history = new ArrayList<>();

        // history is created before the query, so the view gets an empty list rather than null
        // when the query returns nothing.
        ResultSet rs = getStructureService().query("select * from V_Container_History where id="+id+" and action="+action_id+" and style="+style_id+" order by value_id desc");
	    
            if(rs == null)  return SUCCESS;

            try
	        {
	            while(rs.next()) 
	            {
	            	History h = new History();

	            	h.setActionname(rs.getString("value"));
	            	h.setDate(rs.getString("actiondate"));
	            	String actiontime = rs.getString("actiontime");
	            	String[] time = actiontime.split(":");
	            	h.setTime(time[0]+":"+time[1]);
	            	h.setUser(rs.getString("screenname"));

	            	history.add(h);
	            }    
	        }
	    catch (Exception e) {e.printStackTrace();} 

	    return SUCCESS;
    }
    
    // Same mapping over V_Type_Parent_History for one id, with the oldest value_id first.
    public String typeParentHistory() {

        history = new ArrayList<>();

        ResultSet rs = getStructureService().query("select * from V_Type_Parent_History where id="+id+" order by value_id");
	    
            if(rs == null)  return SUCCESS;

            try
	        {
	            while(rs.next()) 
	            {
	            	History h = new History();

	            	h.setActionname(rs.getString("value"));
	            	h.setDate(rs.getString("actiondate"));
	            	String actiontime = rs.getString("actiontime");
	            	String[] time = actiontime.split(":");
	            	h.setTime(time[0]+":"+time[1]);
	            	h.setUser(rs.getString("screenname"));

	            	history.add(h);
	            }    
	        }
	    catch (Exception e) {e.printStackTrace();} 

	    return SUCCESS;
    }
    
    // Lists the flasks of one procedure id from V_Flasks; the flask name goes into barcode,
    // alongside action, date, time and user.
    public String flasks() {
    	
    	if(id == null) return SUCCESS;
    	
    	history = new ArrayList<>();
    	
    	ResultSet rs = structureService.query("select * from V_Flasks where action_id=?",id);
    	
        if(rs == null)  return SUCCESS;
    	    
        try
    		        {
    		            while(rs.next()) 
    		            {
    		            	History h = new History();

    		            	h.setBarcode(rs.getString("flaskname"));
    		            	
    		            	h.setActionname(rs.getString("actionname"));
    		            	
    		            	h.setDate(rs.getString("actiondate"));
    		            	
    		            	String actiontime = rs.getString("actiontime");
    		            	
    		            	String[] time = actiontime.split(":");
    		            	
    		            	h.setTime(time[0]+":"+time[1]);

    		            	h.setUser(rs.getString("screenname"));

    		            	history.add(h);
    		            }    
    		        }
    		    catch (Exception e) {e.printStackTrace();} 
    	    
        return SUCCESS;
    }
    
    // Lists the last 40 flasks of the current user in this division, highest flask id first. Each
    // row keeps the flask, cell and line ids so the view can link back to the cell.
    public String lastflasks() {
    
    	history = new ArrayList<>();
    	
    	ResultSet rs = trackingService.query("select flask_id,flaskname,cell_id,cellline_id,cellname,actionname,actiondate,actiontime from V_Flasks where division_id="+getResearch().getDivision_id()+" and user_id="+getUser().getUser_id()+" order by flask_id desc limit 40");
	        
            if(rs == null)  return SUCCESS;

            try
		        {
		            while(rs.next()) 
		            {
		            	History h = new History();

		            	h.setBarcode_id(rs.getLong("flask_id"));
		            	h.setBarcode(rs.getString("flaskname"));
		            	h.setCell_id(rs.getLong("cell_id"));
		            	h.setCellline_id(rs.getLong("cellline_id"));
		            	h.setCellname(rs.getString("cellname"));
		            	h.setActionname(rs.getString("actionname"));
		            	h.setDate(rs.getString("actiondate"));
		            	String actiontime = rs.getString("actiontime");
		            	String[] time = actiontime.split(":");
		            	h.setTime(time[0]+":"+time[1]);

		            	history.add(h);
		            }    
		            // The statement behind the result set is closed once every row has been read.
		            rs.getStatement().close();
		        }
		    catch (Exception e) {e.printStackTrace();} 

	    return SUCCESS;
    }
    
    // Lists vials on the current user's cells in this division. They come from active action log
    // rows of type 35 joined to the value of column style 16, highest structure id first. The SQL
    // already formats the date down to minutes, so there is no time split here.
    public String recentvials() {
    
    	history = new ArrayList<>();
    	
    	ResultSet rs = trackingService.query("select an.cell_id as cell_id,cl.cellline_id,al.structure_id as barcode_id,vv.value as barcode,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,us.screenname as technician from USE_ActionLog al,V_Value vv,CCT_Action an,CCT_Cell cl,USE_User us where us.user_id="+getUser().getUser_id()+" and us.user_id=an.user_id and an.cell_id=cl.cell_id and cl.division_id="+getResearch().getDivision_id()+" and an.action_id=al.parent_id and al.actiontype_id=35 and al.active=true and al.structure_id=vv.parent_id and vv.columnstyle_id=16 order by al.structure_id desc");
	        
            if(rs == null)  return SUCCESS;

            try
		        {
		            while(rs.next()) 
		            {
		            	History h = new History();

                            h.setCell_id(rs.getLong("cell_id"));
                            h.setCellline_id(rs.getLong("cellline_id"));
		            	h.setBarcode_id(rs.getLong("barcode_id"));
                            h.setBarcode(rs.getString("barcode"));
                            h.setUser(rs.getString("technician"));

		            	h.setDate(rs.getString("actiondate"));

		            	history.add(h);
		            }    
		        }
		    catch (Exception e) {e.printStackTrace();} 

	    return SUCCESS;
    }
    
    // Search
        
	public String term;	
	
    public String searchpassages() {
     
	search = new ArrayList<>();

	// Only the search pattern is bound as a parameter; the division id is concatenated into the
	// text.
	ResultSet rs = structureService.query("select cell_id,cellline_id,name from CCT_Cell where division_id="+getResearch().getDivision_id()+" and "+(Constants.CASE_SENSITIVE?"name ":"lower(name) ")+"like ? order by name limit 40","%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%");
            
        if(rs == null) return SUCCESS;
        
        try
            {
                while(rs.next()) 
                {
                    Search s = new Search();
                    s.setId(rs.getLong("cell_id")+"_"+rs.getLong("cellline_id"));
                    s.setLabel(rs.getString("name"));
                    s.setValue(rs.getString("name"));
                    search.add(s);
                }
            }
        catch (Exception e) {e.printStackTrace();} 

        return SUCCESS;
    }
    
    public String searchflasks() {

    	search = new ArrayList<>();
        
	ResultSet rs = structureService.query("select flask_id,flaskname,cell_id,cellline_id from V_Flasks where division_id="+getResearch().getDivision_id()+" and "+(Constants.CASE_SENSITIVE?"flaskname ":"lower(flaskname) ")+"like ? order by flaskname limit 40","%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%");
	        
        if(rs == null)  return SUCCESS;
        
        try
		{
		    while(rs.next()) 
		    {
		        Search s = new Search();
		        s.setId(rs.getLong("cell_id")+"_"+rs.getLong("cellline_id")+"_"+rs.getLong("flask_id"));
		        s.setLabel(rs.getString("flaskname"));
		        s.setValue(rs.getString("flaskname"));
		        search.add(s);
		    }
		}
	    catch (Exception e) {e.printStackTrace();} 

	return SUCCESS;
    }
    
    // Same matching over node titles in V_Node_Values. distinct removes repeated node/title pairs,
    // and the node is returned as a string id.
    public String searchnodes() {

    	search = new ArrayList<>();
        
	ResultSet rs = structureService.query("select distinct node,title from V_Node_Values where division="+getResearchId()+" and "+(Constants.CASE_SENSITIVE?"title ":"lower(title) ")+"like ? order by title limit 40","%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%");
	        
        if(rs == null)  return SUCCESS;
        
        try
		{
		    while(rs.next()) 
		    {
		        Search s = new Search();
		        s.setId(rs.getString("node"));
		        s.setLabel(rs.getString("title"));
		        s.setValue(rs.getString("title"));
		        search.add(s);
		    }
		}
	    catch (Exception e) {e.printStackTrace();} 

	return SUCCESS;
    }
    
    // Matches container values of column style 11 that action log type 5 links to structures of
    // this division. The structure id becomes the hit id, and at most 40 hits are returned.
    public String searchcontainers() {

    	search = new ArrayList<>();

		ResultSet rs = structureService.query("select al.structure_id,vv.value from V_Value vv,USE_ActionLog al,USE_Structure st where "+(Constants.CASE_SENSITIVE?"vv.value ":"lower(vv.value) ")+"like ? and vv.columnstyle_id=11 and vv.parent_id=al.structure_id and al.actiontype_id=5 and al.structure_id=st.structure_id and st.division_id="+getResearchId()+" order by vv.value limit 40","%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%");
	        
                if(rs == null)  return SUCCESS;
	    
	    try
			    {
			        while(rs.next()) 
			        {
			            Search s = new Search();
			            s.setId(rs.getString("structure_id"));
			            s.setLabel(rs.getString("value"));
			            s.setValue(rs.getString("value"));
			            search.add(s);
			        }
			    }
		    catch (Exception e) {e.printStackTrace();} 

	    return SUCCESS;
    }
    
    // Matches column values of style 16 or above 80 that active action log rows of type 4 attach
    // to structures of this division whose parent is above 8. At most 24 hits are returned, and
    // the hit id is the owning structure.
    public String searchvalue() {
        
        search = new ArrayList<>();

        ResultSet rs = structureService.query(
                "select al.parent_id,cv.value from USE_ColumnValue cv,USE_ActionLog al,USE_Structure st where "+
                    (Constants.CASE_SENSITIVE?"cv.value ":"lower(cv.value) ")+"like ? and "+
                    "(cv.columnstyle_id=16 or cv.columnstyle_id>80) and "+
                    "cv.columnvalue_id=al.structure_id and "+
                    "al.actiontype_id=4 and al.active=true and al.parent_id=st.structure_id and st.parent_id>8 and "+
                    "st.division_id="+getResearchId()+" "+
                "order by cv.value limit 24",
                "%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%"
                );

        if(rs == null)  return SUCCESS;

        try
        {
            while(rs.next()) 
            {
                Search s = new Search();
                s.setId(rs.getString("parent_id"));
                s.setLabel(rs.getString("value"));
                s.setValue(rs.getString("value"));
                search.add(s);
            }
        }
        catch (Exception e) {e.printStackTrace();} 

        return SUCCESS;
    }


    
    // Adds one Search per row, using the column aliased "value" as id, label and value. Callers
    // must create search first and alias their column as value.
    private void reportline(String query, String like) {

	ResultSet rs = structureService.query(query,like);
	        
        if(rs == null)  return;
        
        try
		{
		    while(rs.next()) 
		    {
		        Search s = new Search();
		        String value = rs.getString("value");
		        s.setId(value);
		        s.setLabel(value);
		        s.setValue(value);
		        search.add(s);
		    }
		}
	    catch (Exception e) {e.printStackTrace();} 

    }
    
    // Autocomplete for distinct cell line names in the division, used for the report line filter.
    // It gives up to 40 hits, unordered.
    public String reportline() {
    
	search = new ArrayList<>();

	reportline("select distinct cellline as value from CCT_Cell where division_id="+getResearch().getDivision_id()+" and "+(Constants.CASE_SENSITIVE?"cellline ":"lower(cellline) ")+"like ? limit 40","%"+(Constants.CASE_SENSITIVE?term:term.toLowerCase())+"%");

	return SUCCESS;
    }
    
    // Lists the last 40 actions of the current user in this division from V_Activity, newest date
    // and time first, with the action, cell and line ids for links.
    public String activitylog() {
    
	
	history = new ArrayList<>();
	ResultSet rs = trackingService.query("select action_id,cell_id,cellline_id,actionname,cellname,actiondate,actiontime from V_Activity where division_id="+getResearch().getDivision_id()+" and user_id="+getUser().getUser_id()+" order by date desc,time desc limit 40");
	    
	if(rs == null)  return SUCCESS;
	    	
        try
            {
                while(rs.next()) 
                {
                    History h = new History();

                    h.setId(rs.getLong("action_id"));
                    h.setCell_id(rs.getLong("cell_id"));
                    h.setCellline_id(rs.getLong("cellline_id"));
                    h.setActionname(rs.getString("actionname"));
                    h.setCellname(rs.getString("cellname"));
                    h.setDate(rs.getString("actiondate"));
                    String actiontime = rs.getString("actiontime");
                    String[] time = actiontime.split(":");
	            h.setTime(time[0]+":"+time[1]);

                    history.add(h);
                }    
                rs.getStatement().close();
            }
        catch (Exception e) {e.printStackTrace();} 

	return SUCCESS;
    }
    
    // Runs a full notification query and maps each row. The query must expose the columns read
    // here; listNotificationsSelect provides them, and a missing column ends the loop in the
    // catch.
    private List<Notification> listNotifications(String query) {
    
        List<Notification> list = new ArrayList<>();
        
    	ResultSet rs = trackingService.query(query);
	    
    	if(rs == null)  return list;
	    
        try
            {
                while(rs.next()) 
                {
                    Notification n = new Notification();

                    n.setId(rs.getLong("notification_id"));
                    n.setName(rs.getString("name"));
                    n.setNote(rs.getString("notification"));
                    n.setTechnician(rs.getString("technician"));
                    
                    // datetime is formatted as date, a space and hours:minutes by the select, so
                    // the part before the space becomes the date and the rest the time.
                    String[] datetime = rs.getString("datetime").split(" ");
                    
                    n.setDate(datetime[0]);
                    n.setTime(datetime[1]);
                    
                    n.setCell_id(rs.getLong("cell_id"));
                    n.setCellline_id(rs.getLong("cellline_id"));
                    // isprivate true becomes 1 in the all flag, and false becomes 0.
                    n.setAll(rs.getBoolean("isprivate")?1L:0L);
                    
                    n.setCellname(rs.getString("cellname"));

                    list.add(n);
                }    
                rs.getStatement().close();
            }
        catch (Exception e) {e.printStackTrace();} 

    	return list;
    }
    
    // Select list and FROM clause shared by the notification queries. It ends in "where " so
    // callers append conditions directly. The left join keeps notifications with no linked cell,
    // and coalesce turns their cell fields into 0 and "".
    private String listNotificationsSelect() {
        
        return "select nt.notification_id,nt.name,nt.notification,"+
                "to_char(nt.actiondate,'YYYY-MM-DD HH24:MI') as datetime,nt.isprivate,"+
                "to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,us.screenname as technician,"+
                "coalesce(lc.cell_id,0) as cell_id,coalesce(lc.cellline_id,0) as cellline_id,coalesce(lc.cellname,'') as cellname "+
                "from USE_Notification nt "+
                "left join V_LinkedCell lc on nt.notification_id=lc.structure_id,"+
                "USE_Action an,USE_User us where ";
    }
    
    // Conditions every notification query ends with: this division, type 1, no action_off_id, and
    // created by the current user or marked isprivate, plus the joins from notification to action
    // to user. Callers put their own conditions in front and add "and" themselves.
    private String listNotificationsWhere() {
        
        return "nt.division_id="+getResearchId()+" and nt.type_id=1 and (us.user_id="+
                getUser().getUser_id()+" or nt.isprivate=true) and "+
                "nt.action_off_id is null and nt.action_id=an.action_id "+
                "and an.user_id=us.user_id ";
    }

	// All matching notifications, ordered by id.
	public String alerts() {
	    	
    	notifications = listNotifications(
            listNotificationsSelect()+
            listNotificationsWhere()+
            "order by nt.notification_id");
    	
        return SUCCESS;
	}
    
	// Only notifications whose date is already past, ordered by id.
	public String alarm() {

	notifications = listNotifications(
            listNotificationsSelect()+
            "nt.actiondate<now() and "+
            listNotificationsWhere()+
            " order by nt.notification_id");
	
        return SUCCESS;
	}

    // report & calendar    
    
    public String relation() {

    	// With a line id, reports every procedure of every cell in that line; with a cell id, only
    	// that cell's procedures. When both are sent, the second call rebuilds flaskReport, but
    	// action_map and the other public maps keep entries from both runs.
    	if(cellline_id != null) 
                makeFlaskReport("select ac.action_id from CCT_Cell ce,CCT_Action ac where ce.cellline_id="+cellline_id+" and ce.cell_id=ac.cell_id");
    	
    	if(cell_id != null) 
                makeFlaskReport("select ac.action_id from CCT_Cell ce,CCT_Action ac where ce.cell_id="+cell_id+" and ce.cell_id=ac.cell_id");

    	return SUCCESS;
    }
    
    // Prepares the report filter form. The range defaults to the last days days through tomorrow
    // in Constants.DATE_FORMAT. It lists procedure types other than 3 and 4 and every user for the
    // dropdowns, and the user filter defaults to the current user. Dates sent by the request are
    // kept.
    private void compileReport(int days) {
        
        if(startdate == null) {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.add(java.util.Calendar.DATE, -days);
            startdate = new SimpleDateFormat(Constants.DATE_FORMAT).format(cal.getTime());
        }
        // The end defaults to tomorrow because to_timestamp on a date gives midnight, so "<=
        // tomorrow" still takes in everything done today.
        if(enddate == null) {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.add(java.util.Calendar.DATE, 1);
            enddate = new SimpleDateFormat(Constants.DATE_FORMAT).format(cal.getTime());
        }
    	
        reportactions = new ArrayList<>();
        
        List<ProcedureType> actions = structureService.get("from ProcedureType where actiontype_id!=3 and actiontype_id!=4 order by position");
        
        for (ProcedureType action : actions) {
            Search search = new Search();
            search.setId(action.getActiontype_id().toString());
            search.setValue(action.getName());
            reportactions.add(search);
        }
    	
        reportusers = new ArrayList<>();
        
        List<User> users = structureService.get("from User order by screenname");
        
        for (User user : users) {
            Search search = new Search();
            search.setId(user.getUser_id().toString());
            search.setValue(user.getScreenname());
            reportusers.add(search);
        }
        
        if(reportuser == null) reportuser = getUser().getUser_id();
    }
    
    // Builds a WHERE clause over CCT_Action from the report filters, writing "where" before the
    // first condition and "and" before the rest, and runs makeFlaskReport with the action-id query
    // it yields. With no filters the report covers every action.
    private void compileReportStr() {
    	StringBuilder str = new StringBuilder();
        boolean where = false;
        
        // reportuser must be set before this runs, as compileReport does; a value of 0 or less
        // adds no user filter.
        if(reportuser > 0) {
            str.append("where ");
            where = true;
            str.append("user_id="+reportuser+" ");
        }
        if(reportline != null && !reportline.equals("")) {
            if(!where) { str.append("where "); where = true; } else str.append("and ");
            // The line filter is a bound LIKE parameter, filled in by makeFlaskReport; it matches
            // lines of the current division only.
            str.append("cell_id in (select cell_id from CCT_Cell where division_id="+getResearch().getDivision_id()+" and cellline like ?)");
        }
        if(reportpassage != null && !reportpassage.equals("")) {
            if(!where) { str.append("where "); where = true; } else str.append("and ");
            // The passage passes through Integer before it goes into the SQL, so "07" becomes "7"
            // and non-numeric text throws NumberFormatException.
            str.append("cell_id in (select an.cell_id from CCT_ActionValue av, CCT_Action an where av.value='"+new Integer(reportpassage)+"' and av.active=true and (av.actionname_id=2 or av.actionname_id=5) and av.action_id=an.action_id) ");
        }
        if(startdate != null && !startdate.equals("")) {
            if(!where) { str.append("where "); where = true; } else str.append("and ");
            // Both dates are bound placeholders, in the order line, start, end, which
            // makeFlaskReport repeats when it binds.
            str.append("actiondate >= to_timestamp(?,'YYYY-MM-DD') ");
        }
        if(enddate != null && !enddate.equals("")) {
            if(!where) { str.append("where "); where = true; } else str.append("and ");
            str.append("actiondate <= to_timestamp(?,'YYYY-MM-DD') ");
        }
        
        // This action-id query appears three times inside the flask report query, which is why
        // makeFlaskReport binds each filter three times.
        makeFlaskReport("select action_id from CCT_Action "+str+" order by cell_id desc");
    }
    
    // Shows the filter form together with a flask report, by default over the last three days.
    public String basicreport() {
    
        setType(0L);
        
        compileReport(3);
        compileReportStr();
	return SUCCESS;
    }

    // Filter form for the cell report page with a three-day default range; the report data is
    // loaded by other actions.
    public String cellreport() {
    
    	structureService.lastVisited(getServletPath(),getResearch().getDivision_id(),getUser().getUser_id());
    	
	setType(0L);
	
    compileReport(3);
    
	return SUCCESS;
    }
    
    // Filter form for the calendar page with a three-day default range; the entries come from
    // cellFullCalendar.
    public String cellcalendar() {
    
    	structureService.lastVisited(getServletPath(),getResearch().getDivision_id(),getUser().getUser_id());
    	
	setType(0L);
	
    compileReport(3);
    
	return SUCCESS;
    }
    
	// Feeds a calendar for the range sent as start and end. It gives one "completed" entry per
	// matching procedure and one "notification" entry per notification due inside the range.
	// Errors are printed and their text is put in message.
	public String cellFullCalendar() {
	
        calendar = new ArrayList<>();
	
        try
	        {
                StringBuilder str = new StringBuilder();
                
                // Procedure type and user filters are concatenated as numbers; only the line
                // pattern and the two dates are bound, in the order used with stt below.
                if(reportaction > 0)  str.append("and a.actiontype_id="+reportaction+" ");
                if(reportuser > 0)    str.append("and a.user_id="+reportuser+" ");
                if(reportline != null && !reportline.equals("")) str.append(" and c.cellline like ? ");
                if(reportpassage != null && !reportpassage.equals("")) 
                    str.append("and a.cell_id in (select an.cell_id from CCT_ActionValue av, CCT_Action an where av.value='"+new Integer(reportpassage)+"' and av.active=true and (av.actionname_id=2 or av.actionname_id=5) and av.action_id=an.action_id) ");
                
                // start and end are seconds since the epoch, and multiplying by 1000 gives the
                // milliseconds Date expects; 86400 becomes one day after the epoch.
                startdate = Util.setSimpleDateFormat(new Date(start*1000));
                enddate = Util.setSimpleDateFormat(new Date(end*1000));
                
                str.append("and a.actiondate >= to_timestamp(?,'YYYY-MM-DD') ");
                str.append("and a.actiondate <= to_timestamp(?,'YYYY-MM-DD') ");
            
                PreparedStatement statement = ((HibernateEntityManager) structureService.getEntityManager()).getSession().connection().prepareStatement(
                    "select c.cell_id as cell_id,c.cellline_id as cellline_id,c.name as name,to_char(actiondate,'YYYY-MM-DD') as start,at.actiontype_id as actiontype_id,at.name as type from CCT_Cell c,CCT_Action a,CCT_ActionType at where c.division_id="+getResearchId()+" and a.cell_id=c.cell_id and at.actiontype_id=a.actiontype_id "+str.toString()+
                    "order by a.actiondate ");

                
                // stt counts placeholders from 1. When the line filter is present it takes 1 and
                // pushes the dates to 2 and 3; otherwise the dates are 1 and 2.
                int stt = 1;
                if(reportline != null && !reportline.equals("")) statement.setString(stt++,"%"+reportline+"%");
                
                statement.setString(stt++,startdate);
                statement.setString(stt++,enddate);

                ResultSet rs = statement.executeQuery();
                
                if(rs != null) {
            
                    while(rs.next())
                    {
                        Calendar tmp = new Calendar();

                        tmp.setId(rs.getString("cell_id"));
                        tmp.setTitle(rs.getString("name")+" "+rs.getString("type"));
                        tmp.setStart(rs.getString("start"));

                        // Used for celline ID
                        tmp.setActiontype_id(rs.getLong("cellline_id"));

                        // The class name lets the calendar style procedure entries and
                        // notification entries differently.
                        tmp.setClassName("completed");
                        calendar.add(tmp);
                    }
                    rs.close();
                    statement.close();

                }
                
                // Add notification to calendar
                
                notifications = listNotifications(
                    listNotificationsSelect()+
                    "nt.actiondate < now() and "+
                    "nt.actiondate > '"+startdate+"' and "+
                    "nt.actiondate < '"+enddate+"' and "+
                    listNotificationsWhere()+
                    " order by nt.notification_id");

                // Notification entries reuse the cell id and put the line id in actiontype_id, as
                // procedure entries do. Notifications with no linked cell carry 0 from the
                // coalesce.
                for (Notification notification : notifications) {
                
                    Calendar tmp = new Calendar();
                    
                    tmp.setId(notification.getCell_id().toString());
                    tmp.setTitle(notification.getName());
                    tmp.setStart(notification.getDateTime());
                    
                    // Used for celline ID
                    tmp.setActiontype_id(notification.getCellline_id());
                    
                    tmp.setClassName("notification");
                    calendar.add(tmp);
                }
                
	        }
	    catch (Exception e) {e.printStackTrace(); message = e.getMessage();} 

	    return SUCCESS;
	}
	
	// Filter form for the Gantt page with a 30-day default range; the bars come from
	// cellGattChart.
	public String cellganttchart() {
	
	structureService.lastVisited(getServletPath(),getResearch().getDivision_id(),getUser().getUser_id());

	setType(0L);
	
    compileReport(30);
    
	return SUCCESS;
    }
	
	
    // Adds one Gantt row for a relation. The row is labelled with the cell name and described by
    // the flask count. It has a single bar from the procedure time to to, whose tooltip holds
    // type, date, line, name, and source and result flask counts. The data object packs
    // "cell_line" ids.
    private void addGattChartCellRelation(CellRelation relation,int flasks,Long to,String color) {
        
        GattChart gattChart = new GattChart();
        gattChart.setName(relation.getName());
        // A count of 0 gives a single space as the description instead of "0".
        gattChart.setDesc(flasks>0?""+flasks:" ");
        gattChart.setValues(new ArrayList<GattValues>());
        
        GattValues gattValues = new GattValues();
        gattValues.setFrom(relation.getActiondate());
        
        gattValues.setTo(to);
        
        gattValues.setLabel(relation.getType());
        
        gattValues.setDesc(relation.getType()+"<br/>"+
                relation.getDate()+"<br/>"+
                relation.getCellline()+"<br/>"+
                relation.getName()+"<br/>"+
                (relation.getUflask()==null?"":"Source flasks "+relation.getUflask().size()+"<br/>")+
                (relation.getFlask()==null?"":"Resulting flasks "+relation.getFlask().size()+""));
                
        gattValues.setCustomClass(color);
        
        gattValues.setDataObj(relation.getCell_id()+"_"+relation.getCellline_id());
        
        gattChart.getValues().add(gattValues);
        
        gattchart.add(gattChart);
    }
        
    // Maps each flask name made in cellGattChart's rows to whether a later row used it.
    // gattChartCellRelation reads it, so the row loop must fill it before the tree walk. Nothing
    // clears it, so it lasts as long as the action instance.
    private Map<String,Mapping> flaskUsage = new HashMap<>();
    // Set by cellReportExport for the export view.
    public Long research_id;
    // Generic request id whose meaning depends on the action: a procedure name in getnote, a flask
    // in flaskHistory, a procedure in flasks, a module in manageLines.
    public Long id;
    
    // Walks the procedure tree depth first. A node with children gets a red bar up to now if any
    // of its result flasks are unused, then one green bar per child, then recurses into each
    // child. A leaf gets a single bar.
    private void gattChartCellRelation(CellRelation relation) {
        
        if(relation.getChildren() != null) // If this element has children 
        {
            relation.setAvailable(new ArrayList<String>());
            
            for (String flask : relation.getFlask()) {
                Mapping mapping = flaskUsage.get(flask);
                // A result flask missing from flaskUsage is printed and skipped, so it counts
                // neither as used nor as available.
                if(mapping == null) { System.out.println("CellRelation error4: "+flask); continue; }
                if(!mapping.isUsed())   relation.getAvailable().add(flask);
            }
            
            // Example: result flasks {A,B,C}, with A and B used by children, leave available [C]
            // and give one red bar with count 1 running to now.
            if(relation.getAvailable().size() > 0) // If there are any flasks which are not used
            {
                Long to = new Date().getTime();
                
                addGattChartCellRelation(relation,relation.getAvailable().size(),to,"ganttRed");
            }
            
            // Create chart 
            
            for (CellRelation child : relation.getChildren()) {
                       
                // Each green bar ends when the child procedure took place and shows how many
                // flasks the child used; a child with no used-flask set is printed and shows 0.
                Long to = child.getActiondate();
                int flasks = 0;
                
                if(child.getUflask() == null) System.out.println("CellRelation error1: "+relation.getCell_id()); 
                else 
                    flasks=child.getUflask().size();
                
                addGattChartCellRelation(relation,flasks,to,"ganttGreen");
                
                // Call recursively for nodes
                
                gattChartCellRelation(child);
            }
        } 
        else // If current element doesn't have children 
        {
            Long to = null;
            String color;
            
            // A leaf of type 1 or 2 gets a red bar running to now; any other leaf gets an orange
            // bar ending at its own time.
            if(relation.getActiontype_id() == 1L || relation.getActiontype_id() == 2L)
            {
                to = new Date().getTime();
                color = "ganttRed";
            } else 
            {
                to = relation.getActiondate();
                color = "ganttOrange";
            }
            
            int flasks = 0;
            if(relation.getFlask() != null) flasks = relation.getFlask().size();
            
            addGattChartCellRelation(relation,flasks,to,color);
        }    
    }
    
    // Builds the Gantt chart. One query returns a row per procedure and flask pairing. The loop
    // folds rows into CellRelation nodes keyed by action id and links each node under the node
    // that made a flask it used. It marks used flasks in flaskUsage, and finally walks every root.
    public String cellGattChart() {
    
	gattchart = new ArrayList<>();
        
        try {
            StringBuilder str = new StringBuilder();
                    
            if(reportaction > 0)  str.append("and a.actiontype_id="+reportaction+" ");
            if(reportuser > 0)    str.append("and a.user_id="+reportuser+" ");
            if(reportline != null && !reportline.equals("")) str.append("and c.cellline like ? ");
            if(reportpassage != null && !reportpassage.equals("")) str.append("and a.cell_id in (select an.cell_id from CCT_ActionValue av, CCT_Action an where av.value='"+new Integer(reportpassage)+"' and av.active=true and (av.actionname_id=2 or av.actionname_id=5) and av.action_id=an.action_id) ");
            // Each date condition repeats the same comparison twice, so each date fills two
            // placeholders below.
            if(startdate != null && !startdate.equals("")) str.append("and (a.actiondate >= to_timestamp(?,'YYYY-MM-DD') or a.actiondate >= to_timestamp(?,'YYYY-MM-DD')) ");
            if(enddate != null && !enddate.equals("")) str.append("and (a.actiondate <= to_timestamp(?,'YYYY-MM-DD') or a.actiondate <= to_timestamp(?,'YYYY-MM-DD')) ");

            // Execute query
            
            PreparedStatement statement = ((HibernateEntityManager)
                    structureService.getEntityManager()).getSession()
                    .connection()
                    .prepareStatement("select c.parent_id as parent,c.cell_id as cell_id,c.cellline_id as cellline_id,c.cellline as cellline,c.name as name,at.actiontype_id as actiontype_id,at.name as type,"+
                    "to_char(actiondate,'YYYY-MM-DD HH24:MI') as actiondate,a.action_id as action_id,ufl.flask_id as uflask_id,fl.flask_id as flask_id,ufl.name as uflask,fl.name as flask "+
                    "from CCT_Cell c,CCT_Action a left join CCT_Flask ufl on ufl.used_id=a.action_id left join CCT_Flask fl on fl.action_id=a.action_id,CCT_ActionType at where c.division_id="+getResearchId()+" and a.cell_id=c.cell_id and at.actiontype_id=a.actiontype_id "+str.toString()+
                    "order by a.action_id");

            
            // Binding order follows the clause order: line pattern, then start date twice, then
            // end date twice.
            int stt = 1;
            if(reportline != null && !reportline.equals("")) statement.setString(stt++,"%"+reportline+"%");
            if(startdate != null && !startdate.equals("")) { statement.setString(stt++,startdate); statement.setString(stt++,startdate); }
            if(enddate != null && !enddate.equals("")) { statement.setString(stt++,enddate); statement.setString(stt++,enddate); }
    
            ResultSet rs = statement.executeQuery();
            
            if(rs != null) {

                // flaskAction maps each made flask id to its node so a later row that uses that
                // flask can find its parent. Rows are ordered by action id, so the link forms only
                // when the producing action has a lower id than the one using its flask.
                Map<Long,CellRelation>      flaskAction = new HashMap<>();
                Map<Long,CellRelation>            relation = new HashMap<>();

                while(rs.next())
                {
                    // Get Action ID
                    Long action_id = rs.getLong("action_id");

                    // Get Cell Action
                    CellRelation cellRelation = relation.get(action_id);
                    // Only the first row of an action builds its node; later rows of the same
                    // action only add flask names.
                    if(cellRelation == null) {
                        
                        cellRelation = new CellRelation();
                        cellRelation.setAction_id(action_id);
                        cellRelation.setCell_id(rs.getLong("cell_id"));
                        cellRelation.setCellline_id(rs.getLong("cellline_id"));
                        cellRelation.setCellline(rs.getString("cellline"));
                        cellRelation.setName(rs.getString("name"));
                        cellRelation.setActiontype_id(rs.getLong("actiontype_id"));
                        cellRelation.setType(rs.getString("type"));
                        String actiondate = rs.getString("actiondate");
                        cellRelation.setDate(actiondate);
                        // The formatted date text is parsed back with Constants.DATETIME_FORMAT
                        // into milliseconds. A mismatch throws ParseException, and the catch below
                        // prints it and sets message.
                        cellRelation.setActiondate((new SimpleDateFormat(Constants.DATETIME_FORMAT)).parse(actiondate).getTime());

                        // Connect current cell to it's previous CellRelation
                        
                        Long uflask_id = rs.getLong("uflask_id");
                        // getLong returns 0 for SQL NULL, so 0 means this row's action used no
                        // flask.
                        if(uflask_id != 0) {
                            CellRelation tmp = flaskAction.get(uflask_id);
                            if(tmp == null) System.out.println("CellRelation error2: "+uflask_id);
                            else {
                                if(tmp.getChildren() == null) tmp.setChildren(new ArrayList<CellRelation>());
                                tmp.getChildren().add(cellRelation);
                            }
                        }
                        
                        // END Get Cell Action

                            // Add current cell to list
                            relation.put(action_id,cellRelation);
                    }
                    
                    // Loop on flasks
                    
                    String uflask = rs.getString("uflask"); // Get flask from old action
                    if(uflask != null) {
                        // The two left joins multiply rows, so 2 used and 3 result flasks give 6
                        // rows; names go into sets so each is counted once.
                        if(cellRelation.getUflask() == null) cellRelation.setUflask(new HashSet<String>());
                        cellRelation.getUflask().add(uflask);
                        
                        // A used flask not yet in flaskUsage is printed and stays unmarked, which
                        // leaves it counted as available.
                        Mapping used = flaskUsage.get(uflask);
                        if(used == null) System.out.println("CellRelation error3: "+uflask);
                        else used.setUsed(true);
                    }
                    
                    String flask = rs.getString("flask"); // Get flask from new action
                    if(flask != null) {
                        if(cellRelation.getFlask() == null) cellRelation.setFlask(new HashSet<String>());
                        cellRelation.getFlask().add(flask);

                        // Create reference mapper for the flasks
                        
                        Mapping current = flaskUsage.get(flask);
                        if(current == null) {
                            current = new Mapping();
                            current.setUsed(false);    // By default it's not used
                            flaskUsage.put(flask, current);
                        }
                        
                    }
                    
                    // Rows that made no flask store the node under key 0, since getLong gives 0
                    // for NULL; that entry only ever holds the last such node.
                    flaskAction.put(rs.getLong("flask_id"),cellRelation);
                }
                rs.close();
                statement.close();

                
                // Roots are nodes that used no flask. relation is a HashMap, so the rows of
                // separate roots come out in no set order.
                for (Map.Entry<Long, CellRelation> entry : relation.entrySet()) {

                    CellRelation cellRelation = entry.getValue();

                    // Process only first element 
                    if(cellRelation.getUflask() == null) gattChartCellRelation(cellRelation);

                }
                
            }
        }
        catch (Exception e) {e.printStackTrace();message = e.getMessage();}
         

	    return SUCCESS;
	}
    
	// Exposes the current research id to the export view.
	public String cellReportExport() {
		
	    research_id = getResearchId();
		
	    return SUCCESS;	    
	}
    
    // Builds line-chart data of flask counts per cell line per day. Each graph row is one date,
    // with x set to the date and v<n> set to that day's count for the line at index n. ykeys,
    // labels and colours list the lines in matching order.
    public String cellStatistics() {
    	
    	gridRows = new GridRows();
    	
	    StringBuilder str = new StringBuilder();
	    
	    // Type and user filters are concatenated as numbers, and the line pattern and dates are
	    // bound in the order line, start, end.
	    if(reportaction > 0)  str.append("and a.actiontype_id="+reportaction+" ");
	    if(reportuser > 0)    str.append("and a.user_id="+reportuser+" ");
	    if(reportline != null && !reportline.equals("")) str.append(" and c.cellline like ? ");
            if(reportpassage != null && !reportpassage.equals("")) str.append("and a.cell_id in (select an.cell_id from CCT_ActionValue av, CCT_Action an where av.value='"+new Integer(reportpassage)+"' and av.active=true and (av.actionname_id=2 or av.actionname_id=5) and av.action_id=an.action_id) ");
	    if(startdate != null && !startdate.equals("")) str.append("and a.actiondate >= to_timestamp(?,'YYYY-MM-DD') ");
	    if(enddate != null && !enddate.equals("")) str.append("and a.actiondate <= to_timestamp(?,'YYYY-MM-DD') ");
	    
	    try {
	    
	        // Execute query
                
	        PreparedStatement statement = ((HibernateEntityManager) 
                        structureService.getEntityManager()).getSession()
                        .connection()
                        .prepareStatement(
                                "select c.cellline,count(fl.name) as flasks,to_char(a.actiondate,'YYYY-MM-DD') as actiondate from CCT_Cell c,CCT_Action a,CCT_Flask fl where c.division_id="+getResearchId()+" and a.cell_id=c.cell_id and fl.action_id=a.action_id "+str+"group by c.cellline,to_char(a.actiondate,'YYYY-MM-DD')");
	            
                int stt = 1;
                if(reportline != null   && !reportline.equals(""))      statement.setString(stt++,"%"+reportline+"%");
                if(startdate != null    && !startdate.equals(""))       statement.setString(stt++,startdate);
                if(enddate != null      && !enddate.equals(""))         statement.setString(stt++,enddate);
	    
        	    ResultSet rs = statement.executeQuery();

        	    Map<String, Map<String, Long>> points = new HashMap<>();
        	    Map<String, Integer> mapping = new HashMap<>();
        	    
        	    int position = 0;

        	    if(rs != null)  
        	    {
        		    while(rs.next()) 
        		    {
        		    	String cellline = rs.getString("cellline");
        		    	Long flasks = rs.getLong("flasks");
        		    	String actiondate = rs.getString("actiondate");
        
        		    	// Each new line gets the next index in the order it is first seen, so
        		    	// lines A, B, A give A→0 and B→1.
        		    	if(mapping.get(cellline) == null)   mapping.put(cellline,position++);
        
        				Map<String,Long> x = points.get(actiondate);
        				if(x == null) { x = new HashMap<>(); points.put(actiondate,x);}
        				
        				x.put(cellline, flasks);
        		    }
        		    rs.close();
        		    statement.close();
        	    }                

    		    List<String> ykeys = new ArrayList<>();
    		    gridRows.setYkeys(ykeys);
    		    
    		    List<String> labels = new ArrayList<>();
    		    gridRows.setLabels(labels);
    		    
    		    List<String> lineColors = new ArrayList<>();
    		    gridRows.setLineColors(lineColors);
    		    
    		    List<TableRow> rows = new ArrayList<>();
    		    
    		    // points is a HashMap, so the dates are not sorted here.
    		    for(Map.Entry<String, Map<String, Long>> top :points.entrySet()) {
			    	
    		    	TableRow r = new TableRow();
	    			List<Select> nv = new ArrayList<>();
    		    	r.setRow(nv);
    		    	rows.add(r);
    		    	
    		    	nv.add(new Select("x",top.getKey()));
    		    	
    		    	Map<String,Long> x = top.getValue();

    		    	for (Map.Entry<String,Long> entry : x.entrySet()) {
    					
    					// A line with no flasks on a date has no v entry in that date's row.
    					nv.add(new Select("v"+mapping.get(entry.getKey()),entry.getValue()));
    				}
    		    }

    		    gridRows.setGraph(rows);
    		    
    		    for (Map.Entry<String, Integer> entry : mapping.entrySet())
    			{
    		    	labels.add(entry.getKey());
    		    	ykeys.add("v"+entry.getValue());
    		    	// Colours cycle through Constants.GraphsColors by index modulo its length, so
    		    	// lines beyond the palette reuse earlier colours.
    		    	lineColors.add(Constants.GraphsColors[entry.getValue()%Constants.GraphsColors.length]);
    			}
        	}
	    catch (Exception e) {e.printStackTrace();} 

	    return SUCCESS;    	
    }
    
    // Incubator
    
    public String incubatorlayout() {	
        return SUCCESS;
    }
    
    // Lists the menus of module id by position; without an id, menus stays null.
    public String manageLines() {	
    	
    	if(id == null) return SUCCESS;
    	
    	menus = trackingService.get("Menu", "module_id", id, "order by position");
    	
        return SUCCESS;
    }
    
    // Lists the last 40 distinct cells of the current user in this division for a quick pick list,
    // with the line id in id1. It fills cellType, so a later getCellType call returns this list
    // instead of building the grouped type list.
    public String lastpassages() {
    	
    	cellType = new ArrayList<>();
    	ResultSet rs = trackingService.query("select distinct cellline_id,cell_id,cellname from V_Cell where division_id="+getResearch().getDivision_id()+" and user_id="+getUser().getUser_id()+" order by cell_id desc limit 40");
            
            if(rs!=null) {
                try {
                    while(rs.next()) 
                    {
                        NameValue nameValue = new NameValue();
                        nameValue.setId( rs.getLong("cell_id") );
                        nameValue.setId1( rs.getLong("cellline_id") );
                        nameValue.setName( rs.getString("cellname") );
                        cellType.add(nameValue);
                    }
                    rs.getStatement().close();
	        }
	    catch (Exception e) {e.printStackTrace(); message = e.getMessage();} 
            }

    	return SUCCESS;
    }
    
    // Makes the chosen line and cell current, the state split and process fall back on through
    // getCell().
    public String setpassage() {
    	
    	setSample(cellline_id);
    	setCell(cell_id);
        
    	return SUCCESS;
    }
      
    // Default style filter for containerHistory when the request omits it.
    public Long style_id = 0L;
    // Default action filter for containerHistory when the request omits it.
    public Long action_id = 4L;
    // Field definitions shown on the forms: the editable ones for thaw and split, and every active
    // one for process.
    public List<ProcedureName> actionNames;
    // Read-only field id mapped to "*" when the field has a note and to "" otherwise.
    public Map<Long,String>  actionNotes;
    public ProcedureType actionButton;
    public List<Module> modules;
    public List<Menu> menus;
    // Parent structure of the cell line, set by process.
    public Long type_id = 0L;
    public Long cell_id;
    public Long cellline_id;
    public List<Long> passages;
    // A value of 1 makes addThaw build a shipping removal; null or any other value does not.
    public Long removevial;
    public String cellline;
    public String cellname;
    public String presetname;
    public String thawdate;
    // Passage as text. split fills it with the next passage, addThaw and addSplit pass it on, and
    // getReport filters on it.
    public String passage;

    // Flask count as text: split fills it with the unused count, and the add actions pass the
    // submitted value on.
    public String flasks;
    public String ratio;
    public String result;
    
    public String barcode;
    public List<String> containers;
    
    // Kept as text so a blank field can be turned into null before it is parsed as a Long.
    public String alert_id;
    // Start of the report range, bound to to_timestamp with 'YYYY-MM-DD'; compileReport fills a
    // default, and cellFullCalendar replaces it from start.
    public String startdate;
    public String enddate;
    
    public String reportline;
    public String reportpassage;

    public List<Search> reportactions;
    // Procedure type filter for the reports; 0 means all types.
    public Long     reportaction = 0L;
    
    public List<Search> reportusers;
    // User filter for the reports; it is null until compileReport or the request sets it, and 0 or
    // less means all users.
    public Long     reportuser;

    public Map<Long,List<String>> nameValuesGrouped;   // All values for grid and ID 
    
    public String note;


    public List<Flask> sourceFlasks;
    // Ids of the flasks a split or process used, passed on to the service.
    public List<Long> used;



    
    public List<History> history;
    
    public List<Search> search;
    
    public List<Notification> notifications;
    
    public List<Calendar> calendar;
    
    public List<GattChart> gattchart;
    // Calendar range sent by the client, in seconds since the epoch.
    public Long start,end;
    
    
    // Cached by getCellType and also filled by lastpassages; whichever runs first decides what the
    // view sees.
    private List<NameValue> cellType;
    
    // Picks a palette entry by id modulo the palette length, so id 7 with 5 colours gives entry 2.
    private String background(Long index) {
    	return Constants.Background[index.intValue() % Constants.Background.length];
    }
    
    // Builds, on first call, the procedure type groups from V_Action (name ids above 5), each
    // holding its names coloured by type. Rows are ordered by type, so a new group starts when the
    // type id changes.
    public List<NameValue> getCellType() {
    	
		if(cellType == null) {
				cellType = new ArrayList<>();
	    		ResultSet rs = trackingService.query("select * from V_Action where name_id>5 order by type_id,name_id");
		            
	    		if(rs!=null) 
	    		{
			    		try {
				            Long        stype_id = 0L;
				            NameValue type = new NameValue();
				            while(rs.next()) 
				            {
				            	// The local type_id hides the field of the same name; only the row
				            	// value is used here.
				            	Long type_id = rs.getLong("type_id");
				            	if( !type_id.equals( stype_id ) ) 
				            	{
					                type = new NameValue();
					                type.setId( type_id );
					                type.setName( rs.getString("typename") );
					                type.setNv(new ArrayList<NameValue>());
					                cellType.add(type);
					                stype_id=type_id;
				            	}
				            	NameValue nameValue = new NameValue();
				                nameValue.setId( rs.getLong("name_id") );
				                nameValue.setName( rs.getString("name") );
				                nameValue.setBackground(background(type_id));
				                type.getNv().add(nameValue);
				            }
				            rs.getStatement().close();
			    		}
			    	catch (Exception e) {e.printStackTrace(); message = e.getMessage();} 
	    		}
		}
		return cellType;
    }
    
    // Turns rows ordered by line, cell, action and field into a tree. A new line, cell and action
    // node is added whenever any of the three ids changes, and each row adds one value node under
    // the current action. So two actions of one cell give two line entries, each with one cell and
    // one action.
    private List<NameValue> pivot(List<NameValue> list,String query) {
        ResultSet rs = trackingService.query(query);
        
        if(rs != null) {
            try {
                    Long scellline_id = 0L;
                    Long scell_id = 0L;
                    Long saction_id = 0L;
                    
                    NameValue line = new NameValue();
                    NameValue cell = new NameValue();
                    NameValue type = new NameValue();
                    String thawDate = "";
                    String passage = "";
                    
                    while(rs.next()) 
                    {
                        Long cellline_id = rs.getLong("cellline_id");
                        Long cell_id = rs.getLong("cell_id");
                        Long actiontype_id = rs.getLong("actiontype_id");
                        Long action_id = rs.getLong("action_id");

                        if( !cellline_id.equals( scellline_id ) || !cell_id.equals( scell_id ) || !action_id.equals( saction_id ) ) 
                        {
                            line = new NameValue();
                            line.setId( cellline_id );
                            line.setName( rs.getString("celllinename") );
                            line.setNv(new ArrayList<NameValue>());
                            list.add(line);
                            scellline_id=cellline_id;

                            cell = new NameValue();
                            cell.setId( cell_id );

                            cell.setParent_id( rs.getLong("parent_id") );
                            cell.setName( rs.getString("cellname") );
                            cell.setNv(new ArrayList<NameValue>());
                            line.getNv().add(cell);
                            scell_id=cell_id;

                            // saction_id is cleared and then set to the new action id a few lines
                            // later, so it ends up holding the new action.
                            saction_id=0L;     

                            type = new NameValue();
                            type.setId( actiontype_id );
                            type.setId1( action_id );
                            type.setName( rs.getString("actionname") );
                            type.setDate(rs.getString("actiondate"));
                            String actiontime = rs.getString("actiontime");
                            String[] time = actiontime.split(":");
                            type.setTime(time[0]+":"+time[1]);
                            type.setUser(rs.getString("screenname"));

                            type.setBackground( background(actiontype_id) );
                            type.setNv(new ArrayList<NameValue>());
                            cell.getNv().add(type);
                            saction_id=action_id;
                        }

                        String value = rs.getString("value");

                        NameValue nameValue = new NameValue();
                        Long actionname_id = rs.getLong("actionname_id");
                        nameValue.setId( actionname_id );
                        nameValue.setName( value );

                        // Fields 1 and 4 set the thaw date and fields 2 and 5 the passage. These
                        // are not reset per action, so an action without them shows the last
                        // values seen in earlier rows.
                        if( actionname_id == 1L || actionname_id == 4L ) thawDate=value;
                        if( actionname_id == 2L || actionname_id == 5L ) passage=value;
                        type.setThawDate(thawDate);
                        type.setPassage(passage);

                        nameValue.setBackground( background(actiontype_id) );
                        type.getNv().add(nameValue);
                    }
                    rs.getStatement().close();
                }
                catch (Exception e) {e.printStackTrace(); message = e.getMessage();} 
            }
        return list;
    }
    
    private List<NameValue> cellInfo = null;

    // Pivots every V_Cell row of cell_id on first call. The line name is the line's active column
    // value with the lowest style above 15.
    public List<NameValue> getCellInfo() {
    	
        if(cellInfo == null) 
        {    	
            cellInfo = new ArrayList<>();
            
            pivot(cellInfo,"select * ,("+
                      " select cv.value "+
                      " from USE_ActionLog al,USE_ColumnValue cv"+
                      " where al.actiontype_id=4 and al.active=true and al.structure_id=cv.columnvalue_id and al.parent_id=cellline_id and cv.columnstyle_id=("+
                            " select MIN(cv1.columnstyle_id)"+
                            " from USE_ActionLog al1,USE_ColumnValue cv1 "+
                            " where al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and al1.parent_id=al.parent_id and cv1.columnstyle_id>15 "+
                      " )) as celllinename from V_Cell where cell_id="+cell_id+" order by action_id,actionname_id");

        }
        
        return cellInfo;
    }

    private Map<Long, NameInfo>  action_name_map = null;

    // Maps every procedure name id to a NameInfo holding its name on first call. The TreeMap
    // orders it by id, not by the position the query sorts on.
    public Map<Long, NameInfo> getAction_name_map() {
        
        if(action_name_map == null) 
        {
            action_name_map = new TreeMap<>();
            
            List<ProcedureName> tmp = structureService.get("from ProcedureName order by position");

            for (ProcedureName actionName : tmp) {
                NameInfo nameInfo = new NameInfo();
                nameInfo.setName( actionName.getName() );
                action_name_map.put(actionName.getActionname_id(), nameInfo);
            }
        }
        return action_name_map;
    }    
    
    // Joins V_Cell rows to flasks in three ways relative to the action-id query: actions that made
    // flasks later used by a listed action, listed actions with the flasks they made, and actions
    // that used flasks made by a listed action. The report therefore shows listed actions with
    // their direct producers and consumers; the line name is the value of column style 16.
    private String getFlaskReportQuery(String ids) {
        
        return "select cl.*,fl.flask_id,fl.action_id as flask_action_id,fl.name as flaskname,fl.used_id as flask_used_id,vv.value as celllinename from V_Cell cl, CCT_Flask fl,V_Value vv where cl.division_id="+getResearch().getDivision_id()+" and "+
                "cl.cellline_id=vv.parent_id and vv.columnstyle_id=16 and "+
                "(((cl.action_id=fl.action_id) and fl.used_id in ("+ids+")) or "+
                "((cl.action_id=fl.action_id) and fl.action_id in ("+ids+")) or "+
                "((cl.action_id=fl.used_id) and fl.action_id in ("+ids+"))) "+
            "order by cl.cellline_id,cl.cell_id,cl.action_id,cl.actionname_id,fl.flask_id";
        
    }
    
    // Every action in the report by id; it is not cleared between makeFlaskReport runs.
    public Map<Long, ActionInfo> action_map = new TreeMap<>();
    // Producing action id mapped to the flasks it made.
    public Map<Long, List<FlaskInfo>> flask_action_map = new TreeMap<>();
    // Using action id mapped to the flasks it used; unused flasks gather under 0.
    public Map<Long, List<FlaskInfo>> flask_used_map = new TreeMap<>();
    // Producing action id mapped to the set of action ids that used its flasks, with 0 for a flask
    // not yet used.
    public Map<Long, Set<Long>> action_used = new TreeMap<>();
    // Grid info per action of type 3, loaded once per action id.
    public Map<Long, List<GridInfo>> frozen_map = new TreeMap<>();
        
    public List<LineInfo> flaskReport;
    
    // Fills flaskReport as a line → cell → action → value tree from the flask report query,
    // together with the flask indexes above. Each value row repeats once per flask, so every level
    // is keyed by id and added once. Errors are printed and their text is put in message.
    public void makeFlaskReport(String actionIds) {
        
        flaskReport = new ArrayList<>();
        
        Map<Long, LineInfo> line_map = new TreeMap<>();
        Map<Long, CellInfo> cell_map = new TreeMap<>();
        Map<Long, ValueInfo> value_map = new TreeMap<>();
        Map<Long, FlaskInfo> flask_map = new TreeMap<>();

        try 
        {
            PreparedStatement statement = ((HibernateEntityManager) structureService.getEntityManager()).getSession().connection().prepareStatement(getFlaskReportQuery(actionIds));

            // The action id subquery is embedded three times, so its parameters are bound three times
            int stt = 1;
            for (int i = 0; i < 3; i++) {

                if(reportline != null && !reportline.equals("")) statement.setString(stt++,"%"+reportline+"%");
                if(startdate != null && !startdate.equals("")) statement.setString(stt++,startdate);
                if(enddate != null && !enddate.equals("")) statement.setString(stt++,enddate);
            }

            ResultSet rs = statement.executeQuery();
            if(rs != null) {
                while(rs.next()) 
                {
                    LineInfo    lineInfo = null;
                    CellInfo    cellInfo = null;
                    ActionInfo  actionInfo = null;

                    Long cellline_id = rs.getLong("cellline_id");
                    String celllinename = rs.getString("celllinename");

                    lineInfo = line_map.get(cellline_id);
                    if(lineInfo==null) {
                        lineInfo = new LineInfo();
                        lineInfo.setId(cellline_id);
                        lineInfo.setName(celllinename);
                        lineInfo.setCellInfo(new ArrayList<CellInfo>());
                        flaskReport.add(lineInfo);
                        line_map.put(cellline_id, lineInfo);
                    }
                    
                    // Lines, cells and actions are added in query order (line, cell, action,
                    // field, flask), so the tree keeps that order.
                    Long cell_id = rs.getLong("cell_id");
                    
                    // Cell Name
                    
                    String cellname = rs.getString("cellname");

                    cellInfo = cell_map.get(cell_id);
                    if(cellInfo==null) {
                        cellInfo = new CellInfo();
                        cellInfo.setId(cell_id);
                        cellInfo.setName(cellname);
                        cellInfo.setActionInfo(new ArrayList<ActionInfo>());
                        lineInfo.getCellInfo().add(cellInfo);
                        cell_map.put(cell_id, cellInfo);
                    }

                    // Actions
                    
                    Long action_id = rs.getLong("action_id");
                    // Each action records its cell's name so it can be shown apart from the tree.
                    String actionname = rs.getString("actionname");
                    Long actiontype_id = rs.getLong("actiontype_id");
                    String actiondate = rs.getString("actiondate");
                    String actiontime = rs.getString("actiontime");
                    String screenname = rs.getString("screenname");

                    actionInfo = action_map.get(action_id);
                    if(actionInfo==null) {
                        actionInfo = new ActionInfo();
                        actionInfo.setId(action_id);
                        actionInfo.setName(actionname);
                        actionInfo.setType_id(actiontype_id);
                        actionInfo.setDate(actiondate);
                        actionInfo.setTime(actiontime);
                        actionInfo.setUser(screenname);
                        actionInfo.setCellname(cellInfo.getName());
                        actionInfo.setValueInfo(new ArrayList<ValueInfo>());
                        cellInfo.getActionInfo().add(actionInfo);
                        action_map.put(action_id, actionInfo);
                    }
                    
                    // For an action of type 3, grid info is loaded once from active action log
                    // rows of type 35 and the value of column style 16.
                    if( actiontype_id == 3L ) {
                    	
                    	List<GridInfo> gridInfo = frozen_map.get(action_id);
                    	if(gridInfo==null) {

                    		gridInfo = new ArrayList<>();
                    		structureService.gridInfo(
                    				"select al.structure_id,vv.value from USE_ActionLog al,V_Value vv where al.parent_id="+action_id+
                    				" and al.actiontype_id=35 and al.active=true and al.structure_id=vv.parent_id and vv.columnstyle_id=16", gridInfo);
                    		
                    		frozen_map.put(action_id, gridInfo);
                    	}
                    }
                    
                    // Values
                    
                    Long actionname_id = rs.getLong("actionname_id");
                    // Values are keyed by actionvalue_id, since the same value comes back once per
                    // flask row.
                    Long actionvalue_id = rs.getLong("actionvalue_id");
                    String value = rs.getString("value");

                    if(value_map.get(actionvalue_id)==null) {
                            ValueInfo valueInfo = new ValueInfo();
                            valueInfo.setId(actionvalue_id);
                            valueInfo.setName_id(actionname_id);
                            valueInfo.setValue(value);
                            actionInfo.getValueInfo().add(valueInfo);
                            value_map.put(actionvalue_id, valueInfo);
                    }
                    
                    // Flasks
                    
                    Long flask_id = rs.getLong("flask_id");
                    // getLong gives 0 for a NULL used_id, so unused flasks gather under key 0 in
                    // flask_used_map and action_used.
                    Long flask_action_id = rs.getLong("flask_action_id");
                    String name = rs.getString("flaskname");
                    Long used_id = rs.getLong("flask_used_id");
                    
                    if(flask_map.get(flask_id)==null) {
                        
                        FlaskInfo flaskInfo = new FlaskInfo();
                        flaskInfo.setId(flask_id);
                        flaskInfo.setName(name);
                        flaskInfo.setAction_id(flask_action_id);
                        flaskInfo.setUsed_id(used_id);
                        
                        flask_map.put(flask_id, flaskInfo);
                        
                        // Add new flask to the flask_action mapping
                        
                        List<FlaskInfo> tmp = flask_action_map.get(flask_action_id);
                        if(tmp == null) {
                            tmp = new ArrayList<>();
                            flask_action_map.put(flask_action_id, tmp);
                        }
                        tmp.add(flaskInfo);
                        
                        // Add flask to the flask_used mapping
                        
                        tmp = flask_used_map.get(used_id);
                        if(tmp == null) {
                            tmp = new ArrayList<>();
                            flask_used_map.put(used_id, tmp);
                        }
                        tmp.add(flaskInfo);
                        
                        // Create relation between two actions
                        
                        Set<Long> rel = action_used.get(flask_action_id);
                        if(rel == null) {
                            rel = new TreeSet<>();
                            action_used.put(flask_action_id, rel);
                        } 
                        
                        rel.add(used_id);
                    }
                }
                rs.close();
                statement.close();
            }
        }
        catch (Exception e) {e.printStackTrace(); message = e.getMessage();} 
    }

    
    public List<NameValue> report;
    
    // Builds the cell overview for the division on first call. It takes active V_Cell rows with
    // the line name from the active column style at pos_y 1, optionally narrowed by line, thaw
    // date and passage, and pivots them into line → cell → action nodes.
    public List<NameValue> getReport() {
        if(report == null) {
            report = new ArrayList<>();
            
            StringBuilder str = new StringBuilder("select cv.value as celllinename,cl.* from V_Cell cl,");
            
            str.append("USE_ActionLog al,USE_ColumnValue cv,USE_ColumnStyle cs where cl.division_id="+getResearch().getDivision_id()+" and cl.active=true and ");
            str.append("cl.cellline_id=al.parent_id and ");
            str.append("al.actiontype_id=4 and al.active=true and ");
            str.append("al.structure_id=cv.columnvalue_id and cv.columnstyle_id=cs.columnstyle_id and ");
            str.append("cs.active=true and cs.pos_y=1 ");
            
            if(cellline_id != null)
            {
                str.append(" and cl.cellline_id=");
                str.append(cellline_id);
            }
            
            // The thaw date must match cl.actiondate exactly as text; no range is applied.
            if(thawdate != null && !thawdate.equals(""))
            {
                str.append(" and cl.actiondate='");
                // Single quotes are doubled so the value stays inside the SQL string literal, so
                // a'b becomes a''b.
                str.append(thawdate.replace("'", "''"));
                str.append("'");
            }
            
            if(passage != null && !passage.equals(""))
            {
                // The passage filter keeps cells with any procedure whose field 2 or 5 holds that
                // exact value.
                str.append(" and cl.cell_id in ( select ac.cell_id from CCT_Action ac,CCT_ActionValue av where ac.action_id=av.action_id and (av.actionname_id=2 or av.actionname_id=5) and av.value='");
                str.append(passage.replace("'", "''"));
                str.append("')");
            }

            str.append(" order by cl.cellline_id,cl.cell_id,cl.action_id,cl.actionname_id");
            pivot(report,str.toString());
        }
        return report;
    }
    

    
    
    
    public GridRows gridRows;
    
    public List<GridInfo> infoList;
    
    
    
    // Injected through the setter below; most actions read from it.
    private TrackingInterface trackingService;
    // Injected through the setter below; used for structure queries, lastVisited and addThaw.
    private StructureInterface structureService;

    // Active procedure types by position; the query runs again on each call.
    public List<ProcedureType> getProcedures(){
        return structureService.get("from ProcedureType where active=true order by position");
    }

    public TrackingInterface getTrackingService() {
        return trackingService;
    }

    public void setTrackingService(TrackingInterface trackingService) {
        this.trackingService = trackingService;
    }

    public StructureInterface getStructureService() {
        return structureService;
    }

    public void setStructureService(StructureInterface structureService) {
        this.structureService = structureService;
    }


}
