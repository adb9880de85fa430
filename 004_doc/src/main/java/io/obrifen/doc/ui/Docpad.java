package io.obrifen.doc.ui;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentModelListener;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.DocumentOperationBatch;
import io.obrifen.doc.api.DocumentRange;
import io.obrifen.doc.api.DocumentSelectableModel;
import io.obrifen.doc.api.Range;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.node.ComponentNode;
import io.obrifen.doc.api.impl.node.DocumentNodeLazyIterator;
import io.obrifen.doc.api.impl.operation.DefaultDocumentOperationFactory;
import io.obrifen.doc.ui.tool.DefaultToolManager;
import io.obrifen.doc.ui.tool.Tool;
import io.obrifen.doc.ui.tool.ToolInserter;
import io.obrifen.doc.ui.tool.ToolManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zk.ui.sys.ComponentsCtrl;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.Div;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.impl.XulElement;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A document editor: it holds a {@link DocumentModel}, shows a toolbar built by the inserters of
 * its {@link ToolManager}, and keeps the model in step with its browser widget
 * ({@code docpad.Docpad}).
 * <p>
 * Children: first a {@code Div} with sclass {@code z-docpad-toolbar-wrapper} holding the
 * {@link Toolbar}; the visibility of that wrapper shows or hides the toolbar. Then a {@code Div}
 * with sclass {@code z-docpad-components} holding the ZK components of the document's
 * {@link ComponentNode}s; the widget moves each one's DOM to the inline spot of the component node
 * with the same uuid.
 * <p>
 * The toolbar is built once, asking the tool manager for the inserter of each {@link Tool} in
 * order and skipping tools with none: after composing when the docpad comes from a ZUL page
 * ({@link #afterCompose()}), otherwise when it is first attached to a page. The tool manager must
 * be set before then; it is a {@link DefaultToolManager} unless one is set.
 * <p>
 * Messages taken from the widget (AU requests, handled in {@link #service(AuRequest, boolean)}):
 * <ul>
 * <li>{@code onDocpadSelect}, data {@code {"range": Range JSON}}: the caret or selection moved.
 * The model's selection is set, then {@code onDocpadChange} is posted.</li>
 * <li>{@code onDocpadOperations}, data {@code {"operations": [operation JSON, ...], "range":
 * Range JSON}} (range optional): the user's edits, applied as one batch from the client (not sent
 * back), then the selection is set, then {@code onDocpadChange} is posted.</li>
 * </ul>
 * Properties sent to the widget:
 * <ul>
 * <li>{@code model}: the JSON string of {@link DocumentModel#toJSON()}, rendered at first and sent
 * again after {@link #setModel(DocumentModel)} and after every batch that did not come from the
 * client (editor commands, undo, redo).</li>
 * <li>{@code selection}: the Range JSON string of the selection, or null; sent with the model.</li>
 * </ul>
 * The server event {@code onDocpadChange} is posted to the docpad after every change of the
 * content or the selection, once the model is up to date; the toolbar tools sync on it.
 */
public class Docpad extends XulElement implements AfterCompose {
	/**
	 * The event posted after each change of the document or its selection.
	 */
	public static final String ON_DOCPAD_CHANGE = "onDocpadChange";
	private static final String ON_DOCPAD_SELECT = "onDocpadSelect";
	private static final String ON_DOCPAD_OPERATIONS = "onDocpadOperations";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	static {
		addClientEvent(Docpad.class, ON_DOCPAD_SELECT, CE_IMPORTANT);
		addClientEvent(Docpad.class, ON_DOCPAD_OPERATIONS, CE_IMPORTANT);
	}

	private DocumentModel _model;
	private ToolManager _toolManager;
	private final Div _toolbarWrapper;
	private final Toolbar _toolbar;
	private final Div _components;
	private boolean _toolbarBuilt;
	/**
	 * True when created from a ZUL page, whose attributes (such as the tool manager) are set only
	 * after the docpad is attached.
	 */
	private final boolean _fromZul;
	private final DocumentModelListener _listener = new DocumentModelListener() {
		@Override
		public void onBatchChange(DocumentOperationBatch batch) {
			syncComponents();
			// A client batch is posted by service, once its selection is set.
			if (!batch.isFromClient()) {
				sendModel();
				postChange();
			}
		}

		@Override
		public void onOperationChange(boolean fromClient, DocumentOperation operation) {
			// Batches are handled as a whole in onBatchChange.
		}
	};

	/**
	 * A docpad holding a new model of one empty paragraph.
	 */
	public Docpad() {
		// Asked before the superclass constructor, which clears the creation info of a ZUL page.
		this(ComponentsCtrl.getCurrentInfo() != null);
	}

	private Docpad(boolean fromZul) {
		_fromZul = fromZul;
		_toolbarWrapper = new Div();
		_toolbarWrapper.setSclass("z-docpad-toolbar-wrapper");
		_toolbar = new Toolbar();
		_toolbarWrapper.appendChild(_toolbar);
		appendChild(_toolbarWrapper);
		_components = new Div();
		_components.setSclass("z-docpad-components");
		appendChild(_components);
		_model = new DefaultDocumentModel();
		_model.addListener(_listener);
	}

	/**
	 * Returns the document model.
	 */
	public DocumentModel getModel() {
		return _model;
	}

	/**
	 * Replaces the document model, sends it to the widget and posts {@code onDocpadChange}. The
	 * toolbar then works on the new model.
	 */
	public void setModel(DocumentModel model) {
		if (model == null) {
			throw new IllegalArgumentException("model");
		}
		if (_model != model) {
			_model.removeListener(_listener);
			_model = model;
			_model.addListener(_listener);
			// Attached first, so that the model sent names the components by their final uuids.
			syncComponents();
			sendModel();
			postChange();
		}
	}

	/**
	 * Returns the tool manager, a {@link DefaultToolManager} unless one was set.
	 */
	public ToolManager getToolManager() {
		if (_toolManager == null) {
			_toolManager = new DefaultToolManager();
		}
		return _toolManager;
	}

	/**
	 * Sets the tool manager that builds the toolbar. Takes effect only before the toolbar is built.
	 */
	public void setToolManager(ToolManager toolManager) {
		_toolManager = toolManager;
	}

	/**
	 * Sets the tool manager by the name of its class, which needs a public no-argument
	 * constructor, e.g. in ZUL {@code toolManager="io.obrifen.doc.io.tool.KkdocIOToolManager"}.
	 */
	public void setToolManager(String className) {
		try {
			setToolManager((ToolManager) Class.forName(className, true, Thread.currentThread().getContextClassLoader())
					.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw UiException.Aide.wrap(e);
		}
	}

	/**
	 * Builds the toolbar, if not yet built. Called by ZK once a ZUL page has composed the docpad.
	 */
	@Override
	public void afterCompose() {
		buildToolbar();
	}

	@Override
	public void onPageAttached(Page newpage, Page oldpage) {
		super.onPageAttached(newpage, oldpage);
		// From ZUL the attributes come after attaching, so afterCompose builds the toolbar.
		if (!_fromZul) {
			buildToolbar();
		}
	}

	private void buildToolbar() {
		if (_toolbarBuilt) {
			return;
		}
		_toolbarBuilt = true;
		ToolManager toolManager = getToolManager();
		for (Tool tool : Tool.values()) {
			ToolInserter inserter = toolManager.getInserter(tool.toString());
			if (inserter != null) {
				inserter.insertTool(this, _toolbar);
			}
		}
	}

	@Override
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		render(renderer, "model", toModelJSON());
		render(renderer, "selection", toSelectionJSON());
	}

	@Override
	public void service(AuRequest request, boolean everError) {
		String command = request.getCommand();
		Map<String, Object> data = request.getData();
		if (ON_DOCPAD_SELECT.equals(command)) {
			setSelection(data.get("range"));
			postChange();
		} else if (ON_DOCPAD_OPERATIONS.equals(command)) {
			List<?> operations = (List<?>) data.get("operations");
			_model.runBatch(true, () -> {
				for (Object operation : operations) {
					DefaultDocumentOperationFactory.create((Map<?, ?>) operation).apply(_model);
				}
			});
			if (data.get("range") != null) {
				setSelection(data.get("range"));
			}
			postChange();
		} else {
			super.service(request, everError);
		}
	}

	private void setSelection(Object range) {
		if (_model instanceof DocumentSelectableModel) {
			((DocumentSelectableModel) _model).setSelection(range == null ? null : MAPPER.convertValue(range, Range.class));
		}
	}

	private String toModelJSON() {
		return _model.toJSON().toString();
	}

	private String toSelectionJSON() {
		if (!(_model instanceof DocumentSelectableModel)) {
			return null;
		}
		DocumentRange selection = ((DocumentSelectableModel) _model).getSelection();
		try {
			return selection == null ? null : MAPPER.writeValueAsString(selection);
		} catch (JsonProcessingException e) {
			throw UiException.Aide.wrap(e);
		}
	}

	private void sendModel() {
		smartUpdate("model", toModelJSON());
		smartUpdate("selection", toSelectionJSON());
	}

	/**
	 * Keeps the components div holding exactly the components of the model's component nodes.
	 */
	private void syncComponents() {
		Set<Component> components = new LinkedHashSet<>();
		new DocumentNodeLazyIterator(_model.getRoot()).stream()
				.filter(ComponentNode.class::isInstance)
				.forEach(node -> components.add(((ComponentNode) node).getComponent()));
		for (Component child : new ArrayList<Component>(_components.getChildren())) {
			if (!components.contains(child)) {
				child.detach();
			}
		}
		for (Component component : components) {
			if (component.getParent() != _components) {
				_components.appendChild(component);
			}
		}
	}

	private void postChange() {
		// Events can only be posted inside a ZK execution.
		if (Executions.getCurrent() != null) {
			Events.postEvent(new Event(ON_DOCPAD_CHANGE, this));
		}
	}
}
