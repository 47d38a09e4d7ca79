<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title><s:property value="siteName"/></title></head>
<body>
<h1><s:property value="siteName"/></h1>
<%@ include file="admin-menu.jsp" %>
</body>
</html>
