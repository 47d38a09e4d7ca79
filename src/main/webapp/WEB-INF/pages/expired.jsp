<!DOCTYPE html>
<html>
<head><title>Expired</title></head>
<body>
<h1>The trial period has expired</h1>
<p><a href="<%= request.getContextPath() %>/">Login</a></p>
</body>
</html>
