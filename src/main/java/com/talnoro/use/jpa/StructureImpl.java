/*
 * Keeps a generic record model in the database. Structure rows are tables or records, ColumnStyle
 * rows define columns, and ColumnValue rows hold values. ActionLog rows tie them together with a
 * structure_id, a parent_id, a type and an active flag, so a record's value for a column is the
 * ColumnValue reached through an active type-4 link from that record. Mutators are built from a
 * few private helpers: newStructure creates the row, addValue and updateValue attach values,
 * actionLog adds typed links, and the inactivate helpers or native updates switch links off. Reads
 * mostly run raw SQL on the JDBC connection behind the Hibernate session and return open
 * ResultSets that the caller closes, or null after printing the error. Containers form a tree
 * through type-5 links, vial locations hang off plates through type-8 links, and sample placement,
 * barcodes, shipments, access checks and ownership transfer all build on those links.
 */
package com.talnoro.use.jpa;

import com.talnoro.jqGrid.GridInfo;
import com.talnoro.pts.model.User;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Prefix;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.model.Action;
import com.talnoro.use.model.ActionLog;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.StructureGroup;
import com.talnoro.use.model.meta.ColumnStyle;
import com.talnoro.use.model.meta.ColumnStyleDefaults;
import com.talnoro.use.model.meta.ColumnValue;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import org.apache.commons.lang3.StringEscapeUtils;
import org.hibernate.ejb.HibernateEntityManager;
import org.springframework.transaction.annotation.Transactional;
import au.com.bytecode.opencsv.CSVReader;
import com.talnoro.fwa.model.Reason;
import com.talnoro.pts.model.UserCategoryDivision;
import com.talnoro.pts.model.history.HUser;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.model.Division;
import com.talnoro.use.model.Favorite;
import com.talnoro.use.model.history.HDivision;
import com.talnoro.cellculture.model.ProcedureName;
import com.talnoro.cellculture.model.ProcedureType;
import com.talnoro.pts.model.UserVisited;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.container.Initialize;
import com.talnoro.use.mapping.container.Style;
import com.talnoro.use.model.meta.HNotification;
import com.talnoro.use.model.meta.Notification;
import java.util.Map;
import com.talnoro.base.Constants;
import com.talnoro.chemical.model.Chemical;
import com.talnoro.chemical.model.ChemicalExperiment;
import com.talnoro.chemical.model.ChemicalExperimentUser;
import com.talnoro.chemical.model.ChemicalSample;
import com.talnoro.chemical.model.Curve;
import com.talnoro.chemical.model.SelectedChemicalMeasurement;
import com.talnoro.use.mapping.container.Type;
import com.talnoro.use.model.meta.Measurement;
import com.talnoro.use.model.meta.Note;
import java.util.Random;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.use.mapping.container.ImportBarcode;
import java.sql.Connection;
import com.talnoro.cellculture.model.Flask;
import com.talnoro.cellculture.model.Procedure;
import com.talnoro.cellculture.model.ProcedureValue;
import com.talnoro.use.model.meta.Image;
import java.util.Iterator;
import com.talnoro.base.Util;
import com.talnoro.cellculture.model.Cell;
import com.talnoro.fwa.model.AwaitingQC;
import com.talnoro.fwa.model.BatchQC;
import com.talnoro.fwa.model.HBatch;
import com.talnoro.mail.model.MailSettings;
import com.talnoro.mail.model.ReasonMail;
import com.talnoro.requests.model.BatchRequest;
import com.talnoro.requests.model.RequestStatus;
import com.talnoro.rnd.model.ProjectUserLevel;
import com.talnoro.use.model.meta.Document;
import com.talnoro.use.model.meta.NoteType;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.SimpleEmail;
import com.talnoro.cellculture.mapping.Search;
import com.talnoro.pts.model.Collection;
import com.talnoro.pts.model.UserCollection;
import com.talnoro.use.model.meta.SearchQuery;
import com.talnoro.use.model.meta.SearchValue;
import javax.persistence.PersistenceContext;

/**
 * The Implementation of the Structure Interface.
 *
 * Keeps root_id and rootName from the last containerPath call, so one instance carries state from
 * call to call, and the vial and root-location code reads it.
 *
 * Records sample, vial, batch and shipping structures, with each change logged under one Action
 * per call. Every public method is transactional, so any thrown RuntimeException undoes the whole
 * call, including rows written earlier in it.
 *
 * All writes go through one EntityManager. The public mutators run in Spring transactions, and
 * each creates one Action that tags every link it writes.
 *
 * Every write here first persists an Action for the acting user and stamps its id on the rows it
 * creates (action_id) or switches off (action_off_id). Rows are soft-deleted this way and never
 * removed, so each change can be traced to one user action.
 */
public class StructureImpl implements StructureInterface{

	//JPA Entity manager to manage the JPA persistence methods
	private EntityManager entityManager;

	/**
	 * Saves any entity, joining the caller's Spring transaction when one is open and starting one
	 * otherwise.
	 */
	@Override
	@Transactional
	public <T> void persist(T object) {
		getEntityManager().persist(object);
	}
	
