/*
 * Checks both sides of Document: the properties it renders for its client widget, and its handling
 * of a client onChange request, which must throw and leave the stored value unchanged.
 */
package io.obrifen.doc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.io.StringWriter;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.sys.JsContentRenderer;

class DocumentTest {

    @Test
    void rendersItsStateAndRefusesClientChangesPastTheExpiryCheck() throws Exception {
        Document document = new Document();
        document.setValue("<p>hello</p>");
        document.setReadonly(true);

        JsContentRenderer renderer = new JsContentRenderer();
        document.renderProperties(renderer);
        String rendered = renderer.getBuffer().toString();
        // The renderer writes the slash of the closing tag as \/, so the expected text holds that
        // escape.
        assertTrue(rendered.contains("value:'<p>hello<\\/p>'"), rendered);
        assertTrue(rendered.contains("readonly:true"), rendered);

        // A bare mock Desktop is enough here, since the request only carries the onChange command
        // and a new value.
        AuRequest request = new AuRequest(mock(Desktop.class), "onChange", Map.of("value", "changed"));
        assertThrows(RuntimeException.class, () -> document.service(request, false));
        // The refused request must not have changed the value.
        assertEquals("<p>hello</p>", document.getValue());
    }
}
