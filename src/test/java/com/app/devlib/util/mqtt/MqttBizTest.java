/*
 * Tests MqttBiz against the broker named by the mqtt_server system property, using a second Paho
 * client as a probe that publishes edge messages and listens on /app topics. setUp closes any
 * earlier MqttBiz client, loads the app config and the box list, selects EDGE001 and registers
 * this test on EventBus. Messages that MqttBiz relays arrive as MqttMsgEvent and are collected in
 * events. The tests cover which topics are relayed, publishing, closing and reopening on
 * background and foreground, and the replacement of a lost connection.
 */
package com.app.devlib.util.mqtt;

import static com.app.devlib.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.app.devlib.TestSupport;
import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.MQTTMsgBean;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MqttBizTest {

    /**
     * Copy-on-write lists, because callback threads may add to them while the test thread reads
     * and polls.
     */
    private final List<MQTTMsgBean> events = new CopyOnWriteArrayList<>();
    private final List<String> published = new CopyOnWriteArrayList<>();
    private MqttClient probe;

    @Subscribe
    public void onMqttMsg(MqttMsgEvent event) {
        events.add((MQTTMsgBean) event.getData());
    }

    @Before
    public void setUp() throws Exception {
        // Closes any client left from an earlier test, so open starts from a closed state.
        MqttBiz.getInstance().close();
        TestSupport.freshCloud();
        TestSupport.login();
        AtomicInteger step = new AtomicInteger();
        SystemBiz.getAppConfig(App.instance, (code, msg, data) -> step.incrementAndGet());
        BoxBiz.getBoxs(App.instance, (code, msg, data) -> step.incrementAndGet());
        // Both callbacks must have fired. Their order is not fixed, so a counter is used instead
        // of two separate waits.
        until(() -> step.get() == 2);
        App.selectBoxDeviceNo = "EDGE001";
        probe = new MqttClient(System.getProperty("mqtt_server"), "MqttBizTest-probe", new MemoryPersistence());
        probe.connect();
        // Records every message the app publishes under /app as the topic followed by the payload.
        probe.subscribe("/app/#", (topic, msg) -> published.add(topic + " " + msg));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        probe.disconnect();
        probe.close();
    }

    private void send(String edge, String topic, String deviceId) {
        try {
            // Sent at QoS 0 and not retained, so a message sent before MqttBiz has subscribed is
            // lost. That is why awaitSubscribed resends.
            probe.publish("/edge/" + edge + topic, ("{\"deviceId\":\"" + deviceId + "\",\"properties\":{\"acSwitch\":true}}").getBytes(), 0, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private List<MQTTMsgBean> received() {
        // Drops the ping messages used by awaitSubscribed, leaving only the messages a test sent.
        return events.stream().filter(e -> !e.deviceId.equals("ping")).collect(Collectors.toList());
    }

    private void awaitSubscribed() {
        events.clear();
        // Resends a ping on each poll until one is relayed, which shows the subscriptions are in
        // place. Earlier pings may still arrive later, which received filters out.
        until(() -> {
            send("EDGE002", "/smartcar/reply", "ping");
            return !events.isEmpty();
        });
        assertFalse(events.isEmpty());
    }

    /** Job 7: open subscribes the selected box and its slaves (no slave sync), posts messages, publishes. */
    @Test
    public void openSubscribesBoxAndSlavesAndPostsMessages() throws Exception {
        MqttBiz.getInstance().open(App.instance);
        awaitSubscribed();
        // Of these five messages, three are expected, and they must arrive in the order they were
        // sent, as the topic list below asserts.
        send("EDGE002", "/systemstate/sync", "CAR002");
        send("EDGE003", "/properties/report", "CAR003");
        send("EDGE001", "/systemstate/sync", "CAR001");
        send("EDGE002", "/properties/write/reply", "CAR002");
        send("EDGE001", "/properties/report", "CAR001");
        until(() -> received().size() == 3);
        List<MQTTMsgBean> got = received();
        assertEquals("[/edge/EDGE001/systemstate/sync, /edge/EDGE002/properties/write/reply, /edge/EDGE001/properties/report]",
                got.stream().map(e -> e.topic).collect(Collectors.toList()).toString());
        assertEquals("CAR002", got.get(1).deviceId);
        // The properties map keeps the JSON boolean as a Boolean.
        assertEquals(true, got.get(1).properties.get("acSwitch"));

        MqttBiz.getInstance().publishMessage("/app/EDGE001/command", "{\"acSwitch\":true}");
        until(() -> !published.isEmpty());
        assertEquals("[/app/EDGE001/command {\"acSwitch\":true}]", published.toString());
    }

    /** Job 7: BACKGROUND closes the client and FOREGROUND reopens it. */
    @Test
    public void backgroundClosesForegroundReopens() {
        MqttBiz.getInstance().open(App.instance);
        awaitSubscribed();
        EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.BACKGROUND));
        // The BACKGROUND event is handled asynchronously and ends with the static client set to
        // null.
        until(() -> MqttBiz.client == null);
        assertNull(MqttBiz.client);
        EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.FOREGROUND));
        until(() -> MqttBiz.client != null && MqttBiz.client.isConnected());
        assertTrue(MqttBiz.client.isConnected());
        // Reopening must restore the subscriptions as well as the connection.
        awaitSubscribed();
    }

    /** Job 7: the watchdog replaces a lost connection without the main thread and closes the old client. */
    @Test
    public void lostConnectionIsReplacedAndClosed() throws Exception {
        MqttBiz.getInstance().open(App.instance);
        awaitSubscribed();
        MqttClient lost = MqttBiz.client;
        // the broker drops the app's connection: a client with the same id takes it over and leaves
        MqttClient twin = new MqttClient(System.getProperty("mqtt_server"), "mqttandroid_" + App.androidId, new MemoryPersistence());
        twin.connect();
        twin.disconnect();
        twin.close();
        until(() -> !lost.isConnected());
        // the main looper is not run while waiting
        for (int i = 0; i < 1000 && (MqttBiz.client == lost || MqttBiz.client == null || !MqttBiz.client.isConnected()); i++) {
            Thread.sleep(20);
        }
        assertTrue(MqttBiz.client != lost && MqttBiz.client.isConnected());
        try {
            lost.connect();
            fail("the lost client is still open");
        } catch (MqttException e) {
            // Connecting the old client fails with REASON_CODE_CLIENT_CLOSED, which shows it was
            // closed and not just dropped.
            assertEquals(MqttException.REASON_CODE_CLIENT_CLOSED, e.getReasonCode());
        }
    }
}