	/**
	 * Runs a JPQL string exactly as written. getSingleResult throws NoResultException when nothing
	 * matches and NonUniqueResultException when several rows do, so callers such as batchSamples
	 * and reasonEmail either catch the exception or let it end the call and its transaction.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T find(String sql) {
		Query query=entityManager.createQuery(sql);
		return (T) query.getSingleResult();
	}
	
	/**
	 * Runs a JPQL string and returns every row. The element type is whatever the query selects: a
	 * select of one id column yields ids, and a bare from clause yields entities.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> get(String sql) {
		Query query=entityManager.createQuery(sql);
		return (List<T>) query.getResultList();
	}
	
	/**
	 * Runs raw SQL on the JDBC connection behind the Hibernate session, so it sees and shares the
	 * current transaction. closeOnCompletion closes the statement once the returned ResultSet is
	 * closed, which leaves closing that ResultSet to the caller. Any failure is printed and turned
	 * into null, which callers here test for before reading.
	 */
	@Override
	public ResultSet query(String sql)  {
		try {
			PreparedStatement ps = ((HibernateEntityManager)entityManager).getSession().connection().prepareStatement(sql);
			ps.closeOnCompletion();
			return ps.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Binds id as a long to the first '?' in sql before running it. Closing and error handling
	 * work as in the plain overload.
	 */
	@Override
	public ResultSet query(String sql,Long id) {
		try {
			PreparedStatement ps = ((HibernateEntityManager)entityManager).getSession().connection().prepareStatement(sql);
			ps.setLong(1, id);
			ps.closeOnCompletion();
			return ps.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Binds a string to the first '?'. updateValidationPlatform uses it to pass a platform name as
	 * a parameter, while the division id is already written into the text.
	 */
	@Override
	public ResultSet query(String sql,String id) {
		try {
			PreparedStatement ps = ((HibernateEntityManager)entityManager).getSession().connection().prepareStatement(sql);
			ps.setString(1, id);
			ps.closeOnCompletion();
			return ps.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Calls a stored procedure through JDBC escape syntax: name ContainerPathName with id 7 gives
	 * "{call ContainerPathName(?)}" with 7 bound. The first result set of the call is returned.
	 * Null comes back when the call produces no result set or fails, and closing the result set
	 * also closes the statement.
	 */
	@Override
	public ResultSet procedure(String name,Long id) {
		try {
			CallableStatement callableStatement = ((HibernateEntityManager)entityManager).getSession().connection().prepareCall("{call "+name+"(?)}");
			callableStatement.setLong(1, id);
			callableStatement.closeOnCompletion();
			callableStatement.execute();
			return callableStatement.getResultSet();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * Turns each row into one GridInfo whose cell list holds every column as a string, in column
	 * order. SQL NULL and the text NULL in any letter case both become an empty string, so a row
	 * (5, null, "null") becomes ["5", "", ""]. The ResultSet is closed here, but the statement is
	 * left to the caller.
	 */
	@Override
	public void gridInfo(PreparedStatement ps, List<GridInfo> gridInfoList) throws Exception {
		ResultSet rs = ps.executeQuery();
  		if(rs!=null)
  		{
  			ResultSetMetaData rsMetaData = rs.getMetaData();
  			int columns = rsMetaData.getColumnCount();
  			GridInfo gridInfo;
  			while(rs.next())
  			{
  				gridInfo = new GridInfo();
				gridInfo.setCell(new ArrayList<String>());
				
  				for(int i=1;i<=columns;i++){
  					String tmp = rs.getString(i);
  					if(tmp==null || tmp.equalsIgnoreCase("NULL"))
  						tmp="";
  					gridInfo.getCell().add(tmp);
  				}
  				gridInfoList.add(gridInfo);
	   		}
  			rs.close();
		}
	}
	
	/**
	 * Prepares the SQL, fills gridInfoList through the other overload, then closes the statement.
	 * Errors are only printed, so the list may keep the rows read before a failure.
	 */
	@Override
	public void gridInfo(String sql,List<GridInfo> gridInfoList){
		try {
			PreparedStatement ps = ((HibernateEntityManager)entityManager).getSession().connection().prepareStatement(sql);
			gridInfo(ps,gridInfoList);
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a single native scalar as Number, so it works whether the driver returns Integer, Long
	 * or BigInteger. chemicalProperty uses it for count(*). Null comes back on any error,
	 * including when no row is returned.
	 */
	@Override
	public Integer getCountI(String sql) {
		try {
			return ((Number) entityManager.createNativeQuery(sql).getSingleResult()).intValue();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	/**
	 * Returns the single native result only when it is a BigInteger. Any other type, no row, or a
	 * failed query all give null, because the ClassCastException is caught with every other
	 * exception. Callers use it for count(...) and id lookups and call longValue on what it
	 * returns.
	 */
	@Override
	public BigInteger getValue(String sql){
		try {
			return (BigInteger)entityManager.createNativeQuery(sql).getSingleResult();
		} catch (Exception e) {
			return null;
		} 
	}

	/**
	 * Like getValue, but accepts any numeric result and widens it to double. A SQL NULL result
	 * gives null rather than an error.
	 */
	@Override
	public Double getDoubleValue(String sql){
		try {
			Number value = (Number)entityManager.createNativeQuery(sql).getSingleResult();
			return value == null ? null : value.doubleValue();
		} catch (Exception e){
			return null;
		}
	}
	
	/**
	 * Overwrites both value and numerical in place, without writing a new ActionLog, for row_id's
	 * values in one column reached through active links of the given type. The barcode code calls
	 * it with the prefix record, column 18 and type 4 to save the counter: a prefix starting at
	 * 100 that generated three barcodes stores 103.
	 */
	private void changeNumericalValue(Long row_id,Long columnstyle_id,Long actiontype_id,Long gap){
		Query query = entityManager.createNativeQuery("update USE_ColumnValue set value=:gap, numerical=:gap where columnvalue_id in (select structure_id from USE_ActionLog where actiontype_id=:actiontype_id and active=true and parent_id=:row_id )and columnstyle_id=:columnstyle_id");
		query.setParameter("row_id", row_id);
		query.setParameter("columnstyle_id", columnstyle_id);
		query.setParameter("actiontype_id", actiontype_id);
		query.setParameter("gap", gap);
		query.executeUpdate();
	}
	
	/**
	 * Copies maxrow, maxcol and isholder from V_ContainerValues into element, and sets its id only
	 * when a row exists. With several rows the last one wins; with none, element keeps whatever it
	 * started with. Callers use maxrow and maxcol as box bounds, so both must be filled before the
	 * bound checks run.
	 */
	@Override
	public void containerValues(Element element,Long id) {
		ResultSet rs = query("select * from V_ContainerValues where id="+id);
		if(rs==null)
			return;
		try {
			while(rs.next()){
				element.setId(id);
				element.setMaxrow(rs.getLong("maxrow"));
				element.setMaxcol(rs.getLong("maxcol"));
				element.setIsholder(rs.getBoolean("isholder"));
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Generic single-column update. The table name and both column names are spliced into the SQL
	 * text, while value and id are bound. value is always bound as a string, so the target column
	 * must accept that text.
	 */
	@Override
	@Transactional
	public void update(String name,String column1,String value,String column2,Long id){
		Query query = entityManager.createNativeQuery("update "+name+" set "+column1+"=:value where "+column2+"=:id");
		query.setParameter("value", value);
		query.setParameter("id", id);
		query.executeUpdate();
	}
	
	
	/**
	 * Creates a record with no parent. Callers read getStructure_id right after this returns, so
	 * they rely on persist assigning the id at once.
	 */
	private Structure newStructure(Long division_id,Long structuretype_id,Long action_id) {
		Structure entry = new Structure();
		entry.setDivision_id(division_id);
		entry.setStructuretype_id(structuretype_id);
		entry.setAction_id(action_id);
		getEntityManager().persist(entry);
		return entry;  
	}
	
	/**
	 * Creates a record whose parent_id holds the kind of thing it is: importRow passes the
	 * template id, container passes 4, vialLocationAdd 4, setStyle 3, addType 2 and addPrefixes 5.
	 * batchSamples later compares this parent with a batch's template to check the sample type.
	 */
	private Structure newStructure(Long division_id,Long structuretype_id,Long table_id,Long action_id) {
		Structure entry = new Structure();
		entry.setDivision_id(division_id);
		entry.setStructuretype_id(structuretype_id);
		entry.setParent_id(table_id);
		entry.setAction_id(action_id);
		getEntityManager().persist(entry);
		return entry; 
	}
	
	/**
	 * Places a table in a structure group. addTable, addType and copyGroup each call it once,
	 * right after creating the table.
	 */
	private StructureGroup setStructureGroup(Structure table,Long structuregroupname_id){
		StructureGroup structureGroup = new StructureGroup(); 
		structureGroup.setStructure_id(table.getStructure_id());
		structureGroup.setStructuregroupname_id(structuregroupname_id);
		getEntityManager().persist(structureGroup);
		return structureGroup;
	}
	
	/**
	 * Writes one typed link from structure_id to parent_id under the given action. Nothing here
	 * checks that either id exists, and a null passed by a caller is stored as is.
	 */
	private void actionLog(Long structure_id,Long parent_id,Long actiontype_id,Long action_id){
		ActionLog actionLog = new ActionLog();
		actionLog.setStructure_id(structure_id);
		actionLog.setParent_id(parent_id);
		actionLog.setActiontype_id(actiontype_id);
		actionLog.setAction_id(action_id);
		getEntityManager().persist(actionLog);
	}
	
	/**
	 * Persists the column first so its generated id exists, then ties it to the table with a
	 * type-1 link. It then stores three type-3 values keyed by the column's own id: the name under
	 * columns 1 and 2, and the id as text under column 3. sampleColumns later reads the column-1
	 * value as the column name. A field_rqrd of exactly 1 marks the column required; any other
	 * number does not.
	 */
	private ColumnStyle newColumnStyle(String name,Long table_id,Long columntype_id,Long columnview_id,Long field_rqrd,Long action_id,int pos){
		ColumnStyle cs = new ColumnStyle();
		cs.setColumntype_id(columntype_id);
		cs.setColumnview_id(columnview_id);
		cs.setRequired(field_rqrd==1);
		cs.setPos_y(pos);
		getEntityManager().persist(cs);
		actionLog(cs.getColumnstyle_id(),table_id, 1l,action_id);
		addValue(cs.getColumnstyle_id(),1l,name,3l,action_id);
		addValue(cs.getColumnstyle_id(),2l,name,3l,action_id);
		addValue(cs.getColumnstyle_id(),3l,cs.getColumnstyle_id().toString(),3l,action_id);
		return cs;
	}
	
	/**
	 * Builds one value for row_id. The column's type decides how setByFormat stores the trimmed
	 * text, so the ColumnStyle must exist. The value is persisted before the link is written
	 * because the link needs the value's id. For a column definition, row_id is the ColumnStyle id
	 * itself, as in newColumnStyle.
	 */
	private ColumnValue addValue(Long row_id,Long columnstyle_id,String value,Long actiontype_id,Long action_id){
		ColumnStyle cs = getEntityManager().find(ColumnStyle.class, columnstyle_id);

		ColumnValue cv = new ColumnValue();
		cv.setColumnstyle_id(columnstyle_id);
		cv.setByFormat(cs.getColumntype_id(), value.trim());
		getEntityManager().persist(cv);
		
		actionLog(cv.getColumnvalue_id(), row_id, actiontype_id,action_id);
		return cv;
	}
	
	/**
	 * Shorthand for type 4, the link type that getValue, firstValue and the record queries read as
	 * a record's own values.
	 */
	private void addValue(Long row_id,Long columnstyle_id,String value,Long action_id){
		addValue(row_id,columnstyle_id,value,4l,action_id);
	}
	
	/**
	 * Returns the text of the record's active type-4 value in one column, or null when there is
	 * none. The query runs twice, once to test for rows and once to fetch. Two or more active
	 * values for the same column make getSingleResult throw.
	 */
	@Override
	public String getValue(Long row_id,Long columnstyle_id){
		Query query = entityManager.createNativeQuery("select cv.value from USE_ActionLog al,USE_ColumnValue cv "+
				"where al.active=true and al.actiontype_id=4 and al.structure_id=cv.columnvalue_id and al.parent_id=:row_id "+
				"and cv.columnstyle_id=:columnstyle_id");
		query.setParameter("row_id", row_id);
		query.setParameter("columnstyle_id",columnstyle_id);
		if(query.getResultList().isEmpty())
			return null;
		
		return (String)query.getSingleResult();
	}
	
	/**
	 * Switches off, rather than deletes, every active link of that type from row_id to values of
	 * the column, and stamps action_off_id. The ColumnValue rows themselves stay, so earlier
	 * values remain readable as history.
	 */
	private void inactivateValue(Long row_id,Long columnstyle_id,Long actiontype_id,Long action_id){
		Query query = entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id "+
		"where actiontype_id=:actiontype_id and active=true and parent_id=:row_id "+
		"and structure_id in (select columnvalue_id from USE_ColumnValue where columnstyle_id=:columnstyle_id)");
		query.setParameter("actiontype_id", actiontype_id);
		query.setParameter("action_id", action_id);
		query.setParameter("row_id", row_id);
		query.setParameter("columnstyle_id", columnstyle_id);
		query.executeUpdate();
	}
	
	/**
	 * Replaces a value by switching off the current links and then adding a fresh value. The order
	 * matters: if the add ran first, the update would also switch off the new link, because it
	 * matches the same record, type and column.
	 */
	private ColumnValue updateValue(Long row_id,Long columnstyle_id,String value,Long actiontype_id,Long action_id){
		inactivateValue(row_id, columnstyle_id, actiontype_id,action_id);
		return addValue(row_id,columnstyle_id,value,actiontype_id,action_id);
	}
	
	/**
	 * The same replacement with type 4, for ordinary record values.
	 */
	private ColumnValue updateValue(Long row_id,Long columnstyle_id,String value,Long action_id){
		return updateValue(row_id,columnstyle_id,value,4l,action_id);
	}
	
	// Next value of an alphanumeric counter, e.g. "A9" -> "B0", "Z" -> "AA".
	public static String nextIncrement(String s) {
		// Works from the last character. A digit or capital letter below its top value is simply
		// bumped; a 9 or Z rolls over to 0 or A, and the rest of the string is incremented
		// recursively. Traces: "AZ9" recurses to "AZ" and then to "A", giving "B", then "BA", then
		// "BA0"; "Z9" gives "AA0"; "9" alone gives "10". Any other last character returns the
		// input unchanged, so "a" stays "a" and "a9" becomes "a0". An empty string throws
		// StringIndexOutOfBoundsException.
		int i=s.length();
		char c=s.charAt(i-1);
		if(c>='0' && c<='9'){
			if(c=='9'){
				return i>1?nextIncrement(s.substring(0,i-1))+'0':"10";
			} else
				return s.substring(0,i-1)+(++c);
		} else if(c>='A' && c<='Z'){
			if(c=='Z'){
				return i>1?nextIncrement(s.substring(0,i-1))+'A':"AA";
			} else 
				return s.substring(0,i-1)+(++c);
		} else
			return s;
	}
	
	// For auto-increment columns (view 9): sets the current counter value and stores the next one as the column default.
	@SuppressWarnings("unchecked")
	private void autoIncrement(boolean first,ColumnStyle cs,String value,ColumnValue cv){
		// Only columns with view 9 take part, and an empty value leaves the column alone; both
		// checks return before anything is read or written.
		if(cs.getColumnview_id()==null || !cs.getColumnview_id().equals(9l))
			return;
		if(value==null || value.equals(""))
			return;
		
		String d=null;
		
		// Picks the number d to store. On the first record of a call it is the typed value itself,
		// and the final update then changes only a default that is already open, so no default row
		// is created on that path. On later records d is the column's open default, and an empty
		// default stops here.
		if(first){
			d=value;
		} else {
			Query query1 = entityManager.createNativeQuery("select value from USE_ColumnStyleDefaults where columnstyle_id="+cs.getColumnstyle_id()+" and action_off_id is null");
			// getResultList and then getSingleResult run the query twice. More than one open
			// default for the column makes the second call throw.
			if(!query1.getResultList().isEmpty()){
				d = (String)query1.getSingleResult();
				if(d==null || d.equals(""))
					return ;
			} else {
				// With no open default yet, the typed value is bumped once and saved as a new
				// default, and that bumped value is then used below. Typing A7 therefore gives A8
				// to the record, and the final update writes A9 as the next value.
				d=value;
				if(cs.getColumntype_id().equals(1l)){
					d = d.toUpperCase();
					d = nextIncrement(d);
				} else if(cs.getColumntype_id().equals(2l) || cs.getColumntype_id().equals(4l)){
					// Unparsable numeric text counts as 0 here, so the first saved default becomes
					// 1.
					BigDecimal i = null;
					try {
						i = new BigDecimal(d);
					} catch (Exception e) {
						i = new BigDecimal("0");
					}
					d=i.add(BigDecimal.ONE).toPlainString();
				}
				addColumnStyleDefaults(cs.getColumnstyle_id(),d,1,1l);
			}
		}
		
		// Text counters (column type 1) are upper-cased, stored into the value, and the next code
		// from nextIncrement is written to the open default: "d9" stores "D9" and leaves "E0" for
		// the next record.
		if(cs.getColumntype_id().equals(1l)){
			d = d.toUpperCase();
			cv.setByFormat(cs.getColumntype_id(),d);
			d = nextIncrement(d);
			
			Query query2 = entityManager.createNativeQuery("update USE_ColumnStyleDefaults set value=:value where columnstyle_id=:columnstyle_id and action_off_id is null");
			query2.setParameter("value", d);
			query2.setParameter("columnstyle_id", cs.getColumnstyle_id());
			query2.executeUpdate();
		} else if(cs.getColumntype_id().equals(2l) || cs.getColumntype_id().equals(4l)){
			BigDecimal i = null;
			try {
				i = new BigDecimal(d);
			} catch (Exception e) {
				i = new BigDecimal("0");
			}
			cv.setByFormat(cs.getColumntype_id(),d);
			d=i.add(BigDecimal.ONE).toPlainString();
			Query query2 = entityManager.createNativeQuery("update USE_ColumnStyleDefaults set value=:value where columnstyle_id=:columnstyle_id and action_off_id is null");
			query2.setParameter("value", d);
			query2.setParameter("columnstyle_id", cs.getColumnstyle_id());
			query2.executeUpdate();
		}	
	}
	
	/**
	 * Loads one prefix definition from V_Prefixes, using only the first row. Null comes back when
	 * no row matches or the read fails.
	 */
	private Prefix setPrefixes(Long l){
		ResultSet rs = query("select * from V_Prefixes where prefix_id="+l);
		if(rs==null)
			return null;
		try {
			if(!rs.next()) {
				rs.close();
				return null;
			}
			Prefix p = new Prefix();
			p.setPrefix_id(rs.getLong("prefix_id"));
			p.setPrefix(rs.getString("prefix"));
			p.setStart(rs.getLong("start"));
			p.setPostfix(rs.getString("postfix"));						
			rs.close();
			return p;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the next barcode and advances the counter in memory only: prefix AB, start 7 and
	 * postfix -X give "AB7-X" and leave start at 8. The new start reaches the database later
	 * through changeNumericalValue.
	 */
	private String generate(Prefix generator){
		String v = generator.getPrefix()+generator.getStart()+generator.getPostfix();
		generator.setStart(generator.getStart()+1);
		return v;
	}

	
	/**
	 * Creates a table (structuretype 1) in a group and defines its columns in one call. The name
	 * goes under columns 1 and 2 and the table's own id under column 3, all with type 2, mirroring
	 * what newColumnStyle does for columns.
	 */
	@Override
	@Transactional
	public void addType(Long division_id,Long structuregroup_id,String name,List<Long> field_type,List<Long> field_view,List<Long> field_rqrd,List<String> field_name,User user) throws Exception{
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(2l);
		getEntityManager().persist(action);

		Structure table = newStructure(division_id,1l,action.getAction_id());
		setStructureGroup(table,structuregroup_id);
		addValue(table.getStructure_id(),1l,name,2l,action.getAction_id());
		addValue(table.getStructure_id(),2l,name,2l,action.getAction_id());
		addValue(table.getStructure_id(),3l,table.getStructure_id().toString(),2l,action.getAction_id());
		int i=0;
		int pos=1;
		try {
			// Numbering continues after the table's last column position. The result is cast
			// straight to int, so a null or non-Integer result throws, the empty catch leaves pos
			// at 1, and nothing else in the call is affected. For a table whose last column sits
			// at 4, the new columns get 5, 6 and so on.
			pos = (int) entityManager.createNativeQuery(Constants.LastColumn+table.getStructure_id()).getSingleResult();
			pos++;
		} catch (Exception e) {
		}
		
		// field_type, field_view and field_rqrd are read by the same index as field_name, so each
		// needs at least as many entries. A shorter list throws IndexOutOfBoundsException, and
		// Spring rolls back the whole call.
		for(String ss:field_name){
			newColumnStyle(ss, table.getStructure_id(),field_type.get(i),field_view.get(i),field_rqrd.get(i),action.getAction_id(),pos);
			pos++;
			i++;
		}
	}

	/**
	 * Adds one default value for a column and returns its id; every caller passes position 1.
	 * editTypeRow collects these ids so its closing sweep keeps them.
	 */
	private Long addColumnStyleDefaults(Long columnstyle_id,String value,int pos,Long action_id){
		ColumnStyleDefaults csd = new ColumnStyleDefaults();
		csd.setAction_id(action_id);
		csd.setValue(value);
		csd.setColumnstyle_id(columnstyle_id);
		csd.setPosition(pos);
		getEntityManager().persist(csd);
		return csd.getColumnstyledefaults_id();
	}
	
	/**
	 * Adds one column to an existing table at the next free position, with its default values.
	 */
	@Override
	@Transactional
	public Long addTypeRow(Long division_id,Long structure_id,Long type_id,Long view_id,String required,String name,List<NameValue> values,User user) throws Exception {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(3l);
		getEntityManager().persist(action);

		// The table is loaded only to read its id for the position lookup and the column link.
		Structure table = getEntityManager().find(Structure.class, structure_id);
		int pos=1;
		try {
			pos = (int) entityManager.createNativeQuery(Constants.LastColumn+table.getStructure_id()).getSingleResult();
			pos++;
		} catch (Exception e) {
		}
		// required is compared with Constants.Yes and turned into the 1 or 0 that newColumnStyle
		// expects.
		ColumnStyle columnstyle = newColumnStyle(name, table.getStructure_id(),type_id,view_id,required.equals(Constants.Yes)?1l:0l,action.getAction_id(),pos);

		// Blank defaults are skipped; every other value becomes an open default of the new column.
		for(NameValue nv:values){
			if(!nv.getValue().equals(""))
				addColumnStyleDefaults(columnstyle.getColumnstyle_id(),nv.getValue(),1,action.getAction_id());
		}
		return columnstyle.getColumnstyle_id();
	}
	
	/**
	 * Changes a column's type, view, flags, name and default list under one Action.
	 */
	@Override
	@Transactional
	public void editTypeRow(Long structure_id,Long columnstyle_id,Long type_id,Long view_id,String required,String active,String name,List<NameValue> valuesAdd,List<NameValue> valuesEdit,List<ColumnStyleDefaults> columnstyledefaults,User user) throws Exception {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(4l);
		getEntityManager().persist(action);

		// Changes the managed ColumnStyle in place, logs a type-12 link from it to the table, and
		// renames it through column 1 only, so columns 2 and 3 keep what newColumnStyle wrote.
		ColumnStyle cs = getEntityManager().find(ColumnStyle.class, columnstyle_id);
		cs.setColumntype_id(type_id);
		cs.setColumnview_id(view_id);
		cs.setRequired(required.equals(Constants.Yes));
		cs.setActive(active.equals(Constants.Yes));
		getEntityManager().persist(cs);
		actionLog(cs.getColumnstyle_id(), structure_id,12l,action.getAction_id());
		updateValue(cs.getColumnstyle_id(),1l,name,3l,action.getAction_id());
		// save collects the ids of defaults that stay open. For each edited entry whose id matches
		// a current default, a changed value closes the old row and, unless the new value is
		// blank, adds a new row whose id is saved. An unchanged, non-blank value keeps its id.
		// Entries whose id matches no current default are ignored here.
		List<Long> save = new ArrayList<Long>();
		for(NameValue nv:valuesEdit){
			Long columnstyledefaults_id = nv.getName_id();
			for(ColumnStyleDefaults csd:columnstyledefaults){
				if(columnstyledefaults_id.equals(csd.getColumnstyledefaults_id())){
					if(!nv.getValue().equals(csd.getValue())){
						Query query2 = entityManager.createNativeQuery("update USE_ColumnStyleDefaults set action_off_id=:action_off_id where columnstyledefaults_id=:columnstyledefaults_id");
						query2.setParameter("columnstyledefaults_id", columnstyledefaults_id);
						query2.setParameter("action_off_id", action.getAction_id());
						query2.executeUpdate();

						if(!nv.getValue().equals("")){
							save.add(addColumnStyleDefaults(cs.getColumnstyle_id(),nv.getValue(),1,action.getAction_id()));
						}
					} else {
						if(!nv.getValue().equals(""))
							save.add(columnstyledefaults_id);
					}
				}
					
			}
		}
		
		// Builds a comma list of the kept ids, for example [10, 15] gives "10,15", for the NOT IN
		// clause below.
		int i=0;
		StringBuffer saved = new StringBuffer();
		for(Long l:save){
			if(i>0)
				saved.append(",");
			saved.append(l);	
			i++;
		}
		// Closes every other open default of the column. Newly added ids are in the list, so they
		// survive. With an empty list every open default is closed, including a counter default
		// that autoIncrement keeps in the same table. Example: defaults 10=a and 11=b, edited to
		// 10=a and 11="", keep 10 and close 11.
		Query query2 = entityManager.createNativeQuery("update USE_ColumnStyleDefaults set action_off_id=:action_off_id where columnstyle_id=:columnstyle_id and action_off_id is null"+(saved.length()>0?" and columnstyledefaults_id not in ("+saved+")":""));
		query2.setParameter("columnstyle_id", columnstyle_id);
		query2.setParameter("action_off_id", action.getAction_id());
		query2.executeUpdate();
		
		// New defaults are added after the sweep so it cannot close them; blank ones are skipped.
		for(NameValue nv:valuesAdd){
			if(!nv.getValue().equals(""))
				addColumnStyleDefaults(cs.getColumnstyle_id(),nv.getValue(),1,action.getAction_id());
		} 
	}

	/**
	 * Creates an empty table in a group, with its name, optional prefix link and first image link.
	 */
	@Override
	@Transactional
	public void addTable(Long division_id, Long structuregroup_id, String name, Long prefix_id, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(5L);//Add Table
		getEntityManager().persist(action);

		Structure table = newStructure(division_id, 1L, action.getAction_id());
		setStructureGroup(table, structuregroup_id);
		//Store values
		addValue(table.getStructure_id(), 1L, name, 2L, action.getAction_id());
		addValue(table.getStructure_id(), 2L, name, 2L, action.getAction_id());
		addValue(table.getStructure_id(), 3L, table.getStructure_id().toString(), 2L, action.getAction_id());
		//Track prefix
		if(prefix_id!=null) actionLog(table.getStructure_id(), prefix_id, 25L, action.getAction_id());//Assigned Prefix to a Sample Group
		//Track image
		List<Long> images = get("select image_id from Image where division_id="+division_id+" and action_off_id is null order by name");
		if (images.size()>0) actionLog(table.getStructure_id(), images.get(0), 23L, action.getAction_id());//Assigned Image to a Sample Group
	}

	/**
	 * Creates a new table from a column list, giving each column its name, type, view, required
	 * flag and defaults.
	 */
	@Override
	@Transactional
	public void copyGroup(Long division_id, Long structuregroup_id, String name, Long prefix_id, List<Column> columns, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(31L);//Copy Sample Group
		getEntityManager().persist(action);

		Structure table = newStructure(division_id, 1L, action.getAction_id());
		setStructureGroup(table, structuregroup_id);
		//Store values
		addValue(table.getStructure_id(), 1L, name, 2L, action.getAction_id());
		addValue(table.getStructure_id(), 2L, name, 2L, action.getAction_id());
		addValue(table.getStructure_id(), 3L, table.getStructure_id().toString(), 2L, action.getAction_id());
		//Track prefix
		if(prefix_id!=null) actionLog(table.getStructure_id(), prefix_id, 25L, action.getAction_id());//Assigned Prefix to a Sample Group

		//Add columns
		int pos = 1;
		// Positioning works as in addType; here the result is cast to Integer, and any failure
		// leaves pos at 1.
		try {
			pos = (Integer)entityManager.createNativeQuery(
				Constants.LastColumn+table.getStructure_id()
			).getSingleResult();
			pos++;
		} catch (Exception ignore) {}
		// Columns are recreated at consecutive positions, and every listed default is copied,
		// blank ones included, unlike addTypeRow. Unlike addTable, no image link is written.
		for(Column column: columns) {
			ColumnStyle columnStyle = newColumnStyle(column.getName(), table.getStructure_id(), column.getType_id(), column.getView_id(), Long.valueOf(column.getRequired()), action.getAction_id(), pos);
			//Add defaults if they are defined
			pos++;
			for(String defaultValue: column.getDefaults()) addColumnStyleDefaults(columnStyle.getColumnstyle_id(), defaultValue, 1, action.getAction_id());
		}
	}

	/**
	 * Renames a table through its column-1 value with type 2.
	 */
	@Override
	@Transactional
	public void editTable(Long row_id, String value, Long prefix_id, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(6L);//Edit Table
		getEntityManager().persist(action);
		//Update values
		updateValue(row_id, 1L, value, 2L, action.getAction_id());
		//Track prefix
		if(prefix_id!=null) {
			// A given prefix replaces every active type-25 link of the table; a null prefix_id
			// leaves the current link as it is.
			inactivateStructure(row_id, 25L, action.getAction_id());
			actionLog(row_id, prefix_id, 25L, action.getAction_id());//Assigned Prefix to a Sample Group
		}
	}

	/**
	 * Replaces one value under its own Action. The caller picks the link type, so the same call
	 * serves record values (type 4) and table or column names (types 2 and 3).
	 */
	@Override
	@Transactional
	public void editValue(Long row_id, Long columnstyle_id, String value, Long actiontype_id, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(8L);//Edit Value
		getEntityManager().persist(action);
		updateValue(row_id, columnstyle_id, value, actiontype_id, action.getAction_id());
	}

	/**
	 * Helper Method to import a single row and dynamic columns.
	 *
	 * @param division_id The ID of the current logged in Division.
	 * @param type_id	The ID of the current Structuretype.
	 * @param values	All Values that should be uploaded this row.
	 * @param action	The current action to be used.
	 * @return			The Row ID or sequence ID that was just added to the system.
	 */
	private Long importRow(boolean first, Long division_id, Long type_id, List<NameValue> values, Action action) {
		//Create a new Sample
		Structure structure = newStructure(division_id, 2L, type_id, action.getAction_id());
		//Save each value given in the import
		for(NameValue nv: values) {
			// Each entry's name_id is a ColumnStyle id and its value is the raw text. The text is
			// trimmed and formatted by the column's type, then autoIncrement may replace it with a
			// counter, before the value is persisted and linked to the new record with type 4.
			// first is true only for the first record of a call, which makes autoIncrement start
			// from the typed value.
			ColumnValue columnValue = new ColumnValue();
			ColumnStyle columnStyle = getEntityManager().find(ColumnStyle.class, nv.getName_id());
			columnValue.setColumnstyle_id(columnStyle.getColumnstyle_id());
			columnValue.setByFormat(columnStyle.getColumntype_id(), nv.getValue().trim());
			autoIncrement(first, columnStyle, nv.getValue().trim(), columnValue);
			getEntityManager().persist(columnValue);

			actionLog(columnValue.getColumnvalue_id(), structure.getStructure_id(), 4L, action.getAction_id());//Import
		}
		//Add External ID
		addValue(structure.getStructure_id(), 14L, Integer.toString(0), action.getAction_id());
		//Add Status - Blank
		addValue(structure.getStructure_id(), 15L, Integer.toString(1), action.getAction_id());

		// Every record created here also gets column 14 set to 0 and column 15 set to 1.
		// firstValue skips column 14 and treats a 0 in column 15 as inactive, and archive rewrites
		// column 15.
		return structure.getStructure_id();//Return the newly generated value
	}

	/**
	 * Adds one record from form values and optionally ties it to a parent.
	 */
	@Override
	@Transactional
	public Long addValues(Long division_id, Long parent_id, Long type_id, Long actiontype_id, List<NameValue> values, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(7L);//AddValue
		getEntityManager().persist(action);

		boolean first = true;
		// With a single record, autoIncrement treats it as the first of its batch. The extra link
		// to parent_id is written only for a non-zero parent, using the caller's link type.
		Long structure_id = importRow(first, division_id, type_id, values, action);
		first = false;
		//Log parent
		if (parent_id!=0L) actionLog(structure_id, parent_id, actiontype_id, action.getAction_id());
		return structure_id;
	}

	/**
	 * Imports a CSV file as new records of one type, all under a single Action, so one bad line
	 * undoes the whole file.
	 */
	@Override
	@Transactional
	public void importValues(CSVReader reader, List<Long> columnstyles, UploadInfo uploadInfo, Long division_id, Long type_id, User user) throws Exception {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(9L);//AddValues
		getEntityManager().persist(action);

		// values is cleared and refilled for each line; importRow is done with it before the next
		// line is read. row counts lines from 1 for the error text, and the first line is imported
		// like any other.
		List<NameValue> values = new ArrayList<NameValue>();
		int row = 1;
		int columns = columnstyles.size();
		boolean first = true;
		for (String[] nextLine; (nextLine = reader.readNext()) != null; row++) {
			//The number of columns must be valid
			if (columns != nextLine.length) {
				// A line whose cell count differs from the column list stops the import. With
				// three columns, a fifth line of four cells sets "The number of columns is
				// incorrect: 4, should be: 3, row: 5", and the RuntimeException rolls back every
				// record added before it.
				uploadInfo.setCode("The number of columns is incorrect: "+nextLine.length+", should be: "+columns+", row: "+row);
				throw new RuntimeException();
			}
			//Add the current row values
			values.clear();
			int col = 0;
			// Cells map to column styles by position: the first cell goes to the first id in
			// columnstyles, and so on.
			for(String cell: nextLine) {
				NameValue nv = new NameValue();
				nv.setName_id(columnstyles.get(col++));
				nv.setValue(cell);
				values.add(nv);
			}
			//Import this Row
			importRow(first, division_id, type_id, values, action);
			first = false;
		}
	}

	/**
	 * Every listed column of the record gets a new type-4 value through updateValue; columns that
	 * are not listed keep their current value.
	 */
	@Override
	@Transactional
	public Long editValues(Long structure_id, List<NameValue> values, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(8L);//Update Value
		getEntityManager().persist(action);

		//Save each value given in the import
		for(NameValue nv: values) {
			updateValue(structure_id, nv.getName_id(), nv.getValue(), 4L, action.getAction_id());//Update
		}
		return structure_id;
	}

	/**
	 * Rewrites pos_y in list order, starting with 1 for the first id. No Action or link is
	 * recorded, so the reordering leaves no entry in ActionLog.
	 */
	@Override
	@Transactional
	public void sortColumns(List<Long> sort) {
		int position = 1;
		for(Long id : sort) {
			Query query = entityManager.createNativeQuery(
				"update USE_ColumnStyle "+
				"set pos_y=:pos_y "+
				"where columnstyle_id=:columnstyle_id"
			);
			query.setParameter("pos_y", position);
			query.setParameter("columnstyle_id", id);
			query.executeUpdate();
			//Increment the position
			position++;
		}
	}

	/**
	 * Writes value into column 15 of each listed record under one Action. A non-numeric id throws
	 * NumberFormatException, which rolls back the records already changed.
	 */
	@Override
	@Transactional
	public void archive(String value, String[] ids, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(20L);//Archived
		getEntityManager().persist(action);
		//Check each row
		for(String row_id: ids) {
			//Update the status
			updateValue(Long.valueOf(row_id), 15L, value, action.getAction_id());
		}
	}

	/**
	 * Bookmarks each listed record for the user once.
	 */
	@Override
	@Transactional
	public void bookmark(String[] ids, Long structuregroup_id, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(74L);//Bookmarked
		getEntityManager().persist(action);
		//Check each row
		for(String row_id: ids) {
			// The check finds any Favorite for this record created under any Action of this user,
			// whatever its type, group or action_off_id, so a record bookmarked before is skipped.
			// New bookmarks get type 1 and an empty name.
			Long id = Long.valueOf(row_id);
			//Verify if this Sample was already book marked.
			Query query = getEntityManager().createQuery(
				"select f from Favorite f, Action a where f.structure_id=:structure_id and f.action_id=a.action_id and a.user_id=:user_id"
			);
			query.setParameter("structure_id", id);
			query.setParameter("user_id", user.getUser_id());
			//If the bookmark for the user was not previously set then set it.
			if(query.getResultList().isEmpty()){
				Favorite favorite = new Favorite();
				favorite.setName("");
				favorite.setStructure_id(id);
				favorite.setStructuregroup_id(structuregroup_id);
				favorite.setAction_id(action.getAction_id());
				favorite.setType_id(1L);//Bookmark
				getEntityManager().persist(favorite);
			}
		}

	}

	/**
	 * Hard-deletes every Favorite row for each record that was created by any Action of this user,
	 * across all groups and types. No Action is recorded for the removal.
	 */
	@Override
	@Transactional
	public void removeBookmark(String[] ids, User user) {
		//Check each row
		for(String row_id: ids) {
			//Remove the bookmark
			Query query = entityManager.createNativeQuery(
				"delete from USE_Favorite "+
				"where structure_id=:structure_id and action_id in (select action_id from USE_Action where user_id=:user_id)"
			);
			query.setParameter("structure_id", Long.valueOf(row_id));
			query.setParameter("user_id", user.getUser_id());
			query.executeUpdate();
		}
	}

	/**
	 * Creates a prefix as a record (parent 5) whose columns 16 to 20 hold prefix, description,
	 * start, postfix and an active flag of "1" or "0". setPrefixes later reads these through
	 * V_Prefixes, and changeNumericalValue advances column 18.
	 */
	@Override
	@Transactional
	public Long addPrefixes(Long division_id, Prefix prefix, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(21L);//Add Prefix
		getEntityManager().persist(action);

		Structure structure = newStructure(division_id, 2L, 5L, action.getAction_id());
		//Prefix
		addValue(structure.getStructure_id(), 16L, prefix.getPrefix(), action.getAction_id());
		//Description
		addValue(structure.getStructure_id(), 17L, prefix.getDescription(), action.getAction_id());
		//Start
		addValue(structure.getStructure_id(), 18L, Long.toString(prefix.getStart()), action.getAction_id());
		//Postfix
		addValue(structure.getStructure_id(), 19L, prefix.getPostfix(), action.getAction_id());
		//Active
		addValue(structure.getStructure_id(), 20L, (prefix.getActive().equals(Constants.Yes))?"1":"0", action.getAction_id());
		return structure.getStructure_id();
	}

	/**
	 * Rewrites all five prefix columns through updateValue, so each gets a new value under this
	 * Action, even when the text is unchanged.
	 */
	@Override
	@Transactional
	public void editPrefixes(Prefix prefix, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(22L);//Edit Prefix
		getEntityManager().persist(action);

		Structure structure = getEntityManager().find(Structure.class, prefix.getPrefix_id());
		//Prefix
		updateValue(structure.getStructure_id(), 16L, prefix.getPrefix(), action.getAction_id());
		//Description
		updateValue(structure.getStructure_id(), 17L, prefix.getDescription(), action.getAction_id());
		//Start
		updateValue(structure.getStructure_id(), 18L,  Long.toString(prefix.getStart()), action.getAction_id());
		//Postfix
		updateValue(structure.getStructure_id(), 19L, prefix.getPostfix(), action.getAction_id());
		//Active
		updateValue(structure.getStructure_id(), 20L, (prefix.getActive().equals(Constants.Yes))?"1":"0", action.getAction_id());
	}

	/**
	 * Saves a new user stamped with an Action owned by user_id, the acting user, and returns the
	 * generated id.
	 */
	@Override
	@Transactional
	public Long addUser(User user, Long division_id, Long user_id) {
		Action action = new Action();
		action.setUser_id(user_id);
		action.setActionname_id(23L);//Add User
		getEntityManager().persist(action);
		//Save the user
		user.setAction_id(action.getAction_id());
		entityManager.persist(user);
		return user.getUser_id();
	}

	/**
	 * The history row supplied by the caller is saved under the new Action before the user is
	 * merged.
	 */
	@Override
	@Transactional
	public void editUser(User user, HUser huser, Long user_id) {
		Action action = new Action();
		action.setUser_id(user_id);
		action.setActionname_id(81L);//Edit User
		getEntityManager().persist(action);
		//Add item to history
		huser.setAction_id(action.getAction_id());
		entityManager.persist(huser);
		//Edit the user
		entityManager.merge(user);
	}

	/**
	 * Writes an HUser history row that carries only the Action id, then merges the user with its
	 * changed password.
	 */
	@Override
	@Transactional
	public void editUserPassword(User user, Long user_id) {
		Action action = new Action();
		action.setUser_id(user_id);
		action.setActionname_id(82L);//Edit Password
		getEntityManager().persist(action);
		//Add item to history
		HUser huser = new HUser();
		huser.setAction_id(action.getAction_id());
		entityManager.persist(huser);
		//Edit the user
		entityManager.merge(user);
	}

	/**
	 * Connects each listed user (name_id) to the division with the given category, under one
	 * Action; preset is not set on these rows.
	 */
	@Override
	@Transactional
	public void addDivisionUser(long division_id, long category_id, List<NameValue> values, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(29L);//Add Division User
		getEntityManager().persist(action);

		for(NameValue nv: values) addDivisionUser(nv.getName_id(), division_id, category_id, action.getAction_id());
	}

	/**
	 * Clears all preset flags on the user category division record.
	 *
	 * @param user_id	The currently logged in User ID.
	 */
	private void clearDivisionUser(long user_id) {
		// Runs across every division of the user, so afterwards none of the user's open rows is
		// marked preset; the callers then mark exactly the one they want.
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set preset=false "+
			"where user_id=:user_id and preset=true and action_off_id is null"
		);
		query.setParameter("user_id", user_id);
		query.executeUpdate();
	}

	/**
	 * Persists one open user-division-category row under the given action.
	 */
	private void addDivisionUser(long user_id, long division_id, long category_id, long action_id) {
		UserCategoryDivision userCategoryDivision = new UserCategoryDivision();
		userCategoryDivision.setAction_id(action_id);
		userCategoryDivision.setUser_id(user_id);
		userCategoryDivision.setDivision_id(division_id);
		userCategoryDivision.setCategory_id(category_id);
		entityManager.persist(userCategoryDivision);
	}

	/**
	 * Disconnects each listed user (name_id) from the division under one Action.
	 */
	@Override
	@Transactional
	public void disconnectDivisionUser(long division_id, List<NameValue> values, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(80L);//Disconnect Division User
		getEntityManager().persist(action);

		for(NameValue nv: values) disconnectDivisionUser(nv.getName_id(), division_id, action.getAction_id());
	}

	/**
	 * Helper method that will take the selected user and disconnect it with the given division.
	 *
	 * @param user_id
	 * @param division_id
	 * @param action_id
	 */
	private void disconnectDivisionUser(long user_id, long division_id, long action_id) {
		// Closes every open row for that user and division, whatever its category.
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set action_off_id=:action_off_id "+
			"where user_id=:user_id and division_id=:division_id and action_off_id is null"
		);
		query.setParameter("user_id", user_id);
		query.setParameter("division_id", division_id);
		query.setParameter("action_off_id", action_id);
		query.executeUpdate();
	}

	/**
	 * Remembers the servlet path on the user's open rows for the division, with no Action.
	 */
	@Override
	@Transactional
	public void lastVisited(String servletPath, long division_id, long user_id) {
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set lastVisited=:lastVisited "+
			"where division_id=:division_id and user_id=:user_id and action_off_id is null"
		);
		query.setParameter("division_id", division_id);
		query.setParameter("user_id", user_id);
		query.setParameter("lastVisited", servletPath);
		query.executeUpdate();
	}

	/**
	 * Stores the chosen project on the user's open rows for the division, with no Action.
	 */
	@Override
	@Transactional
	public void samplePositionSettings(long project_id, long division_id, long user_id) {
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set project_id=:project_id "+
			"where division_id=:division_id and user_id=:user_id and action_off_id is null"
		);
		query.setParameter("division_id", division_id);
		query.setParameter("user_id", user_id);
		query.setParameter("project_id", project_id);
		query.executeUpdate();
	}


	/**
	 * Creates a user under an Action owned by action_user_id and connects the user to the division
	 * as the preset one, returning the new user id.
	 */
	@Override
	@Transactional
	public Long addUserProject(Long division_id, User user, Long category_id, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(24L);//Add User Project
		getEntityManager().persist(action);
		//Save the user
		user.setAction_id(action.getAction_id());
		entityManager.persist(user);
		//Connect the employee with this division
		UserCategoryDivision userCategoryDivision = new UserCategoryDivision();
		userCategoryDivision.setAction_id(action.getAction_id());
		userCategoryDivision.setUser_id(user.getUser_id());
		userCategoryDivision.setDivision_id(division_id);
		userCategoryDivision.setCategory_id(category_id);
		userCategoryDivision.setPreset(true);//Make this the preset division for the user
		// The user was persisted just above, and no clearDivisionUser call is made before this row
		// is marked preset, unlike updateCategory.
		entityManager.persist(userCategoryDivision);
		return user.getUser_id();
	}

	/**
	 * Gives a user a new category in one division by closing the open rows, clearing presets, and
	 * inserting a fresh preset row.
	 */
	private void updateCategory(Long division_id, Long user_id, Long category_id, Long action_id) {
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set action_off_id=:action_off_id "+
			"where user_id=:user_id and division_id=:division_id and action_off_id is null"
		);
		query.setParameter("user_id", user_id);//The user that will receive the new role
		query.setParameter("division_id", division_id);
		query.setParameter("action_off_id", action_id);
		query.executeUpdate();
		//Clear all items flagged as the default record
		clearDivisionUser(user_id);
		//Connect the employee with this division
		UserCategoryDivision userCategoryDivision = new UserCategoryDivision();
		userCategoryDivision.setAction_id(action_id);
		userCategoryDivision.setUser_id(user_id);
		userCategoryDivision.setDivision_id(division_id);
		userCategoryDivision.setCategory_id(category_id);
		userCategoryDivision.setPreset(true);//Make this the new default division
		getEntityManager().persist(userCategoryDivision);
	}

	/**
	 * Merges the user's edits, then switches the user's category in the division through
	 * updateCategory.
	 */
	@Override
	@Transactional
	public void editUserProject(Long division_id, User user, Long category_id, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(25L);//Edit User Project
		getEntityManager().persist(action);
		//Save the user
		entityManager.merge(user);
		//Update role
		updateCategory(division_id, user.getUser_id(), category_id, action.getAction_id());
	}

	/**
	 * Suppresses a user by setting action_off_id, after saving an HUser history row that carries
	 * only the Action id.
	 */
	@Override
	@Transactional
	public void supressUser(User user, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(26L);//Suppress User
		getEntityManager().persist(action);
		//Add item to history
		HUser huser = new HUser();
		huser.setAction_id(action.getAction_id());
		entityManager.persist(huser);
		//Edit the user
		user.setAction_off_id(action.getAction_id());
		entityManager.merge(user);
	}

	/**
	 * Creates a division with two default reasons and connects the creating user to it with
	 * category 1.
	 */
	@Override
	@Transactional
	public Long addDivision(Division division, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(27L);//Add Division
		getEntityManager().persist(action);
		//Save the new Division
		division.setAction_id(action.getAction_id());
		entityManager.persist(division);
		//Add Reason - Bad Batch
		Reason reason = new Reason();
		reason.setName("Bad Batch");
		reason.setDescription("Bad Batch");
		//Reason Actiontypes
		//1 - Reject
		//2 - Take out Stock
		reason.setType_id(1L);//Reject
		// addReason is called on this object, so it runs inside this call's transaction, and the
		// Action rows it writes roll back with the division.
		addReason(reason, division.getDivision_id(), action_user_id);
		//Add Reason - Shipping
		reason = new Reason();
		reason.setName("Shipping");
		reason.setDescription("Shipping");
		reason.setType_id(2L);//Take out Stock
		reason.setState_id(1L);//Deactivated by default
		addReason(reason, division.getDivision_id(), action_user_id);

		//Connect the user to this division - Automatically
		addDivisionUser(action_user_id, division.getDivision_id(), 1L, action.getAction_id());

		return division.getDivision_id();
	}

	/**
	 * Saves the caller's history row under the new Action, then merges the division.
	 */
	@Override
	@Transactional
	public void editDivision(Division division, HDivision hdivision, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(28L);//Edit Division
		getEntityManager().persist(action);
		//Add item to History
		hdivision.setAction_id(action.getAction_id());
		entityManager.persist(hdivision);
		//Update Division
		entityManager.merge(division);
	}

	/**
	 * Suppresses a division by setting action_off_id, after saving an HDivision history row that
	 * carries only the Action id.
	 */
	@Override
	@Transactional
	public void supressDivision(Division division, Long action_user_id) {
		Action action = new Action();
		action.setUser_id(action_user_id);
		action.setActionname_id(83L);//Suppress Division
		getEntityManager().persist(action);
		//Add item to History
		HDivision hdivision = new HDivision();
		hdivision.setAction_id(action.getAction_id());
		entityManager.persist(hdivision);
		//Update Division
		division.setAction_off_id(action.getAction_id());
		entityManager.merge(division);
	}

	/**
	 * Makes the division the user's preset one and returns it. find gives null for an unknown id,
	 * but the preset update still runs.
	 */
	@Override
	@Transactional
	public Division selectDivision(Long user_id, Long division_id) {
		//Get the Division
		Division division = getEntityManager().find(Division.class, division_id);
		//Update the user category-division to make this division the default division
		clearDivisionUser(user_id);
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set preset=true "+
			"where user_id=:user_id and division_id=:division_id and action_off_id is null"
		);
		query.setParameter("user_id", user_id);
		query.setParameter("division_id", division_id);
		query.executeUpdate();

		return division;
	}

	/**
	 * Returns the user's preset division when one exists. Rows are ordered with preset first, and
	 * the loop stops at the first preset row; with no preset row it returns the last division
	 * read. With rows (A, not preset) and (B, not preset), the result is B. Null is returned when
	 * the user has no open rows; read errors are swallowed.
	 */
	@Override
	public Division getDivision(Long user_id) {
		Division division = null;
		ResultSet rs = query(
			"select di.division_id,di.name,di.description,ucd.preset from USE_UserCategoryDivision ucd, USE_Division di "+
			"where ucd.user_id="+user_id+" and ucd.action_off_id is null and ucd.division_id=di.division_id "+
			"order by ucd.preset desc"
		);
		if(rs!=null) {
			try {
				while (rs.next()) {
					//Create division
					division = new Division();
					division.setDivision_id(rs.getLong("division_id"));
					division.setName(rs.getString("name"));
					division.setDescription(rs.getString("description"));
					//Stop only if the preset flag was set
					if(rs.getBoolean("preset")) break;
				}
				rs.close();
			} catch (Exception ignore) {}
		}
		return division;
	}

	/**
	 * Same preset switch as selectDivision, without loading the division.
	 */
	@Override
	@Transactional
	public void setDivision(Long division_id, Long user_id) {
		//Update the user category-division to make this division the default division
		clearDivisionUser(user_id);
		Query query = entityManager.createNativeQuery(
			"update USE_UserCategoryDivision "+
			"set preset=true "+
			"where user_id=:user_id and division_id=:division_id and action_off_id is null"
		);
		query.setParameter("user_id", user_id);
		query.setParameter("division_id", division_id);
		query.executeUpdate();
	}

    /**
     * Replaces the category of account_id in one division under an Action of the acting user_id.
     * Open rows are always closed first; category 0 only removes access and returns.
     */
    @Override
    @Transactional
    public void category( Long division_id, Long category_id, Long account_id, Long user_id )
    {
        Action action = new Action();
        action.setUser_id( user_id );
        action.setActionname_id( 29L );
        getEntityManager().persist( action );
        Query query = entityManager.createNativeQuery( "update USE_UserCategoryDivision set action_off_id=:action_off_id where "
                + "user_id=:user_id and division_id=:division_id and action_off_id is null" );
        query.setParameter( "user_id", account_id );
        query.setParameter( "division_id", division_id );
        query.setParameter( "action_off_id", action.getAction_id() );
        query.executeUpdate();

        if ( category_id == 0 ) return;

        // Presets are cleared before the new row is saved, so the new row ends up as the account's
        // only preset division.
        clearDivisionUser( account_id );
        UserCategoryDivision userCategoryDivision = new UserCategoryDivision();
        userCategoryDivision.setAction_id( action.getAction_id() );
        userCategoryDivision.setUser_id( account_id );
        userCategoryDivision.setDivision_id( division_id );
        userCategoryDivision.setCategory_id( category_id );
        userCategoryDivision.setPreset( true );
        getEntityManager().persist( userCategoryDivision );
    }

    /**
     * Stores the last opened container on the user's open rows for the division, with no Action.
     */
    @Override
    @Transactional
    public void lastVisited( long division_id, long user_id, long container_id )
    {
        Query query = entityManager.createNativeQuery( "update USE_UserCategoryDivision set container_id=:container_id where "
                + "division_id=:division_id and user_id=:user_id and action_off_id is null" );
        query.setParameter( "division_id", division_id );
        query.setParameter( "user_id", user_id );
        query.setParameter( "container_id", container_id );
        query.executeUpdate();

    }

    /**
     * Keeps a single visit row per division, user, structure and type by hard-deleting the old row
     * before inserting a new one. No Action is recorded.
     */
    @Override
    @Transactional
    public void lastVisited( long division_id, long user_id, long structure_id, Long type )
    {
        Query query = entityManager.createNativeQuery( "delete from USE_UserVisited where "
                + "division_id=:division_id and user_id=:user_id and structure_id=:structure_id and type_id=:type_id" );
        query.setParameter( "division_id", division_id );
        query.setParameter( "user_id", user_id );
        query.setParameter( "structure_id", structure_id );
        query.setParameter( "type_id", type );
        query.executeUpdate();

        UserVisited userVisited = new UserVisited();
        userVisited.setDivision_id( division_id );
        userVisited.setStructure_id( structure_id );
        userVisited.setUser_id( user_id );
        userVisited.setType_id( type );
        getEntityManager().persist( userVisited );
    }

    /**
     * Stores the last opened experiment on the user's open rows for the division, with no Action.
     */
    @Override
    @Transactional
    public void setVisitedExperiment( long division_id, long user_id, long experiment_id )
    {
        Query query = entityManager.createNativeQuery( "update USE_UserCategoryDivision set experiment_id=:experiment_id where "
                + "division_id=:division_id and user_id=:user_id and action_off_id is null" );
        query.setParameter( "division_id", division_id );
        query.setParameter( "user_id", user_id );
        query.setParameter( "experiment_id", experiment_id );
        query.executeUpdate();
    }

    /**
     * Saves a procedure type and returns its generated actiontype_id; no Action is recorded.
     */
    @Override
    @Transactional
    public Long addProcedure( ProcedureType procedureType )
    {
        entityManager.persist( procedureType );
        return procedureType.getActiontype_id();
    }

    @Override
    @Transactional
    public void editProcedure( ProcedureType procedureType )
    {
        entityManager.merge( procedureType );
    }

    /**
     * Rewrites the position of each procedure type from the list order, starting at 1.
     */
    @Override
    @Transactional
    public void sortProcedure( List<Long> sort )
    {
        int position = 1;
        for ( Long id : sort )
        {
            Query query = entityManager
                    .createNativeQuery( "update CCT_ActionType set position=:position where actiontype_id=:actiontype_id" );
            query.setParameter( "position", position );
            query.setParameter( "actiontype_id", id );
            query.executeUpdate();
            position++;
        }
    }    

    /**
     * Saves a procedure name and returns its generated actionname_id.
     */
    @Override
    @Transactional
    public Long addProcedureName( ProcedureName procedureName )
    {
        entityManager.persist( procedureName );
        return procedureName.getActionname_id();
    }

    @Override
    @Transactional
    public void editProcedureName( ProcedureName procedureName )
    {
        entityManager.merge( procedureName );
    }

    /**
     * Rewrites the position of each procedure name from the list order, starting at 1;
     * getActionNames sorts by this position.
     */
    @Override
    @Transactional
    public void sortProcedureName( List<Long> sort )
    {
        int position = 1;
        for ( Long id : sort )
        {
            Query query = entityManager
                    .createNativeQuery( "update CCT_ActionName set position=:position where actionname_id=:actionname_id" );
            query.setParameter( "position", position );
            query.setParameter( "actionname_id", id );
            query.executeUpdate();
            position++;
        }
    }


    /**
     * Saves a notification stamped with an Action of the user and returns its id.
     */
    @Override
    @Transactional
    public Long addNotification( Long division_id, Notification notification, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 40L );
        getEntityManager().persist( action );

        notification.setAction_id( action.getAction_id() );
        getEntityManager().persist( notification );

        return notification.getNotification_id();
    }

    /**
     * The notification is merged first, and then the caller's history row is saved under the same
     * Action.
     */
    @Override
    @Transactional
    public void editNotification( Notification notification, HNotification hnotification, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 41L );
        getEntityManager().persist( action );

        getEntityManager().merge( notification );

        hnotification.setAction_id( action.getAction_id() );
        getEntityManager().persist( hnotification );
    }

    /**
     * Stops a notification by setting action_off_id rather than deleting it.
     */
    @Override
    @Transactional
    public void stopNotification( Notification notification, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 42L );
        getEntityManager().persist( action );

        notification.setAction_off_id( action.getAction_id() );
        getEntityManager().merge( notification );
    }

    /**
     * Saves a notification and links it to record id with the caller's link type, so the record's
     * notifications can be found through ActionLog.
     */
    @Override
    @Transactional
    public Long setNotification( Long id, Notification notification, Long type_id, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 40L );
        getEntityManager().persist( action );

        notification.setAction_id( action.getAction_id() );
        getEntityManager().persist( notification );

        actionLog( notification.getNotification_id(), id, type_id, action.getAction_id() );
        return notification.getNotification_id();
    }

    /**
     * Replaces the acting user's own open notifications of that link type on record id with the
     * new one. Other users' notifications are not touched. Only the old Notification rows are
     * closed; their ActionLog links stay active.
     */
    @Override
    @Transactional
    public Long setAlert( Long id, Notification notification, Long type_id, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 40L );
        getEntityManager().persist( action );

        Query query = entityManager.createNativeQuery(
                "update USE_Notification set action_off_id=:action_id where notification_id in "
                        + "(select structure_id from USE_ActionLog al, USE_Action an where al.parent_id=:parent_id and "
                        + "al.actiontype_id=:actiontype_id and al.active=true and al.action_id=an.action_id and an.user_id=:user_id)" );
        query.setParameter( "action_id", action.getAction_id() );
        query.setParameter( "parent_id", id );
        query.setParameter( "actiontype_id", type_id );
        query.setParameter( "user_id", user.getUser_id() );
        query.executeUpdate();

        notification.setAction_id( action.getAction_id() );
        getEntityManager().persist( notification );

        actionLog( notification.getNotification_id(), id, type_id, action.getAction_id() );
        return notification.getNotification_id();
    }
    
    /**
     * Creates one container record (parent 4): column 11 holds the name, 12 the row, 13 the
     * column, 14 is set to 0 and 15 to 1. It links the record to its style with type 7 and to its
     * parent with the relation type, which callers pass as 5. The row and column are stored as
     * text, the form locationList compares against.
     */
    private Structure container( Long division_id, Long parent_id, Long style_id, String value, 
            Long row, Long col, Long relation, Action action )
    {
        Structure structure = newStructure( division_id, 2L, 4L, action.getAction_id() );

        addValue( structure.getStructure_id(), 11L, value, action.getAction_id() );
        addValue( structure.getStructure_id(), 12L, Long.toString( row ), action.getAction_id() );
        addValue( structure.getStructure_id(), 13L, Long.toString( col ), action.getAction_id() );
        addValue( structure.getStructure_id(), 14L, Integer.toString( 0 ), action.getAction_id() );
        addValue( structure.getStructure_id(), 15L, Integer.toString( 1 ), action.getAction_id() );

        actionLog( structure.getStructure_id(), style_id, 7L, action.getAction_id() );
        actionLog( structure.getStructure_id(), parent_id, relation, action.getAction_id() );

        return structure;
    }

    
    /**
     * Places one container at a row and column under a parent, rejecting a cell that already holds
     * one.
     */
    @Override
    @Transactional
    public Long addContainer( Long division_id, Long parent_id, Long style_id, String value, Long row, Long col, User user,
            UploadInfo uploadInfo ) throws Exception
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 32L );
        getEntityManager().persist( action );
        
        // A cell already taken by a type-5 child of the parent sets LocationNotEmpty and throws,
        // which rolls back the Action persisted above as well.
        List<?> list = locationList( 5L, parent_id, row, col );
        if ( !list.isEmpty() )
        {
            uploadInfo.setCode( Constants.LocationNotEmpty );
            throw new RuntimeException();
        }
        
        return container( division_id, parent_id, style_id, value, row, col, 5L, action ).getStructure_id();
    }

    /**
     * Places a container in each selected cell, each value written "row_col", so "2_5" means row
     * 2, column 5. With a postfix, names are numbered: value Rack, postfix 3 and three cells give
     * Rack3, Rack4 and Rack5; without one, every container gets the same name. Returns the last
     * created id, or 0 for an empty list. A taken cell later in the list rolls back the containers
     * created before it.
     */
    @Override
    @Transactional
    public Long addContainer( Long division_id, Long parent_id, Long style_id, String value, List<NameValue> cells, Long postfix, 
            User user, UploadInfo uploadInfo ) throws Exception
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 32L );
        getEntityManager().persist( action );
        
        Long id = 0L;
        for ( NameValue nv : cells )
        {
            String[] str = nv.getValue().split( "_" );
            Long row = Long.valueOf( str[0] );
            Long col = Long.valueOf( str[1] );
            List<?> list = locationList( 5L, parent_id, row, col );
            if ( !list.isEmpty() )
            {
                uploadInfo.setCode( Constants.LocationNotEmpty );
                throw new RuntimeException();
            }
            
            id = container( division_id, parent_id, style_id, value + (( postfix==null ) ? "" : postfix), row, col, 5L, action ).getStructure_id();
            if ( postfix != null)
                postfix++;
        }
        return id;
    }


    /**
     * Fills one parent with children, level by level, using the Initialize entry for each level.
     * The grid size comes from the parent's entry and the style and name from the child level's
     * entry. For example, level 0 Rack 2x3 and level 1 Box 9x9 give six Boxes under a Rack, and
     * each Box then stops because level 2 has no entry.
     */
    private void initializeContainer( Long division_id, Long parent_id, Long level, Map<Long, Initialize> values, Initialize parent, 
            Action action, UploadInfo uploadInfo ) throws Exception
    {
        // level is a local copy, so each recursive call moves one level deeper without changing
        // the caller's count.
        level++;
        Initialize initialize = values.get( level );
        if ( initialize == null ) return;
        // The postfix counter is local to this call, so numbering restarts under each parent: with
        // Box and postfix 1 under a 2x2 parent, every parent gets Box1 to Box4.
        Long postfix=null;
        if ( initialize.getPostfix() != null )
        {
            postfix = initialize.getPostfix();
        }
        
        for ( long row = 0; row < parent.getMaxrow(); row++ )
        {
            for ( long col = 0; col < parent.getMaxcol(); col++ )
            {
                Long style_id = initialize.getStyle();

                // postfix++ appends the current number and then increments it. The recursion fills
                // each new child before its next sibling is created.
                Structure container = container( division_id, parent_id, style_id, initialize.getName() + (( postfix==null )? "":postfix++), row, col, 5L, action );
                initializeContainer( division_id, container.getStructure_id(), level, values, initialize, action, uploadInfo  );
            }
        }
    }
    
    /**
     * Places level-0 containers in the selected cells and fills each one recursively. Cells use
     * the same "row_col" form as addContainer, and a taken cell aborts the whole call.
     */
    @Override
    @Transactional
    public void initializeContainer( Long division_id, Long parent_id, List<NameValue> cells, 
            Map<Long, Initialize> values, User user, UploadInfo uploadInfo ) throws Exception
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 33L );
        getEntityManager().persist( action );
        
