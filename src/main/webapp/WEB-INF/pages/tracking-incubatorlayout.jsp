<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Incubator layout</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/tracking.js"></script></head>
<body>
<h1>Incubator layout: <s:property value="siteName"/></h1>
<p><a href="incubators">Incubators</a></p>
<p>Find a container: <input id="node"/> <span id="found"></span></p>
<script>trackingAutocomplete('#node', 'searchnodes', function (item) { $('#found').text(item.label + ' (' + item.id + ')'); });</script>
</body>
</html>
