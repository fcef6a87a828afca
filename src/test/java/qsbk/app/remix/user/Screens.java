package qsbk.app.remix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.Map;

import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;

/** Starting and tapping through the screens as a user would. */
public class Screens {

    /** MainActivity on its "me" tab. */
    public static MainActivity meTab() {
        return start(MainActivity.class, new Intent().putExtra("tab", "me"));
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClassName("qsbk.app.remix", screen.getName())).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Back on this screen after another one closed. */
    public static void resume(Activity activity) {
        CONTROLLERS.get(activity).pause().resume();
        idle();
    }

    /** The screen the activity started last, started as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** A tap, after the half second the app's double-tap guard asks between taps. */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotNull(view);
        view.performClick();
        idle();
    }

    public static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** A tap on the tab with this label. */
    public static void tapTab(MainActivity main, String label) {
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(android.R.id.tabhost).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        tap(found.get(0));
    }

    /** A view of the popup window shown last. */
    public static View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** The message of the dialog shown last, after a tap on its positive action. */
    public static String confirm() {
        String message = text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive));
        return message;
    }

    /** A screen opened for a result closes: its result reaches the screen below, shown again. */
    public static void back(Activity closed, Activity below) {
        CONTROLLERS.get(below).pause();
        shadowOf(below).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        CONTROLLERS.get(below).resume();
        idle();
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
