package local.wawasleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.shadows.ShadowPackageManager;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/** Reads and taps what a page shows, as a user would: by its text. */
final class Screen {
    /**
     * Onboards 呱呱 and 小明 with a bedtime the given minutes from now and eight hours of sleep; a
     * bedtime under 30 minutes away puts now inside the lock.
     */
    static SleepStore onboard(Context context, int bedtimeFromNow) {
        SleepStore store = new SleepStore(context);
        store.complete("呱呱", "小明", fromNow(bedtimeFromNow), 480);
        return store;
    }

    /** The minute of the day that comes the given minutes from now. */
    static int fromNow(int minutes) {
        LocalTime now = LocalTime.now();
        return Math.floorMod(now.getHour() * 60 + now.getMinute() + minutes, 1440);
    }

    /**
     * Installs the activity ("package/.Class") with a filter for the action and categories; its
     * ApplicationInfo may be changed afterwards.
     */
    static ActivityInfo install(Context context, String component, String label, String action, String... categories) {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        ComponentName name = ComponentName.unflattenFromString(component);
        ActivityInfo activity = packages.addActivityIfNotPresent(name);
        activity.nonLocalizedLabel = label;
        packages.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) filter.addCategory(category);
        packages.addIntentFilterForActivity(name, filter);
        return activity;
    }

    static List<View> views(View root) {
        List<View> result = new ArrayList<>();
        result.add(root);
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) result.addAll(views(group.getChildAt(i)));
        return result;
    }

    /**
     * Each text shown, in order; an empty field shows its hint, and a picker the label of its value
     * (Robolectric keeps displayed values out of the picker's own field).
     */
    static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        for (View view : views(root))
            if (view instanceof NumberPicker picker) result.add(picker.getDisplayedValues()[picker.getValue()]);
            else if (view instanceof TextView text && text.getVisibility() == View.VISIBLE && !(view.getParent() instanceof NumberPicker))
                if (text.length() > 0) result.add(text.getText().toString());
                else if (text instanceof EditText && text.getHint() != null) result.add(text.getHint().toString());
        return result;
    }

    static List<String> texts(Activity activity) { return texts(activity.getWindow().getDecorView()); }

    /** The view showing this text or hint, or described by it. */
    static View find(View root, String text) {
        for (View view : views(root))
            if (text.equals(String.valueOf(view.getContentDescription()))
                    || view instanceof TextView shown && (text.equals(shown.getText().toString()) || text.equals(String.valueOf(shown.getHint()))))
                return view;
        throw new AssertionError("not shown: " + text + " in " + texts(root));
    }

    static View find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

    static void tap(Activity activity, String text) { tap(activity.getWindow().getDecorView(), text); }

    /** Taps the text: the click goes to the nearest clickable view that holds it. */
    static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
}
