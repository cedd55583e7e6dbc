package local.wawasleep;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: launches MainActivity as the launcher does and prints each text it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("local.wawasleep", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Screen.texts(activity).forEach(System.out::println);
    }
}
