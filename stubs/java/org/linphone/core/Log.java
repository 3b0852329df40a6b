// Stand-in for linphone's org.linphone.core.Log: varargs logging to logcat under the tag "Linphone";
// the arguments are joined, and a trailing Throwable is logged with its stack trace.
package org.linphone.core;

public final class Log {
	private static final String TAG = "Linphone";

	public static void d(Object... objects) {
		android.util.Log.d(TAG, join(objects), thrown(objects));
	}

	public static void i(Object... objects) {
		android.util.Log.i(TAG, join(objects), thrown(objects));
	}

	public static void w(Object... objects) {
		android.util.Log.w(TAG, join(objects), thrown(objects));
	}

	public static void e(Object... objects) {
		android.util.Log.e(TAG, join(objects), thrown(objects));
	}

	private static Throwable thrown(Object[] objects) {
		Object last = objects.length > 0 ? objects[objects.length - 1] : null;
		return last instanceof Throwable ? (Throwable) last : null;
	}

	private static String join(Object[] objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			if (!(o instanceof Throwable)) {
				sb.append(o);
			}
		}
		return sb.toString();
	}
}
