/* Sample module and requests: grids over the rows the actions serve (cells in the order of each query's columns),
   autocompletes, and small forms that post to the JSON actions. */
var samplesReader = {root: 'rootElement.rows', page: 'rootElement.page', total: 'rootElement.total',
	records: 'rootElement.records', repeatitems: true, cell: 'cell', id: '0'};

/* The first value of a JSON answer, whatever its root is named ("rootElement", "list"). */
function samplesRoot(data) {
	for (var key in data) return data[key];
	return null;
}

/* A paged grid of url's rows. columns: names as the query names them, or colModel entries; the filter row posts
   each column's index under that name, the edit form each editable column's name. */
function rowsGrid(table, url, columns, options) {
	var pager = table.substring(1) + 'Pager';
	$(table).after('<div id="' + pager + '"></div>');
	var model = $.map(columns, function (c) { return typeof c === 'string' ? {name: c, index: c} : $.extend({index: c.name}, c); });
	var grid = $.extend({url: url, datatype: 'json', colNames: $.map(model, function (c) { return c.label || c.name; }),
		colModel: model, jsonReader: samplesReader, rowNum: 20, pager: '#' + pager, viewrecords: true,
		sortname: model[0].index, sortorder: 'asc', height: 'auto'}, options || {});
	$(table).jqGrid(grid);
	var edit = !!grid.editurl, form = {closeAfterEdit: true, closeAfterAdd: true, afterSubmit: samplesAfterSubmit};
	$(table).jqGrid('navGrid', '#' + pager, {edit: edit, add: edit && grid.canAdd !== false, del: edit && grid.canDelete !== false, search: false},
		$.extend({}, form, grid.editOptions), form, {afterSubmit: samplesAfterSubmit});
	$(table).jqGrid('filterToolbar', {searchOnEnter: true});
	return $(table);
}

/* An edit answers with its message: empty when it went through. */
function samplesAfterSubmit(response) {
	var message = samplesRoot($.parseJSON(response.responseText));
	return [!message, message || ''];
}

/* jQuery UI autocomplete from an action that answers [{id, label, value}] for a term. */
function samplesAutocomplete(input, url, extra) {
	$(input).autocomplete({minLength: 1, source: function (request, response) {
		$.getJSON(url, $.extend({term: request.term}, typeof extra === 'function' ? extra() : extra), function (data) {
			var list = samplesRoot(data);
			response($.isArray(list) ? list : []);
		});
	}});
}

/* Posts a form (or a parameter object) to a JSON action and shows the answer's code, "Done" when it is empty. */
function samplesPost(url, params, out, done) {
	$.post(url, params, function (data) {
		var info = samplesRoot($.parseJSON(data));
		$(out).text(info && info.code ? info.code : 'Done');
		if (done) done();
	}, 'text');
}

/* Fills a table with the cell lists of a JSON answer (infoList). */
function samplesCells(url, params, table) {
	$.getJSON(url, params, function (data) {
		var rows = samplesRoot(data), body = $(table).empty();
		$.each($.isArray(rows) ? rows : [], function (i, row) {
			var tr = $('<tr/>').appendTo(body);
			$.each(row.cell || [], function (j, value) { $('<td/>').text(value).appendTo(tr); });
		});
	});
}
