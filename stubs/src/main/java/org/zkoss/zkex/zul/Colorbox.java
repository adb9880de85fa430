/*
 * STAND-IN, not the real class. ZK's paid editions are not served by any registry, so this small
 * working replacement takes the place of their Colorbox for the Docpad's colour tools. Its widget
 * (stubs.zul.Colorbox, registered in this module's metainfo/zk/lang-addon.xml) is an HTML colour
 * input.
 */
package org.zkoss.zkex.zul;

import java.io.IOException;
import java.util.Map;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/**
 * Stand-in colour picker: holds a colour as a CSS hex string ("#rrggbb") and posts
 * {@code onChange} (an {@link InputEvent}) after the user picks another colour in the browser.
 */
public class Colorbox extends XulElement {
    private static final long serialVersionUID = 1L;

    static {
        addClientEvent(Colorbox.class, Events.ON_CHANGE, CE_IMPORTANT | CE_REPEAT_IGNORE);
    }

    private String _color = "#000000";

    /**
     * Returns the colour as a CSS hex string, "#000000" by default.
     */
    public String getColor() {
        return _color;
    }

    /**
     * Sets the colour shown, as a CSS hex string such as "#ff0000".
     *
     * @param color the colour; null means "#000000"
     */
    public void setColor(String color) {
        if (color == null) {
            color = "#000000";
        }
        if (!color.equals(_color)) {
            _color = color;
            smartUpdate("color", _color);
        }
    }

    @Override
    protected void renderProperties(ContentRenderer renderer) throws IOException {
        super.renderProperties(renderer);
        render(renderer, "color", _color);
    }

    /**
     * Takes the colour the user picked, then posts {@code onChange}, so that listeners read the
     * new colour with {@link #getColor()}.
     */
    @Override
    public void service(AuRequest request, boolean everError) {
        if (Events.ON_CHANGE.equals(request.getCommand())) {
            Map<String, Object> data = request.getData();
            Object value = data == null ? null : data.get("value");
            String old = _color;
            if (value != null) {
                _color = value.toString();
            }
            Events.postEvent(InputEvent.getInputEvent(request, old));
        } else {
            super.service(request, everError);
        }
    }
}
