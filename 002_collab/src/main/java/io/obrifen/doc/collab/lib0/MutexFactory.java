/*
 * Builds try-lock mutexes over one atomic token: a task runs only if the token is free, and a
 * caller that finds it taken runs the fallback or nothing.
 */
package io.obrifen.doc.collab.lib0;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * mutual exclude 互斥
 */
public class MutexFactory {
    private MutexFactory(){}
    public static Mutex createMutex(){
        final AtomicBoolean token = new AtomicBoolean(true);
        return (task, fallback) -> {
            // The lock is not reentrant, so a task that calls the same mutex gets the fallback;
            // finally frees the token even if task throws.
            if(token.compareAndSet(true,false)) {
                try {
                    task.run();
                }finally {
                    token.set(true);
                }
            }else if(fallback != null){
                fallback.run();
            }
        };
    }
}
