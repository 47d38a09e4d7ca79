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

/**
 * Data-access contract for the application. Many methods declare throws Exception, so callers must
 * catch or rethrow any failure. Some overloads differ only by one reference parameter; passing a
 * literal null in that position does not compile, because the call is ambiguous.
 */
public interface StructureInterface {
	
	<T> void persist(T entity);
	
	<T> T find(String query);
	
	<T> List<T> get(String entity);

	/**
	 * Returns a raw JDBC ResultSet, which stays readable only while its Statement is open.
	 */
	ResultSet query(String sql);
	
	/**
	 * Overloads query(String, String); a null second argument is ambiguous, so cast it to Long or
	 * String.
	 */
	ResultSet query(String sql, Long containerId);
	
	ResultSet query(String sql, String table);

	ResultSet procedure(String procedure, Long containerId);

	/**
	 * Unlike the String overload below, this one declares throws Exception.
	 */
	void gridInfo(PreparedStatement stmt, List<GridInfo> info) throws Exception;

	void gridInfo(String sql, List<GridInfo> info);

	/**
	 * Boxed result; unboxing into an int throws NullPointerException if null is returned.
	 */
	Integer getCountI(String sql);

	Double getDoubleValue(String sql);
	
	/**
	 * Shares its name with getValue(Long, Long), which returns a String instead of a BigInteger.
	 */
	BigInteger getValue(String sql);
	
	void containerValues(Element types, Long containerId);
	
	void update(String table, String column, String value, String name, Long id);
	
	String getValue(Long id, Long typeId);
	
	void addType(Long parentId, Long containerId, String name, List<Long> groupIds, List<Long> divisionIds, List<Long> userIds, List<String> enumerations, User user) throws Exception;

	/**
	 * addTypeRow takes rowId first, while editTypeRow takes typeId first. The compiler cannot
	 * catch swapped Long arguments.
	 */
	Long addTypeRow(Long rowId, Long typeId, Long columnId, Long parentId,  String value, String notes, List<NameValue> styles, User user)  throws Exception;

	void editTypeRow(Long typeId, Long columnId, Long rowId, Long parentId, String column, String value, String notes, List<NameValue> styles, List<NameValue> values, List<ColumnStyleDefaults> defaults, User user)  throws Exception;
	
	void addTable(Long typeId, Long tableId, String value, Long userId, User user);
	
	void copyGroup(Long table, Long columnId, String value, Long rowId, List<Column> columns, User user); 
		
	void editTable(Long columnId, String column, Long rowId, User user);
	
	void editValue(Long rowId, Long columnId, String value, Long  userId, User user);
		
	Long addValues(Long containerId, Long rowId, Long columnId, Long typeId, List<NameValue> values, User user);
	
	void importValues(CSVReader reader, List<Long> columnIds, UploadInfo info, Long columnId, Long rowId, User user) throws Exception;
	
	Long editValues(Long rowId, List<NameValue> values, User user);
	
	void archive(String table, String[] ids, User user);

	void bookmark(String[] ids, Long rowId, User user);
	
	void removeBookmark(String[] ids, User user);

	Long addPrefixes(Long groupId, Prefix prefix, User user);

	void editPrefixes(Prefix prefix, User user); 

	Long addUser(User user, Long divisionId, Long grantedBy);

	void editUser(User user, HUser edit, Long userId);
	
	void editUserPassword(User user, Long userId);

	/**
	 * containerId and rowId are primitive long; passing a null Long unboxes it and throws
	 * NullPointerException at the call site. The same holds for every long parameter in this
	 * interface.
	 */
	void addDivisionUser(long containerId, long rowId, List<NameValue> names, User user);
	
	void disconnectDivisionUser(long containerId, List<NameValue> names, User user);
	
	/**
	 * Overloads lastVisited(long, long, long); a String first argument selects this one.
	 */
	void lastVisited(String table, long rowId, long columnId);

	void samplePositionSettings(long rowId, long columnId, long containerId); 
	
	Long addUserProject(Long containerId, User user, Long rowId, Long grantedBy);

	void editUserProject(Long containerId, User user, Long rowId, Long grantedBy);
	
