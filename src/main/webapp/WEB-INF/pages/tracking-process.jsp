<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title><s:property value="actionButton.name"/></title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/tracking.js"></script></head>
<body>
<h1><s:property value="actionButton.name"/>: <s:property value="siteName"/></h1>
<p><a href="cellculture">Cell culture</a></p>
<p><s:property value="message"/></p>
<s:if test="cellname != null">
<p>Cell line: <s:property value="cellline"/> (sample type <s:property value="type_id"/>), passage <s:property value="cellname"/></p>
<h2>Procedures on this passage</h2>
<s:iterator value="cellInfo"><s:iterator value="nv"><s:iterator value="nv">
<p style="background:<s:property value='background'/>"><s:property value="name"/> <s:property value="date"/> <s:property value="time"/> <s:property value="user"/>:
<s:iterator value="nv"><s:if test="name != null"><s:property value="action_name_map[id].name"/>=<s:property value="name"/>; </s:if></s:iterator></p>
</s:iterator></s:iterator></s:iterator>
</s:if>
<form id="process" action="addProcess" method="post">
<input type="hidden" name="procedure" value="<s:property value='procedure'/>"/>
<input type="hidden" name="cell_id" value="<s:property value='cell_id'/>"/>
<p>Source flasks: <input type="hidden" name="used" value="0"/>
<s:iterator value="sourceFlasks"><label><input type="checkbox" name="used" value="<s:property value='flask_id'/>" <s:if test="used_id != null">disabled</s:if>/>
<s:property value="name"/></label> </s:iterator></p>
<%@ include file="tracking-fields.jsp" %>
<input type="submit" value="<s:property value='actionButton.name'/>"/> <span id="answer"></span>
</form>
<script>trackingPost('#process', '#answer');</script>
</body>
</html>
