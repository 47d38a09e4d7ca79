/* Page code of the sample-type and freezer screens (ManageType). */

/* Rows of name/value pairs (TableRows) as the objects a jqGrid with repeatitems false reads. */
function typesTableRows(data) {
	var root = data && data.rootElement;
	if (!root || !root.rows) return;
	root.rows = $.map(root.rows, function (r) {
		var o = {};
		$.each(r.row || [], function (i, c) { o[c.name] = c.value; });
		return o;
	});
}

/* The custom select of a grid column: its options come from editoptions.value ("a:a;b:b"). */
function selectCustomElement(value, options) {
	var select = $('<select/>');
	$.each(String(options.value || '').split(';'), function (i, pair) {
		if (pair === '') return;
		var kv = pair.split(':');
		select.append($('<option/>').val(kv[0]).text(kv[1]));
	});
	select.val(value);
	return select[0];
}
function selectCustomValue(elem, operation, value) {
	if (operation === 'get') return $(elem).val();
	$(elem).val(value);
}

/* A grid whose definition the code serves with the pager "#pager<pager>_<id>". */
function typesGrid(table, action, pager, id, options) {
	$(table).jqGrid('GridUnload');
	table = '#' + $(table).attr('id');
	$(table).next('.typesPager').remove();
	$('<div class="typesPager"/>').attr('id', 'pager' + pager + '_' + id).insertAfter(table);
	labGrid(table, action + '?pager=' + pager + '&id=' + encodeURIComponent(id), options);
}

/* The grid definition names its custom edit functions: bind the names to the functions of the page. A Select column's
   options (the values in use) also get the column's stored choices (columnStyleDefaults), each value once. */
function typesCustomFunctions() {
	$.each($(this).jqGrid('getGridParam', 'colModel'), function (i, c) {
		var o = c.editoptions;
		if (o && o.custom_element === 'selectCustomElement') $.get('columnStyleDefaults', {style_id: c.name.replace('value_add_', '')}, function (html) {
			var keys = $.map(String(o.value || '').split(';'), function (pair) { return pair.split(':')[0]; });
			$(html).find('option').each(function () {
				var v = $(this).val();
				if ($.inArray(v, keys) >= 0) return;
				keys.push(v);
				o.value = (o.value ? o.value + ';' : '') + v + ':' + v;
			});
		});
		if (o && typeof o.custom_element === 'string') o.custom_element = window[o.custom_element];
		if (o && typeof o.custom_value === 'string') o.custom_value = window[o.custom_value];
	});
}

/* A grid of the records of a type (rows as name/value pairs). */
function typesRecords(table, action, id) {
	typesGrid(table, action, 'Records', id, {beforeProcessing: typesTableRows, loadComplete: typesCustomFunctions});
}

/* Runs an action on the records selected in a grid, then reloads it. */
function typesSelected(table, action) {
	var ids = $(table).jqGrid('getGridParam', 'selarrrow') || [];
	$.get(action, {id: ids.join(','), structuregroup_id: 12}, function () { $(table).trigger('reloadGrid'); });
}

/* A grid for actions that serve only rows (id and cell): its columns are the columns of the SQL. */
function typesRowsGrid(table, url, names, sortname) {
	$(table).jqGrid({
		url: url, datatype: 'json', sortname: sortname || '', sortorder: 'desc',
		colNames: names, colModel: $.map(names, function (n) { return {name: n}; }),
		jsonReader: {root: 'rootElement.rows', page: 'rootElement.page', total: 'rootElement.total',
			records: 'rootElement.records', repeatitems: true, cell: 'cell', id: 'id'}
	});
}

/* initializeContainer reads locat_add_<n> and name_, postfix_, style_<level>_<parent>, quickSetup container_*_<level>;
   empty fields stay out. */
function typesInitialize(form) {
	var parent = form.structure_id ? form.structure_id.value : '';
	$(form).find('[data-name]').each(function () {
		this.name = this.value === '' ? '' : $(this).data('name').replace('{parent}', parent);
	});
	return true;
}

/* The column editor's field for the choices of a Select column, one a line: it shows the stored ones (columnStyleDefaults)
   and posts them in their order as value_edt_<id> (a blank line drops one), further lines as value_add_<n>. */
function typesDefaultsLoad(form) {
	var box = form.find('#typesDefaults'), rowid = form.find('#id_g').val();
	if (!box.length) box = $('<textarea id="typesDefaults" rows="4"/>').appendTo($('<td class="DataTD"/>')
		.appendTo($('<tr class="FormData"><td class="CaptionTD">Choices (one a line)</td></tr>').appendTo(form.find('table.EditTable:first > tbody'))));
	box.val('').data('ids', []);
	if (rowid !== '_empty') $.get('columnStyleDefaults', {style_id: rowid}, function (html) {
		var options = $(html).find('option');
		box.data('ids', options.map(function () { return $(this).data('id'); }).get());
		box.val(options.map(function () { return $(this).val(); }).get().join('\n'));
	});
}
var typesDefaults = {
	beforeShowForm: typesDefaultsLoad,
	afterclickPgButtons: function (button, form) { typesDefaultsLoad(form); },
	afterComplete: function (response, postdata, form) { typesDefaultsLoad(form); },
	onclickSubmit: function () {
		var box = $('#typesDefaults'), ids = box.data('ids'), lines = box.val().split('\n'), data = {};
		for (var i = 0; i < Math.max(lines.length, ids.length); i++)
			data[i < ids.length ? 'value_edt_' + ids[i] : 'value_add_' + i] = $.trim(lines[i] || '');
		return data;
	}
};
