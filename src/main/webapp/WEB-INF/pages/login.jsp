<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<p><s:property value="incorrect"/></p>
<form action="<s:url value='/ccl'/>" method="post">
	<label>Username <input type="text" name="username"/></label>
	<label>Password <input type="password" name="password"/></label>
	<input type="submit" value="Login"/>
</form>
</body>
</html>
