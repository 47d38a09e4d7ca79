<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Calendar</title><%@ include file="head.jsp" %></head>
<body>
<h1>Calendar: <s:property value="siteName"/></h1>
<p><a href="manageType">Sample types</a> | <a href="navigation">Freezers</a></p>
<table id="calendar" border="1"><tr><th>Date</th><th>Title</th><th>Id</th><th>Kind</th></tr></table>
<script>
$.getJSON('fullCalendar', function (data) {
	$.each(data.list || [], function (i, e) {
		$('#calendar').append($('<tr/>').append($('<td/>').text(e.start), $('<td/>').text(e.title), $('<td/>').text(e.id), $('<td/>').text(e.actiontype_id)));
	});
});
</script>
</body>
</html>
