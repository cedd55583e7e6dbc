/*
 * Pure time rules for the nightly lock: valid() checks a configured start minute and sleep length,
 * and window() finds the night whose lock covers a given instant. A night that starts at
 * startMinute has a prebed stage beginning 30 minutes earlier and ends sleepMinutes after the
 * start. window() reports that night from three hours before the start.
 */
package local.wawasleep;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

final class SleepRules {
    /**
     * A sleep length must be 30 to 720 minutes, in 30-minute steps.
     */
    static final int TOTAL = 30, GRANT = 10, MIN_SLEEP = 30, MAX_SLEEP = 720, STEP = 30, ALLOW_LIMIT = 20;
    /**
     * start is a minute of the day, 0 to 1439; for example, start 1380 with sleep 480 passes,
     * while sleep 45 fails the step check.
     */
    static boolean valid(int start, int sleep) { return start >= 0 && start < 1440 && sleep >= MIN_SLEEP && sleep <= MAX_SLEEP && sleep % STEP == 0; }

    static Window window(Instant now, ZoneId zone, int startMinute, int sleepMinutes) {
        LocalDate base = now.atZone(zone).toLocalDate();
        // Trying yesterday, today and tomorrow in that order covers windows that cross midnight.
        // At 01:00 with start 23:00 and 480 minutes, yesterday's night matches first, running
        // 23:00 to 07:00, and the stage is SLEEPING.
        for (int offset = -1; offset <= 1; offset++) {
            LocalDate night = base.plusDays(offset);
            ZonedDateTime sleep = night.atTime(startMinute / 60, startMinute % 60).atZone(zone);
            Instant prebedStart = sleep.minusMinutes(30).toInstant();
            Instant end = sleep.plusMinutes(sleepMinutes).toInstant();
            // Reporting starts 3 hours before sleep, but Window.start is the prebed start, so
            // locked() stays false during the evening's DAY stage.
            if (!now.isBefore(sleep.minusHours(3).toInstant()) && now.isBefore(end))
                return new Window(night.toString(), prebedStart, end,
                        now.isBefore(prebedStart) ? Stage.DAY :
                        now.isBefore(sleep.toInstant()) ? Stage.PREBED : Stage.SLEEPING, true);
        }
        // Outside any evening, start equals end, so locked() is always false.
        return new Window("", now, now, Stage.DAY, false);
    }

    static final class Window {
        /**
         * id is the night's date in ISO form, so a night is named by the day it starts.
         */
        final String id; final Instant start, end; final Stage stage; final boolean evening;
        Window(String id, Instant start, Instant end, Stage stage, boolean evening) {
            this.id = id; this.start = start; this.end = end; this.stage = stage; this.evening = evening;
        }

        /**
         * True from start inclusive up to end exclusive.
         */
        boolean locked(Instant now) { return !now.isBefore(start) && now.isBefore(end); }
    }

    enum Stage { DAY, PREBED, SLEEPING }
}
