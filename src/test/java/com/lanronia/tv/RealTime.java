package com.lanronia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Test host only: idles the main looper, its clock never ahead of real time, until a condition
 * holds. A player's loading and decoding threads work in real time but schedule on that clock,
 * which only moves when the main looper is idled; a clock run ahead of them on a busy host fires
 * the app's own timeouts before the work can be done. Fails after 60 s with what shown() says.
 */
final class RealTime {
    private RealTime() { }

    static void await(BooleanSupplier done, Supplier<?> shown) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out: " + shown.get());
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
