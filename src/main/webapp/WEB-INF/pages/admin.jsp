<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Administration</title><%@ include file="head.jsp" %>
<script src="${pageContext.request.contextPath}/js/admin.js"></script></head>
<body>
<h1>Administration: <s:property value="siteName"/></h1>
<%@ include file="admin-menu.jsp" %>

<s:if test="menuPage == 11">
<h2>My sites</h2>
<p>Preset site:</p><table data-list="currentSite"></table>
<p>Current category:</p><table data-list="currentCategory"></table>
<h3>My sites</h3><table data-list="sites"></table>
<h3>My other sites</h3><table data-list="openProject"></table>
<form class="admin" action="selectSite"><h3>Work in a site</h3>
	<select name="division_id" data-url="sites"></select> <button type="submit">Select</button> <pre class="answer"></pre></form>
<form class="admin" action="setDivision"><h3>Make a site my preset site</h3>
	<select name="id" data-url="sites"></select> <button type="submit">Set</button> <pre class="answer"></pre></form>
<table id="siteParameters" title="My open sites"></table>
<script>adminGrid('#siteParameters', 'siteParameters', ['division_id:Id', 'name:Name', 'description:Description', 'accounts:Accounts']);</script>
<table id="navigationDivisions" title="My sites and roles"></table>
<script>adminGrid('#navigationDivisions', 'navigationDivisions', ['division_id:Id', ':Name', 'description:Description', ':Category', 'screenname:Granted by', 'actiondate:Date']);</script>
</s:if>

<s:if test="menuPage == 1">
<h2>Users</h2>
<p>A user may be added (1 yes, 0 no; at most five active users):</p><table data-list="allowedUsers"></table>
<p>My account:</p><table data-list="personalInformation"></table>
<table id="users"></table><div id="pagerUsers"></div>
<script>labGrid('#users', 'importUsers');</script>
<form class="admin" action="editUserProject"><h3>Add, edit or suppress a user with his site and category</h3>
	<select name="oper"><option value="add">Add</option><option value="edit">Edit</option><option value="del">Suppress</option></select>
	<label>User id (edit, suppress) <input name="id"/></label> <label>Login <input name="name"/></label>
	<label>Screen name <input name="screenname"/></label> <label>Email <input name="email"/></label>
	<label>Phone <input name="phone"/></label> <label>Location <input name="location"/></label>
	<label>Password <input type="password" name="password1"/></label>
	<label>Site <select name="division" data-url="divisions" data-key="division_id"></select></label>
	<label>Category <select name="category" data-url="categories" data-key="category_id"></select></label>
	<button type="submit">Save</button> <pre class="answer"></pre></form>
<form class="admin" action="editPassword"><h3>Change a password</h3>
	<label>User id <input name="id"/></label> <label>Password <input type="password" name="password1"/></label>
	<button type="submit">Change</button> <pre class="answer"></pre></form>
<form class="admin" action="findUser"><h3>Is a login taken? (0 free, else the id of the user who has it)</h3>
	<label>Login <input name="name"/></label> <label>Edited user id <input name="structure_id" value="0"/></label>
	<button type="submit">Check</button> <pre class="answer"></pre></form>
<form class="admin" action="userHistory"><h3>When a user was suppressed</h3>
	<label>User id <input name="account_id"/></label> <button type="submit">Show</button> <pre class="answer"></pre></form>
<form class="admin" action="logged"><h3>Logins (all users when no id is given)</h3>
	<label>User id <input name="account_id"/></label> <button type="submit">Show</button> <pre class="answer"></pre></form>
<form class="admin" action="availableProjects"><h3>Sites of a user besides his preset site</h3>
	<label>User id <input name="id"/></label> <button type="submit">Show</button> <pre class="answer"></pre></form>
<table id="manageUsers" title="All users"></table>
<script>adminGrid('#manageUsers', 'manageUsers', ['user_id:Id', 'name:Login', 'screenname:Screen name', 'email:Email', 'phone:Phone',
	'location:Location', 'total:Sites', 'division:Preset site', 'added:Added by', 'actiondate:Date', 'active:Active']);</script>
<table id="manageProject" title="Users with their preset site and category"></table>
<script>adminGrid('#manageProject', 'manageProject', ['user_id:Id', 'name:Login', 'screenname:Screen name', 'email:Email', 'phone:Phone',
	'location:Location', 'division:Preset site', 'category:Category', 'sites:Sites', 'added:Added by', 'actiondate:Date', 'active:Active']);</script>
