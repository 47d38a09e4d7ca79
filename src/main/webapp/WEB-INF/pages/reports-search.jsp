<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Sample search</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/reports.js"></script></head>
<body>
<h1>Sample search and reports</h1>

<h2>Find vials by barcode</h2>
<form id="findForm" onsubmit="findVials(this); return false;">
	Barcodes (one per line)<br/><textarea name="name" rows="4" cols="40"></textarea> <button>Find</button>
</form>
<table border="1" id="found"><tr><th>Barcode</th><th>Sample</th><th>Vial</th><th>Location</th><th>Box</th><th>Row</th><th>Column</th></tr></table>

<h2>Search</h2>
<form id="searchForm">
	<table>
	<tr><td>Location id (0 = all)</td><td><input name="location_id" value="0"/></td><td>Batch</td><td><input name="batch_id"/></td></tr>
	<tr><td>Parent batch</td><td><input name="parent_id"/></td><td>Project / cell line</td><td><input name="cellline"/></td></tr>
	<tr><td>Catalog number</td><td><input name="catalognumber"/></td><td>Any value</td><td><input name="value"/></td></tr>
	<tr><td>Made from (YYYY-MM-DD)</td><td><input name="startdate"/></td><td>to</td><td><input name="enddate"/></td></tr>
	<tr><td>Technician (user id, 0 = all)</td><td><input name="reportuser" value="0"/></td><td>Samples found between</td><td><input name="samplesstart" size="5"/> and <input name="samplesend" size="5"/></td></tr>
	<tr><td>Barcode from</td><td><input name="barcodestart"/></td><td>to</td><td><input name="barcodeend"/></td></tr>
	<tr><td>Only in stock</td><td><input type="checkbox" name="shipped_id" value="1"/></td>
		<td>Removed</td><td><select name="shippintype"><option value="0">any</option><option value="1">In-House</option><option value="2">Shipping</option></select>
		reason id <input name="shippinreason" value="0" size="5"/></td></tr>
	<tr><td>Removed from (YYYY-MM-DD)</td><td><input name="removalstart"/></td><td>to</td><td><input name="removalend"/></td></tr>
	<tr><td>Sample type id</td><td><input name="type_id" value="0"/></td><td>Column values (id=value,...)</td><td><input class="pairs"/></td></tr>
	<tr><td>Name to save as</td><td><input name="name"/></td><td></td><td></td></tr>
	</table>
	<button type="button" onclick="search()">Search</button>
	<button type="button" onclick="reports.pairs('#searchForm', ['value_add_', 'search_add_']); location.href = 'reportImport?' + $('#searchForm').serialize();">Download</button>
	<button type="button" onclick="reports.pairs('#searchForm', ['value_add_', 'search_add_']); reports.post('#searchForm', 'saveSearchQuery', '#saved', savedSearches);">Save</button>
	<span id="saved"></span>
</form>
<table id="search"></table><div id="pbatchesReport"></div>

<h2>Saved searches</h2>
<form onsubmit="return false;">Search id <input id="query" size="5"/>
	<button type="button" onclick="run($('#query').val())">Run</button>
	<button type="button" onclick="reports.post(this.form, 'supressSearchQuery?structure_id=' + $('#query').val(), '#suppressed', savedSearches);">Suppress</button>
	<span id="suppressed"></span></form>
<table id="searches"></table><div id="psearches"></div>

<h2>Box contents</h2>
<form onsubmit="reports.cells('#box', 'listView', [['ID', 'content_id'], ['Vial', 'vial_id'], ['Box'], ['Row'], ['Column'], ['Documents', 'documents'],
	['Barcode', 'barcode'], ['Project', 'cellline'], ['Catalog number', 'catalognumber'], ['Batch', 'batch'], ['Parent batch', 'pbatch'],
	['Sample type', 'content'], ['Technician', 'technician'], ['Date', 'actiondate']], 'barcode', {box_id: $(this).find('[name=box_id]').val()}); return false;">
	Box id <input name="box_id"/> <button>List</button>
</form>
<table id="box"></table>

<h2>Samples report</h2>
<form onsubmit="reports.grid('#samples', 'samplesReport?' + $(this).serialize(), 'psamplesReport', true); return false;">
	Sample type id <input name="type_id"/> <button>Show</button>
</form>
<table id="samples"></table><div id="psamplesReport"></div>

<h2>Pivot</h2>
<form onsubmit="reports.pairs(this, ['search_add_']); reports.table('#pivot', 'loadPivot', $(this).serialize()); return false;">
	Sample type id <input name="type_id"/> Project <input name="cellline"/> Catalog number <input name="catalognumber"/>
	Batch <input name="batch_id"/> Technician (user id, 0 = all) <input name="reportuser" value="0"/>
	Only columns (ids, comma-separated) <input class="pairs"/> <button>Show</button>
</form>
<div id="pivot"></div>

<script>
/* mappedProperties: [[barcode, [[sample, vial, barcode, location, box, row, column], ...]], ...] */
function findVials(form) {
	$.post('findVials', $(form).serialize(), function (answer) {
		$('#found tr:gt(0)').remove();
		$.each(answer.rootElement || [], function (i, found) {
			var rows = found[1].length ? found[1] : [['not in a box', '', found[0], '', '', '', '']];
			$.each(rows, function (j, r) {
				var cells = [r[2], r[0], r[1], r[3], r[4], r[5], r[6]];
				$('#found').append('<tr><td>' + $.map(cells, function (c) { return $('<div>').text(c).html(); }).join('</td><td>') + '</td></tr>');
			});
		});
	}, 'json');
}
function search() {
	reports.pairs('#searchForm', ['value_add_', 'search_add_']);
	reports.grid('#search', 'searchReport?' + $('#searchForm').serialize(), 'pbatchesReport', true);
}
function savedSearches() {
	reports.cells('#searches', 'searchManager', [['ID', 'searchquery_id'], ['Name', 'name'], ['Batch', 'batch_id'], ['Project', 'cellline'],
		['Catalog number', 'catalognumber'], ['Sample type', 'type_id'], ['Saved', 'actiondate']], 'name', {}, '#psearches');
}
/* Loads a saved search into the search form and runs it. */
function run(id) {
	$.getJSON('savedSearchQuery', {structure_id: id}, function (answer) {
		var q = answer.rootElement, pairs = [];
		$.each(q, function (k, v) { $('#searchForm [name=' + k + ']').not(':checkbox').val(v); });
		$('#searchForm [name=shipped_id]').prop('checked', q.shipped_id === '1');
		$.each(q.searchValues || [], function (i, sv) { pairs.push(sv.columnstyle_id + '=' + sv.value); });
		$('#searchForm input.pairs').val(pairs.join(','));
		search();
	});
}
savedSearches();
</script>
</body>
</html>
