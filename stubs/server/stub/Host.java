package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.view.MainTabActivity;
import com.bt.voiceapps.ova.service.RefreshUserService;
import com.bt.voiceapps.ova.util.BespokeCompanyValues;
import com.bt.voiceapps.ova.util.LocateServiceUtil;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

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
        providers();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("No activity answers " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            Activity top = clearTop(component, intent);
            if (top != null) {
                return top;
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.removeIf(c -> c.get().getApplication() != RuntimeEnvironment.getApplication());
            started.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /**
     * FLAG_ACTIVITY_CLEAR_TOP: the activities above the latest running instance of the component finish; a singleTop one
     * (by the manifest or FLAG_ACTIVITY_SINGLE_TOP) gets the intent in onNewIntent and is returned, any other finishes too.
     */
    private static Activity clearTop(ComponentName component, Intent intent) {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && a.getComponentName().equals(component)) {
                for (ActivityController<? extends Activity> above : started.subList(i + 1, started.size())) {
                    above.get().finish();
                }
                try {
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || a.getPackageManager()
                            .getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                        started.get(i).newIntent(intent);
                        settle();
                        return a;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                a.finish();
                return null;
            }
        }
        return null;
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

    /** Runs the next service the app has started, as Android does: created, then handed the start intent. Null when none waits. */
    public static Service service() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a broadcast as Android delivers it. Robolectric registers the manifest's receivers by their actions alone, so a
     * broadcast with data (an alarm's btribbit://alarm/type) reaches the manifest receivers whose filter names that data here.
     */
    public static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        if (intent.getData() != null) {
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                try {
                    ((BroadcastReceiver) Class.forName(info.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        settle();
    }

    private static Application withProviders;

    /** The phone's own content providers that the host lacks (the contacts provider), once per application. */
    public static void providers() {
        if (withProviders != RuntimeEnvironment.getApplication()) {
            withProviders = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        }
    }

    /** Android's part of binding to one of the app's services (BIND_AUTO_CREATE): it creates the service and hands its binder to every bind. */
    public static <T extends Service> T serve(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return service;
    }

    /** Android's delivery of a finished activity's result to the activity that started it for a result. */
    public static void result(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    /**
     * A new process for the app, as Android starts one: the app's singletons that would still hold the last run's application,
     * database, session or SIP state start afresh, and so do those of the given classes.
     */
    public static void newProcess(Class<?>... more) throws IllegalAccessException {
        List<Class<?>> types = new ArrayList<>(List.of(VoiceApplication.class, ZalberaPlatform.class, RefreshUserService.class,
                CallHandler.class, BespokeCompanyValues.class, FeatureManager.class, LocateServiceUtil.class, MainTabActivity.class,
                RegistrationStateController.class));
        types.addAll(List.of(more));
        for (Class<?> type : types) {
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()
                        && (type == RegistrationStateController.class || f.getType() != String.class && !f.getType().isEnum())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == RegistrationStateController.State.class ? RegistrationStateController.State.STOPPED : null);
                }
            }
        }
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
