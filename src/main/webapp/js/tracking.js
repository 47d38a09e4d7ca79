/* Cell-culture pages: JSON lists, autocompletes and form posts against the Tracking actions. */
function trackingRows(data) {
	for (var k in data) {
		var v = data[k];
		return $.isArray(v) ? v : (v && v.rows) ? v.rows : v;
	}
}
/* Fills target with a table of the rows that url answers; columns are [field, heading] pairs. */
function trackingTable(target, url, params, columns, onRow) {
	$.getJSON(url, params || {}, function (data) {
		var rows = trackingRows(data) || [], table = $('<table border="1">'), head = $('<tr>');
		$.each(columns, function (i, c) { head.append($('<th>').text(c[1])); });
		table.append(head);
		$.each(rows, function (i, r) {
			var tr = $('<tr>');
			$.each(columns, function (j, c) { tr.append($('<td>').text(r[c[0]] == null ? '' : r[c[0]])); });
			if (onRow) onRow(tr, r);
			table.append(tr);
		});
		$(target).empty().append(table);
	});
}
function trackingAutocomplete(input, url, select) {
	$(input).autocomplete({
		source: function (req, resp) { $.getJSON(url, {term: req.term}, function (d) { resp(trackingRows(d)); }); },
		select: function (e, ui) { if (select) select(ui.item); }
	});
}
/* Posts form in the background and shows the message the action answers. */
function trackingPost(form, target) {
	$(form).submit(function (e) {
		e.preventDefault();
		$.post($(form).attr('action'), $(form).serialize(), function (d) {
			$(target).text(d.rootElement ? d.rootElement : 'Saved');
		}, 'json');
	});
}
/* Fills a select with the open alerts (value = alert id), after a blank "no alert" option. */
function trackingAlerts(select) {
	$.getJSON('alerts', function (d) {
		$.each(trackingRows(d) || [], function (i, n) { $(select).append($('<option>').val(n.id).text(n.name + ' ' + n.date)); });
	});
}
/* Adds one more input named name to the container. */
function trackingMore(container, name) {
	$(container).append($('<input>').attr('name', name)).append(' ');
}
