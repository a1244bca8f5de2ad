/*
 * Delivers queued objects to one listener one at a time. Only the head item is handed over, and
 * the next one is handed over when the head is removed, either by removeHead or by a Handler post
 * after the head's positive delay. add stores a zero delay, so with add alone the queue advances
 * only through removeHead.
 */
package app.api.mapper;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import kotlin.Pair;
import logging.Logger;

public final class DelayedQueue {
    /**
     * Pairs of data and delay in milliseconds; index 0 is the item currently delivered or waiting.
     */
    private final List items = new ArrayList();

    private boolean paused;

    private ResponseCallback listener;

    private static final void advance(DelayedQueue queue) {
        queue.items.remove(0);
        if (queue.items.size() > 0) {
            queue.dispatch((Pair)queue.items.get(0));
        }

    }

    public final void add(Object data) {
        Logger.INSTANCE.debug("scheduler add");
        Pair nextData = new Pair(data, 0);
        this.items.add(nextData);
        // Only an item added to an empty queue is dispatched here; later items wait until the head
        // is removed.
        if (this.items.size() == 1) {
            this.dispatch(nextData);
        }
    }

    /**
     * Items are dropped without notifying the listener, and the next add dispatches again because
     * the size returns to 1.
     */
    public final void clear() {
        if (this.items.size() > 0) {
            List list = (List)(new LinkedList());
            list.addAll((Collection)this.items);
            this.items.removeAll(list);
        }
    }

    public final Object peek() {
        return this.items.size() > 0 ? ((Pair)this.items.get(0)).getFirst() : null;
    }

    public final void removeHead() {
        if (!this.paused) {
            if (this.items.size() > 0) {
                this.items.remove(0);
            }

            if (this.items.size() > 0) {
                this.dispatch((Pair)this.items.get(0));
            }
        }
    }

    public final void dispatch(Pair data) {
        if (!this.paused && this.listener != null) {
            Logger.INSTANCE.debug(this.items.toString());
            ResponseCallback callback = this.listener;
            callback.onResponse(data.getFirst());
            // The second pair value is the delay in milliseconds before moving on to the next item
            if (((Number)data.getSecond()).intValue() > 0) {
                DelayedQueue queue = this;
                (new Handler()).postDelayed(() -> advance(queue), ((Number)data.getSecond()).intValue());
            }
        }
    }

    /**
     * Setting a listener does not deliver an item that is already waiting at the head.
     */
    public final void setListener(ResponseCallback readyListener) {
        this.listener = readyListener;
    }
}