<table id="userParameters" title="Active users"></table>
<script>adminGrid('#userParameters', 'userParameters', ['user_id:Id', 'screenname:Screen name', 'email:Email', 'phone:Phone', 'location:Location']);</script>
</s:if>

<s:if test="menuPage == 2">
<h2>Sites</h2>
<table id="manageProjects" title="Sites"></table>
<script>adminGrid('#manageProjects', 'manageProjects', ['division_id:Id', 'name:Name', 'description:Description', 'total:Users',
	'screenname:Added by', 'actiondate:Date', 'active:Active']);</script>
<form class="admin" action="editProject"><h3>Add, edit or suppress a site</h3>
	<select name="oper"><option value="add">Add</option><option value="edit">Edit</option><option value="del">Suppress</option></select>
	<label>Site id (edit, suppress) <input name="id"/></label> <label>Name <input name="name"/></label>
	<label>Description <input name="description"/></label> <button type="submit">Save</button> <pre class="answer"></pre></form>
<form class="admin" action="findSite"><h3>Is a site name taken? (0 free, else the id of the site that has it)</h3>
	<label>Name <input name="name"/></label> <label>Edited site id <input name="structure_id" value="0"/></label>
	<button type="submit">Check</button> <pre class="answer"></pre></form>
<form class="admin" action="siteHistory"><h3>When a site was suppressed</h3>
	<label>Site id <input name="division_id"/></label> <button type="submit">Show</button> <pre class="answer"></pre></form>
<h3>Open sites</h3><table data-list="divisions"></table>
<form method="get" action="admin"><h3>Sites of a user</h3><input type="hidden" name="menuPage" value="2"/>
	<select name="account_id" data-url="userParameters" data-value="<s:property value="account_id"/>"></select> <button type="submit">Show</button></form>
<s:if test="account_id != null">
<table id="listProjects" title="All sites, with the user's category"></table>
<script>adminGrid('#listProjects', 'listProjects?id=<s:property value="account_id"/>', ['division_id:Id', 'name:Name', 'description:Description',
	'active:Active', 'category:Category', 'screenname:Granted by', 'actiondate:Date']);</script>
<table id="listDivisions" title="The user's sites"></table>
<script>adminGrid('#listDivisions', 'listDivisions?account_id=<s:property value="account_id"/>', ['division_id:Id', ':Name', 'description:Description',
	':Category', 'total:Top levels', 'denied:Denied', 'vails:Vials', 'screenname:Granted by', 'actiondate:Date']);</script>
</s:if>
</s:if>

<s:if test="menuPage == 3">
<h2>Site members and roles</h2>
<form method="get" action="admin"><input type="hidden" name="menuPage" value="3"/>
	<label>Site <select name="division_id" data-url="divisions" data-key="division_id" data-value="<s:property value="division_id"/>"></select></label>
	<button type="submit">Show</button></form>
<h3>Categories</h3><table data-list="categories"></table>
<s:if test="division_id != null">
<table id="listUsers" title="Members"></table>
<script>adminGrid('#listUsers', 'listUsers?division_id=<s:property value="division_id"/>', ['user_id:Id', ':Login', ':Screen name', 'email:Email',
	'phone:Phone', 'location:Location', ':Category', 'vails:Vials', ':Granted by', ':Date']);</script>
<form class="admin" action="addDivisionUser"><h3>Add users to the site or disconnect them</h3>
	<select onchange="$('#manageUsers').jqGrid('setGridParam', {url: this.value}).trigger('reloadGrid');">
		<option value="manageDivisionUser?division_id=<s:property value="division_id"/>">Users not in the site</option>
		<option value="listDivisionUser?division_id=<s:property value="division_id"/>">Members</option></select>
	<input type="hidden" name="division_id" value="<s:property value="division_id"/>"/>
	<table id="manageUsers"></table>
	<script>adminGrid('#manageUsers', 'manageDivisionUser?division_id=<s:property value="division_id"/>',
		['user_id:Id', 'screenname:Screen name', 'email:Email', 'phone:Phone', 'location:Location', ':Category'], {multiselect: true});</script>
	<label>Category <select name="category_id" data-url="categories" data-key="category_id"></select></label>
	<button type="submit">Add the selected users</button>
	<button type="submit" formaction="disconnectDivisionUser">Disconnect the selected users</button> <pre class="answer"></pre></form>
