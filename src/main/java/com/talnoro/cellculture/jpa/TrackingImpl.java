/*
 * Persists cell-culture records and runs ad-hoc queries through one JPA EntityManager, which is
 * injected by setter and shared by every method. The transactional entry points addSplit and
 * addProcess first persist the procedure. They then store its named values, stamp consumed flasks
 * with the procedure id and create new flasks. Blank flask names are filled from a counter read
 * from V_Prefixes, and the advanced counter is written back to USE_ColumnValue. An optional
 * notification Action is linked to the procedure through USE_ActionLog. The private helpers join
 * the caller's transaction and read ids only after the owning entity has been persisted.
 */
package com.talnoro.cellculture.jpa;

import com.talnoro.cellculture.model.Cell;
import com.talnoro.cellculture.model.Flask;
import com.talnoro.cellculture.model.Procedure;
import com.talnoro.cellculture.model.ProcedureType;
import com.talnoro.cellculture.model.ProcedureValue;
import com.talnoro.use.mapping.Prefix;
import com.talnoro.use.model.Action;
import com.talnoro.use.model.ActionLog;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.ejb.HibernateEntityManager;
import org.springframework.transaction.annotation.Transactional;

public class TrackingImpl implements TrackingInterface {

	/**
	 * Set through setEntityManager by container injection; null until then, so every method
	 * depends on that call.
	 */
	private EntityManager entityManager;

	@Override
	@SuppressWarnings({ "unchecked" })
	public <T> List<T> get(String name, String column, Long value, String order) {
		// The entity name, column and order are spliced in verbatim, and the bind parameter is
		// named after the column. For example, ("Flask","action_id",7L,"order by name") gives
		// "from Flask where action_id=:action_id order by name". The order argument must be a
		// whole clause or an empty string.
		Query query = entityManager.createQuery("from " + name + " where " + column + "=:" + column + " " + order);
		query.setParameter(column, value);
		return query.getResultList();
	}

