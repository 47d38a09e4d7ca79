<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Incubators</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/tracking.js"></script></head>
<body>
<h1>Incubators: <s:property value="siteName"/></h1>
<p><a href="cellculture">Cell culture</a> | <a href="incubatorlayout">Layout</a></p>
<p>Find an incubator: <input id="incubator"/></p>
<h2>Names it has had</h2><div id="names"></div>
<script>
trackingAutocomplete('#incubator', 'searchcontainers', function (item) {
	trackingTable('#names', 'containerHistory', {id: item.id, action_id: 4, style_id: 11}, [['actionname', 'Name'], ['date', 'Date'], ['time', 'Time'], ['user', 'User']]);
});
</script>
</body>
</html>
