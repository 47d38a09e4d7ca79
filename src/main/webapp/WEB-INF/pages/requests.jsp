<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Requests</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script></head>
<body>
<h1>Requests: <s:property value="siteName"/></h1>
<%@ include file="samples-menu.jsp" %>
<h2>Request samples</h2>
<form id="request">
	<label>Ship to <input type="text" name="shipto"/></label>
	<label>Location id <input type="text" name="batchRequest.root_id"/></label>
	<label>Project <input type="text" name="batchRequest.cellline" id="requestCellline"/></label>
	<label>Vials <input type="text" name="batchRequest.vials"/></label>
	<label>Catalog number <input type="text" name="batchRequest.catalognumber" id="requestCatalognumber"/></label>
	<label>Batch <input type="text" name="batchRequest.batch" id="requestBatch"/></label>
	<label>Notes <textarea name="batchRequest.notes"></textarea></label>
	<button type="button" id="requestSend">Request</button> <span id="requestMessage"></span>
</form>
<script>
samplesAutocomplete('#requestCellline', 'cellline');
samplesAutocomplete('#requestCatalognumber', 'catalognumber');
samplesAutocomplete('#requestBatch', 'batch');
$('#requestSend').click(function () {
	samplesPost('addRequest', $('#request').serialize(), '#requestMessage', function () { $('#requests').trigger('reloadGrid'); });
});
</script>

<h2>Requests</h2>
<table id="requests"></table>
<script>
rowsGrid('#requests', 'allRequests', [{name: 'id', label: 'Id', width: 50, search: false},
	{name: 'root_id', index: 'shipto', label: 'Location id'}, {name: 'shipto', label: 'Ship to', search: false},
	{name: 'cellline', label: 'Project'}, {name: 'vials', label: 'Vials (at most)'}, {name: 'catalognumber', label: 'Catalog number'},
	{name: 'batch', label: 'Batch'}, {name: 'notes', label: 'Notes'}, {name: 'technician', label: 'Requested by', search: false},
	{name: 'actiondate', label: 'Date'},
	{name: 'status', label: 'Status', stype: 'select', searchoptions: {value: '0:Any;1:Pending;2:Completed'}}],
	{sortname: 'id', sortorder: 'desc', onSelectRow: function (id) { $('#statusRequest').val(id); showStatus(); }});
function showStatus() { samplesCells('requestStatus', {request_id: $('#statusRequest').val()}, '#statusHistory'); }
</script>
<h3>Request and its status history (status 1 Pending, 2 Completed)</h3>
<table border="1"><tbody id="statusHistory"></tbody></table>
<form id="status">
	<label>Request id <input type="text" name="requestStatus.request_id" id="statusRequest"/></label>
	<label>Status <select name="requestStatus.type_id"><option value="1">Pending</option><option value="2">Completed</option></select></label>
	<label>Note <input type="text" name="requestStatus.note"/></label>
	<button type="button" id="statusSave">Set status</button> <span id="statusMessage"></span>
</form>
<script>
$('#statusSave').click(function () {
	samplesPost('updateRequestStatus', $('#status').serialize(), '#statusMessage', function () { showStatus(); $('#requests').trigger('reloadGrid'); });
});
</script>

<h2>Batches awaiting QC</h2>
<table id="awaitingqc"></table>
<h2>QC history</h2>
<table id="awaitingqcHistory"></table>
<script>
rowsGrid('#awaitingqc', 'allAwaitingqc', [{name: 'id', label: 'Id', width: 50, search: false}, {name: 'cellline', label: 'Project'}, {name: 'catalognumber', label: 'Catalog number'},
	{name: 'batch', label: 'Batch'}, {name: 'parent', label: 'Parent batch'}, {name: 'type_id', label: 'Sample type', search: false},
	{name: 'technician', label: 'Technician', search: false}, {name: 'actiondate', label: 'Date'}], {onSelectRow: function (id) { platforms(id); }});
rowsGrid('#awaitingqcHistory', 'allAwaitingqcHistory', [{name: 'id', label: 'Id', width: 50, search: false}, {name: 'cellline', label: 'Project'}, {name: 'catalognumber', label: 'Catalog number'},
	{name: 'batch', label: 'Batch'}, {name: 'parent', label: 'Parent batch'}, {name: 'type_id', label: 'Sample type', search: false},
	{name: 'technician', label: 'Technician', search: false}, {name: 'actiondate', label: 'Date'}], {onSelectRow: function (id) { platforms(id); }});
</script>

<h2>Validation platforms</h2>
<form id="platforms">
	<label>Batch id <input type="text" name="batch_id" id="platformBatch"/></label>
	<button type="button" id="platformShow">Show</button>
	<table border="1"><thead><tr><th>Platform</th><th>QC</th><th>By</th><th>Date</th></tr></thead><tbody id="platformRows"></tbody></table>
	<p>New platform: <label>Name <input type="text" name="value_plf_1"/></label>
		<label>QC <select name="value_new_1"><option value="0">Not required</option><option value="1">Required</option></select></label></p>
	<button type="button" id="platformSave">Save</button> <span id="platformMessage"></span>
</form>
<script>
function platforms(id) {
	if (id) $('#platformBatch').val(id);
	$.getJSON('validationPlatform', {batch_id: $('#platformBatch').val()}, function (data) {
		var body = $('#platformRows').empty();
		$.each(samplesRoot(data) || [], function (i, row) {
			var c = row.cell, select = $('<select/>').attr('name', 'value_add_' + c[0])
				.append('<option value="">' + (c[2] == '2' ? 'Not set' : 'Keep') + '</option><option value="0">Not required</option><option value="1">Required</option>');
			$('<tr/>').append($('<td/>').text(c[1] + (c[2] == '2' ? '' : ' (' + (c[2] == '1' ? 'required' : 'not required') + ')')))
				.append($('<td/>').append(select)).append($('<td/>').text(c[3])).append($('<td/>').text(c[4])).appendTo(body);
		});
	});
}
$('#platformShow').click(function () { platforms(); });
$('#platformSave').click(function () {
	var params = $.grep($('#platforms').serializeArray(), function (p) { return p.value !== ''; });
	samplesPost('updateValidationPlatform', $.param(params), '#platformMessage', function () { platforms(); $('#awaitingqc, #awaitingqcHistory').trigger('reloadGrid'); });
});
</script>
</body>
</html>
