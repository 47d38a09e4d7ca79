<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Thaw</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/tracking.js"></script></head>
<body>
<h1>Thaw: <s:property value="siteName"/></h1>
<p><a href="cellculture">Cell culture</a></p>
<form id="thaw" action="addThaw" method="post">
<input type="hidden" name="procedure" value="<s:property value='procedure'/>"/>
<p>Sample or vial: <input id="sample"/> id <input name="cellline_id" id="cellline_id" size="6" value="<s:property value='sample'/>"/></p>
<p>Cell line: <input name="cellline" id="cellline"/></p>
<p>Passage name: <input name="cellname"/></p>
<p>Thaw date: <input name="thawdate" type="date"/></p>
<p>Passage: <input name="passage" size="4"/></p>
<p>Vials: <input name="flasks" size="4"/></p>
<p>Take the vial out of its box: <select name="removevial"><option value="0">no</option><option value="1">yes</option></select></p>
<p><%@ include file="tracking-notes.jsp" %></p>
<%@ include file="tracking-fields.jsp" %>
<input type="submit" value="Thaw"/> <span id="answer"></span>
</form>
<script>
trackingAutocomplete('#sample', 'searchvalue', function (item) { $('#cellline_id').val(item.id); });
trackingAutocomplete('#cellline', 'reportline');
trackingPost('#thaw', '#answer');
</script>
</body>
</html>
