/*
 * Blocking FIFO of objects shared between threads. The semaphore counts queued items: put adds an
 * item under the list lock and releases one permit, and get or tryGet take a permit before
 * removing the oldest item.
 */
package com.lanmerel.cloud.obd.two.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MsgQueue {
    private List<Object> queue = new ArrayList<Object>();
    /**
     * The semaphore is fair, so threads blocked in get are served in the order they started
     * waiting.
     */
    private Semaphore semaphore = new Semaphore(0, true);

    public Boolean put(Object bundle) {
        synchronized (queue) {
            queue.add(bundle);
            semaphore.release();
        }
        return true;
    }

    public Object get() {
        Object node = null;
        try {
            semaphore.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            // An interrupted wait returns null without taking an item.
            return node;
        }
        synchronized (queue) {
            if (queue.size() > 0) {
                node = queue.remove(0);
            }
        }
        return node;
    }

    public Object tryGet(long timeout_ms) {
        Object node = null;
        Boolean acqBoolean = false;
        try {
            acqBoolean = semaphore.tryAcquire(timeout_ms, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return node;
        }
        synchronized (queue) {
            // On timeout no permit was taken, so the permits stay equal to the item count and null
            // is returned.
            if ((queue.size() > 0) && (acqBoolean == true)) {
                node = queue.remove(0);
            }
        }
        return node;
    }
}
