/*
 * The container tree page. The actions answer with the code's jsTree 1.0 beans ({data, state, attr: {id, rel}} nodes and a
 * "types" set-up); they are turned into jsTree 3 nodes and types here.
 */

/** The value inside the JSON result's one root element ({"rootElement": ...} or {"list": [...]}). */
function treeRoot(d) {
	for (var k in d) return d[k];
	return null;
}

/** jsTree 1.0 nodes to jsTree 3 nodes: a closed node has children still to load. */
function treeNodes(list) {
	return $.map(list || [], function (n) {
		return {id: n.attr.id, text: n.data, type: n.attr.rel, children: n.state === 'closed'};
	});
}

/** jsTree 1.0 types (valid_children of the root and of each type, "none" for no children) to jsTree 3 types. */
function treeTypes(t) {
	var types = {'#': {valid_children: (t && t.valid_children) || []}, 'default': {}};
	$.each((t && t.types) || [], function (i, type) {
		var children = type.valid_children || [];
		types[type.type_id] = {valid_children: children[0] === 'none' ? [] : children};
	});
	return types;
}

function number(nodeId) {
	return nodeId.replace('node_', '');
}

function tree() {
	return $('#tree').jstree(true);
}

/** Opens the "#node_<id>" nodes in the order given (each path from the top), then calls done. */
function openPath(found, done) {
	var ids = $.map(found || [], function (s) { return s.replace('#', ''); });
	(function next(i) {
		if (i >= ids.length) return done && done(ids);
		var node = tree().get_node(ids[i]);
		if (!node || !tree().is_parent(node) || tree().is_open(node)) return next(i + 1);
		tree().open_node(node, function () { next(i + 1); });
	})(0);
}

function answer(d) {
	$('#answer').text(typeof d === 'string' ? d : JSON.stringify(d, null, 1));
}

/** The box or plate: maxrow x maxcol places, each vial with its barcodes; the selected vial (or sample) in brackets. */
function drawBox(c) {
	var box = $('#box').empty();
	if (!c) return;
	var vials = {};
	$.each(c.vials || [], function (i, v) { vials[v.row + '_' + v.col] = v; });
	for (var r = 0; r < (c.maxrow || 0); r++) {
		var tr = $('<tr/>').appendTo(box);
		for (var col = 0; col < (c.maxcol || 0); col++) {
			var td = $('<td/>').appendTo(tr), v = vials[r + '_' + col];
			if (!v) { td.text(r + '_' + col); continue; }
			var selected = c.selected === v.vial_id;
			var text = $.map(v.samples || [], function (s) {
				if (c.selected === s.content_id) selected = true;
				return s.barcode || s.content_id;
			}).join(' ');
			td.text(selected ? '[' + text + ']' : text).css('cursor', 'pointer').data('vial', v.vial_id);
		}
	}
	$('#boxInfo').text(c.vials ? 'Box ' + c.id + ': ' + c.vials.length + ' vials' : 'Nothing to show');
}

function drawContent(c) {
	var table = $('#content').empty();
	if (!c) return;
	$.each(['content_id', 'content', 'vial_id', 'barcode', 'batch', 'pbatch', 'cellline', 'catalognumber', 'qcrequired', 'technician',
		'actiondate', 'shipping', 'description', 'shipped', 'removal', 'reason', 'shippedby'], function (i, f) {
		if (c[f] !== undefined) table.append($('<tr/>').append($('<th/>').text(f), $('<td/>').text(c[f])));
	});
	$.each(c.rows || [], function (i, row) {
		table.append($('<tr/>').append($('<th/>').text(row.name || (row.name_id === 16 ? 'Barcode' : row.name_id)), $('<td/>').text(row.value || '')));
	});
}

function drawConfig(list) {
	function item(e) {
		var li = $('<li/>').text(e.name + ' (' + e.id + '; ' + e.type + (e.isholder ? ', holds vials' : '') + '; ' + e.style + ' ' +
			e.maxrow + 'x' + e.maxcol + '; row ' + e.row + ', col ' + e.col + ')');
		if (e.children) li.append($('<ul/>').append($.map(e.children, item)));
		return li;
	}
	$('#config').empty().append($.map(list || [], item));
}

