/*
 * Robolectric tests open the clear screen through the launcher intent against a faked
 * ActivityManager whose total memory is 2048 MB and whose free memory each test sets. The shadow
 * also holds the process list and reports the package that was killed. Each test launches the
 * activity and checks three things: the labels on screen, the ClearService starts and stops that
 * the application shadow records, and which broadcast receivers are still registered. Some tests
 * change free memory between launch and visible, so the clear reads one value at create and
 * another once it shows. tearDown destroys whatever controllers a test leaves set, and tests that
 * destroy one themselves null the field so it is not destroyed twice.
 */
package com.melrarex.lavaclear;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LavaClearTest {
    /**
     * 1024 * 1024 is computed in int (1048576) and then widened, so products such as 2048 * MB are
     * done in long.
     */
    static final long MB = 1024 * 1024;
    private Application app;
    private ActivityManager activityManager;
    private ActivityController<? extends Activity> activityController;
    private ServiceController<ClearService> serviceController;

    /** Sets the device's free memory in MB; its total is 2048 MB throughout. */
    static void setAvailable(ActivityManager activityManager, long availableMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 2048 * MB;
        info.availMem = availableMb * MB;
        shadowOf(activityManager).setMemoryInfo(info);
    }

    static ActivityManager.RunningAppProcessInfo process(int importance, String pkg) {
        // The pid is fixed at 1 and the package list holds only pkg. Importance is set afterwards
        // because the constructor does not take it.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] {pkg});
        info.importance = importance;
        return info;
    }

    /**
     * Opens the activity that the launcher intent names, as the launcher does, up to resume; the
     * clear's animations run once the caller makes it visible.
     */
    static ActivityController<? extends Activity> launch(Context context) throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.melrarex.lavaclear");
        // The class comes from the launcher intent, so the tests follow whatever activity the
        // manifest launches. asSubclass throws if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // This stops at resume without calling visible, which leaves a caller time to change free
        // memory before the clear's animations run.
        return Robolectric.buildActivity(type, launcher).create().start().postCreate(null).resume();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The default reading is 512 of 2048 MB free, so 1536 MB are used, which is 75%.
        setAvailable(activityManager, 512);
    }

    @After
    public void tearDown() {
        // Each controller is destroyed only if a test left it set, which keeps a second destroy
        // off a controller the test already tore down.
        if (serviceController != null) {
            serviceController.destroy();
        }
        if (activityController != null) {
            activityController.destroy();
        }
    }

    private Activity open() throws Exception {
        activityController = launch(app).visible();
        return activityController.get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The finish Timer is a real thread on wall-clock time: waits up to 5 s for it. */
    static void awaitFinishing(Activity activity) throws InterruptedException {
        // 100 rounds of 50 ms bound the wait at 5 s. The loop stops early once finish has been
        // called.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
        }
    }

    private String nextService(Intent intent) {
        // getNextStartedService and getNextStoppedService give null when their queue is empty, so
        // null passes straight through for assertNull.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void startRealService() {
        serviceController = Robolectric.buildService(ClearService.class).create().startCommand(0, 1);
    }

    private void stopRealService() {
        serviceController.destroy();
        serviceController = null;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper runs the registered receivers before the caller's assertions.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void launcherOpensClearActivityShowingUsedMemory() throws Exception {
        Activity activity = open();
        assertTrue(activity instanceof ClearActivity);
        assertEquals("75%", text(activity, R.id.label));
        // The 75% reading maps to an arc of 0.75 × 360 = 270 degrees.
        assertEquals(270f, ((LavaProgressView) activity.findViewById(R.id.progressBar)).getfArcNum(), 0.01f);
    }

    @Test
    public void clearKillsLessImportantThanServiceShowsFreedAndCloses() throws Exception {
        shadowOf(activityManager).setProcesses(Arrays.asList(
                process(IMPORTANCE_CACHED, "app.cached"), process(IMPORTANCE_SERVICE, "app.service")));
        activityController = launch(app);
        // The cached process is less important than the service one, so only app.cached is handed
        // to killBackgroundProcesses.
        assertEquals("app.cached", shadowOf(activityManager).getBackgroundPackage());

        // The launch read 512 MB free and this later reading is 812 MB. The freed size is
        // therefore 812 − 512 = 300 MB, and the used share is (2048 − 812) / 2048 ≈ 60.4%, shown
        // as 60%.
        setAvailable(activityManager, 812);
        Activity activity = activityController.visible().get();
        assertEquals("300M", text(activity, R.id.release_size));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.release_size).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.release_label).getVisibility());
        assertEquals("60%", text(activity, R.id.label));
        awaitFinishing(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearShowsZeroWhenFreeMemoryFell() throws Exception {
        activityController = launch(app);
        // Free memory falls from 512 to 400 MB. The difference of −112 MB is shown as 0M, not as a
        // negative size.
        setAvailable(activityManager, 400);
        Activity activity = activityController.visible().get();
        assertEquals("0M", text(activity, R.id.release_size));
    }

    @Test
    public void runningServiceMovesLabelAndBroadcastWithoutExtraKeepsLastSample() throws Exception {
        Activity activity = open();
        assertEquals(ClearService.class.getName(), nextService(shadowOf(app).getNextStartedService()));

        setAvailable(activityManager, 1024);
        startRealService();
        // The real service runs on wall-clock time, so the loop polls for up to 3 s and idles the
        // looper between polls until 1024 of 2048 MB free shows as 50%.
        for (int i = 0; i < 60 && !"50%".equals(text(activity, R.id.label)); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("50%", text(activity, R.id.label));
        stopRealService();

        broadcast(ClearButton.ACTION);
        // A bare ACTION broadcast puts the label back to 75%, the 512 MB reading, although 1024 MB
        // free would give 50%.
        assertEquals("75%", text(activity, R.id.label));
    }

    @Test
    public void screenOffStopsRunningServiceAndScreenOnStartsStoppedOne() throws Exception {
        open();
        // The start recorded when the screen opened is cleared, so the assertions below see only
        // starts caused by the screen broadcasts.
        shadowOf(app).clearStartedServices();
        startRealService();
        broadcast(Intent.ACTION_SCREEN_ON);
        // Screen-on does not start the service a second time while it is already running.
        assertNull(shadowOf(app).getNextStartedService());
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(ClearService.class.getName(), nextService(shadowOf(app).getNextStoppedService()));

        stopRealService();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Screen-off records no stop once the service is no longer running.
        assertNull(shadowOf(app).getNextStoppedService());
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(ClearService.class.getName(), nextService(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void onlyLastButtonGoneDropsReceiversAndStopsService() throws Exception {
        Activity activity = open();
        ((ClearButton) LayoutInflater.from(activity).inflate(R.layout.activity_clear, null)).unRegisterReceiver();
        assertNull(shadowOf(app).getNextStoppedService());
        // The screen-off receiver stays registered because another button still holds it.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());

        activityController.destroy();
        activityController = null;
        // When the last button goes, the service is stopped and the ACTION and screen receivers
        // are both removed.
        assertEquals(ClearService.class.getName(), nextService(shadowOf(app).getNextStoppedService()));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ClearButton.ACTION)).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());

        // The first button may go before a later one, which then drops the screen receiver.
        activityController = launch(app);
        ClearButton later = (ClearButton) LayoutInflater.from(activityController.get()).inflate(R.layout.activity_clear, null);
        activityController.destroy();
        activityController = null;
        later.unRegisterReceiver();
        assertEquals(ClearService.class.getName(), nextService(shadowOf(app).getNextStoppedService()));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void longPressOnBrushReachesListenerWithButtonAsSource() throws Exception {
        Activity activity = open();
        ClearButton button = activity.findViewById(R.id.clear_button);
        View[] source = new View[1];
        button.setOnLongClickListener(v -> {
            source[0] = v;
            return true;
        });
        // The long press is made on the brush child, yet the listener set on the button receives
        // the button itself as its source.
        activity.findViewById(R.id.brush).performLongClick();
        assertSame(button, source[0]);
    }

    @Test
    public void packagesListedInNobgGetNoBackground() {
        assertTrue(LauncherUtils.havaAppBg(app, "com.example.other"));
        // The app's own package gets no background, while any other package does.
        assertFalse(LauncherUtils.havaAppBg(app, "com.melrarex.lavaclear"));
    }
}
