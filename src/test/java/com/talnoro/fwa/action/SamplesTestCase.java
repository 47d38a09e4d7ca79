package com.talnoro.fwa.action;

import java.util.ArrayList;
import java.util.List;

import com.opensymphony.xwork2.ActionProxy;
import com.talnoro.base.ActionTestCase;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.use.jpa.StructureInterface;

/**
 * Runs the sample-module actions as the logged-in administrator, and puts the administrator's last visited page back
 * afterwards (the module's pages record it, and login opens it).
 */
public abstract class SamplesTestCase extends ActionTestCase {

	private Object lastVisited;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		lastVisited = value("select lastVisited from USE_UserCategoryDivision where user_id=1 and division_id=1 and action_off_id is null");
		login();
	}

	@Override
	protected void tearDown() throws Exception {
		update("update USE_UserCategoryDivision set lastVisited=" + (lastVisited == null ? "null" : "'" + lastVisited.toString().replace("'", "''") + "'")
				+ " where user_id=1 and division_id=1 and action_off_id is null");
		super.tearDown();
	}

	/** Runs the action of uri and returns the action, to read the fields its result exports. */
	@SuppressWarnings("unchecked")
	protected <T> T action(String uri, String... params) throws Exception {
		ActionProxy proxy = proxy(uri, params);
		assertEquals("success", proxy.execute());
		return (T) proxy.getAction();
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
