/*
 * Serves chemical experiments, chemicals, samples, measurements and curve data to grid and chart
 * views. Each public method reads input from the public fields at the bottom of the class, queries
 * through structureService, fills one output field (gridRows, row_id, measurements, curve, chart
 * or uploadInfo), and returns SUCCESS. A user's current experiment in a research division is kept
 * as a ChemicalProperty row. setChemicalExperiment writes that row, and the user grid, grants,
 * sample counts, curve views and measurement views read it back. Edits and revokes on an
 * experiment first pass granted, which counts the user's active grant rows.
 */
package com.talnoro.chemical.action;

import au.com.bytecode.opencsv.CSVReader;

import com.talnoro.base.Base;
import com.talnoro.base.Util;
import com.talnoro.chemical.mapping.Plot;
import com.talnoro.chemical.model.ChemicalExperiment;
import com.talnoro.chemical.model.ChemicalExperimentUser;
import com.talnoro.chemical.model.SelectedChemicalMeasurement;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.model.meta.Note;
import com.opensymphony.xwork2.Action;

import edu.scripps.fl.curves.Curve;
import edu.scripps.fl.curves.CurveFit;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Action that is configured through its public fields, with one method per request kind; every
 * public method returns SUCCESS, and errors surface only through printed stack traces, the
 * inherited message field or uploadInfo.
 */
public class Chemicals extends Base implements Action {
	
	public String execute() {
		return SUCCESS;
	}
	
	/**
	 * id must be a numeric string, or Long.valueOf throws a NumberFormatException that this method
	 * does not catch; the division comes from getResearchId.
	 */
	public String addChemicals() {
		structureService.addChemicals(getResearchId(), Long.valueOf(id), getUser());
		return SUCCESS;
	}

	/**
	 * Passes group_id unchanged and the parsed id to the service along with the acting user.
	 */
	public String addChemicalSamples() {
		structureService.addChemicalSamples(group_id, Long.valueOf(id), getUser());
		return SUCCESS;
	}

	/**
	 * Lists experiments in the current division that have no action_off_id and on which the
	 * current user holds a grant row with no action_off_id; the query has no paging, so every
	 * matching row is returned.
	 */
	public String allExperiments() {
		gridRows = new GridRows();
		List<GridInfo> chemicals = new ArrayList<GridInfo>();
		// The default sort is by id, and any sidx not matched below falls back to it; the field's
		// own default "item_id" matches nothing here, so it sorts by id.
		String str = "ex.chemicalexperiment_id";
		if(sidx.equals("name")) 
			str = "ex.name";			
		else if(sidx.equals("description")) 
			str = "ex.description";			
		else if(sidx.equals("screenname")) 
			str = "screenname";			
		else if(sidx.equals("actiondate")) 
			str = "actiondate,actiontime";			

		// distinct keeps one row per experiment, user and action combination; sidx is mapped to a
		// fixed expression above and not placed into the SQL directly.
		ResultSet rs = structureService.query("select distinct ex.chemicalexperiment_id,ex.name,ex.description, ac.actiondate as actiondate, ac.actiondate as actiontime, us.screenname as screenname from USE_ChemicalExperiment ex,USE_ChemicalExperimentUser eu, USE_Action ac, USE_User us where ex.division_id="+getResearchId()+" and ex.action_off_id is null and " +
				"ex.chemicalexperiment_id=eu.chemicalexperiment_id and eu.user_id="+getUser().getUser_id()+" and eu.action_off_id is null and " +
				"ex.action_id=ac.action_id and ac.user_id=us.user_id " +
				"order by "+str+" "+Util.formatOrderDir(sord));		
		GridInfo gridInfo;
		// With no result set, gridRows stays a fresh GridRows whose page, total and rows are never
		// set.
		if(rs == null) 
			return SUCCESS;
		try {
	        while(rs.next()) {	        	
	    	    gridInfo = new GridInfo();
	        	gridInfo.setId(rs.getLong("chemicalexperiment_id"));
				gridInfo.setCell(new ArrayList<String>());
	        	gridInfo.getCell().add(rs.getString("chemicalexperiment_id"));
	        	gridInfo.getCell().add(rs.getString("name"));
	        	gridInfo.getCell().add(rs.getString("description"));
	        	// The fourth column is filled with the constant "0" rather than a queried value.
	        	gridInfo.getCell().add("0");
	        	gridInfo.getCell().add(rs.getString("screenname"));
	        	gridInfo.getCell().add(rs.getString("actiondate")+" "+rs.getString("actiontime"));
				chemicals.add(gridInfo);	        			        
	        }
		}
		catch(Exception e) {
			// A failure part way through is only printed, so the rows read before it are still
			// returned.
			e.printStackTrace();
		}
		// records counts the fetched rows, and total uses integer division plus one: 25 records
		// with 10 rows gives 25/10+1 = 3, and rows must not be zero.
		long records = chemicals.size();		
		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(chemicals);
		gridRows.setRecords(records);
		return SUCCESS;		
	}
	
