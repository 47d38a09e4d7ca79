<%-- The header of the shell and of the administration pages: who, where, days left, and the menu of the admin screens. --%>
<p><s:property value="concept_name"/> in <s:property value="siteName"/>, category <s:property value="userCategory"/>.
Days left: <s:property value="daysLeft"/>. <a href="concept">Home</a> <a href="logout">Logout</a></p>
<ul>
	<li><a href="admin?menuPage=11">My sites</a></li>
	<li><a href="admin?menuPage=1">Users</a></li>
	<li><a href="admin?menuPage=2">Sites</a></li>
	<li><a href="admin?menuPage=3">Site members and roles</a></li>
	<li><a href="admin?menuPage=4">Access to top-level locations</a></li>
	<li><a href="admin?menuPage=5">Transfer ownership</a></li>
	<li><a href="admin?menuPage=6">Barcode prefixes</a></li>
	<li><a href="admin?menuPage=7">Cell-culture procedures</a></li>
	<li><a href="admin?menuPage=8">Note types</a></li>
	<li><a href="admin?menuPage=9">Notifications and alerts</a></li>
	<li><a href="admin?menuPage=10">Root links of locations</a></li>
	<li><a href="admin?menuPage=12">Look-ups</a></li>
	<li><a href="analytics">Analytics</a></li>
</ul>
