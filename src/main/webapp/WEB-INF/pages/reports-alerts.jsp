<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Alerts</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/reports.js"></script></head>
<body>
<h1>Notifications and batch alerts</h1>
<p>Due box notifications: <span id="boxCount"></span>; batches with a fired alert: <span id="batchCount"></span></p>

<h2>Box notifications</h2>
<form onsubmit="return false;">
	<button type="button" onclick="boxes('boxNotifications')">Due</button> <button type="button" onclick="boxes('allBoxNotifications')">All</button>
</form>
<table id="boxes"></table><div id="pboxes"></div>

<h2>Batch alerts</h2>
<form onsubmit="return false;">
	<button type="button" onclick="batches('batchAlerts')">Fired</button> <button type="button" onclick="batches('allBatchAlerts')">All</button>
</form>
<table id="batches"></table><div id="pbatches"></div>

<h2>Notifications of a box or batch</h2>
<form onsubmit="reports.table('#byParent', 'notificationByParent', $(this).serialize()); return false;">
	Box or batch id <input name="parent_id"/> <button>List</button>
</form>
<div id="byParent"></div>

<h2>Calendar feed</h2>
<div id="calendar"></div>

<script>
function boxes(url) {
	reports.cells('#boxes', url, [['Notification', 'notification_id'], ['Box id', 'structure_id'], ['Location'], ['Box'], ['Name', 'name'],
		['Note', 'notification'], ['Due', 'duedate'], ['Private', 'isprivate'], ['By', 'screenname'], ['Date', 'actiondate']], 'duedate', {}, '#pboxes');
}
function batches(url) {
	reports.cells('#batches', url, [['Alert', 'notification_id'], ['Batch id', 'id'], ['Project', 'cellline'], ['Catalog number', 'catalognumber'],
		['Batch', 'batchname'], ['Parent', 'parent'], ['Name', 'name'], ['Note', 'notification'], ['Count', 'alert_count'], ['Due', 'duedate'],
		['Private', 'isprivate'], ['Vials', 'total'], ['Remaining', 'remaining'], ['By', 'technician'], ['Date', 'actiondate']], 'name', {}, '#pbatches');
}
$.getJSON('checkBoxNotifications', function (a) { $('#boxCount').text(a[Object.keys(a)[0]].length); });
$.getJSON('checkBatchAlerts', function (a) { $('#batchCount').text(a[Object.keys(a)[0]].length); });
reports.table('#calendar', 'fullCalendar');
boxes('boxNotifications');
batches('batchAlerts');
</script>
</body>
</html>
