// Stand-in for the platform's id generator: increasing ids seeded from the clock, unique across runs.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 10);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }
}
