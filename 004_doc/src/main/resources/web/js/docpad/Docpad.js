/* Docpad.js

	The browser side of io.obrifen.doc.ui.Docpad.

	It draws the docpad's children (the toolbar wrapper and the components div) and below them an
	editable area showing the document model (property "model", the JSON of DocumentModel.toJSON()).
	The widget keeps its own copy of the model: each edit of the user (typing, deleting, Enter,
	Backspace at the start of a paragraph) is applied to that copy as operations, the area is drawn
	again, and the operations go to the server as onDocpadOperations. The caret and the selection go
	to the server as onDocpadSelect. The server sends "model" and "selection" again after its own
	changes (toolbar commands, undo, redo, import); the area is then drawn again with the caret kept.
*/
(function () {

var ZW = '\uFEFF', // fills an empty text leaf, so that the caret can stand in it
	SECTION_DEFAULTS = {pageWidth: 21, marginTop: 2.54, marginRight: 2.54, marginBottom: 2.54, marginLeft: 2.54};

function clone(o) {
	return o == null ? o : JSON.parse(JSON.stringify(o));
}
function isEmpty(o) {
	if (o)
		for (var k in o)
			return false;
	return true;
}
function same(a, b) {
	return JSON.stringify(a || {}) == JSON.stringify(b || {});
}
function enc(s) {
	return zUtl.encodeXML(s == null ? '' : String(s));
}
function comparePaths(a, b) {
	for (var i = 0, n = Math.min(a.length, b.length); i < n; i++)
		if (a[i] != b[i])
			return a[i] < b[i] ? -1 : 1;
	return a.length - b.length;
}
function comparePoints(a, b) {
	var c = comparePaths(a.path, b.path);
	return c ? c : a.offset - b.offset;
}
function parentPath(path) {
	return path.slice(0, -1);
}
function sibling(path, delta) {
	var p = path.slice();
	p[p.length - 1] += delta;
	return p;
}
function point(path, offset) {
	return {path: path, offset: offset};
}
function collapsed(r) {
	return comparePoints(r.startPoint, r.endPoint) == 0;
}
function nodeAt(root, path) {
	var n = root;
	for (var i = 0; n && i < path.length; i++)
		n = n.children ? n.children[path[i]] : null;
	return n;
}
function isText(n) {
	return n && n.type == 'text';
}
function isParagraph(n) {
	return n && n.type == 'p';
}
function props(node) { // the style and attributes a split or merged node keeps
	var p = {};
	if (!isEmpty(node.style))
		p.style = clone(node.style);
	if (!isEmpty(node.attrs))
		p.attrs = clone(node.attrs);
	return p;
}
function px(v) {
	return v + 'px';
}

/** Applies one operation (the Slate operation set) to the model copy. */
function applyOp(root, op) {
	var path = op.path, parent = nodeAt(root, parentPath(path)),
		index = path[path.length - 1], node = nodeAt(root, path), t;
	switch (op.type) {
	case 'INSERT_TEXT':
		t = node.text || '';
		node.text = t.substring(0, op.offset) + op.text + t.substring(op.offset);
		break;
	case 'REMOVE_TEXT':
		t = node.text || '';
		node.text = t.substring(0, op.offset) + t.substring(op.offset + op.text.length);
		break;
	case 'INSERT_NODE':
		parent.children.splice(index, 0, clone(op.node));
		break;
	case 'REMOVE_NODE':
		parent.children.splice(index, 1);
		break;
	case 'SPLIT_NODE':
		var right;
		if (isText(node)) {
			right = {type: 'text', text: (node.text || '').substring(op.position)};
			node.text = (node.text || '').substring(0, op.position);
		} else
			right = {type: node.type, children: node.children.splice(op.position)};
		if (op.properties && op.properties.style)
			right.style = clone(op.properties.style);
		if (op.properties && op.properties.attrs)
			right.attrs = clone(op.properties.attrs);
		parent.children.splice(index + 1, 0, right);
		break;
	case 'MERGE_NODE':
		var prev = parent.children[index - 1];
		if (isText(node))
			prev.text = (prev.text || '') + (node.text || '');
		else
			prev.children = prev.children.concat(node.children);
		parent.children.splice(index, 1);
		break;
	}
}

/** CSS of a text leaf's style. */
function textCss(s) {
	var css = [], deco = [];
	if (!s)
		return '';
	if (s.bold)
		css.push('font-weight:bold');
	if (s.italic)
		css.push('font-style:italic');
	if (s.underline)
		deco.push('underline');
	if (s.strikethrough)
		deco.push('line-through');
	if (deco.length)
		css.push('text-decoration:' + deco.join(' '));
	if (s.superscript || s.subscript)
		css.push('vertical-align:' + (s.superscript ? 'super' : 'sub') + ';font-size:'
			+ (s.fontSize != null ? px(Math.round(s.fontSize * 7) / 10) : 'smaller'));
	if (s.color)
		css.push('color:' + s.color);
	if (s.backgroundColor)
		css.push('background-color:' + s.backgroundColor);
	if (s.fontFamily)
		css.push('font-family:' + s.fontFamily);
	if (s.fontSize != null && !s.superscript && !s.subscript)
		css.push('font-size:' + px(s.fontSize));
	return css.join(';');
}

function borderCss(side, b) {
	return b && b.style && b.style != 'none' ?
		'border-' + side + ':' + px(b.size || 1) + ' ' + b.style + ' ' + (b.color || '#000000') + ';' : '';
}

docpad.Docpad = zk.$extends(zul.Widget, {
	_doc: null,
	_sel: null, // the last known selection: {startPoint, endPoint}
	_sentSel: null, // JSON of the selection the server has

	$define: {
		/** The model as the JSON string of DocumentModel.toJSON(). */
		model: function (v) {
			this._doc = v ? JSON.parse(v) : null;
			var sel = this._doc && this._doc.selection; // a new model brings its own selection
			this._sel = sel && sel.startPoint ? this._ordered(sel) : null;
			if (this.desktop) {
				this._renderArea();
				this._restoreSelection();
			}
		},
		/** The selection as a Range JSON string, or null. */
		selection: function (v) {
			this._sel = v ? this._ordered(JSON.parse(v)) : null;
			this._sentSel = v ? JSON.stringify(this._sel) : null;
			if (this.desktop)
				this._restoreSelection();
		}
	},

	redraw: function (out) {
		out.push('<div', this.domAttrs_(), '>');
		for (var w = this.firstChild; w; w = w.nextSibling)
			w.redraw(out);
		out.push('<div id="', this.uuid, '-area" class="', this.$s('area'),
			'" contenteditable="true" spellcheck="false">', this._areaHtml(), '</div></div>');
	},

	bind_: function () {
		this.$supers(docpad.Docpad, 'bind_', arguments);
		var area = this.$n('area'), self = this;
		this._listeners = {
			beforeinput: function (e) { self._onBeforeInput(e); },
			compositionstart: function () { self._onCompositionStart(); },
			compositionend: function (e) { self._onCompositionEnd(e); },
			focusout: function () { self._flushSelection(); },
			dragstart: function (e) { // moving text by dragging is not an edit the widget makes
				if (!self._inComponent(e.target))
					e.preventDefault();
			},
			keydown: function (e) { self._onKeyDown(e); }
		};
		for (var k in this._listeners)
			area.addEventListener(k, this._listeners[k]);
		this._docListeners = {
			selectionchange: function () { self._onSelectionChange(); },
			mousedown: function (e) { // before a toolbar click is sent
				if (!area.contains(e.target))
					self._flushSelection();
			}
		};
		document.addEventListener('selectionchange', this._docListeners.selectionchange);
		document.addEventListener('mousedown', this._docListeners.mousedown, true);
		zWatch.listen({onResponse: this});
		this._placeComponents();
	},

	unbind_: function () {
		var area = this.$n('area');
		for (var k in this._listeners)
			area.removeEventListener(k, this._listeners[k]);
		document.removeEventListener('selectionchange', this._docListeners.selectionchange);
		document.removeEventListener('mousedown', this._docListeners.mousedown, true);
		zWatch.unlisten({onResponse: this});
		clearTimeout(this._selTimer);
		this._takeBackComponents();
		this.$supers(docpad.Docpad, 'unbind_', arguments);
	},

	/** After each AU response: components added to the components div move to their spots. */
	onResponse: function () {
		this._placeComponents();
	},

	// ---- drawing ----

	_areaHtml: function () {
		var out = [], root = this._doc && this._doc.root;
		if (root && root.children)
			for (var i = 0; i < root.children.length; i++)
				this._nodeHtml(root.children[i], [i], out, root);
		return out.join('');
	},

	_renderArea: function () {
		var area = this.$n('area');
		if (!area)
			return;
		this._takeBackComponents();
		area.innerHTML = this._areaHtml();
		this._placeComponents();
	},

	_nodeHtml: function (node, path, out, parent) {
		var p = ' data-p="' + path.join(',') + '"', s = node.style || {}, i;
		switch (node.type) {
		case 'section':
			var ss = zk.copy(zk.copy({}, SECTION_DEFAULTS), s);
			out.push('<div class="', this.$s('section'), '"', p, ' style="width:', ss.pageWidth, 'cm;padding:',
				ss.marginTop, 'cm ', ss.marginRight, 'cm ', ss.marginBottom, 'cm ', ss.marginLeft, 'cm">');
			this._childrenHtml(node, path, out);
			out.push('</div>');
			break;
		case 'p':
			this._paragraphHtml(node, path, out, parent);
			break;
		case 'text':
			var text = node.text || '';
			out.push('<span data-leaf="1"', p, text ? '' : ' data-zw="1"', ' style="', textCss(s), '">',
				text ? enc(text) : ZW, '</span>');
			break;
		case 'component':
			out.push('<span class="', this.$s('component'), '" contenteditable="false" data-uuid="', enc(node.uuid), '"', p,
				' style="', s.width ? 'width:' + px(s.width) + ';' : '', s.height ? 'height:' + px(s.height) : '', '"></span>');
			break;
		case 'img':
			var img = '<img' + (parent && parent.type == 'p' ? p : '') + ' src="' + enc(s.url || (node.attrs && node.attrs.src)) + '"'
				+ (s.width ? ' style="width:' + px(s.width) + '"' : '') + ' alt=""/>';
			if (parent && parent.type == 'p')
				out.push(img);
			else
				out.push('<div class="', this.$s('image'), '" contenteditable="false"', p, '>', img, '</div>');
			break;
		case 'table':
			out.push('<table class="', this.$s('table'), '"', p, s.marginLeft ? ' style="margin-left:' + px(s.marginLeft) + '"' : '', '>');
			if (s.colSizes && s.colSizes.length) {
				out.push('<colgroup>');
				for (i = 0; i < s.colSizes.length; i++)
					out.push('<col style="width:', px(s.colSizes[i]), '"/>');
				out.push('</colgroup>');
			}
			out.push('<tbody>');
			this._childrenHtml(node, path, out);
			out.push('</tbody></table>');
			break;
		case 'tr':
			out.push('<tr', p, s.size ? ' style="height:' + px(s.size) + '"' : '', '>');
			this._childrenHtml(node, path, out);
			out.push('</tr>');
			break;
		case 'td':
			var b = s.borders || {};
			out.push('<td', p, s.colSpan > 1 ? ' colspan="' + s.colSpan + '"' : '', s.rowSpan > 1 ? ' rowspan="' + s.rowSpan + '"' : '',
				' style="', s.background ? 'background-color:' + s.background + ';' : '',
				borderCss('top', b.top), borderCss('right', b.right), borderCss('bottom', b.bottom), borderCss('left', b.left), '">');
			this._childrenHtml(node, path, out);
			out.push('</td>');
			break;
		default:
			out.push('<div', p, '>');
			this._childrenHtml(node, path, out);
			out.push('</div>');
		}
	},

	_childrenHtml: function (node, path, out) {
		var ch = node.children || [];
		for (var i = 0; i < ch.length; i++)
			this._nodeHtml(ch[i], path.concat(i), out, node);
	},

	_paragraphHtml: function (node, path, out, parent) {
		var s = node.style || {}, tag = /^h[1-6]$/.test(s.type) ? s.type : 'p', css = [],
			indent = s.indent || 0, list = s.listStyleType && s.listStyleType != 'none';
		if (s.align && s.align != 'left')
			css.push('text-align:' + s.align);
		if (s.lineHeight != null)
			css.push('line-height:' + s.lineHeight);
		if (list) {
			css.push('display:list-item;list-style-type:' + s.listStyleType + ';margin-left:' + ((indent + 1) * 2) + 'em');
			css.push('counter-set:list-item ' + this._listNumber(node, path, parent));
		} else if (indent)
			css.push('margin-left:' + (indent * 2) + 'em');
		out.push('<', tag, ' data-p="', path.join(','), '" style="', css.join(';'), '">');
		var ch = node.children || [];
		if (!ch.length)
			out.push('<br/>');
		for (var i = 0; i < ch.length; i++)
			this._nodeHtml(ch[i], path.concat(i), out, node);
		out.push('</', tag, '>');
	},

	/** The number a list paragraph shows: it counts the items before it at its indent. */
	_listNumber: function (node, path, parent) {
		var sibs = parent && parent.children || [], s = node.style, indent = s.indent || 0, n = 0, start = s.listStart;
		for (var i = path[path.length - 1]; i >= 0; i--) {
			var ps = sibs[i] && isParagraph(sibs[i]) && sibs[i].style || {}, pi = ps.indent || 0;
			if (!ps.listStyleType || ps.listStyleType == 'none' || pi < indent)
				break;
			if (pi == indent) {
				if (ps.listStyleType != s.listStyleType)
					break;
				n++;
				start = ps.listStart;
			}
		}
		return (start != null ? start : 1) + n - 1;
	},

	/** Moves the DOM of each embedded ZK component into the spot of its component node. */
	_placeComponents: function () {
		var area = this.$n('area');
		if (!area)
			return;
		var spots = area.querySelectorAll('span[data-uuid]');
		for (var i = 0; i < spots.length; i++) {
			var n = document.getElementById(spots[i].getAttribute('data-uuid'));
			if (n && n.parentNode != spots[i]) {
				spots[i].innerHTML = '';
				spots[i].appendChild(n);
			}
		}
	},

	/** Moves the components' DOM back into the components div before the area is drawn again. */
	_takeBackComponents: function () {
		var area = this.$n('area'), box = area && area.previousSibling;
		if (!area)
			return;
		var spots = area.querySelectorAll('span[data-uuid]');
		for (var i = 0; i < spots.length; i++)
			while (spots[i].firstChild && box)
				box.appendChild(spots[i].firstChild);
	},

	// ---- caret and selection ----

	/** The model point of a DOM point, or null if it is not in a text leaf of the area. */
	_pointFromDom: function (node, offset) {
		var area = this.$n('area');
		if (!area || !area.contains(node))
			return null;
		var el = node.nodeType == 3 ? node.parentNode : node,
			leaf = el.closest ? el.closest('[data-leaf]') : null;
		if (this._inComponent(el))
			return null;
		if (leaf && area.contains(leaf)) {
			var len = leaf.hasAttribute('data-zw') ? 0 : leaf.textContent.length;
			if (node.nodeType != 3)
				offset = offset > 0 ? len : 0;
			return point(this._path(leaf), Math.min(offset, len));
		}
		// An element point: the first text leaf at or after it, else the end of the last one.
		var leaves = area.querySelectorAll('[data-leaf]'), r = document.createRange();
		if (!leaves.length)
			return null;
		r.setStart(node, offset);
		for (var i = 0; i < leaves.length; i++)
			if (r.comparePoint(leaves[i], 0) >= 0)
				return point(this._path(leaves[i]), 0);
		var last = leaves[leaves.length - 1];
		return point(this._path(last), last.hasAttribute('data-zw') ? 0 : last.textContent.length);
	},

	/** Whether a DOM node belongs to an embedded ZK component, which handles its own input. */
	_inComponent: function (el) {
		var spot = el && el.closest ? el.closest('[data-uuid]') : null;
		return !!spot && this.$n('area').contains(spot);
	},

	_path: function (el) {
		return el.getAttribute('data-p').split(',').map(Number);
	},

	/** The current DOM selection as an ordered model range, or null outside the area. */
	_domRange: function () {
		var sel = window.getSelection();
		if (!sel || !sel.rangeCount)
			return null;
		var a = this._pointFromDom(sel.anchorNode, sel.anchorOffset),
			f = this._pointFromDom(sel.focusNode, sel.focusOffset);
		if (!a || !f)
			return null;
		return comparePoints(a, f) <= 0 ? {startPoint: a, endPoint: f} : {startPoint: f, endPoint: a};
	},

	_domPoint: function (p) {
		var area = this.$n('area'),
			leaf = p && area && area.querySelector('[data-leaf][data-p="' + p.path.join(',') + '"]');
		if (!leaf)
			return null;
		var t = leaf.firstChild;
		if (leaf.hasAttribute('data-zw'))
			return {node: t, offset: 1};
		return {node: t, offset: Math.min(p.offset, t.length)};
	},

	/** Shows the last known selection in the area, which takes the focus back from the toolbar. */
	_restoreSelection: function () {
		var area = this.$n('area'), r = this._sel;
		if (!area || !r || !r.startPoint)
			return;
		var s = this._domPoint(r.startPoint), e = this._domPoint(r.endPoint || r.startPoint);
		if (!s || !e)
			return;
		if (document.activeElement != area)
			area.focus({preventScroll: true});
		this._sentSel = JSON.stringify(r);
		window.getSelection().setBaseAndExtent(s.node, s.offset, e.node, e.offset);
	},

	/** The range with its start before its end, written as the widget writes ranges. */
	_ordered: function (r) {
		var a = point(r.startPoint.path, r.startPoint.offset), e = r.endPoint || r.startPoint, b = point(e.path, e.offset);
		return comparePoints(a, b) <= 0 ? {startPoint: a, endPoint: b} : {startPoint: b, endPoint: a};
	},

	_onSelectionChange: function () {
		if (this._composing)
			return;
		var r = this._domRange(); // null when the selection left the area: the last one is kept
		if (!r)
			return;
		this._sel = r;
		var self = this;
		clearTimeout(this._selTimer);
		this._selTimer = setTimeout(function () { self._flushSelection(); }, 100);
	},

	/** Sends the selection if the server does not have it yet. */
	_flushSelection: function () {
		clearTimeout(this._selTimer);
		this._selTimer = null;
		var r = this._sel;
		if (!r || !this.desktop)
			return;
		var json = JSON.stringify(r);
		if (json != this._sentSel) {
			this._sentSel = json;
			zAu.send(new zk.Event(this, 'onDocpadSelect', {range: r}, {toServer: true}));
		}
	},

	// ---- editing ----

	_onKeyDown: function (e) {
		if (e.key == 'Tab' && !this._inComponent(e.target)) // keeps the focus in the area as a word processor does
			e.preventDefault();
	},

	_onBeforeInput: function (e) {
		var t = e.inputType;
		if (t == 'insertCompositionText' || this._inComponent(e.target))
			return; // the browser shows it, compositionend applies it; components take their own input
		e.preventDefault();
		var r = this._domRange(), tr = t == 'insertFromDrop' && e.getTargetRanges ? e.getTargetRanges()[0] : null;
		if (tr) { // a drop goes where it is dropped, not to the caret
			var dp = this._pointFromDom(tr.startContainer, tr.startOffset);
			r = dp ? {startPoint: dp, endPoint: dp} : null;
		}
		if (!r || !this._doc)
			return;
		this._ops = [];
		var p;
		switch (t) {
		case 'insertText':
		case 'insertReplacementText':
		case 'insertFromPaste':
		case 'insertFromDrop':
		case 'insertFromYank':
			var text = e.data != null ? e.data : e.dataTransfer ? e.dataTransfer.getData('text/plain') : '';
			p = this._insertLines(r, text || '');
			break;
		case 'insertParagraph':
		case 'insertLineBreak':
			p = this._split(r);
			break;
		case 'deleteContentBackward':
		case 'deleteWordBackward':
		case 'deleteSoftLineBackward':
		case 'deleteHardLineBackward':
			p = this._delete(r, true, t == 'deleteWordBackward');
			break;
		case 'deleteContentForward':
		case 'deleteWordForward':
		case 'deleteSoftLineForward':
		case 'deleteHardLineForward':
			p = this._delete(r, false, t == 'deleteWordForward');
			break;
		case 'deleteByCut':
		case 'deleteByDrag':
		case 'deleteContent':
			p = collapsed(r) ? r.startPoint : this._deleteRange(r);
			break;
		default:
			return; // formatting and history keys: the toolbar does those
		}
		this._commit(p || r.startPoint);
	},

	_onCompositionStart: function () {
		this._composing = true;
		this._compRange = this._domRange();
	},

	_onCompositionEnd: function (e) {
		this._composing = false;
		var r = this._compRange;
		this._compRange = null;
		if (!r || !this._doc || this._inComponent(e.target))
			return;
		this._ops = [];
		this._commit(this._insertLines(r, e.data || ''), true);
	},

	/** Applies the collected operations, draws the area, sends them with the new caret. */
	_commit: function (p, redraw) {
		var ops = this._ops;
		this._ops = null;
		this._sel = {startPoint: p, endPoint: p};
		if (ops.length || redraw)
			this._renderArea();
		this._restoreSelection();
		if (ops.length) {
			clearTimeout(this._selTimer);
			this._sentSel = JSON.stringify(this._sel);
			zAu.send(new zk.Event(this, 'onDocpadOperations', {operations: ops, range: this._sel}, {toServer: true}));
		}
	},

	_op: function (op) {
		applyOp(this._doc.root, op);
		this._ops.push(op);
	},

	_nodeAt: function (path) {
		return nodeAt(this._doc.root, path);
	},

	_insertLines: function (r, text) {
		var lines = text.replace(/\r\n?/g, '\n').split('\n'), p = collapsed(r) ? r.startPoint : this._deleteRange(r);
		for (var i = 0; i < lines.length; i++) {
			if (i)
				p = this._split({startPoint: p, endPoint: p});
			p = this._insertText(p, lines[i]);
		}
		return p;
	},

	_insertText: function (p, text) {
		if (!text || !isText(this._nodeAt(p.path)))
			return p;
		this._op({type: 'INSERT_TEXT', path: p.path, offset: p.offset, text: text});
		return point(p.path, p.offset + text.length);
	},

	/** Enter: splits the text leaf at the caret, then its paragraph after that leaf. */
	_split: function (r) {
		var p = collapsed(r) ? r.startPoint : this._deleteRange(r),
			leaf = this._nodeAt(p.path), bp = parentPath(p.path), block = this._nodeAt(bp);
		if (!isText(leaf) || !isParagraph(block))
			return p;
		var i = p.path[p.path.length - 1];
		this._op({type: 'SPLIT_NODE', path: p.path, position: p.offset, properties: props(leaf)});
		this._op({type: 'SPLIT_NODE', path: bp, position: i + 1, properties: props(block)});
		return point(sibling(bp, 1).concat(0), 0);
	},

	/** Backspace (backward) or Delete, of a character or (word) of a word within the text leaf. */
	_delete: function (r, backward, word) {
		if (!collapsed(r))
			return this._deleteRange(r);
		var p = r.startPoint, leaf = this._nodeAt(p.path), text = leaf.text || '', bp = parentPath(p.path),
			block = this._nodeAt(bp), i = p.path[p.path.length - 1], n;
		if (word && (backward ? p.offset > 0 : p.offset < text.length)) {
			var m = backward ? /\S*\s*$/.exec(text.substring(0, p.offset)) : /^\s*\S*/.exec(text.substring(p.offset)),
				from = backward ? p.offset - m[0].length : p.offset;
			this._op({type: 'REMOVE_TEXT', path: p.path, offset: from, text: m[0]});
			return point(p.path, from);
		}
		if (backward && p.offset > 0)
			return this._removeChar(p.path, text, p.offset, true);
		if (!backward && p.offset < text.length)
			return this._removeChar(p.path, text, p.offset, false);
		// at a leaf's edge: the next character is in a neighbour leaf of the paragraph
		for (var j = backward ? i - 1 : i + 1; j >= 0 && j < block.children.length; j += backward ? -1 : 1) {
			n = block.children[j];
			if (!isText(n)) { // an embedded component or image goes as a whole
				this._op({type: 'REMOVE_NODE', path: bp.concat(j), node: clone(n)});
				return backward ? point(bp.concat(j), 0) : p;
			}
			if (n.text) {
				var np = bp.concat(j), q = this._removeChar(np, n.text, backward ? n.text.length : 0, backward);
				return backward ? q : p;
			}
		}
		// at the paragraph's edge: merge with the paragraph before (Backspace) or after (Delete)
		if (backward)
			return bp[bp.length - 1] > 0 ? this._mergeBlock(bp) || p : p;
		var next = sibling(bp, 1);
		return this._nodeAt(next) && this._mergeBlock(next) || p;
	},

	_removeChar: function (path, text, offset, backward) {
		var from = backward ? offset - 1 : offset, len = 1;
		if (backward && from > 0 && /[\uDC00-\uDFFF]/.test(text.charAt(from)) && /[\uD800-\uDBFF]/.test(text.charAt(from - 1))) {
			from--;
			len = 2;
		} else if (!backward && /[\uD800-\uDBFF]/.test(text.charAt(from)) && /[\uDC00-\uDFFF]/.test(text.charAt(from + 1)))
			len = 2;
		this._op({type: 'REMOVE_TEXT', path: path, offset: from, text: text.substr(from, len)});
		return point(path, from);
	},

	/** Merges the paragraph at path into the one before; returns the caret at the seam, or null. */
	_mergeBlock: function (path) {
		var prevPath = sibling(path, -1), prev = this._nodeAt(prevPath), node = this._nodeAt(path);
		if (!isParagraph(prev) || !isParagraph(node))
			return null;
		var pos = prev.children.length;
		this._op({type: 'MERGE_NODE', path: path, position: pos, properties: props(node)});
		var last = prev.children[pos - 1], first = prev.children[pos];
		if (isText(last) && !last.text && pos > 0) { // an empty leaf before the seam goes away
			this._op({type: 'REMOVE_NODE', path: prevPath.concat(pos - 1), node: clone(last)});
			return point(prevPath.concat(pos - 1), 0);
		}
		if (isText(last) && isText(first) && same(last.style, first.style)) {
			var l = last.text.length;
			this._op({type: 'MERGE_NODE', path: prevPath.concat(pos), position: l, properties: props(first)});
			return point(prevPath.concat(pos - 1), l);
		}
		if (isText(last))
			return point(prevPath.concat(pos - 1), last.text.length);
		return point(prevPath.concat(pos), 0);
	},

	/** Deletes a range; returns the collapsed caret at its start. */
	_deleteRange: function (r) {
		var s = r.startPoint, e = r.endPoint, sb = parentPath(s.path), eb = parentPath(e.path), k;
		if (comparePaths(s.path, e.path) == 0) {
			var t = this._nodeAt(s.path).text || '';
			if (e.offset > s.offset)
				this._op({type: 'REMOVE_TEXT', path: s.path, offset: s.offset, text: t.substring(s.offset, e.offset)});
			return s;
		}
		var si = s.path[s.path.length - 1], ei = e.path[e.path.length - 1], sameBlock = comparePaths(sb, eb) == 0;
		if (!sameBlock && (comparePaths(parentPath(sb), parentPath(eb)) != 0
				|| !isParagraph(this._nodeAt(sb)) || !isParagraph(this._nodeAt(eb)))) {
			// across containers (e.g. into a table): only the start paragraph's part goes
			var sbNode = this._nodeAt(sb), li = sbNode.children.length - 1;
			while (li > si && !isText(sbNode.children[li]))
				li--;
			return this._deleteRange({startPoint: s, endPoint: point(sb.concat(li), (sbNode.children[li].text || '').length)});
		}
		var eLeaf = this._nodeAt(e.path);
		if (e.offset > 0)
			this._op({type: 'REMOVE_TEXT', path: e.path, offset: 0, text: (eLeaf.text || '').substring(0, e.offset)});
		if (sameBlock) {
			for (k = ei - 1; k > si; k--)
				this._op({type: 'REMOVE_NODE', path: sb.concat(k), node: clone(this._nodeAt(sb.concat(k)))});
		} else {
			for (k = ei - 1; k >= 0; k--)
				this._op({type: 'REMOVE_NODE', path: eb.concat(k), node: clone(this._nodeAt(eb.concat(k)))});
			for (k = eb[eb.length - 1] - 1; k > sb[sb.length - 1]; k--) {
				var bp = sibling(sb, k - sb[sb.length - 1]);
				this._op({type: 'REMOVE_NODE', path: bp, node: clone(this._nodeAt(bp))});
			}
			var sNode = this._nodeAt(sb);
			for (k = sNode.children.length - 1; k > si; k--)
				this._op({type: 'REMOVE_NODE', path: sb.concat(k), node: clone(this._nodeAt(sb.concat(k)))});
		}
		var sLeaf = this._nodeAt(s.path), st = sLeaf.text || '';
		if (st.length > s.offset)
			this._op({type: 'REMOVE_TEXT', path: s.path, offset: s.offset, text: st.substring(s.offset)});
		if (!sameBlock)
			this._op({type: 'MERGE_NODE', path: sibling(sb, 1), position: si + 1, properties: props(this._nodeAt(sibling(sb, 1)))});
		// the end leaf now follows the start leaf: join them when they look the same
		var a = this._nodeAt(s.path), b = this._nodeAt(sibling(s.path, 1));
		if (isText(a) && isText(b) && same(a.style, b.style)) {
			this._op({type: 'MERGE_NODE', path: sibling(s.path, 1), position: (a.text || '').length, properties: props(b)});
		} else if (isText(a) && isText(b) && !a.text) {
			this._op({type: 'REMOVE_NODE', path: s.path, node: clone(a)});
			return point(s.path, 0);
		}
		return s;
	}
});

})();
