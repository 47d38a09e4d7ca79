/* Page code of the administration screens: grids of the rows an action serves, lists, selects, and forms posted in place. */

/* Rows of GridInfo (a cell array each); the first cell is the row id. */
var adminReader = {root: "rootElement.rows", page: "rootElement.page", total: "rootElement.total",
	records: "rootElement.records", repeatitems: true, cell: "cell", id: "0"};

/* The single value of a Json answer, whatever its element is called (rootElement, list, long...). */
function adminValue(data) {
	for (var key in data) return data[key];
}

/* A grid of the rows of url; cols are "column:Label" with column the name in the action's SQL (sent as sidx),
   or ":Label" for a column that cannot be sorted by name. */
function adminGrid(table, url, cols, options) {
	var id = $(table).attr('id'), names = [], model = [];
	$.each(cols, function (i, col) {
		var part = col.split(':');
		names.push(part[1] || part[0]);
		model.push(part[0] ? {name: part[0], index: part[0]} : {name: 'c' + i, sortable: false});
	});
	$(table).after('<div id="' + id + 'Pager"></div>');
	$(table).jqGrid($.extend({url: url, datatype: 'json', colNames: names, colModel: model, jsonReader: adminReader,
		sortname: model[0].name, pager: '#' + id + 'Pager', rowNum: 20, height: 'auto', caption: $(table).attr('title') || ''}, options || {}));
}

/* Shows an answer in a table: one row per cell array or entity, or the single value. */
function adminList(table) {
	$.getJSON($(table).attr('data-list'), function (data) {
		var value = adminValue(data), $table = $(table).empty();
		if (!$.isArray(value)) value = [[value]];
		$.each(value, function (i, row) {
			var tr = $('<tr>');
			$.each(row.cell || row, function (j, cell) { tr.append($('<td>').text(cell == null ? '' : cell)); });
			$table.append(tr);
		});
	});
}

/* Fills a select with (id, name) pairs: cells 0 and 1 of GridInfo rows (also of grid rows), or the data-key field and name of entities. */
function adminSelect(select) {
	var $select = $(select), key = $select.attr('data-key');
	$.getJSON($select.attr('data-url'), function (data) {
		var rows = adminValue(data);
		$.each(rows.rows || rows, function (i, row) {
			$select.append($('<option>').val(row.cell ? row.cell[0] : row[key]).text(row.cell ? row.cell[1] : row.name));
		});
		if ($select.attr('data-value')) $select.val($select.attr('data-value'));
	});
}

/* Checkboxes level_<id> for the top levels of a site, checked where access is denied (topLevels). */
function adminLevels(el, url) {
	$.getJSON(url, function (data) {
		$.each(adminValue(data), function (i, row) {
			var box = $('<input type="checkbox" value="1">').attr('name', 'level_' + row.cell[0]).prop('checked', row.cell[2] !== '0');
			$(el).append($('<label>').append(box, ' ' + row.cell[1]), ' ');
		});
	});
}

/* An input of class ids holds ids separated by commas: each is posted as data-name=id, or as data-prefix<id>=id. */
function adminIds(form) {
	var extra = [];
	$(form).find('input.ids').each(function () {
		var input = $(this);
		$.each(this.value.split(/[\s,]+/), function (i, id) {
			if (id) extra.push(encodeURIComponent(input.attr('data-name') || input.attr('data-prefix') + id) + '=' + encodeURIComponent(id));
		});
	});
	return extra;
}

$(document).on('click', 'form.admin [type=submit]', function () {
	$(this.form).data('button', this);
});

/* Forms of class admin post to their action (or the pressed button's formaction); the answer shows in the form. */
$(document).on('submit', 'form.admin', function (event) {
	event.preventDefault();
	var form = this, button = $(form).data('button'), url = (button && $(button).attr('formaction')) || $(form).attr('action');
	var data = [$(form).find(':input').not('.ids').serialize()].concat(adminIds(form)).join('&');
	$.post(url, data, function (text) {
		$(form).find('.answer').text(text);
		$('.ui-jqgrid-btable').trigger('reloadGrid');
		$('[data-list]').each(function () { adminList(this); });
	}, 'text');
});

$(function () {
	$('[data-list]').each(function () { adminList(this); });
	$('select[data-url]').each(function () { adminSelect(this); });
});
