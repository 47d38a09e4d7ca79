<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Samples</title></head>
<body>
<h1>Samples: <s:property value="siteName"/></h1>
<p><a href="samples">Samples</a> | <a href="batches?type=3">Batches</a> | <a href="subjects">Projects</a> | <a href="shipments">Shipments</a> | <a href="shipping">Shipping</a> | <a href="intransit">In transit</a> | <a href="arrival">Arrival</a> | <a href="statistics">Statistics</a> | <a href="reports">Reports</a> | <a href="activity">Activity</a> | <a href="requests">Requests</a></p>
<p><a href="components">Open the last page visited</a></p>
</body>
</html>