/** Shows a location: its path, its configuration and its box view (with the vial chosen before, if any); it is remembered. */
function showNode(id) {
	$('input.node').val(id);
	$('#path').text(tree().get_path(tree().get_node('node_' + id), ' / ') + ' (' + id + ')');
	$.getJSON('config', {structure_id: id}, function (d) { drawConfig(treeRoot(d)); });
	$.getJSON('vials', {id: id}, function (d) {
		drawBox(treeRoot(d));
		$.getJSON('setVisitedBox', {box_id: id});
	});
}

/** While the tree reloads after an edit, the selection it puts back is not shown again. */
var refreshing = false;

var shows = {
	answer: function (d) { answer(d); },
	search: function (d, form) {
		openPath(d, function () { tree().search(form.find('[name=title]').val(), true); answer(d); });
	},
	edit: function (d) {
		answer(d);
		refreshing = true;
		tree().refresh();
	},
	config: function (d) { drawConfig(d); },
	box: function (d) { drawBox(d); },
	visited: function (d) { answer(d ? 'In box ' + d : 'Not in a box'); if (d) lastVisited(); },
	access: function (d) { answer(d && (d.selected === 0 || d.content_id === 0) ? 'No access' : 'Allowed'); },
	content: function (d) { drawContent(d); }
};

/** Reopens the last visited location and shows it. */
function lastVisited() {
	$.getJSON('lastVisited', function (d) {
		openPath(treeRoot(d), function (ids) {
			if (!ids.length) return;
			tree().deselect_all();
			tree().select_node(ids[ids.length - 1]);
		});
	});
}

/** After a drag and drop: moveContainer with the new parent (the site for the top level) and its children in order. */
function moved(e, data) {
	var parent = data.parent === '#' ? '-' + $('#site').val() : number(data.parent);
	var children = data.parent === '#' ? tree().get_node('#').children : tree().get_node(data.parent).children;
	$.getJSON('moveContainer', {id: number(data.node.id), ref: parent, sort: $.map(children, number).join('_')}, function (d) {
		answer(treeRoot(d));
		if (treeRoot(d).status !== 1) {
			refreshing = true;
			tree().refresh();
		}
	});
}

$(function () {
	$.getJSON('treeTypes', function (t) {
		$('#tree').jstree({
			core: {
				check_callback: true,
				data: function (node, callback) {
					$.getJSON('navigateNode', {id: node.id === '#' ? 0 : number(node.id)}, function (d) { callback(treeNodes(treeRoot(d))); });
				}
			},
			types: treeTypes(treeRoot(t)),
			search: {show_only_matches: false},
			plugins: ['types', 'dnd', 'search']
		}).on('select_node.jstree', function (e, data) {
			if (!refreshing) showNode(number(data.node.id));
		}).on('refresh.jstree', function () {
			refreshing = false;
		}).on('move_node.jstree', moved).on('ready.jstree', lastVisited);
	});
	$('#lastVisited').click(lastVisited);
	// the top level as navigateFreezer gives it (without the locations the user is denied): a click opens one
	$.getJSON('navigateFreezer', {id: $('#site').val()}, function (d) {
		$.each(treeNodes(treeRoot(d)), function (i, n) {
			$('<button/>').text(n.text).click(function () {
				tree().deselect_all();
				tree().select_node(n.id);
			}).appendTo('#freezers');
		});
	});
	$('form.job button').click(function () {
		var form = $(this.form);
		form.data('action', $(this).attr('formaction') || form.attr('action'));
		form.data('shown', $(this).data('show') || form.data('show'));
	});
	$('form.job').submit(function (e) {
		e.preventDefault();
		var form = $(this), params = {};
		$.each(form.serializeArray(), function (i, p) { if (p.value !== '') params[p.name] = p.value; });
		$.getJSON(form.data('action') || form.attr('action'), params, function (d) { shows[form.data('shown') || form.data('show')](treeRoot(d), form); });
	});
	$('#box').on('click', 'td', function () {
		var vial = $(this).data('vial');
		if (!vial) return;
		$('input.vial').val(vial);
		$.getJSON('sampleInfo', {id: vial}, function (d) { drawContent(treeRoot(d)); $('input.sample').val(treeRoot(d).content_id); });
	}).on('mouseenter', 'td', function () {
		var td = $(this);
		if (td.data('vial') && !td.attr('title'))
			$.getJSON('sampleHover', {id: td.data('vial')}, function (d) {
				var c = treeRoot(d);
				td.attr('title', [c.barcode, c.content, c.batch, c.cellline, c.technician, c.actiondate].join(' '));
			});
	});
});
