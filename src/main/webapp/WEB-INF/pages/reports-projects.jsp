<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>R&amp;D projects</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/reports.js"></script></head>
<body>
<h1>R&amp;D projects</h1>

<h2>Projects</h2>
<form id="projectForm" onsubmit="reports.pairs(this, ['value_add_']); reports.post(this, 'addProject', '#added', projects); return false;">
	Project type id <input name="structure_id"/> Values (column id=value,...) <input class="pairs" size="40"/>
	<button>Add project</button> <span id="added"></span>
</form>
<form onsubmit="reports.post(this, 'archiveProject', '#archived', projects); return false;">
	Project id <input name="structure_id"/> <button>Archive</button> <span id="archived"></span>
</form>
<table id="projects"></table><div id="pprojects"></div>
<h3>Archived</h3>
<table id="archive"></table><div id="parchive"></div>

<h2>Project users</h2>
<form id="usersForm" onsubmit="return false;">
	Project id <input name="structure_id"/> Level id <input name="level"/> User ids (comma-separated) <input class="pairs"/>
	<button type="button" onclick="reports.pairs(this.form, ['jqg_manageUsers_']); reports.post(this.form, 'projectUserLevel', '#users', projects);">Grant</button>
	<button type="button" onclick="reports.pairs(this.form, ['jqg_manageUsers_']); reports.post(this.form, 'disconnectUserLevel', '#users', projects);">Revoke</button>
	<span id="users"></span>
</form>

<h2>Experiments, samples and measurements</h2>
<form onsubmit="reports.pairs(this, ['value_add_']); reports.post(this, 'addRND', '#rnd'); return false;">
	Add a <select name="type_id"><option value="36">experiment to project</option><option value="37">sample to experiment</option>
		<option value="38">measurement to sample</option></select> id <input name="root_id"/>
	of type id <input name="structure_id"/> Values (column id=value,...) <input class="pairs" size="40"/>
	<button>Add</button> <span id="rnd"></span>
</form>
<form onsubmit="entries($(this).find('select').val(), $(this).find('[name=structure_id]').val()); return false;">
	List the <select><option value="rndExperiments">experiments of project</option><option value="allSamples">samples of experiment</option>
		<option value="allMeasurements">measurements of sample</option></select> id <input name="structure_id"/> <button>List</button>
</form>
<table id="entries"></table>
<form action="addRNDMeasurements" method="post" enctype="multipart/form-data" target="uploaded">
	Upload measurements (tab-separated y, x) <input type="file" name="upload"/> to sample id <input name="root_id"/>
	as a row of type id <input name="structure_id"/> logged as <input name="type_id" value="38" size="3"/>
	<button>Upload</button>
</form>
<iframe name="uploaded" height="40" width="600"></iframe>

<h2>Notes</h2>
<form onsubmit="reports.post(this, 'noteAddRND', '#note'); return false;">
	On id <input name="note.parent_id"/> of note type id (0 = message) <input name="note.ptype" value="0"/>
	Name <input name="note.name"/> Comment <input name="note.comment" size="40"/> <input type="hidden" name="credentials" value="0"/>
	<button>Add note</button> <span id="note"></span>
</form>
<form onsubmit="reports.cells('#noteTypes', 'noteTypeRND', [['Note type', 'notetype_id'], ['Name', 'name'], ['Notes', 'notes']], 'name', {row_id: $(this).find('[name=row_id]').val(), type_id: $(this).find('[name=type_id]').val()}); return false;">
	Note types of type id <input name="type_id"/> with counts on id <input name="row_id"/> <button>List</button>
</form>
<table id="noteTypes"></table>
<form onsubmit="reports.table('#notes', 'noteListRND', $(this).serialize()); return false;">
	Notes on id <input name="row_id"/> of note type id <input name="type_id" value="0"/> <button>List</button>
</form>
<div id="notes"></div>

<script>
function projects() {
	var cols = [['Project', 'row_id'], ['Type id'], ['Type'], ['Experiments'], ['Users'], ['By'], ['Date'], ['Values', 'value']];
	reports.cells('#projects', 'allProjects', cols, 'value', {}, '#pprojects');
	reports.cells('#archive', 'allProjectsArchive', cols.slice(0, 7).concat([['Archived by'], ['Archived'], ['Values']]), 'value', {}, '#parchive');
}
function entries(url, id) {
	reports.cells('#entries', url, [['Id', 'row_id'], ['Type id'], ['Type'], ['Count'], ['By'], ['Date'], ['Values']], 'row_id', {structure_id: id});
}
projects();
</script>
</body>
</html>