	void supressUser(User user, Long divisionId);

	Long addDivision(Division division, Long userId);

	void editDivision(Division division, HDivision history, Long rowId);

	void supressDivision(Division division, Long rowId);

	Division selectDivision(Long containerId, Long userId);
	
	Division getDivision(Long rowId);
	
	void setDivision(Long containerId, Long userId);
	
	void category(Long containerId, Long typeId, Long rowId, Long userId);
	
	void lastVisited(long userId, long containerId, long typeId);
	
	/**
	 * folderId is a boxed Long and may be passed as null, unlike the three long parameters.
	 */
	void lastVisited(long userId, long containerId, long typeId, Long folderId);
	
	void setVisitedExperiment(long experimentId, long containerId, long rowId);

	Long addProcedure(ProcedureType procedure);

	void editProcedure(ProcedureType procedure); 

	void sortProcedure(List<Long> valueIds);

	Long addProcedureName(ProcedureName name); 
	
	void sortColumns(List<Long> ids);

	void editProcedureName(ProcedureName name); 

	void sortProcedureName(List<Long> nameIds);

	Long addNotification(Long rowId, Notification notification, User user);

	void editNotification(Notification notification, HNotification history, User user);

	void stopNotification(Notification notification, User user);

	Long setNotification(Long rowId, Notification notification, Long containerId, User user);

	Long setAlert(Long containerId, Notification notification, Long typeId, User user);

	/**
	 * Overloads addContainer with a List<NameValue> in fifth position, so a null fifth argument is
	 * ambiguous.
	 */
	Long addContainer(Long containerId, Long typeId, Long userId, String name, Long rowId, Long docType, User user, UploadInfo info) throws Exception;
	
	Long addContainer(Long containerId, Long typeId, Long userId, String name, List<NameValue> values, Long rowId, User user, UploadInfo info) throws Exception;
	
	void initializeContainer(Long containerId, Long typeId, List<NameValue> rows, Map<Long, Initialize> list, User user, UploadInfo info) throws Exception;

	void quickSetup(Long folderId, Map<Long, Initialize> list, long divisionId, User user, UploadInfo info) throws Exception;
	
	void removeContainer(Long containerId, User user);
	
	void removeNode(Long typeId, User user);

	void renameContainer(Long containerId, String name, User user);
	
	void moveContainer(Long containerId, Long parentId, String[] ids, long rowId, long groupId, User user);

	void moveNode(Long containerId, Long parentId, String[] ids, User user);
	
	ResultSet search(String value, Long containerId);
	
	String firstValue(Long Id);
	
	/**
	 * Shares its name with the void addType above but returns a Type. The int type parameter
	 * cannot be null.
	 */
	Type addType(Long containerType, Long parentId, String column, int type, User user);
	
	void typeParentEdit(Long parentId, Long typeParentId, User user);
	
	Style styleAdd(Long styleId, Long typeId, String style, Long priority, Long userId, User user);
	
	Long editChemicalExperiment(ChemicalExperiment experiment, User user);

	void editChemicalExperiment(ChemicalExperiment experiment);

	void setChemicalProperty(Long divisionId, Long typeId, User user);

	void suppressChemicalExperiment(ChemicalExperiment experiment, User user);

	Long grantChemicalExperimentUsers(Long rowId, List<Long> userIds, User user);

	void revokeChemicalExperimentUser(ChemicalExperimentUser user, User grantedBy);

	void addChemicals(Long experimentId, Long containerId, User user);
	
	void addChemicalSamples(Long experimentId, Long containerId, User user);
	
	void uploadMeasurements(Long id, Long rowId, Long couponId, UploadInfo info, Note note, CSVReader reader, User user) throws Exception;
	
	void selectChemicalMeasurement(SelectedChemicalMeasurement measurement);

	void setRootLocation();
	
	List<Long> getRootLocation();

	String rootName();

	String containerPath(Long rowId);

	String containerPathCount(Long rowId);

	long rootContainer(Long rowId);

	Long addSubject(Long containerId, Long userId, Batch sample, Long freezeId, List<NameValue> values, Long divisionId, boolean orderBoxes, Long grantedBy, Shipping shipping, User user, UploadInfo info) throws Exception;

