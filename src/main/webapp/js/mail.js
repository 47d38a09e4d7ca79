/* Mail settings page: fills a form from the settings an action serves, and posts a form to an action and shows its answer. */
function mailShow(form, url, prefix) {
	$.getJSON(url, $(form).serialize(), function (data) {
		var settings = data.rootElement || {};
		$(form).find('[name^="' + prefix + '."]').each(function () {
			var value = settings[this.name.substring(prefix.length + 1)];
			if (value !== undefined && this.type !== 'hidden') $(this).val(value);
		});
		$(form).find('[name="tls"]').prop('checked', settings.tls === true);
	});
}
function mailPost(form, url) {
	$.post(url, $(form).serialize(), function (data) {
		var code = (data.rootElement || {}).code;
		$(form).find('.answer').text(code ? code : 'Done');
	}, 'json');
}
