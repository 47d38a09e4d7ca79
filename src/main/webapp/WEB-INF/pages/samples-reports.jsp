<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Reports</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script><script src="${pageContext.request.contextPath}/js/reports.js"></script></head>
<body>
<h1>Reports: <s:property value="siteName"/></h1>
<%@ include file="samples-menu.jsp" %>
<form action="reports" id="report">
	<label>Location <select name="location_id"><option value="0">All</option><s:iterator value="reportlocations"><option value="<s:property value='id'/>"><s:property value="value"/></option></s:iterator></select></label>
	<label>User <select name="reportuser"><s:iterator value="reportusers"><option value="<s:property value='id'/>" <s:if test="id == reportuser.toString()">selected</s:if>><s:property value="value"/></option></s:iterator></select></label>
	<label>From <input type="text" name="startdate" value="<s:property value='startdate'/>"/></label>
	<label>To <input type="text" name="enddate" value="<s:property value='enddate'/>"/></label>
	<input type="hidden" name="batch_id"/><input type="hidden" name="parent_id"/><input type="hidden" name="catalognumber"/>
	<input type="hidden" name="samplesstart"/><input type="hidden" name="samplesend"/><input type="hidden" name="barcodestart"/><input type="hidden" name="barcodeend"/>
	<input type="hidden" name="shippintype" value="0"/><input type="hidden" name="shippinreason" value="0"/><input type="hidden" name="removalstart"/><input type="hidden" name="removalend"/>
	<input type="submit" value="Show"/>
</form>
<table id="samples"></table><div id="pbatchesReport"></div>
<script>
/* The samples report: searchReport defines the grid for the form's location, user and dates (the other filters it passes on left empty). */
$('#report').submit(function () {
	if ($('#samples')[0].grid) $('#samples').jqGrid('GridUnload');
	labGrid('#samples', 'searchReport?' + $(this).serialize(), {beforeProcessing: reports.rows});
	return false;
});
</script>
</body>
</html>
