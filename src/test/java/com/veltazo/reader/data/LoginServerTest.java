/*
 * Signs in through snsLogin and checks the session it returns with checkUserSessionId. It changes
 * the nickname with modifyNickname and registers a device for push with registerUser. A second
 * sign-in with the same openid keeps the stored nickname and image and issues a new session id.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veltazo.reader.bean.User;
import com.veltazo.reader.server.ContentServer;
import com.veltazo.reader.util.DeviceHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sign-in with a session, the session check, the nickname change and the push registration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		ContentServer.startForTests();
	}

	@Before
	public void device() {
		// Every test gets the application context in DeviceHelper before making requests.
		DeviceHelper.setContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void sessionAndNicknameOfASignedInUser() throws Exception {
		User first = DataService.snsLogin("login-openid", "阿棠", "http://img.example/t.png", 1, 365, "");
		assertTrue(first.success);
		assertEquals("阿棠", first.nickname);
		assertTrue(DataService.checkUserSessionId(first.session_id));
		assertFalse("an unknown session", DataService.checkUserSessionId("no-such-session"));

		// modifyNickname returns a status string, not a boolean. This test pins "2020" for an
		// unchanged name, "1003" for an unknown session and "success" for a real change.
		assertEquals("the same nickname", "2020", DataService.modifyNickname(first.session_id, "阿棠"));
		assertEquals("1003", DataService.modifyNickname("no-such-session", "沈砚"));
		assertEquals("success", DataService.modifyNickname(first.session_id, "渡口的阿棠"));

		// The second sign-in passes an empty image URL and the old nickname, yet gets back the
		// stored image and the changed nickname.
		User again = DataService.snsLogin("login-openid", "阿棠", "", 1, 365, "");
		assertEquals("the stored nickname wins", "渡口的阿棠", again.nickname);
		assertEquals("http://img.example/t.png", again.image_url);
		assertNotEquals(first.session_id, again.session_id);
	}

	@Test
	public void pushRegistrationNeedsItsChannel() throws Exception {
		// registerUser takes a JSON string and returns false when channel_id is missing.
		assertTrue(DataService.registerUser("{\"appid\":\"1\",\"user_id\":\"u7\",\"channel_id\":\"c7\",\"os\":\"android\"}"));
		assertFalse("no channel", DataService.registerUser("{\"appid\":\"1\",\"user_id\":\"u7\"}"));
	}
}
