<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Containers</title><%@ include file="head.jsp" %>
<script src="${pageContext.request.contextPath}/js/tree.js"></script></head>
<body>
<h1>Containers: <s:property value="siteName"/></h1>
<input type="hidden" id="site" value="<s:property value="researchId"/>"/>

<h2>Tree</h2>
<p>Freezers: <span id="freezers"></span></p>
<p><button id="lastVisited">Last visited</button> Selected: <span id="path"></span></p>
<div id="tree"></div>

<h2>Search</h2>
<form class="job" action="searchNode" data-show="search">Name <input name="title"/> <button>Search locations</button></form>
<form class="job" action="checkNodeValue" data-show="answer">Name <input name="title"/> <button>Check name</button></form>

<h2>Edit locations</h2>
<form class="job" action="createNode" data-show="edit">
	Parent id (0 = top) <input name="id" class="node" value="0"/> Style id <input name="style"/> Name <input name="title"/>
	Row <input name="position"/><br/>
	or several places (row_col) <input name="locat_add_1"/> <input name="locat_add_2"/> <input name="locat_add_3"/>
	<input name="locat_add_4"/> numbered from <input name="postfix"/>
	<button>Create</button></form>
<form class="job" action="renameNode" data-show="edit">Id <input name="id" class="node"/> New name <input name="title"/> <button>Rename</button></form>
<form class="job" action="moveContainer" data-show="edit">Move id <input name="id" class="node"/> under id <input name="ref"/>
	children in order (ids joined by _) <input name="sort"/> <button>Move</button>
	<button formaction="moveNode">Move, renumbering rows</button></form>
<form class="job" action="removeContainer" data-show="edit">Id <input name="id" class="node"/> <button>Suppress</button>
	<button formaction="removeNode">Suppress, renumbering rows</button></form>

<h2>Configuration</h2>
<form class="job" action="config" data-show="config">Container id <input name="structure_id" class="node"/> <button>Show</button></form>
<ul id="config"></ul>

<h2>Box or plate</h2>
<form class="job" action="vials" data-show="box">Box id <input name="id" class="node"/> <button>Open</button>
	<button formaction="containerValues">Size only</button> <button formaction="validatePlateLocation" data-show="access">Check access</button></form>
<form class="job" action="plate" data-show="box">Sample id <input name="id"/> <button>Plate of the sample</button></form>
<form class="job" action="setVisited" data-show="visited">Vial id <input name="structure_id"/> <button>Go to the vial</button></form>
<form class="job" action="setVisitedSample" data-show="visited">Sample id <input name="structure_id"/> <button>Go to the sample</button></form>
<p id="boxInfo"></p>
<table id="box" border="1"></table>

<h2>Sample and batch</h2>
<form class="job" action="sampleContent" data-show="content">Sample id <input name="id" class="sample"/> <button>Sample</button>
	<button formaction="editSampleContent">Sample to edit (access checked)</button> <button formaction="sampleValues">Values</button>
	<button formaction="structureContent">All values</button> <button formaction="sampleBatch">Batch of the sample</button>
	<button formaction="sampleBatchShipping">Shipment of the sample</button></form>
<form class="job" action="sampleInfo" data-show="content">Vial id <input name="id" class="vial"/> <button>Sample in the vial</button>
	<button formaction="sampleHover">Short</button></form>
<form class="job" action="batchContent" data-show="content">Batch id <input name="id"/> <button>Batch</button>
	<button formaction="validateBatchLocation" data-show="access">Check access</button></form>
<table id="content" border="1"></table>

<h2>Answer</h2>
<pre id="answer"></pre>
</body>
</html>
