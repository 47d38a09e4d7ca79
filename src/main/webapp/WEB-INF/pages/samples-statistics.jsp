<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Statistics</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script></head>
<body>
<h1>Vial statistics: <s:property value="siteName"/></h1>
<%@ include file="samples-menu.jsp" %>
<form id="statistics" action="vialStatisticsExport">
	<label>From <input type="text" name="startdate" value="<s:property value='startdate'/>"/></label>
	<label>To <input type="text" name="enddate" value="<s:property value='enddate'/>"/></label>
	<label>Vials <select name="reasonType"><option value="all">Added</option><option value="inHouse">Removed in house</option>
		<option value="shipping">Shipped</option><option value="other">Other</option></select></label>
	<label>Site ids <input type="text" name="siteParameters"/></label>
	<label>User ids <input type="text" name="userParameters"/></label>
	<button type="button" id="show">Show</button>
	<input type="submit" value="Download CSV"/>
</form>
<p id="totals"></p>
<table border="1"><thead id="series"></thead><tbody id="points"></tbody></table>
<script>
$('#show').click(function () {
	$.getJSON('vialStatistics', $('#statistics').serialize(), function (data) {
		var g = samplesRoot(data), s = g.statistics || {}, head = $('#series').empty(), body = $('#points').empty();
		$('#totals').text('Vials: ' + (s.total_amount || 0) + ', days: ' + (s.days || 0) + ', vials a day: ' + (s.items_day || 0));
		var tr = $('<tr/>').append('<th>Date</th>').appendTo(head);
		$.each(g.labels || [], function (i, label) { $('<th/>').text(label).appendTo(tr); });
		$.each(g.graph || [], function (i, point) {
			var cells = {}; $.each(point.row, function (j, c) { cells[c.name] = c.value; });
			var row = $('<tr/>').append($('<td/>').text(cells.x)).appendTo(body);
			$.each(g.ykeys || [], function (j, key) { $('<td/>').text(cells[key] || 0).appendTo(row); });
		});
	});
});
</script>
</body>
</html>
