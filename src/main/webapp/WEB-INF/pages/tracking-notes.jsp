<%-- The notes of the fixed (read-only) parameters: "*" marks a parameter with a note. --%>
<s:iterator value="actionNotes"><s:if test="value == '*'"><a href="#" onclick="$.getJSON('getnote', {id: <s:property value='key'/>}, function (d) { alert(d.rootElement); }); return false;">note <s:property value="key"/></a> </s:if></s:iterator>
