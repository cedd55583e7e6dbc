/*
 * The app's start. A first launch shows the intro page, which asks for the frog's name, the user's
 * name, the bedtime and the sleep length and hands them to SleepStore.complete(); after that the
 * home page shows the frog, its greeting, the night's lock times, the ten-minute grant and the
 * lock's authorisation, and leads to the schedule, allowed-apps and profile pages. Every page is
 * built in code through SleepUi; Back from a sub-page returns home. LockService opens this
 * activity with OPEN_SLEEP_HOME and learns from onResume and onPause that the frog is in front.
 */
package local.wawasleep;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * Extra that LockService puts on the intent it starts; when onNewIntent sees it set to true,
     * an onboarded user is sent back to the home page from whatever sub-page was showing.
     */
    static final String OPEN_SLEEP_HOME = "local.wawasleep.OPEN_SLEEP_HOME";
    /**
     * Shared by every page, and each page reads the names, schedule and status from it when drawn,
     * so drawing a page again shows the current values.
     */
    private SleepStore store;
    private SleepUi ui;
    /**
     * True while the home page is shown; onResume draws it again and Back leaves the app from it.
     */
    private boolean onHome;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new SleepStore(this);
        ui = new SleepUi(this);
        // The home page, also the one OPEN_SLEEP_HOME asks for, is drawn by onResume, which follows
        // onCreate and onNewIntent alike.
        onHome = store.onboarded();
        // Before onboarding, the intro is drawn here and onHome stays false, so onResume leaves
        // the intro in place instead of drawing home over it.
        if (onHome) store.recordBirthDayIfMissing(); else intro();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent, not the one the activity was first
        // created with.
        setIntent(intent);
        // Without the extra, onHome is unchanged, so an open sub-page stays open after resume;
        // with it, onHome becomes true only for an onboarded user, because the intro has to be
        // finished first.
        if (intent.getBooleanExtra(OPEN_SLEEP_HOME, false)) onHome = store.onboarded();
    }

    @Override protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause before super, so LockService sees the frog as in front
        // from resume until pause.
        LockService.setFrogResumed(true);
        // Drawing home again on each resume refreshes the lock status, the grant countdown and the
        // authorisation check, for example after the user returns from the accessibility settings.
        if (onHome) home();
    }

    @Override protected void onPause() {
        LockService.setFrogResumed(false);
        super.onPause();
    }

    @Override public void onBackPressed() {
        // On the home page, or while the intro is unfinished, Back does the default and leaves;
        // from the schedule, allowed-apps or profile page it draws home instead.
        if (onHome || !store.onboarded()) super.onBackPressed(); else home();
    }

    /**
     * Sets a new scrolling page as the content and returns its column; only home() sets onHome.
     */
    private LinearLayout page() {
        // Cleared first so that the intro and every sub-page count as not home; home() sets it
        // again only after calling page().
        onHome = false;
        LinearLayout page = ui.column();
        page.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        // Replacing the content view drops the previous page's views along with their listeners.
        setContentView(scroll);
        return page;
    }

    private void intro() {
        LinearLayout page = page();
        ui.center(page, ui.frog("intro"), 180, 180);
        page.addView(ui.cardTitle("呱～你好呀！给我起个名字，再告诉我你几点睡觉吧～"));
        EditText frog = field(page, "蛙蛙的名字");
        EditText name = field(page, "你的名字");
        // Defaults are 23:00 (23 * 60 = 1380) and eight hours (8 * 60 = 480), and these are saved
        // if the pickers are left untouched.
        ScheduleChoice choice = new ScheduleChoice(page, 23 * 60, 8 * 60);
        TextView message = ui.text("", 14, SleepUi.MUTED);
        ui.space(page, 16);
        page.addView(ui.reply("好呀，就这样定啦", click -> {
            // complete refuses when either name is blank, and the tests show that a
            // whitespace-only name counts as blank; on refusal nothing is saved, no sound plays
            // and the page stays.
            if (!store.complete(frog.getText().toString(), name.getText().toString(), choice.bedtime(), choice.length())) {
                message.setText("呱？两个名字都要写哦～");
                return;
            }
            // create() gives null where the sound cannot be played; then it is skipped.
            MediaPlayer player = MediaPlayer.create(this, R.raw.celebration);
            // The completion listener releases the player once the sound ends; home is drawn at
            // once without waiting for the sound.
            if (player != null) { player.setOnCompletionListener(MediaPlayer::release); player.start(); }
            home();
        }));
        page.addView(message);
    }

    private EditText field(LinearLayout page, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        page.addView(field);
        return field;
    }

    private void home() {
        LinearLayout page = page();
        // Must come after page(), which clears the flag.
        onHome = true;
        SleepStore.Status status = store.status();
        // Text colour switches while the lock is on, and every text on the page uses it.
        int color = status.locked ? SleepUi.LOCKED_HOME_TEXT : SleepUi.TEXT;
        // The frog and its name lead to the profile.
        LinearLayout frog = ui.column();
        TextView title = ui.pageTitle(store.frog());
        title.setTextColor(color);
        title.setGravity(Gravity.CENTER);
        frog.addView(title);
        ui.center(frog, ui.frog("home"), 180, 180);
        frog.setOnClickListener(click -> profile());
        page.addView(frog);
        ui.center(page, image(R.drawable.speech_bubble_tail), 24, 12);
        // Without a window the greeting is picked with a null stage, which FrogLines treats like
        // daytime.
        TextView bubble = ui.text(FrogLines.pick(status.window == null ? null : status.window.stage, store.name()), 15, color);
        bubble.setBackground(ui.shape(SleepUi.BUBBLE, 16));
        bubble.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
        page.addView(bubble);
        ui.space(page, 16);

        LinearLayout lock = ui.card();
        // The lock starts 30 minutes before bedtime and ends at bedtime plus length. With bedtime
        // 1380 and length 480 the card shows 22:30 and 1860 minutes, which clock() wraps to 07:00.
        lock.addView(ui.text(getString(R.string.lock_start_time, clock(store.bedtime() - 30)), 16, color));
        lock.addView(ui.text(getString(R.string.lock_end_time, clock(store.bedtime() + store.length())), 16, color));
        lock.setOnClickListener(click -> schedule());
        page.addView(lock);
        ui.space(page, 12);
        LinearLayout apps = ui.card();
        apps.addView(ui.text(getString(R.string.allow_count, store.allowed().size()), 16, color));
        apps.setOnClickListener(click -> allowedApps());
        page.addView(apps);

        if (status.locked) {
            ui.space(page, 12);
            // A positive remainingMs means a granted break is running; otherwise the lock holds,
            // and only the unused quota is shown.
            if (status.remainingMs > 0) {
                // Rounds up to whole seconds so that a positive remainder never shows as 0:00. For
                // example, 600000 ms becomes 600 s, shown as 10:00, and 1 ms shows as 0:01.
                long seconds = (status.remainingMs + 999) / 1000;
                page.addView(ui.text(getString(R.string.lock_resumes_in, String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)), 16, color));
                page.addView(ui.text(getString(R.string.quota_remaining, status.available), 14, color));
            } else {
                page.addView(ui.text(getString(R.string.quota_available, status.available), 14, color));
            }
            // A successful grant draws home again so the countdown and the remaining quota appear;
            // a refused grant changes nothing.
            Button grant = ui.button("再玩十分钟", SleepUi.YELLOW, () -> { if (store.grant()) home(); });
            // The button stays visible but disabled whenever canGrant is false, for example while
            // a break is already running.
            grant.setEnabled(status.canGrant());
            page.addView(grant);
        }
        // Checked on every draw, whether or not the lock is on.
        if (!authorized()) {
            ui.space(page, 12);
            page.addView(ui.text(getString(R.string.lock_not_authorized), 14, color));
            page.addView(ui.button("去开启", SleepUi.GREEN, () -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))));
        }
    }

    /**
     * Whether Settings lists LockService among the enabled accessibility services.
     */
    private boolean authorized() {
        // The setting holds the enabled services as colon-separated flattened component names, or
        // is null when none is set.
        String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(this, LockService.class);
        // unflattenFromString reads both the full form and the short "pkg/.Cls" form; a malformed
        // entry gives null, which never equals the service.
        if (enabled != null) for (String entry : enabled.split(":")) if (service.equals(ComponentName.unflattenFromString(entry))) return true;
        return false;
    }

    private void schedule() {
        LinearLayout page = page();
        page.addView(ui.pageTitle("睡眠目标"));
        page.addView(ui.text("现在：" + clock(store.bedtime()) + " 睡觉，睡 " + duration(store.length()), 14, SleepUi.SECONDARY_TEXT));
        // The pickers open at the saved schedule.
        ScheduleChoice choice = new ScheduleChoice(page, store.bedtime(), store.length());
        TextView message = ui.text("", 14, SleepUi.MUTED);
        page.addView(ui.button("保存", SleepUi.YELLOW, () -> {
            // changeSchedule refuses while the lock covers now; the page then stays open with the
            // reason shown below the button.
            if (store.changeSchedule(choice.bedtime(), choice.length())) home(); else message.setText(R.string.sleep_goal_locked);
        }));
        page.addView(message);
    }

    private void allowedApps() {
        LinearLayout page = page();
        // Ticks edit this set, and Save hands it to saveAllowed.
        Set<String> ticked = store.allowed();
        TextView title = ui.pageTitle("");
        // Run after every tick, so the title shows the count against ALLOW_LIMIT even past the
        // limit; the limit is enforced only when saving.
        Runnable count = () -> title.setText(getString(R.string.allow_title_count, ticked.size(), SleepRules.ALLOW_LIMIT));
        count.run();
        page.addView(title);
        page.addView(ui.text(getString(R.string.default_allowed_app), 13, SleepUi.SECONDARY_TEXT));
        for (AppCatalog.Entry entry : new AppCatalog(this).applications()) {
            LinearLayout row = ui.row();
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(entry.newIcon(this));
            row.addView(icon, ui.dp(36), ui.dp(36));
            row.addView(ui.text(entry.label, 15, SleepUi.TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            CheckBox tick = new CheckBox(this);
            // The box is checked before its listener is attached, so the initial state neither
            // changes the set nor reruns the count.
            tick.setChecked(ticked.contains(entry.packageName));
            tick.setOnCheckedChangeListener((box, checked) -> {
                if (checked) ticked.add(entry.packageName); else ticked.remove(entry.packageName);
                count.run();
            });
            row.addView(tick);
            // A tap anywhere on the row toggles the box, which runs the listener above.
            row.setOnClickListener(click -> tick.toggle());
            row.setMinimumHeight(ui.dp(52));
            page.addView(row);
        }
        TextView message = ui.text("", 14, SleepUi.MUTED);
        page.addView(ui.button("保存", SleepUi.YELLOW, () -> {
            if (store.saveAllowed(ticked)) home();
            else message.setText(store.status().locked ? "锁定期间不能修改允许的应用" : "最多只能允许 " + SleepRules.ALLOW_LIMIT + " 个应用");
        }));
        page.addView(message);
    }

    private void profile() {
        LinearLayout page = page();
        ui.center(page, ui.frog("profile"), 180, 180);
        TextView name = ui.title(store.frog(), 22);
        name.setGravity(Gravity.CENTER);
        page.addView(name);
        TextView age = ui.text("已经 " + store.frogAgeDays() + " 天啦", 14, SleepUi.SECONDARY_TEXT);
        age.setGravity(Gravity.CENTER);
        page.addView(age);
        ui.space(page, 16);
        LinearLayout contact = ui.card();
        contact(contact, "常见问题", new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer_faq_url))));
        contact(contact, "X", new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer_x_url))));
        contact(contact, "小红书", new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer_xiaohongshu_url))));
        contact(contact, "邮件联系", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.developer_email))));
        page.addView(contact);
    }

    private void contact(LinearLayout card, String label, Intent intent) {
        LinearLayout row = ui.row();
        // Zero width with weight 1 lets the label take all the width left, which pushes the
        // chevron to the row's end.
        row.addView(ui.cardTitle(label), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(image(R.drawable.contact_chevron), ui.dp(16), ui.dp(16));
        row.setMinimumHeight(ui.dp(48));
        row.setContentDescription(label);
        row.setOnClickListener(click -> startActivity(intent));
        card.addView(row, MATCH_PARENT, WRAP_CONTENT);
    }

    private ImageView image(int drawable) {
        ImageView view = new ImageView(this);
        view.setImageResource(drawable);
        return view;
    }

    /**
     * A minute of the day as HH:mm; minutes outside the day wrap around midnight.
     */
    private static String clock(int minute) { return LocalTime.MIN.plusMinutes(minute).toString(); }

    /**
     * Splits minutes into hours and zero-padded minutes: 480 gives "8 小时 00 分" and 30 gives "0 小时
     * 30 分".
     */
    private static String duration(int minutes) { return String.format(Locale.ROOT, "%d 小时 %02d 分", minutes / 60, minutes % 60); }

    /**
     * The bedtime (hour and minute) and sleep length choices of the intro and schedule pages; the
     * length runs from SleepRules.MIN_SLEEP to MAX_SLEEP in STEP minutes, as SleepRules.valid wants.
     */
    private final class ScheduleChoice {
        private final NumberPicker hour, minute, length;

        ScheduleChoice(LinearLayout page, int bedtime, int sleep) {
            // The labels "00" to "59" serve the minute picker, and their first 24 serve the hour
            // picker.
            String[] minutes = new String[60], lengths = new String[SleepRules.MAX_SLEEP / SleepRules.STEP];
            for (int i = 0; i < minutes.length; i++) minutes[i] = String.format(Locale.ROOT, "%02d", i);
            // Label i shows MIN_SLEEP + i * STEP minutes, the same sum that length() returns for
            // index i.
            for (int i = 0; i < lengths.length; i++) lengths[i] = duration(SleepRules.MIN_SLEEP + i * SleepRules.STEP);
            page.addView(ui.text("几点睡觉", 14, SleepUi.SECONDARY_TEXT));
            LinearLayout time = ui.row();
            time.setGravity(Gravity.CENTER);
            time.addView(hour = picker(Arrays.copyOf(minutes, 24), bedtime / 60));
            time.addView(ui.title(":", 20));
            time.addView(minute = picker(minutes, bedtime % 60));
            page.addView(time);
            page.addView(ui.text("睡多久", 14, SleepUi.SECONDARY_TEXT));
            // The inverse of length(): a sleep of MIN_SLEEP + k * STEP opens the picker at index
            // k.
            length = picker(lengths, (sleep - SleepRules.MIN_SLEEP) / SleepRules.STEP);
            ui.center(page, length, WRAP_CONTENT, WRAP_CONTENT);
        }

        /**
         * Picks an index into labels, which the picker shows in its place.
         */
        private NumberPicker picker(String[] labels, int value) {
            NumberPicker picker = new NumberPicker(MainActivity.this);
            picker.setMinValue(0);
            // The range 0 to labels.length - 1 has exactly one value per label, as
            // setDisplayedValues needs. The range is set before setValue so that the start value
            // is taken within it.
            picker.setMaxValue(labels.length - 1);
            picker.setDisplayedValues(labels);
            picker.setValue(value);
            return picker;
        }

        /**
         * Hour index 23 and minute index 0 give 23 * 60 + 0 = 1380.
         */
        int bedtime() { return hour.getValue() * 60 + minute.getValue(); }

        int length() { return SleepRules.MIN_SLEEP + length.getValue() * SleepRules.STEP; }
    }
}
