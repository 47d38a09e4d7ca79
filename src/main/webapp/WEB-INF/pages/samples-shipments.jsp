<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Shipments</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script></head>
<body>
<h1>Shipments: <s:property value="siteName"/></h1>
<%@ include file="samples-menu.jsp" %>
<table id="shipments"></table>
<script>
rowsGrid('#shipments', 'allShipments', [{name: 'id', label: 'Id', width: 50, search: false}, {name: 'description', label: 'Description'}, {name: 'shipping', label: 'Shipping date'},
	{name: 'removal', label: 'Removal'}, {name: 'reason', label: 'Reason'}, {name: 'technician', label: 'Shipped by', search: false},
	{name: 'actiondate', label: 'Date (from YYYY-MM-DD)'}, {name: 'documents', label: 'Documents', search: false}, {name: 'total', label: 'Samples', search: false},
	{name: 'stechnician', label: 'Received by', search: false}, {name: 'sactiondate', label: 'Received (from YYYY-MM-DD)'}], {sortname: 'id', sortorder: 'desc'});
</script>
</body>
</html>
