/*
 * Checks that BlinkTimer calls its callback on the main looper every half second from start until
 * stop, and that a second start does not add a second schedule.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    @Test
    public void ticksEveryHalfSecondFromStartToStopWhateverTheStartCount() {
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At one tick per 500 ms, 1000 ms gives 2 ticks; two overlapping schedules would give 4.
        assertEquals(2, ticks[0]);

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After stop, another second adds no ticks.
        assertEquals(2, ticks[0]);
    }
}
