<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Gantt chart</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/tracking.js"></script></head>
<body>
<h1>Gantt chart: <s:property value="siteName"/></h1>
<p><a href="cellculture">Cell culture</a></p>
<%@ include file="tracking-filters.jsp" %>
<p><input type="button" id="show" value="Show"/> red: flasks not used yet, green: until a procedure used them, orange: finished</p>
<table id="gantt" border="1"></table>
<script>
trackingAutocomplete('#reportline', 'reportline');
function time(ms) { return new Date(ms).toISOString().substring(0, 16).replace('T', ' '); }
function show() {
	$.getJSON('cellGattChart', $('#filters').serialize(), function (d) {
		var t = $('#gantt').empty().append('<tr><th>Passage</th><th>Flasks</th><th>Procedure</th><th>From</th><th>To</th><th>Details</th></tr>');
		var colors = {ganttRed: '#f99', ganttGreen: '#9f9', ganttOrange: '#fc6'};
		$.each(trackingRows(d) || [], function (i, row) {
			$.each(row.values, function (j, v) {
				t.append($('<tr>').css('background', colors[v.customClass]).append($('<td>').text(row.name), $('<td>').text(row.desc),
					$('<td>').text(v.label), $('<td>').text(time(v.from)), $('<td>').text(time(v.to)), $('<td>').html(v.desc)));
			});
		});
	});
}
$('#show').click(show);
show();
</script>
</body>
</html>
