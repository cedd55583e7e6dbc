/*
 * Queries the package manager for two app sets: the packages the lock must never cover, and the
 * launchable apps offered for choice as sorted Entry objects. exempt() merges into one set the
 * fixed system packages, this app, every home activity, the default dialer and SMS packages, and
 * the system alarm handlers; LockService then adds its own home lookup to that set. applications()
 * keeps one Entry per enabled package other than this app. Entries are ordered by label under the
 * default locale's Collator, with package name breaking ties.
 */
package local.wawasleep;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.AlarmClock;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AppCatalog {
    private final Context context;
    private final PackageManager pm;

    AppCatalog(Context context) {
        this.context = context;
        this.pm = context.getPackageManager();
    }

    Set<String> exempt() {
        Set<String> result = new HashSet<>();
        result.add(context.getPackageName());
        result.add("android");
        result.add("com.android.systemui");
        result.add("com.android.settings");

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category, so
        // every installed home screen that can answer the home intent is exempt, not only the
        // current default.
        pm.queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)
                .forEach(info -> result.add(info.activityInfo.packageName));

        // The dialer is looked up only when the telecom service exists; add() skips a null or
        // empty package name.
        TelecomManager telecom = context.getSystemService(TelecomManager.class); if (telecom != null) add(result, telecom.getDefaultDialerPackage());
        add(result, Telephony.Sms.getDefaultSmsPackage(context));

        Intent alarm = new Intent(AlarmClock.ACTION_SET_ALARM);
        // MATCH_SYSTEM_ONLY keeps only alarm handlers from system apps, so a user-installed app
        // that also answers ACTION_SET_ALARM is not exempted by this step.
        pm.queryIntentActivities(alarm, PackageManager.MATCH_SYSTEM_ONLY)
                .forEach(info -> result.add(info.activityInfo.packageName));

        return result;
    }

    List<Entry> applications() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<Entry> result = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            ApplicationInfo app = info.activityInfo.applicationInfo;
            // packages.add returns false for a package already seen, so an app with several
            // launcher activities yields only the Entry of the first one returned; disabled apps
            // and this app are skipped.
            if (app.enabled && !app.packageName.equals(context.getPackageName()) && packages.add(app.packageName))
                result.add(new Entry(app.packageName, info.loadLabel(pm).toString(),
                        app.category,
                        info.loadIcon(pm).getConstantState()));
        }
        Collator collator = Collator.getInstance();
        result.sort((first, second) -> {
            int compare = collator.compare(first.label, second.label);
            // Labels that the Collator ranks equal fall back to package name order, so two apps
            // with the same label still sort deterministically.
            return compare == 0 ? first.packageName.compareTo(second.packageName) : compare;
        });
        return result;
    }

    private static void add(Set<String> result, String role) {
        if (role != null && !role.isEmpty()) result.add(role);
    }

    static final class Entry {
        final String packageName;
        final String label;
        final int category;
        final Drawable.ConstantState icon;

        Entry(String packageName, String label, int category,
              Drawable.ConstantState icon) {
            this.packageName = packageName;
            this.label = label;
            this.category = category;
            this.icon = icon;
        }

        /**
         * Falls back to the platform default app icon when the loaded icon had no constant state.
         */
        Drawable newIcon(Context context) {
            return icon == null ? context.getDrawable(android.R.drawable.sym_def_app_icon)
                    : icon.newDrawable(context.getResources());
        }
    }
}
