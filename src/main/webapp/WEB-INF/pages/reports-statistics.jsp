<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Statistics</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/reports.js"></script></head>
<body>
<h1>Statistics and inventory</h1>

<h2>Box report</h2>
<form onsubmit="reports.table('#boxReport', 'boxReport', $(this).serialize()); return false;">
	Box id <input name="id"/> <button>Show</button>
</form>
<div id="boxReport"></div>

<h2>Site report</h2>
<form onsubmit="reports.table('#siteReport', 'siteReport', $(this).serialize()); return false;">
	<select name="siteStatType"><option value="all">All samples</option><option value="inBox">In boxes</option>
		<option value="inHouse">Removed in house</option><option value="shipping">Shipped</option></select>
	<button>Show</button>
</form>
<div id="siteReport"></div>

<h2>Quick inventory</h2>
<form action="quickInventory">
	Batch <input name="batch_id"/> Project <input name="cellline"/> Catalog number <input name="catalognumber"/>
	<button>Download (CSV)</button>
</form>

<h2>Technicians</h2>
<div id="technicians"></div>
<script>$('#technicians').load('usersDivision');</script>
</body>
</html>
