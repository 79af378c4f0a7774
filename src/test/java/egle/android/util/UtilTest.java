/*
 * Exercises small utilities on Robolectric's main looper: Timer, ResultAsyncTask, TypefaceUtil and
 * StringUtils. Timer ticks fire only when time() advances the paused main looper's clock, so the
 * asserted counts depend on exact multiples of the 100 ms period. The async test waits through
 * Host.await until the result arrives, then checks the order of the progress and result callbacks.
 */
package egle.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.lorrarex.Host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Runs every main-looper message that falls due within the span, and this is how the timers'
     * posted ticks fire; nothing fires between calls.
     */
    private static void time(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void timersFireOnceOrRepeatUntilStopped() {
        // The counters live in an array because lambdas can capture only effectively final locals.
        int[] ticks = new int[2];
        Timer once = new Timer(timer -> ticks[0]++);
        once.setSingleShot(true);
        once.start(100);
        Timer repeating = new Timer(timer -> ticks[1]++);
        repeating.start(100);
        // restarting replaces the pending tick instead of adding one
        repeating.start(100);
        // 350 ms covers the ticks due at 100, 200 and 300 ms, hence 1 for the single shot and 3
        // for the repeating timer.
        time(350);
        assertEquals(1, ticks[0]);
        assertFalse(once.isActive());
        assertEquals(3, ticks[1]);
        repeating.stop();
        // After stop, a further 500 ms adds no tick.
        time(500);
        assertEquals(3, ticks[1]);
    }

    @Test
    public void aResultTaskReportsProgressAndItsResult() {
        List<Object> reported = new ArrayList<>();
        ResultAsyncTask<String> task = new ResultAsyncTask<String>(
                (t, result) -> reported.add(result)) {
            @Override
            protected String doInBackground(Void... voids) {
                // Two values are published, but the expected list holds only 50, so the listener
                // receives the first published value; the result arrives after it.
                publishProgress(50, 60);
                return "done";
            }
        };
        task.setOnProgressUpdateListener((t, progress) -> reported.add(progress));
        task.execute();
        Host.await(() -> reported.contains("done"), Duration.ofSeconds(5));
        assertEquals("[50, done]", reported.toString());
    }

    @Test
    public void typefacesAreReplacedFromAssetsAndStringsReadFromStreams() throws Exception {
        Typeface monospace = Typeface.MONOSPACE;
        // A font asset that cannot be found leaves the static MONOSPACE field as it was. A font
        // that is present replaces the field itself, which is why a reference comparison detects
        // the swap.
        TypefaceUtil.overrideStyle(Host.app(), TypefaceUtil.Style.MONOSPACE, "no-such-font.otf");
        assertSame(monospace, Typeface.MONOSPACE);
        TypefaceUtil.overrideStyle(Host.app(), TypefaceUtil.Style.MONOSPACE, "GothamRounded-Book.otf");
        assertNotSame(monospace, Typeface.MONOSPACE);

        // Reading keeps line endings as they are, both CRLF and LF.
        assertEquals("line one\r\nline two\n", StringUtils.create(
                new ByteArrayInputStream("line one\r\nline two\n".getBytes(StandardCharsets.UTF_8)), "UTF-8"));
    }
}
