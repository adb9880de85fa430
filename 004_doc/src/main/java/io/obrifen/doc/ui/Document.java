package io.obrifen.doc.ui;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.io.Files;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.impl.AbstractWebApp;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zkex.util.ObfuscatedString;
import org.zkoss.zul.impl.XulElement;

/**
 * A document editor, the editor will send event/data to server to keep them in sync.
 * <p>Description: Extends ZK framework's ZUL xul element for adding Obrifen Document Editor.
 */
public class Document extends XulElement {
    private static final Logger log = LoggerFactory.getLogger(Document.class);
    /**
     * Computed once from a bundled resource and shared by every instance; only set inside the
     * synchronized check.
     */
    private static LocalDate expiryDate;
    private static final String FAILURE_MESSAGE = new ObfuscatedString(new long[]{3746845835475908250L,
            6390704523429425036L, -1521030926056096422L, 8938267152288030219L, -1687538094466939370L,
            -856424433148168086L, -6478289673443423767L, -8447848251503536706L, 6310656519678880432L,
            -39580471309915262L, -9080287265785897334L, -7427297441879301379L, 1644624367770043997L,
            4891861303897564632L, -718438231553249366L, -2584285420606111061L, -5642149619838560973L,
            -3704436752856959514L, -4613136202154694749L, 6429847219699485178L, -7905258943750204456L,
            -8588710409873203506L, 2786018635341414164L, -1430929867932748390L}).toString();
    private static final String RESOURCE_PATH = new ObfuscatedString(new long[]{-4283175258067716053L,
            -2250746710825505929L, 6152593300887290883L, -3427002902467318534L, 3111531849627786459L}).toString();
    private static final String LOG_ARGUMENT = new ObfuscatedString(new long[]{-6095905810284063604L,
            -1887775871970236619L, 9052775677065871063L, -5103427756638849554L, -4686422718080333061L,
            2796958504168232085L, 473871836239853474L}).toString();
    private static final String DATE_PATTERN = new ObfuscatedString(new long[]{-1535496941084205578L,
            -6149313496609964298L}).toString();
    
    static {
        // Registering these commands lets the client send them to the server, where service
        // handles them.
        addClientEvent(Document.class, Events.ON_CHANGE, CE_IMPORTANT | CE_REPEAT_IGNORE);
        addClientEvent(Document.class, Events.ON_CHANGING, CE_BUSY_IGNORE);
    }

    private String _value = "";
    private String _customConfigurationsPath;

    private boolean _readonly = false;

    /**
     * Returns the value.
     */
    public String getValue() {
        return _value;
    }

    /**
     * Sets the value.
     */
    public void setValue(String value) {
        // Null is stored as an empty string, so getValue never returns null and clearing an
        // already empty value sends no update.
        if (value == null) value = "";
        // The client is only updated when the value actually changes.
        if (!Objects.equals(_value, value)) {
            _value = value;
            smartUpdate("value", _value);
        }
    }

    /**
     * Returns the readonly mode.
     */
    public boolean isReadonly() {
        return _readonly;
    }

    /**
     * Sets the readonly mode.
     *
     * @param readonly default value is false.
     */
    public void setReadonly(boolean readonly) {
        if (_readonly != readonly) {
            _readonly = readonly;
            smartUpdate("readonly", _readonly);
        }
    }
    
    /**
     * Set the relative path to the document editor's configurations JS file.
     *
     * @param url the URL to be set, can be an absolute or relative URL.
     */
    public void setCustomConfigurationsPath(String url) {
    	if (!Objects.equals(_customConfigurationsPath, url)) {
    		this._customConfigurationsPath = url;
    		// The field keeps the raw path; only the client receives the URL encoded for the
    		// current execution.
    		smartUpdate("customConfigurationsPath", getEncodedURL(_customConfigurationsPath));
    	}
    }

	/**
	 * Returns the specified URL encoded by an URL rewriting service of the
	 * running application. If no Desktop available, return an empty String (in
	 * case of unit testing).
	 */
    private String getEncodedURL(String path) {
		Desktop dt = getDesktop();
        // Without a desktop, the client would receive an empty string instead of the path.
        return dt != null ? dt.getExecution().encodeURL(path) : "";
    }

    /**
     * Get the configuration path URL of the document editor.
     */
    public String getCustomConfigurationsPath() {
    	return this._customConfigurationsPath;
    }

    @Override
    protected void renderProperties(ContentRenderer renderer) throws IOException {
        super.renderProperties(renderer);
        render(renderer, "value", _value);
        render(renderer, "readonly", _readonly);
		// The path is only sent to the client once it has been set.
		if (_customConfigurationsPath != null)
			render(renderer, "customConfigurationsPath",
					getEncodedURL(_customConfigurationsPath));
    }

    /**
     * Process an AU request.
     *
     * <p>Handles onChange (updating the value) and onChanging; other commands
     * are passed to the superclass.
     */
    @Override
    public void service(AuRequest request, boolean everError) {
        // Every request runs the expiry check before dispatch, including those passed to the
        // superclass.
        checkExpiry();
        final String cmd = request.getCommand();
        switch(cmd) {
            case Events.ON_CHANGE:
                // The current value serves as the previous value of the event.
                final InputEvent event = InputEvent.getInputEvent(request, _value);
                // The value is stored without smartUpdate because it came from the client.
                _value = event.getValue();
                Events.postEvent(event);
                break;
            case Events.ON_CHANGING:
                // A changing event is posted without storing its value; only onChange updates the
                // field.
                Events.postEvent(InputEvent.getInputEvent(request, _value));
                break;
            default:
                super.service(request, everError);
                break;
        }
    }

    /**
     * Reads a date from a bundled resource once, and throws once six months
     * past that date have elapsed.
     */
    private static synchronized void checkExpiry() {
        // The resource is read only while no date is held; after a failure the next call retries.
        if (expiryDate == null) {
            try (InputStream is = AbstractWebApp.class.getResourceAsStream(RESOURCE_PATH);
                 InputStream stream = is) {
                final String content = new String(Files.readAll(is)).trim();
                final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_PATTERN);
                final LocalDate date = LocalDate.parse(content, formatter);
                // plusMonths clamps to the end of a shorter month, so the 31st becomes that
                // month's last day.
                expiryDate = date.plusMonths(6);
            } catch (Exception e) {
                log.error(e.getMessage(), LOG_ARGUMENT);
            }
        }

        // The check only fails after that date; on the date itself requests still pass.
        if (LocalDate.now().isAfter(expiryDate)) {
            throw new UiException(FAILURE_MESSAGE);
        }
    }

}
