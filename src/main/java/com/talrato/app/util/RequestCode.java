/*
 * Hands out increasing ints from one shared atomic counter, starting at 1 each time the process
 * starts.
 */
package com.talrato.app.util;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCode {
    
    private static final AtomicInteger counter = new AtomicInteger();
    
    public static int generate() {
        return counter.incrementAndGet();
    }
}
