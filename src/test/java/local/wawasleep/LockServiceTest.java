/*
 * Robolectric test of LockService's overlay across one lock period. It installs a game, an allowed
 * notes app and a home app, then moves bedtime ten minutes ahead, so the lock, which starts 30
 * minutes before bedtime, already covers now. Each step feeds a window-state event to the service
 * and checks for the overlay. The game is covered, while the notes app, the home screen, the
 * keyguard and the resumed MainActivity are not. The overlay's buttons go home or open the frog,
 * and after a grant the game is no longer covered.
 */
package local.wawasleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LockService service;

    /** A window-state event of packageName's activity, as Android sends it when the app comes to the front. */
    private void front(String packageName) {
        // Idling the main looper for 300 ms before and after the event runs whatever has been
        // posted to it within that time, so overlay() checks the settled windows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        event.setEventTime(SystemClock.uptimeMillis());
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The lock overlay among the windows shown, or null. */
    private View overlay() {
        // Robolectric's window manager shadow lists the views added as windows; the overlay is the
        // one whose texts include its sleep line.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews())
            if (Screen.texts(window).contains("睡觉觉啦")) return window;
        return null;
    }

    @Test public void coversAForeignAppDuringTheLockUntilHomeOrTheFrogOpens() {
        Screen.install(app, "com.example.game/.Main", "游戏", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Screen.install(app, "com.example.notes/.Main", "笔记", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Screen.install(app, "com.example.launcher/.Main", "桌面", Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        SleepStore store = Screen.onboard(app, 600);
        store.saveAllowed(Set.of("com.example.notes"));
        store.changeSchedule(Screen.fromNow(10), 480);
        // The flag is static and can be left set by an earlier test, so it is cleared before the
        // service starts.
        LockService.setFrogResumed(false);
        service = Robolectric.setupService(LockService.class);
        service.onServiceConnected();

        front("com.example.notes");
        assertNull(overlay());
        front("com.example.game");
        assertNotNull(overlay());
        // While the keyguard is locked the overlay is removed, and it must come back after
        // unlocking, because the next step taps it.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(overlay());
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Screen.tap(overlay(), "好的好的");
        // The overlay's first button is expected to perform only the global Home action, with
        // nothing else recorded.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
        front("com.example.game");
        assertNotNull(overlay());
        front("com.example.launcher");
        assertNull(overlay());

        front("com.example.game");
        Screen.tap(overlay(), "打开蛙蛙");
        Intent open = shadowOf(service).getNextStartedActivity();
        assertTrue(open.getBooleanExtra(MainActivity.OPEN_SLEEP_HOME, false));
        // Starting MainActivity with the service's own intent brings the frog to the front, and
        // the overlay goes away; the home page offers the full 30-minute quota.
        ActivityController<MainActivity> frog = Robolectric.buildActivity(MainActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(overlay());
        assertTrue(Screen.texts(frog.get()).contains(app.getString(R.string.quota_available, 30)));

        // Tapping the frog's name opens the profile page. The newIntent that follows, carrying
        // OPEN_SLEEP_HOME, must bring home back, which the quota text proves.
        Screen.tap(frog.get(), "呱呱");
        frog.pause();
        front("com.example.game");
        Screen.tap(overlay(), "打开蛙蛙");
        frog.newIntent(shadowOf(service).getNextStartedActivity()).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(overlay());
        assertTrue(Screen.texts(frog.get()).contains(app.getString(R.string.quota_available, 30)));

        frog.pause();
        // With a granted break running, the game is no longer covered.
        store.grant();
        front("com.example.game");
        assertNull(overlay());
        service.onDestroy();
    }
}
