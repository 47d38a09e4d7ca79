<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Shipping</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/samples.js"></script></head>
<body>
<h1>Shipping: <s:property value="siteName"/></h1>
<%@ include file="samples-menu.jsp" %>
<p><label>Shipping reason <select id="shippingReasons"></select></label> <label>Removal reason <select id="removalReasons"></select></label></p>
<h2>Shipping reasons</h2>
<table id="reasons2"></table>
<h2>Removal reasons</h2>
<table id="reasons1"></table>
<script>
function reasons(type) {
	$.getJSON('reasonRemove', {type_id: type}, function (data) {
		var select = $(type == 2 ? '#shippingReasons' : '#removalReasons').empty();
		$.each(samplesRoot(data) || [], function (i, r) { $('<option/>').val(r.reason_id).text(r.name).appendTo(select); });
	});
}
$.each([2, 1], function (i, type) {
	rowsGrid('#reasons' + type, 'allReasons', [{name: 'id', label: 'Id', width: 50},
		{name: 'name', label: 'Name', editable: true}, {name: 'description', label: 'Description', editable: true},
		{name: 'technician', label: 'Technician'}, {name: 'actiondate', label: 'Date'},
		{name: 'intransit', label: 'In transit', editable: true, edittype: 'select', editoptions: {value: 'No:No;Yes:Yes'}},
		{name: 'sendmail', label: 'Send mail', editable: true, edittype: 'select', editoptions: {value: 'No:No;Yes:Yes'}}],
		{postData: {type_id: type}, editurl: 'editReason?type_id=' + type, sortname: 'name',
			gridComplete: function () { reasons(type); }});
});
</script>
</body>
</html>
