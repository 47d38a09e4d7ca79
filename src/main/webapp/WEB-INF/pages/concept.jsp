<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title><s:property value="siteName"/></title></head>
<body>
<h1><s:property value="siteName"/></h1>
<p>Days left: <s:property value="daysLeft"/></p>
<p><a href="<s:url value='/logout'/>">Logout</a></p>
</body>
</html>
