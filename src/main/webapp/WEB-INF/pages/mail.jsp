<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Mail settings</title><%@ include file="head.jsp" %><script src="${pageContext.request.contextPath}/js/mail.js"></script></head>
<body>
<h1>Mail settings: <s:property value="siteName"/></h1>

<h2>Request mails of a top-level location</h2>
<form id="requestMail" onsubmit="return false">
	<p><label>Settings id <input name="mailsettings_id" value="<s:property value='mailsettings_id'/>"/></label>
		<button onclick="mailShow(this.form, 'mailInfo', 'mail')">Show</button>
		<button onclick="mailPost(this.form, 'mailSuppress')">Switch off</button></p>
	<p><label>Top-level location id <input name="mail.structure_id"/></label><input type="hidden" name="mail.type_id" value="1"/></p>
	<p><label>SMTP host <input name="mail.hostname"/></label> <label>Port <input name="mail.mtpport"/></label>
		<label>TLS <input type="checkbox" name="tls" value="1"/></label></p>
	<p><label>Username <input name="mail.username"/></label> <label>Password <input type="password" name="password"/></label></p>
	<p><label>Sender <input name="mail.sender"/></label> <label>Subject <input name="mail.subject"/></label></p>
	<p>To <input name="mail.to1"/> <input name="mail.to2"/> <input name="mail.to3"/> <input name="mail.to4"/> <input name="mail.to5"/></p>
	<p><button onclick="mailPost(this.form, 'mailSave')">Save</button>
		<button onclick="mailPost(this.form, 'mailTest')">Send a test mail</button> <span class="answer"></span></p>
</form>

<h2>Mails of a removal or shipping reason</h2>
<form id="reasonMail" onsubmit="return false">
	<p><label>Reason id <input name="reason_id" value="<s:property value='reason_id'/>"/></label>
		<button onclick="mailShow(this.form, 'reasonEmail', 'reasonMail')">Show</button></p>
	<p><label>SMTP host <input name="reasonMail.hostname"/></label> <label>Port <input name="reasonMail.mtpport"/></label>
		<label>TLS <input type="checkbox" name="tls" value="1"/></label></p>
	<p><label>Username <input name="reasonMail.username"/></label> <label>Password <input type="password" name="password"/></label></p>
	<p><label>Sender <input name="reasonMail.sender"/></label> <label>Subject <input name="reasonMail.subject"/></label></p>
	<p>To <input name="reasonMail.to1"/> <input name="reasonMail.to2"/> <input name="reasonMail.to3"/> <input name="reasonMail.to4"/> <input name="reasonMail.to5"/></p>
	<p><button onclick="mailPost(this.form, 'reasonEmailSave')">Save</button>
		<button onclick="mailPost(this.form, 'reasonEmailTest')">Send a test mail</button> <span class="answer"></span></p>
</form>

<h2>Send the notification of a reason</h2>
<form id="reasonNotification" onsubmit="return false">
	<p><label>Reason id <input name="reason_id"/></label> <label>Date <input name="shippingdate"/></label></p>
	<p>Lines<br/><input name="value_add_1"/><br/><input name="value_add_2"/><br/><input name="value_add_3"/><br/><input name="value_add_4"/><br/><input name="value_add_5"/></p>
	<p><button onclick="mailPost(this.form, 'sendReasonEmail')">Send</button> <span class="answer"></span></p>
</form>
</body>
</html>
