// Stand-in for the cloud API, the car bridge and (through Debian's mosquitto) the MQTT broker, seeded from stubs/cloud.json.
package com.app.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class CloudStandIn {
    private static CloudStandIn instance;
    // MockWebServer 每个请求都打一条 INFO 日志，这里只留警告
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    /** 内存中的数据（由 stubs/cloud.json 初始化，写请求会修改它） */
    public final JsonObject state;
    /** 上传的文件：请求路径 -> 最后一次上传的字节 */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** The query of the last crash log upload: the metadata sent with the file. */
    public volatile String crashLogQuery;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private int nextAttachId = 1;
    private MqttClient mqtt;

    private CloudStandIn(JsonObject state) {
        this.state = state;
    }

    public static synchronized CloudStandIn start() {
        if (instance != null) {
            return instance;
        }
        try {
            CloudStandIn cloud = new CloudStandIn(seed());
            int port = startBroker();
            cloud.mqtt = new MqttClient("tcp://127.0.0.1:" + port, "cloud-standin", new MemoryPersistence());
            cloud.mqtt.connect();

            HeldCertificate cert = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("app.iotservice.example")
                    .addSubjectAlternativeName("app.smarthub.example")
                    .addSubjectAlternativeName("service.example")
                    .addSubjectAlternativeName("api.service-one.example")
                    .addSubjectAlternativeName("api.car-bridge.example")
                    .build();
            HandshakeCertificates certs = new HandshakeCertificates.Builder().heldCertificate(cert).build();
            SERVER_LOG.setLevel(Level.WARNING);
            MockWebServer server = new MockWebServer();
            server.useHttps(certs.sslSocketFactory(), false);
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return cloud.answer(request);
                }
            });
            server.start(InetAddress.getByName("app.smarthub.example"), 443);

            System.setProperty("mqtt_server", "tcp://127.0.0.1:" + port);
            System.setProperty("ping_host", "127.0.0.1");
            instance = cloud;
            return cloud;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JsonObject seed() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/cloud.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** 恢复到 stubs/cloud.json 的数据，清空上传和登录令牌 */
    public synchronized void reset() throws Exception {
        for (Map.Entry<String, JsonElement> e : seed().entrySet()) {
            state.add(e.getKey(), e.getValue());
        }
        uploads.clear();
        crashLogQuery = null;
        tokens.clear();
    }

    private static int startBroker() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes(StandardCharsets.UTF_8));
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (Exception e) {
                if (i > 100 || !broker.isAlive()) {
                    throw new IllegalStateException("mosquitto did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        byte[] body = request.getBody().readByteArray();
        if (path.equals("/download/app.apk")) {
            byte[] apk = new byte[64 * 1024];
            for (int i = 0; i < apk.length; i++) {
                apk[i] = (byte) i;
            }
            return new MockResponse().setBody(new Buffer().write(apk));
        }
        if (path.equals("/api/tapi_car/")) {
            String auth = request.getHeader("Authorization");
            JsonObject bridge = state.getAsJsonObject("bridge");
            String token = auth == null ? "" : auth.replace("Bearer ", "");
            if (!bridge.has(token)) {
                return new MockResponse().setResponseCode(401);
            }
            JsonObject res = new JsonObject();
            res.add("response", bridge.get(token));
            return new MockResponse().setBody(res.toString());
        }
        if (path.equals("/system/passport/login")) {
            JsonObject in = json(body);
            JsonObject user = state.getAsJsonObject("user");
            if (!user.get("username").getAsString().equals(str(in, "username"))
                    || !user.get("password").getAsString().equals(str(in, "password"))) {
                return reply(500, "用户名或密码错误", null);
            }
            JsonObject data = new JsonObject();
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            data.addProperty("token", token);
            data.addProperty("salt", hex(8));
            data.addProperty("secret", hex(16));
            data.addProperty("ts", String.valueOf(System.currentTimeMillis() / 1000));
            data.addProperty("username", user.get("username").getAsString());
            data.addProperty("expire", 7200);
            return reply(0, "登录成功", data);
        }
        if (path.equals("/system/launch/appConfig")) {
            JsonObject data = new JsonObject();
            data.add("subscriptions", state.get("subscriptions"));
            return reply(0, "操作成功", data);
        }
        String auth = request.getHeader("Authorization");
        String token = auth == null ? "" : auth.replace("Bearer ", "");
        if (!tokens.contains(token)) {
            return reply(401, "token失效", null);
        }
        JsonObject user = state.getAsJsonObject("user");
        JsonObject profile = user.getAsJsonObject("profile");
        switch (path) {
            case "/system/passport/loginOut":
                tokens.remove(token);
                return reply(0, "退出成功", null);
            case "/system/user/profile":
                return reply(0, "操作成功", profile);
            case "/system/user/edit":
                for (Map.Entry<String, JsonElement> e : json(body).entrySet()) {
                    profile.add(e.getKey(), e.getValue());
                }
                return reply(0, "修改成功", null);
            case "/system/user/avatar":
                uploads.put(path, part(request, body, "avatarfile"));
                profile.addProperty("avatar", "https://app.smarthub.example/upload/avatar" + (nextAttachId++) + ".jpg");
                return reply(0, "上传成功", null);
            case "/system/user/updatePwd": {
                JsonObject in = json(body);
                if (!user.get("password").getAsString().equals(str(in, "oldPassword"))) {
                    return reply(500, "修改密码失败，旧密码错误", null);
                }
                user.addProperty("password", str(in, "newPassword"));
                return reply(0, "修改成功", null);
            }
            case "/system/smartHome/deviceGroups": {
                JsonObject group = state.getAsJsonObject("carGroup");
                JsonArray list = new JsonArray();
                for (JsonElement car : group.getAsJsonArray("list")) {
                    if (str(car.getAsJsonObject(), "edgeNo").equals(url.queryParameter("edgeNo"))) {
                        list.add(car);
                    }
                }
                JsonObject g = new JsonObject();
                g.addProperty("id", group.get("id").getAsInt());
                g.addProperty("name", group.get("name").getAsString());
                g.add("list", list);
                JsonArray data = new JsonArray();
                data.add(g);
                return reply(0, "操作成功", data);
            }
            case "/system/writeProperties/teslaProtocol": {
                JsonObject in = json(body);
                JsonObject car = null;
                for (JsonElement e : state.getAsJsonObject("carGroup").getAsJsonArray("list")) {
                    JsonObject c = e.getAsJsonObject();
                    if (in.has("deviceNo") ? str(c, "deviceNo").equals(str(in, "deviceNo"))
                            : str(c, "edgeNo").equals(str(in, "edgeNo")) && str(c, "brandName").equals("特斯拉")
                            && str(JsonParser.parseString(str(c, "protocol")).getAsJsonObject(), "carId").isEmpty()) {
                        car = c;
                        break;
                    }
                }
                if (car == null) {
                    return reply(500, "车辆不存在", null);
                }
                JsonObject protocol = new JsonObject();
                protocol.addProperty("carId", str(in, "carId"));
                car.addProperty("protocol", protocol.toString());
                car.addProperty("modelName", str(in, "modelName"));
                return reply(0, "操作成功", null);
            }
            case "/system/smartCar/teslaScene": {
                JsonObject scenes = state.getAsJsonObject("scenes");
                if (request.getMethod().equals("GET")) {
                    JsonElement list = scenes.get(url.queryParameter("deviceNo"));
                    return reply(0, "操作成功", list == null ? new JsonArray() : list);
                }
                JsonObject in = json(body);
                if (!scenes.has(str(in, "deviceNo"))) {
                    scenes.add(str(in, "deviceNo"), new JsonArray());
                }
                JsonArray list = scenes.getAsJsonArray(str(in, "deviceNo"));
                for (JsonElement e : list) {
                    JsonObject s = e.getAsJsonObject();
                    if (str(s, "type").equals(str(in, "type")) && str(s, "subType").equals(str(in, "subType"))) {
                        s.add("content", in.get("content"));
                        return reply(0, "操作成功", null);
                    }
                }
                JsonObject s = new JsonObject();
                s.addProperty("type", str(in, "type"));
                s.addProperty("subType", str(in, "subType"));
                s.add("content", in.get("content"));
                list.add(s);
                return reply(0, "操作成功", null);
            }
            case "/system/home/getLastTheme":
                return reply(0, "操作成功", state.get("theme"));
            case "/system/launch/appVersion":
                return reply(0, "操作成功", state.get("appVersion"));
            case "/system/app/upImg": {
                uploads.put(path, part(request, body, "image"));
                JsonObject data = new JsonObject();
                int id = nextAttachId++;
                data.addProperty("attachId", String.valueOf(id));
                data.addProperty("url", "https://app.smarthub.example/upload/" + id + ".jpg");
                return reply(0, "上传成功", data);
            }
            case "/system/app/feedback":
                state.getAsJsonArray("feedback").add(json(body));
                return reply(0, "提交成功", null);
            case "/system/launch/upCrashLog": {
                byte[] zip = part(request, body, "file");
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                    if (in.getNextEntry() == null) {
                        return reply(500, "日志为空", null);
                    }
                } catch (Exception e) {
                    return reply(500, "日志为空", null);
                }
                uploads.put(path, zip);
                crashLogQuery = url.query();
                return reply(0, "上传成功", null);
            }
            case "/system/home/listEdge":
                return reply(0, "操作成功", state.get("rooms"));
            case "/system/business/changeMode": {
                JsonObject in = json(body);
                JsonObject box = null;
                for (JsonElement room : state.getAsJsonArray("rooms")) {
                    for (JsonElement b : room.getAsJsonObject().getAsJsonArray("devices")) {
                        if (str(b.getAsJsonObject(), "edgeNo").equals(str(in, "edgeNo"))) {
                            box = b.getAsJsonObject();
                        }
                    }
                }
                if (box == null) {
                    return reply(500, "盒子不存在", null);
                }
                box.addProperty("mode", in.get("open").getAsBoolean() ? str(in, "mode") : "");
                return reply(0, "操作成功", null);
            }
            case "/system/smartHome/getSkeleton": {
                JsonObject car = car(url.queryParameter("deviceNo"));
                if (car == null) {
                    return reply(500, "设备不存在", null);
                }
                JsonObject data = new JsonObject();
                data.add("deviceNo", car.get("deviceNo"));
                data.add("name", car.get("name"));
                data.add("icon", car.get("icon"));
                data.add("properties", state.get("skeleton"));
                return reply(0, "操作成功", data);
            }
            case "/system/smartHome/getStatus": {
                JsonObject data = new JsonObject();
                data.add("properties", status(url.queryParameter("deviceNo")));
                return reply(0, "操作成功", data);
            }
            case "/system/smartHome/commands": {
                JsonObject in = json(body);
                String deviceNo = str(in, "deviceNo");
                JsonObject props = in.getAsJsonObject("properties");
                if (car(deviceNo) == null) {
                    return reply(500, "属性不存在", null);
                }
                for (Map.Entry<String, JsonElement> e : props.entrySet()) {
                    JsonObject type = null;
                    for (JsonElement p : state.getAsJsonArray("skeleton")) {
                        if (str(p.getAsJsonObject(), "id").equals(e.getKey())) {
                            type = p.getAsJsonObject().getAsJsonObject("dataType");
                        }
                    }
                    if (type == null) {
                        return reply(500, "属性不存在", null);
                    }
                    if (type.has("min") && e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()
                            && (e.getValue().getAsDouble() < type.get("min").getAsDouble()
                            || e.getValue().getAsDouble() > type.get("max").getAsDouble())) {
                        return reply(500, "超出范围", null);
                    }
                }
                JsonObject status = status(deviceNo);
                for (Map.Entry<String, JsonElement> e : props.entrySet()) {
                    status.add(e.getKey(), e.getValue());
                }
                // 像设备一样：在 write/reply 主题上发布写入结果
                for (JsonElement sub : state.getAsJsonArray("subscriptions")) {
                    if (sub.getAsString().endsWith("/properties/write/reply")) {
                        JsonObject msg = new JsonObject();
                        msg.addProperty("deviceId", deviceNo);
                        msg.add("properties", props);
                        try {
                            mqtt.publish(sub.getAsString().replace("+", str(in, "edgeNo")), msg.toString().getBytes(StandardCharsets.UTF_8), 0, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return reply(0, "操作成功", null);
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private JsonObject car(String deviceNo) {
        for (JsonElement e : state.getAsJsonObject("carGroup").getAsJsonArray("list")) {
            if (str(e.getAsJsonObject(), "deviceNo").equals(deviceNo)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject status(String deviceNo) {
        JsonObject all = state.getAsJsonObject("status");
        if (!all.has(deviceNo)) {
            all.add(deviceNo, new JsonObject());
        }
        return all.getAsJsonObject(deviceNo);
    }

    private static MockResponse reply(int code, String msg, JsonElement data) {
        JsonObject res = new JsonObject();
        res.addProperty("code", code);
        res.addProperty("msg", msg);
        if (data != null) {
            res.add("data", data);
        }
        return new MockResponse().setHeader("Content-Type", "application/json;charset=utf-8").setBody(res.toString());
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** 取出 multipart 表单中名为 name 的那一段的字节（没有则为空） */
    private static byte[] part(RecordedRequest request, byte[] body, String name) {
        String type = request.getHeader("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(boundary); start >= 0; start = text.indexOf(boundary, start + 1)) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || end < 0) {
                break;
            }
            if (text.substring(start, headersEnd).contains("name=\"" + name + "\"")) {
                return text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return new byte[0];
    }
}
