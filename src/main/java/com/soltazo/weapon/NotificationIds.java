package com.soltazo.weapon;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out notification ids that no other notification of the app uses.
public class NotificationIds {
    /**
     * The first id handed out is 1001. Being atomic, callers on different threads never get the
     * same id.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