<form class="admin" action="setCategoryDivision"><h3>Set a member's category and make the site his preset (0 removes him)</h3>
	<input type="hidden" name="division_id" value="<s:property value="division_id"/>"/> <label>User id <input name="id"/></label>
	<label>Category <select name="category" data-url="categories" data-key="category_id"><option value="0">Remove</option></select></label>
	<button type="submit">Set</button> <pre class="answer"></pre></form>
<form class="admin" action="setCategoryUser"><h3>Set a user's category in the site (0 removes him; answers his number of sites)</h3>
	<input type="hidden" name="id" value="<s:property value="division_id"/>"/> <label>User id <input name="account_id"/></label>
	<label>Category <select name="category" data-url="categories" data-key="category_id"><option value="0">Remove</option></select></label>
	<button type="submit">Set</button> <pre class="answer"></pre></form>
<form class="admin" action="division"><h3>Make the site a user's preset site</h3>
	<input type="hidden" name="id" value="<s:property value="division_id"/>"/> <label>User id <input name="row_id"/></label>
	<button type="submit">Set</button> <pre class="answer"></pre></form>
</s:if>
</s:if>

<s:if test="menuPage == 4">
<h2>Access to top-level locations</h2>
<form method="get" action="admin"><input type="hidden" name="menuPage" value="4"/>
	<label>User <select name="user_id" data-url="userParameters" data-value="<s:property value="user_id"/>"></select></label>
	<label>Site <select name="site_id" data-url="divisions" data-key="division_id" data-value="<s:property value="site_id"/>"></select></label>
	<button type="submit">Show</button></form>
<s:if test="user_id != null && site_id != null">
<form class="admin" action="denyLevelAccess"><h3>Top levels denied to the user (checked)</h3>
	<input type="hidden" name="user_id" value="<s:property value="user_id"/>"/><input type="hidden" name="site_id" value="<s:property value="site_id"/>"/>
	<span id="levels"></span> <button type="submit">Save</button> <pre class="answer"></pre></form>
<script>adminLevels('#levels', 'topLevels?user_id=<s:property value="user_id"/>&site_id=<s:property value="site_id"/>');</script>
</s:if>
<h3>Top levels open to me in this site</h3><table data-list="locationsId"></table>
<h3>Top levels of this site</h3><table data-list="checkFreezers"></table>
</s:if>

<s:if test="menuPage == 5">
<h2>Transfer ownership</h2>
<form class="admin" action="transferOwnership"><h3>Samples (the selected ones and those listed)</h3>
	<label>New owner <select name="user_id" data-url="activeUsers"></select></label>
	<label>Sample ids <input class="ids" data-prefix="value_add_"/></label> <button type="submit">Transfer</button> <pre class="answer"></pre></form>
<form class="admin" action="transferBatchOwnership"><h3>A batch and its samples</h3>
	<label>New owner <select name="user_id" data-url="activeUsers"></select></label> <label>Batch id <input name="batch_id"/></label>
	<button type="submit">Transfer</button> <pre class="answer"></pre></form>
<form class="admin" action="transferuUserOwnership"><h3>All batches and samples of a user in a site</h3>
	<label>Site <select name="site_id" data-url="divisions" data-key="division_id"></select></label>
	<label>Owner <select name="old_id" data-url="userParameters"></select></label>
	<label>New owner <select name="user_id" data-url="userParameters"></select></label>
	<button type="submit">Transfer</button> <pre class="answer"></pre></form>
<form class="admin" action="activeSiteUsers"><h3>Active users of a site</h3>
	<select name="site_id" data-url="divisions" data-key="division_id"></select> <button type="submit">Show</button> <pre class="answer"></pre></form>
</s:if>

<s:if test="menuPage == 6">
<h2>Barcode prefixes</h2>
<table id="prefixes"></table><div id="pagerPrefix"></div>
<script>labGrid('#prefixes', 'importPrefixes');</script>
</s:if>

