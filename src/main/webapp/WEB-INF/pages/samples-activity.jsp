<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Activity</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script></head>
<body>
<h1>Activity: <s:property value="siteName"/></h1>
<%@ include file="samples-menu.jsp" %>
<form action="activity" id="activity">

	<label>User <select name="reportuser"><s:iterator value="reportusers"><option value="<s:property value='id'/>" <s:if test="id == reportuser.toString()">selected</s:if>><s:property value="value"/></option></s:iterator></select></label>
	<label>From <input type="text" name="startdate" value="<s:property value='startdate'/>"/></label>
	<label>To <input type="text" name="enddate" value="<s:property value='enddate'/>"/></label>
	<input type="submit" value="Show"/>
</form>
<table id="activities"></table>
<script>
/* The chosen user's actions between the dates. */
$('#activity').submit(function () {
	var url = 'activities?' + $(this).serialize();
	if ($('#activities')[0].grid) $('#activities').jqGrid('setGridParam', {url: url, page: 1}).trigger('reloadGrid');
	else rowsGrid('#activities', url, [{name: 'id', label: 'Id', width: 50, search: false}, {name: 'name', label: 'Action', search: false},
		{name: 'technician', label: 'User', search: false}, {name: 'actiondate', label: 'Date', search: false}]);
	return false;
});
</script>
</body>
</html>
