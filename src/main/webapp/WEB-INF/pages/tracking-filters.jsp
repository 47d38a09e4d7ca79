<%-- The report filters: technician, procedure, cell line, passage and dates (yyyy-MM-dd). --%>
<form id="filters">
Technician <select name="reportuser"><option value="0">all</option><s:iterator value="reportusers"><option value="<s:property value='id'/>" <s:if test="id == reportuser.toString()">selected</s:if>><s:property value="value"/></option></s:iterator></select>
Procedure <select name="reportaction"><option value="0">all</option><s:iterator value="reportactions"><option value="<s:property value='id'/>"><s:property value="value"/></option></s:iterator></select>
Cell line <input name="reportline" id="reportline"/>
Passage <input name="reportpassage" size="4"/>
From <input name="startdate" value="<s:property value='startdate'/>"/>
To <input name="enddate" value="<s:property value='enddate'/>"/>
</form>
