package com.mivorio.dev241078.app883936;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call gives a new one, so no two intents collapse. */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
