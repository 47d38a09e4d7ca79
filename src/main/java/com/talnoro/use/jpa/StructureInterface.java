/*
 * Declares the persistence contract for structures, containers, samples, batches, users,
 * divisions, notifications, chemical experiments, requests and R&D projects. It also offers
 * generic JPA persist and lookup by query string, and raw SQL queries that return JDBC ResultSets
 * or single values. Many write methods take the acting User, or a user id, next to the data, and
 * the import methods also take an UploadInfo. getEntityManager exposes the underlying JPA
 * EntityManager, so callers can work outside these methods. Several names are overloaded with
 * parameter lists that differ in one position, so the argument types decide which method runs.
 */
package com.talnoro.use.jpa;

import au.com.bytecode.opencsv.CSVReader;

import com.talnoro.cellculture.mapping.Search;
import com.talnoro.cellculture.model.Cell;
import com.talnoro.cellculture.model.Procedure;
import com.talnoro.cellculture.model.ProcedureName;
import com.talnoro.cellculture.model.ProcedureType;
import com.talnoro.chemical.model.ChemicalExperiment;
import com.talnoro.chemical.model.ChemicalExperimentUser;
import com.talnoro.chemical.model.SelectedChemicalMeasurement;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.HBatch;
import com.talnoro.fwa.model.Reason;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.mail.model.MailSettings;
import com.talnoro.mail.model.ReasonMail;
import com.talnoro.pts.model.Collection;
import com.talnoro.pts.model.User;
import com.talnoro.pts.model.history.HUser;
import com.talnoro.requests.model.BatchRequest;
import com.talnoro.requests.model.RequestStatus;
import com.talnoro.use.mapping.Column;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.Prefix;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Element;
import com.talnoro.use.mapping.container.ImportBarcode;
import com.talnoro.use.mapping.container.Initialize;
import com.talnoro.use.mapping.container.Style;
import com.talnoro.use.mapping.container.Type;
import com.talnoro.use.model.Division;
import com.talnoro.use.model.Favorite;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.history.HDivision;
import com.talnoro.use.model.meta.ColumnStyleDefaults;
import com.talnoro.use.model.meta.Document;
import com.talnoro.use.model.meta.HNotification;
import com.talnoro.use.model.meta.Image;
import com.talnoro.use.model.meta.Note;
import com.talnoro.use.model.meta.NoteType;
import com.talnoro.use.model.meta.Notification;
import com.talnoro.use.model.meta.SearchQuery;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public interface StructureInterface {
	
	<T> void persist(T entity);
	
	<T> T find(String query);
	
	<T> List<T> get(String entity);

	/**
	 * The three query overloads differ only in the second argument's type, so query(sql, null)
	 * does not compile as ambiguous; cast the null to Long or String. Each returns a JDBC
	 * ResultSet, which the caller must read before its statement or connection is closed.
	 */
	ResultSet query(String sql);
	
	ResultSet query(String sql, Long id);
	
	ResultSet query(String sql, String id);

	/**
	 * procedure also returns a ResultSet, taking the procedure as a string and a container id.
	 */
	ResultSet procedure(String procedure, Long containerId);

	/**
	 * This overload declares throws Exception, so callers must catch or rethrow it. The String
	 * overload below declares nothing, so it can only surface unchecked exceptions.
	 */
	void gridInfo(PreparedStatement stmt, List<GridInfo> info) throws Exception;

	void gridInfo(String sql, List<GridInfo> info);

	/**
	 * getCountI returns a boxed Integer; if it returns null, assigning it to an int throws
	 * NullPointerException. getDoubleValue has the same trap.
	 */
	Integer getCountI(String sql);

	Double getDoubleValue(String sql);
	
	/**
	 * BigInteger has no fixed range: longValue() on a value beyond 64 bits keeps only the
	 * low-order bits, while longValueExact() throws instead.
	 */
	BigInteger getValue(String sql);
	
	void containerValues(Element element, Long id);
	
	/**
	 * Table and column names arrive as plain strings, so the compiler cannot check them against
	 * the schema.
	 */
	void update(String table, String column, String value, String name, Long id);
	
	/**
	 * Shares its name with getValue(String) but returns a String; the two-argument call selects
	 * this one.
	 */
	String getValue(Long row_id, Long columnstyle_id);
	
	/**
	 * The four field lists are separate parameters, so nothing in the signature makes them the
	 * same length.
	 */
	void addType(Long division_id, Long structuregroup_id, String name, List<Long> field_type, List<Long> field_view, List<Long> field_rqrd, List<String> field_name, User user) throws Exception;

	/**
	 * addTypeRow takes division_id first, while editTypeRow takes structure_id first. The compiler cannot
	 * catch swapped Long arguments.
	 */
	Long addTypeRow(Long division_id, Long structure_id, Long type_id, Long view_id,  String required, String name, List<NameValue> values, User user)  throws Exception;

	/**
	 * required and active are passed as String flags rather than booleans, and new values and
	 * edited values come in separate lists.
	 */
	void editTypeRow(Long structure_id, Long columnstyle_id, Long type_id, Long view_id, String required, String active, String name, List<NameValue> valuesAdd, List<NameValue> valuesEdit, List<ColumnStyleDefaults> columnstyledefaults, User user)  throws Exception;
	
	void addTable(Long division_id, Long structuregroup_id, String name, Long prefix_id, User user);
	
	void copyGroup(Long division_id, Long structuregroup_id, String name, Long prefix_id, List<Column> columns, User user); 
		
	void editTable(Long row_id, String value, Long prefix_id, User user);
	
	void editValue(Long row_id, Long columnstyle_id, String value, Long  actiontype_id, User user);
		
	/**
	 * Unlike addValues, editValues takes no division_id or type_id, only the structure_id being
	 * edited.
	 */
	Long addValues(Long division_id, Long parent_id, Long type_id, Long actiontype_id, List<NameValue> values, User user);
	
	/**
	 * A CSVReader reads forward only, so a reader that has already been read from cannot be reused
	 * for a second import.
	 */
	void importValues(CSVReader reader, List<Long> columnstyles, UploadInfo uploadInfo, Long division_id, Long type_id, User user) throws Exception;
	
	Long editValues(Long structure_id, List<NameValue> values, User user);
	
	/**
	 * archive takes the value first and the ids second, while bookmark and removeBookmark take the
	 * ids first; the ids are strings, not Longs.
	 */
	void archive(String value, String[] ids, User user);

	void bookmark(String[] ids, Long structuregroup_id, User user);
	
	void removeBookmark(String[] ids, User user);

	Long addPrefixes(Long division_id, Prefix prefix, User user);

	void editPrefixes(Prefix prefix, User user); 

	Long addUser(User user, Long divisionId, Long grantedBy);

	void editUser(User user, HUser edit, Long userId);
	
	void editUserPassword(User user, Long userId);

	/**
	 * division_id and category_id are primitive long; passing a null Long unboxes it and throws
	 * NullPointerException at the call site. The same holds for every long parameter in this
	 * interface.
	 */
	void addDivisionUser(long division_id, long category_id, List<NameValue> values, User user);
	
	void disconnectDivisionUser(long division_id, List<NameValue> values, User user);
	
	/**
	 * Three lastVisited overloads exist: a String first argument selects this one, three longs
	 * select the (division, user, container) form, and a fourth Long argument selects the form
	 * with a type.
	 */
	void lastVisited(String servletPath, long division_id, long user_id);

	void samplePositionSettings(long project_id, long division_id, long user_id); 
	
	/**
	 * Here the User comes second, between division_id and category_id, and the acting user is a
	 * separate Long id.
	 */
	Long addUserProject(Long division_id, User user, Long category_id, Long action_user_id);

	void editUserProject(Long division_id, User user, Long category_id, Long action_user_id);
	
	void supressUser(User user, Long action_user_id);

	Long addDivision(Division division, Long action_user_id);

	void editDivision(Division division, HDivision hdivision, Long action_user_id);

	void supressDivision(Division division, Long action_user_id);

	/**
	 * selectDivision takes a user and a division, getDivision only a user; setDivision takes the
	 * division first and the user second.
	 */
	Division selectDivision(Long user_id, Long division_id);
	
	Division getDivision(Long user_id);
	
	void setDivision(Long division_id, Long user_id);
	
	void category(Long division_id, Long category_id, Long account_id, Long user_id);
	
	void lastVisited(long division_id, long user_id, long container_id);
	
	/**
	 * type is a boxed Long and may be passed as null, unlike the three long parameters.
	 */
	void lastVisited(long division_id, long user_id, long structure_id, Long type);
	
	void setVisitedExperiment(long division_id, long user_id, long experiment_id);

	Long addProcedure(ProcedureType procedure);

	void editProcedure(ProcedureType procedure); 

	/**
	 * sortProcedure, sortColumns and sortProcedureName each take only a list of ids and no acting
	 * user.
	 */
	void sortProcedure(List<Long> valueIds);

	Long addProcedureName(ProcedureName name); 
	
	void sortColumns(List<Long> ids);

	void editProcedureName(ProcedureName name); 

	void sortProcedureName(List<Long> nameIds);

	Long addNotification(Long division_id, Notification notification, User user);

	void editNotification(Notification notification, HNotification history, User user);

	void stopNotification(Notification notification, User user);

	/**
	 * setNotification and setAlert have identical parameter lists, so calling the wrong one still
	 * compiles.
	 */
	Long setNotification(Long id, Notification notification, Long type_id, User user);

	Long setAlert(Long id, Notification notification, Long type_id, User user);

	/**
	 * The two addContainer overloads differ at the fifth parameter, Long row against
	 * List<NameValue> cells, so a null there is ambiguous and needs a cast.
	 */
	Long addContainer(Long division_id, Long parent_id, Long style_id, String value, Long row, Long col, User user, UploadInfo uploadInfo) throws Exception;
	
	Long addContainer(Long division_id, Long parent_id, Long style_id, String value, List<NameValue> cells, Long postfix, User user, UploadInfo uploadInfo) throws Exception;
	
	void initializeContainer(Long division_id, Long parent_id, List<NameValue> cells, Map<Long, Initialize> values, User user, UploadInfo uploadInfo) throws Exception;

	void quickSetup(Long division_id, Map<Long, Initialize> values, long row, User user, UploadInfo uploadInfo) throws Exception;
	
	void removeContainer(Long structure_id, User user);
	
	void removeNode(Long structure_id, User user);

	void renameContainer(Long structure_id, String value, User user);
	
	/**
	 * dst_id and src_id are primitive long, unlike parent_id and structure_id; moveNode takes the
	 * same call without them.
	 */
	void moveContainer(Long parent_id, Long structure_id, String[] sort, long dst_id, long src_id, User user);

	void moveNode(Long parent_id, Long structure_id, String[] sort, User user);
	
	/**
	 * search returns an open ResultSet, like the query methods.
	 */
	ResultSet search(String name, Long actiontype_id);
	
	String firstValue(Long id);
	
	/**
	 * Shares its name with the void addType above but returns a Type. The int holder parameter
	 * cannot be null.
	 */
	Type addType(Long division_id, Long type_parent, String value, int holder, User user);
	
	void typeParentEdit(Long type_id, Long type_parent, User user);
	
	Style styleAdd(Long division_id, Long type_id, String value, Long maxrow, Long maxcol, User user);
	
	/**
	 * With a User this overload returns a Long; without one, the overload below returns void.
	 */
	Long editChemicalExperiment(ChemicalExperiment experiment, User user);

	void editChemicalExperiment(ChemicalExperiment experiment);

	void setChemicalProperty(Long division_id, Long chemicalExperiment_id, User user);

	void suppressChemicalExperiment(ChemicalExperiment experiment, User user);

	Long grantChemicalExperimentUsers(Long chemicalexperiment_id, List<Long> users, User user);

	void revokeChemicalExperimentUser(ChemicalExperimentUser chemicalExperimentUser, User user);

	void addChemicals(Long division_id, Long num, User user);
	
	void addChemicalSamples(Long group_id, Long num, User user);
	
	/**
	 * reader is read forward only, as in importValues; note is passed separately from the CSV
	 * data.
	 */
	void uploadMeasurements(Long division_id, Long experiment, Long id, UploadInfo uploadInfo, Note note, CSVReader reader, User user) throws Exception;
	
	void selectChemicalMeasurement(SelectedChemicalMeasurement measurement);

	void setRootLocation();
	
	/**
	 * setRootLocation takes no arguments and returns nothing, and getRootLocation returns the ids
	 * as a List<Long>.
	 */
	List<Long> getRootLocation();

	String rootName();

	String containerPath(Long rowId);

	String containerPathCount(Long rowId);

	/**
	 * Returns a primitive long from a boxed Long argument, so a null rowId cannot be signalled
	 * back through a null result.
	 */
	long rootContainer(Long rowId);

	Long addSubject(Long division_id, Long template_id, Batch b, Long vials, List<NameValue> nv, Long image_id, boolean barcodes, Long prefix_id, Shipping ship, User user, UploadInfo upload_info) throws Exception;

	Long addBatchBarcodes(Long division_id, Long template_id, Batch b, Long container_id, List<ImportBarcode> cells, List<NameValue> nv, Long image_id, User user, UploadInfo upload_info) throws Exception;

	/**
	 * vial_position and vials are separate parameters; nothing in the signature ties the list's
	 * size to the count.
	 */
	Long addBatch(Long division_id, Long template_id, List<Position> vial_position, Batch batch, Long vials, List<NameValue> nv, Long image_id, boolean barcodes, Long prefix_id, User user, UploadInfo upload_info) throws Exception;
	
	void newSamplesBarcodes(Long division_id, Long template_id, String cellline, Long container_id, List<ImportBarcode> cells, List<NameValue> nv, Long image_id, User user, UploadInfo upload_info) throws Exception;

	void newSamples(Long division_id, Long template_id, List<Position> vial_position, String cellline, Long vials, List<NameValue> nv, Long image_id, boolean barcodes, Long prefix_id, User user, UploadInfo upload_info) throws Exception;
	
	/**
	 * The two importSamples overloads differ only in the type of lines, List against Map, so a
	 * null there is ambiguous. image_id is a primitive long and cannot be null.
	 */
	void importSamples(Long division_id, Long template_id, Long container_id, List<Column> columns, List<List<String>> lines, long image_id, User user, UploadInfo upload_info) throws Exception;

	void importSamples(Long division_id, Long template_id, Long container_id, List<Column> columns, Map<Long, Map<Long, String>> lines, long image_id, User user, UploadInfo upload_info) throws Exception;

	/**
	 * iter is an Iterator<?>: its elements come out as Object and need a cast. It can be walked
	 * only once, so a second pass needs a new iterator.
	 */
	void addFreeze(Long division_id, Long type_id, List<Position> positions, String cellline, Long vials, List<NameValue> values, Long image_id, boolean setBarcodes, Long prefix, User user, Long type, Procedure procedure, Iterator<?> iter, List<Long> used, Long alert_id, UploadInfo uploadInfo) throws Exception;

	void addSample(Long division_id, Long type_id, List<Position> positions, Batch batch, Long vials, List<NameValue> values, Long image_id, boolean setBarcodes, Long prefix, User user, UploadInfo uploadInfo) throws Exception;
	
	void updatePositions(Long division_id, Long box_id, List<ImportBarcode> cells, User user, UploadInfo uploadInfo) throws Exception;

	void addNewSamples(Long division_id, Long type_id, String cellline, List<NameValue> values, Long box_id, List<NameValue> cells, Long image_id, boolean setBarcodes, Long prefix, User user, UploadInfo uploadInfo) throws Exception;

	void addSamples(Long division_id, Long type_id, Batch batch, List<NameValue> values, Long box_id, List<NameValue> cells, Long image_id, boolean setBarcodes, Long prefix, User user, UploadInfo uploadInfo) throws Exception;
	
	void newArrival(Long division_id, Long shipment_id, List<Position> positions, Long vials, List<Long> sample, User user, UploadInfo uploadInfo) throws Exception;
	
	void lastSample(long sample_id, long samples, List<String> list)  throws Exception;
	
	void makeShipment(Shipping shipment, List<NameValue> values, User user, UploadInfo info) throws Exception;

	void addShipment(Shipping shipment, List<NameValue> values, User user);

	void batchSamples(Batch batch, List<NameValue> values, User user, UploadInfo uploadInfo) throws Exception;
	
	/**
	 * removeSample is overloaded on its first parameter, List<NameValue> against Shipping; in this
	 * form the reason is a primitive long.
	 */
	void removeSample(List<NameValue> values, long shippinreason, User user);
	
	void removeSample(Shipping shipping, List<NameValue> values, User user);

	void uploadImages(Image image, User user);

	void supressImage(Long image_id, User user);

	void setStructureImage(Long structure_id, Long image_id, User user);

	/**
	 * actiontype_id and structure_id are primitive long, so passing a null Long throws
	 * NullPointerException at the call site.
	 */
	void uploadDocument(long actiontype_id, long structure_id, Document document, User user) throws Exception;

	Long addReason(Reason reason, Long division_id, Long user_id);

	void editReason(Reason reason);

	void supressReason(Reason reason, Long userId);

	/**
	 * actionname and user_id are both primitive longs placed next to each other, so swapping them
	 * compiles.
	 */
	void editBatch(Batch batch, HBatch hbatch, long actionname, long user_id);

	void pasteSamples(Long division_id, List<Position> positions, Map<Long, Long> samples, User user, UploadInfo uploadInfo) throws Exception;

	void resetBatch(Batch batch, HBatch changes, User user);

	void resetVials(List<Long> vials, List<NameValue> cv, User user);

	void mailSave(MailSettings settings, User user);

	void mailSuppress(Long mailsettings_id, User user);

	/**
	 * mail is overloaded on MailSettings against ReasonMail, so mail(null, message) is ambiguous
	 * without a cast.
	 */
	void mail(MailSettings mail, String message) throws Exception;

	void mail(ReasonMail mail, String message) throws Exception;

	void reasonEmailSave(Long division_id, Long reason_id, ReasonMail rm, User user);

	void reasonEmail(Long division_id, Long reason_id, String message) throws Exception;

	String cellLine(Long passage_id);

	/**
	 * thawdate, passage and vials are passed as strings. itActionNames is an Iterator<?>, as in
	 * addFreeze, and can be walked only once.
	 */
	void addThaw(Long type, Cell cell, Shipping shipping, Procedure procedure, Iterator<?> itActionNames, String thawdate, String passage, String vials, List<String> flaskids, Long alert_id, User user);

	void addRequest(BatchRequest request, User user);

	void updateRequestStatus(RequestStatus request, User user);

	void updateValidationPlatform(Long division_id, Long batch_id, List<NameValue> cv, Map<Long, String> platform_names, Map<Long, String> platform_qc, User user, UploadInfo uploadInfo) throws Exception;

	Long addProject(Long division_id, Long type_id, List<NameValue> cv, User user);

	void archiveProject(Structure project, User user);

	Long addRND(Long division_id, Long type_id, Long project_id, Long actiontype_id, List<NameValue> cv, User user);

	void projectUserLevel(long project_id, long level_id, List<NameValue> multiusers, User user);

	void disconnectUserLevel(long project_id, List<NameValue> multiusers, User user);

	Long addNoteType(NoteType nt, Long user_id);

	void editNoteType(NoteType nt);
	
	void supressNoteType(NoteType nt, Long user_id);

	/**
	 * credentials and user_id are adjacent primitive longs, so swapping them compiles.
	 */
	void noteAddRND(Note note, long credentials, long user_id) throws Exception;

	Long addRNDMeasurements(Long division_id, Long type_id, Long parent_id, Long actiontype_id, List<NameValue> values, CSVReader reader, User user, UploadInfo uploadInfo)  throws Exception;
	
	Long addCollection(Collection collection, Long userId);

	void editCollection(Collection collection);

	void supressCollection(Collection collection, Long userId);

	/**
	 * insert maps ids to Boolean objects; unboxing a null value from this map throws
	 * NullPointerException.
	 */
	void manageConceptUsers(long collection_id, List<Long> delete, Map<Long, Boolean> insert, long user_id);

	void manageConceptGroups(long id, List<Long> delete, Map<Long, Boolean> insert, long user_id);

	/**
	 * Shares its name with the void bookmark(String[], Long, User) above but returns a Long. Here
	 * user_id is a primitive long.
	 */
	Long bookmark(Favorite favorite, long user_id);

	void supressBookmarkBox(Favorite favorite, long user_id);

	void saveSearchQuery(SearchQuery searchQuery, List<NameValue> values, User user, UploadInfo uploadInfo);

	void supressSearchQuery(SearchQuery query, Long userId);

	void denyLevelAccess(long user_id, long site_id, List<NameValue> values, User user);
	
	void getColumns(List<Column> columns, Long id, boolean all);

	void getActionNames(List<Column> columns);
	
	/**
	 * Takes an update statement and a select statement as separate strings and returns the
	 * ResultSet for the caller to read.
	 */
	ResultSet exportSamples(String sqlUpdate, String sqlSelect);
	
	/**
	 * The three validate methods take primitive longs and return a primitive boolean, so there is
	 * no null result.
	 */
	boolean validateSampleLocation(long sample_id, long user_id);
	
	boolean validateBatchLocation(long batch_id, long user_id);

	boolean validatePlateLocation(long plate_id, long user_id);
	
	void transferOwnership(long user_id, Map<Long, Long> values, User user);
	
	void transferBatchOwnership(long user_id, long batch_id, User user);
	
	void transferuUserOwnership(long user_id, long site_id, long old_id, User user);
	
	List<Search> reportusers(Long containerId);

	String documentsCountQuery(String row_id, Long type);

	String documentsCount(String row_id, Long type);

	/**
	 * Row ids are strings while types are Longs, each passed in pairs; swapping the pairs still
	 * compiles.
	 */
	String documentsCountTwo(String row_id1, Long type1, String row_id2, Long type2);
	
	
	/**
	 * The password arrives as raw bytes, so the caller decides how the characters are encoded.
	 */
	User authenticate(String name, byte[] password);
	
	/**
	 * Gives callers the EntityManager itself, letting them persist or query without going through
	 * the methods above.
	 */
	EntityManager getEntityManager();
}