	/**
	 * oper chooses the operation: "add" creates an experiment in the current division, while
	 * "edit" and "del" act only when granted confirms the user's access; any exception's message
	 * goes to the inherited message field.
	 */
	public String editChemicalExperiment() {		
		try {
			if(oper.equals("add")) {				
					ChemicalExperiment chemicalExperiment = new ChemicalExperiment();
					chemicalExperiment.setName(name);
					chemicalExperiment.setDescription(description);
					chemicalExperiment.setDivision_id(getResearchId());
					// row_id carries the value the service returns for the new experiment back to
					// the client.
					row_id = structureService.editChemicalExperiment(chemicalExperiment, getUser());						
			} else if(oper.equals("edit") && granted(Long.valueOf(id))) {
					ChemicalExperiment chemicalExperiment = structureService.getEntityManager().find(ChemicalExperiment.class, Long.valueOf(id));
					chemicalExperiment.setName(name);
					chemicalExperiment.setDescription(description);
					structureService.editChemicalExperiment(chemicalExperiment);				
			} else if(oper.equals("del") && granted(Long.valueOf(id))) {
					ChemicalExperiment chemicalExperiment = structureService.getEntityManager().find(ChemicalExperiment.class, Long.valueOf(id));
					// Passes the acting user to the service together with the loaded experiment.
					structureService.suppressChemicalExperiment(chemicalExperiment, getUser());								
			}
		} catch(Exception e) {
			message = e.getMessage();
		}
		return SUCCESS;
	}
	
	/**
	 * Stores the chosen experiment as the user's current one only when the user holds a grant on
	 * it.
	 */
	public String setChemicalExperiment() {
		if(granted(Long.valueOf(id)))
			structureService.setChemicalProperty(getResearchId(), Long.valueOf(id), getUser());
		// Runs even when access was refused, so the returned user grid then belongs to the
		// experiment that was already current.
		chemicalExperimentUsers();
		return SUCCESS;
	}

	/** Whether the user holds an active grant on the experiment, in the current site, as the experiments list shows it. */
	private boolean granted(Long chemicalexperiment_id) {
		// The JPQL count returns a Long, which is cast and compared with zero; the division and
		// user come from the session context, not from the caller.
		return (Long)structureService.getEntityManager().createQuery("select count(*) from ChemicalExperiment ex, ChemicalExperimentUser eu where ex.chemicalexperiment_id=:experiment and ex.division_id=:division and ex.action_off_id is null and " +
				"eu.chemicalexperiment_id=ex.chemicalexperiment_id and eu.user_id=:user and eu.action_off_id is null")
				.setParameter("experiment", chemicalexperiment_id).setParameter("division", getResearchId()).setParameter("user", getUser().getUser_id()).getSingleResult() > 0;
	}

	/**
	 * Reads the user's current experiment id for a division from ChemicalProperty; what it yields
	 * when no row exists depends on structureService.find.
	 */
	private Long getChemicalExperiment(Long division_id, Long user_id) {
		return structureService.find("select chemicalexperiment_id from ChemicalProperty where division_id="+division_id+" and user_id="+user_id);				
	}