<s:if test="menuPage == 7">
<h2>Cell-culture procedures</h2>
<table border="1"><tr><th>Id</th><th>Name</th><th>Description</th><th>Prefix</th><th>Active</th><th>Position</th><th></th></tr>
<s:iterator value="procedureTypes">
	<tr><td><s:property value="actiontype_id"/></td><td><s:property value="name"/></td><td><s:property value="description"/></td>
	<td><s:property value="prefix_id"/></td><td><s:property value="active"/></td><td><s:property value="position"/></td>
	<td><a href="admin?menuPage=7&amp;procedure=<s:property value="actiontype_id"/>">Parameters</a></td></tr>
</s:iterator></table>
<form class="admin" action="addProcedure"><h3>Add a procedure</h3>
	<label>Name <input name="name"/></label> <label>Description <input name="description"/></label>
	<label>Flask prefix <select name="prefix"><option value="0">None</option>
		<s:iterator value="prefixes"><option value="<s:property value="prefix_id"/>"><s:property value="prefix"/></option></s:iterator></select></label>
	<button type="submit">Add</button> <pre class="answer"></pre></form>
<form class="admin" action="setProcedure"><h3>Edit a procedure</h3>
	<label>Procedure <select name="id"><s:iterator value="procedureTypes"><option value="<s:property value="actiontype_id"/>"><s:property value="name"/></option></s:iterator></select></label>
	<label>Name <input name="name"/></label> <label>Description <input name="description"/></label>
	<label>Flask prefix <select name="prefix"><option value="0">None</option>
		<s:iterator value="prefixes"><option value="<s:property value="prefix_id"/>"><s:property value="prefix"/></option></s:iterator></select></label>
	<label>State <select name="active"><option>Active</option><option>Inactive</option></select></label>
	<button type="submit">Save</button> <pre class="answer"></pre></form>
<form class="admin" action="sortProcedure"><h3>Order of the procedures</h3>
	<label>Ids in order <input class="ids" data-name="sort"/></label> <button type="submit">Sort</button> <pre class="answer"></pre></form>
<s:if test="procedure != 0">
<h3>Parameters of procedure <s:property value="procedure"/></h3>
<table id="gridProcedure_<s:property value="procedure"/>"></table><div id="pagergridProcedure_<s:property value="procedure"/>"></div>
<script>labGrid('#gridProcedure_<s:property value="procedure"/>', 'importProcedure?id=<s:property value="procedure"/>');</script>
<form class="admin" action="sortProcedureName"><h3>Order of the parameters</h3>
	<label>Ids in order <input class="ids" data-name="sort"/></label> <button type="submit">Sort</button> <pre class="answer"></pre></form>
</s:if>
</s:if>

<s:if test="menuPage == 8">
<h2>Note types</h2>
<form class="admin" action="editNoteTypeRND"><h3>Add, rename or suppress a note type</h3>
	<select name="oper"><option value="add">Add</option><option value="edit">Rename</option><option value="del">Suppress</option></select>
	<label>Note type id (rename, suppress) <input name="id"/></label> <label>Name <input name="name"/></label>
	<label>Parent id (add) <input name="row_id"/></label> <button type="submit">Save</button> <pre class="answer"></pre></form>
</s:if>

<s:if test="menuPage == 9">
<h2>Notifications and alerts</h2>
<form class="admin" action="addNotification"><h3>Add a site alert</h3>
	<select name="alert_type"><option value="1">On a date</option><option value="2">On a count</option></select>
	<label>Name <input name="alert_name"/></label> <label>Note <textarea name="alert_note"></textarea></label>
	<label>Date <input type="date" name="alert_date"/></label> <label>Time <input type="time" name="alert_time"/></label>
	<label>Count <input name="alert_count" value="0"/></label> <label>Private <input type="checkbox" name="alert_private" value="1"/></label>
	<button type="submit">Add</button> <pre class="answer"></pre></form>
<form class="admin" action="editNotification"><h3>Edit an alert</h3>
	<label>Alert id <input name="alert_id"/></label>
	<select name="alert_type"><option value="1">On a date</option><option value="2">On a count</option></select>
	<label>Name <input name="alert_name"/></label> <label>Note <textarea name="alert_note"></textarea></label>
	<label>Date <input type="date" name="alert_date"/></label> <label>Time <input type="time" name="alert_time"/></label>
	<label>Count <input name="alert_count" value="0"/></label> <label>Private <input type="checkbox" name="alert_private" value="1"/></label>
	<button type="submit">Save</button> <pre class="answer"></pre></form>
