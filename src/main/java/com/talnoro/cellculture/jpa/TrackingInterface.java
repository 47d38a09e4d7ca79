/*
 * Contract of the tracking data-access layer: generic lookups, raw SQL, a plain persist and two
 * composite procedure writes, implemented by TrackingImpl.
 */
package com.talnoro.cellculture.jpa;

import com.talnoro.cellculture.model.Cell;
import com.talnoro.cellculture.model.Procedure;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

public interface TrackingInterface {
	public <T> List<T> get(String name, String column, Long value, String order);
	/**
	 * Returns an open ResultSet whose statement the caller must close, or null on failure.
	 */
	public ResultSet query(String sql);

	public List<?> nativeQuery(String sql);

	public <T> void add(T object);

	public void addSplit(Long type, Cell cell, Procedure procedure, Iterator<?> iter, String thawdate, String passage, String ratio, String split, String flasks, List<Long> used, List<String> containers, Long alert_id);

	public void addProcess(Long type, Procedure action, Iterator<?> iter, List<Long> used, List<String> containers, Long alert_id);

	public EntityManager getEntityManager();
}
