<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Chemical assays</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/chemicals.js"></script></head>
<body>
<h1>Chemical assays: <s:property value="siteName"/></h1>
<p id="answer"></p>

<h2>Experiments</h2>
<table id="experiments"></table><div id="pagerExperiments"></div>
<p>Current experiment: <span id="current"></span>
	<button onclick="chemPost('setChemicalExperiment', {id: chemSelected('#experiments'), rows: 20, page: 1}, chemChanged)">Choose the selected experiment</button></p>
<h3>Users of the current experiment</h3>
<table id="users"></table><div id="pagerUsers"></div>
<form onsubmit="chemPost('grantChemicalExperimentUsers', $(this).serialize(), function () { chemReload('#users'); chemGrantable(); }); return false">
	<label>Grant to users <select name="users" id="grantable" multiple></select></label> <input type="submit" value="Grant"/>
	<button type="button" onclick="chemPost('revokeChemicalExperimentUser', {id: chemSelected('#users')}, function () { chemReload('#users'); chemGrantable(); })">Revoke the selected user</button>
</form>

<h2>Chemical library</h2>
<form onsubmit="chemPost('addChemicals', $(this).serialize(), function () { chemReload('#chemicals'); }); return false">
	<label>Add chemicals <input name="id" size="4"/></label> <input type="submit" value="Add"/>
</form>
<table id="chemicals"></table><div id="pagerChemicals"></div>
<h3>Samples of the selected chemical</h3>
<form onsubmit="chemPost('addChemicalSamples', {group_id: chemSelected('#chemicals'), id: this.id.value}, function () { chemReload('#samples'); }); return false">
	<label>Add samples <input name="id" size="4"/></label> <input type="submit" value="Add"/>
	<label><input type="checkbox" id="byExperiment" onchange="chemReload('#samples', 'chemicalSamples?group_id=' + chemSelected('#chemicals') + (this.checked ? '&byExperiment=1' : ''))"/> count the current experiment's measurements only</label>
</form>
<table id="samples"></table><div id="pagerSamples"></div>

<h2>Measurements of the selected sample</h2>
<form id="uploadForm" enctype="multipart/form-data" onsubmit="return chemUpload(this)">
	<input type="hidden" name="id"/><input type="hidden" name="experiment"/>
	<label>Tab-separated file (response, concentration) <input type="file" name="upload"/></label>
	<label>Name <input name="name"/></label> <label>Comment <input name="comment"/></label> <input type="submit" value="Upload"/>
</form>
<table id="measurements"></table><div id="pagerMeasurements"></div>

<h2>Measurements of the current experiment</h2>
<table id="experimentMeasurements"></table><div id="pagerExperimentMeasurements"></div>
<p><button onclick="chemPost('selectChemicalMeasurement', {id: chemSelected('#experimentMeasurements')}, function () { chemReload('#selectedMeasurements'); })">Select</button>
	<button onclick="chemPoints(chemSelected('#experimentMeasurements'))">Raw points</button>
	<button onclick="chemPlot('splineCurve?id=' + chemSelected('#experimentMeasurements'))">Spline plot</button>
	<button onclick="chemPlot('chemicalCurves?id=' + $('#experimentMeasurements').jqGrid('getGridParam', 'selarrrow').join(','))">Fit and plot the chosen</button>
	<button onclick="chemPlot('experimentCurves')">Fit and plot all</button></p>
<h3>Selected measurements</h3>
<table id="selectedMeasurements"></table><div id="pagerSelectedMeasurements"></div>
<p><button onclick="chemPlot('selectedCurves')">Fit and plot the selected</button></p>
<pre id="points"></pre>
<img id="plot" alt="plot"/>

<script>
chemGrid('#experiments', '#pagerExperiments', 'chemicalExperiments', ['chemicalexperiment_id', 'name', 'description', 'current', 'screenname', 'actiondate'], {
	editurl: 'editChemicalExperiment', sortname: 'name',
	colModel: [{name: 'chemicalexperiment_id', key: true}, {name: 'name', editable: true}, {name: 'description', editable: true},
		{name: 'current', sortable: false}, {name: 'screenname'}, {name: 'actiondate'}]
}, {edit: true, add: true, del: true}, chemChanged);
chemGrid('#users', '#pagerUsers', 'chemicalExperimentUsers', ['chemicalexperimentuser_id', 'name', 'email', 'phone', 'screenname', 'actiondate']);
chemGrid('#chemicals', '#pagerChemicals', 'allChemicals', ['chemical_id', 'item', 'item_id', 'total'], {
	sortname: 'item_id', onSelectRow: function (id) { chemReload('#samples', 'chemicalSamples?group_id=' + id + ($('#byExperiment').prop('checked') ? '&byExperiment=1' : '')); }
});
chemGrid('#samples', '#pagerSamples', 'chemicalSamples', ['chemicalsample_id', 'item', 'item_id', 'chemical_id', 'total'], {
	datatype: 'local', sortname: 'item_id', onSelectRow: function (id) { $('#uploadForm [name=id]').val(id); chemReload('#measurements', 'chemicalMeasurements?group_id=' + id); }
});
chemGrid('#measurements', '#pagerMeasurements', 'chemicalMeasurements', ['measurement_id', 'experiment_id', 'name', 'comment', 'total', 'screenname', 'actiondate'], {datatype: 'local'});
var measurementColumns = ['measurement_id', 'experiment_id', 'item', 'name', 'comment', 'total', 'screenname', 'actiondate'];
chemGrid('#experimentMeasurements', '#pagerExperimentMeasurements', 'experimentMeasurements', measurementColumns, {multiselect: true});
chemGrid('#selectedMeasurements', '#pagerSelectedMeasurements', 'selectedMeasurements', measurementColumns);
chemCurrent();
</script>
</body>
</html>