	@Override
	public ResultSet query(String sql) {
		Statement smt = null;
		try {
			// The JDBC Statement is deliberately left open on success so the ResultSet stays
			// readable. The caller must later close the result set and rs.getStatement(), as
			// setPrefixes does.
			smt = ((HibernateEntityManager) entityManager).getSession().connection().createStatement();
			return smt.executeQuery(sql);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (smt != null) smt.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Null is the only failure signal; the exception is printed and the statement is closed.
		return null;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List<?> nativeQuery(String sql) {
		// Rows come back without entity mapping: one scalar per row for a single column, an
		// Object[] per row for several.
		Query query = entityManager.createNativeQuery(sql);
		return query.getResultList();
	}

	@Override
	@Transactional
	public <T> void add(T object) {
		// Runs in its own transaction, or joins one already active.
		entityManager.persist(object);
	}

	/**
	 * Inserts one link row: alert/structure id, the parent procedure id, an action-type id and the
	 * created action id.
	 */
	private void actionLog(Long structure_id, Long parent_id, Long actiontype_id, Long action_id) {
		ActionLog actionLog = new ActionLog();
		actionLog.setStructure_id(structure_id);
		actionLog.setParent_id(parent_id);
		actionLog.setActiontype_id(actiontype_id);
		actionLog.setAction_id(action_id);
		getEntityManager().persist(actionLog);
	}

	private void changeNumericalValue(Long row_id, Long columnstyle_id, Long actiontype_id, Long gap) {
		// Sets both value and numerical of the USE_ColumnValue rows that active ActionLog entries
		// of the given type attach to row_id, limited to one column style.
		Query query = entityManager.createNativeQuery("update USE_ColumnValue set value=:gap, numerical=:gap where columnvalue_id in (select structure_id from USE_ActionLog where actiontype_id=:actiontype_id and active=true and parent_id=:row_id )and columnstyle_id=:columnstyle_id");
		query.setParameter("row_id", row_id);
		query.setParameter("columnstyle_id", columnstyle_id);
		query.setParameter("actiontype_id", actiontype_id);
		query.setParameter("gap", gap);
		query.executeUpdate();
	}

	private Prefix setPrefixes(Long type) {
		// Returns null when the type is unknown, when query fails or when no prefix row matches;
		// only the first matching row is read.
		ProcedureType procedureType = getEntityManager().find(ProcedureType.class, type);
		if (procedureType == null) {
			return null;
		}

		ResultSet rs = query("select * from V_Prefixes where prefix_id=" + procedureType.getPrefix_id());
		if (rs == null) {
			return null;
		}

		try {
			if (rs.next()) {
				Prefix prefix = new Prefix();
				prefix.setPrefix_id(rs.getLong("prefix_id"));
				prefix.setPrefix(rs.getString("prefix"));
				prefix.setStart(rs.getLong("start"));
				prefix.setPostfix(rs.getString("postfix"));
				return prefix;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Also runs after the return inside the try, closing the statement that query left
			// open.
			try {
				Statement smt = rs.getStatement();
				rs.close();
				smt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	private String generate(Prefix prefix) {
		// Post-increment on the prefix object. For example, "F" + 12 + "-A" gives "F12-A" and
		// leaves start at 13 for the next blank name.
		String generated = prefix.getPrefix() + prefix.getStart() + prefix.getPostfix();
		prefix.setStart(prefix.getStart() + 1);
		return generated;
	}

	private void addContainers(Long type, Long action_id, List<String> containers) {
		Prefix prefix = setPrefixes(type);
		boolean generated = false;
		for (String name : containers) {
			Flask flask = new Flask();
			flask.setAction_id(action_id);
			// Entries must be non-null, since equals is called on them. A blank name stays blank
			// when no prefix was found.
			if (name.equals("") && prefix != null) {
				name = generate(prefix);
				generated = true;
			}
			flask.setName(name);
			entityManager.persist(flask);
		}
		// Writes back the next unused number only if something was generated. Starting at 12 with
		// two blanks yields F12 and F13 and stores 14.
		if (generated) {
			changeNumericalValue(prefix.getPrefix_id(), 18L, 4L, prefix.getStart());
		}
	}

	/**
	 * Each entry must have a String key and a String[] value. Only keys split into exactly
	 * "action" and a number, such as "action_12", become ProcedureValues with actionname id 12. A
	 * non-numeric suffix throws NumberFormatException.
	 */
	private void actionNames(Procedure action, Iterator<?> iter) {
		while (iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
			String key = (String) keys.getKey();
			String[] values = (String[]) keys.getValue();

			String[] id = key.split("_");
			if ((id.length == 2) && (id[0].equals("action"))) {
				ProcedureValue value = new ProcedureValue();
				value.setActionname_id(Long.valueOf(id[1]));
				value.setAction_id(action.getAction_id());
				// Only the last element is kept; an empty array leaves the value unset.
				for (String s : values) {
					value.setValue(s);
				}
				entityManager.persist(value);
			}
		}
	}

	@Override
	@Transactional
	public void addSplit(Long type, Cell cell, Procedure action, Iterator<?> iter, String thawdate, String passage, String ratio, String split, String flasks, List<Long> used, List<String> containers, Long alert_id) {
		// The cell is persisted first so its id can be copied onto the procedure before the
		// procedure is saved.
		entityManager.persist(cell);

		action.setCell_id(cell.getCell_id());
		entityManager.persist(action);

		// The five fixed arguments are stored in order as actionname ids 4 through 8, each tied to
		// the procedure id.
		ProcedureValue value = new ProcedureValue();
		value.setValue(thawdate);
		value.setActionname_id(4L);
		value.setAction_id(action.getAction_id());
		entityManager.persist(value);

		value = new ProcedureValue();
		value.setValue(passage);
		value.setActionname_id(5L);
		value.setAction_id(action.getAction_id());
		entityManager.persist(value);

		value = new ProcedureValue();
		value.setValue(ratio);
		value.setActionname_id(6L);
		value.setAction_id(action.getAction_id());
		entityManager.persist(value);

		value = new ProcedureValue();
		value.setValue(split);
		value.setActionname_id(7L);
		value.setAction_id(action.getAction_id());
		entityManager.persist(value);

		value = new ProcedureValue();
		value.setValue(flasks);
		value.setActionname_id(8L);
		value.setAction_id(action.getAction_id());
		entityManager.persist(value);

		actionNames(action, iter);
		// Ids of 0 are skipped. Any other id must name an existing flask, or find returns null and
		// the setter throws. The found flask is managed, so the change is flushed without an
		// explicit merge.
		for (Long id : used) {
			if (id != 0) {
				Flask flask = getEntityManager().find(Flask.class, id);
				flask.setUsed_id(action.getAction_id());
			}
		}
		// A null list skips container creation entirely; an empty list creates nothing.
		if (containers != null) {
			addContainers(type, action.getAction_id(), containers);
		}
		if (alert_id != null) { 
			addNotification(alert_id, action);
		}
	}

	@Override
	@Transactional
	public void addProcess(Long type, Procedure action, Iterator<?> iter, List<Long> used, List<String> containers, Long alert_id) {
		// Same sequence as addSplit, without the cell and the five fixed values.
		entityManager.persist(action);
		actionNames(action, iter);
		for (Long id : used) {
			if (id != 0) {
				Flask flask = entityManager.find(Flask.class, id);
				flask.setUsed_id(action.getAction_id());
			}
		}
		if (containers != null) {
			addContainers(type, action.getAction_id(), containers);
		}
		if (alert_id != null) { 
			addNotification(alert_id, action);
		}
	}
	
	private void addNotification(Long alert_id, Procedure procedure) {
		// The Action is persisted before logging so its id can be recorded as the log's action id.
		Action action = new Action();
		action.setUser_id(procedure.getUser_id());
		action.setActionname_id(40L);
		getEntityManager().persist(action);
		actionLog(alert_id, procedure.getAction_id(), 17L, action.getAction_id());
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
