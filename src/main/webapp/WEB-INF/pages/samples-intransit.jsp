<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>In transit</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script></head>
<body>
<h1>In transit: <s:property value="siteName"/></h1>
<%@ include file="samples-menu.jsp" %>
<h2>Shipments in transit</h2>
<table id="intransit"></table>
<script>
rowsGrid('#intransit', 'allShipments', [{name: 'id', label: 'Id', width: 50, search: false}, {name: 'description', label: 'Description'}, {name: 'shipping', label: 'Shipping date'},
	{name: 'removal', label: 'Removal'}, {name: 'reason', label: 'Reason'}, {name: 'technician', label: 'Shipped by', search: false},
	{name: 'actiondate', label: 'Date (from YYYY-MM-DD)'}, {name: 'documents', label: 'Documents', search: false}, {name: 'total', label: 'Samples', search: false}], {postData: {reason_id: 1}, sortname: 'id', sortorder: 'desc'});
</script>
</body>
</html>
