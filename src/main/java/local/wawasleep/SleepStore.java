/*
 * Keeps the onboarding answers, the allowed-app list and the per-window grant ledger in one
 * SharedPreferences file, and derives the current lock state from them on demand. status() is the
 * hub: it asks SleepRules for the window around now, reads that window's spent minutes and any
 * active grant, and returns a Status snapshot. grant(), changeSchedule() and saveAllowed() each
 * call status() first and refuse to write when its answer forbids it. The boot count read at
 * construction decides which clock measures a grant.
 */
package local.wawasleep;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class SleepStore {
    /**
     * Snapshot of one moment: available is what is left of the window's 30-minute allowance, and
     * remainingMs is what is left of the current ten-minute grant.
     */
    static final class Status {
        final SleepRules.Window window; final boolean locked; final int available; final long remainingMs;
        Status(SleepRules.Window window, boolean locked, int available, long remainingMs) { this.window=window; this.locked=locked; this.available=available; this.remainingMs=remainingMs; }
        /**
         * A grant needs a locked window, at least ten minutes left and no grant still running;
         * with 5 minutes available or 3 seconds of grant left, it is refused.
         */
        boolean canGrant() { return locked && available >= SleepRules.GRANT && remainingMs == 0; }
    }
    private static final long GRANT_MS = SleepRules.GRANT * 60 * 1_000L;
    private static final String FROG_BIRTH_DAY = "frogBirthDay";
    private final SharedPreferences prefs; private final int boot;
    /**
     * boot is -1 when the device reports no boot count, which makes status() always use wall-clock
     * time.
     */
    SleepStore(Context context) { prefs = context.getSharedPreferences("sleep_v1", Context.MODE_PRIVATE); boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1); }
    int bedtime() { return prefs.getInt("bedtime", -1); }
    int length() { return prefs.getInt("length", -1); }
    String frog() { return prefs.getString("frog", ""); }
    String name() { return prefs.getString("name", ""); }
    boolean onboarded() { return SleepRules.valid(bedtime(), length()) && !frog().isEmpty() && !name().isEmpty(); }
    void recordBirthDayIfMissing() {
        // Only fills the key for users already onboarded, so calling it repeatedly never moves an
        // existing birth day.
        if (onboarded() && !prefs.contains(FROG_BIRTH_DAY)) prefs.edit().putLong(FROG_BIRTH_DAY, LocalDate.now().toEpochDay()).apply();
    }
    long frogAgeDays() {
        long today = LocalDate.now().toEpochDay();
        // A missing birth day defaults to today, giving age 0; the max keeps the age at 0 if the
        // clock is set back before the stored day.
        return Math.max(0, today - prefs.getLong(FROG_BIRTH_DAY, today));
    }
    boolean complete(String frog, String name, int bedtime, int length) {
        // Onboarding runs once: after it succeeds, later calls return false without writing.
        if (onboarded() || frog.trim().isEmpty() || name.trim().isEmpty() || !SleepRules.valid(bedtime, length)) return false;
        prefs.edit().putString("frog", frog.trim()).putString("name", name.trim()).putInt("bedtime", bedtime).putInt("length", length).putLong(FROG_BIRTH_DAY, LocalDate.now().toEpochDay()).apply(); return true;
    }
    boolean changeSchedule(int bedtime, int length) {
        // Schedule changes are refused before onboarding and while a window is locked.
        if (!onboarded() || status().locked || !SleepRules.valid(bedtime, length)) return false;
        prefs.edit().putInt("bedtime", bedtime).putInt("length", length).apply(); return true;
    }
    /**
     * Returns a new set, so callers may change it without touching the stored one.
     */
    Set<String> allowed() { return new HashSet<>(prefs.getStringSet("allowed", Collections.emptySet())); }
    boolean saveAllowed(Set<String> packages) {
        if (!onboarded() || status().locked || packages.size() > SleepRules.ALLOW_LIMIT) return false;
        prefs.edit().putStringSet("allowed", new HashSet<>(packages)).apply(); return true;
    }
    Status status() {
        Instant now = Instant.now();
        // Not-onboarded users get no window, no lock and the full allowance.
        if (!onboarded()) return new Status(null, false, SleepRules.TOTAL, 0);
        SleepRules.Window window = SleepRules.window(now, ZoneId.systemDefault(), bedtime(), length());
        if (!window.locked(now)) return new Status(window, false, SleepRules.TOTAL, 0);
        // Spent minutes are keyed by window id, so each new window starts again at 0.
        int spent = prefs.getInt("spent:" + window.id, 0); long remaining = 0;
        if (window.id.equals(prefs.getString("grantWindow", ""))) {
            // Prefer the monotonic clock while still in the same boot; fall back to wall time after a reboot.
            long until = prefs.getLong("untilWall", 0), nowValue = now.toEpochMilli();
            // The stored boot defaults to -2, so a missing entry never matches; elapsedRealtime
            // only compares within one boot.
            if (boot >= 0 && prefs.getInt("boot", -2) == boot) { until = prefs.getLong("untilElapsed", 0); nowValue = SystemClock.elapsedRealtime(); }
            // The result is clamped to 0..GRANT_MS and cut at window end: 10 minutes left but 4
            // minutes until the window ends gives 4 minutes.
            remaining = Math.min(Math.max(0, Math.min(until - nowValue, GRANT_MS)), window.end.toEpochMilli() - now.toEpochMilli());
        }
        return new Status(window, true, Math.max(0, SleepRules.TOTAL - spent), remaining);
    }
    boolean grant() {
        Status currentStatus = status(); if (!currentStatus.canGrant()) return false;
        // Each grant spends ten more minutes of the window's allowance.
        prefs.edit().putString("grantWindow", currentStatus.window.id).putInt("spent:" + currentStatus.window.id, 40 - currentStatus.available).putInt("boot", boot).putLong("untilWall", System.currentTimeMillis() + GRANT_MS).putLong("untilElapsed", SystemClock.elapsedRealtime() + GRANT_MS).apply();
        return true;
    }
}
