/*
 * Robolectric screen tests of the account flows against the stub server: password reset by
 * one-time code, logout from the profile, and leaving the service. Each test first logs in with a
 * fresh name built from nanoTime, so accounts from other runs don't collide. Each one checks the
 * visible result on screen, then the session or server state afterwards. The tap helper pairs a
 * click with a wait for either a toast or the screen closing.
 */
package com.lanvalio.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.acc.ProfileActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class AccountTest extends ScreenTestBase {
	/**
	 * Also used as the password when logging in.
	 */
	private final String name = "a" + System.nanoTime();
	private LoginActivity login;

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	/** Taps a button of the login screen; the toast it ends with, or null when the screen closes. */
	private String tap(int button) throws Exception {
		// Reset so the wait below only sees a toast raised by this tap.
		ShadowToast.reset();
		login.findViewById(button).performClick();
		until(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void passwordResetRefusesAWrongCodeThenTheNewPasswordLogsIn() throws Exception {
		logInAs(name, name);
		// Cleared so the login screen opens logged out.
		BaseSession.clearSession();
		login = launch(LoginActivity.class, new Intent());
		type(R.id.et_login_id, "nobody" + name);
		assertEquals(login.getString(R.string.err_id_not_exist), tap(R.id.btn_request_otp));
		type(R.id.et_login_id, name);
		assertEquals(login.getString(R.string.msg_otp_sent), tap(R.id.btn_request_otp));
		// The one-time code is read from the stub server's data folder, where it is stored under
		// the user's login id.
		String code = new String(Files.readAllBytes(new File(StubServer.dataDir(), "otp/" + name).toPath()), "UTF-8");
		type(R.id.et_login_pwd, "new");
		// An extra digit makes a code that can't match the real one.
		type(R.id.et_otp, code + "0");
		assertEquals(login.getString(R.string.err_wrong_otp), tap(R.id.btn_reset_pwd));
		type(R.id.et_otp, code);
		assertEquals(login.getString(R.string.msg_pwd_reset), tap(R.id.btn_reset_pwd));
		// A wrong password is still refused after the reset.
		type(R.id.et_login_pwd, "pw");
		assertEquals(login.getString(R.string.err_login_fail), tap(R.id.btn_login));
		type(R.id.et_login_pwd, "new");
		// Its toast is ignored; success is checked by the screen finishing and by the stored
		// session.
		tap(R.id.btn_login);
		assertTrue(login.isFinishing());
		assertEquals(name, BaseSession.getLoginId());
		assertFalse(BaseSession.getSessionId().isEmpty());
	}

	@Test
	public void profileLogsOut() {
		logInAs(name, name);
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		profile.findViewById(R.id.btn_logout).performClick();
		assertTrue(profile.isFinishing());
		assertFalse(BaseSession.existSession());
	}

	@Test
	public void leavingTheServiceAsksThenDeletesTheAccountAndLogsOut() throws Exception {
		logInAs(name, name);
		ProfileActivity profile = launch(ProfileActivity.class, new Intent());
		profile.findViewById(R.id.btn_service_out).performClick();
		// Idled so the confirmation dialog is posted before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// After the negative answer the session must still exist.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(BaseSession.existSession());

		profile.findViewById(R.id.btn_service_out).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive answer ends with the profile closing, which the test waits for before
		// checking.
		until(profile::isFinishing);
		assertFalse(BaseSession.existSession());
		HashMap<String, Object> account = new HashMap<>();
		account.put("login_id", name);
		account.put("login_pwd", "pw");
		// The server itself must no longer know the login id.
		assertEquals("not exists", new HttpReqReceiver().checkLogin(account).get("result"));
	}
}
