<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Batches and samples in boxes</title><%@ include file="head.jsp" %>
<script src="${pageContext.request.contextPath}/js/batches.js"></script></head>
<body>
<h1>Batches, samples in boxes, rack imports and shipments</h1>
<p>Answers appear below. Other fields: one <code>name=value</code> a line, e.g. <code>value_add_101=abc</code> (a column of the
sample type), <code>barc_0_1=XYZ</code> (barcode at row 0, column 1), <code>locat_add_1=x_0_2</code> (a position),
<code>value_add_&lt;sample&gt;=&lt;vial or count&gt;</code> (samples picked).</p>
<iframe name="answer" style="width:100%;height:8em"></iframe>

<h2>Batches</h2>
<form action="addBatch" method="post" target="answer"><b>Add a batch</b>
	Box <input name="box_id"/> Sample type <input name="type_id"/> Batch <input name="batch_id"/> Parent batch <input name="parent_id"/>
	Project <input name="cellline"/> Catalog number <input name="catalognumber"/> QC <input type="checkbox" name="qcrequired" value="1"/>
	Vials <input name="vials"/> From position <input name="location" value="x_0_0"/>
	Barcodes <select name="setBarcodes"><option value="0">none</option><option value="1">from prefix</option></select> Prefix <input name="prefix"/>
	Image <input name="image_id"/><br/><textarea class="raw" rows="2" cols="60"></textarea> <input type="submit" value="Add batch"/></form>
<form action="addSubject" method="post" target="answer"><b>Add a subject (batch arriving by shipment)</b>
	Sample type <input name="type_id"/> Batch <input name="batch_id"/> Parent batch <input name="parent_id"/> Project <input name="cellline"/>
	Catalog number <input name="catalognumber"/> QC <input type="checkbox" name="qcrequired" value="1"/> Vials <input name="vials"/>
	Barcodes <select name="setBarcodes"><option value="0">none</option><option value="1">from prefix</option></select> Prefix <input name="prefix"/>
	Image <input name="image_id"/> Shipment <input name="shippingdescription"/> Date <input name="shippingdate"/> Reason <input name="shippinreason"/>
	<br/><textarea class="raw" rows="2" cols="60"></textarea> <input type="submit" value="Add subject"/></form>
<form action="findBatch" method="post" target="answer">Batch <input name="batch_id"/> <input type="submit" value="Find batch"/>
	<input type="submit" value="Its sample type" formaction="findBatchType"/></form>
<form action="editParentBatch" method="post" target="answer">Batch id <input name="batch_id"/> Parent batch <input name="parent_id"/>
	<input type="submit" value="Edit parent batch"/></form>
<form action="resetBatch" method="post" target="answer">Batch id <input name="batch_id"/> Name <input name="batchname"/> Parent batch <input name="parent_id"/>
	Project <input name="cellline"/> Catalog number <input name="catalognumber"/> QC <input type="checkbox" name="qcrequired" value="1"/>
	<input type="submit" value="Reset batch"/></form>
<form action="getReason" method="post" target="answer">Reason id <input name="reason_id"/> <input type="submit" value="Reason"/></form>
<form action="findReason" method="post" target="answer">Shipment <input name="name"/> <input type="submit" value="Reason of shipment"/></form>
<form action="batchSamples" method="post" target="answer">Batch <input name="batch_id"/> <textarea class="raw" rows="2" cols="40"></textarea>
	<input type="submit" value="Put samples into batch"/></form>

<h2>Samples in boxes</h2>
<form action="newSamples" method="post" target="answer"><b>New samples</b> Box <input name="box_id"/> Sample type <input name="type_id"/>
	Project <input name="cellline"/> Vials <input name="vials"/> From position <input name="location" value="x_0_0"/>
	Barcodes <select name="setBarcodes"><option value="0">none</option><option value="1">from prefix</option></select> Prefix <input name="prefix"/>
	Image <input name="image_id"/> <textarea class="raw" rows="2" cols="40"></textarea> <input type="submit" value="New samples"/></form>
<form action="addFreeze" method="post" target="answer"><b>Freeze</b> Cell <input name="cell_id"/> Procedure <input name="procedure" value="3"/>
	Box <input name="box_id"/> Sample type <input name="type_id"/> Project <input name="cellline"/> Vials <input name="vials"/>
	From position <input name="location" value="x_0_0"/> Barcodes <select name="setBarcodes"><option value="0">none</option><option value="1">from prefix</option></select>
	Prefix <input name="prefix"/> Image <input name="image_id"/> Alert <input name="alert_id"/> Flasks used <input name="used" value="0"/>
	<textarea class="raw" rows="2" cols="40"></textarea> <input type="submit" value="Freeze"/></form>
<form action="addSample" method="post" target="answer"><b>Add samples of a batch</b> Box <input name="box_id"/> Batch <input name="batch_id"/>
	Sample type <input name="type_id"/> Vials <input name="vials"/> From position <input name="location" value="x_0_0"/>
	Barcodes <select name="setBarcodes"><option value="0">none</option><option value="1">from prefix</option></select> Prefix <input name="prefix"/>
	Image <input name="image_id"/> <textarea class="raw" rows="2" cols="40"></textarea> <input type="submit" value="Add sample"/></form>
