/*
 * Calls ApiRequests directly against the test server and blocks on each asynchronous callback by
 * polling an AtomicReference that the callback fills. bind() returns "ok" or the failure message.
 * The first test binds a fresh user to another user's code and then loads the money summary into
 * the app's UserInfo2; the second binds to an unknown code.
 */
package com.bralevo.shiwan.api;

import static org.junit.Assert.assertEquals;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.UserInfo2;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.atomic.AtomicReference;

/** The API client against the backend stand-in: encrypted requests, replies read into the user. */
@RunWith(AppTestRunner.class)
public class ApiRequestsTest {

	private final KoalaApplication app = KoalaApplication.getInstance();

	private String bind(String code) {
		// Shared between the callback and the polling test; null means no reply yet.
		final AtomicReference<String> result = new AtomicReference<>();
		ApiRequests.bindApprentice(app, code, new ApiRequests.ApprenticeCallback() {
			public void onSuccess() {
				result.set("ok");
			}

			public void onFailure(String msg) {
				result.set(msg);
			}
		});
		TestSupport.waitFor("bind reply", () -> result.get() != null);
		return result.get();
	}

	@Test
	public void bindToAMasterThenLoadTheMoneySummary() {
		String master = TestSupport.newUser();
		String masterCode = TestSupport.server().inviteCode(master);
		// The apprentice is created second and is the user the following requests run as, which
		// the invite-code check below confirms.
		String apprentice = TestSupport.newUser();

		assertEquals("ok", bind(masterCode));
		final AtomicReference<Boolean> loaded = new AtomicReference<>();
		ApiRequests.updateMoneyInfo(app, new ApiRequests.MoneyInfoCallback() {
			public void onSuccess() {
				loaded.set(true);
			}

			public void onFailure() {
				loaded.set(false);
			}
		});
		TestSupport.waitFor("money summary", () -> loaded.get() != null);

		UserInfo2 user = app.getUserInfo();
		assertEquals(true, loaded.get());
		assertEquals(masterCode, user.masterCode);
		assertEquals("用户" + masterCode, user.masterName);
		assertEquals(TestSupport.server().inviteCode(apprentice), user.inviteCode);
		// The balance must appear with two decimals, e.g. 0 becomes "0.00".
		assertEquals(String.format("%.2f", TestSupport.server().balance(apprentice)), user.currentMoney);
	}

	@Test
	public void unknownInviteCodeReachesOnFailureWithTheServersMessage() {
		TestSupport.newUser();
		assertEquals("邀请码不存在", bind("nosuchcode"));
	}
}
