package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of running the app under Robolectric, as Android does it on a phone: it resolves the launcher and every
 * intent the app starts against the manifest, brings the activity up, lets the main thread and the app's background work
 * run until they settle, and tells what the screen shows. Nothing that the app builds itself is built here.
 */
public final class Host {

    private Host() {
    }

    /** Launches the app as the launcher does: the MAIN/LAUNCHER activity of the manifest. */
    public static Activity launch() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
    }

    /** Starts the activity that Android resolves the intent to. */
    public static Activity start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("No activity answers " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread and waits for the app's background work for up to the given time, or until it starts a screen. */
    public static Intent next(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Follows the screens the app opens, one after the other, until it opens none for the given time. */
    public static Activity follow(Activity current, long millis) {
        Intent intent;
        while ((intent = next(millis)) != null) {
            if (!RuntimeEnvironment.getApplication().getPackageName().equals(packageOf(intent))) {
                System.out.println("The app hands to another app: " + intent);
                return current;
            }
            current = start(intent);
            System.out.println(describe(current));
        }
        return current;
    }

    public static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** What the screen shows: its activity, the texts on it and the dialog over it. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String packageOf(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getPackageName();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.packageName;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