	Long addBatchBarcodes(Long containerId, Long userId, Batch sample, Long freezeId, List<ImportBarcode> barcode, List<NameValue> values, Long divisionId, User user, UploadInfo info) throws Exception;

	Long addBatch(Long containerId, Long userId, List<Position> positions, Batch sample, Long freezeId, List<NameValue> values, Long rowId, boolean orderBoxes, Long grantedBy, User user, UploadInfo info) throws Exception;
	
	void newSamplesBarcodes(Long containerId, Long userId, String column, Long value, List<ImportBarcode> barcodes, List<NameValue> values, Long rowId, User user, UploadInfo info) throws Exception;

	void newSamples(Long containerId, Long userId, List<Position> positions, String column, Long freezeId, List<NameValue> values, Long rowId, boolean areBoxes, Long grantedBy, User user, UploadInfo info) throws Exception;
	
	/**
	 * The two importSamples overloads differ only in the fifth parameter, row lists versus a
	 * nested map, so a null there is ambiguous.
	 */
	void importSamples(Long containerId, Long userId, Long freezeId, List<Column> columns, List<List<String>> values, long levelId, User user, UploadInfo info) throws Exception;

	void importSamples(Long containerId, Long userId, Long freezeId, List<Column> columns, Map<Long, Map<Long, String>> plateLayout, long levelId, User user, UploadInfo info) throws Exception;

	/**
	 * typeId is an Iterator<?>: its elements come out as Object and need a cast. It can be walked
	 * only once, so a second pass needs a new iterator.
	 */
	void addFreeze(Long containerId, Long userId, List<Position> positions, String column, Long freezeId, List<NameValue> values, Long rowId, boolean areBoxes, Long grantedBy, User user, Long produceId, Procedure procedure, Iterator<?> typeId, List<Long> colIds, Long total, UploadInfo info) throws Exception;

	void addSample(Long containerId, Long userId, List<Position> positions, Batch sample, Long freezeId, List<NameValue> values, Long rowId, boolean orderBoxes, Long grantedBy, User user, UploadInfo info) throws Exception;
	
	void updatePositions(Long containerId, Long userId, List<ImportBarcode> barcode, User user, UploadInfo info) throws Exception;

	void addNewSamples(Long containerId, Long userId, String column, List<NameValue> values, Long freezeId, List<NameValue> styles, Long rowId, boolean areBoxes, Long grantedBy, User user, UploadInfo info) throws Exception;

	void addSamples(Long containerId, Long userId, Batch sample, List<NameValue> values, Long freezeId, List<NameValue> styles, Long rowId, boolean areBoxes, Long grantedBy, User user, UploadInfo info) throws Exception;
	
	void newArrival(Long containerId, Long userId, List<Position> values, Long typeId, List<Long> colArr, User user, UploadInfo info) throws Exception;
	
	void lastSample(long rowId, long typeId, List<String> colIds)  throws Exception;
	
	void makeShipment(Shipping shipment, List<NameValue> values, User user, UploadInfo info) throws Exception;

	void addShipment(Shipping shipment, List<NameValue> values, User user);

	void batchSamples(Batch sample, List<NameValue> orderArray, User user, UploadInfo info) throws Exception;
	
	/**
	 * The two removeSample overloads take the value list in different positions: first here, and
	 * second after a Shipping.
	 */
	void removeSample(List<NameValue> values, long containerId, User user);
	
	void removeSample(Shipping shipping, List<NameValue> values, User user);

	void uploadImages(Image image, User user);

	void supressImage(Long colArr, User user);

	void setStructureImage(Long typeId, Long colArr, User user);

	void uploadDocument(long containerId, long userId, Document document, User user) throws Exception;

	Long addReason(Reason sampleDocument, Long divisionId, Long userId);

	void editReason(Reason sampleDocument);

	void supressReason(Reason reason, Long userId);

	void editBatch(Batch sample, HBatch batch, long rowId, long columnId);

	void pasteSamples(Long freezeId, List<Position> positions, Map<Long, Long> values, User user, UploadInfo info) throws Exception;

