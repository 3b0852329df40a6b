/*
 * Robolectric tests of three helpers. They check that SecurityUtil round-trips a number under its
 * own seed only, that EmailAddressValidator turns down null, empty and malformed text, and that
 * ObjectCursor.makeList reads all rows whatever the cursor's position.
 */
package com.bt.voiceapps.core;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.utils.EmailAddressValidator;
import com.bt.voiceapps.core.utils.SecurityUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stored-credential encryption, email validation and reading platform rows into lists. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void encryptedTextDecryptsOnlyWithItsSeed() {
		String enc = SecurityUtil.encrypt("seed", "+441234567890");
		assertNotEquals("+441234567890", enc);
		assertEquals("+441234567890", SecurityUtil.decrypt("seed", enc));
		// Another seed hashes to another AES key, so the GCM tag check fails and decrypt returns
		// null instead of throwing.
		assertNull(SecurityUtil.decrypt("other", enc));
		// a value stored before encryption is not decryptable, so the caller keeps it as stored
		assertNull(SecurityUtil.decrypt("seed", "+441234567890"));
	}

	@Test
	public void emailValidation() {
		assertTrue(EmailAddressValidator.validate("jo.bloggs+ova@example.co.uk"));
		assertFalse(EmailAddressValidator.validate(null));
		assertFalse(EmailAddressValidator.validate(""));
		assertFalse(EmailAddressValidator.validate("jo@"));
		assertFalse(EmailAddressValidator.validate("jo bloggs@example.com"));
	}

	@Test
	public void makeListReadsEveryRowWhereverTheCursorIs() {
		MatrixCursor c = new MatrixCursor(new String[] { "name" });
		for (String n : new String[] { "a", "b", "c" })
			c.addRow(new Object[] { n });
		ObjectCursor<String> oc = new ObjectCursor<String>(c) {
			public String getObject() {
				return mCursor.getString(0);
			}
		};
		// The cursor is left on the last row. makeList must rewind to -1 first, or moveToNext
		// would fail at once and the list would come back empty.
		oc.moveToLast();
		assertEquals(Arrays.asList("a", "b", "c"), oc.makeList());
		// A cursor with no rows gives an empty list, not null.
		assertEquals(0, new ObjectCursor<String>(new MatrixCursor(new String[] { "name" })) {
			public String getObject() {
				return mCursor.getString(0);
			}
		}.makeList().size());
	}
}
