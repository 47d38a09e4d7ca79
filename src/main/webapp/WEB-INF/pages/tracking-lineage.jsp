<%@ taglib prefix="s" uri="/struts-tags" %>
<%-- The cell and flask lineage: per cell line and passage, each procedure with its values, the flasks it made and used,
     the procedures that used its flasks and, for a freeze, the vials frozen. --%>
<p><s:property value="message"/></p>
<s:iterator value="flaskReport" var="line">
<h3><s:property value="#line.name"/></h3>
<s:iterator value="#line.cellInfo" var="cell">
<h4>Passage <s:property value="#cell.name"/></h4>
<s:iterator value="#cell.actionInfo" var="act">
<p><b><s:property value="#act.name"/></b> <s:property value="#act.date"/> <s:property value="#act.time"/> <s:property value="#act.user"/>:
<s:iterator value="#act.valueInfo"><s:if test="value != null"><s:property value="action_name_map[name_id].name"/>=<s:property value="value"/>; </s:if></s:iterator><br/>
Flasks made: <s:iterator value="flask_action_map[#act.id]"><s:property value="name"/> </s:iterator><br/>
Flasks used: <s:iterator value="flask_used_map[#act.id]"><s:property value="name"/> </s:iterator><br/>
Used by procedures: <s:iterator value="action_used[#act.id]"><s:if test="top != 0"><s:property value="action_map[top].name"/> (<s:property value="action_map[top].cellname"/>) </s:if></s:iterator>
<s:if test="frozen_map[#act.id] != null"><br/>Vials: <s:iterator value="frozen_map[#act.id]"><s:property value="cell[1]"/> </s:iterator></s:if></p>
</s:iterator>
</s:iterator>
</s:iterator>
