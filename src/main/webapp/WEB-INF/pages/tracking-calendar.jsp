<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Calendar</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/tracking.js"></script></head>
<body>
<h1>Calendar: <s:property value="siteName"/></h1>
<p><a href="cellculture">Cell culture</a></p>
<%@ include file="tracking-filters.jsp" %>
<p><input type="button" id="show" value="Show"/></p>
<div id="calendar"></div>
<script>
trackingAutocomplete('#reportline', 'reportline');
function epoch(name) { return Math.floor(new Date($('#filters [name=' + name + ']').val() + 'T00:00:00').getTime() / 1000); }
function show() {
	var params = $('#filters').serialize() + '&start=' + epoch('startdate') + '&end=' + epoch('enddate');
	trackingTable('#calendar', 'cellFullCalendar', params, [['start', 'Date'], ['title', 'Event'], ['className', 'Kind']]);
}
$('#show').click(show);
show();
</script>
</body>
</html>