	/**
	 * Public no-argument form that returns the current experiment id to the client through row_id.
	 */
	public String getChemicalExperiment() {
		row_id = getChemicalExperiment(getResearchId(), getUser().getUser_id());
		return SUCCESS;
	}

	/**
	 * Lists the active grant rows on the user's current experiment, reached through
	 * ChemicalProperty; us1 is the granted user and us2 is the user who recorded the grant action.
	 */
	public String chemicalExperimentUsers() {
		gridRows = new GridRows();
		List<GridInfo> chemicals = new ArrayList<GridInfo>();
		String str = "eu.chemicalexperimentuser_id";
		if(sidx.equals("name")) 
			str = "name";			
		else if(sidx.equals("email")) 
			str = "us1.email";			
		else if(sidx.equals("phone")) 
			str = "us1.phone";			
		else if(sidx.equals("screenname")) 
			str = "screenname";			
		else if(sidx.equals("actiondate")) 
			str = "actiondate,actiontime";			

		ResultSet rs = structureService.query("select eu.chemicalexperimentuser_id,us1.screenname as name,us1.email as email,us1.phone as phone, ac.actiondate as actiondate, ac.actiondate as actiontime, us2.screenname as screenname from USE_ChemicalProperty cp, USE_ChemicalExperimentUser eu, USE_User us1, USE_Action ac, USE_User us2 where cp.division_id="+getResearchId()+" and cp.user_id="+getUser().getUser_id()+" and " +
				"cp.chemicalexperiment_id=eu.chemicalexperiment_id and eu.action_off_id is null and eu.user_id=us1.user_id and eu.action_id=ac.action_id and ac.user_id=us2.user_id "+			
				"order by "+str+" "+Util.formatOrderDir(sord));
		GridInfo gridInfo;
		if(rs == null) 
			return SUCCESS;
		try {
	        while(rs.next()) {	        	
	    	    gridInfo = new GridInfo();
	        	gridInfo.setId(rs.getLong("chemicalexperimentuser_id"));
				gridInfo.setCell(new ArrayList<String>());
	        	gridInfo.getCell().add(rs.getString("chemicalexperimentuser_id"));
	        	gridInfo.getCell().add(rs.getString("name"));
	        	// A missing email or phone becomes an empty string, so those two cells never hold
	        	// null.
	        	String email = rs.getString("email");
	        	if (email == null)
	        		email = "";
	        	gridInfo.getCell().add(email);
	        	String phone = rs.getString("phone");
	        	if (phone == null)
	        		phone = "";
	        	gridInfo.getCell().add(phone);
	        	gridInfo.getCell().add(rs.getString("screenname"));
	        	gridInfo.getCell().add(rs.getString("actiondate")+" "+rs.getString("actiontime"));
				chemicals.add(gridInfo);	        			        
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		long records = chemicals.size();		
		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(chemicals);
		gridRows.setRecords(records);
		return SUCCESS;		
	}

	public String grantChemicalExperimentUsers() {
		// Uses the same ChemicalProperty lookup as getChemicalExperiment to find the experiment
		// that the users list is granted to.
		Long experiment_id = structureService.find("select chemicalexperiment_id from ChemicalProperty where division_id="+getResearchId()+" and user_id="+getUser().getUser_id()); 		
		structureService.grantChemicalExperimentUsers(experiment_id, users, getUser());
		return SUCCESS;
	}

	public String revokeChemicalExperimentUser() {
		// If no grant row has this id, find yields null and the next line throws a
		// NullPointerException that is not caught here.
		ChemicalExperimentUser chemicalExperimentUser = structureService.getEntityManager().find(ChemicalExperimentUser.class, Long.valueOf(id));
		// Access is checked against the experiment that the grant row belongs to, not against an
		// id sent by the client.
		if(granted(chemicalExperimentUser.getChemicalexperiment_id()))
			structureService.revokeChemicalExperimentUser(chemicalExperimentUser, getUser());
		return SUCCESS;
	}

	/**
	 * Returns one page of all chemicals, paged in SQL with limit and offset; total is the number
	 * of samples per chemical.
	 */
	public String allChemicals() {
		gridRows = new GridRows();
		List<GridInfo> chemicals = new ArrayList<GridInfo>();
		// For page 3 with 10 rows, from is (3-1)*10 = 20, so the SQL skips 20 rows and returns the
		// next 10.
		long from = (page-1)*rows;
		ResultSet rs = structureService.query("select cl.*, (select count(*) from USE_ChemicalSample cs where cs.chemical_id=cl.chemical_id) as total"+ 
				"  from USE_Chemical cl order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord)+" limit "+rows+" offset "+from);
		GridInfo gridInfo;
		if(rs == null) 
			return SUCCESS;
		try {
	        while(rs.next()) {	        	
	    	    gridInfo = new GridInfo();
	        	gridInfo.setId(rs.getLong("chemical_id"));
				gridInfo.setCell(new ArrayList<String>());
	        	gridInfo.getCell().add(rs.getString("chemical_id"));
	        	gridInfo.getCell().add(rs.getString("item"));
	        	gridInfo.getCell().add(rs.getString("item_id"));
	        	gridInfo.getCell().add(rs.getString("total"));
	        	chemicals.add(gridInfo);	        			        
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Unlike the unpaged grids, records is the whole table count, so the page total reflects
		// every chemical rather than just the fetched page.
		long records = structureService.getValue("select count(*) from USE_Chemical").longValue();		
		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(chemicals);
		gridRows.setRecords(records);
		return SUCCESS;		
	}
	
	/**
	 * Same grid as allChemicals, but it pages with row_number() over the requested order instead
	 * of limit and offset.
	 */
	public String allChemicalsMSSQL() {
		gridRows = new GridRows();
		List<GridInfo> chemicals = new ArrayList<GridInfo>();
		// row_number starts at 1, so page 3 with 10 rows gives from = 21 and to = 30.
		long from = (page-1)*rows+1;
		// "between" is inclusive, so the last row of the page is from+rows-1
		long to = from+rows-1;
		
		ResultSet rs = structureService.query("select * from (select cl.*, (select count(*) from USE_ChemicalSample cs where cs.chemical_id=cl.chemical_id) as total, row_number() over (order by  "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord)+") as rownumber"+ 
				" from USE_Chemical cl) as tmp where rownumber between "+from+" and "+to);
		
		GridInfo gridInfo;
		if(rs == null) 
			return SUCCESS;
		try {
	        while(rs.next()) {	        	
	    	    gridInfo = new GridInfo();
	        	gridInfo.setId(rs.getLong("chemical_id"));
				gridInfo.setCell(new ArrayList<String>());
	        	gridInfo.getCell().add(rs.getString("chemical_id"));
	        	gridInfo.getCell().add(rs.getString("item"));
	        	gridInfo.getCell().add(rs.getString("item_id"));
	        	gridInfo.getCell().add(rs.getString("total"));
	        	chemicals.add(gridInfo);	        			        
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		long records = structureService.getValue("select count(*) from USE_Chemical").longValue();		
		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(chemicals);
		gridRows.setRecords(records);
		return SUCCESS;		
	}
	
	/**
	 * Lists every sample of chemical group_id without paging; total counts the measurements
	 * attached to each sample.
	 */
	public String chemicalSamples() {
		gridRows = new GridRows();
		List<GridInfo> chemicals = new ArrayList<GridInfo>();
		String str = "";
		// Any non-null byExperiment, whatever its value, limits the measurement count to the
		// user's current experiment.
		if(byExperiment != null)
			str = "and experiment_id="+getChemicalExperiment(getResearchId(), getUser().getUser_id());

		ResultSet rs = structureService.query("select cs.*, (select count(*) from USE_Measurement mt where mt.parent_id=cs.chemicalsample_id "+str+") as total "+		
				" from USE_ChemicalSample cs where chemical_id="+group_id+" order by "+Util.formatOrder(sidx)+" "+Util.formatOrderDir(sord));
		GridInfo gridInfo;
		if(rs == null) 
			return SUCCESS;
		try {
	        while(rs.next()) {	        	
	    	    gridInfo = new GridInfo();
	        	gridInfo.setId(rs.getLong("chemicalsample_id"));
				gridInfo.setCell(new ArrayList<String>());
	        	gridInfo.getCell().add(rs.getString("chemicalsample_id"));
	        	gridInfo.getCell().add(rs.getString("item"));
	        	gridInfo.getCell().add(rs.getString("item_id"));
	        	gridInfo.getCell().add(rs.getString("chemical_id"));
	        	gridInfo.getCell().add(rs.getString("total"));
	        	chemicals.add(gridInfo);	        			        
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		long records = chemicals.size();		
		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(chemicals);
		gridRows.setRecords(records);
		return SUCCESS;		
	}

	/**
	 * Lists measurements with ptype 1 whose parent is sample group_id, joined to their note by
	 * action_id; total is the number of curve points for each measurement.
	 */
	public String chemicalMeasurements() {
		gridRows = new GridRows();
		List<GridInfo> chemicals = new ArrayList<GridInfo>();
		String str = "mt.measurement_id";
		if(sidx.equals("name")) 
			str = "nt.name";			
		else if(sidx.equals("comment")) 
			str = "nt.comment";			

		ResultSet rs = structureService.query("select mt.measurement_id,mt.experiment_id,nt.name,nt.comment, (select count(*) from USE_Curve cu where cu.measurement_id=mt.measurement_id) as total, ac.actiondate as actiondate, ac.actiondate as actiontime, us.screenname from USE_Measurement mt, USE_Note nt, USE_Action ac, USE_User us where mt.parent_id="+group_id+" and mt.ptype=1 and mt.action_id=nt.action_id and " +
				"mt.action_id=ac.action_id and ac.user_id=us.user_id " +
				"order by "+str+" "+Util.formatOrderDir(sord));
		GridInfo gridInfo;
		if(rs == null) 
			return SUCCESS;
		try {
	        while(rs.next()) {	        	
	    	    gridInfo = new GridInfo();
	        	gridInfo.setId(rs.getLong("measurement_id"));
				gridInfo.setCell(new ArrayList<String>());
	        	gridInfo.getCell().add(rs.getString("measurement_id"));
	        	gridInfo.getCell().add(rs.getString("experiment_id"));
	        	gridInfo.getCell().add(rs.getString("name"));
	        	gridInfo.getCell().add(rs.getString("comment"));
	        	gridInfo.getCell().add(rs.getString("total"));
	        	gridInfo.getCell().add(rs.getString("screenname"));
	        	gridInfo.getCell().add(rs.getString("actiondate")+" "+rs.getString("actiontime"));
				chemicals.add(gridInfo);	        			        
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		long records = chemicals.size();		
		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(chemicals);
		gridRows.setRecords(records);
		return SUCCESS;		
	}
	
	/**
	 * Loads the raw points of measurement id into Plot objects for the client.
	 */
	public String chemicalResults() {
		measurements = new ArrayList<Plot>();
		ResultSet rs = structureService.query("select * from USE_Curve where measurement_id="+Long.valueOf(id));		
		if(rs == null) 
			return SUCCESS;
		try {
	        while(rs.next()) {
	        	Plot plot = new Plot();
	        	// stripTrailingZeros trims the scale, so a stored 1.500 is sent as 1.5; a null
	        	// column throws, and the catch below ends the loop with the points read so far.
	        	plot.setY(rs.getBigDecimal("y").stripTrailingZeros());
	        	plot.setX(rs.getBigDecimal("x").stripTrailingZeros());
	        	measurements.add(plot);
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;		
	}
	
	/**
	 * Returns the value of the first active column value, ordered by pos_y, that is linked through
	 * an active log entry of type 4 to the measurement and has a style id above 16; it returns ""
	 * when there is no row or on any error, including a null result set.
	 */
	private String curveDescription(String id) {			
		ResultSet rs = structureService.query("select cv.value as value from USE_ActionLog al4,USE_ColumnValue cv,USE_ColumnStyle cs where al4.parent_id="+Long.valueOf(id)+" and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv.columnvalue_id and cv.columnstyle_id>16 and cv.columnstyle_id=cs.columnstyle_id and cs.active=true "+
				"order by cs.pos_y");

		try {
	        if(!rs.next()) 
	        	return "";
			return rs.getString("value");			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return "";		
	}
		
	public String chemicalCurves() {
		curve = new ArrayList<Curve>();
		// id holds comma-separated measurement ids, so "5,7" produces two curves; split drops
		// trailing empty entries, but any entry that is not a plain number throws outside the try.
		String[] ids = id.split(",");
		
		for(String id : ids) {
			ResultSet rs = structureService.query("select * from USE_Curve where measurement_id="+Long.valueOf(id));		
			// A null result set ends the whole request, returning only the curves built up to that
			// point.
			if(rs == null) 
				return SUCCESS;
			try {
				Curve tmp = new Curve();
				// Each curve is named from curveDescription, which runs its own query for the same
				// measurement.
				tmp.setName(curveDescription(id));
	    	    while(rs.next()) {
					// Points are passed with y before x, in the order Curve.add takes them here.
					tmp.add(rs.getDouble("y"), rs.getDouble("x"));
				}
	    	    // The fit is run before the curve is stored; an exception in one measurement drops
	    	    // only that curve, and the loop moves on to the next id.
	    	    CurveFit.fit(tmp);
	    	    curve.add(tmp);	        	
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return SUCCESS;		
	}
	
	/**
	 * Builds one fitted curve for each measurement_id row returned by query; unlike chemicalCurves
	 * it sets no names, and a null result set or any exception stops the rest of the list.
	 */
	private void curves(String query) {
		curve = new ArrayList<Curve>();
		try {
			ResultSet rss = structureService.query(query);		
			if(rss == null) 
				return;
			while(rss.next()) {
				Long measurement_id = rss.getLong("measurement_id");
				ResultSet rs = structureService.query("select * from USE_Curve where measurement_id="+measurement_id);		
				if(rs == null) 
					return;
				Curve tmp = new Curve();
	    	    while(rs.next()) {
					tmp.add(rs.getDouble("y"), rs.getDouble("x"));
				}
	    	    CurveFit.fit(tmp);
	    	    curve.add(tmp);	        	
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Curves for the measurements of the current experiment that this user has marked in
	 * USE_SCMeasurement for the current division.
	 */
	public String selectedCurves() {
		Long experiment_id = getChemicalExperiment(getResearchId(), getUser().getUser_id());
		curves("select me.measurement_id from USE_Measurement me,USE_SCMeasurement scm where me.experiment_id="+experiment_id+" and me.measurement_id=scm.measurement_id and "+
				"scm.division_id="+getResearchId()+" and scm.user_id="+getUser().getUser_id());
		return SUCCESS;		
	}

	/**
	 * Curves for every measurement of the user's current experiment, selected or not.
	 */
	public String experimentCurves() {
		Long experiment_id = getChemicalExperiment(getResearchId(), getUser().getUser_id());
		curves("select me.measurement_id from USE_Measurement me where me.experiment_id="+experiment_id);
		return SUCCESS;		
	}
	
	/**
	 * Draws measurement id as a spline chart; chart is assigned before the query, so a null result
	 * set still returns an empty chart.
	 */
	public String splineCurve() {		
		XYSeries dataSeries = new XYSeries("S1");		
		XYSeriesCollection xyDataset = new XYSeriesCollection ();
		ValueAxis xAxis = new NumberAxis ("intervals");
		ValueAxis yAxis = new NumberAxis ("counts");
		// The argument 100 sets how many interpolated points the renderer draws between each pair
		// of data points.
		XYSplineRenderer renderer = new XYSplineRenderer(100);
		XYPlot plot = new XYPlot(xyDataset, xAxis, yAxis, renderer);
		chart = new JFreeChart ("QC histogram for taskid", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		chart.setBackgroundPaint (Color.white);
		ResultSet rs = structureService.query("select * from USE_Curve where measurement_id="+Long.valueOf(id));		
		if(rs == null) 
			return SUCCESS;
		try {
	        while(rs.next()) {
	    		dataSeries.add(rs.getDouble("x"), rs.getDouble("y"));
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
		}	  					
		// The series is added only after it is filled; XYSeries sorts added points by x by
		// default, so the spline follows x order.
		xyDataset.addSeries(dataSeries); 		
		return SUCCESS;		
	}
	
	/**
	 * Reads the uploaded file as tab-separated values and hands it to the service; nothing happens
	 * without both a file and a sample id, and experiment must be numeric.
	 */
	public String uploadCSMeasurements() {
		if(upload == null || id == null)
			return SUCCESS;
		uploadInfo = new UploadInfo();
		uploadInfo.setName(uploadFileName);
		uploadInfo.setType(uploadContentType);
		uploadInfo.setSize(upload.length());
		Note note = new Note();
		note.setName(name);
		note.setComment(comment);		
        CSVReader reader = null;
		try {
            reader = new CSVReader(new FileReader(upload), '\t');
            structureService.uploadMeasurements(getResearchId(), Long.valueOf(experiment), Long.valueOf(id), uploadInfo, note, reader, getUser());
         } catch(RuntimeException e) {
        	 // Only when the code is still empty is the exception message stored, so a code the
        	 // service has already set is kept; a non-numeric experiment or id also ends here.
        	 if(uploadInfo.getCode().equals(""))
        		 uploadInfo.setCode(e.getMessage());
         } catch(Exception e) {
        	 // Checked exceptions, such as the file failing to open, are reported as "Incorrect
        	 // file format".
        	 uploadInfo.setCode("Incorrect file format");
         } finally {
           try {
             // If FileReader failed, reader is still null, this call throws, and the code ends up
             // as "Can not save output file".
             reader.close();
           }catch(Exception e) {
        	   uploadInfo.setCode("Can not save output file");
           }
         }		
		return SUCCESS;
	}
	
	/**
	 * Shared grid builder for the two measurement views; query must select the columns read below
	 * and must not end with its own order by, because one is appended here.
	 */
	private void measurements(String query) {
		gridRows = new GridRows();
		List<GridInfo> chemicals = new ArrayList<GridInfo>();
		String str = "mt.measurement_id";
		if(sidx.equals("name")) 
			str = "nt.name";			
		else if(sidx.equals("comment")) 
			str = "nt.comment";			
		else if(sidx.equals("screenname")) 
			str = "us.screenname";			
		else if(sidx.equals("actiondate")) 
			str = "actiondate";			

		ResultSet rs = structureService.query(query+
				" order by "+str+" "+Util.formatOrderDir(sord));		
		GridInfo gridInfo;
		if(rs == null) 
			return;
		try {
	        while(rs.next()) {	        	
	    	    gridInfo = new GridInfo();
	        	gridInfo.setId(rs.getLong("measurement_id"));
				gridInfo.setCell(new ArrayList<String>());
	        	gridInfo.getCell().add(rs.getString("measurement_id"));
	        	gridInfo.getCell().add(rs.getString("experiment_id"));
	        	gridInfo.getCell().add(rs.getString("item"));
	        	gridInfo.getCell().add(rs.getString("name"));
	        	gridInfo.getCell().add(rs.getString("comment"));
	        	gridInfo.getCell().add(rs.getString("total"));
	        	gridInfo.getCell().add(rs.getString("screenname"));
	        	gridInfo.getCell().add(rs.getString("actiondate")+" "+rs.getString("actiontime"));
				chemicals.add(gridInfo);	        			        
	        }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// records is the number of rows fetched, so total follows the same 25/10+1 = 3 rule as the
		// other unpaged grids.
		long records = chemicals.size();		
		gridRows.setPage(page);
		gridRows.setTotal(records/rows+1);
		gridRows.setRows(chemicals);
		gridRows.setRecords(records);
	}
	
	/**
	 * Limits the current experiment's measurements to those the user has marked in this division,
	 * by means of the USE_SCMeasurement subquery.
	 */
	public String selectedMeasurements() {
		Long experiment_id = getChemicalExperiment(getResearchId(), getUser().getUser_id());
		measurements("select mt.measurement_id,mt.experiment_id,cs.item,nt.name,nt.comment, (select count(*) from USE_Curve cu where cu.measurement_id=mt.measurement_id) as total, ac.actiondate as actiondate, ac.actiondate as actiontime, us.screenname from USE_Measurement mt, USE_ChemicalSample cs, USE_Note nt, USE_Action ac, USE_User us where mt.experiment_id="+experiment_id+" and "+
				"mt.measurement_id in (select measurement_id from USE_SCMeasurement where division_id="+getResearchId()+" and user_id="+getUser().getUser_id()+") and "+
				"mt.ptype=1 and mt.parent_id=cs.chemicalsample_id and "+
				"mt.action_id=nt.action_id and "+
				"mt.action_id=ac.action_id and ac.user_id=us.user_id");
		return SUCCESS;		
	}

	/**
	 * Same columns and joins as selectedMeasurements, without the selection filter.
	 */
	public String experimentMeasurements() {
		Long experiment_id = getChemicalExperiment(getResearchId(), getUser().getUser_id());
		measurements("select mt.measurement_id,mt.experiment_id,cs.item,nt.name,nt.comment, (select count(*) from USE_Curve cu where cu.measurement_id=mt.measurement_id) as total, ac.actiondate as actiondate, ac.actiondate as actiontime, us.screenname from USE_Measurement mt, USE_ChemicalSample cs, USE_Note nt, USE_Action ac, USE_User us where mt.experiment_id="+experiment_id+" and "+
				"mt.ptype=1 and mt.parent_id=cs.chemicalsample_id and "+
				"mt.action_id=nt.action_id and "+
				"mt.action_id=ac.action_id and ac.user_id=us.user_id");
		return SUCCESS;		
	}
	
	/**
	 * Adds a selection row only when none exists for this measurement, division and user, so
	 * repeated calls do not duplicate it; a null id does nothing.
	 */
	public String selectChemicalMeasurement() {
		if(id != null) {
			if(structureService.getCountI("select count(*) from USE_SCMeasurement where measurement_id="+Long.valueOf(id)+" and division_id="+getResearchId()+" and user_id="+getUser().getUser_id()).intValue() == 0) {
				SelectedChemicalMeasurement measurement = new SelectedChemicalMeasurement();
				measurement.setMeasurement_id(Long.valueOf(id));
				measurement.setDivision_id(getResearchId());
				measurement.setUser_id(getUser().getUser_id());
				structureService.selectChemicalMeasurement(measurement);
			}
		}

		return SUCCESS;		
	}
	
	/**
	 * Provided through the setter below and used by every action method; it must be set before any
	 * request is handled.
	 */
	private StructureInterface structureService;
	
	public StructureInterface getStructureService() {
		return structureService;
	}

	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}
	
	/**
	 * Stays 0 unless an add or getChemicalExperiment assigns it.
	 */
	public Long row_id = 0L;
	public String experiment;
	public String byExperiment;
	public String id;
	public Long group_id;
	public GridRows gridRows;
	public String oper;
	public List<Long> users;
	/**
	 * rows and page are unboxed in the paging arithmetic, so the grid methods need both to be set.
	 */
	public Long rows;
	public Long page;	
	/**
	 * Grids that map sidx themselves fall back to their own id column for this default;
	 * allChemicals and chemicalSamples pass it to Util.formatOrder.
	 */
	public String sidx = "item_id";
	public String sord = "asc";
	public File upload;
	public String uploadContentType;
	public String uploadFileName;
	public UploadInfo uploadInfo;
	/**
	 * Empty defaults mean an add or upload without these inputs stores empty strings rather than
	 * null.
	 */
	public String name = "";
	public String description = "";
	public String comment = "";
	/**
	 * Output fields: measurements is filled by chemicalResults, curve by the curve methods, and
	 * chart by splineCurve.
	 */
	public List<Plot> measurements;
	public List<Curve> curve;
	public JFreeChart chart;
}
