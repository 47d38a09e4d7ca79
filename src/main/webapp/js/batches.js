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
		if (shipment) $('#shipmentGrid').jqGrid({url: 'shipmentSamples?structure_id=' + shipment, datatype: 'json',
			jsonReader: {root: 'rootElement.rows', page: 'rootElement.page', total: 'rootElement.total', records: 'rootElement.records', repeatitems: true, cell: 'cell', id: 'id'},
			colNames: ['Sample', 'Project', 'Catalog Number', 'Batch', 'Parent Batch', 'Sample Type', 'Documents', 'Barcode', 'Values'],
			colModel: [{name: 'row_id'}, {name: 'cellline'}, {name: 'catalognumber'}, {name: 'batch'}, {name: 'parent'}, {name: 'type'},
				{name: 'documents'}, {name: 'barcode'}, {name: 'value'}]});
		return false;
	});
});
