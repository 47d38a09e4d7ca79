<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Sample types</title><%@ include file="head.jsp" %>
<script src="${pageContext.request.contextPath}/js/types.js"></script></head>
<body>
<h1>Sample types: <s:property value="siteName"/></h1>
<p><a href="navigation">Freezers</a> | <a href="calendar">Calendar</a></p>
<p>Answers of the forms below: <iframe name="out" style="width:100%;height:12em"></iframe></p>

<h2>Sample-type groups</h2>
<form action="listTypes" target="out">
	Group <input name="structuregroup_id" value="12" size="3"/> Group name <input name="groupname" value="Sample"/>
	<button>Types</button> <button formaction="lines">With records</button> <button formaction="lineArchive">With archived records</button>
	<button formaction="lineBookmarks">With bookmarks</button> <button formaction="types">Names</button>
	<button formaction="cellLineNamesAll">Names in all sites</button> <button formaction="structureTypes">Groups</button>
	<button formaction="allGroups">Statistics</button>
</form>
<form action="addTable" target="out">Add type: group <input name="structuregroup_id" value="12" size="3"/> name <input name="value"/> prefix id <input name="prefix" size="4"/> <button>Add</button></form>
<form action="setTable" target="out">Rename type <input name="id" size="4"/> to <input name="value"/> prefix id <input name="prefix" size="4"/> <button>Save</button></form>
<form action="copyGroup" target="out">Copy type <input name="type_id" size="4"/> into group <input name="structuregroup_id" value="12" size="3"/> as <input name="value"/> prefix id <input name="prefix" size="4"/> <button>Copy</button></form>
<form action="structureBarcode" target="out">Prefix of type <input name="structure_id" size="4"/> <button>Show</button></form>
<form action="addType" target="out" method="post">Add type with columns: group <input name="structuregroup_id" value="12" size="3"/> name <input name="sample_name"/>
	<s:iterator begin="1" end="2">
	<br>column <input name="field_name"/> type <select name="field_type"><option value="1">String</option><option value="2">Integer</option><option value="3">Date</option></select>
	view <select name="field_view"><option value="1">Text</option><option value="2">Select</option><option value="4">Checkbox</option><option value="9">Auto increment</option></select>
	required <select name="field_rqrd"><option value="0">No</option><option value="1">Yes</option></select>
	</s:iterator>
	<br><button>Add</button></form>

<h2>Columns</h2>
<form onsubmit="typesGrid('#columns', 'importType', 'Columns', this.id.value, {formEditing: typesDefaults}); return false;">Columns of type <input name="id" size="4"/> <button>Edit</button></form>
<table id="columns"></table>
<form action="columnsInfo" target="out">Type <input name="type_id" size="4"/> <button>Columns and defaults</button></form>
<form action="allColumns" target="out">Type <input name="id" size="4"/> <button>Columns</button></form>
<form action="sortColumns" target="out">Order columns (ids, first to last) <input name="sort" size="5"/> <input name="sort" size="5"/> <input name="sort" size="5"/> <input name="sort" size="5"/> <button>Save</button></form>
<form action="setColumn" target="out">Column <input name="id" size="4"/> value <select name="style"><option value="1">name</option><option value="2">description</option></select> <input name="value"/> <button>Save</button></form>
<form action="columnStyleDefaults" target="out">Defaults of column <input name="style_id" size="4"/> <button>Show</button></form>

<h2>Records</h2>
<form onsubmit="typesRecords('#records', this.grid.value, this.id.value); return false;">Records of type <input name="id" size="4"/>
	<select name="grid"><option value="importGroup">active</option><option value="importBookmark">bookmarked</option><option value="importArchive">archived</option></select> <button>Show</button></form>
<table id="records"></table>
<p>Selected records: <button onclick="typesSelected('#records', 'archive')">Archive</button> <button onclick="typesSelected('#records', 'release')">Release</button>
	<button onclick="typesSelected('#records', 'bookmark')">Bookmark</button> <button onclick="typesSelected('#records', 'removeBookmark')">Remove bookmark</button></p>
<form action="archive" target="out">Records (ids, comma-separated) <input name="id"/> <input type="hidden" name="structuregroup_id" value="12"/>
	<button>Archive</button> <button formaction="release">Release</button> <button formaction="bookmark">Bookmark</button> <button formaction="removeBookmark">Remove bookmark</button> <button formaction="setlines">Set</button></form>
<form action="cellLineList" target="out">Type <input name="id" size="4"/> <button>Records by first column</button> <button formaction="bookmarks">My bookmarks</button></form>
<form action="titleValue" target="out">Record <input name="row_id" size="4"/> <button>Title values</button></form>
<form action="uploadCellLines" target="out" method="post" enctype="multipart/form-data">Import records of type <input name="type_id" size="4"/> from a tab-separated file <input type="file" name="upload"/> <button>Import</button></form>

<h2>Cell culture</h2>
<form action="cellnames" target="out">Cell line (record) <input name="id" size="4"/> <button>Cell names</button> <button formaction="setcellname">Set cell name</button></form>
<form action="flaskshistory" target="out">Flask <input name="name"/> <button>History</button></form>
<form action="manageProcedures" target="out"><button>Procedures</button></form>

<h2>Images</h2>
<form action="uploadImages" target="out" method="post" enctype="multipart/form-data"><input type="hidden" name="type_id" value="1"/>Image <input type="file" name="upload"/> <button>Upload</button></form>
<form action="images" target="out"><button>Image ids</button></form>
<table id="activeImages"></table>
<script>typesRowsGrid('#activeImages', 'activeImages', ['image_id', 'name', 'type', 'screenname', 'actiondate']);</script>
<h3>Suppressed</h3>
<table id="supressedImages"></table>
<script>typesRowsGrid('#supressedImages', 'supressedImages', ['image_id', 'name', 'type', 'screenname1', 'actiondate1', 'screenname2', 'actiondate2']);</script>
<form action="supressImage" target="out">Image <input name="image_id" size="4"/> <button>Suppress</button> <button formaction="image" formtarget="_self">Download</button></form>
<form action="setStructureImage" target="out">Type <input name="id" size="4"/> image <input name="image_id" size="4"/> <button>Set image</button></form>
<form action="structureImage" target="out">Type <input name="structure_id" size="4"/> <button>Image of type</button></form>

<h2>Documents</h2>
<form action="uploadDocument" target="out" method="post" enctype="multipart/form-data"><input type="hidden" name="type_id" value="1"/>
	Attach to <select name="style"><option value="29">batch</option><option value="30">sample</option><option value="33">shipment</option></select>
	id <input name="row_id" size="4"/> file <input type="file" name="upload"/> <button>Upload</button></form>
<form action="documents" target="out"><select name="style"><option value="29">batch</option><option value="30">sample</option><option value="33">shipment</option></select>
	id <input name="id" size="4"/> <button>Count</button></form>
<form action="listDocuments" target="out"><select name="style"><option value="29">batch</option><option value="30">sample</option><option value="33">shipment</option></select>
	id <input name="row_id" size="4"/> <button>List</button></form>
<form action="document">Document <input name="document_id" size="4"/> <button>Download</button></form>
</body>
</html>