<form action="addNewSamples" method="post" target="answer"><b>New samples at picked positions</b> Box <input name="box_id"/>
	Sample type <input name="type_id"/> Project <input name="cellline"/>
	Barcodes <select name="setBarcodes"><option value="0">none</option><option value="1">from prefix</option></select> Prefix <input name="prefix"/>
	Image <input name="image_id"/> <textarea class="raw" rows="2" cols="40"></textarea> <input type="submit" value="Add new samples"/></form>
<form action="addSamples" method="post" target="answer"><b>Batch samples at picked positions</b> Box <input name="box_id"/>
	Batch <input name="batch_id"/> Barcodes <select name="setBarcodes"><option value="0">none</option><option value="1">from prefix</option></select>
	Prefix <input name="prefix"/> Image <input name="image_id"/> <textarea class="raw" rows="2" cols="40"></textarea>
	<input type="submit" value="Add samples"/></form>
<form action="updatePositions" method="post" target="answer"><b>Update positions from barcodes</b> Box <input name="box_id"/>
	<textarea class="raw" rows="2" cols="40"></textarea> <input type="submit" value="Update positions"/></form>
<form action="newArrival" method="post" target="answer"><b>New arrival</b> Shipment <input name="shipment_id"/> Vials <input name="vials"/>
	Box <input name="box_id"/> From position <input name="location" value="x_0_0"/> <input type="submit" value="Arrived"/></form>
<form action="resetVials" method="post" target="answer"><b>Reset the values of a batch's samples</b> Batch id <input name="batch_id"/>
	<textarea class="raw" rows="2" cols="40"></textarea> <input type="submit" value="Reset vials"/></form>
<form action="removeSample" method="post" target="answer"><b>Remove samples</b> Shipment <input name="shippingdescription"/>
	Reason <input name="shippinreason"/> <textarea class="raw" rows="2" cols="40"></textarea> <input type="submit" value="Remove"/></form>
<form action="selectSamples" method="post" target="answer"><b>Selection</b> <textarea class="raw" rows="2" cols="40"></textarea>
	<input type="submit" value="Select"/> <input type="submit" value="Show" formaction="showSelected"/>
	<input type="submit" value="Cancel" formaction="cancelSelected"/></form>
<form action="pasteSamples" method="post" target="answer">Box <input name="box_id"/> From position <input name="location" value="x_0_0"/>
	Vials <input name="vials"/> <input type="submit" value="Paste selection"/></form>

<h2>Rack and box imports</h2>
<form action="import2Dbarcodes" method="post" enctype="multipart/form-data" target="answer">Scanned rack (csv, txt, xls)
	<input type="file" name="importbarcodes"/> <input type="submit" value="Read barcodes"/></form>
<form action="importSamples" method="post" enctype="multipart/form-data" target="answer">Samples file (csv) <input type="file" name="importbarcodes"/>
	Box <input name="box_id"/> Sample type <input name="type_id"/> Header line <select name="file_header"><option value="1">yes</option><option value="0">no</option></select>
	<input type="submit" value="Import samples"/> <input type="submit" value="Check into grid" formaction="importSamplesGrid"/></form>
<form id="gridValues" action="importSamplesValues" method="post" target="answer">The import grid's rows; Box <input name="box_id"/> Sample type <input name="type_id"/>
	Header line <select name="file_header"><option value="0">no</option><option value="1">yes</option></select>
	More grid cells (<code>c_g_&lt;column&gt;_&lt;line&gt;=value</code>; columns 0-3 row, column, barcode, project, then column ids)
	<textarea class="raw" rows="3" cols="40"></textarea> <input type="submit" value="Import grid"/>
	<input type="submit" value="Grid as table" formaction="convertSamplesToTable"/></form>
<form action="exportSpreadsheetCSV" method="get">Box <input name="box_id"/> Sample type <input name="type_id"/>
	Header <input name="file_header" value="1"/> Name <input name="name" value="Box"/> <input type="submit" value="Box as spreadsheet"/>
	<input type="submit" value="Plate list" formaction="exportPlateCSV"/> <input type="submit" value="Plate map" formaction="exportPlate"/></form>
<form action="exportSamples" method="get">Container <input name="structure_id"/> Sample type <input name="type_id"/>
	Header <input name="file_header" value="1"/> Name <input name="name" value="Samples"/> <input type="submit" value="Samples below a container"/></form>

<h2>Shipments</h2>
<form action="makeShipment" method="post" target="answer"><b>Ship vials of batches</b> Shipment <input name="shippingdescription"/>
	Date <input name="shippingdate"/> <select name="shippintype"><option value="2">Shipping</option><option value="1">In-House</option></select>
	Reason <input name="shippinreason"/> <textarea class="raw" rows="2" cols="40"></textarea> <input type="submit" value="Make shipment"/>
	<input type="submit" value="Ship these vials" formaction="addShipment"/></form>
<form action="exportShipment" method="get">Shipment <input name="shipment_id"/> <input type="submit" value="Download shipment"/></form>

<h2>Grids</h2>
Box <input id="gridBox"/> Sample type <input id="gridType"/> Shipment <input id="gridShipment"/> <button id="showGrids">Show</button>
<h3>Vials of the box</h3><table id="vials"></table><div id="pmanageVials_table"></div>
<h3>Import grid</h3><table id="importGrid"></table><div id="pbatchTable"></div>
<h3>Samples of the shipment</h3><table id="shipmentGrid"></table>
</body>
</html>
