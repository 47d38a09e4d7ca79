<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Freezers</title><%@ include file="head.jsp" %>
<script src="${pageContext.request.contextPath}/js/types.js"></script></head>
<body>
<h1>Freezers: <s:property value="siteName"/></h1>
<p><a href="manageType">Sample types</a> | <a href="calendar">Calendar</a></p>
<p>Answers of the forms below: <iframe name="out" style="width:100%;height:12em"></iframe></p>

<h2>Container types and styles</h2>
<form action="typeList" target="out"><button>Types, styles and assays</button> <button formaction="styleList">Styles of top types</button> <button formaction="boxcolors">Box colours</button></form>
<form action="typeAdd" target="out">Add type <input name="name"/> under type <input name="type_parent" value="0" size="4"/> holds vials <select name="holder"><option value="0">No</option><option value="1">Yes</option></select> <button>Add</button></form>
<form action="typeEdit" target="out">Type <input name="type_id" size="4"/> name <input name="name"/> <button>Rename</button> <button formaction="plateSwitch">Switch holder</button> <button formaction="typeState">Switch active</button>
	<button formaction="styleListNode">Styles of child types</button> <button formaction="styleListNodeParent">Styles with their types</button></form>
<form action="typeParentEdit" target="out">Type <input name="type_id" size="4"/> parent type <input name="type_parent" size="4"/> <button>Set parent</button></form>
<form action="styleAdd" target="out">Add style to type <input name="type_id" size="4"/> name <input name="name"/> rows <input name="maxrow" size="3"/> columns <input name="maxcol" size="3"/> <button>Add</button></form>
<form action="styleEdit" target="out">Style <input name="style_id" size="4"/> name <input name="name"/> <button>Rename</button> <button formaction="styleSwitch">Switch active</button></form>
<form action="styleMax" target="out">Style <input name="style_id" size="4"/> <select name="name"><option>maxrow</option><option>maxcol</option></select> <input name="id" size="3"/> <button>Save</button></form>

<h2>Freezer set-up</h2>
<form action="quickSetup" target="out" method="post" onsubmit="return typesInitialize(this)">Quick set-up, top level first (the number is how many of a level its parent holds):
	<s:iterator begin="1" end="3" var="level">
	<br>level <s:property value="#level"/>: name <input data-name="container_name_<s:property value="#level"/>"/> number <input data-name="container_number_<s:property value="#level"/>" size="3"/> first postfix <input data-name="container_postfix_<s:property value="#level"/>" size="3"/>
	</s:iterator>
	<br>last level rows <input name="container_style_x" size="3"/> columns <input name="container_style_y" size="3"/> <button>Build</button></form>
<form action="initializeContainer" target="out" method="post" onsubmit="return typesInitialize(this)">Fill container <input name="structure_id" size="4"/> at (row_col) <input data-name="locat_add_1" size="4"/> <input data-name="locat_add_2" size="4"/>
	<s:iterator begin="0" end="1" var="level">
	<br>level <s:property value="#level"/>: name <input data-name="name_<s:property value="#level"/>_{parent}"/> first postfix <input data-name="postfix_<s:property value="#level"/>_{parent}" size="3"/>
	style (type_style) <input data-name="style_<s:property value="#level"/>_{parent}" size="6"/>
	</s:iterator>
	<br><button>Build</button></form>

<h2>Box maps and free space</h2>
<form action="capacity" target="out">Container <input name="container_id" size="4"/> <button>Box maps</button> <button formaction="containerPath">Path</button> <button formaction="containerPathCount">Path and samples</button></form>
<form action="capacity" target="out">Box <input name="box_id" size="4"/> <button>Box map</button></form>
<form action="capacityTree" target="out">Container <input name="structure_id" size="4"/> vials <input name="vials" size="3"/> <button>Box maps below</button> <button formaction="consecutiveReport">Containers with free runs</button></form>
<form action="consecutiveVials" target="out">Container <input name="container_id" size="4"/> vials <input name="vials" size="3"/> <button>First free run</button> <button formaction="consecutiveMap">Its positions</button></form>
<form action="consecutiveMapFrom" target="out">Box <input name="box_id" size="4"/> from (x_row_col) <input name="location" size="6"/> vials <input name="vials" size="3"/> <button>Positions</button> <button formaction="consecutiveMapFromTest">Positions (test)</button></form>
<form action="lastSample" target="out">Sample <input name="container_id" size="4"/> count <input name="vials" size="3"/> <button>Last sample</button></form>
<form action="samplePositionSettings" target="out">Fill boxes <select name="setting_id"><option value="0">row by row</option><option value="1">column by column</option></select> <button>Save</button></form>

<h2>Recently visited</h2>
<form action="selectVisitedBox" target="out"><input type="hidden" name="sidx" value="actiondate"/><input type="hidden" name="sord" value="desc"/><button>Last boxes</button></form>
<table id="visitedBoxes"></table>
<script>typesRowsGrid('#visitedBoxes', 'lastVisitedBox', ['uservisited_id', 'structure_id', 'root', 'path', 'actiondate'], 'actiondate');</script>
<table id="visitedVials"></table>
<script>typesRowsGrid('#visitedVials', 'lastVisitedVial', ['content_id', 'root', 'path', 'row', 'col', 'documents', 'barcode', 'cellline', 'catalognumber', 'batch', 'pbatch', 'content', 'technician', 'actiondate', 'shipped'], 'actiondate');</script>
</body>
</html>
