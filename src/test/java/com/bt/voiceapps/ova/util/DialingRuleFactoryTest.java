/*
 * Copies the bundled dialing defaults into the app as a login would, then reads them back through
 * DialingRuleFactory for each locale. rule picks an output rule by name, so the tests see the
 * rules that rewrite a dialled number. One test checks that each listed locale key has an E.164
 * rule and traces UK numbers through it; the other checks that gateway lookups are made per
 * locale.
 */
package com.bt.voiceapps.ova.util;

import static org.junit.Assert.*;

import android.app.Application;

import com.bt.voiceapps.ova.view.OVALoginActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The bundled dialing rules, copied as after a login, read and applied by the app's own rule code. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class DialingRuleFactoryTest {

	/**
	 * Returns the first output rule with the name, skipping a same-named rule that is not an
	 * output rule; null comes back when none matches, which assertNotNull reports under the
	 * locale.
	 */
	static DialingRule rule(List<DialingRule> rules, String name) {
		for (DialingRule r : rules)
			if (r.name.equals(name) && r.isOutputRule()) return r;
		return null;
	}

	@Test
	public void everyLocaleHasAnE164RuleAndUkNumbersBecomeE164() {
		Application app = RuntimeEnvironment.getApplication();
		OVALoginActivity.copyDialingDefaults(app);
		for (String locale : new String[] {"en_au", "en_hk", "en_nz", "en_sg", "en_uk", "en_us", "ja_jp", "ko_kr", "default"})
			assertNotNull(locale, rule(DialingRuleFactory.getDialingRulesForLocale(app, locale), DialingRuleFactory.E164));

		// Looked up as "en-GB", not as the "en_uk" key used above, yet the numbers below are
		// expected to follow UK rules.
		List<DialingRule> uk = DialingRuleFactory.getDialingRulesForLocale(app, "en-GB");
		DialingRule e164 = rule(uk, DialingRuleFactory.E164), intl = rule(uk, DialingRuleFactory.INTERNATION);
		assertTrue(e164.matches("07700 900123"));
		// The leading 0 becomes +44 and the space goes, so "07700 900123" turns into
		// "+447700900123" behind the kept "tel:" prefix.
		assertEquals("tel:+447700900123", e164.format("tel:07700 900123"));
		assertFalse(e164.matches("+1 212 555 0100"));
		// A number already in + form is left to the international rule, which writes + as 00 and
		// drops the spaces.
		assertEquals("tel:0012125550100", intl.format("tel:+1 212 555 0100"));
		assertFalse(e164.matches("0770"));
	}

	@Test
	public void aLocaleWithoutAGatewayDoesNotKeepTheLastOne() {
		Application app = RuntimeEnvironment.getApplication();
		OVALoginActivity.copyDialingDefaults(app);
		assertEquals("+441632960999", DialingRuleFactory.getOMAGateway(app, "en_uk"));
		// Read right after en_uk's gateway, so null here shows the earlier result was not carried
		// over.
		assertNull(DialingRuleFactory.getOMAGateway(app, "en_au"));
	}
}
