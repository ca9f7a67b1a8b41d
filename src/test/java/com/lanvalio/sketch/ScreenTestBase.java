package com.lanvalio.sketch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.manager.ScManager;
import com.lanvalio.sketch.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ScreenTestBase {
	@Before
	public void resetStores() throws Exception {
		StubServer.ensureStarted(new File("target/stubserver"));
		for (String name : new String[]{"sharedMysc", "scList"}) {
			java.lang.reflect.Field field = ScManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		ScManager.initialize(RuntimeEnvironment.getApplication(), true);
		// FileProvider keeps the first test's storage root; each test has its own.
		java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map) cache.get(null)).clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Signs up (once) and logs in with password "pw" through the stand-in server, kept as the login screen keeps it. */
	public static void logInAs(String loginId, String alias) {
		HashMap<String, Object> account = new HashMap<>();
		account.put("login_id", loginId);
		account.put("login_pwd", "pw");
		account.put("user_alias", alias);
		HttpReqReceiver http = new HttpReqReceiver();
		http.join(account);
		HashMap<String, Object> result = http.checkLogin(account);
		BaseSession.initialize(RuntimeEnvironment.getApplication());
		BaseSession.setSession(loginId, "pw", MapUtil.getInt(result, "user_id"), alias);
		BaseSession.setSessionId(MapUtil.getString(result, "session_id"));
	}

	/** Lets late answers (icon loads) reach this test's screens rather than the next test's. */
	@After
	public void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the screens' background tasks finish and their results arrive, until the condition holds. */
	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the screen the given one asked for, with its intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName().equals(type.getName()));
		return launch(type, intent);
	}

	static View row(RecyclerView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Hands a screen's result back to the one that started it. */
	static void returnResult(Activity from, Activity child) {
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
