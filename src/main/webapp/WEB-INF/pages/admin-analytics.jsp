<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Analytics</title></head>
<body>
<h1>Analytics: <s:property value="siteName"/></h1>
<%@ include file="admin-menu.jsp" %>
<form method="get" action="analytics">
	<label>User <select name="reportuser"><s:iterator value="reportusers">
		<option value="<s:property value="id"/>"<s:if test="id == reportuser.toString()"> selected</s:if>><s:property value="value"/></option></s:iterator></select></label>
	<button type="submit">Show</button></form>
<h2>My sites</h2>
<table><s:iterator value="infoList"><tr><s:iterator value="cell"><td><s:property/></td></s:iterator></tr></s:iterator></table>
<h2>Sample types</h2>
<table><s:iterator value="typenames"><tr><td><s:property value="type_id"/></td><td><s:property value="name"/></td></tr></s:iterator></table>
</body>
</html>
