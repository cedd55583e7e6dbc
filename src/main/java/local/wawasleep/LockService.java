/*
 * Watches accessibility events to track which package is in the foreground, and covers that
 * package with a full-screen overlay while the sleep lock applies. onAccessibilityEvent filters
 * events and sets foreground. refresh() weighs foreground against SleepStore status, the allowed
 * list and the keyguard, shows or hides the overlay, and re-runs itself every second. The
 * overlay's two buttons start a navigation to the home screen or to MainActivity; the service
 * waits up to four seconds for the destination, lets it settle for 250 ms, then clears the overlay
 * through dismissForNavigation. All callbacks run on the main-looper handler.
 */
package local.wawasleep;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public final class LockService extends AccessibilityService {
    private static final long NAVIGATION_TIMEOUT_MS = 4000;
    private static final long DESTINATION_SETTLE_MS = 250;
    /**
     * Set in onServiceConnected and cleared in onDestroy; static so setFrogResumed can reach the
     * running instance, null while none is connected.
     */
    private static LockService connected;
    /**
     * Last value passed to setFrogResumed; while true, onAccessibilityEvent skips all other
     * filtering and only completes the frog navigation.
     */
    private static boolean frogResumed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::refresh;
    private final Runnable homeTimeout = this::cancelHomeNavigation;
    private final Runnable homeReady = this::finishHomeNavigation;
    private final Runnable frogTimeout = this::cancelFrogNavigation;
    private final Runnable frogReady = this::finishFrogNavigation;
    private SleepStore store;
    private SleepUi ui;
    private WindowManager windows;
    private KeyguardManager keyguard;
    private View overlay;
    private Set<String> exempt;
    /**
     * Package currently treated as in front; refresh() decides from it alone whether to lock.
     */
    private String foreground;
    /**
     * Package the overlay currently covers, null when no overlay is attached; refresh() compares
     * it with foreground so the same app is never covered twice.
     */
    private String blocked;
    private boolean waitingForHome;
    private boolean waitingForFrog;
    /**
     * First home package seen after the home button was pressed; non-null means homeReady is
     * already scheduled.
     */
    private String homeDestination;
    /**
     * Together with destinationSettledAt: events from this package stamped at or before that
     * uptime are dropped, so the app just covered cannot take the foreground back with late
     * events.
     */
    private String leavingPackage;
    private long destinationSettledAt;
    private final Set<String> homePackages = new HashSet<>();

    /**
     * On true, finishes a pending frog navigation after DESTINATION_SETTLE_MS in place of the
     * four-second timeout, or finishes at once if none is pending; on false, only aborts a pending
     * frog navigation.
     */
    static void setFrogResumed(boolean value) {
        frogResumed = value;
        if (value && connected != null) {
            if (connected.waitingForFrog) {
                connected.handler.removeCallbacks(connected.frogTimeout);
                connected.handler.postDelayed(connected.frogReady, DESTINATION_SETTLE_MS);
            } else {
                connected.finishFrogNavigation();
            }
        } else if (connected != null && connected.waitingForFrog) {
            connected.cancelFrogNavigation();
        }
    }

    @Override protected void onServiceConnected() {
        store = new SleepStore(this);
        ui = new SleepUi(this);
        windows = getSystemService(WindowManager.class);
        keyguard = getSystemService(KeyguardManager.class);
        // exempt() builds a new HashSet on each call, so adding the home packages below changes
        // only this service's set.
        exempt = new AppCatalog(this).exempt();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        homePackages.clear();
        for (ResolveInfo info : getPackageManager().queryIntentActivities(
                home, PackageManager.MATCH_DEFAULT_ONLY))
            if (info.activityInfo != null) homePackages.add(info.activityInfo.packageName);
        // The resolved default home activity is added as well; if it duplicates a queried package,
        // the set keeps one entry.
        ResolveInfo preferred = getPackageManager().resolveActivity(
                home, PackageManager.MATCH_DEFAULT_ONLY);
        if (preferred != null && preferred.activityInfo != null)
            homePackages.add(preferred.activityInfo.packageName);
        exempt.addAll(homePackages);
        // connected is assigned after every field is ready, so setFrogResumed never reaches a
        // half-initialised instance.
        connected = this;
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        // store is null until onServiceConnected, so events arriving earlier are dropped.
        if (store == null || event.getPackageName() == null) return;
        String packageName = event.getPackageName().toString();
        // While frogResumed is true, every event stops here; it only completes a frog navigation
        // that is not already waiting out its settle delay.
        if (frogResumed) {
            if (!waitingForFrog) finishFrogNavigation();
            return;
        }
        if (event.getClassName() == null) return;
        String className = event.getClassName().toString();
        // Events from this app while the overlay is attached are ignored unless their class is
        // MainActivity, and system UI events never change the foreground.
        if (packageName.equals(getPackageName()) && overlay != null && !className.equals(
                MainActivity.class.getName()) || packageName.equals("com.android.systemui")) return;
        // During a frog navigation, events from the covered app, this app or the android package
        // would otherwise reach the cancel calls below and abort the navigation.
        if (waitingForFrog && (packageName.equals(blocked)
                || packageName.equals(getPackageName()) || packageName.equals("android"))) return;
        if (waitingForHome) {
            // The first home package seen fixes homeDestination and schedules homeReady once;
            // later home events return early, so the 250 ms delay is not restarted.
            if (homePackages.contains(packageName)) {
                if (homeDestination == null) {
                    homeDestination = packageName;
                    handler.postDelayed(homeReady, DESTINATION_SETTLE_MS);
                }
                return;
            }
            // The covered app and the android package can still emit events while home opens;
            // returning keeps the wait alive until a home package appears or the timeout fires.
            if (packageName.equals(blocked) || packageName.equals("android"))
                return;
        }
        // Ignore late events from the app being left until the destination has settled.
        boolean fromLeavingPackage = packageName.equals(leavingPackage);
        // For example, if dismissForNavigation ran at uptime 5000 ms, an event from leavingPackage
        // timed 4990 is dropped and one timed 5010 is processed.
        if (fromLeavingPackage
                && event.getEventTime() <= destinationSettledAt) {
            return;
        }
        // Only react to real activities of unknown packages, not transient windows.
        if (!fromLeavingPackage && !packageName.equals(foreground)
                && !exempt.contains(packageName)) {
            // NameNotFoundException means the event's class is not a declared activity of that
            // package, so the event leaves all state untouched; the current foreground, exempt
            // packages and the leaving package skip this lookup.
            try {
                getPackageManager().getActivityInfo(new ComponentName(packageName,
                        className), 0);
            } catch (PackageManager.NameNotFoundException ignored) { return; }
        }
        // Any accepted event ends both pending navigations before the new foreground is applied.
        cancelHomeNavigation();
        cancelFrogNavigation();
        foreground = packageName;
        refresh();
    }

    private void refresh() {
        // Removing the queued check before posting it again below keeps exactly one one-second
        // poll pending, however often refresh runs.
        handler.removeCallbacks(check);
        if (foreground == null || exempt.contains(foreground)) { hide(); return; }
        SleepStore.Status status = store.status();
        // Locks only with the lock active and zero remaining time, the app not on the allowed
        // list, and the keyguard not showing; any non-zero remainingMs leaves the app usable.
        boolean locked = status.locked && status.remainingMs == 0
                && !store.allowed().contains(foreground) && !keyguard.isKeyguardLocked();
        if (!locked) { hide(); }
        else if (!foreground.equals(blocked)) { hide(); show(foreground); }
        handler.postDelayed(check, 1000);
    }

    /**
     * Builds the overlay from SleepUi helpers and attaches it, then records it in overlay and
     * blocked; callers hide any previous overlay first.
     */
    private void show(String packageName) {
        LinearLayout root = ui.column();
        root.setGravity(Gravity.CENTER);
        root.setPadding(ui.dp(24), ui.dp(24), ui.dp(24), ui.dp(24));
        root.setBackgroundColor(0xff171819);
        ui.stretch(root);
        ui.center(root, ui.image("frog_sticker_9.png"), 128, 128);
        ui.space(root, 4);
        TextView title = ui.title("睡觉觉啦", 22);
        title.setTextColor(0xff92c894);
        title.setGravity(Gravity.CENTER);
        ui.center(root, title, MATCH_PARENT, WRAP_CONTENT);
        TextView message = ui.text("呱～放下手机，闭上眼睛休息吧～", 16, 0xff92c894);
        message.setGravity(Gravity.CENTER);
        ui.center(root, message, MATCH_PARENT, WRAP_CONTENT);
        ui.stretch(root);
        Button home = ui.button("好的好的", 0xffb8d6ea, this::returnHome);
        home.setTextColor(0xb3242424);
        ui.setWeight450(home);
        ui.center(root, home, MATCH_PARENT, 52);
        Button open = new Button(this); open.setText("打开蛙蛙");
        ui.setWeight450(open);
        open.setTextColor(0xccd1d1d1);
        TypedValue ripple = new TypedValue();
        if (getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, ripple, true))
            open.setBackgroundResource(ripple.resourceId);
        open.setOnClickListener(ignored -> openFrogHome());
        ui.center(root, open, 230, 48);
        // FLAG_NOT_FOCUSABLE keeps key focus off the overlay while it still takes touches;
        // TYPE_ACCESSIBILITY_OVERLAY is the window type an accessibility service may add without a
        // separate overlay permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                MATCH_PARENT, MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.OPAQUE);
        // On API 30 and later, the view extends under the cutout and the window fits only the
        // navigation bar. The listener pads content by 24 dp plus the status-bar and cutout
        // insets; for example, a 30 px top inset gives a top padding of 30 plus dp(24).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                    .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            params.setFitInsetsTypes(WindowInsets.Type.navigationBars());
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.statusBars()
                                | WindowInsets.Type.displayCutout());
                int padding = ui.dp(24);
                root.setPadding(padding + safe.left, padding + safe.top,
                        padding + safe.right, padding + safe.bottom);
                // Passing 0 with the LIGHT_STATUS_BARS mask clears that flag, so status-bar icons
                // use their light form.
                WindowInsetsController controller = view.getWindowInsetsController();
                if (controller != null) controller.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                return insets;
            });
        }
        windows.addView(root, params);
        overlay = root;
        blocked = packageName;
    }

    /**
     * Only one navigation runs at a time. The timeout is armed before the action, so a home screen
     * that never appears still clears the wait after 4 s. If the global home action fails, the
     * home intent is started directly; if nothing handles it, the wait is cancelled at once.
     */
    private void returnHome() {
        if (waitingForHome || waitingForFrog) return;
        waitingForHome = true;
        handler.postDelayed(homeTimeout, NAVIGATION_TIMEOUT_MS);
        if (!performGlobalAction(GLOBAL_ACTION_HOME)) {
            try { startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException ignored) { cancelHomeNavigation(); }
        }
    }

    /**
     * Does nothing when no home navigation is pending, so hide() and every accepted event can call
     * it unconditionally.
     */
    private void cancelHomeNavigation() {
        if (!waitingForHome) return;
        waitingForHome = false;
        homeDestination = null;
        handler.removeCallbacks(homeTimeout);
        handler.removeCallbacks(homeReady);
    }

    /**
     * Runs after the settle delay; homeDestination is a home package and therefore exempt, so the
     * refresh that follows hides the overlay.
     */
    private void finishHomeNavigation() {
        dismissForNavigation(homeDestination);
    }

    /**
     * Works like returnHome but opens MainActivity with the OPEN_SLEEP_HOME extra. CLEAR_TOP with
     * SINGLE_TOP reuses an existing MainActivity at the top of its task. Completion comes from
     * setFrogResumed(true).
     */
    private void openFrogHome() {
        if (waitingForHome || waitingForFrog) return;
        waitingForFrog = true;
        handler.postDelayed(frogTimeout, NAVIGATION_TIMEOUT_MS);
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra(MainActivity.OPEN_SLEEP_HOME, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try { startActivity(intent); }
        catch (ActivityNotFoundException ignored) { cancelFrogNavigation(); }
    }

    private void cancelFrogNavigation() {
        if (!waitingForFrog) return;
        waitingForFrog = false;
        handler.removeCallbacks(frogTimeout);
        handler.removeCallbacks(frogReady);
    }

    /**
     * With the overlay attached, dismisses it toward this app; otherwise just makes this app,
     * which is exempt, the foreground.
     */
    private void finishFrogNavigation() {
        if (overlay != null) dismissForNavigation(getPackageName());
        else { foreground = getPackageName(); refresh(); }
    }

    /**
     * Stamps the covered app and the current uptime so that app's late events are dropped, then
     * switches foreground; both callers pass an exempt package, so refresh hides the overlay and
     * ends the navigation.
     */
    private void dismissForNavigation(String destination) {
        leavingPackage = blocked;
        destinationSettledAt = SystemClock.uptimeMillis();
        foreground = destination;
        refresh();
    }

    /**
     * Also ends any pending navigation, so removing the overlay always leaves both wait flags
     * false; removeViewImmediate detaches the view synchronously.
     */
    private void hide() {
        cancelHomeNavigation();
        cancelFrogNavigation();
        if (overlay != null) windows.removeViewImmediate(overlay);
        overlay = null; blocked = null;
    }

    /**
     * Stops the one-second poll and removes the overlay.
     */
    @Override public void onInterrupt() { handler.removeCallbacks(check); hide(); }
    /**
     * connected is cleared only while it still points to this instance, so a newer connected
     * instance is kept.
     */
    @Override public void onDestroy() {
        if (connected == this) connected = null;
        onInterrupt();
        super.onDestroy();
    }
}
