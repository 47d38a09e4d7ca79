package com.talnoro.use.jpa;

import au.com.bytecode.opencsv.CSVReader;
import com.talnoro.cellculture.mapping.Search;
import com.talnoro.chemical.model.Curve;
import com.talnoro.fwa.model.Batch;
import com.talnoro.pts.model.Collection;
import com.talnoro.pts.model.User;
import com.talnoro.pts.model.UserCollection;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.model.Action;
import com.talnoro.use.model.Favorite;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.meta.SearchQuery;
import com.talnoro.use.model.meta.SearchValue;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.hibernate.ejb.HibernateEntityManager;
import org.springframework.transaction.annotation.Transactional;

public class StructureImpl implements StructureInterface {

	private Long root_id = 0L;
	private EntityManager entityManager;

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

	@Override
	@Transactional
	public Long bookmark(Favorite favorite, long user_id) {
		Action action=new Action();
		action.setUser_id(user_id);
		action.setActionname_id(75L);
		getEntityManager().persist(action);

		Query query=entityManager.createNativeQuery(
				 "update USE_Favorite set action_off_id=:action_off_id where structure_id=:structure_id and structuregroup_id=:structuregroup_id and type_id=:type_id");
		query.setParameter("structure_id", favorite.getStructure_id());
		query.setParameter("structuregroup_id", favorite.getStructuregroup_id());
		query.setParameter("type_id", favorite.getType_id());
		query.setParameter("action_off_id", action.getAction_id());
		query.executeUpdate();

		favorite.setAction_id(action.getAction_id());
		entityManager.persist(favorite);
		return favorite.getFavorite_id();
	}

	@Override
	@Transactional
	public void supressBookmarkBox(Favorite favorite, long user_id) {
		Action action=new Action();
		action.setUser_id(user_id);
		action.setActionname_id(76L);
		getEntityManager().persist(action);

		Query query=entityManager.createNativeQuery(
				 "update USE_Favorite set action_off_id=:action_off_id where structure_id=:structure_id and structuregroup_id=:structuregroup_id and type_id=:type_id");
		query.setParameter("structure_id", favorite.getStructure_id());
		query.setParameter("structuregroup_id", favorite.getStructuregroup_id());
		query.setParameter("type_id", favorite.getType_id());
		query.setParameter("action_off_id", action.getAction_id());
		query.executeUpdate();
	}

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

	private	String sampleColumns(Long id,boolean all) {
		return	"select cs.columnstyle_id as id, cv2.columnvalue_id as name_id, cv2.value as name, cs.pos_x, cs.pos_y, cs.active, cs.columntype_id, cs.columnview_id, cs.required " +
				"from USE_ActionLog al1, USE_ColumnStyle cs, USE_ActionLog al2, USE_ColumnValue cv2 " +
				"where al1.parent_id="+id+" and al1.active=true and al1.actiontype_id=1 and al1.structure_id=cs.columnstyle_id "+(all?"":"and cs.active=true ")+
				"and al1.structure_id=al2.parent_id and al2.active=true and al2.actiontype_id=3 and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 order by cs.pos_y";
	}

