<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Box bookmarks</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/reports.js"></script></head>
<body>
<h1>Box bookmarks</h1>
<form onsubmit="reports.post(this, 'bookmarkBox', '#added', bookmarks); return false;">
	Box id <input name="box_id"/> Name <input name="name"/> Description <input name="description" size="40"/>
	<button>Bookmark</button> <span id="added"></span>
</form>
<form onsubmit="reports.post(this, 'supressBookmarkBox', '#suppressed', bookmarks); return false;">
	Bookmark id <input name="box_id"/> <button>Suppress</button> <span id="suppressed"></span>
</form>
<table id="bookmarks"></table><div id="pbookmarks"></div>
<script>
function bookmarks() {
	reports.cells('#bookmarks', 'allBookmarks', [['Bookmark', 'favorite_id'], ['Box id', 'structure_id'], ['Location'], ['Box'],
		['Name', 'name'], ['Description', 'description'], ['Date', 'actiondate']], 'name', {structuregroup_id: 4, type_id: 2}, '#pbookmarks');
}
bookmarks();
</script>
</body>
</html>
