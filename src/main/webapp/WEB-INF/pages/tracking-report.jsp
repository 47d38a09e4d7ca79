<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Passages report</title><%@ include file="head.jsp" %></head>
<body>
<h1>Passages report: <s:property value="siteName"/></h1>
<p><a href="cellculture">Cell culture</a></p>
<form action="report" method="get">
Sample (cell line) id <input name="cellline_id" size="6" value="<s:property value='cellline_id'/>"/>
Date <input name="thawdate" type="date" value="<s:property value='thawdate'/>"/>
Passage <select name="passage"><option value="">any</option><s:iterator value="passages"><option><s:property/></option></s:iterator></select>
<input type="submit" value="Show"/>
</form>
<p><s:property value="message"/></p>
<s:iterator value="report">
<h3><s:property value="name"/> (<s:property value="id"/>)</h3>
<s:iterator value="nv" var="cell"><s:iterator value="#cell.nv">
<p style="background:<s:property value='background'/>">Passage <s:property value="#cell.name"/>: <s:property value="name"/> <s:property value="date"/> <s:property value="time"/>
<s:property value="user"/>, thawed <s:property value="thawDate"/>, passage <s:property value="passage"/>:
<s:iterator value="nv"><s:if test="name != null"><s:property value="action_name_map[id].name"/>=<s:property value="name"/>; </s:if></s:iterator></p>
</s:iterator></s:iterator>
</s:iterator>
</body>
</html>
