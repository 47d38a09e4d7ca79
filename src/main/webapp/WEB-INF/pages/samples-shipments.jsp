<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Shipments</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script></head>
<body>
<h1>Shipments: <s:property value="siteName"/></h1>
<p><a href="samples">Samples</a> | <a href="batches?type=3">Batches</a> | <a href="subjects">Projects</a> | <a href="shipments">Shipments</a> | <a href="shipping">Shipping</a> | <a href="intransit">In transit</a> | <a href="arrival">Arrival</a> | <a href="statistics">Statistics</a> | <a href="reports">Reports</a> | <a href="activity">Activity</a> | <a href="requests">Requests</a></p>
<table id="shipments"></table>
<script>
rowsGrid('#shipments', 'allShipments', [{name: 'id', label: 'Id', width: 50, search: false}, {name: 'description', label: 'Description'}, {name: 'shipping', label: 'Shipping date'},
	{name: 'removal', label: 'Removal'}, {name: 'reason', label: 'Reason'}, {name: 'technician', label: 'Shipped by', search: false},
	{name: 'actiondate', label: 'Date (from YYYY-MM-DD)'}, {name: 'documents', label: 'Documents', search: false}, {name: 'total', label: 'Samples', search: false},
	{name: 'stechnician', label: 'Received by', search: false}, {name: 'sactiondate', label: 'Received (from YYYY-MM-DD)'}], {sortname: 'id', sortorder: 'desc'});
</script>
</body>
</html>
