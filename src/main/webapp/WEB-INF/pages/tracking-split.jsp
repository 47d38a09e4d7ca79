<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Split</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/tracking.js"></script></head>
<body>
<h1>Split: <s:property value="siteName"/></h1>
<p><a href="cellculture">Cell culture</a></p>
<p><s:property value="message"/></p>
<s:if test="cellname != null">
<form id="split" action="addSplit" method="post">
<input type="hidden" name="procedure" value="<s:property value='procedure'/>"/>
<input type="hidden" name="cell_id" value="<s:property value='cell_id'/>"/>
<p>Cell line: <s:property value="cellline"/>, from passage <s:property value="cellname"/></p>
<p>New passage name: <input name="cellname" value="<s:property value='cellname'/>"/></p>
<p>Thaw date: <input name="thawdate" value="<s:property value='thawdate'/>"/></p>
<p>Passage: <input name="passage" size="4" value="<s:property value='passage'/>"/></p>
<p>Flasks available: <input name="flasks" size="4" value="<s:property value='flasks'/>"/></p>
<p>Ratio: <input name="ratio" size="6"/></p>
<p>Flasks made: <input name="result" size="4"/></p>
<p>Source flasks: <input type="hidden" name="used" value="0"/>
<s:iterator value="sourceFlasks"><label><input type="checkbox" name="used" value="<s:property value='flask_id'/>" <s:if test="used_id != null">disabled</s:if>/>
<s:property value="name"/></label> </s:iterator></p>
<p><%@ include file="tracking-notes.jsp" %></p>
<%@ include file="tracking-fields.jsp" %>
<input type="submit" value="Split"/> <span id="answer"></span>
</form>
<script>trackingPost('#split', '#answer');</script>
</s:if>
</body>
</html>
