package com.MelroLio.LesBrownMotivationalApp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new number on each call, used as request codes so pending intents stay distinct.
 */
public class UniqueIdGenerator {
    /**
     * Atomic, so concurrent callers get distinct numbers. It starts from 0 in each process, so the
     * first call returns 1.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
