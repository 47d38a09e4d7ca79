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
import org.hibernate.ejb.HibernateEntityManager;
import org.springframework.transaction.annotation.Transactional;

public class StructureImpl implements StructureInterface{

	private EntityManager entityManager;

	@Override
	@Transactional
	public <T> void persist(T object) {
		getEntityManager().persist(object);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T find(String sql) {
		Query query=entityManager.createQuery(sql);
		return (T) query.getSingleResult();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> get(String sql) {
		Query query=entityManager.createQuery(sql);
		return (List<T>) query.getResultList();
	}
	
	@Override
	public ResultSet query(String sql)  {
		try {
			PreparedStatement ps = ((HibernateEntityManager)entityManager).getSession().connection().prepareStatement(sql);
			return ps.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public ResultSet query(String sql,Long id) {
		try {
			PreparedStatement ps = ((HibernateEntityManager)entityManager).getSession().connection().prepareStatement(sql);
			ps.setLong(1, id);
			return ps.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public ResultSet query(String sql,String id) {
		try {
			PreparedStatement ps = ((HibernateEntityManager)entityManager).getSession().connection().prepareStatement(sql);
			ps.setString(1, id);
			return ps.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public ResultSet procedure(String name,Long id) {
		try {
			CallableStatement callableStatement = ((HibernateEntityManager)entityManager).getSession().connection().prepareCall("{call "+name+"(?)}");
			callableStatement.setLong(1, id);
			callableStatement.execute();
			return callableStatement.getResultSet();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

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
		}
	}
	
	@Override
	public void gridInfo(String sql,List<GridInfo> gridInfoList){
		try {
			PreparedStatement ps = ((HibernateEntityManager)entityManager).getSession().connection().prepareStatement(sql);
			gridInfo(ps,gridInfoList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Integer getCountI(String sql) {
		try {
			return (Integer) entityManager.createNativeQuery(sql).getSingleResult();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	@Override
	public BigInteger getValue(String sql){
		try {
			return (BigInteger)entityManager.createNativeQuery(sql).getSingleResult();
		} catch (Exception e) {
			return null;
		} 
	}

	@Override
	public Double getDoubleValue(String sql){
		try {
			return (Double)entityManager.createNativeQuery(sql).getSingleResult();
		} catch (Exception e){
			return null;
		}
	}
	
	private void changeNumericalValue(Long row_id,Long columnstyle_id,Long actiontype_id,Long gap){
		Query query = entityManager.createNativeQuery("update USE_ColumnValue set value=:gap, numerical=:gap where columnvalue_id in (select structure_id from USE_ActionLog where actiontype_id=:actiontype_id and active=true and parent_id=:row_id )and columnstyle_id=:columnstyle_id");
		query.setParameter("row_id", row_id);
		query.setParameter("columnstyle_id", columnstyle_id);
		query.setParameter("actiontype_id", actiontype_id);
		query.setParameter("gap", gap);
		query.executeUpdate();
	}
	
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
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	@Transactional
	public void update(String name,String column1,String value,String column2,Long id){
		Query query = entityManager.createNativeQuery("update "+name+" set "+column1+"=:value where "+column2+"=:id");
		query.setParameter("value", value);
		query.setParameter("id", id);
		query.executeUpdate();
	}
	
	
	private Structure newStructure(Long division_id,Long structuretype_id,Long action_id) {
		Structure entry = new Structure();
		entry.setDivision_id(division_id);
		entry.setStructuretype_id(structuretype_id);
		entry.setAction_id(action_id);
		getEntityManager().persist(entry);
		return entry;  
	}
	
	private Structure newStructure(Long division_id,Long structuretype_id,Long table_id,Long action_id) {
		Structure entry = new Structure();
		entry.setDivision_id(division_id);
		entry.setStructuretype_id(structuretype_id);
		entry.setParent_id(table_id);
		entry.setAction_id(action_id);
		getEntityManager().persist(entry);
		return entry; 
	}
	
	private StructureGroup setStructureGroup(Structure table,Long structuregroupname_id){
		StructureGroup structureGroup = new StructureGroup(); 
		structureGroup.setStructure_id(table.getStructure_id());
		structureGroup.setStructuregroupname_id(structuregroupname_id);
		getEntityManager().persist(structureGroup);
		return structureGroup;
	}
	
	private void actionLog(Long structure_id,Long parent_id,Long actiontype_id,Long action_id){
		ActionLog actionLog = new ActionLog();
		actionLog.setStructure_id(structure_id);
		actionLog.setParent_id(parent_id);
		actionLog.setActiontype_id(actiontype_id);
		actionLog.setAction_id(action_id);
		getEntityManager().persist(actionLog);
	}
	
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
	
	private ColumnValue addValue(Long row_id,Long columnstyle_id,String value,Long actiontype_id,Long action_id){
		ColumnStyle cs = getEntityManager().find(ColumnStyle.class, columnstyle_id);

		ColumnValue cv = new ColumnValue();
		cv.setColumnstyle_id(columnstyle_id);
		cv.setByFormat(cs.getColumntype_id(), value.trim());
		getEntityManager().persist(cv);
		
		actionLog(cv.getColumnvalue_id(), row_id, actiontype_id,action_id);
		return cv;
	}
	
	private void addValue(Long row_id,Long columnstyle_id,String value,Long action_id){
		addValue(row_id,columnstyle_id,value,4l,action_id);
	}
	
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
	
	private ColumnValue updateValue(Long row_id,Long columnstyle_id,String value,Long actiontype_id,Long action_id){
		inactivateValue(row_id, columnstyle_id, actiontype_id,action_id);
		return addValue(row_id,columnstyle_id,value,actiontype_id,action_id);
	}
	
	private ColumnValue updateValue(Long row_id,Long columnstyle_id,String value,Long action_id){
		return updateValue(row_id,columnstyle_id,value,4l,action_id);
	}
	
	// Next value of an alphanumeric counter, e.g. "A9" -> "B0", "Z" -> "AA".
	public static String nextIncrement(String s) {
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
	private void autoIncrement(boolean val,ColumnStyle cs,String value,ColumnValue ov){
		if(cs.getColumnview_id()==null || !cs.getColumnview_id().equals(9l))
			return;
		if(value==null || value.equals(""))
			return;
		
		String d=null;
		
		if(val){
			d=value;
		} else {
			Query query1 = entityManager.createNativeQuery("select value from USE_ColumnStyleDefaults where columnstyle_id="+cs.getColumnstyle_id()+" and action_off_id is null");
			if(!query1.getResultList().isEmpty()){
				d = (String)query1.getSingleResult();
				if(d==null || d.equals(""))
					return ;
			} else {
				d=value;
				if(cs.getColumntype_id().equals(1l)){
					d = d.toUpperCase();
					d = nextIncrement(d);
				} else if(cs.getColumntype_id().equals(2l) || cs.getColumntype_id().equals(4l)){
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
		
		if(cs.getColumntype_id().equals(1l)){
			d = d.toUpperCase();
			ov.setByFormat(cs.getColumntype_id(),d);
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
			ov.setByFormat(cs.getColumntype_id(),d);
			d=i.add(BigDecimal.ONE).toPlainString();
			Query query2 = entityManager.createNativeQuery("update USE_ColumnStyleDefaults set value=:value where columnstyle_id=:columnstyle_id and action_off_id is null");
			query2.setParameter("value", d);
			query2.setParameter("columnstyle_id", cs.getColumnstyle_id());
			query2.executeUpdate();
		}	
	}
	
	private Prefix setPrefixes(Long l){
		ResultSet rs = query("select * from V_Prefixes where prefix_id="+l);
		if(rs==null)
			return null;
		try {
			if(!rs.next())
				return null;
			Prefix p = new Prefix();
			p.setPrefix_id(rs.getLong("prefix_id"));
			p.setPrefix(rs.getString("prefix"));
			p.setStart(rs.getLong("start"));
			p.setPostfix(rs.getString("postfix"));						
			return p;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String generate(Prefix generator){
		String v = generator.getPrefix()+generator.getStart()+generator.getPostfix();
		generator.setStart(generator.getStart()+1);
		return v;
	}

	
	@Override
	@Transactional
	public void addType(Long division_id,Long structuregroup_id,String name,List<Long> field_type,List<Long> field_view,List<Long> field_rqrd,List<String> field_name,User session) throws Exception{
		Action action = new Action();
		action.setUser_id(session.getUser_id());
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
			pos = (int) entityManager.createNativeQuery("select max(cs.pos_y) from USE_ActionLog al,USE_ColumnStyle cs where al.actiontype_id=1 and al.structure_id=cs.columnstyle_id and al.parent_id="+table.getStructure_id()).getSingleResult();
			pos++;
		} catch (Exception e) {
		}
		
		for(String ss:field_name){
			newColumnStyle(ss, table.getStructure_id(),field_type.get(i),field_view.get(i),field_rqrd.get(i),action.getAction_id(),pos);
			pos++;
			i++;
		}
	}

	private Long addColumnStyleDefaults(Long columnstyle_id,String value,int pos,Long action_id){
		ColumnStyleDefaults csd = new ColumnStyleDefaults();
		csd.setAction_id(action_id);
		csd.setValue(value);
		csd.setColumnstyle_id(columnstyle_id);
		csd.setPosition(pos);
		getEntityManager().persist(csd);
		return csd.getColumnstyledefaults_id();
	}
	
	@Override
	@Transactional
	public Long addTypeRow(Long division_id,Long structure_id,Long type_id,Long view_id,String required,String name,List<NameValue> values,User session) throws Exception {
		Action action = new Action();
		action.setUser_id(session.getUser_id());
		action.setActionname_id(3l);
		getEntityManager().persist(action);

		Structure table = getEntityManager().find(Structure.class, structure_id);
		int pos=1;
		try {
			pos = (int) entityManager.createNativeQuery("select max(cs.pos_y) from USE_ActionLog al,USE_ColumnStyle cs where al.actiontype_id=1 and al.structure_id=cs.columnstyle_id and al.parent_id="+table.getStructure_id()).getSingleResult();
			pos++;
		} catch (Exception e) {
		}
		ColumnStyle columnstyle = newColumnStyle(name, table.getStructure_id(),type_id,view_id,required.equals("Yes")?1l:0l,action.getAction_id(),pos);

		for(NameValue nv:values){
			if(!nv.getValue().equals(""))
				addColumnStyleDefaults(columnstyle.getColumnstyle_id(),nv.getValue(),1,action.getAction_id());
		}
		return columnstyle.getColumnstyle_id();
	}
	
	@Override
	@Transactional
	public void editTypeRow(Long structure_id,Long columnstyle_id,Long type_id,Long view_id,String required,String active,String name,List<NameValue> valuesAdd,List<NameValue> valuesEdit,List<ColumnStyleDefaults> columnstyledefaults,User session) throws Exception {
		Action action = new Action();
		action.setUser_id(session.getUser_id());
		action.setActionname_id(4l);
		getEntityManager().persist(action);

		ColumnStyle cs = getEntityManager().find(ColumnStyle.class, columnstyle_id);
		cs.setColumntype_id(type_id);
		cs.setColumnview_id(view_id);
		cs.setRequired(required.equals("Yes"));
		cs.setActive(active.equals("Yes"));
		getEntityManager().persist(cs);
		actionLog(cs.getColumnstyle_id(), structure_id,12l,action.getAction_id());
		updateValue(cs.getColumnstyle_id(),1l,name,3l,action.getAction_id());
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
							Long tmp = addColumnStyleDefaults(cs.getColumnstyle_id(),nv.getValue(),1,action.getAction_id());
							save.add(tmp);
						}
					} else {
						if(!nv.getValue().equals(""))
							save.add(columnstyledefaults_id);
					}
				}
					
			}
		}
		
		int i=0;
		StringBuffer saved = new StringBuffer();
		for(Long l:save){
			if(i>0)
				saved.append(",");
			saved.append(l);	
			i++;
		}
		if(saved.length()>0){
			Query query2 = entityManager.createNativeQuery("update USE_ColumnStyleDefaults set action_off_id=:action_off_id where columnstyle_id=:columnstyle_id and action_off_id is null and columnstyledefaults_id not in ("+saved+")");
			query2.setParameter("columnstyle_id", columnstyle_id);
			query2.setParameter("action_off_id", action.getAction_id());
			query2.executeUpdate();
		}
		
		for(NameValue nv:valuesAdd){
			if(!nv.getValue().equals(""))
				addColumnStyleDefaults(cs.getColumnstyle_id(),nv.getValue(),1,action.getAction_id());
		} 
	}

}
