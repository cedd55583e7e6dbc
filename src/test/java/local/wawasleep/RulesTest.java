/*
 * Robolectric tests of the rules the pages and the lock service rest on. SleepRules checks
 * schedule edges and finds the night's stage around an instant. SleepStore allows a single
 * onboarding, a limit of 20 allowed apps, and ten-minute grants spent from a 30-minute nightly
 * quota that end with the night. AppCatalog decides which packages are exempt from the lock and
 * how launcher entries are listed. FrogLines fills in the name, and a null stage speaks as by day.
 */
package local.wawasleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.telecom.TelecomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules that the pages and the lock service rest on, grouped by the class that holds them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void sleepRulesCheckTheScheduleAtItsEdges() {
        // Bedtime runs from 0 to 1439 and length from 30 to 720. 1440 is past the day, 750 is over
        // the maximum, and 45 is refused although it lies in range.
        assertTrue(SleepRules.valid(0, 30));
        assertTrue(SleepRules.valid(1439, 720));
        assertFalse(SleepRules.valid(1440, 480));
        assertFalse(SleepRules.valid(1380, 750));
        assertFalse(SleepRules.valid(1380, 45));
    }

    @Test public void sleepRulesFindTheNightAroundAnInstant() {
        // A night from 23:00 for eight hours, in UTC: prebed from 22:30, the end at 07:00.
        String[][] cases = {{"2026-03-10T21:00:00Z", "2026-03-10 DAY false"}, {"2026-03-10T22:40:00Z", "2026-03-10 PREBED true"},
                {"2026-03-11T01:00:00Z", "2026-03-10 SLEEPING true"}, {"2026-03-11T07:00:00Z", " DAY false"}};
        for (String[] c : cases) {
            Instant now = Instant.parse(c[0]);
            // Bedtime 1380 with length 480 is checked in UTC. At 22:40 the prebed lock holds. At
            // 01:00 the night is still the one of the previous evening's date. At 07:00 the lock
            // is already over and the stage is back to DAY.
            SleepRules.Window window = SleepRules.window(now, ZoneOffset.UTC, 1380, 480);
            assertEquals(c[1], window.id + " " + window.stage + " " + window.locked(now));
        }
    }

    @Test public void completeSavesOnceAndSavedAllowedAppsStopAtTwenty() {
        SleepStore store = Screen.onboard(app, 600);
        // A second complete is refused, and the first names stay.
        assertFalse(store.complete("别的", "别人", 60, 480));
        assertEquals("呱呱 小明", store.frog() + " " + store.name());
        Set<String> packages = new HashSet<>();
        for (int i = 0; i < 21; i++) packages.add("com.example.app" + i);
        // 21 packages are over the limit and nothing is saved; 20 are accepted.
        assertFalse(store.saveAllowed(packages));
        assertTrue(store.allowed().isEmpty());
        packages.remove("com.example.app0");
        assertTrue(store.saveAllowed(packages));
    }

    @Test public void grantsSpendTenOfTheNightsThirtyMinutesOneAtATime() {
        // With a boot count, grants run on the elapsed-time clock, which the test moves on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        SleepStore store = Screen.onboard(app, 10);
        // Starts with 30 minutes. The first grant leaves 20 and a 600000 ms break, and a grant
        // during that break is refused.
        assertTrue(store.grant());
        assertEquals(20, store.status().available);
        assertEquals(600_000, store.status().remainingMs);
        assertFalse(store.grant());
        for (int i = 0; i < 2; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
            // Each ten-minute advance ends the running break, which allows the next grant; three
            // grants spend all 30 minutes, after which grants are refused.
            assertTrue(store.grant());
        }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        assertEquals(0, store.status().available);
        assertFalse(store.grant());
    }

    @Test public void grantEndsWithTheNight() {
        // Bedtime 25 minutes ago and 30 minutes of sleep: the night ends in five minutes or less.
        SleepStore store = new SleepStore(app);
        store.complete("呱呱", "小明", Screen.fromNow(-25), 30);
        assertTrue(store.grant());
        // The break is cut short at the night's end instead of running the full 600000 ms.
        assertTrue(store.status().remainingMs <= 300_000);
    }

    @Test public void appCatalogExemptsTheSystemsRolesButNotAUserAlarmApp() {
        Screen.install(app, "com.example.launcher/.Main", "桌面", Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        // Exempt are the app itself, the home app, the system alarm app, and the default dialer
        // and SMS apps. An alarm app without FLAG_SYSTEM is not exempt.
        Screen.install(app, "com.android.deskclock/.Set", "时钟", AlarmClock.ACTION_SET_ALARM).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        Screen.install(app, "com.example.alarm/.Set", "闹钟", AlarmClock.ACTION_SET_ALARM);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.example.dialer");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        Set<String> exempt = new AppCatalog(app).exempt();
        assertTrue(exempt.containsAll(List.of("local.wawasleep", "com.example.launcher", "com.android.deskclock", "com.example.dialer", "com.example.sms")));
        assertFalse(exempt.contains("com.example.alarm"));
    }

    /** A launcher entry as the package manager answers it, in the order added. */
    private void launcher(String component, String label, boolean enabled) {
        // The ResolveInfo carries the label and the enabled flag that the catalog reads.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = Screen.install(app, component, label, Intent.ACTION_MAIN);
        info.activityInfo.applicationInfo.enabled = enabled;
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Test public void appCatalogListsEachEnabledOtherAppOnceByLabelThenPackage() {
        launcher("com.z/.Main", "alpha", true);
        launcher("com.b/.Main", "Beta", true);
        launcher("com.b/.Other", "Beta 2", true);
        launcher("com.y/.Main", "alpha", true);
        launcher("com.off/.Main", "Off", false);
        launcher("local.wawasleep/.MainActivity", "蛙蛙睡觉", true);
        List<String> listed = new ArrayList<>();
        for (AppCatalog.Entry entry : new AppCatalog(app).applications()) listed.add(entry.packageName + " " + entry.label);
        // Label order ignores case, so "alpha" comes before "Beta". Equal labels fall back to
        // package order, so com.y comes before com.z. com.b appears once, under the label of its
        // first entry. The disabled app and the app itself are left out.
        assertEquals(List.of("com.y alpha", "com.z alpha", "com.b Beta"), listed);
    }

    @Test public void frogLinesReplaceEveryNameAndANullStageSpeaksAsByDay() {
        Set<String> day = new HashSet<>(), none = new HashSet<>();
        // 300 draws per stage look for any unfilled name placeholder, and compare the lines drawn
        // for a null stage with those drawn for DAY.
        for (int i = 0; i < 300; i++) {
            for (SleepRules.Stage stage : SleepRules.Stage.values()) assertFalse(FrogLines.pick(stage, "小明").contains("{name}"));
            day.add(FrogLines.pick(SleepRules.Stage.DAY, "小明"));
            none.add(FrogLines.pick(null, "小明"));
        }
        assertEquals(day, none);
    }
}
