<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Samples</title></head>
<body>
<h1>Samples: <s:property value="siteName"/></h1>
<%@ include file="samples-menu.jsp" %>
<p><a href="components">Open the last page visited</a></p>
</body>
</html>
