/*
 * The app's start on its host: opens ClearActivity through the launcher intent on Robolectric's
 * device, with 512 of 2048 MB free and two background processes, frees 300 MB while the clear runs
 * and prints what the screen showed. Run it with: mvn -B test -Dtest=StartApp
 */
package com.melrarex.lavaclear;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        LavaClearTest.setAvailable(activityManager, 512);
        shadowOf(activityManager).setProcesses(Arrays.asList(LavaClearTest.process(IMPORTANCE_CACHED, "com.example.cached"),
                LavaClearTest.process(IMPORTANCE_FOREGROUND, "com.example.foreground")));
        ActivityController<? extends Activity> controller = LavaClearTest.launch(app);
        Activity activity = controller.get();
        System.out.println(activity.getClass().getSimpleName() + " opened, ring shows " + LavaClearTest.text(activity, R.id.label) + " used");
        System.out.println("killed: " + shadowOf(activityManager).getBackgroundPackage());

        LavaClearTest.setAvailable(activityManager, 812);
        controller.visible();
        System.out.println(LavaClearTest.text(activity, R.id.release_label) + " " + LavaClearTest.text(activity, R.id.release_size)
                + ", ring shows " + LavaClearTest.text(activity, R.id.label) + " used");
        LavaClearTest.awaitFinishing(activity);
        System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " closed" : " still open"));
        controller.destroy();
    }
}
