/*
 * Pairs a scheduled executor with an int id; destroy shuts that executor down, so it takes no new
 * tasks afterwards.
 */
package io.obrifen.doc.collab.lib0;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class IntervalObject {
    private final ScheduledThreadPoolExecutor _executor;
    private final AtomicInteger _taskId = new AtomicInteger(0);
    public IntervalObject(ScheduledThreadPoolExecutor executor, int id) {
        _executor = executor;
        _taskId.set(id);
    }
    public void destroy(){
        _executor.shutdown();
    }
}
