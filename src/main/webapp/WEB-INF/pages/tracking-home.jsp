<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Cell culture</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/tracking.js"></script></head>
<body>
<h1>Cell culture: <s:property value="siteName"/></h1>
<p><a href="cellreport">Cell report</a> | <a href="report">Passages report</a> | <a href="cellcalendar">Calendar</a> |
<a href="cellganttchart">Gantt chart</a> | <a href="incubators">Incubators</a></p>

<h2>Procedures</h2>
<ul><s:iterator value="procedures"><li><a href="<s:property value='action'/>?procedure=<s:property value='actiontype_id'/>"><s:property value="name"/></a></li></s:iterator></ul>
<h3>Parameters by procedure</h3>
<ul><s:iterator value="cellType"><li><s:property value="name"/>:
	<s:iterator value="nv"><span style="background:<s:property value='background'/>"><s:property value="name"/></span> </s:iterator></li></s:iterator></ul>

<h2>Passage</h2>
<p>Find a passage: <input id="passage"/> <span id="passageSet"></span></p>
<div id="lastpassages"></div>

<h2>Alerts</h2>
<h3>Due</h3><div id="alarm"></div>
<h3>All open</h3><div id="alerts"></div>

<h2>Recent</h2>
<h3>My flasks</h3><div id="lastflasks"></div>
<h3>Flask history</h3><div id="flaskHistory"></div>
<h3>My procedures</h3><div id="activitylog"></div>
<h3>Flasks made by the procedure</h3><div id="flasks"></div>
<h3>Vials I froze</h3><div id="recentvials"></div>

<h2>Search</h2>
<p>Flasks: <input id="searchflasks"/> Containers (nodes): <input id="searchnodes"/> Containers: <input id="searchcontainers"/>
Values: <input id="searchvalue"/> <span id="found"></span></p>

<h2>Histories</h2>
<form id="containerHistoryForm">Values of structure <input name="id" size="6"/> link type <input name="action_id" value="4" size="3"/>
column style <input name="style_id" value="11" size="3"/> <input type="submit" value="Show"/></form>
<div id="containerHistory"></div>
<form id="typeParentHistoryForm">Parents of container type <input name="id" size="6"/> <input type="submit" value="Show"/></form>
<div id="typeParentHistory"></div>

<h2>Administration</h2>
<h3>Modules</h3><div id="modules"></div>
<h3>Menus</h3><div id="menus"></div>
<h3>Cell lines</h3>
<table id="celllines"></table>

<script>
var historyCols = [['actionname', 'Action'], ['date', 'Date'], ['time', 'Time'], ['user', 'User']];
function passages() {
	trackingTable('#lastpassages', 'lastpassages', {}, [['name', 'Passage']], function (tr, r) {
		tr.append($('<td>').append($('<a href="#">').text('select').click(function () { choose(r.id, r.id1, r.name); return false; })));
	});
}
function choose(cell_id, cellline_id, name) {
	$.getJSON('setpassage', {cell_id: cell_id, cellline_id: cellline_id}, function () { $('#passageSet').text('Current passage: ' + name); });
}
passages();
trackingAutocomplete('#passage', 'searchpassages', function (item) { var id = item.id.split('_'); choose(id[0], id[1], item.label); });
var alertCols = [['name', 'Alert'], ['note', 'Note'], ['date', 'Date'], ['time', 'Time'], ['technician', 'By'], ['cellname', 'Passage']];
trackingTable('#alarm', 'alarm', {}, alertCols);
trackingTable('#alerts', 'alerts', {}, alertCols);
trackingTable('#lastflasks', 'lastflasks', {}, [['barcode', 'Flask'], ['cellname', 'Passage'], ['actionname', 'Made by'], ['date', 'Date'], ['time', 'Time']], function (tr, r) {
	tr.append($('<td>').append($('<a href="#">').text('history').click(function () { trackingTable('#flaskHistory', 'flaskHistory', {id: r.barcode_id}, historyCols); return false; })));
});
trackingTable('#activitylog', 'activitylog', {}, [['cellname', 'Passage'], ['actionname', 'Procedure'], ['date', 'Date'], ['time', 'Time']], function (tr, r) {
	tr.append($('<td>').append($('<a href="#">').text('flasks').click(function () { trackingTable('#flasks', 'flasks', {id: r.id}, [['barcode', 'Flask']].concat(historyCols)); return false; })));
});
trackingTable('#recentvials', 'recentvials', {}, [['barcode', 'Vial'], ['date', 'Date'], ['user', 'By']]);
$.each(['searchflasks', 'searchnodes', 'searchcontainers', 'searchvalue'], function (i, u) {
	trackingAutocomplete('#' + u, u, function (item) { $('#found').text(item.label + ' (' + item.id + ')'); });
});
$('#containerHistoryForm').submit(function (e) { e.preventDefault(); trackingTable('#containerHistory', 'containerHistory', $(this).serialize(), historyCols); });
$('#typeParentHistoryForm').submit(function (e) { e.preventDefault(); trackingTable('#typeParentHistory', 'typeParentHistory', $(this).serialize(), historyCols); });
trackingTable('#modules', 'modules', {}, [['name', 'Module'], ['position', 'Position']], function (tr, r) {
	tr.append($('<td>').append($('<a href="#">').text('menus').click(function () { trackingTable('#menus', 'manageLines', {id: r.module_id}, [['name', 'Menu'], ['position', 'Position']]); return false; })));
});
$('#celllines').jqGrid({url: 'celllines_rows', datatype: 'json', colModel: [{name: 'cellline_id', label: 'Id'}, {name: 'name', label: 'Cell line'}],
	jsonReader: {root: 'rootElement.rows', records: 'rootElement.records', repeatitems: false, id: 'cellline_id'}, loadonce: true, rowNum: 1000});
</script>
</body>
</html>
