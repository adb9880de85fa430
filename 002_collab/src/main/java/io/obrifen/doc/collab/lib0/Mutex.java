/*
 * Shape of the mutexes from MutexFactory: run task, or fallback when busy.
 */
package io.obrifen.doc.collab.lib0;

@FunctionalInterface
public interface Mutex {
    void execute(Runnable task, Runnable fallback);
}
