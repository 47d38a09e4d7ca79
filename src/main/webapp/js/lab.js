/* Page code shared by the screens: a jqGrid built from the grid definition that an action serves. */
function labGrid(table, definitionUrl, options) {
	$.getJSON(definitionUrl, function (data) {
		var grid = $.extend(data.rootElement.grid, options || {});
		$(table).jqGrid(grid);
		if (grid.pager) {
			var edit = !!grid.editurl;
			$(table).jqGrid('navGrid', grid.pager, {edit: edit, add: edit, del: edit, search: false});
		}
	});
}
