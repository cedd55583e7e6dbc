/*
 * Robolectric tests that drive MainActivity through its pages, using Screen helpers to find and
 * tap views by text. They cover intro validation and its celebration sound, the home page's
 * greeting, lock times and colours, the ten-minute grant, and the authorisation prompt. They also
 * cover schedule and allowed-app saving, which is refused once the lock covers now, and the
 * profile's contact intents. Each page change is checked through the texts the activity shows.
 */
package local.wawasleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity up to resume, so the home page, which onResume draws, is already
     * on screen.
     */
    private MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * True when a shown text equals the formatted string resource.
     */
    private boolean shows(MainActivity activity, int string, Object... args) { return Screen.texts(activity).contains(activity.getString(string, args)); }

    @Test public void onboardingRefusesABlankNameThenSavesPlaysAndShowsHome() {
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Giving every source a 500 ms media info lets the shadow player be created, and the
        // create listener records each player made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        MainActivity activity = start();
        ((EditText) Screen.find(activity, "蛙蛙的名字")).setText("呱呱");
        ((EditText) Screen.find(activity, "你的名字")).setText("  ");
        Screen.tap(activity, "好呀，就这样定啦");
        SleepStore store = new SleepStore(app);
        assertTrue(Screen.texts(activity).contains("呱？两个名字都要写哦～"));
        // A whitespace-only name counts as blank, so nothing is stored and no sound is played.
        assertFalse(store.onboarded());
        assertTrue(played.isEmpty());

        ((EditText) Screen.find(activity, "你的名字")).setText("小明");
        Screen.tap(activity, "好呀，就这样定啦");
        // 1380 and 480 are the intro's untouched defaults, 23:00 and eight hours; the lock start
        // 22:30 on home is 1380 - 30.
        assertEquals("呱呱 小明 1380 480", store.frog() + " " + store.name() + " " + store.bedtime() + " " + store.length());
        assertEquals(R.raw.celebration, played.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
        assertTrue(shows(activity, R.string.lock_start_time, "22:30"));
    }

    @Test public void homeShowsTheFrogGreetingAndLockTimes() {
        SleepStore store = Screen.onboard(app, 600);
        MainActivity activity = start();
        List<String> texts = Screen.texts(activity);
        LocalTime bedtime = LocalTime.MIN.plusMinutes(store.bedtime());
        // The frog's name is the first text on home and the greeting is the second; the greeting
        // is found by its own text because the line is picked at random.
        assertEquals("呱呱", texts.get(0));
        TextView bubble = (TextView) Screen.find(activity, texts.get(1));
        assertEquals(SleepUi.BUBBLE, ((GradientDrawable) bubble.getBackground()).getColor().getDefaultColor());
        assertTrue(shows(activity, R.string.lock_start_time, bedtime.minusMinutes(30).toString()));
        assertTrue(shows(activity, R.string.lock_end_time, bedtime.plusHours(8).toString()));
        // Onboarding with 600 leaves now outside the lock, so there is no grant button.
        assertFalse(Screen.texts(activity).contains("再玩十分钟"));
    }

    @Test public void grantGivesTenMinutesAndShowsWhenTheLockResumes() {
        Screen.onboard(app, 10);
        MainActivity activity = start();
        // With 10 the lock covers now, and the full 30-minute quota is offered.
        assertTrue(shows(activity, R.string.quota_available, 30));
        assertEquals(SleepUi.LOCKED_HOME_TEXT, ((TextView) Screen.find(activity, "呱呱")).getCurrentTextColor());
        Screen.tap(activity, "再玩十分钟");
        // One grant is 600000 ms, shown as 10:00, and leaves 30 - 10 = 20 minutes of quota; the
        // button is disabled while the break runs.
        assertTrue(shows(activity, R.string.lock_resumes_in, "10:00"));
        assertTrue(shows(activity, R.string.quota_remaining, 20));
        assertFalse(Screen.find(activity, "再玩十分钟").isEnabled());
    }

    @Test public void lockAuthorisationShowsUntilTheServiceIsEnabled() {
        Screen.onboard(app, 600);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(shows(activity, R.string.lock_not_authorized));
        Screen.tap(activity, "去开启");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Service:" + new ComponentName(app, LockService.class).flattenToShortString());
        // Pausing and resuming draws home again, which repeats the authorisation check.
        controller.pause().resume();
        assertFalse(shows(activity, R.string.lock_not_authorized));
        assertFalse(Screen.texts(activity).contains("去开启"));
    }

    @Test public void scheduleChangesOutsideTheLockAndIsRefusedInside() {
        SleepStore store = Screen.onboard(app, 600);
        MainActivity activity = start();
        // Tapping the lock-start text opens the schedule page.
        Screen.tap(activity, activity.getString(R.string.lock_start_time, LocalTime.MIN.plusMinutes(store.bedtime() - 30).toString()));
        // A bedtime ten minutes from now, so that the saved schedule's lock covers now.
        LocalTime bedtime = LocalTime.MIN.plusMinutes(Screen.fromNow(10));
        // Length index 0 is expected to mean 30 minutes, so the saved night ends at bedtime plus
        // 30.
        pick(activity, bedtime.getHour(), bedtime.getMinute(), 0);
        Screen.tap(activity, "保存");
        assertEquals(bedtime.getHour() * 60 + bedtime.getMinute() + " 30", store.bedtime() + " " + store.length());
        assertTrue(shows(activity, R.string.lock_end_time, bedtime.plusMinutes(30).toString()));

        Screen.tap(activity, activity.getString(R.string.lock_start_time, bedtime.minusMinutes(30).toString()));
        // Now inside the new lock, any change is refused, and the length stays at 30.
        pick(activity, 1, 0, 15);
        Screen.tap(activity, "保存");
        assertTrue(shows(activity, R.string.sleep_goal_locked));
        assertEquals(30, store.length());
        activity.onBackPressed();
        assertTrue(shows(activity, R.string.lock_start_time, bedtime.minusMinutes(30).toString()));
    }

    /**
     * Sets the schedule page's pickers: hour, minute and the index of the sleep length.
     */
    private static void pick(MainActivity activity, int... values) {
        // NumberPickers are visited in view order, which is hour, minute and sleep length.
        int i = 0;
        for (View view : Screen.views(activity.getWindow().getDecorView()))
            if (view instanceof NumberPicker picker) picker.setValue(values[i++]);
    }

    @Test public void allowedAppsAreSavedAndCountedAndRefusedDuringTheLock() {
        Screen.install(app, "com.example.notes/.Main", "笔记", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Screen.install(app, "com.example.game/.Main", "游戏", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        SleepStore store = Screen.onboard(app, 600);
        MainActivity activity = start();
        Screen.tap(activity, activity.getString(R.string.allow_count, 0));
        // 20 is the allowed-app limit shown in the title.
        assertTrue(shows(activity, R.string.allow_title_count, 0, 20));
        assertTrue(shows(activity, R.string.default_allowed_app));
        // Tapping the app's label toggles its row's box, and the count follows.
        Screen.tap(activity, "笔记");
        assertTrue(shows(activity, R.string.allow_title_count, 1, 20));
        Screen.tap(activity, "保存");
        assertEquals(Set.of("com.example.notes"), store.allowed());
        assertTrue(shows(activity, R.string.allow_count, 1));

        // A bedtime ten minutes ahead puts now inside the lock, so the next save is refused and
        // the saved set is kept.
        store.changeSchedule(Screen.fromNow(10), 480);
        Screen.tap(activity, activity.getString(R.string.allow_count, 1));
        Screen.tap(activity, "游戏");
        Screen.tap(activity, "保存");
        assertTrue(Screen.texts(activity).contains("锁定期间不能修改允许的应用"));
        assertEquals(Set.of("com.example.notes"), store.allowed());
    }

    @Test public void profileShowsTheFrogAndEachContactRowStartsItsIntent() {
        Screen.onboard(app, 600);
        MainActivity activity = start();
        Screen.tap(activity, "呱呱");
        // The frog's age is 0 days on the day of onboarding.
        assertTrue(Screen.texts(activity).containsAll(List.of("呱呱", "已经 0 天啦")));
        String[][] rows = {{"常见问题", Intent.ACTION_VIEW, activity.getString(R.string.developer_faq_url)},
                {"X", Intent.ACTION_VIEW, activity.getString(R.string.developer_x_url)},
                {"小红书", Intent.ACTION_VIEW, activity.getString(R.string.developer_xiaohongshu_url)},
                {"邮件联系", Intent.ACTION_SENDTO, "mailto:" + activity.getString(R.string.developer_email)}};
        for (String[] row : rows) {
            Screen.tap(activity, row[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Each row is expected to start an intent with its action and data; mail uses SENDTO
            // with a mailto URI.
            assertEquals(row[1] + " " + row[2], started.getAction() + " " + started.getData());
        }
        activity.onBackPressed();
        assertTrue(shows(activity, R.string.allow_count, 0));
    }
}
