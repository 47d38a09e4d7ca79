<%-- The notes of the fixed (read-only) parameters: "*" marks a parameter with a note. --%>
<s:iterator value="actionNotes.keySet()"><s:if test='actionNotes[top] == "*"'><a href="#" onclick="$.getJSON('getnote', {id: <s:property value='top'/>}, function (d) { alert(d.rootElement); }); return false;">note <s:property value="top"/></a> </s:if></s:iterator>
