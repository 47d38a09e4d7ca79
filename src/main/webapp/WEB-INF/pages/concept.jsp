<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title><s:property value="siteName"/></title></head>
<body>
<h1><s:property value="siteName"/></h1>
<%@ include file="admin-menu.jsp" %>
<ul>
	<li><a href="batches?type=3">Samples</a></li>
	<li><a href="manageType">Sample types</a></li>
	<li><a href="navigation">Freezer set-up and box maps</a></li>
	<li><a href="tree">Containers</a></li>
	<li><a href="batchesBox">Batches, boxes and shipments</a></li>
	<li><a href="batchHistory">Batch history</a></li>
	<li><a href="sampleSearch">Sample search</a></li>
	<li><a href="inventoryStatistics">Inventory statistics</a></li>
	<li><a href="boxBookmarks">Box bookmarks</a></li>
	<li><a href="boxAlerts">Alerts</a></li>
	<li><a href="rndProjects">R&amp;D projects</a></li>
	<li><a href="auditTrail">Audit trail</a></li>
	<li><a href="tracking">Cell culture</a></li>
	<li><a href="chemicals">Chemicals</a></li>
	<li><a href="requests">Requests</a></li>
	<li><a href="mail">Mail settings</a></li>
</ul>
</body>
</html>
