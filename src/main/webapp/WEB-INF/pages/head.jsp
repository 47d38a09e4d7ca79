<%-- Scripts and styles every page uses: jQuery, jQuery UI, jqGrid and jsTree from their webjars. --%>
<link rel="stylesheet" href="${pageContext.request.contextPath}/webjars/jquery-ui/1.12.1/jquery-ui.min.css"/>
<link rel="stylesheet" href="${pageContext.request.contextPath}/webjars/free-jqgrid/4.15.5/css/ui.jqgrid.min.css"/>
<link rel="stylesheet" href="${pageContext.request.contextPath}/webjars/jstree/3.3.8/themes/default/style.min.css"/>
<script src="${pageContext.request.contextPath}/webjars/jquery/1.12.4/jquery.min.js"></script>
<script src="${pageContext.request.contextPath}/webjars/jquery-ui/1.12.1/jquery-ui.min.js"></script>
<script src="${pageContext.request.contextPath}/webjars/free-jqgrid/4.15.5/js/i18n/min/grid.locale-en.js"></script>
<script src="${pageContext.request.contextPath}/webjars/free-jqgrid/4.15.5/dist/jquery.jqgrid.min.js"></script>
<script src="${pageContext.request.contextPath}/webjars/jstree/3.3.8/jstree.min.js"></script>
<script src="${pageContext.request.contextPath}/js/lab.js"></script>
