/*
 * An event emitter keyed by name that holds listeners taking one to four arguments. The on methods
 * register listeners, once wraps them in marker types, and off removes them. emit calls every
 * listener registered for a name with the leading arguments it needs. A name stays in the map only
 * while its set is non-empty.
 */
package io.obrifen.doc.collab.lib0;

import io.obrifen.doc.collab.utils.QuadConsumer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ObservableV2 {
    /**
     * Holds listeners of every arity in one set per name; they are told apart by type only when
     * emit runs them.
     */
    private final Map<String, Set>  _observers = Maps.create();

    public <T> void on(String name,Consumer<T> f){
        addObserver(name, f);
    }

    public <T,S> void on(String name,BiConsumer<T, S> f){
        addObserver(name, f);
    }

    public <T,S,U> void on(String name,TriConsumer<T,S,U> f){
        addObserver(name, f);
    }

    public <T,S,U,V> void on(String name,QuadConsumer<T,S,U,V> f){
        addObserver(name, f);
    }

    private void addObserver(String name, Object f){
        // Being a set, registering the same listener object twice keeps one entry.
        _observers.computeIfAbsent(name, k -> Sets.create()).add(f);
    }

    /**
     * Listen to an event that will be called only once.
     */
    public <T> void once(String name, Consumer<T> f){
        // The wrapper is a new object, so off with the original f will not remove it; emit spots
        // the marker type and drops it before calling.
        OnceConsumer<T> wrapper = (T arg) -> {
            f.accept(arg);
        };
        on(name,wrapper);
    }

    public <T,S> void once(String name, BiConsumer<T,S> f){
        OnceBiConsumer<T,S> wrapper = (T arg1, S arg2) -> {
            f.accept(arg1,arg2);
        };
        on(name,wrapper);
    }

    public <T,S,U> void once(String name, TriConsumer<T,S,U> f){
        OnceTriConsumer<T,S,U> wrapper = (T arg1, S arg2,U arg3) -> {
            f.accept(arg1,arg2,arg3);
        };
        on(name,wrapper);
    }

    public <T,S,U,V> void once(String name, QuadConsumer<T,S,U,V> f){
        OnceQuadConsumer<T,S,U,V> wrapper = (T arg1, S arg2,U arg3,V arg4) -> {
            f.accept(arg1,arg2,arg3,arg4);
        };
        on(name,wrapper);
    }

    /**
     * Remove f as callback of the named event.
     */
    public <T> void off(String name, Consumer<T> f) {
        removeObserver(name,f);
    }

    public <T,S> void off(String name, BiConsumer<T,S> f) {
        removeObserver(name,f);
    }

    public <T,S,U> void off(String name, TriConsumer<T,S,U> f) {
        removeObserver(name,f);
    }

    public <T,S,U,V> void off(String name, QuadConsumer<T,S,U,V> f) {
        removeObserver(name,f);
    }

    private void removeObserver(String name, Object f){
        // The Consumer element type is nominal; any arity is removed by equality.
        Set<Consumer<?>> set=_observers.get(name);
        if(set != null){
            set.remove(f);
            if(set.isEmpty()){
                _observers.remove(name);
            }
        }
    }

    public boolean hasObserver(String name){
        // True only while at least one listener is registered, since off drops emptied names.
        return _observers.containsKey(name);
    }

    public void emit(String name, Object... args){
        //做了一个浅拷贝
        Set<Object> observersOrDefault = _observers.getOrDefault(name, Collections.emptySet());
        // emit calls this copy, so listeners that run can call on or off without changing who is
        // called in this round; a HashSet leaves the call order unspecified.
        Set<Object> emittingSet=new HashSet<>(observersOrDefault);
        Iterator<Object> iterator=emittingSet.iterator();
        while (iterator.hasNext()){
            Object next=iterator.next();
            // Once listeners leave the live set before they are called, so a nested emit of the
            // same name will not run them again; an emptied name is dropped as in off.
            if (next instanceof OnceConsumer || next instanceof OnceBiConsumer
                    || next instanceof OnceTriConsumer || next instanceof OnceQuadConsumer) {
                removeObserver(name, next);
            }
            // Each once type extends its base type, so these checks also catch once listeners.
            if (next instanceof Consumer) {
                Consumer f = (Consumer) next;
                // A listener needing more arguments than were passed throws
                // ArrayIndexOutOfBoundsException, and extra arguments are ignored.
                f.accept(args[0]);
            } else if (next instanceof BiConsumer) {
                BiConsumer f = (BiConsumer) next;
                f.accept(args[0],args[1]);
            } else if (next instanceof TriConsumer) {
                TriConsumer f = (TriConsumer) next;
                f.accept(args[0],args[1],args[2]);
            } else if (next instanceof QuadConsumer) {
                QuadConsumer f = (QuadConsumer) next;
                f.accept(args[0],args[1],args[2],args[3]);
            }

        }
    }

    public void destroy(){
        // Drops every listener for every name at once.
        _observers.clear();
    }

    /**
     * These marker types mark listeners registered through once.
     */
    @FunctionalInterface
    interface OnceConsumer<T> extends Consumer<T>{

    }

    @FunctionalInterface
    interface OnceBiConsumer<T,U> extends BiConsumer<T,U>{

    }

    @FunctionalInterface
    interface OnceTriConsumer<T,U,V> extends TriConsumer<T,U,V>{

    }

    @FunctionalInterface
    interface OnceQuadConsumer<T,U,V,W> extends QuadConsumer<T,U,V,W>{

    }
}
