package io.obrifen.doc.ui;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.RootNode;
import io.obrifen.doc.api.impl.node.SectionNode;
import io.obrifen.doc.api.impl.node.TextNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.zkoss.json.JSONValue;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;
import org.zkoss.zk.ui.sys.WebAppsCtrl;
import org.zkoss.zk.ui.http.SimpleWebApp;
import org.zkoss.zk.ui.impl.AbstractWebApp;
import org.zkoss.zk.ui.util.Configuration;
import org.zkoss.zul.impl.XulElement;

/**
 * Test support: a mocked ZK execution whose posted events are processed after each request,
 * plus what a Docpad's widget and its user do (select, edit, click).
 */
public final class DocpadDriver implements AutoCloseable {
    private final List<Event> _posted = new ArrayList<>();
    private final Desktop _desktop;

    public DocpadDriver() {
        _desktop = mock(Desktop.class);
        Execution execution = mock(Execution.class, withSettings().extraInterfaces(ExecutionCtrl.class));
        when(execution.getDesktop()).thenReturn(_desktop);
        doAnswer(i -> _posted.add(i.getArgument(0))).when(execution).postEvent(any(Event.class));
        ExecutionsCtrl.setCurrent(execution);
        // Components made outside a page take their uuid from the current web app, and moving
        // one asks its configuration (set directly: its init wants a servlet context).
        SimpleWebApp webApp = new SimpleWebApp();
        try {
            Field config = AbstractWebApp.class.getDeclaredField("_config");
            config.setAccessible(true);
            config.set(webApp, new Configuration());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WebAppsCtrl.setCurrent(webApp);
    }

    /**
     * A composed docpad holding a model of one section whose paragraphs hold the given text nodes.
     */
    public Docpad docpad(TextNode[]... paragraphs) {
        return compose(new Docpad(), paragraphs);
    }

    public <D extends Docpad> D compose(D docpad, TextNode[]... paragraphs) {
        docpad.afterCompose();
        docpad.setModel(model(paragraphs));
        process();
        return docpad;
    }

    public static DocumentModel model(TextNode[]... paragraphs) {
        List<ParagraphNode> blocks = new ArrayList<>();
        for (TextNode[] texts : paragraphs) {
            blocks.add(new ParagraphNode(new ArrayList<>(Arrays.asList(texts))));
        }
        return new DefaultDocumentModel(new RootNode(List.of(new SectionNode(new ArrayList<>(blocks)))));
    }

    /**
     * The widget reports a selection, e.g. select(docpad, "[0,0,0]", 2, "[0,1,0]", 3).
     */
    public void select(Docpad docpad, String startPath, int startOffset, String endPath, int endOffset) {
        request(docpad, "onDocpadSelect", "{\"range\":" + range(startPath, startOffset, endPath, endOffset) + "}");
    }

    public static String range(String startPath, int startOffset, String endPath, int endOffset) {
        return "{\"startPoint\":{\"path\":" + startPath + ",\"offset\":" + startOffset + "},"
                + "\"endPoint\":{\"path\":" + endPath + ",\"offset\":" + endOffset + "}}";
    }

    /**
     * The widget sends an AU request with JSON data.
     */
    @SuppressWarnings("unchecked")
    public void request(Docpad docpad, String command, String data) {
        docpad.service(new AuRequest(_desktop, "docpad", command, (Map<String, Object>) JSONValue.parse(data)), false);
        process();
    }

    /**
     * The user fires an event at a component, e.g. a click.
     */
    public void fire(Component target, String event) {
        send(new Event(event, target));
        process();
    }

    public void click(Component target) {
        fire(target, "onClick");
    }

    /**
     * Returns the tool (or menu item) of the docpad's toolbar with the tooltip.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T tool(Docpad docpad, String tooltip) {
        T found = find(docpad.getFirstChild(), tooltip);
        if (found == null) {
            throw new AssertionError("No tool " + tooltip);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Component parent, String tooltip) {
        for (Component child : parent.getChildren()) {
            if (child instanceof XulElement && tooltip.equals(((XulElement) child).getTooltiptext())) {
                return (T) child;
            }
            T found = find(child, tooltip);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void process() {
        while (!_posted.isEmpty()) {
            send(_posted.remove(0));
        }
    }

    /**
     * Has the target process the event as ZK's event processor does (the servlet-bound web app
     * that Events.sendEvent needs is not on the test classpath).
     */
    private static void send(Event event) {
        try {
            ((ComponentCtrl) event.getTarget()).service(event, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        ExecutionsCtrl.setCurrent(null);
        WebAppsCtrl.setCurrent(null);
    }
}
