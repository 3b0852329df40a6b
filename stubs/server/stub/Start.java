package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/**
 * The start command (README): starts the stand-in servers, then launches the app under Robolectric as Android would and
 * prints each screen it reaches. With -Dlogin=user -Dpassword=... it signs in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        StubServer.start();
        Activity screen = Host.launch();
        System.out.println(Host.describe(screen));
        screen = Host.follow(screen, 3000);
        String login = System.getProperty("login");
        if (login != null && screen.findViewById(com.bt.voiceapps.ova.R.id.username) != null) {
            ((android.widget.TextView) screen.findViewById(com.bt.voiceapps.ova.R.id.username)).setText(login);
            ((android.widget.TextView) screen.findViewById(com.bt.voiceapps.ova.R.id.password)).setText(System.getProperty("password", ""));
            screen.findViewById(com.bt.voiceapps.ova.R.id.btn_login).performClick();
            screen = Host.follow(screen, 8000);
            System.out.println(Host.describe(screen));
        }
        if (screen instanceof TabActivity) {
            // Robolectric's TabHost only holds the tabs: show the current one's screen, as the phone would.
            TabHost tabs = ((TabActivity) screen).getTabHost();
            System.out.println("Tab: " + tabs.getCurrentTabTag());
            System.out.println(Host.describe(Host.start(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent())));
        }
    }
}
