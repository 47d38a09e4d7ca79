<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Audit trails</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/reports.js"></script></head>
<body>
<h1>Audit trails</h1>

<h2>Containers</h2>
<form onsubmit="return false;">
	<select id="trailType"><option value="valuehistory">History of the container with id</option>
		<option value="valuecontent">Contents of the container with id</option>
		<option value="valuedeleted">Contents of the container named</option></select>
	<input name="id"/> <button type="button" onclick="trail(this.form)">Show</button>
</form>
<table border="1" id="history"><tr><th>Container</th><th>Date</th><th>By</th><th>What</th><th>Parent</th><th>Name</th><th>Row</th></tr></table>

<h2>Activities</h2>
<form onsubmit="activities(this); return false;">
	User id (0 = all) <input name="reportuser" value="0"/> From (YYYY-MM-DD) <input name="startdate"/> to <input name="enddate"/>
	<button>Show</button>
</form>
<table id="activities"></table><div id="pactivities"></div>

<script>
/* structurehistory: [[container, [[action, {actiondate, screenname, values: [what, name, row], parent}], ...]], ...] */
function trail(form) {
	$.getJSON($('#trailType').val(), $(form).serialize(), function (answer) {
		$('#history tr:gt(0)').remove();
		$.each(answer.rootElement || [], function (i, entry) {
			$.each(entry[1], function (j, action) {
				var a = action[1], cells = [entry[0], a.actiondate, a.screenname, a.values[0], a.parent, a.values[1], a.values[2]];
				$('#history').append('<tr><td>' + $.map(cells, function (c) { return $('<div>').text(c == null ? '' : c).html(); }).join('</td><td>') + '</td></tr>');
			});
		});
	});
}
function activities(form) {
	var filter = {};
	$.each($(form).serializeArray(), function (i, f) { filter[f.name] = f.value; });
	reports.cells('#activities', 'activities', [['Action', 'id'], ['What', 'name'], ['By', 'technician'], ['Date', 'actiondate']], 'id', filter, '#pactivities');
}
activities($('form:last')[0]);
</script>
</body>
</html>