<form class="admin" action="stopNotification"><h3>Stop an alert</h3>
	<label>Alert id <input name="alert_id"/></label> <button type="submit">Stop</button> <pre class="answer"></pre></form>
<form class="admin" action="boxNotification"><h3>Alert on a box</h3>
	<label>Box id <input name="box_id"/></label> <label>Name <input name="alert_name"/></label> <label>Note <textarea name="alert_note"></textarea></label>
	<label>Date <input type="date" name="alert_date"/></label> <label>Time <input type="time" name="alert_time"/></label>
	<label>Private <input type="checkbox" name="alert_private" value="1"/></label> <button type="submit">Add</button> <pre class="answer"></pre></form>
<form class="admin" action="setBatchAlert"><h3>Alert when a batch has few vials left</h3>
	<label>Batch id <input name="batch_id"/></label> <label>Name <input name="alert_name"/></label> <label>Note <textarea name="alert_note"></textarea></label>
	<label>Count <input name="alert_count" value="0"/></label> <label>Private <input type="checkbox" name="alert_private" value="1"/></label>
	<button type="submit">Set</button> <pre class="answer"></pre></form>
<form class="admin" action="setBatchNotification"><h3>Alert on a batch on a date</h3>
	<label>Batch id <input name="batch_id"/></label> <label>Name <input name="alert_name"/></label> <label>Note <textarea name="alert_note"></textarea></label>
	<label>Date <input type="date" name="alert_date"/></label> <label>Time <input type="time" name="alert_time"/></label>
	<label>Private <input type="checkbox" name="alert_private" value="1"/></label> <button type="submit">Set</button> <pre class="answer"></pre></form>
<table id="locationRequest" title="Request mail settings of the top levels"></table>
<script>adminGrid('#locationRequest', 'locationRequest', ['root_id:Id', 'name:Top level', 'mail_id:Mail settings', 'technician:Set by',
	'actiondate:Date', 'technician_off:Closed by', 'actiondate_off:Closed']);</script>
</s:if>

<s:if test="menuPage == 10">
<h2>Root links of locations</h2>
<p>Vial locations without a link to their top level:</p><table data-list="getRootLocation"></table>
<form class="admin" action="setRootLocation"><button type="submit">Link them</button> <pre class="answer"></pre></form>
</s:if>

<s:if test="menuPage == 12">
<h2>Look-ups</h2>
<h3>Screen names of the site</h3><table data-list="screenNames"></table>
<h3>Project levels</h3><table data-list="levels"></table>
<h3>Site users not in my chemical experiment</h3><table data-list="availableExperimentUsers"></table>
<h3>Top levels open to me</h3><table data-list="locations"></table>
<form class="admin" action="setVisitedExperiment"><h3>Last visited experiment</h3>
	<label>Experiment id <input name="id"/></label> <button type="submit">Set</button>
	<button type="submit" formaction="getVisitedExperiment">Show</button> <pre class="answer"></pre></form>
<table id="listUserProjects" title="Active users with their category in this site"></table>
<script>adminGrid('#listUserProjects', 'listUserProjects', ['user_id:Id', 'screenname:Screen name', 'email:Email', 'phone:Phone', 'location:Location', 'name:Category']);</script>
<form method="get" action="admin"><h3>Members of an R&amp;D project</h3><input type="hidden" name="menuPage" value="12"/>
	<label>Project id <input name="structure_id" value="<s:property value="structure_id"/>"/></label> <button type="submit">Show</button></form>
<s:if test="structure_id != null">
<table id="listProjectUsers" title="Project members"></table>
<script>adminGrid('#listProjectUsers', 'listProjectUsers?structure_id=<s:property value="structure_id"/>', ['user_id:Id', 'screenname:Screen name', 'email:Email', 'phone:Phone', 'location:Location', 'name:Level']);</script>
<table id="manageProjectUsers" title="Users who may join the project"></table>
<script>adminGrid('#manageProjectUsers', 'manageProjectUsers?structure_id=<s:property value="structure_id"/>', ['user_id:Id', 'screenname:Screen name', 'email:Email', 'phone:Phone', 'location:Location', 'name:Category']);</script>
</s:if>
</s:if>
</body>
</html>
