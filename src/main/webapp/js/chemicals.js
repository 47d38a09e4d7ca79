/* Chemical assays page: grids over the rows the actions serve, the upload and the plots. */
function chemGrid(table, pager, url, names, options, nav, changed) {
	$(table).jqGrid($.extend({
		url: url, datatype: 'json', mtype: 'GET', pager: pager, rowNum: 20, viewrecords: true, autoencode: true,
		jsonReader: {root: 'rootElement.rows', page: 'rootElement.page', total: 'rootElement.total', records: 'rootElement.records', repeatitems: true, id: 'id', cell: 'cell'},
		colModel: $.map(names, function (name, i) { return {name: name, label: name, key: i === 0}; })
	}, options || {}));
	$(table).jqGrid('navGrid', pager, $.extend({edit: false, add: false, del: false, search: false}, nav), {closeAfterEdit: true}, {closeAfterAdd: true, afterComplete: changed}, {afterComplete: changed});
}
function chemSelected(table) {
	return $(table).jqGrid('getGridParam', 'selrow');
}
function chemReload(table, url) {
	$(table).jqGrid('setGridParam', url ? {url: url, page: 1, datatype: 'json'} : {}).trigger('reloadGrid');
}
/* The one value of an answer: the Json result names it rootElement, or after its type (long, list). */
function chemValue(data) {
	for (var name in data) return data[name];
}
function chemCurrent() {
	$.getJSON('getChemicalExperiment', function (data) {
		$('#current').text(chemValue(data));
		$('#uploadForm [name=experiment]').val(chemValue(data));
	}).fail(function () { $('#current').text('none'); });
	chemGrantable();
}
/* The site's users not yet granted the current experiment, one option each for the grant form. */
function chemGrantable() {
	$.getJSON('availableExperimentUsers', function (data) {
		$('#grantable').empty().append($.map(chemValue(data) || [], function (row) { return $('<option/>').val(row.cell[0]).text(row.cell[1])[0]; }));
	});
}
/* After the current experiment changed: show it and reload the grids that list its rows. */
function chemChanged() {
	chemCurrent(); chemReload('#users'); chemReload('#experimentMeasurements'); chemReload('#selectedMeasurements');
}
function chemPost(url, data, then) {
	$.post(url, data, function (answer) { $('#answer').text(chemValue(answer) === '' ? 'Done' : JSON.stringify(chemValue(answer))); if (then) then(answer); }, 'json')
		.fail(function (xhr) { $('#answer').text('Failed: ' + xhr.status); });
}
function chemUpload(form) {
	$.ajax({url: 'uploadCSMeasurements', type: 'POST', data: new FormData(form), processData: false, contentType: false, dataType: 'json',
		success: function (data) {
			var code = (data.rootElement || {}).code;
			$('#answer').text(code ? code : 'Uploaded ' + data.rootElement.name);
			chemReload('#measurements'); chemReload('#experimentMeasurements'); chemReload('#samples');
		}});
	return false;
}
function chemPoints(id) {
	$.getJSON('chemicalResults', {id: id}, function (data) {
		$('#points').text($.map(chemValue(data) || [], function (p) { return 'x ' + p.x + '  y ' + p.y; }).join('\n'));
	});
}
function chemPlot(url) {
	$('#plot').attr('src', url + (url.indexOf('?') < 0 ? '?' : '&') + 't=' + new Date().getTime());
}