	@Override
	public void getColumns(List<Column> tmp, Long id,boolean all) {
		Column nv=null;
		ResultSet rs=query(sampleColumns(id,all));
		if(rs == null)
			return;
		try {
			while(rs.next()) {
				nv=new Column();
				nv.setColumn_id(rs.getLong("id"));
				nv.setName_id(rs.getLong("name_id"));
				nv.setName(rs.getString("name"));
				nv.setType_id(rs.getLong("columntype_id"));
				nv.setView_id(rs.getLong("columnview_id"));
				nv.setRequired(rs.getBoolean("required")?"Yes":"No");
				nv.setPos_x(rs.getInt("pos_x"));
				nv.setPos_y(rs.getInt("pos_y"));
				nv.setActive(rs.getBoolean("active")?"Yes":"No");
				tmp.add(nv);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getActionNames(List<Column> names) {
		Column	column=null;
		ResultSet rs=null;
		Long	actionname_id=null;
		try {
			rs=query("select a.actionname_id as actionname_id,a.name as actionname from CCT_ActionType t,CCT_ActionName a where a.actiontype_id=t.actiontype_id order by t.position,a.position");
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
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	@Transactional
	public ResultSet exportSamples(String sqlUpdate,String sqlSelect) {
		try {
			Query query=entityManager.createNativeQuery(sqlUpdate);
			query.executeUpdate();
			PreparedStatement ps=((HibernateEntityManager)entityManager).getSession().connection().prepareStatement(sqlSelect);
	        return ps.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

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

	@Override
	public boolean validatePlateLocation(long plate_id, long user_id) {
        if(getValue("select count(al43.structure_id) from USE_ActionLog al8,USE_ActionLog al34,USE_ActionLog al43 where al8.parent_id="+plate_id+" and al8.actiontype_id=8 and al8.active=true and " +
        			"al8.structure_id=al34.structure_id and al34.actiontype_id=34 and al34.active=true and " +
        			"al43.structure_id=al34.parent_id and al43.parent_id="+user_id+" and al43.actiontype_id=43 and al43.action_off_id is null").longValue()!=0L) {
        	return false;
        }
        root_id=0L;
        containerPath(plate_id);
        if(getValue("select count(al43.structure_id) from USE_ActionLog al43 where al43.structure_id="+root_id+" and al43.parent_id="+user_id+" and al43.actiontype_id=43 and al43.action_off_id is null").longValue()!=0L) {
        	return false;
        }
        return true;
	}

	@Override
	@Transactional
	public void transferOwnership(long user_id, Map<Long,Long> values, User user) {
		Action	action=new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(86L);
		getEntityManager().persist(action);

		Action	tmp=new Action();
		tmp.setUser_id(user_id);
		tmp.setActionname_id(87L);
		getEntityManager().persist(tmp);
		for(Map.Entry<Long,Long> entry:values.entrySet()) {
			Structure	structure=getEntityManager().find(Structure.class, entry.getValue());
			actionLog(structure.getStructure_id(), structure.getAction_id(), 44L, action.getAction_id());
			structure.setAction_id(tmp.getAction_id());
			entityManager.merge(structure);
		}
	}

	@Override
	@Transactional
	public void transferBatchOwnership(long user_id, long batch_id, User user) {
		Action	action=new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(88L);
		getEntityManager().persist(action);

		Action	tmp=new Action();
		tmp.setUser_id(user_id);
		tmp.setActionname_id(89L);
		getEntityManager().persist(tmp);

		Batch	batch=getEntityManager().find(Batch.class, batch_id);
		actionLog(batch.getBatch_id(), batch.getAction_id(), 45L, action.getAction_id());
		batch.setAction_id(tmp.getAction_id());
		entityManager.merge(batch);

		{
			List<Long>	samples=get("select structure_id from ActionLog where parent_id="+batch_id+" and actiontype_id=21 and active=true");
			for(Long sample_id:samples) {
				Structure	structure=getEntityManager().find(Structure.class, sample_id);
				actionLog(structure.getStructure_id(), structure.getAction_id(), 44L, action.getAction_id());
				structure.setAction_id(tmp.getAction_id());
				entityManager.merge(structure);
			}
		}
	}

	@Override
	@Transactional
	public void transferuUserOwnership(long user_id, long site_id, long old_id, User user) {
		Action	action=new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(90L);
		getEntityManager().persist(action);

		Action	tmp=new Action();
		tmp.setUser_id(user_id);
		tmp.setActionname_id(91L);
		getEntityManager().persist(tmp);
		{
			List<Long>	batches=get("select b.batch_id from Batch b,Action an where b.division_id="+site_id+" and an.action_id=b.action_id and an.user_id="+old_id);
			for(Long batch_id:batches) {
				Batch	batch=getEntityManager().find(Batch.class, batch_id);
				actionLog(batch.getBatch_id(), batch.getAction_id(), 45L, action.getAction_id());
				batch.setAction_id(tmp.getAction_id());
				entityManager.merge(batch);
			}
		}
		{
			List<Long>	samples=get("select st.structure_id from Structure st,Action an,StructureGroup sg where st.division_id="+site_id+" and an.action_id=st.action_id and an.user_id="+old_id+" and st.parent_id=sg.structure_id and sg.structuregroupname_id=12");
			for(Long sample_id:samples) {
				Structure	structure=getEntityManager().find(Structure.class, sample_id);
				actionLog(structure.getStructure_id(), structure.getAction_id(), 44L, action.getAction_id());
				structure.setAction_id(tmp.getAction_id());
				entityManager.merge(structure);
			}
		}
	}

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

	@Override
	public String documentsCountQuery(String row_id,Long type) {
        return "select count(dt.document_id) from USE_ActionLog al,USE_Document dt where al.structure_id="+row_id+" and al.actiontype_id="+type+" and al.parent_id=dt.document_id";
	}

	@Override
	public String documentsCount(String row_id,Long type) {
        return " ("+documentsCountQuery(row_id,type)+") as documents, ";
	}

	@Override
	public String documentsCountTwo(String row_id1,Long type1,String row_id2,Long type2) {
        return " ("+documentsCountQuery(row_id1,type1)+")+("+documentsCountQuery(row_id2,type2)+") as documents, ";
	}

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

    @PersistenceContext
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }
}
