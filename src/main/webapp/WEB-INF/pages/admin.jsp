<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Administration</title><%@ include file="head.jsp" %></head>
<body>
<h1>Administration: <s:property value="siteName"/></h1>
<table id="users"></table><div id="pagerUsers"></div>
<script>labGrid('#users', 'importUsers');</script>
</body>
</html>
