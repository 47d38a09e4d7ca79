<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Activity</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script></head>
<body>
<h1>Activity: <s:property value="siteName"/></h1>
<p><a href="samples">Samples</a> | <a href="batches?type=3">Batches</a> | <a href="subjects">Projects</a> | <a href="shipments">Shipments</a> | <a href="shipping">Shipping</a> | <a href="intransit">In transit</a> | <a href="arrival">Arrival</a> | <a href="statistics">Statistics</a> | <a href="reports">Reports</a> | <a href="activity">Activity</a> | <a href="requests">Requests</a></p>
<form action="activity">

	<label>User <select name="reportuser"><s:iterator value="reportusers"><option value="<s:property value='id'/>" <s:if test="id == reportuser.toString()">selected</s:if>><s:property value="value"/></option></s:iterator></select></label>
	<label>From <input type="text" name="startdate" value="<s:property value='startdate'/>"/></label>
	<label>To <input type="text" name="enddate" value="<s:property value='enddate'/>"/></label>
	<input type="submit" value="Show"/>
</form>
</body>
</html>