        Long level = 0L;
        Initialize initialize = values.get( level );
        // With no level-0 entry the call returns early, and the Action persisted above is still
        // committed.
        if ( initialize == null ) return;
        Long postfix=null;
        if ( initialize.getPostfix() != null )
        {
            postfix = initialize.getPostfix();
        }
        
        for ( NameValue nv : cells )
        {
            String[] str = nv.getValue().split( "_" );
            Long row = Long.valueOf( str[0] );
            Long col = Long.valueOf( str[1] );
            List<?> list = locationList( 5L, parent_id, row, col );
            if ( !list.isEmpty() )
            {
                uploadInfo.setCode( Constants.LocationNotEmpty );
                throw new RuntimeException();
            }
            
            Long style_id = initialize.getStyle();

            // Unlike the private overload, the postfix here keeps counting across all selected
            // cells.
            Structure container = container( division_id, parent_id, style_id, initialize.getName() + (( postfix==null )? "":postfix++), row, col, 5L, action );
            initializeContainer( division_id, container.getStructure_id(), level, values, initialize, action, uploadInfo  );
        }
    }
    
    /**
     * Builds a whole storage layout from one map: a type and a style for each entry, then a
     * container tree.
     */
    @Override
    @Transactional
    public void quickSetup( Long division_id, Map<Long, Initialize> values, long row, User user, UploadInfo uploadInfo )
            throws Exception
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 34L );
        getEntityManager().persist( action );

        Structure structure = null;
        Long parent = null;
        int i =1;
        // One type record (parent 2) is created per entry, in the map's iteration order. Column 4
        // holds the name, column 5 is 1 only for the last entry, column 6 is 1, and each type
        // links to the previous one with type 20. The entry's type and style fields are replaced
        // with the new ids. Example: Rack 2x3 then Box 9x9 give styles "Rack 2X3" and "Box 9X9",
        // with Box linked under Rack.
        for ( Map.Entry<Long, Initialize> entry : values.entrySet() )
        {
            Initialize value = entry.getValue();
            structure = newStructure( division_id, 2L, 2L, action.getAction_id() );

            addValue( structure.getStructure_id(), 4L, value.getName(), action.getAction_id() );
            addValue( structure.getStructure_id(), 5L, Integer.toString( (values.size() == i )?1:0 ), action.getAction_id() );
            addValue( structure.getStructure_id(), 6L, Integer.toString( 1 ), action.getAction_id() );
            if ( parent != null ) 
                actionLog( structure.getStructure_id(), parent, 20L, action.getAction_id() );

            value.setType( structure.getStructure_id() );
            parent = structure.getStructure_id();
            i++;
            
            Style style = setStyle( division_id, value.getType(), value.getName() + " " + value.getMaxrow() + "X" + value.getMaxcol(), 
                    value.getMaxrow(), value.getMaxcol(), action );
            value.setStyle( style.getStyle_id() );
        }
        
        // The tree below is built by level keys, while the type chain above follows iteration
        // order; the two line up when the map iterates in key order.
        Long level = 0L;
        Initialize initialize = values.get( level );
        if ( initialize == null ) return;
        Long postfix=null;
        if ( initialize.getPostfix() != null )
        {
            postfix = initialize.getPostfix();
        }
        
        Long style_id = initialize.getStyle();
        // The top container is placed with the division id as its parent, at the given row and
        // column 0, and no occupancy check is made first.
        Structure container = container( division_id, division_id, style_id, initialize.getName() + (( postfix==null )? "":postfix++), row, 0L, 5L, action );
        initializeContainer( division_id, container.getStructure_id(), level, values, initialize, action, uploadInfo );
    }


    /**
     * Detaches a container from its parent by closing its active type-5 link. Its children keep
     * their links to it, so the whole subtree leaves the tree together.
     */
    @Override
    @Transactional
    public void removeContainer( Long structure_id, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 35L );
        getEntityManager().persist( action );

        Query query = entityManager.createNativeQuery(
                "update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=5 and active=true" );
        query.setParameter( "action_id", action.getAction_id() );
        query.setParameter( "structure_id", structure_id );
        query.executeUpdate();
    }

    /**
     * Removes a node from a list-style parent and closes the gap in the row numbers of its
     * siblings.
     */
    @Override
    @Transactional
    public void removeNode( Long structure_id, User user )
    {
        List<Position> positions = new ArrayList<>();

        // The siblings are read before the node's link is closed: every other active type-5 child
        // of the same parent, ordered by the numeric value in column 12.
        ResultSet rs = query( "select al.structure_id as structure_id,vv.numerical as row from USE_ActionLog al,V_ValueExt vv where "
                + "al.structure_id!=" + structure_id + " and "
                + "al.parent_id in "
                + "( select al1.parent_id from USE_ActionLog al1 where al1.structure_id=" + structure_id + " and al1.actiontype_id=5 "
                + "and al1.active=true) "
                + "and al.actiontype_id=5 and al.active=true and al.structure_id=vv.parent_id and vv.columnstyle_id=12 order by vv.numerical" );
        if ( rs != null )
            try
            {
                while ( rs.next() )
                {
                    Position position = new Position();
                    position.setParent( rs.getLong( "structure_id" ) );
                    position.setRow( rs.getInt( "row" ) );
                    positions.add( position );
                }
                rs.close();
            }
            catch ( SQLException e )
            {
                e.printStackTrace();
            }

        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 35L );
        getEntityManager().persist( action );

        Query query = entityManager.createNativeQuery(
                "update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=5 and active=true" );
        query.setParameter( "action_id", action.getAction_id() );
        query.setParameter( "structure_id", structure_id );
        query.executeUpdate();

        // Renumbers the siblings from 0 and writes only the rows that change: siblings at 0, 2 and
        // 3 after removing 1 keep 0 and move to 1 and 2.
        Long row = 0L;
        for ( Position position : positions )
        {
            if ( row.longValue() != position.getRow() )
            {
                updateValue( position.getParent(), 12L, row.toString(), action.getAction_id() );
            }
            row++;
        }
    }

    /**
     * Renames a container through its column-11 value.
     */
    @Override
    @Transactional
    public void renameContainer( Long structure_id, String value, User user )
    {
        Action action = new Action();
        action.setUser_id( user.getUser_id() );
        action.setActionname_id( 36L );
        getEntityManager().persist( action );

        updateValue( structure_id, 11L, value, action.getAction_id() );
    }
    
    /**
     * Fills position with the parent, row and column of a node from V_Nodes, using the first row
     * only. Position is left untouched when the node is not found or the read fails.
     */
    private void nodePosition( Long id, Position position )
    {
        ResultSet rs = query( "select parent,row,col from V_Nodes where node=" + id );
        if ( rs != null )
        {
            try
            {
                if ( rs.next() )
                {
                    position.setParent( rs.getLong( "parent" ) );
                    position.setRow( rs.getInt( "row" ) );
                    position.setCol( rs.getInt( "col" ) );
                }
                rs.close();
            }
            catch ( SQLException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists every child of a parent from V_Nodes, ordered by row and then column.
     */
    private void nodePositions( Long parent, List<Position> positions )
    {
        ResultSet rs = query( "select node,row,col from V_Nodes where parent=" + parent +
                " order by row,col" );
        if ( rs != null )
        {
            try
            {
                while ( rs.next() )
                {
                    Position position = new Position();
                    position.setNode( rs.getLong( "node" ) );
                    position.setRow( rs.getInt( "row" ) );
                    position.setCol( rs.getInt( "col" ) );
                    positions.add( position );
                }
                rs.close();
            }
            catch ( SQLException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives each node in sort the row equal to its list index. A row is written only when it
     * differs, or always for the moved node, whose stored row may match only by chance. Example:
     * sort [7, 3, 9] with stored rows 0, 0, 1 and 3 moved: 7 stays 0, 3 gets 1, and 9 gets 2.
     */
    private void updatePosition( Long structure_id, String[] sort, Action action )
    {
        int row = 0;

        for ( String str : sort )
        {
            Long id = Long.valueOf( str );

            Position position = new Position();
            nodePosition( id, position );

            if ( row != position.getRow() || id.equals( structure_id ) )
            {
                updateValue( id, 12L, Integer.toString( row ), action.getAction_id() );
            }
            row++;
        }
    }

    /**
     * Steps one cell forward in row-major order inside the parent grid. With maxcol 3, (0,1) gives
     * (0,2) and (0,2) gives (1,0). maxrow is not checked here.
     */
    private Position nextPosition( Element parent, int row, int col )
    {
        if ( col >= ( parent.getMaxcol() - 1 ) )
        {
            col = 0;
            row++;
        }
        else
        {
            col++;
        }
        Position position = new Position();
        position.setRow( row );
        position.setCol( col );
        return position;
    }

    /**
     * Places the moved node in grid order and pushes back the nodes it displaces, walking sort in
     * its given order.
     */
    private void updatePosition( Long parent_id, Long structure_id, String[] sort, Action action )
    {
        Element parent = new Element();
        containerValues( parent, parent_id );
        boolean next = false;
        boolean move = false;

        int last_row = 0;
        int last_col = 0;
        for ( String str : sort )
        {
            Long id = Long.valueOf( str );

            Position position = new Position();
            nodePosition( id, position );
            if ( move )
            {
                // After the move, a node is shifted only when it sits exactly on the cell just
                // taken, and the shift can cascade. Example with maxcol 3 and sort [a(0,0), m,
                // b(0,1), c(0,2)]: m goes to (0,1), b to (0,2), and c to (1,0). A node that does
                // not collide stops the cascade.
                if ( last_row == position.getRow() && last_col == position.getCol() )
                {
                    Position current = nextPosition( parent, last_row, last_col );
                    last_row = current.getRow();
                    last_col = current.getCol();
                    updateValue( id, 12L, Integer.toString( last_row ), action.getAction_id() );
                    updateValue( id, 13L, Integer.toString( last_col ), action.getAction_id() );
                }
            }
            else
            {
                // Before the moved node is reached, the last position seen is remembered. The
                // moved node then takes the cell after it, or the last position read when it is
                // first in the list, which is (0,0).
                if ( id.equals( structure_id ) )
                {
                    move = true;
                    if ( next )
                    {
                        Position current = nextPosition( parent, last_row, last_col );
                        last_row = current.getRow();
                        last_col = current.getCol();
                    }
                    updateValue( id, 12L, Integer.toString( last_row ), action.getAction_id() );
                    updateValue( id, 13L, Integer.toString( last_col ), action.getAction_id() );
                }
                else
                {
                    last_row = position.getRow();
                    last_col = position.getCol();
                    next = true;
                }
            }
        }
    }

    // Collects the subtree below structure_id (up to ten levels deep) and re-parents its linked entries to dst_id.
    private void updateRoot( long structure_id, long dst_id, long src_id, long action_id )
    {
        // Nothing runs when the source and destination roots are the same. The SQL is sent as
        // several statements in one executeUpdate. The temporary table is dropped at commit, so
        // the statements must run within this call's transaction.
        if ( dst_id != src_id )
        {
            StringBuilder str = new StringBuilder();
            str.append( "CREATE TEMPORARY table relation ( "
                    + "structure_id bigint, "
                    + "parent_id bigint ) ON COMMIT DROP; " );

            // Seeds the relation table with the moved node's own active type-5 link; each pass of
            // the loop then adds the type-5 children of the nodes already collected, one level per
            // pass. Nodes deeper than the number of passes are not collected.
            str.append( "insert into relation "
                    + "select al5.structure_id,al5.parent_id from USE_ActionLog al5 where al5.structure_id=" + structure_id + " and "
                    + "al5.actiontype_id=5 and al5.active=true; " );

            for ( int i = 0; i < Constants.SQL_LEVELS; i++ )
            {
                str.append( "insert into relation "
                        + "select al.structure_id,al.parent_id from USE_ActionLog al where "
                        + "al.parent_id in (select rl.structure_id from relation rl) and "
                        + "al.actiontype_id=5 and al.active=true and "
                        + "al.structure_id not in (select rl.structure_id from relation rl); " );
            }

            // Points the active type-34 links of every location that hangs by type 8 off a
            // collected node at dst_id, and overwrites their action_id in place. For example,
            // moving a box from root 10 to root 20 makes its plates' locations report root 20.
            str.append( "update USE_ActionLog set parent_id=" + dst_id + ",action_id=" + action_id + " "
                    + "where "
                    + "actiontype_id=34 and active=true and parent_id!=" + dst_id + " and "
                    + "structure_id in "
                    + "( "
                    + "select al8.structure_id "
                    + "from relation as rl,USE_ActionLog as al8 "
                    + "where al8.parent_id=rl.structure_id and al8.actiontype_id=8 and al8.active=true "
                    + ");" );
            Query query = entityManager.createNativeQuery( str.toString() );
            query.executeUpdate();
        }
    }

	/**
	 * Set by containerPath to the structure_id of the last row it read. rootContainer and
	 * vialLocationAdd read it right after that call, so the value carries over from one call to
	 * the next on the same instance.
	 */
	private Long root_id = 0L;
	/**
	 * The name from the last row containerPath read; rootName() returns it as is.
	 */
	private String rootName = "";


	/**
	 * Moves a container to another parent and cell. The type-34 root links are fixed first with
	 * the caller's dst_id and src_id. The parent link is replaced only when the parent actually
	 * changes, and then the grid positions are updated under the new parent.
	 */
	@Override
	@Transactional
	public void moveContainer(Long parent_id, Long structure_id, String[] sort, long dst_id, long src_id, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(37L); // node position
		this.getEntityManager().persist(action);

		this.updateRoot(structure_id, dst_id, src_id, action.getAction_id());

		Position position = new Position();
		this.nodePosition(structure_id, position);
		if (!parent_id.equals(position.getParent())) {
			Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=5 and active=true");
			query.setParameter("action_id", action.getAction_id());
			query.setParameter("structure_id", structure_id);
			query.executeUpdate();
			this.actionLog(structure_id, parent_id, 5L, action.getAction_id());
		}
		this.updatePosition(parent_id, structure_id, sort, action);
	}

	/**
	 * Moves a node in a list-style tree, where only the row counts.
	 */
	@Override
	@Transactional
	public void moveNode(Long parent_id, Long structure_id, String[] sort, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(37L); // node position
		this.getEntityManager().persist(action);

		Position position = new Position();
		this.nodePosition(structure_id, position);
		// When the parent changes, the old link is closed and a new one added. The old parent's
		// children are then read again after that change and renumbered from 0, and the new order
		// is applied with the moved node always written.
		if (!parent_id.equals(position.getParent())) {
			Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=5 and active=true");
			query.setParameter("action_id", action.getAction_id());
			query.setParameter("structure_id", structure_id);
			query.executeUpdate();
			this.actionLog(structure_id, parent_id, 5L, action.getAction_id());

			// renumber the rows of the previous parent's children
			List<Position> positions = new ArrayList<Position>();
			this.nodePositions(position.getParent(), positions);
			Long row = 0L;
			for (Position tmp : positions) {
				if (!row.equals(tmp.getRow())) {
					this.updateValue(tmp.getNode(), 12L, row.toString(), action.getAction_id());
				}
				row = row + 1;
			}
			this.updatePosition(structure_id, sort, action);
		} else {
			// Within the same parent, passing 0 as the moved id means only rows that changed are
			// written.
			this.updatePosition(0L, sort, action);
		}
	}

	/**
	 * Single-pass move for list-style parents: rows are numbered from 0 in sort order. The moved
	 * node is relinked, and given its row, only when its parent differs; every other node is
	 * rewritten only when its row differs.
	 */
	@Transactional
	public void moveContainer1(Long parent_id, Long structure_id, String[] sort, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(37L); // node position
		this.getEntityManager().persist(action);

		Long row = 0L;
		for (String str : sort) {
			Long id = Long.valueOf(str);
			Position position = new Position();
			this.nodePosition(id, position);
			if (structure_id.equals(id) && !parent_id.equals(position.getParent())) {
					Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=5 and active=true");
					query.setParameter("action_id", action.getAction_id());
					query.setParameter("structure_id", structure_id);
					query.executeUpdate();
					this.updateValue(structure_id, 12L, row.toString(), action.getAction_id());
					actionLog(structure_id, parent_id, 5L, action.getAction_id());
		        } else {
				    if (!row.equals(position.getRow()))
					    this.updateValue(id, 12L, row.toString(), action.getAction_id());
			    }
			row = row + 1;
		}
	}
	
	/**
	 * Finds records whose column-11 value equals name exactly and returns, for each, the record id
	 * and its parent through an active link of the given type. The caller closes the ResultSet.
	 */
	@Override
	public ResultSet search(String name, Long actiontype_id) {
	    try {
			PreparedStatement statement = 
				((HibernateEntityManager)this.entityManager).getSession().connection().prepareStatement(
				"select cv.value, al1.parent_id as id, al2.parent_id as parent from USE_ActionLog al1, USE_ActionLog al2, USE_ColumnValue cv " +
				"where cv.value=? and cv.columnstyle_id=11 and cv.columnvalue_id=al1.structure_id and al1.actiontype_id=4 and al1.active=true and al1.parent_id=al2.structure_id " +
				"and al2.actiontype_id=? and al2.active=true");
			statement.setString(1, name);
			statement.setLong(2, actiontype_id);
			statement.closeOnCompletion();
			return statement.executeQuery();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return null;
	}

	/**
	 * Returns the record's first-position value, reading only active columns whose pos_y is 1, and
	 * returns "" when nothing fits or the read fails.
	 */
	@Override
	public String firstValue(Long id) {
	    ResultSet rs = this.query(
	        new StringBuilder("select cv.columnstyle_id,cv.value from USE_ActionLog al,USE_ColumnValue cv,USE_ColumnStyle cs where al.parent_id=").append(id)
	        .append(" and al.actiontype_id=4 and al.active=true and ")
	        .append("al.structure_id=cv.columnvalue_id and cv.columnstyle_id=cs.columnstyle_id and ")
	        .append("cs.active=true and cs.pos_y=1")
	        .toString());
	    if (rs == null) {
	    	return "";
	    }
	    try {
		    boolean active = true;
		    while (rs.next()) {
		    	Long columnstyle_id = rs.getLong("columnstyle_id");
	        	String value = rs.getString("value");
		    	// Column 14 is passed over, and a 0 in column 15 marks the record inactive. The
		    	// query has no ORDER BY, so column 15 only affects the rows read after it.
		    	if (columnstyle_id == 14L) { // skipped
		    	} else if (columnstyle_id == 15L) { // active
		    		if (value.equals("0")) active = false;
		    		continue;
		        } else if (active) {
		    	    rs.close();
		    	    return value;
		    	}
		    }
		    rs.close();
            return "";
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Creates a container type (parent 2). Column 4 holds the name, column 5 the holder flag as 0
	 * or 1, and column 6 is 1. A positive type_parent adds a type-20 link to the parent type. The
	 * returned Type is built from the inputs and is not an entity.
	 */
	@Override
	@Transactional
	public Type addType(Long division_id, Long type_parent, String value, int holder, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(2L);
		this.getEntityManager().persist(action);

		Structure structure = this.newStructure(division_id, 2L, 2L, action.getAction_id());
		this.addValue(structure.getStructure_id(), 4L, value, action.getAction_id());
		this.addValue(structure.getStructure_id(), 5L, Integer.toString(holder), action.getAction_id());
		this.addValue(structure.getStructure_id(), 6L, Integer.toString(1), action.getAction_id());
		if (type_parent > 0)
		    this.actionLog(structure.getStructure_id(), type_parent, 20L, action.getAction_id());

		Type type = new Type();
		type.setType_id(structure.getStructure_id());
		type.setType_parent(type_parent);
		type.setName(value);
		type.setIsholder(holder != 0);
		type.setIsactive(true);
		return type;
	}

	/**
	 * Re-parents a type by closing all its active type-20 links and writing one new link, whatever
	 * value type_parent holds.
	 */
	@Override
	@Transactional
	public void typeParentEdit(Long type_id, Long type_parent, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(38L); // type_parent_edit
		this.getEntityManager().persist(action);
		
		Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=20 and active=true");
		query.setParameter("action_id", action.getAction_id());
		query.setParameter("structure_id", type_id);
		query.executeUpdate();
		this.actionLog(type_id, type_parent, 20L, action.getAction_id());

	}

	
	/**
	 * Creates a style record (parent 3). Column 7 holds the name, 8 maxrow, 9 maxcol, and 10 is 1.
	 * A type-6 link ties it to its type. The returned Style mirrors those values.
	 */
	private Style setStyle(Long division_id, Long type_id, String value, Long maxrow, Long maxcol, Action action) {
		Structure structure = this.newStructure(division_id, 2L, 3L, action.getAction_id());
		this.addValue(structure.getStructure_id(), 7L, value, action.getAction_id());
		this.addValue(structure.getStructure_id(), 8L, Long.toString(maxrow), action.getAction_id());
		this.addValue(structure.getStructure_id(), 9L, Long.toString(maxcol), action.getAction_id());
		this.addValue(structure.getStructure_id(), 10L, Integer.toString(1), action.getAction_id());
		this.actionLog(structure.getStructure_id(), type_id, 6L, action.getAction_id());

		Style style = new Style();
		style.setStyle_id(structure.getStructure_id());
		style.setName(value);
		style.setMaxrow(maxrow);
		style.setMaxcol(maxcol);
		style.setType_id(type_id);
		return style;
	}

	/**
	 * Adds a style under its own Action; quickSetup calls setStyle directly under its own Action
	 * instead.
	 */
	@Override
	@Transactional
	public Style styleAdd(Long division_id, Long type_id, String value, Long maxrow, Long maxcol, User user) {

		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(39L); // style_add
		this.getEntityManager().persist(action);

		return this.setStyle(division_id, type_id, value, maxrow, maxcol, action);
	}
	
	
	/**
	 * Upserts the user's current experiment for the division: an existing row is updated,
	 * otherwise one is inserted. All three ids are written into the SQL text.
	 */
	private void chemicalProperty(Long division_id, Long id, Long user_id) {
		String str = "";
		if (this.getCountI(
				new StringBuilder("select count(*) from USE_ChemicalProperty where division_id=").append(division_id).append(" and user_id=").append(user_id)
				.toString()) > 0L) {
			str = new StringBuilder("update USE_ChemicalProperty set chemicalexperiment_id=").append(id)
					.append(" where division_id=").append(division_id)
					.append(" and user_id=").append(user_id)
					.toString();
		} else {
			str = new StringBuilder("insert into USE_ChemicalProperty (division_id,user_id,chemicalexperiment_id) values(")
					.append(division_id)
					.append(",")
					.append(user_id)
					.append(",")
					.append(id)
					.append(")")
					.toString();
		}
		Query query = this.entityManager.createNativeQuery(str);
		query.executeUpdate();
	}

	/**
	 * Despite its name, this overload creates a new experiment. It also grants the creating user
	 * access through a ChemicalExperimentUser row and makes the experiment the user's current one.
	 */
	@Override
	@Transactional
	public Long editChemicalExperiment(ChemicalExperiment chemicalExperiment, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(50L); // chemical experiment edit
		this.getEntityManager().persist(action);

		chemicalExperiment.setAction_id(action.getAction_id());
		this.getEntityManager().persist(chemicalExperiment);
		
		ChemicalExperimentUser chemicalExperimentUser = new ChemicalExperimentUser();
		chemicalExperimentUser.setUser_id(user.getUser_id());
		chemicalExperimentUser.setChemicalexperiment_id(chemicalExperiment.getChemicalexperiment_id());
		chemicalExperimentUser.setAction_id(action.getAction_id());
		this.getEntityManager().persist(chemicalExperimentUser);
		
        this.chemicalProperty(chemicalExperiment.getDivision_id(), chemicalExperiment.getChemicalexperiment_id(), user.getUser_id());

		return chemicalExperiment.getChemicalexperiment_id();
	}

	/**
	 * Merges changes into an existing experiment, with no Action.
	 */
	@Override
	@Transactional
	public void editChemicalExperiment(ChemicalExperiment chemicalExperiment) {
		this.getEntityManager().merge(chemicalExperiment);
	}

	@Override
	@Transactional
	public void setChemicalProperty(Long division_id, Long chemicalExperiment_id, User user) {
		this.chemicalProperty(division_id, chemicalExperiment_id, user.getUser_id());
	}
	
	/**
	 * Suppresses an experiment by setting action_off_id.
	 */
	@Override
	@Transactional
	public void suppressChemicalExperiment(ChemicalExperiment chemicalExperiment, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(51L); // chemical experiment suppress
		this.getEntityManager().persist(action);

		chemicalExperiment.setAction_off_id(action.getAction_id());
		this.getEntityManager().merge(chemicalExperiment);
	}

	/**
	 * Grants each listed user access under one Action, without checking for grants already
	 * present. The return value is always 0.
	 */
	@Override
	@Transactional
	public Long grantChemicalExperimentUsers(Long chemicalexperiment_id, List<Long> users, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(52L); // chemical experiment users grant
		this.getEntityManager().persist(action);

		for(Long id : users) {
			ChemicalExperimentUser chemicalExperimentUser = new ChemicalExperimentUser();
			chemicalExperimentUser.setUser_id(id);
			chemicalExperimentUser.setChemicalexperiment_id(chemicalexperiment_id);
			chemicalExperimentUser.setAction_id(action.getAction_id());
			this.getEntityManager().persist(chemicalExperimentUser);
		}

		return 0L;
	}

	/**
	 * Revokes one user's access by closing that grant row.
	 */
	@Override
	@Transactional
	public void revokeChemicalExperimentUser(ChemicalExperimentUser chemicalExperimentUser, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(53L); // chemical experiment users revoke
		this.getEntityManager().persist(action);

		chemicalExperimentUser.setAction_off_id(action.getAction_id());
		this.getEntityManager().merge(chemicalExperimentUser);
	}
	
	/**
	 * Creates num chemicals with item ids 1 to num and names made from a random number below
	 * 100000, so names can repeat.
	 */
	@Override
	@Transactional
	public void addChemicals(Long division_id, Long num, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(54L); // chemical add num
		this.getEntityManager().persist(action);
		Random generator = new Random();

		for (Long i = 1L; i <= num; i++) {
		    Chemical chemical = new Chemical();
		    chemical.setAction_id(action.getAction_id());
		    chemical.setItem("Chemical Name " + generator.nextInt(100000));
		    chemical.setItem_id(i);
		    entityManager.persist(chemical);
		}
		
	}

	/**
	 * Creates num samples under chemical group_id, with item ids 1 to num and random names.
	 */
	@Override
	@Transactional
	public void addChemicalSamples(Long group_id, Long num, User user) {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(55L); // chemical sample add num
		this.getEntityManager().persist(action);
		Random generator = new Random();

		for (Long i = 1L; i <= num; i++) {
		    ChemicalSample chemicalSample = new ChemicalSample();
		    chemicalSample.setAction_id(action.getAction_id());
		    chemicalSample.setItem("Chemical Sample " + generator.nextInt(100000));
		    chemicalSample.setItem_id(i);
		    chemicalSample.setChemical_id(group_id);
		    this.entityManager.persist(chemicalSample);
		}
	}

	/**
	 * Saves a measurement and its note, then one Curve row per CSV line.
	 */
	@Override
	@Transactional
	public void uploadMeasurements(
			Long division_id, Long experiment, Long id, 
			UploadInfo uploadInfo, Note note, CSVReader reader, User user) throws Exception {
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(56L); // upload measurements
		this.getEntityManager().persist(action);
		
		Measurement measurement = new Measurement();

		measurement.setExperiment_id(experiment);
		measurement.setParent_id(id);
		measurement.setPtype(Constants.MEASUREMENT_CHEMICAL_SAMPLE);
		measurement.setAction_id(action.getAction_id());
		this.getEntityManager().persist(measurement);
		
		note.setAction_id(action.getAction_id());
		note.setParent_id(id);
		note.setPtype(Constants.NOTE_CHEMICAL_SAMPLE);
		this.getEntityManager().persist(note);
		
		String[] nextLine;
		int row = 1;
		// Each line must have exactly two numeric cells: the first is y and the second x, so
		// "3.5,10" stores y 3.5 and x 10. A bad line sets a message with its row number, counted
		// from 1, and rolls back the whole upload. An empty file leaves a measurement with no
		// curve rows.
		while ((nextLine = reader.readNext()) != null) {
			if (nextLine.length != 2) {
				uploadInfo.setCode("The file should have two columns");
				throw new RuntimeException();
			}
			Curve curve = new Curve();
			try {
				curve.setY(new BigDecimal(nextLine[0]));
			} catch (Exception ex) {
				uploadInfo.setCode("Incorrect value in row " + row + " column 1, should be namber");
				throw new RuntimeException();
			}
			try {
				curve.setX(new BigDecimal(nextLine[1]));
			} catch (Exception ex) {
				uploadInfo.setCode("Incorrect value in row " + row + " column 2, should be namber");
				throw new RuntimeException();
			}
			curve.setMeasurement_id(measurement.getMeasurement_id());
			this.getEntityManager().persist(curve);
			row = row + 1;
	    }
	}

	/**
	 * Saves the chosen measurement entity, with no Action.
	 */
	@Override
	@Transactional
	public void selectChemicalMeasurement(SelectedChemicalMeasurement measurement) {
	    this.getEntityManager().persist(measurement);
	}

	/**
	 * Returns the name left by the last containerPath call, or "" before any call.
	 */
	@Override
	public String rootName() {
		return this.rootName;
	}

	/**
	 * Joins the names returned by ContainerPathName, putting Constants.PathSeparator between them.
	 * Each row overwrites root_id and rootName, so after the loop both hold the last row's values:
	 * rows Site, Freezer and Rack give a path Site, Freezer, Rack and leave rootName at Rack. With
	 * no rows, "" is returned and both fields keep their old values.
	 */
	@Override
	public String containerPath(Long id) {
		StringBuilder path = new StringBuilder("");
		
		ResultSet rs = this.procedure("ContainerPathName", id);
		if (rs == null) {
			return path.toString();
		}
		try {
			while (rs.next()) {
				if (path.length() != 0)
					path.append(Constants.PathSeparator);
				this.root_id = rs.getLong("structure_id");
				this.rootName = rs.getString("name");
				path.append(this.rootName);
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path.toString();
	}

	/**
	 * Counts the active type-9 links into the locations that hang by type 8 off container id, and
	 * formats the count as " ( n ) "; a failed count shows as " ( null ) ".
	 */
	@Override
	public String containerPathCount(Long id) {
		BigInteger count = this.getValue(
				"select count(al9.parent_id) from USE_ActionLog al8,USE_ActionLog al9 where al8.parent_id=" + id +
				" and al8.actiontype_id=8 and al8.active=true and al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true");
		return " ( " + count + " ) ";
	}

	/**
	 * root_id is reset first, so a failed or empty path lookup returns 0 instead of a value left
	 * from an earlier call.
	 */
	@Override
	public long rootContainer(Long id) {
		this.root_id = 0L;
		this.containerPath(id);
		return this.root_id;
	}

	
	/**
	 * Creates a vial location (parent 4) holding only a row in column 12 and a column in column
	 * 13. A type-8 link ties it to the plate, and a type-34 link ties it to the root of the
	 * plate's path.
	 */
	private Structure vialLocationAdd(Long division_id, Long parent_id, int row, int col, Action action) {

		Structure structure = this.newStructure(division_id, 2L, 4L, action.getAction_id());
		this.addValue(structure.getStructure_id(), 12L, Long.toString(row), action.getAction_id());
		this.addValue(structure.getStructure_id(), 13L, Long.toString(col), action.getAction_id());
		this.actionLog(structure.getStructure_id(), parent_id, 8L, action.getAction_id());
		
		// The path of this plate is looked up for the type-34 link.
		this.rootContainer(parent_id);
	    this.actionLog(structure.getStructure_id(), this.root_id, 34L, action.getAction_id());

		return structure;
	}
	
	/**
	 * Repairs active type-8 locations that have no active type-34 root link. When none exist, no
	 * Action is created.
	 */
	@Override
	@Transactional
	public void setRootLocation() {
		
		List<ActionLog> actionLogs = this.get(
				"from ActionLog al8 where al8.actiontype_id=8 and al8.active=true and al8.structure_id not in (select al34.structure_id from ActionLog al34 where al34.actiontype_id=34 and al34.active=true)");
		if (actionLogs.size() > 0) {
		    Action action = new Action();
		    action.setUser_id(1L);
		    // The repair Action is owned by user 1, and no action name is set on it.
		    this.getEntityManager().persist(action);
		
		    for (ActionLog actionLog : actionLogs) {
		    	// Recomputes root_id for each entry, so every unrooted location is linked to the
		    	// root of its own parent, or to 0 when its parent has no path.
		    	this.rootContainer(actionLog.getParent_id());
		    	this.actionLog(actionLog.getStructure_id(), this.root_id, 34L, action.getAction_id());
		    }
		}
	}

	/**
	 * Lists the ids that setRootLocation would repair, using the same selection.
	 */
	@Override
	public List<Long> getRootLocation() {
		return this.get(
				"select al8.structure_id from ActionLog al8 where al8.actiontype_id=8 and al8.active=true and al8.structure_id not in (select al34.structure_id from ActionLog al34 where al34.actiontype_id=34 and al34.active=true)");
	}
	
	/**
	 * Lists the structures linked with the given type at one cell of a parent. Row and column are
	 * bound as text because container rows and columns are stored as text: row 3 is bound as "3".
	 */
	private List<?> locationList(Long actiontype_id, Long parent_id, Long row, Long col) {
		return this.entityManager.createNativeQuery(
				"select structure_id from V_Position where actiontype_id=:actiontype_id and parent_id=:parent_id and row=:row and col=:col")
				.setParameter("actiontype_id", actiontype_id)
				.setParameter("parent_id", parent_id)
				.setParameter("row", Long.toString(row))
				.setParameter("col", Long.toString(col))
				.getResultList();
	}
	
	/**
	 * Finds the vial location at a cell of a plate through V_VialPosition; row and column are
	 * bound as numbers here.
	 */
	private List<?> vialLocationList(Long parent_id, int row, int col) {
		return this.entityManager.createNativeQuery(
				"select vial_id from V_VialPosition where plate_id=:plate_id and row=:row and col=:col")
				.setParameter("plate_id", parent_id)
				.setParameter("row", row)
				.setParameter("col", col)
				.getResultList();
	}

	/**
	 * Lists the samples linked by an active type-9 link to the vial at a cell. An empty list means
	 * the cell is free, which every placement method checks.
	 */
	private List<?> sampleLocationList(Long parent_id, int row, int col) {
		return this.entityManager.createNativeQuery(
				"select al.structure_id from V_VialPosition vp, USE_ActionLog al where vp.plate_id=:plate_id and vp.row=:row and vp.col=:col and vp.vial_id=al.parent_id and al.actiontype_id=9 and al.active=true")
				.setParameter("plate_id", parent_id)
				.setParameter("row", row)
				.setParameter("col", col)
				.getResultList();
	}

    /**
     * Reuses the existing vial location at the cell, or creates one. Native queries return the id
     * as BigInteger, hence the cast.
     */
    private Structure vialLocation(Long division_id, Long parent_id, int row, int col, Action action) {
		List<?> list = this.vialLocationList(parent_id, row, col);
		if (list.isEmpty()) {
			return this.vialLocationAdd(division_id, parent_id, row, col, action);
		}
		return this.getEntityManager().find(Structure.class, ((BigInteger) list.get(0)).longValue());
    }

	/**
	 * Closes every active link of one type from a structure, whatever its parent.
	 */
	private void inactivateStructure(Long structure_id, Long actiontype_id, Long action_id) {
		Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=:actiontype_id and active=true");
		query.setParameter("structure_id", structure_id);
		query.setParameter("actiontype_id", actiontype_id);
		query.setParameter("action_id", action_id);
		query.executeUpdate();
	}
	
	/**
	 * Closes only the active link of one type from a structure to one given parent.
	 */
	private void inactivateParentStructure(Long structure_id, Long parent_id, Long actiontype_id, Long action_id) {
		Query query = this.entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where parent_id=:parent_id and structure_id=:structure_id and actiontype_id=:actiontype_id and active=true");
		query.setParameter("structure_id", structure_id);
		query.setParameter("parent_id", parent_id);
		query.setParameter("actiontype_id", actiontype_id);
		query.setParameter("action_id", action_id);
		query.executeUpdate();
	}

	/**
	 * Creates vials samples for a batch and a shipment, without placing them in any vial. A batch
	 * without an id is persisted first, and the template is linked to it with type 26. Each sample
	 * gets an optional generated barcode in column 16, an image link (24), a batch link (21) and a
	 * shipping link (22). Generated barcodes then advance the stored prefix counter: start 100
	 * with three samples stores 103.
	 */
	@Override
	@Transactional
	public Long addSubject(Long division_id, Long template_id, Batch b, Long vials, List<NameValue> nv, Long image_id,
			boolean barcodes, Long prefix_id, Shipping ship, User user, UploadInfo upload_info) throws Exception {

		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(10L); // CREATE
		this.getEntityManager().persist(action);

		if (b.getBatch_id() == null) {
			b.setAction_id(action.getAction_id());
			b.setDivision_id(division_id);
			this.entityManager.persist(b);

			// structuretype BATCH actiontype ADD structure_id=object_id
			this.actionLog(template_id, b.getBatch_id(), 26L, action.getAction_id());
		}

		ship.setAction_id(action.getAction_id());
		this.getEntityManager().persist(ship);

		Prefix prefix = null;
		if (barcodes == true) {
			prefix = this.setPrefixes(prefix_id);
		}

		boolean fv = true;
		for (int x = 0; x < vials; ++x) {
			Long structure_id = this.importRow(fv, division_id, template_id, nv, action);
			fv = false;

			if (barcodes == true) {
				this.addValue(structure_id, 16L, generate(prefix), action.getAction_id());
			} else {
				this.addValue(structure_id, 16L, "", action.getAction_id());
			}

			// structuretype VIAL actiontype ADD + optional actiontype IMAGE
			this.actionLog(structure_id, image_id, 24L, action.getAction_id());
			// structuretype VIAL actiontype ADD to structuretype BATCH
			this.actionLog(structure_id, b.getBatch_id(), 21L, action.getAction_id());
			// structuretype VIAL actiontype ADD to structuretype SHIPPING
			this.actionLog(structure_id, ship.getShipping_id(), 22L, action.getAction_id());
		}

		if (barcodes == true) {
			this.changeNumericalValue(prefix.getPrefix_id(), 18L,
					4L /* structuretype VIALS actiontype CHANGE */, prefix.getStart());
		}

		return b.getBatch_id();
	}

	/**
	 * Places samples listed by barcode into one box, creating any barcode that is not yet known.
	 */
	@Override
	@Transactional
	public Long addBatchBarcodes(Long division_id, Long template_id, Batch b, Long container_id,
			List<ImportBarcode> cells, List<NameValue> nv, Long image_id, User user, UploadInfo upload_info)
			throws Exception {
		// create Action
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(10L); // CREATE
		this.getEntityManager().persist(action);

		Element e = new Element();
		containerValues(e, container_id);

		if (b.getBatch_id() == null) {
			b.setAction_id(action.getAction_id());
			b.setDivision_id(division_id);
			this.entityManager.persist(b);

			// structuretype BATCH actiontype ADD structure_id=object_id
			this.actionLog(template_id, b.getBatch_id(), 26L, action.getAction_id());
		}

		List<?> l;
		ResultSet rs;
		Connection connection;
		boolean fv = true;
		for (ImportBarcode cell : cells) {
			Long sample_id = null;
			// A cell outside the box bounds from containerValues stops everything: row 8 in an 8 x
			// 12 box sets "Check sample location, this box is 8 x 12".
			if (cell.getRow() >= e.getMaxrow() || cell.getCol() >= e.getMaxcol()) {
				upload_info.setCode("Check sample location, this box is " + e.getMaxrow() + " x " + e.getMaxcol());
				throw new RuntimeException();
			}
			// The barcode lookup is limited to the division; with several matches, the last row
			// read wins.
			connection = ((HibernateEntityManager) entityManager).getSession().connection();
			PreparedStatement ps = connection.prepareStatement(
					"select al4.parent_id from USE_ColumnValue cv,USE_ActionLog al4,USE_Structure st"
							+ " where cv.value=? and cv.columnstyle_id=16 and"
							+ " cv.columnvalue_id=al4.structure_id and al4.actiontype_id=4 and al4.active=true and"
							+ " al4.parent_id=st.structure_id and st.division_id=" + division_id);
			ps.setString(1, cell.getBarcode());
			rs = ps.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					sample_id = rs.getLong(1);
				}
				rs.close();
			}
			ps.close();
			if (sample_id != null) {
				long plate_id = 0;
				Long vial_id = null;
				long srow = 0;
				long scol = 0;
				PreparedStatement ps1 = connection.prepareStatement(
						"select\tvs.plate_id,vs.vial_id,vs.row,vs.col from V_VialsSample vs where vs.sample_id=?");
				ps1.setLong(1, sample_id);
				ResultSet rs1 = ps1.executeQuery();
				if (rs1 != null) {
					while (rs1.next()) {
						plate_id = rs1.getLong(1);
						vial_id = rs1.getLong(2);
						srow = rs1.getLong(3);
						scol = rs1.getLong(4);
					}
					rs1.close();
				}
				ps1.close();
				// A known sample already in a vial is moved only if it is elsewhere. Any sample
				// occupying the target cell loses its type-9 link, the moved sample's link to its
				// old vial closes, and it is linked to the target vial.
				if (vial_id != null) {
					if (plate_id != container_id || srow != cell.getRow() || scol != cell.getCol()) {
						l = this.sampleLocationList(container_id, cell.getRow(), cell.getCol());
						if (!l.isEmpty()) {
							this.inactivateStructure(((BigInteger) l.get(0)).longValue(), 9L, action.getAction_id());
						}
						// structuretype PARENT
						this.inactivateParentStructure(sample_id, vial_id, 9L, action.getAction_id());
						Structure vial = this.vialLocation(division_id, container_id, cell.getRow(), cell.getCol(),
								action);
						// structuretype VIAL to VIAL actiontype CHANGE
						this.actionLog(sample_id, vial.getStructure_id(), 9L, action.getAction_id());
					}
				} else {
					// A known sample that is in no vial first has its type-22 and type-28 links
					// closed, so it leaves its shipment or removal state, and is then placed.
					// Known samples get no batch link here.
					l = this.sampleLocationList(container_id, cell.getRow(), cell.getCol());
					if (!l.isEmpty()) {
						this.inactivateStructure(((BigInteger) l.get(0)).longValue(), 9L, action.getAction_id());
					}
					this.inactivateStructure(sample_id, 22L, action.getAction_id());
					this.inactivateStructure(sample_id, 28L, action.getAction_id());
					Structure vial = this.vialLocation(division_id, container_id, cell.getRow(), cell.getCol(), action);
					// structuretype VIAL to VIAL actiontype CHANGE
					this.actionLog(sample_id, vial.getStructure_id(), 9L, action.getAction_id());
				}
			} else {
				// An unknown barcode becomes a new sample in the target cell, displacing any
				// occupant, with links to the vial (9), the image (24) and the batch (21).
				l = this.sampleLocationList(container_id, cell.getRow(), cell.getCol());
				if (!l.isEmpty()) {
					this.inactivateStructure(((BigInteger) l.get(0)).longValue(), 9L, action.getAction_id());
				}
				Structure vial = this.vialLocation(division_id, container_id, cell.getRow(), cell.getCol(), action);
				Long structure_id = this.importRow(fv, division_id, template_id, nv, action);
				fv = false;
				this.addValue(structure_id, 16L, cell.getBarcode(), action.getAction_id());
				this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
				this.actionLog(structure_id, image_id, 24L, action.getAction_id());
				this.actionLog(structure_id, b.getBatch_id(), 21L, action.getAction_id());
			}
		}
		return b.getBatch_id();
	}

	/**
	 * Creates vials samples for a batch at the given positions, in list order. positions needs at
	 * least vials entries, and a cell that already holds a sample aborts the whole call.
	 */
	@Override
	@Transactional
	public Long addBatch(Long division_id, Long template_id, List<Position> vial_position, Batch batch, Long vials,
			List<NameValue> nv, Long image_id, boolean barcodes, Long prefix_id, User user, UploadInfo upload_info)
			throws Exception {
		List<?> l;
		// create Action
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(10L); // CREATE
		this.getEntityManager().persist(action);

		if (batch.getBatch_id() == null) {
			batch.setAction_id(action.getAction_id());
			batch.setDivision_id(division_id);
			this.entityManager.persist(batch);

			// structuretype BATCH actiontype ADD structure_id=object_id
			this.actionLog(template_id, batch.getBatch_id(), 26L, action.getAction_id());
		}

		Prefix prefix = null;
		if (barcodes == true) {
			prefix = this.setPrefixes(prefix_id);
		}

		boolean fv = true;
		for (int x = 0; x < vials; ++x) {

			Position pv = vial_position.get(x);
			long node = pv.getNode();
			int row = pv.getRow();
			int col = pv.getCol();

			l = this.sampleLocationList(node, row, col);
			if (!l.isEmpty()) {
				upload_info.setCode(Constants.LocationNotEmpty);
				throw new RuntimeException();
			}
			Structure vial = this.vialLocation(division_id, node, row, col, action);

			Long structure_id = this.importRow(fv, division_id, template_id, nv, action);
			fv = false;

			if (barcodes == true) {
				this.addValue(structure_id, 16L, generate(prefix), action.getAction_id());
			} else {
				this.addValue(structure_id, 16L, "", action.getAction_id());
			}

			// structuretype VIAL to VIAL actiontype ADD
			this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			// structuretype VIAL actiontype ADD + optional actiontype IMAGE
			this.actionLog(structure_id, image_id, 24L, action.getAction_id());
			// structuretype VIAL actiontype ADD to structuretype BATCH
			this.actionLog(structure_id, batch.getBatch_id(), 21L, action.getAction_id());
		}

		if (barcodes == true) {
			this.changeNumericalValue(prefix.getPrefix_id(), 18L,
					4L /* structuretype VIALS actiontype CHANGE */, prefix.getStart());
		}

		return batch.getBatch_id();
	}

	/**
	 * Returns the first sample in the division whose active column-16 value equals the barcode, or
	 * null.
	 */
	private Long sampleByBarcode(Long division_id, String barcode) throws Exception {
		ResultSet rs;
		Connection connection = ((HibernateEntityManager) entityManager).getSession().connection();
		PreparedStatement ps = connection.prepareStatement(
				"select al4.parent_id from USE_ColumnValue cv,USE_ActionLog al4,USE_Structure st"
						+ " where cv.value=? and cv.columnstyle_id=16 and"
						+ " cv.columnvalue_id=al4.structure_id and al4.actiontype_id=4 and al4.active=true and"
						+ " al4.parent_id=st.structure_id and st.division_id=" + division_id);
		ps.setString(1, barcode);
		rs = ps.executeQuery();
		if (rs != null) {
			while (rs.next()) {
				Long sample_id = rs.getLong(1);
				rs.close();
				ps.close();
				return sample_id;
			}
			rs.close();
		}
		ps.close();
		return null;
	}

	/**
	 * Moves an existing sample to a cell of the box. A sample already at that exact cell is left
	 * as it is. An occupied target either aborts, with a label made of the Constants.ROW character
	 * at index row followed by col+1, or has its occupant's type-9 link closed, depending on
	 * failIfNotEmpty.
	 */
	private void newSamplesBarcodes(Long division_id, Long container_id, int row, int col, Long sample_id,
			Action action, boolean failIfNotEmpty, UploadInfo upload_info) throws Exception {
		long plate_id = 0;
		Long vial_id = null;
		int srow = 0;
		int scol = 0;
		Connection connection = ((HibernateEntityManager) entityManager).getSession().connection();
		PreparedStatement ps1 = connection.prepareStatement(
				"select\tvs.plate_id,vs.vial_id,vs.row,vs.col from V_VialsSample vs where vs.sample_id=?");
		ps1.setLong(1, sample_id);
		ResultSet rs = ps1.executeQuery();
		if (rs != null) {
			while (rs.next()) {
				plate_id = rs.getLong(1);
				vial_id = rs.getLong(2);
				srow = rs.getInt(3);
				scol = rs.getInt(4);
			}
			rs.close();
		}
		ps1.close();
		if (vial_id != null) {
			if (plate_id != container_id || srow != row || scol != col) {
				List<?> l = this.sampleLocationList(container_id, row, col);
				if (!l.isEmpty()) {
					if (failIfNotEmpty) {
						upload_info.setCode(Constants.LocationNotEmpty + " "
								+ Constants.ROW.charAt(row)
								+ (col + 1));
						throw new RuntimeException();
					}

					this.inactivateStructure(((BigInteger) l.get(0)).longValue(), 9L, action.getAction_id());
				}
				// structuretype PARENT
				this.inactivateParentStructure(sample_id, vial_id, 9L, action.getAction_id());
				Structure vial = this.vialLocation(division_id, container_id, row, col, action);
				// structuretype VIAL to VIAL actiontype CHANGE
				this.actionLog(sample_id, vial.getStructure_id(), 9L, action.getAction_id());
			}
		} else {
			List<?> l = this.sampleLocationList(container_id, row, col);
			if (!l.isEmpty()) {
				if (failIfNotEmpty) {
					upload_info.setCode(Constants.LocationNotEmpty + " "
							+ Constants.ROW.charAt(row)
							+ (col + 1));
					throw new RuntimeException();
				}
				this.inactivateStructure(((BigInteger) l.get(0)).longValue(), 9L, action.getAction_id());
			}
			this.inactivateStructure(sample_id, 22L, action.getAction_id());
			this.inactivateStructure(sample_id, 28L, action.getAction_id());
			Structure vial = this.vialLocation(division_id, container_id, row, col, action);
			// structuretype VIAL to VIAL actiontype CHANGE
			this.actionLog(sample_id, vial.getStructure_id(), 9L, action.getAction_id());
		}
	}

	/**
	 * Places samples by barcode into one box, moving known ones and displacing occupants, and
	 * creating unknown ones without a batch.
	 */
	@Override
	@Transactional
	public void newSamplesBarcodes(Long division_id, Long template_id, String cellline, Long container_id,
			List<ImportBarcode> cells, List<NameValue> nv, Long image_id, User user, UploadInfo upload_info)
			throws Exception {
		// create Action
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(11L); // NEW ORDER
		this.getEntityManager().persist(action);

		Element e = new Element();
		containerValues(e, container_id);

		boolean fv = true;

		for (ImportBarcode cell : cells) {
			if (cell.getRow() >= e.getMaxrow() || cell.getCol() >= e.getMaxcol()) {
				upload_info.setCode("Check sample location, this box is " + e.getMaxrow() + " x " + e.getMaxcol());
				throw new RuntimeException();
			}
			Long sample_id = sampleByBarcode(division_id, cell.getBarcode());
			if (sample_id != null) {
				this.newSamplesBarcodes(division_id, container_id, cell.getRow(), cell.getCol(), sample_id, action,
						false, upload_info);
			} else {
				List<?> l = this.sampleLocationList(container_id, cell.getRow(), cell.getCol());
				if (!l.isEmpty()) {
					this.inactivateStructure(((BigInteger) l.get(0)).longValue(), 9L, action.getAction_id());
				}
				Structure vial = this.vialLocation(division_id, container_id, cell.getRow(), cell.getCol(), action);
				Long structure_id = this.importRow(fv, division_id, template_id, nv, action);
				fv = false;

				// The project name is stored as a column-32 value linked with type 32; cellLine
				// and batchSamples read it back through that link type.
				this.addValue(structure_id, 32L, cellline, 32L, action.getAction_id());

				this.addValue(structure_id, 16L, cell.getBarcode(), action.getAction_id());

				// structuretype VIAL to VIAL actiontype ADD
				this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
				// structuretype VIAL actiontype ADD + optional actiontype IMAGE
				this.actionLog(structure_id, image_id, 24L, action.getAction_id());
			}
		}
	}

	/**
	 * Creates vials samples at the given positions, each with a project name, an optional
	 * generated barcode and an image link, but no batch.
	 */
	@Override
	@Transactional
	public void newSamples(Long division_id, Long template_id, List<Position> vial_position, String cellline,
			Long vials, List<NameValue> nv, Long image_id, boolean barcodes, Long prefix_id, User user,
			UploadInfo upload_info) throws Exception {
		// create Action
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(11L); // NEW ORDER
		this.getEntityManager().persist(action);

		Prefix prefix = null;
		if (barcodes == true) {
			prefix = this.setPrefixes(prefix_id);
		}

		boolean fv = true;
		for (int x = 0; x < vials; ++x) {
			Position pv = vial_position.get(x);
			long node = pv.getNode();
			int row = pv.getRow();
			int col = pv.getCol();
			List<?> l = this.sampleLocationList(node, row, col);
			if (!l.isEmpty()) {
				upload_info.setCode(Constants.LocationNotEmpty);
				throw new RuntimeException();
			}
			Structure vial = this.vialLocation(division_id, node, row, col, action);

			Long structure_id = this.importRow(fv, division_id, template_id, nv, action);
			fv = false;

			this.addValue(structure_id, 32L, cellline, 32L, action.getAction_id());

			if (barcodes == true) {
				this.addValue(structure_id, 16L, generate(prefix), action.getAction_id());
			} else {
				this.addValue(structure_id, 16L, "", action.getAction_id());
			}

			this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			this.actionLog(structure_id, image_id, 24L, action.getAction_id());
		}

		if (barcodes == true) {
			this.changeNumericalValue(prefix.getPrefix_id(), 18L,
					4L /* structuretype VIALS actiontype CHANGE */, prefix.getStart());
		}
	}

	/**
	 * Same as importRow, but takes its values from Column objects, each holding a column id and a
	 * value.
	 */
	private Long importColumns(boolean fv, Long division_id, Long template_id, List<Column> nv, Action action) {
		Structure str = this.newStructure(division_id, 2L, template_id, action.getAction_id());
		for (Column v : nv) {
			ColumnValue cv = new ColumnValue();
			ColumnStyle cs = this.getEntityManager().find(ColumnStyle.class, v.getColumn_id());
			cv.setColumnstyle_id(cs.getColumnstyle_id());
			cv.setByFormat(cs.getColumntype_id(), v.getValue().trim());
			this.autoIncrement(fv, cs, v.getValue().trim(), cv);
			this.getEntityManager().persist(cv);
			this.actionLog(cv.getColumnvalue_id(), str.getStructure_id(), 4L, action.getAction_id());
		}
		this.addValue(str.getStructure_id(), 14L, Integer.toString(0), action.getAction_id());
		this.addValue(str.getStructure_id(), 15L, Integer.toString(1), action.getAction_id());
		return str.getStructure_id();
	}

	@Override
	@Transactional
	public void importSamples(Long division_id, Long template_id, Long container_id, List<Column> columns,
			List<List<String>> lines, long image_id, User user, UploadInfo upload_info) throws Exception {
		// create Action
		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(77L); // IMPORT PLATE
		this.getEntityManager().persist(action);

		boolean fv = true;
		for (List<String> line : lines) {
			int row = Integer.valueOf(line.get(0));
			int col = Integer.valueOf(line.get(1));
			String barcode = line.get(2);
			String cellline = line.get(3);
			Long sample_id = sampleByBarcode(division_id, barcode);
			if (sample_id != null) {
				this.newSamplesBarcodes(division_id, container_id, row, col, sample_id, action, true, upload_info);
			} else {
				List<?> l = this.sampleLocationList(container_id, row, col);
				if (!l.isEmpty()) {
					upload_info.setCode(Constants.LocationNotEmpty + " "
							+ Constants.ROW.charAt(row)
							+ (col + 1));
					throw new RuntimeException();
				}
				Structure vial = this.vialLocation(division_id, container_id, row, col, action);

				// The shared columns list is overwritten for each line; its values follow the four fixed fields.
				for (int k = 0; k < columns.size(); k++) {
					columns.get(k).setValue(line.get(4 + k));
				}
				Long structure_id = this.importColumns(fv, division_id, template_id, columns, action);
				fv = false;
				this.addValue(structure_id, 32L, cellline, 32L, action.getAction_id());

				this.addValue(structure_id, 16L, barcode, action.getAction_id());

				this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
				this.actionLog(structure_id, image_id, 24L, action.getAction_id());
			}
		}
	}

	/**
	 * Same import with each line keyed by number: keys 0 to 3 hold the row, column, barcode and
	 * project name, and each column's value is read under its own column id. Lines are handled in
	 * the map's iteration order.
	 */
	@Override
	@Transactional
	public void importSamples(Long division_id, Long template_id, Long container_id, List<Column> columns,
			Map<Long, Map<Long, String>> lines, long image_id, User user, UploadInfo upload_info) throws Exception {

		Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(77L); // IMPORT PLATE
		this.getEntityManager().persist(action);

		boolean fv = true;
		for (Map.Entry<Long, Map<Long, String>> entry : lines.entrySet()) {
			Map<Long, String> line = entry.getValue();
			int row = Integer.valueOf(line.get(0L));
			int col = Integer.valueOf(line.get(1L));
			String barcode = line.get(2L);
			String cellline = line.get(3L);
			Long sample_id = sampleByBarcode(division_id, barcode);
			if (sample_id != null) {
				this.newSamplesBarcodes(division_id, container_id, row, col, sample_id, action, true, upload_info);
			} else {
				List<?> l = this.sampleLocationList(container_id, row, col);
				if (!l.isEmpty()) {
					upload_info.setCode(Constants.LocationNotEmpty + " "
							+ Constants.ROW.charAt(row)
							+ (col + 1));
					throw new RuntimeException();
				}
				Structure vial = this.vialLocation(division_id, container_id, row, col, action);

				for (Column c : columns) {
					c.setValue(line.get(c.getColumn_id()));
				}
				Long structure_id = this.importColumns(fv, division_id, template_id, columns, action);
				fv = false;

				this.addValue(structure_id, 32L, cellline, 32L, action.getAction_id());

				this.addValue(structure_id, 16L, barcode, action.getAction_id());

				this.actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
				this.actionLog(structure_id, image_id, 24L, action.getAction_id());
			}
		}
	}

	/**
	 * Stores one ProcedureValue for each entry whose key has the form "action_<id>", tagged with
	 * the procedure's action id. With several values only the last is kept, so "action_12" with
	 * values 5 and 7 stores 7 under action name 12. Keys such as "flask_3" or "action_1_2" are
	 * skipped.
	 */
	private void actionNames(final Procedure action, final Iterator<?> iter) {
		while (iter.hasNext()) {
			final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
			final String key = (String) entry.getKey();
			final String[] values = (String[]) entry.getValue();
			final String[] parts = key.split("_");
			if (parts.length == 2 && parts[0].equals("action")) {
				final ProcedureValue procedureValue = new ProcedureValue();
				procedureValue.setActionname_id(Long.valueOf(parts[1]));
				procedureValue.setAction_id(action.getAction_id());
				for (final String s : values)
					procedureValue.setValue(s);
				entityManager.persist(procedureValue);
			}
		}
	}

	/**
	 * Counts forward from sample_id through its batch in samplePositions order. When the count
	 * reaches samples, it adds five entries: the count, that sample's id, the row letter, the
	 * column plus one and the plate id. Otherwise it adds only how many samples were found from
	 * sample_id onward. Batch order s1 to s4 from s2: samples 2 picks s3, and samples 5 adds "3".
	 * An unknown sample adds "0".
	 */
	@Override
	public void lastSample(final long sample_id, final long samples, final List<String> list) throws Exception {
		long count = 1;
		boolean found = false;
		final ResultSet rs = query(samplePositions(sample_id));
		if (rs == null) return;
		while (rs.next()) {
			final long structure_id = rs.getLong("structure_id");
			if (sample_id == structure_id) found = true;
			if (found) {
				if (count == samples) {
					list.add(Long.toString(count));
					list.add(Long.toString(structure_id));
					// vrow is a zero-based index into the repeated letter string, so vrow 0 gives
					// "A"; an index of 78 or more throws StringIndexOutOfBoundsException. vcol is
					// zero-based too, so vcol 0 is shown as 1.
					list.add(Character.toString(Constants.ROW.charAt(rs.getInt("vrow"))));
					list.add(String.valueOf(rs.getInt("vcol") + 1));
					list.add(Long.toString(rs.getLong("plate_id")));
					rs.close();
					return;
				} else
					count++;
			}
		}
		rs.close();
		list.add(Long.toString(count - 1));
	}

	/**
	 * Creates one sample per selected cell, with a project name and an optional generated barcode.
	 * Each cell value is split on "_", with parts 1 and 2 giving the row and column, so "x_2_5"
	 * means row 2, column 5; part 0 is not read.
	 */
	@Override
	@Transactional
	public void addNewSamples(final Long division_id, final Long type_id, final String cellline, final List<NameValue> values, final Long box_id, final List<NameValue> cells, final Long image_id, final boolean setBarcodes, final Long prefix, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(11L);
		getEntityManager().persist(action);
		Prefix p = null;
		if (setBarcodes) {
			p = setPrefixes(prefix);
		}
		boolean first = true;
		for (final NameValue nv : cells) {
			final String[] f = nv.getValue().split("_");
			int srow = Integer.valueOf(f[1]);
			int scol = Integer.valueOf(f[2]);
			final List<?> list = sampleLocationList(box_id, srow, scol);
			if (!list.isEmpty()) {
				uploadInfo.setCode(Constants.LocationNotEmpty);
				throw new RuntimeException();
			}
			final Structure vial = vialLocation(division_id, box_id, srow, scol, action);

			// create new Sample
			final Long structure_id = importRow(first, division_id, type_id, values, action);
			// remove first check                    
			first = false;
			addValue(structure_id, 32L, cellline, 32L, action.getAction_id());
			if (setBarcodes) {
				addValue(structure_id, 16L, generate(p), action.getAction_id());
			} else {
				addValue(structure_id, 16L, "", action.getAction_id());
			}
			// add new ActionLog
			// get the corresponding location by Row x Col
			actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			actionLog(structure_id, image_id, 24L, action.getAction_id());
		}
		if (setBarcodes) {
			changeNumericalValue(p.getPrefix_id(), 18L, 4L, p.getStart());
		}
	}

	/**
	 * Like addNewSamples, but every sample is also linked to the batch (type 21), and no project
	 * name is stored.
	 */
	@Override
	@Transactional
	public void addSamples(final Long division_id, final Long type_id, final Batch batch, final List<NameValue> values, final Long box_id,
			final List<NameValue> cells, final Long image_id, final boolean setBarcodes, final Long prefix, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(12L);
		getEntityManager().persist(action);
		Prefix p = null;
		if (setBarcodes) {
			p = setPrefixes(prefix);
		}
		boolean first = true;
		for (final NameValue nv : cells) {
			final String[] f = nv.getValue().split("_");
			int srow = Integer.valueOf(f[1]);
			int scol = Integer.valueOf(f[2]);

			final List<?> list = sampleLocationList(box_id, srow, scol);
			if (!list.isEmpty()) {
				uploadInfo.setCode(Constants.LocationNotEmpty);
				throw new RuntimeException();
			}
			final Structure vial = vialLocation(division_id, box_id, srow, scol, action);

			// create new Sample
			final Long structure_id = importRow(first, division_id, type_id, values, action);
			// remove first check                    
			first = false;
			if (setBarcodes) {
				addValue(structure_id, 16L, generate(p), action.getAction_id());
			} else {
				addValue(structure_id, 16L, "", action.getAction_id());
			}
			// add new ActionLog
			// get the corresponding location by Row x Col
			actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			actionLog(structure_id, image_id, 24L, action.getAction_id());
			actionLog(structure_id, batch.getBatch_id(), 21L, action.getAction_id());
		}
		if (setBarcodes) {
			changeNumericalValue(p.getPrefix_id(), 18L, 4L, p.getStart());
		}
	}

	/**
	 * Records a freeze procedure and then creates its samples. The procedure and its action-name
	 * values are saved first. Each non-zero flask in used gets the procedure's action id as
	 * used_id. An alert is linked to the procedure with type 17. Samples are then created as in
	 * addSample, with a project name and a type-35 link to the procedure.
	 */
	@Override
	@Transactional
	public void addFreeze(final Long division_id, final Long type_id, final List<Position> positions, final String cellline, final Long vials, final List<NameValue> values, final Long image_id, final boolean setBarcodes,
			final Long prefix, final User user, final Long type, final Procedure procedure, final Iterator<?> iter, final List<Long> used, final Long alert_id, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(57L);
		getEntityManager().persist(action);
		entityManager.persist(procedure);
		actionNames(procedure, iter);
		for (final Long u : used) {
			if (u != 0L) {
				final Flask flask = entityManager.find(Flask.class, u);
				flask.setUsed_id(procedure.getAction_id());
			}
		}
		if (alert_id != null) {
			actionLog(alert_id, procedure.getAction_id(), 17L, action.getAction_id());
		}
		Prefix p = null;
		if (setBarcodes) {
			p = setPrefixes(prefix);
		}
		boolean first = true;
		for (int i = 0; i < vials; i++) {
			final Position pos = positions.get(i);
			final long node = pos.getNode();
			final int row = pos.getRow();
			final int col = pos.getCol();

			final List<?> list = sampleLocationList(node, row, col);
			if (!list.isEmpty()) {
				uploadInfo.setCode(Constants.LocationNotEmpty);
				throw new RuntimeException();
			}
			final Structure vial = vialLocation(division_id, node, row, col, action);

			// create new Sample
			final Long structure_id = importRow(first, division_id, type_id, values, action);
			// remove first check                    
			first = false;
			addValue(structure_id, 32L, cellline, 32L, action.getAction_id());
			if (setBarcodes) {
				addValue(structure_id, 16L, generate(p), action.getAction_id());
			} else {
				addValue(structure_id, 16L, "", action.getAction_id());
			}
			// add new ActionLog
			// get the corresponding location by Row x Col
			actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			actionLog(structure_id, image_id, 24L, action.getAction_id());
			actionLog(structure_id, procedure.getAction_id(), 35L, action.getAction_id());
		}
		if (setBarcodes) {
			changeNumericalValue(p.getPrefix_id(), 18L, 4L, p.getStart());
		}
	}

	/**
	 * Creates vials samples at the given positions; the batch link (21) is written only when a
	 * batch is given.
	 */
	@Override
	@Transactional
	public void addSample(final Long division_id, final Long type_id, final List<Position> positions, final Batch batch, final Long vials, final List<NameValue> values, final Long image_id, final boolean setBarcodes,
			final Long prefix, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(11L);
		getEntityManager().persist(action);
		Prefix p = null;
		if (setBarcodes) {
			p = setPrefixes(prefix);
		}
		boolean first = true;
		for (int i = 0; i < vials; i++) {
			final Position pos = positions.get(i);
			final long node = pos.getNode();
			final int row = pos.getRow();
			final int col = pos.getCol();

			final List<?> list = sampleLocationList(node, row, col);
			if (!list.isEmpty()) {
				uploadInfo.setCode(Constants.LocationNotEmpty);
				throw new RuntimeException();
			}
			final Structure vial = vialLocation(division_id, node, row, col, action);

			// create new Sample
			final Long structure_id = importRow(first, division_id, type_id, values, action);
			first = false;
			if (setBarcodes) {
				addValue(structure_id, 16L, generate(p), action.getAction_id());
			} else {
				addValue(structure_id, 16L, "", action.getAction_id());
			}
			actionLog(structure_id, vial.getStructure_id(), 9L, action.getAction_id());
			actionLog(structure_id, image_id, 24L, action.getAction_id());
			if (batch != null) {
				actionLog(structure_id, batch.getBatch_id(), 21L, action.getAction_id());
			}
		}
		if (setBarcodes) {
			changeNumericalValue(p.getPrefix_id(), 18L, 4L, p.getStart());
		}
	}

	/**
	 * Sets the sample id of the barcode found in the division; with several matches the last one
	 * wins, and with none the field keeps its earlier value.
	 */
	private void processPositions(final Long division_id, final ImportBarcode importBarcode) throws Exception {
		final PreparedStatement ps = ((HibernateEntityManager) entityManager).getSession().connection().prepareStatement("select al4.parent_id from USE_ColumnValue cv,USE_ActionLog al4,USE_Structure st where cv.value=? " +
				"and cv.columnstyle_id=16 and cv.columnvalue_id=al4.structure_id and al4.actiontype_id=4 and al4.active=true and al4.parent_id=st.structure_id and st.division_id=" + division_id);
		ps.setString(1, importBarcode.getBarcode());
		final ResultSet rs = ps.executeQuery();
		if (rs != null) while (rs.next())
			importBarcode.setSample_id(rs.getLong(1));
		if (rs != null) rs.close();
		ps.close();
	}

	/**
	 * Moves samples by barcode in three passes, so either every barcode is known and moved, or
	 * nothing changes.
	 */
	@Override
	@Transactional
	public void updatePositions(final Long division_id, final Long box_id, final List<ImportBarcode> cells, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(73L);
		getEntityManager().persist(action);
		final Element container = new Element();
		containerValues(container, box_id.longValue());
		for (final ImportBarcode importBarcode : cells) {
			if (importBarcode.getRow() >= container.getMaxrow() || importBarcode.getCol() >= container.getMaxcol()) {
				uploadInfo.setCode("Check sample location, this box is " + container.getMaxrow() + " x " + container.getMaxcol());
				throw new RuntimeException();
			}

			// check this barcode value in DB
			processPositions(division_id, importBarcode);
		}

		// Every unknown barcode is listed, with its cell label and the barcode escaped for HTML
		// since the lines are joined with <br>, and the call then aborts before any sample has
		// moved.
		final StringBuilder sb = new StringBuilder("Please resolve conflict:");
		boolean add = false;
		for (final ImportBarcode importBarcode : cells) {
			if (importBarcode.getSample_id() == null) {
				add = true;
				sb.append("<br>Add sample " + Constants.ROW.charAt(importBarcode.getRow()) + (importBarcode.getCol() + 1) + " " + StringEscapeUtils.escapeHtml4(importBarcode.getBarcode()));
			}
		}
		if (add) {
			uploadInfo.setCode(sb.toString());
			throw new RuntimeException();
		}

		// Known samples move with failIfNotEmpty false, so occupants of target cells lose their
		// vial links instead of stopping the call.
		for (final ImportBarcode importBarcode : cells) {
			if (importBarcode.getSample_id() != null) {
				newSamplesBarcodes(division_id, box_id, importBarcode.getRow(), importBarcode.getCol(), importBarcode.getSample_id(), action, false, uploadInfo);
			}
		}
	}

	/**
	 * Saves an uploaded image stamped with an Action of the user.
	 */
	@Override
	@Transactional
	public void uploadImages(final Image image, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(43L);
		getEntityManager().persist(action);
		image.setAction_id(action.getAction_id());
		getEntityManager().persist(image);
	}

	/**
	 * Suppresses an image by setting action_off_id on its row.
	 */
	@Override
	@Transactional
	public void supressImage(final Long image_id, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(44L);
		getEntityManager().persist(action);

		final Query query = entityManager.createNativeQuery("update USE_Image set action_off_id=:action_id where image_id=:image_id");
		query.setParameter("action_id", action.getAction_id());
		query.setParameter("image_id", image_id);
		query.executeUpdate();
	}

	/**
	 * Replaces a record's image by closing every active type-23 link before adding the new one.
	 */
	@Override
	@Transactional
	public void setStructureImage(final Long structure_id, final Long image_id, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(45L);
		getEntityManager().persist(action);

		final Query query = entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where structure_id=:structure_id and actiontype_id=:actiontype_id and active=true");
		query.setParameter("structure_id", structure_id);
		query.setParameter("actiontype_id", 23L);
		query.setParameter("action_id", action.getAction_id());
		query.executeUpdate();

		actionLog(structure_id, image_id, 23L, action.getAction_id());
	}

	/**
	 * Builds SQL listing every sample that shares the batch of sample id through an active type-21
	 * link, together with its plate, vial and cell. Rows are ordered by the plate's column-12 and
	 * column-13 numbers, then by the vial's row and column. A sample with no batch yields no rows.
	 */
	private String samplePositions(final long id) {
		return "select vp.plate_id,vp.vial_id,alb.structure_id,vp.row as vrow, vp.col as vcol from USE_ActionLog alb,"
				+ " USE_ActionLog alv, V_VialPosition vp "
				+ "left join V_Value vv512 on vp.plate_id=vv512.parent_id and vv512.columnstyle_id=12 "
				+ "left join V_Value vv513 on vp.plate_id=vv513.parent_id and vv513.columnstyle_id=13 "
				+ "where alb.parent_id = ( select alb.parent_id from USE_ActionLog alb where alb.structure_id=" + id
				+ " and alb.actiontype_id=21 and alb.active=true ) "
				+ "and alb.actiontype_id=21 and alb.active=true  "
				+ "and alb.structure_id=alv.structure_id and alv.actiontype_id=9 and alv.active=true "
				+ "and alv.parent_id=vp.vial_id "
				+ "order by vv512.numerical,vv513.numerical,vp.row,vp.col";
	}

	/**
	 * Takes samples out of their vials into a new shipment. Each entry names a starting sample and
	 * how many to take: starting at s2 with 3 takes s2, s3 and s4 in batch order. Each taken
	 * sample has its type-9 link closed, a type-31 link to its old vial and a type-22 link to the
	 * shipment. A non-numeric count throws and rolls everything back.
	 */
	@Override
	@Transactional
	public void makeShipment(final Shipping shipping, final List<NameValue> values, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(13L);
		getEntityManager().persist(action);
		shipping.setAction_id(action.getAction_id());
		getEntityManager().persist(shipping);

		for (final NameValue nv : values) {
			// get first vial
			final long sample_id = nv.getName_id();
			final long vialstoremove = Long.parseLong(nv.getValue());
			long count = 0;
			boolean found = false;

			final ResultSet rs = query(samplePositions(sample_id));

			if (rs != null) while (rs.next()) {
				final long vial_id = rs.getLong("vial_id");
				final long structure_id = rs.getLong("structure_id");
				if (sample_id == structure_id) found = true;
				if (found) {
					if (count < vialstoremove) {
						// Remove Sample from this vial
						inactivateParentStructure(structure_id, vial_id, 9L, action.getAction_id());
						actionLog(structure_id, vial_id, 31L, action.getAction_id());
						// add this sample to shipping
						actionLog(structure_id, shipping.getShipping_id(), 22L, action.getAction_id());
						count++;
					} else
						break;
				}
			}
			if (rs != null) rs.close();
		}
	}

	/**
	 * Moves explicit sample-and-vial pairs into a new shipment, with the same three link changes
	 * as makeShipment.
	 */
	@Override
	@Transactional
	public void addShipment(final Shipping shipping, final List<NameValue> values, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(13L);
		getEntityManager().persist(action);
		shipping.setAction_id(action.getAction_id());
		getEntityManager().persist(shipping);

		for (final NameValue nv : values) {
			final long structure_id = nv.getName_id();
			final long vial_id = Long.parseLong(nv.getValue());
			inactivateParentStructure(structure_id, vial_id, 9L, action.getAction_id());
			// add this sample to shipping
			actionLog(structure_id, vial_id, 31L, action.getAction_id());
			actionLog(structure_id, shipping.getShipping_id(), 22L, action.getAction_id());
		}
	}

	/**
	 * Adds samples to a batch after checks made one sample at a time; a failure on any sample
	 * rolls back the links already added.
	 */
	@Override
	@Transactional
	public void batchSamples(final Batch batch, final List<NameValue> values, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(12L);
		getEntityManager().persist(action);

		for (final NameValue nv : values) {
			final long structure_id = nv.getName_id();

			ActionLog actionLog = null;
			// check whether this samples already assigned
			try {
				actionLog = find("from ActionLog where actiontype_id=21 and active=true and structure_id=" + structure_id);
			} catch (final Exception e) {
			}

			if (actionLog != null) {
				uploadInfo.setCode("These samples already assigned to another Batch");
				throw new RuntimeException();
			}

			// The sample must have a type-32 project value equal to the batch's; a missing value
			// makes find throw, which is not caught here.
			final ColumnValue columnValue = find("select c from ActionLog a,ColumnValue c where a.actiontype_id=32 and a.active=true and a.parent_id=" + structure_id + " and a.structure_id=c.columnvalue_id");
			if (!batch.getCellline().equals(columnValue.getValue())) {
				uploadInfo.setCode("These samples and the batch have different Project names");
				throw new RuntimeException();
			}

			// check sample type
			ActionLog actionLog1 = null;
			// The batch's template comes from its type-26 link, and the sample's parent type must
			// equal it.
			try {
				actionLog1 = find("from ActionLog where actiontype_id=26 and active=true and parent_id=" + batch.getBatch_id());
			} catch (final Exception e) {
				uploadInfo.setCode("Incorrect Batch id");
				throw new RuntimeException();
			}

			final Structure structure = getEntityManager().find(Structure.class, structure_id);

			if (!structure.getParent_id().equals(actionLog1.getStructure_id())) {
				uploadInfo.setCode("These samples and the batch have different Sample Type");
				throw new RuntimeException();
			}

			actionLog(structure_id, batch.getBatch_id(), 21L, action.getAction_id());
		}
	}

	/**
	 * Takes samples out of their vials for a removal reason, linking each one to the reason with
	 * type 28.
	 */
	@Override
	@Transactional
	public void removeSample(final List<NameValue> values, final long shippinreason, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(13L);
		getEntityManager().persist(action);

		for (final NameValue nv : values) {
			final long structure_id = nv.getName_id();
			final long vial_id = Long.parseLong(nv.getValue());
			inactivateParentStructure(structure_id, vial_id, 9L, action.getAction_id());
			actionLog(structure_id, shippinreason, 28L, action.getAction_id());
		}
	}

	/**
	 * Same as addShipment for a shipment that already has an id; the shipment itself is not saved
	 * again.
	 */
	@Override
	@Transactional
	public void removeSample(final Shipping shipping, final List<NameValue> values, final User user) {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(13L);
		getEntityManager().persist(action);
		for (final NameValue nv : values) {
			final long structure_id = nv.getName_id();
			final long vial_id = Long.parseLong(nv.getValue());
			inactivateParentStructure(structure_id, vial_id, 9L, action.getAction_id());
			// add this sample to shipping
			actionLog(structure_id, vial_id, 31L, action.getAction_id());
			actionLog(structure_id, shipping.getShipping_id(), 22L, action.getAction_id());
		}
	}

	/**
	 * Places sample i at position i for the first vials entries. Every active type-22 link into
	 * the shipment is then closed, whether or not its sample was placed, and the shipment is
	 * closed.
	 */
	@Override
	@Transactional
	public void newArrival(final Long division_id, final Long shipment_id, final List<Position> positions, final Long vials, final List<Long> sample, final User user, final UploadInfo uploadInfo) throws Exception {
		final Action action = new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(17L);
		getEntityManager().persist(action);
		for (int i = 0; i < vials; i++) {
			final Position pos = positions.get(i);
			final long node = pos.getNode();
			final int row = pos.getRow();
			final int col = pos.getCol();

			final List<?> list = sampleLocationList(node, row, col);
			if (!list.isEmpty()) {
				uploadInfo.setCode(Constants.LocationNotEmpty);
				throw new RuntimeException();
			}
			final Structure vial = vialLocation(division_id, node, row, col, action);
			// link with existing sample
			actionLog(sample.get(i), vial.getStructure_id(), 9L, action.getAction_id());
		}

		final Query query = entityManager.createNativeQuery("update USE_ActionLog set active=false, action_off_id=:action_id where parent_id=:parent_id and actiontype_id=22 and active=true");
		query.setParameter("action_id", action.getAction_id());
		query.setParameter("parent_id", shipment_id);
		query.executeUpdate();
		final Shipping entity = getEntityManager().find(Shipping.class, shipment_id);
		entity.setAction_off_id(action.getAction_id());
		getEntityManager().persist(entity);
	}
	
	/**
	 * Saves a document and links the record to it with the caller's link type; documentsCountQuery
	 * counts links in this same direction.
	 */
	@Override
	@Transactional
	public void uploadDocument(long actiontype_id, long structure_id, Document document, User user) throws Exception{
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(46l);
		getEntityManager().persist(action);
		getEntityManager().persist(document);
		actionLog(structure_id, document.getDocument_id(), actiontype_id, action.getAction_id());
	}
	/**
	 * Saves a reason for a division under an Action of user_id and returns its id.
	 */
	@Override
	@Transactional
	public Long addReason(Reason reason, Long division_id, Long user_id) {
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(47l);
		getEntityManager().persist(action);
		reason.setAction_id(action.getAction_id());
		reason.setDivision_id(division_id);
		entityManager.persist(reason);
		return reason.getReason_id();
	}
	/**
	 * Merges changes into a reason, with no Action.
	 */
	@Override
	@Transactional
	public void editReason(Reason reason) {
		entityManager.merge(reason);
	}
	
	/**
	 * Suppresses a reason by setting action_off_id.
	 */
	@Override
	@Transactional
	public void supressReason(Reason reason, Long user_id) {
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(48l);
		getEntityManager().persist(action);
		reason.setAction_off_id(action.getAction_id());
		entityManager.merge(reason);
	}
	
	/**
	 * Saves the history row under an Action named by the caller, then merges the batch.
	 */
	@Override
	@Transactional
	public void editBatch(Batch batch, HBatch hbatch, long actionname, long user_id) {
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(actionname);
		getEntityManager().persist(action);
		hbatch.setAction_id(action.getAction_id());
		entityManager.persist(hbatch);
		entityManager.merge(batch);
	}
	/**
	 * Moves samples to new cells. Each entry maps an old vial to a sample, and positions are used
	 * in the map's iteration order. The old link is closed before the target check, so a sample
	 * pasted back onto its own cell finds that cell free.
	 */
	@Override
	@Transactional
	public void pasteSamples(Long division_id, List<Position> positions, Map<Long, Long> samples, User user, UploadInfo uploadInfo) throws Exception{
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(15l);
		getEntityManager().persist(action);
		int i=0;
		for(Map.Entry<Long,Long> e: samples.entrySet()){
			Long structure_id=e.getValue();
			inactivateParentStructure(structure_id, e.getKey(), 9l, action.getAction_id());
			Position pos=positions.get(i);
			long id=pos.getNode();
			int row=pos.getRow();
			int col=pos.getCol();
			i++;
			List<?> is_empty=this.sampleLocationList(id, row, col);
			if(!is_empty.isEmpty()){
				uploadInfo.setCode(Constants.LocationNotEmpty);
				throw new RuntimeException();
			}
			Structure vial=this.vialLocation(division_id, id, row, col, action);
			actionLog(structure_id, vial.getStructure_id(), 9l, action.getAction_id());
		}
	}
	/**
	 * Saves the history row under a fixed action name, then merges the batch.
	 */
	@Override
	@Transactional
	public void resetBatch(Batch batch, HBatch hbatch, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(16l);
		getEntityManager().persist(action);
		hbatch.setAction_id(action.getAction_id());
		entityManager.persist(hbatch);
		entityManager.merge(batch);
	}
	
	/**
	 * Writes every listed value into every listed vial record, except column 16, so barcodes stay
	 * as they are.
	 */
	@Override
	@Transactional
	public void resetVials(List<Long> vials, List<NameValue> cv, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(18l);
		getEntityManager().persist(action);
		for(Long structure_id: vials) {
			for(NameValue nv: cv) {
				if(nv.getName_id()!=16L)
					updateValue(structure_id, nv.getName_id(), nv.getValue(), 4L, action.getAction_id());
			}
		}
	}
	
	/**
	 * Keeps one open setting per structure and type: the open one is closed before the new one is
	 * saved.
	 */
	@Override
	@Transactional
	public void mailSave(MailSettings mail, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(30l);
		getEntityManager().persist(action);
		Query update=entityManager.createNativeQuery("update USE_MailSettings set action_off_id=:action_off_id where structure_id=:structure_id and type_id=:type_id and action_off_id is null");
		update.setParameter("structure_id", mail.getStructure_id());
		update.setParameter("type_id", mail.getType_id());
		update.setParameter("action_off_id", action.getAction_id());
		update.executeUpdate();
		mail.setAction_id(action.getAction_id());
		getEntityManager().persist(mail);
	}
	
	/**
	 * Closes one mail setting by its id.
	 */
	@Override
	@Transactional
	public void mailSuppress(Long mailsettings_id, User user){
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(30l);
		getEntityManager().persist(action);
		Query update=entityManager.createNativeQuery("update USE_MailSettings set action_off_id=:action_off_id where mailsettings_id=:mailsettings_id");
		update.setParameter("mailsettings_id", mailsettings_id);
		update.setParameter("action_off_id", action.getAction_id());
		update.executeUpdate();
	}
	
	/**
	 * Sends message with the stored SMTP settings. The stored password goes through Util.decrypt,
	 * the port is parsed from text, each of the five recipient fields is added when not empty, and
	 * TLS is switched on.
	 */
	@Override
	public void mail(MailSettings mail, String message) throws Exception{
		String password=Util.decrypt(mail.getPassword());
		Email email = new SimpleEmail();
		email.setCharset("utf-8");
		email.setDebug(false);
		email.setHostName(mail.getHostname());
		email.setSmtpPort(Integer.valueOf(mail.getMtpport()));
		email.setAuthenticator(new DefaultAuthenticator(mail.getUsername(), password));
		email.setFrom(mail.getSender());
		email.setSubject(mail.getSubject());
		email.setMsg(message);
		if(!mail.getTo1().equals(""))
			email.addTo(mail.getTo1());
		if(!mail.getTo2().equals(""))
			email.addTo(mail.getTo2());
		if(!mail.getTo3().equals(""))
			email.addTo(mail.getTo3());
		if(!mail.getTo4().equals(""))
			email.addTo(mail.getTo4());
		if(!mail.getTo5().equals(""))
			email.addTo(mail.getTo5());
		email.setTLS(true);
		email.send();
	}

	/**
	 * Same sending steps as the MailSettings overload, using a reason's mail settings.
	 */
	@Override
	public void mail(ReasonMail mail, String message) throws Exception{
		String password=Util.decrypt(mail.getPassword());
		Email email = new SimpleEmail();
		email.setCharset("utf-8");
		email.setDebug(false);
		email.setHostName(mail.getHostname());
		email.setSmtpPort(Integer.valueOf(mail.getMtpport()));
		email.setAuthenticator(new DefaultAuthenticator(mail.getUsername(), password));
		email.setFrom(mail.getSender());
		email.setSubject(mail.getSubject());
		email.setMsg(message);
		if(!mail.getTo1().equals(""))
			email.addTo(mail.getTo1());
		if(!mail.getTo2().equals(""))
			email.addTo(mail.getTo2());
		if(!mail.getTo3().equals(""))
			email.addTo(mail.getTo3());
		if(!mail.getTo4().equals(""))
			email.addTo(mail.getTo4());
		if(!mail.getTo5().equals(""))
			email.addTo(mail.getTo5());
		email.setTLS(true);
		email.send();
	}

	/**
	 * Keeps one open mail setting per division and reason: the old one is closed and the new one
	 * saved with both ids.
	 */
	@Override
	@Transactional
	public void reasonEmailSave(Long division_id, Long reason_id, ReasonMail rm, User user){
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(30l);
		getEntityManager().persist(action);
		Query update=entityManager.createNativeQuery("update USE_ReasonMail set action_off_id=:action_off_id where division_id=:division_id and reason_id=:reason_id and action_off_id is null");
		update.setParameter("division_id", division_id);
		update.setParameter("reason_id", reason_id);
		update.setParameter("action_off_id", action.getAction_id());
		update.executeUpdate();
		rm.setAction_id(action.getAction_id());
		rm.setDivision_id(division_id);
		rm.setReason_id(reason_id);
		getEntityManager().persist(rm);
	}
	
	/**
	 * Looks up the open mail setting for the reason and sends with it; when none exists, find
	 * throws and nothing is sent.
	 */
	@Override
	public void reasonEmail(Long division_id, Long reason_id, String message) throws Exception{
		ReasonMail rm=find("from ReasonMail where reason_id='"+reason_id+"' and division_id="+division_id+" and action_off_id is null");
		String password=Util.decrypt(rm.getPassword());
		Email email = new SimpleEmail();
		email.setCharset("utf-8");
		email.setDebug(false);
		email.setHostName(rm.getHostname());
		email.setSmtpPort(Integer.valueOf(rm.getMtpport()));
		email.setAuthenticator(new DefaultAuthenticator(rm.getUsername(), password));
		email.setFrom(rm.getSender());
		email.setSubject(rm.getSubject());
		email.setMsg(message);
		if(!rm.getTo1().equals(""))
			email.addTo(rm.getTo1());
		if(!rm.getTo2().equals(""))
			email.addTo(rm.getTo2());
		if(!rm.getTo3().equals(""))
			email.addTo(rm.getTo3());
		if(!rm.getTo4().equals(""))
			email.addTo(rm.getTo4());
		if(!rm.getTo5().equals(""))
			email.addTo(rm.getTo5());
		email.setTLS(true);
		email.send();
	}		
	
	/**
	 * Returns the project name of a record: the batch's cellline when the record has an active
	 * batch link, otherwise its column-32 value. Null comes back when no row matches or neither is
	 * set.
	 */
	@Override
	public String cellLine(Long passage_id){
		Query batch=entityManager.createNativeQuery("select coalesce(ba.cellline,cv32.value) from USE_Structure st " +
				"left join USE_ActionLog al21 on st.structure_id=al21.structure_id and al21.actiontype_id=21 and al21.active=true " +
				"left join FWA_Batch ba on al21.parent_id=ba.batch_id " +
				"left join USE_ActionLog al32 on st.structure_id=al32.parent_id and al32.actiontype_id=32 and al32.active=true " +
				"left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 " +
				"where st.structure_id="+passage_id);
		if(batch.getResultList().isEmpty())
			return null;
		return (String)batch.getSingleResult();
	}
	
	// Flasks without a name get one generated from the procedure type's prefix
	private void addFlasks(Long type, Long action_id, List<String> flaskids) {
		// No procedure type means no flasks are made. Blank ids get a generated name only when the
		// type has a prefix, and otherwise stay blank. The counter is saved only when at least one
		// name was generated.
		ProcedureType pt=getEntityManager().find(ProcedureType.class, type);
		if(pt==null) {
			return;
		}
		Prefix prefix=setPrefixes(pt.getPrefix_id()); 
		boolean gen=false;
		for(String fid: flaskids) {
			Flask flask=new Flask();
			flask.setAction_id(action_id);
			if(fid.equals("")) {
				if(prefix!=null) {
					fid = generate(prefix);
					gen=true;
				}
			}
			flask.setName(fid);
			entityManager.persist(flask);
		}
		if(gen)
			changeNumericalValue(prefix.getPrefix_id(), 18l, 4l, prefix.getStart());
	}
	
	/**
	 * Records a thaw in order: the cell, then the procedure pointing at it, then values under
	 * action names 1, 2 and 3 for thaw date, passage and vial count, then the extra action names
	 * and the flasks.
	 */
	@Override
	@Transactional
	public void addThaw(Long type, Cell cell, Shipping shipping, Procedure procedure, Iterator<?> itActionNames, String thawdate, String passage, String vials, List<String> flaskids, Long alert_id, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(58l);
		getEntityManager().persist(action);
		entityManager.persist(cell);
		procedure.setCell_id(cell.getCell_id());
		entityManager.persist(procedure);
		ProcedureValue thawdateValue= new ProcedureValue();
		thawdateValue.setValue(thawdate);
		thawdateValue.setActionname_id(1l);
		thawdateValue.setAction_id(procedure.getAction_id());
		entityManager.persist(thawdateValue);
		ProcedureValue passageValue= new ProcedureValue();
		passageValue.setValue(passage);
		passageValue.setActionname_id(2l);
		passageValue.setAction_id(procedure.getAction_id());
		entityManager.persist(passageValue);
		ProcedureValue vialsValue= new ProcedureValue();
		vialsValue.setValue(vials);
		vialsValue.setActionname_id(3l);
		vialsValue.setAction_id(procedure.getAction_id());
		entityManager.persist(vialsValue);
		actionNames(procedure, itActionNames);
		if(flaskids!=null) {
			addFlasks(type, procedure.getAction_id(), flaskids);
		}
		// With a shipping given, the thawed sample (the cell's cellline_id) is taken out of its
		// current vial. The vial is found through the sample's active type-9 link and logged with
		// types 31 and 22 as in addShipment.
		if(shipping!=null) {
			shipping.setAction_id(action.getAction_id());
			getEntityManager().persist(shipping);
			Long vial_id=getValue("select parent_id from USE_ActionLog where structure_id="+cell.getCellline_id()+" and actiontype_id=9 and active=true").longValue();
			this.inactivateParentStructure(cell.getCellline_id(), vial_id, 9l, action.getAction_id());
			actionLog(cell.getCellline_id(), vial_id, 31l, action.getAction_id());
			actionLog(cell.getCellline_id(), shipping.getShipping_id(), 22l, action.getAction_id());
		}
		if(alert_id!=null)
			actionLog(alert_id, procedure.getAction_id(), 17l, action.getAction_id());
	}
	
	/**
	 * Saves a batch request stamped with an Action of the user.
	 */
	@Override
	@Transactional
	public void addRequest(BatchRequest request, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(61l);
		getEntityManager().persist(action);
		request.setAction_id(action.getAction_id());
		getEntityManager().persist(request);
	}
	
	/**
	 * Keeps one open status per request: the current one is closed before the new one is saved.
	 */
	@Override
	@Transactional
	public void updateRequestStatus(RequestStatus requestStatus, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(62l);
		getEntityManager().persist(action);
		Query update=entityManager.createNativeQuery("update FWA_RequestStatus set action_off_id=:action_off_id where request_id=:request_id and action_off_id is null");
		update.setParameter("request_id", requestStatus.getRequest_id());
		update.setParameter("action_off_id", action.getAction_id());
		update.executeUpdate();
		requestStatus.setAction_id(action.getAction_id());
		getEntityManager().persist(requestStatus);
	}
	
	/**
	 * Saves one QC requirement linking a batch to a validation platform with its check flag.
	 */
	private void validationPlatform(long batch_id, long platform_id, int check, long action_id) {
		BatchQC qc=new BatchQC();
		qc.setBatch_id(batch_id);
		qc.setAwaitingqc_id(platform_id);
		qc.setQcrequired(check);
		qc.setAction_id(action_id);
		getEntityManager().persist(qc);
	}
	
	/**
	 * Links the batch to existing platforms from cv (platform id and flag), then creates the new
	 * named platforms and links those too.
	 */
	@Override
	@Transactional
	public void updateValidationPlatform(Long division_id, Long batch_id, List<NameValue> cv, Map<Long, String> platform_names, Map<Long, String> platform_qc, User user, UploadInfo uploadInfo) throws Exception{
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(63l);
		getEntityManager().persist(action);
		for(NameValue nv: cv) {
			this.validationPlatform(batch_id, nv.getName_id(), Integer.valueOf(nv.getValue()), action.getAction_id());
		}
		for(Map.Entry<Long, String> e: platform_names.entrySet()) {
			// Blank names are skipped, and only keys also present in platform_qc create a
			// platform. The untrimmed name is checked for duplicates within the division, and a
			// match aborts the whole call via uploadInfo.
			if(!e.getValue().trim().equals("")) {
				Long index=e.getKey();
				String qcrequired= platform_qc.get(index);
				if(qcrequired!=null) {
					ResultSet rs=query("select count(awaitingqc_id) as platforms from FWA_AwaitingQC where division_id="+division_id+" and name=?", e.getValue());
					if(rs!=null) {
						while(rs.next()) {
							if(rs.getLong("platforms")>0) {
								uploadInfo.setCode("Validation Platform "+e.getValue()+" already exists");
								throw new RuntimeException();
							}
							
						}
						rs.close();
						AwaitingQC awaitingqc= new AwaitingQC();
						awaitingqc.setName(e.getValue());
						awaitingqc.setDivision_id(division_id);
						getEntityManager().persist(awaitingqc);
						this.validationPlatform(batch_id, awaitingqc.getAwaitingqc_id(), Integer.valueOf(qcrequired), action.getAction_id());
					}
				}
			}
		}
	}

	/**
	 * Creates a project as a record of type type_id and returns its id.
	 */
	@Override
	@Transactional
	public Long addProject(Long division_id, Long type_id, List<NameValue> cv, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(64l);
		getEntityManager().persist(action);
		boolean first=true;
		Long project_id=this.importRow(first, division_id, type_id, cv, action);
		first=false;
		return project_id;
	}
	
	/**
	 * Archives a project by setting action_off_id on its record.
	 */
	@Override
	@Transactional
	public void archiveProject(Structure project, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(67l);
		getEntityManager().persist(action);
		project.setAction_off_id(action.getAction_id());
		getEntityManager().merge(project);
	}
	
	/**
	 * Creates a record and links it to the project with the caller's link type.
	 */
	@Override
	@Transactional
	public Long addRND(Long division_id, Long type_id, Long project_id, Long actiontype_id, List<NameValue> cv, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(66l);
		getEntityManager().persist(action);
		boolean first=true;
		Long structure_id=this.importRow(first, division_id, type_id, cv, action);
		first=false;
		actionLog(structure_id, project_id, actiontype_id, action.getAction_id());
		return structure_id;
	}
	
	/**
	 * Gives each listed user the level on the project, without checking for levels already set.
	 */
	@Override
	@Transactional
	public void projectUserLevel(long project_id, long level_id, List<NameValue> multiusers, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(65l);
		getEntityManager().persist(action);
		for(NameValue nv: multiusers) {
			ProjectUserLevel pul= new ProjectUserLevel();
			pul.setProject_id(project_id);
			pul.setUser_id(nv.getName_id());
			pul.setLevel_id(level_id);
			pul.setAction_id(action.getAction_id());
			getEntityManager().persist(pul);
		}
	}
	
	/**
	 * Closes every open level of each listed user on the project.
	 */
	@Override
	@Transactional
	public void disconnectUserLevel(long project_id, List<NameValue> multiusers, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(65l);
		getEntityManager().persist(action);
		for(NameValue nv: multiusers) {
			Query update=entityManager.createNativeQuery("update RND_ProjectUserLevel set action_off_id=:action_off_id where user_id=:user_id and project_id=:project_id and action_off_id is null");
			update.setParameter("action_off_id", action.getAction_id());
			update.setParameter("user_id", nv.getName_id());
			update.setParameter("project_id", project_id);
			update.executeUpdate();
		}
	}
	
	/**
	 * Saves a note type under an Action of user_id and returns its id.
	 */
	@Override
	@Transactional
	public Long addNoteType(NoteType nt, Long user_id) {
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(68l);
		getEntityManager().persist(action);
		nt.setAction_id(action.getAction_id());
		entityManager.persist(nt);
		return nt.getNotetype_id();
	}
	
	@Override
	@Transactional
	public void editNoteType(NoteType nt) {
		entityManager.merge(nt);
	}
	
	/**
	 * Suppresses a note type by setting action_off_id.
	 */
	@Override
	@Transactional
	public void supressNoteType(NoteType nt, Long user_id) {
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(69l);
		getEntityManager().persist(action);
		nt.setAction_off_id(action.getAction_id());
		entityManager.merge(nt);
	}
	
	/**
	 * Saves a note stamped with an Action of user_id.
	 */
	@Override
	@Transactional
	public void noteAddRND(Note note, long credentials, long user_id) throws Exception{
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(70l);
		getEntityManager().persist(action);
		note.setAction_id(action.getAction_id());
		entityManager.persist(note);
	}

	/**
	 * Creates a measurement as a record and uses that record's id as the measurement id of each
	 * Curve row, unlike uploadMeasurements, which uses a Measurement entity. CSV rules match
	 * uploadMeasurements. The link to the parent is written only after every line has been read.
	 */
	@Override
	@Transactional
	public Long addRNDMeasurements(Long division_id,
			Long type_id,
			Long parent_id,
			Long actiontype_id,
			List<NameValue> values,
			CSVReader reader,
			User user,
			UploadInfo uploadInfo) throws Exception {
		Action	action=new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(56L);
		getEntityManager().persist(action);
		boolean	first=true;
		Long sample=importRow(first, division_id, type_id, values, action);
		Long	measurement_id=sample;
		first=false;
		String[] nextLine;
		int	row=1;
	    while ((nextLine = reader.readNext()) != null) {
	    	if(nextLine.length != 2) {
	    		uploadInfo.setCode("The file should have two columns");
	    		throw new RuntimeException();
	    	}
	    	Curve	curve=new Curve();
	    	try {
	    		curve.setY(new BigDecimal(nextLine[0]));
	    	}
	    	catch(Exception e) {
	    		uploadInfo.setCode("Incorrect value in row "+row+" column 1, should be namber");
	    		throw new RuntimeException();	
	    	}
	    	try {
	    		curve.setX(new BigDecimal(nextLine[1]));
	    	}
	    	catch(Exception e) {
	    		uploadInfo.setCode("Incorrect value in row "+row+" column 2, should be namber");
	    		throw new RuntimeException();	
	    	}
	    	curve.setMeasurement_id(measurement_id);
	    	getEntityManager().persist(curve);
	    	++row;
	    }
		actionLog(sample, parent_id, actiontype_id, action.getAction_id());
		return sample;
	}

	/**
	 * Saves a collection stamped with an Action of user_id and returns its id.
	 */
	@Override
	@Transactional
	public Long addCollection(Collection collection,Long user_id){
		Action action=new Action();
		action.setUser_id(user_id);
		action.setActionname_id(27L);
		getEntityManager().persist(action);
		collection.setAction_id(action.getAction_id());
		entityManager.persist(collection);
		return collection.getCollection_id();
	}

	@Override
	@Transactional
	public void editCollection(Collection collection){
		entityManager.merge(collection);
	}

	/**
	 * Suppresses a collection by setting action_off_id.
	 */
	@Override
	@Transactional
	public void supressCollection(Collection collection,Long user_id){
		Action action=new Action();
		action.setUser_id(user_id);
		action.setActionname_id(28L);
		getEntityManager().persist(action);
		collection.setAction_off_id(action.getAction_id());
		entityManager.merge(collection);
	}

	/**
	 * Changes which users belong to a collection. No Action is created when both inputs are empty.
	 * delete lists user ids whose open membership is closed. insert maps user ids to a flag, and
	 * only true entries get a new row, without a check for one already open.
	 */
	@Override
	@Transactional
	public void manageConceptUsers(long collection_id, List<Long> delete, Map<Long,Boolean> insert, long user_id) {
		if(delete.size()>0 || insert.size()>0) {
			Action action=new Action();
			action.setUser_id(user_id);
			action.setActionname_id(71L);
			getEntityManager().persist(action);
			for(Long id:delete) {
				Query query=entityManager.createNativeQuery(
						 "update USE_UserCollection set action_off_id=:action_off_id where collection_id=:collection_id and user_id=:user_id and action_off_id is null");
	            query.setParameter("action_off_id", action.getAction_id());
				query.setParameter("collection_id", collection_id);
				query.setParameter("user_id", id);
				query.executeUpdate();
			}
			for(Map.Entry<Long,Boolean> entry:insert.entrySet()) {
				if(entry.getValue().booleanValue()) {
					UserCollection userCollection=new UserCollection();
					userCollection.setAction_id(action.getAction_id());
					userCollection.setCollection_id(collection_id);
					userCollection.setUser_id(entry.getKey());
					entityManager.persist(userCollection);
				}
			}
		}
	}

	/**
	 * The mirror of manageConceptUsers for one user id: delete lists collections to leave, and
	 * insert's keys are collections to join.
	 */
	@Override
	@Transactional
	public void manageConceptGroups(long id, List<Long> delete, Map<Long,Boolean> insert, long user_id) {
		if(delete.size()>0 || insert.size()>0) {
			Action action=new Action();
			action.setUser_id(user_id);
			action.setActionname_id(72L);
			getEntityManager().persist(action);
			for(Long collection_id:delete) {
				Query query=entityManager.createNativeQuery(
						 "update USE_UserCollection set action_off_id=:action_off_id where collection_id=:collection_id and user_id=:user_id and action_off_id is null");
		        query.setParameter("action_off_id", action.getAction_id());
				query.setParameter("collection_id", collection_id);
				query.setParameter("user_id", id);
				query.executeUpdate();
			}
			for(Map.Entry<Long,Boolean> entry:insert.entrySet()) {
				if(entry.getValue().booleanValue()) {
					UserCollection userCollection=new UserCollection();
					userCollection.setAction_id(action.getAction_id());
					userCollection.setCollection_id(entry.getKey());
					userCollection.setUser_id(id);
					entityManager.persist(userCollection);
				}
			}
		}
	}

	/**
	 * Closes the open favorites of any user on the same record, group and type, then saves this
	 * one, so only one stays open per record, group and type.
	 */
	@Override
	@Transactional
	public Long bookmark(Favorite favorite, long user_id) {
		Action action=new Action();
		action.setUser_id(user_id);
		action.setActionname_id(75L);
		getEntityManager().persist(action);

		Query query=entityManager.createNativeQuery(
				 "update USE_Favorite set action_off_id=:action_off_id where structure_id=:structure_id and structuregroup_id=:structuregroup_id and type_id=:type_id and action_off_id is null");
		query.setParameter("structure_id", favorite.getStructure_id());
		query.setParameter("structuregroup_id", favorite.getStructuregroup_id());
		query.setParameter("type_id", favorite.getType_id());
		query.setParameter("action_off_id", action.getAction_id());
		query.executeUpdate();

		favorite.setAction_id(action.getAction_id());
		entityManager.persist(favorite);
		return favorite.getFavorite_id();
	}

	/**
	 * Closes the open favorites on the record, group and type, for all users.
	 */
	@Override
	@Transactional
	public void supressBookmarkBox(Favorite favorite, long user_id) {
		Action action=new Action();
		action.setUser_id(user_id);
		action.setActionname_id(76L);
		getEntityManager().persist(action);

		Query query=entityManager.createNativeQuery(
				 "update USE_Favorite set action_off_id=:action_off_id where structure_id=:structure_id and structuregroup_id=:structuregroup_id and type_id=:type_id and action_off_id is null");
		query.setParameter("structure_id", favorite.getStructure_id());
		query.setParameter("structuregroup_id", favorite.getStructuregroup_id());
		query.setParameter("type_id", favorite.getType_id());
		query.setParameter("action_off_id", action.getAction_id());
		query.executeUpdate();
	}

	/**
	 * Saves a search and one SearchValue per column-and-value pair; each value's structure_id
	 * holds the search's id.
	 */
	@Override
	@Transactional
	public void saveSearchQuery(
			SearchQuery searchQuery,
			List<NameValue> values,
			User user,
			UploadInfo uploadInfo){
		Action	action=new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(78L);
		getEntityManager().persist(action);
		searchQuery.setAction_id(action.getAction_id());
		getEntityManager().persist(searchQuery);
		// Save	values
		for(NameValue nv:values) {
			SearchValue	searchValue=new SearchValue();
			searchValue.setColumnstyle_id(nv.getName_id());
			searchValue.setValue(nv.getValue());
			searchValue.setStructure_id(searchQuery.getSearchquery_id());
			getEntityManager().persist(searchValue);
		}
	}

	/**
	 * Suppresses a saved search by setting action_off_id.
	 */
	@Override
	@Transactional
	public void supressSearchQuery(SearchQuery searchQuery,Long user_id){
		Action action=new Action();
		action.setUser_id(user_id);
		action.setActionname_id(79L);
		getEntityManager().persist(action);
		searchQuery.setAction_off_id(action.getAction_id());
		entityManager.merge(searchQuery);
	}

	/**
	 * Makes the user's type-43 links under a site match the listed containers exactly. It closes
	 * open links from the site's type-5 children to the user that are not listed, then adds a link
	 * for each listed container that lacks one. Open {a, b} with values {b, c} ends as {b, c}.
	 */
	@Override
	@Transactional
	public void denyLevelAccess(long user_id, long site_id, List<NameValue> values, User user) {
		Action	action=new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(85L);
		getEntityManager().persist(action);
		StringBuilder	save=new StringBuilder();
		boolean	next=false;
		for(NameValue	nv:values) {
			if(next) {
				save.append(",");
			}
			else {
				next=true;
			}
			save.append(nv.getName_id());
		}
		if(save.length()>0) {
			Query query=entityManager.createNativeQuery(
				 "update USE_ActionLog set action_off_id=:action_off_id,active=false where structure_id in (select al5.structure_id from USE_ActionLog al5 where al5.parent_id="+site_id+" and al5.actiontype_id=5 and al5.active=true) and " +
				 "parent_id=:parent_id and actiontype_id=43 and action_off_id is null and "+
				 "structure_id not in ("+save+")");
			query.setParameter("action_off_id", action.getAction_id());
			query.setParameter("parent_id", user_id);
			query.executeUpdate();
		} else {
			Query query=entityManager.createNativeQuery(
				 "update USE_ActionLog set action_off_id=:action_off_id,active=false where structure_id in (select al5.structure_id from USE_ActionLog al5 where al5.parent_id="+site_id+" and al5.actiontype_id=5 and al5.active=true) and " +
				 "parent_id=:parent_id and actiontype_id=43 and action_off_id is null");
			query.setParameter("action_off_id", action.getAction_id());
			query.setParameter("parent_id", user_id);
			query.executeUpdate();
		}
		for(NameValue	nv:values) {
			if(getValue("select count(*) from USE_ActionLog where parent_id="+user_id+" and structure_id="+nv.getName_id()+" and actiontype_id=43 and action_off_id is null").longValue()==0L) {
				actionLog(nv.getName_id(), user_id, 43L, action.getAction_id());
			}
		}
	}

	/**
	 * Builds SQL listing a table's columns in pos_y order, each with its name taken from the
	 * column-1 value linked by type 3. With all false, inactive columns are left out.
	 */
	private	String sampleColumns(Long id,boolean all) {
		return	"select cs.columnstyle_id as id, cv2.columnvalue_id as name_id, cv2.value as name, cs.pos_x, cs.pos_y, cs.active, cs.columntype_id, cs.columnview_id, cs.required " +
				"from USE_ActionLog al1, USE_ColumnStyle cs, USE_ActionLog al2, USE_ColumnValue cv2 " +
				"where al1.parent_id="+id+" and al1.active=true and al1.actiontype_id=1 and al1.structure_id=cs.columnstyle_id "+(all?"":"and cs.active=true ")+
				"and al1.structure_id=al2.parent_id and al2.active=true and al2.actiontype_id=3 and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 order by cs.pos_y";
	}

	/**
	 * Appends one Column per row of sampleColumns, turning the required and active flags into
	 * Constants.Yes or Constants.No.
	 */
	@Override
	public void getColumns(List<Column> columns, Long id,boolean all) {
		Column column=null;
		ResultSet rs=query(sampleColumns(id,all));
		if(rs == null)
			return;
		try {
			while(rs.next()) {
				column=new Column();
				column.setColumn_id(rs.getLong("id"));
				column.setName_id(rs.getLong("name_id"));
				column.setName(rs.getString("name"));
				column.setType_id(rs.getLong("columntype_id"));
				column.setView_id(rs.getLong("columnview_id"));
				column.setRequired(rs.getBoolean("required")?Constants.Yes:Constants.No);
				column.setPos_x(rs.getInt("pos_x"));
				column.setPos_y(rs.getInt("pos_y"));
				column.setActive(rs.getBoolean("active")?Constants.Yes:Constants.No);
				columns.add(column);
			}
			rs.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists procedure action names ordered by type position, name position and id, leaving out
	 * action name 7.
	 */
	@Override
	public void getActionNames(List<Column> names) {
		Column	column=null;
		ResultSet rs=null;
		Long	actionname_id=null;
		try {
			rs=query("select a.actionname_id as actionname_id,a.name as actionname from CCT_ActionType t,CCT_ActionName a where a.actiontype_id=t.actiontype_id order by t.position,a.position,a.actionname_id");
			if(rs == null)
				return;
			while(rs.next()) {
				actionname_id=rs.getLong("actionname_id");
				if(actionname_id == 7L)
					continue;
				column=new Column();
				column.setColumn_id(actionname_id);
				column.setName(rs.getString("actionname"));
				names.add(column);
			}
			rs.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the update SQL first, then returns the open result of the select, which sees that
	 * update because it runs on the same connection. The caller closes the ResultSet.
	 */
	@Override
	@Transactional
	public ResultSet exportSamples(String sqlUpdate,String sqlSelect) {
		try {
			Query query=entityManager.createNativeQuery(sqlUpdate);
			query.executeUpdate();
			PreparedStatement ps=((HibernateEntityManager)entityManager).getSession().connection().prepareStatement(sqlSelect);
			ps.closeOnCompletion();
	        return ps.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Follows sample to vial (9), vial to location (8), location to root (34), and root to user
	 * (43). Any open type-43 link found on that path means the sample is denied, so the result is
	 * false.
	 */
	@Override
	public boolean validateSampleLocation(long sample_id, long user_id) {
        if(getValue("select count(al43.structure_id) from USE_ActionLog al9,USE_ActionLog al8,USE_ActionLog al34,USE_ActionLog al43 where al9.structure_id="+sample_id+" and al9.actiontype_id=9 and al9.active=true and " +
        			"al8.structure_id=al9.parent_id and al8.actiontype_id=8 and al8.active=true and " +
        			"al8.structure_id=al34.structure_id and al34.actiontype_id=34 and al34.active=true and " +
        			"al43.structure_id=al34.parent_id and al43.parent_id="+user_id+" and al43.actiontype_id=43 and al43.action_off_id is null").longValue()!=0L) {
        	return false;
        }
        return true;
	}

	/**
	 * Same check as validateSampleLocation, applied to every sample in the batch; one blocked
	 * sample makes the whole batch false.
	 */
	@Override
	public boolean validateBatchLocation(long batch_id, long user_id) {
        if(getValue("select count(al43.structure_id) from USE_ActionLog al21,USE_ActionLog al9,USE_ActionLog al8,USE_ActionLog al34,USE_ActionLog al43 where al21.parent_id="+batch_id+" and al21.actiontype_id=21 and al21.active=true and " +
        			"al9.structure_id=al21.structure_id and al9.actiontype_id=9 and al9.active=true and " +
        			"al8.structure_id=al9.parent_id and al8.actiontype_id=8 and al8.active=true and " +
        			"al8.structure_id=al34.structure_id and al34.actiontype_id=34 and al34.active=true and " +
        			"al43.structure_id=al34.parent_id and al43.parent_id="+user_id+" and al43.actiontype_id=43 and al43.action_off_id is null").longValue()!=0L) {
        	return false;
        }
        return true;
	}

	/**
	 * Checks the roots of the plate's existing locations first, then the root found by
	 * rootContainer. That second check still works for a plate with no locations, and it also
	 * changes root_id and rootName.
	 */
	@Override
	public boolean validatePlateLocation(long plate_id, long user_id) {
        if(getValue("select count(al43.structure_id) from USE_ActionLog al8,USE_ActionLog al34,USE_ActionLog al43 where al8.parent_id="+plate_id+" and al8.actiontype_id=8 and al8.active=true and " +
        			"al8.structure_id=al34.structure_id and al34.actiontype_id=34 and al34.active=true and " +
        			"al43.structure_id=al34.parent_id and al43.parent_id="+user_id+" and al43.actiontype_id=43 and al43.action_off_id is null").longValue()!=0L) {
        	return false;
        }
        long root_id=rootContainer(plate_id);
        if(getValue("select count(al43.structure_id) from USE_ActionLog al43 where al43.structure_id="+root_id+" and al43.parent_id="+user_id+" and al43.actiontype_id=43 and al43.action_off_id is null").longValue()!=0L) {
        	return false;
        }
        return true;
	}

	/**
	 * Transfers each listed record to user_id. One Action records the acting user and a second is
	 * owned by the new owner. Each record's old action_id is kept in a type-44 link, and the owner
	 * Action becomes its new action_id. Ownership is read elsewhere through the user of the Action
	 * in action_id.
	 */
	@Override
	@Transactional
	public void transferOwnership(long user_id, Map<Long,Long> values, User user) {
		Action	action=new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(86L);
		getEntityManager().persist(action);

		Action	ownerAction=new Action();
		ownerAction.setUser_id(user_id);
		ownerAction.setActionname_id(87L);
		getEntityManager().persist(ownerAction);
		for(Map.Entry<Long,Long> entry:values.entrySet()) {
			Structure	structure=getEntityManager().find(Structure.class, entry.getValue());
			actionLog(structure.getStructure_id(), structure.getAction_id(), 44L, action.getAction_id());
			structure.setAction_id(ownerAction.getAction_id());
			entityManager.merge(structure);
		}
	}

	/**
	 * Transfers a batch, logging its old action_id with type 45, and then every sample in it with
	 * type 44, in the same way as transferOwnership.
	 */
	@Override
	@Transactional
	public void transferBatchOwnership(long user_id, long batch_id, User user) {
		Action	action=new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(88L);
		getEntityManager().persist(action);

		Action	ownerAction=new Action();
		ownerAction.setUser_id(user_id);
		ownerAction.setActionname_id(89L);
		getEntityManager().persist(ownerAction);

		Batch	batch=getEntityManager().find(Batch.class, batch_id);
		actionLog(batch.getBatch_id(), batch.getAction_id(), 45L, action.getAction_id());
		batch.setAction_id(ownerAction.getAction_id());
		entityManager.merge(batch);

		{
			List<Long>	samples=get("select structure_id from ActionLog where parent_id="+batch_id+" and actiontype_id=21 and active=true");
			for(Long sample_id:samples) {
				Structure	structure=getEntityManager().find(Structure.class, sample_id);
				actionLog(structure.getStructure_id(), structure.getAction_id(), 44L, action.getAction_id());
				structure.setAction_id(ownerAction.getAction_id());
				entityManager.merge(structure);
			}
		}
	}

	/**
	 * Moves to user_id everything old_id owns in a site: batches in that division created by
	 * old_id, and records of old_id whose parent table is in structure group 12.
	 */
	@Override
	@Transactional
	public void transferuUserOwnership(long user_id, long site_id, long old_id, User user) {
		Action	action=new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(90L);
		getEntityManager().persist(action);

		Action	ownerAction=new Action();
		ownerAction.setUser_id(user_id);
		ownerAction.setActionname_id(91L);
		getEntityManager().persist(ownerAction);
		{
			List<Long>	batches=get("select b.batch_id from Batch b,Action an where b.division_id="+site_id+" and an.action_id=b.action_id and an.user_id="+old_id);
			for(Long batch_id:batches) {
				Batch	batch=getEntityManager().find(Batch.class, batch_id);
				actionLog(batch.getBatch_id(), batch.getAction_id(), 45L, action.getAction_id());
				batch.setAction_id(ownerAction.getAction_id());
				entityManager.merge(batch);
			}
		}
		{
			List<Long>	samples=get("select st.structure_id from Structure st,Action an,StructureGroup sg where st.division_id="+site_id+" and an.action_id=st.action_id and an.user_id="+old_id+" and st.parent_id=sg.structure_id and sg.structuregroupname_id=12");
			for(Long sample_id:samples) {
				Structure	structure=getEntityManager().find(Structure.class, sample_id);
				actionLog(structure.getStructure_id(), structure.getAction_id(), 44L, action.getAction_id());
				structure.setAction_id(ownerAction.getAction_id());
				entityManager.merge(structure);
			}
		}
	}

	/**
	 * Returns one Search entry per open user of the division, with id and screen name, ordered by
	 * screen name.
	 */
	@Override
	public List<Search> reportusers(Long id) {
		List<Search> reportusers = new ArrayList<Search>();
		List<User> users = get("select us from UserCategoryDivision ucd,User us where ucd.division_id="+id+" and ucd.action_off_id is null and us.user_id=ucd.user_id order by us.screenname");
		for (User user:users) {
			Search search = new Search();
			search.setId(user.getUser_id().toString());
			search.setValue(user.getScreenname());
			reportusers.add(search);
		}
		return reportusers;
	}

	/**
	 * Builds SQL counting the documents linked from a record with the given link type; row_id is
	 * spliced into the text.
	 */
	@Override
	public String documentsCountQuery(String row_id,Long type) {
        return "select count(dt.document_id) from USE_ActionLog al,USE_Document dt where al.structure_id="+row_id+" and al.actiontype_id="+type+" and al.parent_id=dt.document_id";
	}

	/**
	 * Wraps the count as a subselect column named documents, with a trailing comma, so it can be
	 * placed inside a larger select list.
	 */
	@Override
	public String documentsCount(String row_id,Long type) {
        return " ("+documentsCountQuery(row_id,type)+") as documents, ";
	}

	/**
	 * Adds the document counts of two records as one documents column.
	 */
	@Override
	public String documentsCountTwo(String row_id1,Long type1,String row_id2,Long type2) {
        return " ("+documentsCountQuery(row_id1,type1)+")+("+documentsCountQuery(row_id2,type2)+") as documents, ";
	}

	/**
	 * Finds an active user whose stored password bytes equal the given bytes. The first match is
	 * returned, or null when none matches; the query runs twice.
	 */
	@Override
	public User authenticate(String name, byte[] password) {
		User user = null;
        Query query = getEntityManager().createQuery("from User where name=:name and password=:password and action_off_id is null");
        query.setParameter("name", name);
        query.setParameter("password", password);
        if (!query.getResultList().isEmpty()) {
            User tmp = (User) query.getResultList().get(0);
            if (tmp != null) {
                user = tmp;
            }
        }
        return user;
	}

	public void close() {
	
	}

    /**
     * Spring injects the EntityManager through this setter, and every method here uses it.
     */
    @PersistenceContext
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }
}
