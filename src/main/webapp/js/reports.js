/* Page code of the report screens: grids over the code's row formats, lists as tables, form posts. */
var reports = {
	/* TableRows ({row: [{name, value}, ...]}) as the objects that a grid with repeatitems false reads. */
	rows: function (data) {
		var root = data.rootElement || {};
		root.rows = $.map(root.rows || [], function (r) {
			var o = {};
			$.each(r.row || [], function (i, c) { o[c.name] = c.value; });
			return o;
		});
		data.rootElement = root;
	},
	/* A grid whose definition the code serves and whose rows are TableRows; with toolbar, its columns'
	   search fields post their values under the column names, which the row actions read as filters. */
	grid: function (table, definitionUrl, pager, toolbar) {
		if ($(table)[0].grid) $(table).jqGrid('GridUnload');
		labGrid(table, definitionUrl, {pager: pager, beforeProcessing: reports.rows, onInitGrid: toolbar ? function () {
			$.each($(this).jqGrid('getGridParam', 'colModel'), function (i, c) {
				if (c.searchoptions && c.searchoptions.dataUrl === 'locationsId') c.searchoptions.buildSelect = reports.locations;
			});
			$(this).jqGrid('filterToolbar', {stringResult: false, searchOnEnter: true});
		} : null});
	},
	/* The top containers that locationsId answers ({list: [{name, category_id}, ...]}) as the select of a Location filter. */
	locations: function (data) {
		var html = '<select><option value="">All</option>';
		$.each($.parseJSON(data).list, function (i, l) { html += '<option value="' + l.category_id + '">' + $('<div>').text(l.name).html() + '</option>'; });
		return html + '</select>';
	},
	/* A grid over GridRows ({cell: [...]}); cols are [label, SQL column or nothing when it cannot be sorted]. */
	cells: function (table, url, cols, sortname, postData, pager) {
		if ($(table)[0].grid) $(table).jqGrid('GridUnload');
		$(table).jqGrid({
			url: url, datatype: 'json', postData: postData || {}, sortname: sortname, rowNum: 20, height: 'auto', pager: pager,
			colNames: $.map(cols, function (c) { return c[0]; }),
			colModel: $.map(cols, function (c, i) { return {name: c[1] || 'c' + i, sortable: !!c[1]}; }),
			jsonReader: {root: 'rootElement.rows', page: 'rootElement.page', total: 'rootElement.total',
				records: 'rootElement.records', repeatitems: true, cell: 'cell', id: '0'}
		});
	},
	/* The first list in a JSON answer: cells ({cell: [...]}), name/value rows or plain objects, as an HTML table. */
	table: function (target, url, data) {
		$.getJSON(url, data, function (answer) {
			var list = answer[Object.keys(answer)[0]], html = '<table border="1">';
			$.each($.isArray(list) ? list : [], function (i, item) {
				var cells = item.cell || (item.row ? $.map(item.row, function (c) { return c.name + ': ' + (c.value || ''); }) : $.map(item, function (v) { return [v]; }));
				html += '<tr><td>' + $.map(cells, function (c) { return $('<div>').text(c).html(); }).join('</td><td>') + '</td></tr>';
			});
			$(target).html(html + '</table>');
		});
	},
	/* Posts a form; shows the JSON answer (an uploadInfo code, a row id, ...) in target, then calls done. */
	post: function (form, url, target, done) {
		$.post(url, $(form).serialize(), function (answer) { $(target).text(answer); if (done) done(); }, 'text');
		return false;
	},
	/* For each "id=value" (or bare "id") in the form's unnamed text field of class pairs, adds hidden inputs named prefixes[0] + id = value
	   and prefixes[1..] + id = on, as the actions read them (value_add_7=red, search_add_7=on, jqg_manageUsers_3=on). */
	pairs: function (form, prefixes) {
		$(form).find('input.pair').remove();
		$.each($(form).find('input.pairs').val().split(','), function (i, pair) {
			var kv = pair.split('='), id = $.trim(kv[0]);
			if (id !== '') $.each(prefixes, function (j, p) {
				$('<input type="hidden" class="pair">').attr('name', p + id).val(j === 0 && kv.length > 1 ? $.trim(kv[1]) : 'on').appendTo(form);
			});
		});
	}
};
