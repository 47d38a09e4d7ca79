<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Cell report</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/tracking.js"></script></head>
<body>
<h1>Cell report: <s:property value="siteName"/></h1>
<p><a href="cellculture">Cell culture</a></p>
<%@ include file="tracking-filters.jsp" %>
<p><input type="button" id="show" value="Lineage"/> <input type="button" id="csv" value="CSV"/> <input type="button" id="stats" value="Statistics"/></p>
<form id="relation">Lineage of sample (cell line) id <input name="cellline_id" size="6"/> or passage id <input name="cell_id" size="6"/> <input type="submit" value="Show"/></form>
<h2>Flasks made per cell line and day</h2><div id="statistics"></div>
<h2>Lineage</h2><div id="lineage"></div>
<script>
trackingAutocomplete('#reportline', 'reportline');
$('#show').click(function () { $('#lineage').load('basicreport', $('#filters').serialize()); });
$('#csv').click(function () { window.location = 'cellReportExport?' + $('#filters').serialize(); });
$('#relation').submit(function (e) { e.preventDefault(); $('#lineage').load('relation', $(this).serialize()); });
$('#stats').click(function () {
	$.getJSON('cellStatistics', $('#filters').serialize(), function (d) {
		var g = d.rootElement, t = $('<table border="1">'), h = $('<tr><th>Date</th></tr>');
		$.each(g.labels || [], function (i, l) { h.append($('<th>').css('color', g.lineColors[i]).text(l)); });
		t.append(h);
		$.each(g.graph || [], function (i, r) {
			var v = {}, tr = $('<tr>');
			$.each(r.row, function (j, c) { v[c.name] = c.value; });
			tr.append($('<td>').text(v.x));
			$.each(g.ykeys || [], function (j, k) { tr.append($('<td>').text(v[k] || '')); });
			t.append(tr);
		});
		$('#statistics').empty().append(t);
	});
});
</script>
</body>
</html>
