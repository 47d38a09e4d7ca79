/*
 * Tests drive the chemical actions end to end through Struts proxies against the database, with a
 * login before each test. Nearly every call goes through act, which appends grid paging, requires
 * a "success" result and records the bytes the action wrote in written, so chart tests can check
 * the image right after the call. Helpers must run in order: a chemical must exist before sample
 * picks the highest chemical id, and an experiment made by experiment becomes the current one that
 * later uploads, lists and curves use. Names carry System.nanoTime to keep them distinct across
 * runs.
 */
package com.talnoro.chemical.action;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


import com.opensymphony.xwork2.ActionProxy;
import com.talnoro.base.ActionTestCase;
import com.talnoro.jqGrid.GridInfo;

import edu.scripps.fl.curves.Curve;

/** Chemical experiments, the library, measurements uploaded as tab-separated files, and their fitted curves. */
public class ChemicalsTest extends ActionTestCase {

	/**
	 * Eight lines of response then dose, read with the first column as Y and the second as X;
	 * responses climb from 1.9 to 100.4, so the fit reports a full curve above 80%.
	 */
	private static final String DOSES = "1.9\t0.001\n3.9\t0.01\n20.1\t0.03\n48.8\t0.1\n80.9\t0.3\n94.6\t1\n97.3\t3\n100.4\t10\n";
	/**
	 * The same eight doses with responses topping out at 53.9, which the fit reports as a full
	 * curve below 80%.
	 */
	private static final String WEAKER = "-1\t0.001\n1.8\t0.01\n1.2\t0.03\n7.4\t0.1\n12.3\t0.3\n30.6\t1\n46\t3\n53.9\t10\n";
	/**
	 * Response bytes of the most recently executed action; tests read it right after a chart call,
	 * before another act replaces it.
	 */
	private byte[] written;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Actions run as the logged-in user, whose current experiment and grants the tests depend
		// on.
		assertEquals("success", login());
	}


	/** Runs uri with a grid's paging parameters and params; keeps what the result wrote and renews the response it committed. */
	private Chemicals act(String uri, String... params) throws Exception {
		// Copies params into an array four longer and fills the tail, so ("id","3") becomes
		// ("id","3","rows","50","page","1").
		String[] all = Arrays.copyOf(params, params.length + 4);
		System.arraycopy(new String[] { "rows", "50", "page", "1" }, 0, all, params.length, 4);
		return execute(proxy(uri, all));
	}

	private Chemicals execute(ActionProxy proxy) throws Exception {
		// Any result other than success fails the test here, so callers only get actions that
		// completed.
		assertEquals("success", proxy.execute());
		written = response.getContentAsByteArray();
		return (Chemicals) proxy.getAction();
	}

	/** Column column of the grid rows the action filled. */
	private List<String> column(Chemicals action, int column) {
		List<String> values = new ArrayList<String>();
		// Each row is a GridInfo whose cells are indexed from 0; in the grids read here, column 0
		// holds the row id.
		for (Object row : action.gridRows.getRows())
			values.add(((GridInfo) row).getCell().get(column));
		return values;
	}

	private String experiment(String name) throws Exception {
		// Adding through the grid editor with id "_empty" creates a new experiment; its key comes
		// back in row_id, and the first test shows that it becomes the current experiment.
		return act("/editChemicalExperiment", "oper", "add", "id", "_empty", "name", name, "description", "test").row_id.toString();
	}

	private Chemicals upload(String sample, String experiment, String name, String content) throws Exception {
		// The content is written as UTF-8 to a .tsv file, and the file's name is passed as
		// uploadFileName.
		File file = File.createTempFile("measurement", ".tsv");
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		// The file and its name are set as fields on the action object before execute; unlike act,
		// no paging parameters are added.
		ActionProxy proxy = proxy("/uploadCSMeasurements", "id", sample, "experiment", experiment, "name", name, "comment", "dose response");
		((Chemicals) proxy.getAction()).upload = file;
		((Chemicals) proxy.getAction()).uploadFileName = file.getName();
		// The temporary file is deleted even when execute fails or the assertion throws.
		try {
			return execute(proxy);
		} finally {
			file.delete();
		}
	}

	private String sample() throws Exception {
		// Needs at least one chemical, so callers run /addChemicals first; the newest chemical
		// gets the sample.
		String chemical = value("select max(chemical_id) from USE_Chemical").toString();
		// Here "id" is a count: one sample for that chemical.
		act("/addChemicalSamples", "group_id", chemical, "id", "1");
		// The highest sample id of that chemical is the one just added.
		return value("select max(chemicalsample_id) from USE_ChemicalSample where chemical_id=" + chemical).toString();
	}

	public void testExperimentsAreAddedRenamedChosenSharedAndDeleted() throws Exception {
		String name = "Assay " + System.nanoTime();
		String id = experiment(name);
		// A newly created experiment becomes the current one.
		assertEquals(id, act("/getChemicalExperiment").row_id.toString());
		act("/editChemicalExperiment", "oper", "edit", "id", id, "name", name + " renamed", "description", "renamed");
		// Column 1 of the experiment grid holds the name.
		assertTrue(column(act("/chemicalExperiments", "sidx", "name", "sord", "asc"), 1).contains(name + " renamed"));

		String other = experiment(name + " other");
		assertEquals(other, act("/getChemicalExperiment").row_id.toString());
		// Switching back to the first experiment answers with a single grid row.
		assertEquals(1, act("/setChemicalExperiment", "id", id).gridRows.getRows().size());
		assertEquals(id, act("/getChemicalExperiment").row_id.toString());

		// Granting admin makes the user list two rows long; sorted by name, row 1 is the one
		// revoked.
		act("/grantChemicalExperimentUsers", "users", value("select user_id from USE_User where name='admin'").toString());
		Chemicals users = act("/chemicalExperimentUsers", "sidx", "name", "sord", "asc");
		assertEquals(2, users.gridRows.getRows().size());
		act("/revokeChemicalExperimentUser", "id", ((GridInfo) users.gridRows.getRows().get(1)).getId().toString());
		assertEquals(1, act("/chemicalExperimentUsers").gridRows.getRows().size());

		// After both deletes, neither id appears in column 0 of the experiment list.
		act("/editChemicalExperiment", "oper", "del", "id", id);
		act("/editChemicalExperiment", "oper", "del", "id", other);
		List<String> ids = column(act("/chemicalExperiments"), 0);
		assertFalse(ids.contains(id) || ids.contains(other));
	}

	public void testExperimentsListOnlyTheUsersActiveGrantsOnce() throws Exception {
		String id = experiment("Granted " + System.nanoTime());
		// Granting user 1 must not make the experiment appear twice in the list.
		act("/grantChemicalExperimentUsers", "users", "1");
		assertEquals(1, Collections.frequency(column(act("/chemicalExperiments"), 0), id));
		// Revoking every granted user takes the experiment out of the current user's list.
		for (Object row : act("/chemicalExperimentUsers").gridRows.getRows())
			act("/revokeChemicalExperimentUser", "id", ((GridInfo) row).getId().toString());
		assertFalse(column(act("/chemicalExperiments"), 0).contains(id));
		// Without a grant the experiment can no longer be renamed or deleted.
		act("/editChemicalExperiment", "oper", "edit", "id", id, "name", "Taken", "description", "taken");
		act("/editChemicalExperiment", "oper", "del", "id", id);
		// The description stays "test" and action_off_id stays null, showing that the refused edit
		// and delete left the row unchanged.
		assertEquals("test", value("select description from USE_ChemicalExperiment where chemicalexperiment_id=" + id));
		assertNull(value("select action_off_id from USE_ChemicalExperiment where chemicalexperiment_id=" + id));
	}

	public void testChemicalsAndTheirSamplesAreAddedAndListed() throws Exception {
		long before = ((Number) value("select count(*) from USE_Chemical")).longValue();
		// "id" carries the number of chemicals to add.
		act("/addChemicals", "id", "3");
		assertEquals(before + 3, ((Number) value("select count(*) from USE_Chemical")).longValue());
		Chemicals page = act("/allChemicals", "sidx", "chemical_id", "sord", "desc");
		String chemical = value("select max(chemical_id) from USE_Chemical").toString();
		// Sorted by id descending, the first row of page 1 is the newest chemical.
		assertEquals(chemical, column(page, 0).get(0));

		act("/addChemicalSamples", "group_id", chemical, "id", "2");
		Chemicals samples = act("/chemicalSamples", "group_id", chemical, "sidx", "item_id", "sord", "asc");
		// Column 2 is the item number within the chemical, 1 and 2 for the two new samples; column
		// 3 repeats the chemical id.
		assertEquals("[1, 2]", column(samples, 2).toString());
		assertEquals("[" + chemical + ", " + chemical + "]", column(samples, 3).toString());
	}

	public void testLibraryPagerCountsEveryChemical() throws Exception {
		act("/addChemicals", "id", "3");
		// action is called without act, so only two rows fit on a page, yet the record count must
		// still equal the number of chemicals.
		Chemicals page = action("/allChemicals", "sidx", "chemical_id", "sord", "asc", "rows", "2", "page", "1");
		assertEquals(((Number) value("select count(*) from USE_Chemical")).longValue(), page.gridRows.getRecords());
		// The MSSQL variant is called directly on the same action and must report the same total.
		page.allChemicalsMSSQL();
		assertEquals(((Number) value("select count(*) from USE_Chemical")).longValue(), page.gridRows.getRecords());
	}

	public void testMeasurementsAreUploadedListedSelectedAndRead() throws Exception {
		act("/addChemicals", "id", "1");
		String sample = sample();
		String experiment = experiment("Measured " + System.nanoTime());
		// An empty code means the upload was accepted.
		assertEquals("", upload(sample, experiment, "Plate 1", DOSES).uploadInfo.getCode());
		assertEquals("", upload(sample, experiment, "Plate 2", WEAKER).uploadInfo.getCode());

		Chemicals measurements = act("/chemicalMeasurements", "group_id", sample, "sidx", "name", "sord", "asc");
		assertEquals("[Plate 1, Plate 2]", column(measurements, 2).toString());
		// Column 4 counts the points of each measurement: eight lines per file.
		assertEquals("[8, 8]", column(measurements, 4).toString());
		assertEquals("[Plate 1, Plate 2]", column(act("/experimentMeasurements", "sidx", "name", "sord", "asc"), 3).toString());
		String first = column(measurements, 0).get(0);

		act("/selectChemicalMeasurement", "id", first);
		// Selecting the same measurement twice stores one USE_SCMeasurement row.
		act("/selectChemicalMeasurement", "id", first);
		assertEquals(1L, ((Number) value("select count(*) from USE_SCMeasurement where measurement_id=" + first)).longValue());
		assertEquals("[" + first + "]", column(act("/selectedMeasurements"), 0).toString());
		String chemical = value("select chemical_id from USE_ChemicalSample where chemicalsample_id=" + sample).toString();
		// With byExperiment set, column 4 of the sample's row reads 2 for the two uploads.
		assertEquals("[2]", column(act("/chemicalSamples", "group_id", chemical, "byExperiment", "1"), 4).toString());

		Chemicals points = act("/chemicalResults", "id", first);
		assertEquals(8, points.measurements.size());
		// Index 3 is the fourth line, 48.8 then 0.1, so the first column becomes Y and the second
		// X.
		assertEquals("48.8", points.measurements.get(3).getY().toPlainString());
		assertEquals("0.1", points.measurements.get(3).getX().toPlainString());
	}

	public void testUploadRefusesALineOfOneColumnOrAText() throws Exception {
		act("/addChemicals", "id", "1");
		String sample = sample();
		String experiment = experiment("Refused " + System.nanoTime());
		// The second line has no tab, so the file is refused for its column count.
		assertEquals("The file should have two columns", upload(sample, experiment, "One column", "10.5\t0.1\n42\n").uploadInfo.getCode());
		// The message counts rows and columns from 1 and is compared exactly.
		assertEquals("Incorrect value in row 2 column 2, should be namber", upload(sample, experiment, "Text", "10.5\t0.1\n42\tmuch\n").uploadInfo.getCode());
		// Neither the valid first line nor a note is stored, so a refused file leaves nothing
		// behind.
		assertEquals(0L, ((Number) value("select count(*) from USE_Measurement where parent_id=" + sample)).longValue());
		assertEquals(0L, ((Number) value("select count(*) from USE_Note where parent_id=" + sample)).longValue());
	}

	public void testCurvesAreFittedAndPlotted() throws Exception {
		act("/addChemicals", "id", "1");
		String sample = sample();
		String experiment = experiment("Fitted " + System.nanoTime());
		upload(sample, experiment, "Plate 1", DOSES);
		upload(sample, experiment, "Plate 2", WEAKER);
		// string_agg joins the sample's measurement ids in ascending order, e.g. "41,42", so curve
		// 0 comes from DOSES and curve 1 from WEAKER.
		String ids = value("select string_agg(measurement_id::text, ',' order by measurement_id) from USE_Measurement where parent_id=" + sample).toString();

		List<Curve> curves = act("/chemicalCurves", "id", ids).curve;
		assertEquals(2, curves.size());
		assertEquals("Full Curve, >80% POC", curves.get(0).getCurveDescription());
		// DOSES passes 50 between doses 0.03 and 0.3, near 0.1, whose log10 is -1; the fit may
		// miss by up to 0.1.
		assertEquals(-1.0, curves.get(0).getLogEC50(), 0.1);
		assertEquals("Full Curve, <80% POC", curves.get(1).getCurveDescription());
		// A 0x89 byte followed by "PNG" starts the PNG signature, so the action wrote an image to
		// the response.
		assertEquals((byte) 0x89, written[0]);
		assertEquals("PNG", new String(written, 1, 3, "US-ASCII"));

		// The current experiment's curves cover both uploads.
		assertEquals(2, act("/experimentCurves").curve.size());
		assertEquals("PNG", new String(written, 1, 3, "US-ASCII"));
		act("/selectChemicalMeasurement", "id", ids.split(",")[1]);
		// After the WEAKER measurement is selected, its curve's zero response must lie within 3 of
		// 0.
		assertEquals(0.0, act("/selectedCurves").curve.get(0).getYZero(), 3);
	}

	public void testSplineCurveDrawsTheMeasurementsPoints() throws Exception {
		act("/addChemicals", "id", "1");
		String sample = sample();
		upload(sample, experiment("Spline " + System.nanoTime()), "Plate 1", DOSES);
		String measurement = value("select measurement_id from USE_Measurement where parent_id=" + sample).toString();
		// Series 0 of the plotted dataset has one item per uploaded line, eight for DOSES.
		assertEquals(8, act("/splineCurve", "id", measurement).chart.getXYPlot().getDataset().getItemCount(0));
		assertEquals("PNG", new String(written, 1, 3, "US-ASCII"));
	}
}
