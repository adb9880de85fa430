package io.obrifen.doc.collab.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The listeners of one type's events. Each listener is called with (event, transaction); a
 * one-argument listener gets the event only.
 */
public class EventHandler<A> {
    private List<Object> _l = new ArrayList<>();

    public List<Object> getList() {
        return _l;
    }

    public static <A> void addEventHandlerListener(EventHandler<A> eventHandler, Consumer<A> f) {
        eventHandler._l.add(f);
    }

    public static <A> void addEventHandlerListener(EventHandler<A> eventHandler, BiConsumer<A, Transaction> f) {
        eventHandler._l.add(f);
    }

    /**
     * Removes the listener by identity.
     */
    public static <A> void removeEventHandlerListener(EventHandler<A> eventHandler, BiConsumer<A, Transaction> f) {
        eventHandler._l.removeIf(g -> g == f);
    }

    /**
     * Calls every listener, in the order added, on a copy of the list, so a listener may add or
     * remove listeners. If listeners throw, all are still called and the first error is rethrown.
     */
    @SuppressWarnings("unchecked")
    public static <A> void callEventHandlerListeners(EventHandler<A> eventHandler, A event, Transaction transaction) {
        RuntimeException error = null;
        for (Object f : new ArrayList<>(eventHandler._l)) {
            try {
                if (f instanceof BiConsumer) {
                    ((BiConsumer<A, Transaction>) f).accept(event, transaction);
                } else {
                    ((Consumer<A>) f).accept(event);
                }
            } catch (RuntimeException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
