<%-- The parameters of the chosen procedure (action_<id>), with the values used before as choices, the alert it answers
     and the flasks it makes (a blank name is generated from the procedure's prefix). Included by the procedure forms. --%>
<s:iterator value="actionNames">
<p><s:property value="name"/><s:if test="required"> (required)</s:if>
<s:if test="note != null && note != ''"> <a href="#" onclick="$.getJSON('getnote', {id: <s:property value='actionname_id'/>}, function (d) { alert(d.rootElement); }); return false;">*</a></s:if>:
<input name="action_<s:property value='actionname_id'/>" list="values_<s:property value='actionname_id'/>"/>
<datalist id="values_<s:property value='actionname_id'/>"><s:iterator value="nameValuesGrouped[actionname_id]"><option value="<s:property/>"/></s:iterator></datalist></p>
</s:iterator>
<p>New flasks (a blank name is taken from the procedure's prefix): <span id="containers"></span><a href="#" onclick="trackingMore('#containers', 'containers'); return false;">add a flask</a></p>
<p>Alert: <select name="alert_id" id="alert_id"><option value="">none</option></select></p>
<script>trackingAlerts('#alert_id');</script>
