package srvtmp;

import static org.junit.Assert.*;

import com.bt.voiceapps.core.common.model.*;
import com.bt.voiceapps.core.common.*;
import com.bt.voiceapps.ova.service.OVAApplication;
import com.bt.voiceapps.ova.view.OVALoginActivity;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SrvTmpSmokeTest {
	static <T> T bg(Callable<T> c) throws Exception { return Executors.newSingleThreadExecutor().submit(c).get(60, TimeUnit.SECONDS); }

	@Test
	public void smoke() throws Exception {
		stub.server.StubServer.start();
		OVAApplication app = (OVAApplication) RuntimeEnvironment.getApplication();
		java.util.List<PlatformConfig> cfgs = OVAApplication.getPlatformConfigs(app);
		System.out.println("SRV configs " + cfgs.size() + " " + cfgs.get(0).name + " " + cfgs.get(1).getPlatformType());
		VoicePlatform z = app.setPlatform("Zalbera");
		System.out.println("SRV z bad " + bg(() -> z.login(cfgs.get(0), "441632960100", "nope")));
		System.out.println("SRV z arcuser " + bg(() -> z.login(cfgs.get(0), "441632960200", "arc12345")));
		System.out.println("SRV z good " + bg(() -> z.login(cfgs.get(0), "441632960100", "zalbera1")));
		app.saveCredentials("Zalbera", "441632960100", "zalbera1");
		System.out.println("SRV z devices " + bg(() -> z.getDevices().getCount()));
		User u = bg(() -> z.getUser());
		System.out.println("SRV z user " + u.getSipUsername() + " pn=" + u.getPresentationNumber() + " setup=" + u.hasFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE) + " ova2=" + u.hasFeature(User.Feature.OVA2) + " locale=" + u.getLocale());
		System.out.println("SRV z bridges " + bg(() -> z.getBridges().getCount()));
		System.out.println("SRV z msgs " + bg(() -> z.getMessages("").getCount()));
		System.out.println("SRV z logs " + bg(() -> z.getAllCallLogs(true).getCount()));
		System.out.println("SRV z fmfm " + bg(() -> z.getBooleanSetting(VoicePlatformSetting.FIND_ME_FOLLOW_ME)));
		System.out.println("SRV z pin " + bg(() -> z.getStringSetting(VoicePlatformSetting.VOICEMAIL_PIN)));
		System.out.println("SRV z begin " + bg(() -> z.beginVerification()) + " " + bg(() -> z.completeVerification("1111")) + " " + bg(() -> z.completeVerification("4321")));
		System.out.println("SRV z c2c " + bg(() -> z.setupCall("sip:+441632960101", "tel:+441632960777")));
		System.out.println("SRV z media " + bg(() -> z.getMedia("media/ova_bt_com/voicemail/vm1")));
		System.out.println("SRV z controls " + bg(() -> z.getBridgeControls()));
		VoicePlatform a = app.setPlatform("ARC");
		System.out.println("SRV a zuser " + bg(() -> a.login(cfgs.get(1), "441632960100", "zalbera1")));
		System.out.println("SRV a good " + bg(() -> a.login(cfgs.get(1), "441632960200", "arc12345")));
		User au = bg(() -> a.getUser());
		System.out.println("SRV a user " + (au == null ? null : au.getSipUsername() + " " + au.getLocale()));
	}
}
