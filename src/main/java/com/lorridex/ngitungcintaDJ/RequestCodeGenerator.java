package com.lorridex.ngitungcintaDJ;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents of the app share one.
 */
public final class RequestCodeGenerator {
    /**
     * Starts at 1000, so the first code is 1001; the atomic increment keeps concurrent callers
     * from sharing a code.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
