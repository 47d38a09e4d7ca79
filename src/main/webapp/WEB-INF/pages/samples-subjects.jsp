<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Projects</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script></head>
<body>
<h1>Projects: <s:property value="siteName"/></h1>
<%@ include file="samples-menu.jsp" %>
<h2>Per project</h2>
<table id="subjects"></table>
<script>
rowsGrid('#subjects', 'allSubjects', [{name: 'id', hidden: true}, {name: 'cellline', label: 'Project'},
	{name: 'batches', label: 'Batches', search: false}, {name: 'total', label: 'Samples', search: false},
	{name: 'remaining', label: 'Remaining', search: false}, {name: 'shipped', label: 'Shipped', search: false}], {sortname: 'cellline'});
</script>
<h2>Remaining samples per project</h2>
<table id="celllines"></table>
<script>
rowsGrid('#celllines', 'allCellLines', [{name: 'id', hidden: true}, {name: 'cellline', label: 'Project', search: false},
	{name: 'remaining', label: 'Remaining', search: false}], {rowNum: 1000});
</script>
</body>
</html>
