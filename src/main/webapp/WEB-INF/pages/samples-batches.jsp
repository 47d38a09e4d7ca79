<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Batches</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script></head>
<body>
<h1>Batches: <s:property value="siteName"/></h1>
<%@ include file="samples-menu.jsp" %>
<p><label>Lineage of batch <input type="text" id="lineage"/></label> <button id="lineageShow">Filter</button></p>
<table id="batches"></table>
<script>
var openId = <s:property value="open_id"/>;
rowsGrid('#batches', 'allBatches', [
	{name: 'id', label: 'Id', width: 50, search: false},
	{name: 'cellline', label: 'Project', editable: true, searchoptions: {dataInit: function (el) { samplesAutocomplete(el, 'cellline'); }}},
	{name: 'catalognumber', label: 'Catalog number', editable: true, searchoptions: {dataInit: function (el) { samplesAutocomplete(el, 'catalognumber'); }}},
	{name: 'batchname', label: 'Batch', editable: true, searchoptions: {dataInit: function (el) { samplesAutocomplete(el, 'batch'); }}},
	{name: 'parent', label: 'Parent batch', searchoptions: {dataInit: function (el) { samplesAutocomplete(el, 'batch'); }}},
	{name: 'qcrequired', label: 'QC required', stype: 'select', searchoptions: {value: ':Any;1:Yes;0:No'}},
	{name: 'type_id', label: 'Sample type', search: false},
	{name: 'technician', label: 'Technician', search: false},
	{name: 'actiondate', label: 'Date (from YYYY-MM-DD)'},
	{name: 'documents', label: 'Documents', search: false},
	{name: 'total', label: 'Samples', search: false},
	{name: 'remaining', label: 'Remaining', search: false},
	{name: 'shipped', label: 'Shipped', search: false}
], {editurl: 'editBatch', canAdd: false, canDelete: false, postData: openId ? {open_id: openId} : {},
	editOptions: {serializeEditData: function (d) { d.batch = d.batchname; delete d.batchname; return d; }},
	onSelectRow: function (id) { $('#batch_id').val(id); }});
samplesAutocomplete('#lineage', 'batch');
$('#lineageShow').click(function () {
	var grid = $('#batches'), data = grid.jqGrid('getGridParam', 'postData');
	if ($('#lineage').val()) data.batch = $('#lineage').val(); else delete data.batch;
	grid.trigger('reloadGrid');
});
</script>

<h2>Lineage</h2>
<form id="treeForm">
	<label>Batch id <input type="text" name="batch_id" id="batch_id"/></label>
	<button type="button" id="treeShow">Show lineage</button>
	<label>Parent batch <input type="text" name="parent_id" id="parent_id"/></label>
	<button type="button" id="treeCheck">Check parent</button>
	<span id="treeMessage"></span>
</form>
<ul id="tree"></ul>
<script>
samplesAutocomplete('#parent_id', 'batch');
$('#treeShow').click(function () {
	$.getJSON('batchTree', {batch_id: $('#batch_id').val()}, function (data) {
		var list = $('#tree').empty();
		$.each(samplesRoot(data) || [], function (i, g) { $('<li/>').text(g.name + ' (' + g.structure_id + ', parent ' + g.parent_id + ')').appendTo(list); });
	});
});
$('#treeCheck').click(function () {
	$.getJSON('findBatchTree', $('#treeForm').serialize(), function (data) {
		var code = samplesRoot(data).code; $('#treeMessage').text(code ? code : 'Allowed');
	});
});
</script>

<h2>Column value</h2>
<p><label>Column id <input type="text" id="columnId"/></label> <label>Value <input type="text" id="columnValue"/></label></p>
<script>samplesAutocomplete('#columnValue', 'columnValue', function () { return {id: $('#columnId').val()}; });</script>

<h2>Sample history</h2>
<p><label>Sample id <input type="text" id="sampleId"/></label> <button id="historyShow">Show</button></p>
<h3>Values</h3>
<table border="1"><tbody id="valueHistory"></tbody></table>
<h3>Shipments (box, row, column, description, date, removal, reason, shipped on, by, received on, by)</h3>
<table border="1"><tbody id="shipHistory"></tbody></table>
<script>
$('#historyShow').click(function () {
	samplesCells('sampleValueHistory', {id: $('#sampleId').val()}, '#valueHistory');
	samplesCells('sampleHistory', {id: $('#sampleId').val()}, '#shipHistory');
});
</script>
</body>
</html>
