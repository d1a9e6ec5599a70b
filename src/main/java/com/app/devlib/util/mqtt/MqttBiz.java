/*
 * Keeps one Paho MQTT client connected to a broker and relays its traffic over EventBus. open
 * stores the Context and, once updateMqttParams has set username and password, builds and connects
 * the client in init. It then starts a ten-second task that rebuilds the client whenever the
 * network is up, the app is in the foreground and the client has dropped. On each connect, the
 * callback clears and re-subscribes topics built from subscriptions, the selected device number
 * and the box list, and each incoming message is parsed and reposted as an MqttMsgEvent.
 * FOREGROUND and BACKGROUND events on the bus reopen or close the connection.
 */
package com.app.devlib.util.mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.Utils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MqttBiz {
    //mqtt - 业务实现
    private List<BoxBean> boxs;
    /**
     * Broker URI, read from the mqtt_server system property when it is set, otherwise the built-in
     * default.
     */
    public static final String mqtt_server = System.getProperty("mqtt_server", "tcp://203.0.113.10:1883");
    /**
     * Static and shared by all callers; null means no connection object exists, which open
     * requires and close restores.
     */
    static MqttClient client;
    public static String username;
    public static String password;

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile MqttBiz instance = null;
    private Context context = null;
    /**
     * A single thread, so reconnect checks never overlap; close shuts it down and startTask
     * replaces a shut-down pool before scheduling again.
     */
    private ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);
    /**
     * Written by the bus handler and read by the delayed thread it starts, so the RECONNECT post
     * is skipped if the app went to the background during the wait.
     */
    private boolean inBackground = false;
    /**
     * Keeps several FOREGROUND events within five seconds from starting more than one delayed
     * reconnect thread.
     */
    private boolean isReconnecting = false;

    // 断线后重新建立连接
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Tears down any existing client, then builds and connects a new one through init. A
            // failing disconnect is ignored so close still runs. All of this happens on whichever
            // thread calls dispatchMessage.
            try {
                if (client != null) {
                    try {
                        client.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    client.close();
                    client = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            init();
        }
    };

    private MqttBiz() {
        // From creation until destroy, the single instance receives the FOREGROUND and BACKGROUND
        // events handled in onMessageEvent.
        EventBus.getDefault().register(this);
    }

    public static MqttBiz getInstance() {
        if (instance == null) {
            synchronized (MqttBiz.class) {
                if (instance == null) {
                    instance = new MqttBiz();
                }
            }
        }
        return instance;
    }

    public void open(Context context) {
        // Refuses to start without both credentials and a Context, or while a client already
        // exists, so a repeated FOREGROUND event does not open a second connection.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) ||
                client != null || context == null) {
            System.out.println("init failured, username->" + username + " password->"
                    + (password == null ? null : "***") +
                    " client->" + client + " context->" + context);
            return;
        }
        System.out.println("mqttbiz open start");
        this.context = context;
        // init connects before the periodic task starts; if that first connect fails, client stays
        // assigned but disconnected, and a later run of the task rebuilds it.
        init();
        startTask();

    }

    public MqttBiz setBoxs(List<BoxBean> boxs) {
        this.boxs = boxs;
        return this;
    }

    private void startTask() {
        Runnable runnable = () -> {
            // Reconnects only while a network is available and the app is in the foreground; a
            // null client is left alone, since close is what sets that state.
            if (isConnectIsNormal() && Utils.isAppForeground(context)) {
                if (client != null && !client.isConnected()) {
                    Message message = new Message();
                    // Handled here on the pool's thread, so the blocking connect stays off the main
                    // thread.
                    handler.dispatchMessage(message);
                }
            }
        };
        if (pool.isShutdown()) {
            pool = Executors.newScheduledThreadPool(1);
        }
        // First run ten seconds after scheduling, then ten seconds after each run ends, so a slow
        // blocking connect delays the next check instead of stacking runs.
        pool.scheduleWithFixedDelay(runnable, 10, 10, TimeUnit.SECONDS);
    }

    private boolean isConnectIsNormal() {
        // Uses the Context stored by open; the result is true only when an active network exists
        // and reports itself available.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    private void init() {
        try {
            // host为主机名，clientId即连接MQTT的客户端ID，一般以客户端唯一标识符表示，
            // MemoryPersistence设置clientId的保存形式，默认为以内存保存
            MemoryPersistence persistence = new MemoryPersistence();
            // The client ID is fixed per device, so every rebuilt client connects under the same
            // identity.
            client = new MqttClient(mqtt_server, "mqttandroid_" + App.androidId, persistence);
            // MQTT的连接设置
            MqttConnectOptions options = new MqttConnectOptions();
            // 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，
            // 这里设置为true表示每次连接到服务器都以新的身份连接
            options.setCleanSession(true);
            // Paho's own reconnect is off; recovery comes from the periodic task, which always
            // builds a fresh client.
            options.setAutomaticReconnect(false);
            // 设置连接的用户名
            options.setUserName(username);
            // 设置连接的密码
            options.setPassword(password.toCharArray());
            // 设置超时时间 单位为秒
            options.setConnectionTimeout(10);
            // 设置会话心跳时间 单位为秒
            options.setKeepAliveInterval(30);
            // 设置回调
            client.setCallback(new MyMqttCallback(context, this));
            // Blocks until connected or the ten-second timeout passes; any failure is only
            // printed, leaving client set but not connected.
            client.connectWithResult(options);

            System.out.println("mqttbiz open end");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        // Stops bus events reaching this instance and drops the stored Context that open, the
        // periodic task and the callback rely on.
        EventBus.getDefault().unregister(this);
        context = null;
    }

    public void close() {
        System.out.println("mqttbiz close");
        // Disconnect errors are swallowed so the client is still closed and cleared; the pool is
        // shut down only when a client existed, and open can run again once client is null.
        if (client != null) {
            try {
                try {
                    client.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                client.close();
                client = null;
                pool.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateMqttParams(String username, String password) {
        MqttBiz.username = username;
        MqttBiz.password = password;
    }

    static class MyMqttCallback implements MqttCallbackExtended {
        Context context;
        MqttBiz biz;

        public MyMqttCallback(Context context, MqttBiz biz) {
            this.context = context;
            this.biz = biz;
        }

        @Override
        public void connectionLost(Throwable cause) {
            // Posts the notice twice, once as a StringEvent and once as the bare string, so
            // subscribers of either type hear it; reconnecting is left to the periodic task.
            System.out.println("*********mqtt_connectionLost");
            try {
                EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.DISCONNECT));
                EventBus.getDefault().post(StringEvent.DISCONNECT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                // The payload must be JSON matching MQTTMsgBean; a parse failure is printed and no
                // event is posted. The topic is copied onto the bean so subscribers know where it
                // came from.
                String data = message.toString();
                System.out.println("messageArrived*****" + topic + ":" + data);
                MQTTMsgBean bean = SystemBiz.gson.fromJson(data, MQTTMsgBean.class);
                bean.topic = topic;
                //获取属性
                SystemBiz.getJSONObject(data).optJSONObject("properties");
                EventBus.getDefault().post(new MqttMsgEvent().setData(bean));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            System.out.println("*********mqtt_deliveryComplete");
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            try {
                System.out.println("connect complete, reconnect->" + reconnect + " serverURI->" + serverURI);
                // Clearing the derived topics before subscribing again makes the result depend
                // only on the current subscriptions, selected device and box list.
                biz.unSubscribeTopics();
                biz.subscribeTopics();
                if (reconnect) {
                    EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
                    EventBus.getDefault().post(StringEvent.RECONNECT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Topic patterns in which every + is replaced by a device number; patterns ending in
     * systemstate/sync apply only to the selected device, not to its edge boxes.
     */
    public static List<String> subscriptions;
    public void subscribeTopics() {
        // Example: pattern dev/+/state, selected device A1 and one box with master A1 and edgeNo
        // E2 give dev/A1/state and dev/E2/state. An exception at any step ends the remaining
        // subscriptions and is only printed.
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }
        try {
            for (String subscription : subscriptions) {
                subscribeTopic(subscription.replace("+", App.selectBoxDeviceNo));
            }
            // Only boxes whose master equals the selected device add topics.
            for (BoxBean box : boxs) {
                if (Objects.equals(App.selectBoxDeviceNo, box.master)) {
                    for (String subscription : subscriptions) {
                        if (!subscription.endsWith("systemstate/sync")) {
                            subscribeTopic(subscription.replace("+", box.edgeNo));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void subscribeTopic(final String topic) {
        try {
            // A failure for one topic is printed, and the caller's loop continues with the next.
            client.subscribe(topic);
            System.out.println(" subscribeTopic topic->" + topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


    public void unSubscribeTopics() {
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }
        for (String sub : subscriptions) {
            // Unlike subscribeTopics, empty patterns and an empty selected device are skipped here
            // instead of being substituted.
            if (TextUtils.isEmpty(sub) || TextUtils.isEmpty(App.selectBoxDeviceNo)) continue;
            unSubscribeTopic(sub.replace("+", App.selectBoxDeviceNo));
        }
        for (BoxBean box : boxs) {
            if (Objects.equals(App.selectBoxDeviceNo, box.master)) {
                for (String subscription : subscriptions) {
                    if (!subscription.endsWith("systemstate/sync")) {
                        unSubscribeTopic(subscription.replace("+", box.edgeNo));
                    }
                }
            }
        }
    }

    private void unSubscribeTopic(String topic) {
        try {
            client.unsubscribe(topic);
            System.out.println(" unSubscribeTopic topic->" + topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void publishMessage(String publishTopic, String publishMessage) {
        try {
            MqttMessage message = new MqttMessage();
            // QoS 0 sends at most once with no delivery acknowledgement; the payload uses the
            // platform default charset, and publish errors are printed, not rethrown.
            message.setQos(0);
            message.setPayload(publishMessage.getBytes());
            client.publish(publishTopic, message);
        } catch (MqttException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(StringEvent event) {
        // ASYNC mode runs this on a bus background thread, so the blocking connect in open stays
        // off the main thread; both titles are checked separately.
        if (event.getTitle().equals(StringEvent.FOREGROUND)) {
            inBackground = false;
            // Reuses the stored Context; open does nothing if a client already exists.
            open(context);
            if (!isReconnecting) {
                isReconnecting = true;
                // After five seconds, RECONNECT is posted only if no BACKGROUND event arrived in
                // the meantime; the flag is then cleared so the next FOREGROUND can start another
                // wait.
                new Thread(() -> {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                    if (!inBackground) {
                        EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
                    }
                    isReconnecting = false;
                }).start();
            }
        }
        if (event.getTitle().equals(StringEvent.BACKGROUND)) {
            inBackground = true;
            // close clears the client and stops the periodic task, so nothing reconnects while the
            // app is in the background.
            close();
        }
    }
}
