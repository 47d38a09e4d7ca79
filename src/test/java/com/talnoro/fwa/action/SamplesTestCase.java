package com.talnoro.fwa.action;

import java.util.ArrayList;
import java.util.List;

import com.talnoro.base.ActionTestCase;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.use.jpa.StructureInterface;

/**
 * Runs the sample-module actions as the logged-in administrator.
 */
public abstract class SamplesTestCase extends ActionTestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		login();
	}

	/** The cells of each row of a grid answer. */
	protected static List<List<String>> cells(List<GridInfo> rows) {
		List<List<String>> cells = new ArrayList<List<String>>();
		for (GridInfo row : rows) cells.add(row.getCell());
		return cells;
	}

	@SuppressWarnings("unchecked")
	protected static List<List<String>> cells(GridRows grid) {
		return cells((List<GridInfo>) grid.getRows());
	}

	/** Drops the entities this test's EntityManager holds, as a new request would start without them. */
	protected void fresh() {
		service().getEntityManager().clear();
	}

	protected StructureInterface service() {
		return applicationContext.getBean(StructureInterface.class);
	}
}
