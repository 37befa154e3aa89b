package com.fenmevia.quranmajeed.siddiqelminshawi;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /** Returns a request code that no earlier call in this process returned. */
    static int next() {
        return lastCode.incrementAndGet();
    }
}
