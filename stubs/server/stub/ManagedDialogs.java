package stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of an activity's managed dialogs, as Android runs them. Robolectric's ShadowActivity builds a managed
 * dialog through onCreateDialog(int) alone, where Android calls onCreateDialog(int, Bundle), so a screen that overrides the
 * latter shows nothing; this runs Android's own showDialog, dismissDialog and removeDialog. Use with
 * @Config(shadows = {ManagedDialogs.class, ManagedDialogs.Tabs.class}) (tab screens have their own shadow).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Framework.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }

    /** The same for tab screens, which keep Robolectric's tab host. */
    @Implements(TabActivity.class)
    public static class Tabs extends ShadowTabActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }
}
