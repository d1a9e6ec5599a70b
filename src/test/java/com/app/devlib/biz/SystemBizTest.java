/*
 * Tests SystemBiz calls against a fresh CloudStandIn after login. getAppConfig fills
 * MqttBiz.subscriptions, getAppTheme writes the theme image addresses to shared preferences, and
 * appVersion returns the version code and apk address. uploadImg sends the file bytes and returns
 * an attach id, and commitFeedBack stores the request body. Each call reports through a callback,
 * so results are captured in AtomicReferences and awaited with until before any assertion.
 */
package com.app.devlib.biz;

import static com.app.devlib.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.devlib.TestSupport;
import com.app.devlib.app.App;
import com.app.devlib.models.AppVersionBean;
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
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SystemBizTest {

    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = TestSupport.freshCloud();
        TestSupport.login();
    }

    /**
     * Polls until the callback has stored a non-null value, then returns it. A callback that
     * stores null leaves the wait unsatisfied.
     */
    private static <T> T await(AtomicReference<T> ref) {
        until(() -> ref.get() != null);
        return ref.get();
    }

    /** Job 6: getAppConfig sets the MQTT subscriptions, getAppTheme saves the urls, appVersion gives the apk url. */
    @Test
    public void configThemeAndVersion() {
        // Cleared first, so the assertion shows that getAppConfig itself set the list rather than
        // an earlier run.
        MqttBiz.subscriptions = null;
        AtomicReference<Integer> conf = new AtomicReference<>();
        SystemBiz.getAppConfig(App.instance, (code, msg, data) -> conf.set(code));
        assertEquals(0, (int) await(conf));
        assertEquals(Arrays.asList("/edge/+/properties/report", "/edge/+/properties/write/reply",
                "/edge/+/smartcar/reply", "/edge/+/systemstate/sync"), MqttBiz.subscriptions);

        SystemBiz.getAppTheme(App.instance, "EDGE001");
        // Only the last of the three keys is polled, and the assertions below expect appLogo and
        // the 1920 key to be stored by then too.
        until(() -> SharedPrefUtils.obtainData(App.instance, "androidLaunch1080X2160", null) != null);
        String theme = "https://app.smarthub.example/theme/";
        assertEquals(theme + "logo.png", SharedPrefUtils.obtainData(App.instance, "appLogo", null));
        assertEquals(theme + "launch_1080x1920.png", SharedPrefUtils.obtainData(App.instance, "androidLaunch1080X1920", null));
        assertEquals(theme + "launch_1080x2160.png", SharedPrefUtils.obtainData(App.instance, "androidLaunch1080X2160", null));

        AtomicReference<AppVersionBean> version = new AtomicReference<>();
        SystemBiz.appVersion(App.instance, (code, msg, data) -> version.set(data));
        assertEquals(122, await(version).versionCode);
        assertEquals("https://app.smarthub.example/download/app.apk", version.get().url);
    }

    /** Job 6: uploadImg sends the file and returns the attachId; commitFeedBack stores the feedback. */
    @Test
    public void uploadImgAndFeedback() throws Exception {
        File img = File.createTempFile("shot", ".png");
        // A short file that starts like a PNG header. Its bytes are later compared one for one
        // with what the CloudStandIn recorded under the upload path.
        Files.write(img.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 7});
        AtomicReference<String> attachId = new AtomicReference<>();
        SystemBiz.uploadImg(App.instance, img, (code, msg, data) -> attachId.set(data));
        // The returned attach id must be digits only, and it is passed unchanged as attachIds in
        // the feedback below.
        assertTrue(await(attachId).matches("\\d+"));
        assertArrayEquals(Files.readAllBytes(img.toPath()), cloud.uploads.get("/system/app/upImg"));

        JSONObject content = new JSONObject().put("content", "车辆列表打不开").put("attachIds", attachId.get());
        AtomicReference<HttpResultBean> res = new AtomicReference<>();
        SystemBiz.commitFeedBack(App.instance, content, (code, msg, data) -> res.set(data));
        assertEquals("提交成功", await(res).msg);
        // The stored feedback entry must match the sent object's string form, so the body reaches
        // the store without changes.
        assertEquals(content.toString(), cloud.state.getAsJsonArray("feedback").get(0).toString());
    }
}
