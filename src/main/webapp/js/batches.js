/* Batches screen: each form may carry raw fields (value_add_<id>, barc_<row>_<col>, locat_add_<n>, search_add_<id>,
   grid cells) typed one "name=value" a line into its textarea.raw; they are posted as fields of that name. */
/* A grid whose definition carries its rows as [{row: [{name, value}, ...]}, ...] (datatype local). */
function localGrid(table, url) {
	$.getJSON(url, function (data) {
		var grid = data.rootElement.grid;
		grid.data = $.map(grid.data || [], function (r) {
			var o = {};
			$.each(r.row, function (i, c) { o[c.name] = c.value; });
			return o;
		});
		$(table).jqGrid(grid);
	});
}

/* "Check into grid": the answer's lines (row, column, barcode, project, then the values of its columns) fill the import grid
   as rows open for editing; the grid-cell form gets the file's box and sample type. */
function checkIntoGrid(form) {
	$.ajax({url: 'importSamplesGrid', type: 'POST', data: new FormData(form), processData: false, contentType: false, dataType: 'text',
		success: function (text) {
			$('iframe[name=answer]').contents().find('body').empty().append($('<pre/>').text(text));
			var info = JSON.parse(text).rootElement;
			$('#importGrid').jqGrid('GridUnload');
			if (info.code) return;
			$('#gridValues [name=box_id]').val(form.box_id.value);
			$('#gridValues [name=type_id]').val(form.type_id.value);
			$.getJSON('importSamplesReport?type_id=' + form.type_id.value, function (data) {
				var grid = data.rootElement.grid;
				grid.data = $.map(info.data, function (l, i) {
					var o = {row_id: i + 1, rowcol: String.fromCharCode(65 + +l[0]) + ('0' + (+l[1] + 1)).slice(-2), value_add_16: l[2], cell_line: l[3]};
					$.each(info.columns, function (k, c) { o['value_add_' + c.column_id] = l[4 + k]; });
					return o;
				});
				$('#importGrid').jqGrid(grid);
				$.each(grid.data, function (i, r) { $('#importGrid').jqGrid('editRow', r.row_id); });
			});
		}});
}

/* The import grid's rows as cells c_g_<column>_<line> of form: for importSamplesValues 0-3 are row, column, barcode and
   project, then the column ids; for convertSamplesToTable (table) 0 is the position, 1 the barcode, 2 the project, then
   the values in order. False when a cell does not pass the grid's checks. */
function gridCells(form, table) {
	var grid = $('#importGrid');
	$(form).find('input.gridField').remove();
	if (!grid[0].grid) return true;
	var ids = grid.jqGrid('getDataIDs'), ok;
	$.each(ids, function (i, id) { grid.jqGrid('saveRow', id, false, 'clientArray'); });
	ok = !grid.find('tr[editable=1]').length;
	if (ok) $.each(ids, function (i, id) {
		var r = grid.jqGrid('getRowData', id), next = 3, cells = $.extend({}, table ? [r.rowcol, r.value_add_16, r.cell_line]
			: [r.rowcol.charCodeAt(0) - 65, parseInt(r.rowcol.substring(1), 10) - 1, r.value_add_16, r.cell_line]);
		$.each(grid.jqGrid('getGridParam', 'colModel'), function (k, c) {
			if (/^value_add_/.test(c.name) && c.name !== 'value_add_16') cells[table ? next++ : c.name.substring(10)] = r[c.name];
		});
		$.each(cells, function (k, v) { $('<input type="hidden" class="gridField"/>').attr('name', 'c_g_' + k + '_' + id).val(v).appendTo(form); });
	});
	$.each(ids, function (i, id) { grid.jqGrid('editRow', id); });
	return ok;
}

$(function () {
	$('form').on('submit', function () {
		var form = $(this);
		form.find('input.rawField').remove();
		form.find('textarea.raw').each(function () {
			$.each($(this).val().split('\n'), function (i, line) {
				var at = line.indexOf('=');
				if (at > 0) $('<input type="hidden" class="rawField"/>').attr('name', $.trim(line.substring(0, at))).val(line.substring(at + 1)).appendTo(form);
			});
		});
	});
	$('#showGrids').on('click', function () {
		var box = $('#gridBox').val(), type = $('#gridType').val(), shipment = $('#gridShipment').val();
		$.each(['#vials', '#importGrid', '#shipmentGrid'], function (i, t) { $(t).jqGrid('GridUnload'); });
		if (box && type) localGrid('#vials', 'manageVials?box_id=' + box + '&type_id=' + type);
		if (type) localGrid('#importGrid', 'importSamplesReport?type_id=' + type);
		/* One column per value cell of the rows. */
		if (shipment) $.getJSON('shipmentSamples?structure_id=' + shipment, function (data) {
			var names = ['Sample', 'Project', 'Catalog Number', 'Batch', 'Parent Batch', 'Sample Type', 'Documents', 'Barcode'];
			var model = [{name: 'row_id'}, {name: 'cellline'}, {name: 'catalognumber'}, {name: 'batch'}, {name: 'parent'}, {name: 'type'},
				{name: 'documents'}, {name: 'barcode'}];
			$.each(data.rootElement.rows || [], function (i, r) {
				for (var n = model.length - 7; model.length < r.cell.length; n++) { names.push('Value ' + n); model.push({name: 'value' + n}); }
			});
			$('#shipmentGrid').jqGrid({datatype: 'jsonstring', datastr: data,
				jsonReader: {root: 'rootElement.rows', page: 'rootElement.page', total: 'rootElement.total', records: 'rootElement.records', repeatitems: true, cell: 'cell', id: 'id'},
				colNames: names, colModel: model});
		});
		return false;
	});
	$('[formaction=importSamplesGrid]').on('click', function () { checkIntoGrid(this.form); return false; });
	$('#gridValues input[type=submit]').on('click', function () { return gridCells(this.form, $(this).attr('formaction') === 'convertSamplesToTable'); });
});
