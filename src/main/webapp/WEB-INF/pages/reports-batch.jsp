<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Batch report</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/reports.js"></script></head>
<body>
<h1>Batch report and history</h1>
<form action="batchHistory">
	Batch id <input name="batch_id" value="<s:property value="batch_id"/>"/>
	File name <input name="name" value="<s:property value="name"/>"/>
	<button>Show</button>
</form>
<s:if test="batch_id != null && batch_id != ''">
<p>Downloads: <a class="download" href="exportBatch">batch (CSV)</a> <a class="download" href="exportBarcodes">barcodes (CSV)</a>
	<a class="download" href="exportBatchesActivityHistory">activity history (CSV)</a></p>
<h2>Positions</h2>
<table id="positions"></table><div id="pbatchesReport"></div>
<h2>Shipping history</h2>
<table id="history"></table><div id="pbatchesReportHistory"></div>
<h2>Activity history</h2>
<table id="activity"></table><div id="pactivity"></div>
<script>
var batch = '<s:property value="batch_id" escapeJavaScript="true"/>', file = '<s:property value="name" escapeJavaScript="true"/>';
$('a.download').attr('href', function (i, href) { return href + '?' + $.param({batch_id: batch, name: file}); });
reports.grid('#positions', 'batchesReport?style=0&batch_id=' + encodeURIComponent(batch), 'pbatchesReport');
reports.grid('#history', 'batchesReport?style=1&batch_id=' + encodeURIComponent(batch), 'pbatchesReportHistory');
reports.cells('#activity', 'batchesActivityHistory', [['ID', 'content_id'], ['Location'], ['Removed from'], ['Row'], ['Column'],
	['Barcode', 'value'], ['Shipping documents', 'documents'], ['Description', 'description'], ['Shipping date', 'cdate'],
	['Shipping', 'removal'], ['Comment', 'name'], ['Technician', 'technician'], ['Date', 'actiondate'], ['Shipped']],
	'content_id', {batch_id: batch}, '#pactivity');
</script>
</s:if>
</body>
</html>
