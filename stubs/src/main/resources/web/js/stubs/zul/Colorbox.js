/* STAND-IN, not the real widget. ZK's paid editions are not served by any registry, so this
 * small widget stands in for their Colorbox: an HTML colour input. A picked colour is sent to
 * the server as onChange with {value: "#rrggbb"}.
 */
stubs.zul.Colorbox = zk.$extends(zul.Widget, {
	_color: '#000000',

	$define: {
		/** The colour as "#rrggbb". */
		color: function (v) {
			var n = this.$n();
			if (n)
				n.value = v || '#000000';
		}
	},

	redraw: function (out) {
		out.push('<input type="color"', this.domAttrs_(), ' value="',
			zUtl.encodeXML(this._color || '#000000'), '"/>');
	},

	bind_: function () {
		this.$supers(stubs.zul.Colorbox, 'bind_', arguments);
		this.domListen_(this.$n(), 'onChange', '_doColorChange');
	},

	unbind_: function () {
		this.domUnlisten_(this.$n(), 'onChange', '_doColorChange');
		this.$supers(stubs.zul.Colorbox, 'unbind_', arguments);
	},

	_doColorChange: function () {
		var v = this.$n().value;
		if (v != this._color) {
			this._color = v;
			this.fire('onChange', {value: v}, {toServer: true});
		}
	}
});
