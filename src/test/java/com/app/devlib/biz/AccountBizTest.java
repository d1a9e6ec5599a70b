/*
 * Tests AccountBiz against CloudStandIn, whose state is reset before each test. It covers login
 * with its stored token, expiry and MQTT credentials, logout and the fresh login after expiry, the
 * profile read and edits, and the password change. Each call passes a callback that fills an
 * AtomicReference, and the helpers idle the main looper until it is set.
 */
package com.app.devlib.biz;

import static com.app.devlib.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.devlib.TestSupport;
import com.app.devlib.app.App;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.standin.CloudStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AccountBizTest {

    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = TestSupport.freshCloud();
    }

    /**
     * Returns the answer's code and msg as a pair, so one assert compares both; the data is
     * dropped.
     */
    private static Object[] login(String password) {
        AtomicReference<Object[]> res = new AtomicReference<>();
        AccountBiz.login(App.instance, "demo", password, (code, msg, data) -> res.set(new Object[]{code, msg}));
        until(() -> res.get() != null);
        return res.get();
    }

    /**
     * Waits until the callback has set the reference. A callback that passes null data keeps it
     * waiting until until ends after its 500 rounds of 20 ms.
     */
    private static <T> T await(AtomicReference<T> ref) {
        until(() -> ref.get() != null);
        return ref.get();
    }

    private static String token() {
        return SharedPrefUtils.obtainData(App.instance, "token", null);
    }

    /** Job 2: a wrong password saves nothing; the right one saves token, expiry and MQTT credentials. */
    @Test
    public void loginSavesTokenExpiryAndMqttCredentials() {
        // Cleared first, so the assert after the refused login shows that login left it unset.
        MqttBiz.username = null;
        assertArrayEquals(new Object[]{500, "用户名或密码错误"}, login("wrong"));
        assertNull(token());
        assertEquals(0, SharedPrefUtils.obtainLongData(App.instance, "expire", 0));
        assertNull(MqttBiz.username);

        assertArrayEquals(new Object[]{0, "登录成功"}, login("123456"));
        // The token is 36 hex digits and hyphens, the shape of a UUID string.
        assertTrue(token().matches("[0-9a-f-]{36}"));
        // expire is stored in epoch seconds, so subtracting the current time gives the lifetime
        // left. That is 7200 right after login, with 10 seconds allowed for the call itself.
        long expire = SharedPrefUtils.obtainLongData(App.instance, "expire", 0) - System.currentTimeMillis() / 1000;
        assertTrue(expire > 7190 && expire <= 7200);
        assertEquals("demo", MqttBiz.username);
        assertTrue(MqttBiz.password.matches("[0-9a-f]{32}"));
    }

    /** Job 2: logout ends the token; after expiry a call logs in again with the kept credentials. */
    @Test
    public void logoutThenExpiredCallLogsInAgain() throws Exception {
        TestSupport.login();
        String old = token();
        AtomicReference<HttpResultBean> out = new AtomicReference<>();
        AccountBiz.logout(App.instance, (code, msg, data) -> out.set((HttpResultBean) data));
        assertEquals("退出成功", await(out).msg);
        AtomicReference<HttpResultBean> edit = new AtomicReference<>();
        AccountBiz.modifyUserInfo(App.instance, new JSONObject(), (code, msg, data) -> edit.set(data));
        // After logout the old token is refused with 401.
        assertEquals(401, await(edit).code);

        // Setting the expiry one second in the past makes the next call log in again with the kept
        // credentials. The token then changes and the expiry moves into the future.
        SharedPrefUtils.saveLongData(App.instance, "expire", System.currentTimeMillis() / 1000 - 1);
        AtomicReference<AccountBean> user = new AtomicReference<>();
        AccountBiz.getUserInfo(App.instance, (code, msg, data) -> user.set(data));
        assertEquals("demo", await(user).userName);
        assertNotEquals(old, token());
        assertTrue(SharedPrefUtils.obtainLongData(App.instance, "expire", 0) > System.currentTimeMillis() / 1000);
    }

    /** Job 3: the profile is read, edited and given a new avatar at the server. */
    @Test
    public void profileReadEditAndAvatar() throws Exception {
        TestSupport.login();
        AtomicReference<AccountBean> user = new AtomicReference<>();
        AccountBiz.getUserInfo(App.instance, (code, msg, data) -> user.set(data));
        assertEquals(1, await(user).userId);
        assertEquals("演示用户", user.get().nickName);
        assertEquals("13800000000", user.get().phonenumber);

        AtomicReference<HttpResultBean> edit = new AtomicReference<>();
        AccountBiz.modifyUserInfo(App.instance, new JSONObject().put("nickName", "小明"), (code, msg, data) -> edit.set(data));
        assertEquals(0, await(edit).code);
        // The edit is checked in the server's own state, not only in its answer.
        assertEquals("小明", cloud.state.getAsJsonObject("user").getAsJsonObject("profile").get("nickName").getAsString());

        File avatar = File.createTempFile("avatar", ".jpg");
        // A small five-byte file; the server must receive exactly these bytes.
        Files.write(avatar.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        AtomicReference<HttpResultBean> up = new AtomicReference<>();
        AccountBiz.modifyAvatar(App.instance, avatar.getPath(), (code, msg, data) -> up.set(data));
        assertEquals(0, await(up).code);
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), cloud.uploads.get("/system/user/avatar"));
    }

    /** Job 3: a wrong old password is refused with the server's msg; a right one changes the login. */
    @Test
    public void modifyPassword() {
        TestSupport.login();
        AtomicReference<HttpResultBean> res = new AtomicReference<>();
        AccountBiz.modifyPassword(App.instance, "bad", "654321", (code, msg, data) -> res.set(data));
        assertEquals(500, await(res).code);
        assertEquals("修改密码失败，旧密码错误", res.get().msg);

        // Cleared so that the wait stops on the second answer rather than the first one still
        // held.
        res.set(null);
        AccountBiz.modifyPassword(App.instance, "123456", "654321", (code, msg, data) -> res.set(data));
        assertEquals(0, await(res).code);
        // After the change the old password is refused with 500, and the new one logs in.
        assertEquals(500, login("123456")[0]);
        assertEquals(0, login("654321")[0]);
    }
}