	void resetBatch(Batch batch, HBatch changes, User user);

	void resetVials(List<Long> ids, List<NameValue> values, User user);

	void mailSave(MailSettings settings, User user);

	void mailSuppress(Long typeId, User user);

	/**
	 * Overloaded on the first parameter's type; the argument's static type selects the method.
	 */
	void mail(MailSettings settings, String rowId) throws Exception;

	void mail(ReasonMail reason, String rowId) throws Exception;

	void reasonEmailSave(Long rowId, Long notificationId, ReasonMail mail, User user);

	void reasonEmail(Long containerId, Long notificationId, String recipient) throws Exception;

	String cellLine(Long valueId);

	/**
	 * As in addFreeze, the Iterator<?> yields Object elements and is single-pass.
	 */
	void addThaw(Long containerId, Cell cell, Shipping shipping, Procedure procedure, Iterator<?> iter, String procedureId, String cellId, String rowId, List<String> positions, Long total, User user);

	void addRequest(BatchRequest request, User user);

	void updateRequestStatus(RequestStatus request, User user);

	void updateValidationPlatform(Long containerId, Long rowId, List<NameValue> values, Map<Long, String> change, Map<Long, String> orig, User user, UploadInfo info) throws Exception;

	Long addProject(Long containerId, Long typeId, List<NameValue> values, User user);

	void archiveProject(Structure folder, User user);

	Long addRND(Long containerId, Long userId, Long rowId, Long divisionId, List<NameValue> values, User user);

	void projectUserLevel(long container, long typeId, List<NameValue> colIds, User user);

	void disconnectUserLevel(long container, List<NameValue> values, User user);

	Long addNoteType(NoteType notificationType, Long userId);

	void editNoteType(NoteType notificationType);
	
	void supressNoteType(NoteType notificationType, Long userId);

	void noteAddRND(Note note, long containerId, long columnId) throws Exception;

	Long addRNDMeasurements(Long containerId, Long userId, Long rowId, Long columnId, List<NameValue> column, CSVReader reader, User user, UploadInfo info)  throws Exception;
	
	Long addCollection(Collection collection, Long userId);

	void editCollection(Collection collection);

	void supressCollection(Collection collection, Long userId);

	void manageConceptUsers(long typeId, List<Long> colIds, Map<Long, Boolean> names, long containerId);

	void manageConceptGroups(long typeId, List<Long> colIds, Map<Long, Boolean> names, long containerId);

	/**
	 * Shares its name with the void bookmark(String[], Long, User) above but returns a Long. Here
	 * containerId is a primitive long.
	 */
	Long bookmark(Favorite favoriteBox, long containerId);

	void supressBookmarkBox(Favorite favoriteBox, long containerId);

	void saveSearchQuery(SearchQuery query, List<NameValue> orderArray, User user, UploadInfo info);

	void supressSearchQuery(SearchQuery query, Long userId);

	void denyLevelAccess(long container, long typeId, List<NameValue> colIds, User user);
	
	void getColumns(List<Column> column, Long containerId, boolean chemical);

	void getActionNames(List<Column> columns);
	
	ResultSet exportSamples(String procedure, String notes);
	
	/**
	 * These validators return a primitive boolean, so the result is always true or false, never
	 * null.
	 */
	boolean validateSampleLocation(long containerId, long freezeId);
	
	boolean validateBatchLocation(long rowId, long containerId);

	boolean validatePlateLocation(long containerId, long otherId);
	
	void transferOwnership(long containerId, Map<Long, Long> list, User user);
	
	void transferBatchOwnership(long rowId, long typeId, User user);
	
	void transferuUserOwnership(long userId, long rowId, long container, User user);
	
	List<Search> reportusers(Long containerId);

	String documentsCountQuery(String typeId, Long containerId);

	String documentsCount(String parentId, Long containerId);

	String documentsCountTwo(String parentId, Long containerId, String type, Long typeId);
	
	
	User authenticate(String login, byte[] sessionResults);
	
	/**
	 * Exposes the underlying JPA EntityManager. Work done through it bypasses the other methods of
	 * this interface.
	 */
	EntityManager getEntityManager();
}
