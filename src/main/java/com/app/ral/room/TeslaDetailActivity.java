/*
 * Shows one connected car's state and sends remote commands to it. initListeners loads the device
 * group for App.selectBoxDeviceNo into tbeans, then on a new thread loads the device's properties
 * through refreshData and fetches the car list. Each car is linked to its device by VIN, and the
 * car labels fill the spinner. Property values live in the static deviceBean, which
 * getDeviceStatus and MQTT report or write-reply messages update; asyncRefreshView redraws each
 * updated property. Button clicks look up a property by id in deviceBean.properties and send a new
 * value through controlDeviceProperty, some only after a confirm dialog.
 */
package com.app.ral.room;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.devlib.app.App;
import com.app.devlib.biz.CarBiz;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.CarBean;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.PropertyBean;
import com.app.devlib.models.StatusBean;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.room.tesla.AbstractNetWorkCallback;
import com.app.ral.room.tesla.CarDataBean;
import com.app.ral.room.tesla.OkHttpUtils;
import com.app.ral.room.tesla.TeslaSceneActivity;
import com.app.ral.utils.MessageWrap;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.TeslaChargeDialog;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class TeslaDetailActivity extends CBaseActivity {

    /**
     * Set only in refreshData when the request returns status 0. getDeviceStatus returns early
     * while it is null, and every property lookup in onClick and asyncRefreshView iterates its
     * properties list.
     */
    public static DeviceBean deviceBean = null;
    /**
     * Device number the screen currently controls. It starts from the intent extra and is replaced
     * when the spinner selects another linked car. It keys every property, status and scene
     * request and filters incoming MQTT messages.
     */
    public static String deviceNo = null;
    /**
     * Scene list for deviceNo, replaced only when getTeslaSceneInfo gets status 0, so a failed
     * request keeps the previous list.
     */
    public static ArrayList<HashMap<String, Object>> teslaScene = null;

    /**
     * VIN of the car to preselect; it is compared with each car-list entry's vin to pick the
     * spinner's starting position and the title.
     */
    private String carId;
    /**
     * Passed as the token argument of the car-list GET request.
     */
    private String token;
    /**
     * One entry per device from the device group, later paired with its car-list entry. It is
     * filled once in the group callback and only read afterwards.
     */
    private final ArrayList<TeslaCarData> tbeans = new ArrayList<TeslaCarData>();

    @Override
    public int getContentView() {
        return R.layout.smartcar_detail_layout;
    }

    /**
     * Reads the three intent extras and sends every control's clicks to onClick.
     */
    @Override
    public void initViews() {
        deviceNo = getIntent().getStringExtra("deviceNo");
        carId = getIntent().getStringExtra("carId");
        token = getIntent().getStringExtra("token");
        findViewById(R.id.ac_tv).setOnClickListener(this);
        findViewById(R.id.front_sparebox_tv).setOnClickListener(this);
        findViewById(R.id.back_sparebox_tv).setOnClickListener(this);
        findViewById(R.id.flashinglight_tv).setOnClickListener(this);
        findViewById(R.id.whistle_tv).setOnClickListener(this);
        findViewById(R.id.carwindow_tv).setOnClickListener(this);
        findViewById(R.id.unlock_tv).setOnClickListener(this);
        findViewById(R.id.root_temp_layout).setOnClickListener(this);
        findViewById(R.id.distance_layout).setOnClickListener(this);
        findViewById(R.id.defrost_tv).setOnClickListener(this);
        findViewById(R.id.bioch_tv).setOnClickListener(this);
        findViewById(R.id.set_btn).setOnClickListener(this);
    }

    @Override
    public void initListeners() {
        // Fills tbeans. The VIN linking in the car-list callback only sees devices already added
        // here, so the car list is loaded once the group has arrived. An empty group leaves
        // tbeans empty.
        // Both requests start off the main thread. The car-list result is posted back with
        // runOnUiThread before any view is touched.
        final Runnable loadCars = new Runnable() {
            @Override
            public void run() {
                // Starts the property load for the intent's deviceNo alongside the car-list
                // request. Both callbacks set title_tv, so the title shows whichever result
                // arrives last.
                refreshData();
                OkHttpUtils.getInstace().get("https://api.car-bridge.example/api/tapi_car/", null, token, new AbstractNetWorkCallback<CarDataBean>() {

                    @Override
                    public void onSuccess(final CarDataBean data) {
                        TeslaDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Spinner labels use the same index as the response list, so
                                // spinner position j is response entry j. Example: with three cars
                                // where the second carries the carId VIN, pos becomes 1.
                                String[] sps = new String[data.getResponse().size()];
                                int pos = 0;
                                for (int j = 0; j < data.getResponse().size(); j++) {
                                    CarDataBean.ResponseBean bean = data.getResponse().get(j);
                                    String vin = bean.getVin();
                                    String display_name = bean.getDisplay_name();
                                    sps[j] = display_name;
                                    // A car without a display name is labelled with the device
                                    // name, or the fixed fallback when no device is loaded. The
                                    // bean is updated too, so the spinner's match by display name
                                    // still finds it.
                                    if (display_name == null) {
                                        sps[j] = deviceBean == null || deviceBean.name == null ? "车主" : deviceBean.name;
                                        bean.setDisplay_name(sps[j]);
                                    }
                                    // String.valueOf turns a null vin into the text "null" instead
                                    // of passing null. If several entries match, pos keeps the
                                    // last one; if none match, it stays 0.
                                    if (carId.equals(String.valueOf(vin))) {
                                        pos = j;
                                        ((TextView) findViewById(R.id.title_tv)).setText(display_name);
                                    }
                                    try {
                                        // Link the car data to the device whose protocol carries the same VIN
                                        for (TeslaCarData b : tbeans) {
                                            // Each device's protocol is parsed as JSON and its
                                            // carId is compared with this entry's VIN, and the
                                            // first matching device takes this car. A protocol
                                            // that fails to parse or lacks carId throws into the
                                            // catch, which ends the search for this car only.
                                            JSONObject jObj = new JSONObject(b.reallinksBean.protocol);
                                            if (jObj.getString("carId").equals(String.valueOf(vin))) {
                                                b.teslaBean = bean;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Built after the loop so that every label and the preselected
                                // position are known.
                                initSpinner(sps, pos);
                            }
                        });
                    }

                    // On failure the spinner gets no adapter, and no device in tbeans gets a car
                    // link.
                    @Override
                    public void onError(String errorMsg) {

                    }
                });
            }


        };
        // The group is requested for the box, App.selectBoxDeviceNo, not for deviceNo. The
        // callback appends every returned device and only then starts loadCars on a new thread.
        CarBiz.getDeviceGroup(this, App.selectBoxDeviceNo, new OnHttpRequestListener<ArrayList<CarBean>>() {
            @Override
            public void onResult(int retcode, String reason, ArrayList<CarBean> bean) {
                for (CarBean car : bean) {
                    TeslaCarData d = new TeslaCarData();
                    d.reallinksBean = car;
                    tbeans.add(d);
                }
                new Thread(loadCars).start();
            }
        });

        // Scene info is requested right away for the intent's deviceNo, independent of the group
        // and car loads.
        getTeslaSceneInfo();
    }

    /**
     * Binds the car labels to the spinner and preselects pos. When an entry is selected, the
     * handler finds the linked device whose car's display name equals that label, switches
     * deviceNo to it, and reloads properties and scenes. A label with no linked device changes
     * nothing. Android also reports the initial selection, so the preselected entry runs the same
     * reload.
     */
    private void initSpinner(final String[] spinnerItems, final int pos) {
        Spinner spinner = findViewById(R.id.spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                App.instance,
                android.R.layout.simple_spinner_item, spinnerItems);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(pos);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                for (TeslaCarData b : tbeans) {
                    CarDataBean.ResponseBean teslaBean = b.teslaBean;
                    CarBean reallinksBean = b.reallinksBean;
                    // Matching is by display name, so two cars that share a name resolve to the
                    // first linked device in tbeans order.
                    if (teslaBean != null && teslaBean.getDisplay_name().equals(spinnerItems[position])) {
                        deviceNo = reallinksBean.deviceNo;
                        refreshData();
                        getTeslaSceneInfo();
                        return;
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void initDatas() {

    }

    /**
     * Each case finds its property by id in deviceBean.properties and sends a new value through
     * controlDeviceProperty. targetProperty is shared by the cases and starts null on every click.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        PropertyBean targetProperty = null;
        switch (v.getId()) {
            case R.id.front_sparebox_tv:
                // The title stays "提示" when the device with the current deviceNo has no linked car.
                String title = "提示";
                for (TeslaCarData b : tbeans) {
                    CarDataBean.ResponseBean teslaBean = b.teslaBean;
                    CarBean reallinksBean = b.reallinksBean;
                    if (deviceNo.equals(reallinksBean.deviceNo) && teslaBean != null) {
                        title = teslaBean.getDisplay_name();
                        break;
                    }
                }
                PropertyBean trunkSetProperty = null;
                PropertyBean frontTrunkProperty = null;
                // Neither search breaks early, so if an id appears more than once the last
                // matching property wins.
                for (PropertyBean pb : deviceBean.properties) {
                    if (pb.id.equals("frSetTrunk")) {
                        trunkSetProperty = pb;
                    }
                    if (pb.id.equals("frontTrunk")) {
                        frontTrunkProperty = pb;
                    }
                }
                // The confirm dialog appears only while frontTrunk reads false; a null or true
                // value returns without sending anything.
                if (frontTrunkProperty.value == null) {
                    return;
                } else if ((Boolean) frontTrunkProperty.value) {
                    return;
                }
                final PropertyBean finalTrunkSetProperty = trunkSetProperty;
                new ConfirmDialog(this).setContent("是否确认远程打开前备箱").setTitle(title)
                        .setClickListener(new ConfirmDialog.OnClickListener() {
                            @Override
                            public void onRightClick() {
                                // The command value is not fixed. The setter's dataType elements
                                // are scanned for the entry whose text equals the front-trunk
                                // label, and that entry's value is sent. If no element matches,
                                // nothing is sent.
                                ArrayList<LinkedTreeMap> elements = (ArrayList<LinkedTreeMap>) finalTrunkSetProperty.dataType.get("elements");
                                for (LinkedTreeMap e : elements) {
                                    String mode = (String) e.get("value");
                                    if (((String) e.get("text")).equals("前备箱")) {
                                        controlDeviceProperty(finalTrunkSetProperty, mode);
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void onLeftClick() {
                            }
                        }).show();
                break;
            case R.id.back_sparebox_tv:
                String rearTitle = "提示";
                for (TeslaCarData b : tbeans) {
                    CarDataBean.ResponseBean teslaBean = b.teslaBean;
                    CarBean reallinksBean = b.reallinksBean;
                    if (deviceNo.equals(reallinksBean.deviceNo) && teslaBean != null) {
                        rearTitle = teslaBean.getDisplay_name();
                        break;
                    }
                }
                PropertyBean rearTrunkSetProperty = null;
                PropertyBean rearTrunkProperty = null;
                // As with the front trunk, the setter is the frSetTrunk property; only the element
                // text chosen in the dialog differs.
                for (PropertyBean pb : deviceBean.properties) {
                    if (pb.id.equals("frSetTrunk")) {
                        rearTrunkSetProperty = pb;
                    }
                    if (pb.id.equals("rearTrunk")) {
                        rearTrunkProperty = pb;
                    }
                }
                if (rearTrunkProperty.value == null) {
                    return;
                }
                // Unlike the front trunk, this dialog appears in both states, and its prompt is
                // chosen from the current rearTrunk value through isTrue.
                String rearTips = isTrue((Boolean) rearTrunkProperty.value) ? "是否确认远程关闭后备箱" : "是否确认远程打开后备箱";
                final PropertyBean finalRearTrunkSetProperty = rearTrunkSetProperty;
                new ConfirmDialog(this).setContent(rearTips).setTitle(rearTitle)
                        .setClickListener(new ConfirmDialog.OnClickListener() {
                            @Override
                            public void onRightClick() {
                                // Same element lookup as the front trunk, keyed by the rear-trunk
                                // label.
                                ArrayList<LinkedTreeMap> elements = (ArrayList<LinkedTreeMap>) finalRearTrunkSetProperty.dataType.get("elements");
                                for (LinkedTreeMap e : elements) {
                                    String mode = (String) e.get("value");
                                    if (((String) e.get("text")).equals("后备箱")) {
                                        controlDeviceProperty(finalRearTrunkSetProperty, mode);
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void onLeftClick() {
                            }
                        }).show();
                break;
            case R.id.ac_tv:
                for (PropertyBean pb : deviceBean.properties) {
                    if (pb.id.equals("acSwitch")) {
                        targetProperty = pb;
                        break;
                    }
                }
                if (targetProperty == null) {
                    return;
                } else if (targetProperty.value == null) {
                    return;
                }
                // Sends the inverse of the current switch state as read by isTrue: true, "true" or
                // "1" send false, and any other value sends true.
                controlDeviceProperty(targetProperty, !isTrue(targetProperty.value));
                break;
            case R.id.carwindow_tv:
                PropertyBean rightFrontWindowProperty = null;
                PropertyBean windowSetProperty = null;
                for (PropertyBean pb : deviceBean.properties) {
                    if (pb.id.equals("rightFrontWindow")) {
                        rightFrontWindowProperty = pb;
                    }
                    if (pb.id.equals("carwindowSet")) {
                        windowSetProperty = pb;
                    }
                }
                if (rightFrontWindowProperty == null || rightFrontWindowProperty.value == null || windowSetProperty == null) {
                    return;
                }
                // The state is read from rightFrontWindow alone, cast to Double. A value above 0
                // sends close to carwindowSet, and 0 or below sends vent. Example: 12.0 sends
                // close, 0.0 sends vent.
                controlDeviceProperty(windowSetProperty, ((Double) rightFrontWindowProperty.value) > 0 ? "close" : "vent");
                break;
            case R.id.unlock_tv:
                String lockTitle = "提示";
                for (TeslaCarData b : tbeans) {
                    CarDataBean.ResponseBean teslaBean = b.teslaBean;
                    CarBean reallinksBean = b.reallinksBean;
                    if (deviceNo.equals(reallinksBean.deviceNo) && teslaBean != null) {
                        lockTitle = teslaBean.getDisplay_name();
                        break;
                    }
                }
                for (PropertyBean pb : deviceBean.properties) {
                    if (pb.id.equals("carLock")) {
                        targetProperty = pb;
                        break;
                    }
                }
                if (targetProperty == null) {
                    return;
                }
                // isLocked is captured before the dialog, so the command sent is the inverse of
                // the state at click time, even if an update arrives while the dialog is open. A
                // null value reads as false through isTrue, so the dialog then offers locking.
                boolean isLocked = isTrue(targetProperty.value);
                String tips = isLocked ? "是否确认远程解锁车辆" : "是否确认远程锁住车辆";
                final PropertyBean lockProperty = targetProperty;
                new ConfirmDialog(this).setTitle(lockTitle).setContent(tips)
                        .setClickListener(new ConfirmDialog.OnClickListener() {
                            @Override
                            public void onRightClick() {
                                controlDeviceProperty(lockProperty, !isLocked);
                            }

                            @Override
                            public void onLeftClick() {
                            }
                        }).show();
                break;
            case R.id.root_temp_layout:
                // The second detail screen receives the current deviceNo.
                openActivity(new Intent(this, TeslaSecDetailActivity.class).putExtra("deviceNo", deviceNo));
                break;
            case R.id.distance_layout:
                for (PropertyBean pb : deviceBean.properties) {
                    if (pb.id.equals("chargePortDoor")) {
                        targetProperty = pb;
                        break;
                    }
                }
                if (targetProperty == null) {
                    return;
                } else if (targetProperty.value == null) {
                    return;
                }
                // The dialog starts from the current open state, and the mode the user picks is
                // sent as is. An exception thrown while starting the request is printed and shown
                // as an input-error toast.
                boolean isOpen = isTrue(targetProperty.value);
                final PropertyBean chargePortProperty = targetProperty;
                new TeslaChargeDialog(this).setTitle("设置").setStatus(isOpen)
                        .setClickListener(new TeslaChargeDialog.OnClickListener() {
                            @Override
                            public void onRightClick(boolean mode) {
                                try {
                                    controlDeviceProperty(chargePortProperty, mode);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(TeslaDetailActivity.this, "输入参数不符合要求，请仔细检查", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onLeftClick() {
                            }
                        }).show();
                break;
            case R.id.defrost_tv:
                for (PropertyBean pb : deviceBean.properties) {
                    if (pb.id.equals("defrost")) {
                        targetProperty = pb;
                        break;
                    }
                }
                if (targetProperty == null) {
                    return;
                } else if (targetProperty.value == null) {
                    return;
                }
                // The value may arrive as a number of any type or as a string, so it is parsed
                // through its text form with BigDecimal and truncated to int. A value above 0
                // sends 0, otherwise 2. For example, 2.0 parses to 2 and sends 0; 0.0 sends 2.
                int m = new BigDecimal(String.valueOf(targetProperty.value)).intValue();
                controlDeviceProperty(targetProperty, m > 0 ? 0 : 2);
                break;
            case R.id.bioch_tv:
                for (PropertyBean pb : deviceBean.properties) {
                    if (pb.id.equals("zombieMode")) {
                        targetProperty = pb;
                        break;
                    }
                }
                if (targetProperty == null) {
                    return;
                } else if (targetProperty.value == null) {
                    return;
                }
                boolean isZombieMode = isTrue(targetProperty.value);
                // Toggles zombieMode the same way as the air-conditioning switch, through isTrue.
                controlDeviceProperty(targetProperty, !isZombieMode);
                break;
            case R.id.whistle_tv: {
                for (PropertyBean pb : deviceBean.properties) {
                    if (pb.id.equals("whistle")) {
                        targetProperty = pb;
                        break;
                    }
                }
                // There is no state check; the whistle command always sends true. If no whistle
                // property exists, controlDeviceProperty returns at its null check.
                controlDeviceProperty(targetProperty, true);
                break;
            }
            case R.id.flashinglight_tv: {
                for (PropertyBean pb : deviceBean.properties) {
                    if (pb.id.equals("flashLights")) {
                        targetProperty = pb;
                        break;
                    }
                }
                // Same one-shot pattern as the whistle, for the flashLights property.
                controlDeviceProperty(targetProperty, true);
                break;
            }
            case R.id.set_btn:
                // The scene screen receives the current deviceNo.
                openActivity(new Intent(this, TeslaSceneActivity.class).putExtra("deviceNo", deviceNo));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the main thread. An updateScene message reloads the scene list for the current
     * deviceNo, and other messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageWrap paramMessageWrap) {
        if (paramMessageWrap.message.equals("updateScene"))
            getTeslaSceneInfo();
    }

    /**
     * Runs on an EventBus background thread. After a reconnect the current status is fetched
     * again, and an exception from starting the request is printed instead of reaching the bus.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(StringEvent event) {
        if (event.getTitle().equals(StringEvent.RECONNECT)) {
            try {
                System.out.println("TeslaDetailActivity refreshData");
                getDeviceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only topics that contain the box number are handled. Report and write-reply messages for the
     * current deviceNo copy each reported key into the property with the same id and redraw it.
     * Keys with no matching property are dropped. A smartcar reply topic reloads the scenes. The
     * body is wrapped, so a bad cast or null field is printed instead of thrown on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MqttMsgEvent event) {
        try {
            Object o = event.getData();
            if (o != null) {
                MQTTMsgBean jsonBean = (MQTTMsgBean) o;
                if (jsonBean.topic.contains(App.selectBoxDeviceNo)) {
                    if ((jsonBean.topic.endsWith("/properties/write/reply")
                            || jsonBean.topic.endsWith("/properties/report"))
                            && deviceNo.equals(jsonBean.deviceId) && jsonBean.properties != null) {
                        for (Map.Entry<String, Object> e : jsonBean.properties.entrySet()) {
                            // The loop stops at the first property whose id equals the key, so any
                            // later property with the same id is not updated.
                            for (int i = 0; i < deviceBean.properties.size(); i++) {
                                PropertyBean pb = deviceBean.properties.get(i);
                                if (e.getKey().equals(pb.id)) {
                                    pb.value = e.getValue();
                                    asyncRefreshView(pb);
                                    break;
                                }
                            }
                        }
                    }
                    if (jsonBean.topic.endsWith("/smartcar/reply"))
                        getTeslaSceneInfo();
                } else {
                    return;
                }
            } else {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one property value for deviceNo through the box App.selectBoxDeviceNo, with a loading
     * dialog shown until the reply. A null property returns before the dialog appears. No view
     * changes here; the screen changes only when the new value comes back through MQTT or a status
     * fetch.
     */
    private void controlDeviceProperty(PropertyBean targetProperty, Object mode) {
        if (targetProperty == null) {
            return;
        }
        final LoadingDialog ld = new LoadingDialog(this);
        ld.setLoadingText("加载中").show();
        SmartHomeBiz.setDeviceProperty(this, App.selectBoxDeviceNo, deviceNo, targetProperty.id, mode, new OnHttpRequestListener<String>() {
            @Override
            public void onResult(int status, String msg, String bean) {
                ld.close();
                // Only failures show a toast, with the server's reason appended.
                if (status != 0) {
                    Toast.makeText(TeslaDetailActivity.this, status == 0 ? "更新状态成功" : "更新状态失败，原因是" + msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Loads the full property list for deviceNo. On the UI thread it stores the list as
     * deviceBean, sets the title and icon, then calls getDeviceStatus. Status can only be merged
     * after this step, because getDeviceStatus walks deviceBean.properties and returns while it is
     * null.
     */
    private void refreshData() {
        SmartHomeBiz.getDeviceProperties(this, deviceNo, new OnHttpRequestListener<DeviceBean>() {
            @Override
            public void onResult(final int status, String reason, final DeviceBean bean) {
                TeslaDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                            deviceBean = bean;
                            ((TextView) findViewById(R.id.title_tv)).setText(deviceBean.name);
                            ImageView icon = findViewById(R.id.icon);
                            Picasso.with(TeslaDetailActivity.this).load(deviceBean.icon).into(icon);
                            // Chained inside the success branch, so the status is always merged
                            // into the list that was just loaded.
                            getDeviceStatus();
                        } else {
                            Log.e("property", "get device->" + deviceNo + " properties failured");
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches scenes for the current deviceNo into the static teslaScene. Nothing is drawn here;
     * the list is only stored.
     */
    private void getTeslaSceneInfo() {
        CarBiz.getDeviceScene(this, deviceNo, new OnHttpRequestListener<ArrayList<HashMap<String, Object>>>() {
            @Override
            public void onResult(int status, String msg, ArrayList<HashMap<String, Object>> bean) {
                if (status == 0) {
                    teslaScene = bean;
                }
            }
        });
    }

    /**
     * Merges the latest status values into deviceBean.properties and redraws each property. A key
     * that is absent or null in the status keeps its previous value, so a partial status changes
     * only the keys it contains.
     */
    private void getDeviceStatus() {
        SmartHomeBiz.getDeviceStatus(this, deviceNo, new OnHttpRequestListener<StatusBean>() {
            @Override
            public void onResult(int status, String msg, StatusBean bean) {
                if (status == 0) {
                    if (deviceBean == null) {
                        return;
                    }
                    PropertyBean newProperty = null;
                    Double batteryRange = null, idealbatteryRange = null;
                    for (int i = 0; i < deviceBean.properties.size(); i++) {
                        newProperty = deviceBean.properties.get(i);
                        Object obj = bean.properties.get(newProperty.id);
                        if (obj != null) {
                            newProperty.value = obj;
                        }
                        // Every property is redrawn, changed or not, and the two range values are
                        // collected in the same pass for the distance label below.
                        asyncRefreshView(newProperty);
                        if (newProperty.id.equals("batteryRange") && newProperty.value != null) {
                            batteryRange = (Double) newProperty.value;
                        }
                        if (newProperty.id.equals("idealbatteryRange") && newProperty.value != null) {
                            idealbatteryRange = (Double) newProperty.value;
                        }
                    }
                    TextView distance = findViewById(R.id.distanceContent);
                    // Prefer the ideal range unless it reads 999 or more
                    if (batteryRange == null) {
                        if (idealbatteryRange != null) {
                            distance.setText(idealbatteryRange + " KM");
                        }
                    } else {
                        if (idealbatteryRange != null) {
                            if (idealbatteryRange >= 999) {
                                distance.setText(batteryRange + " KM");
                            } else {
                                distance.setText(idealbatteryRange + " KM");
                            }
                        } else {
                            distance.setText(batteryRange + " KM");
                        }
                    }
                } else {
                    Log.e("status", "get device->" + deviceNo + " status failured");
                }
            }
        });
    }

    /**
     * Redraws the one control tied to the property's id and ignores ids with no control. Boolean
     * states pick an open or closed top drawable, and temperature and range go into text labels.
     * It runs on the caller's thread and touches the views directly.
     */
    private void asyncRefreshView(PropertyBean newProperty) {
        if (newProperty.id.equals("acSwitch") && newProperty.value != null) {
            ((TextView) findViewById(R.id.ac_tv)).setCompoundDrawablesWithIntrinsicBounds(null, isTrue((Boolean) newProperty.value) ? getResources().getDrawable(R.mipmap.tesla_ac_status_open) : getResources().getDrawable(R.mipmap.tesla_ac_status_close), null, null);
        }
        if (newProperty.id.equals("rightFrontWindow") && newProperty.value != null) {
            ((TextView) findViewById(R.id.carwindow_tv)).setCompoundDrawablesWithIntrinsicBounds(null, ((Double) newProperty.value) > 0 ? getResources().getDrawable(R.mipmap.tesla_carwindow_status_open) : getResources().getDrawable(R.mipmap.tesla_carwindow_status_close), null, null);
        }
        if (newProperty.id.equals("frontTrunk") && newProperty.value != null) {
            ((TextView) findViewById(R.id.front_sparebox_tv)).setCompoundDrawablesWithIntrinsicBounds(null, isTrue((Boolean) newProperty.value) ? getResources().getDrawable(R.mipmap.tesla_frontbox_status_open) : getResources().getDrawable(R.mipmap.tesla_frontbox_status_close), null, null);
        }
        if (newProperty.id.equals("rearTrunk") && newProperty.value != null) {
            ((TextView) findViewById(R.id.back_sparebox_tv)).setCompoundDrawablesWithIntrinsicBounds(null, isTrue((Boolean) newProperty.value) ? getResources().getDrawable(R.mipmap.tesla_backbox_status_open) : getResources().getDrawable(R.mipmap.tesla_backbox_status_close), null, null);
        }
        // The label is chosen by isTrue of the lock value, so it follows the same reading onClick
        // uses to pick the lock dialog's prompt.
        if (newProperty.id.equals("carLock") && newProperty.value != null) {
            ((TextView) findViewById(R.id.unlock_tv)).setText(isTrue((Boolean) newProperty.value) ? "解锁" : "锁住");
        }
        if (newProperty.id.equals("temperature") && newProperty.value != null) {
            ((TextView) findViewById(R.id.tempContent)).setText(newProperty.value + " ℃");
        }
        // The condition groups as batteryRange on its own, or idealbatteryRange with a value, so
        // any batteryRange update triggers the recompute, even a null one. Both ranges are reread
        // from deviceBean, so an update to either gives the same choice as getDeviceStatus.
        if (newProperty.id.equals("batteryRange") || (newProperty.id.equals("idealbatteryRange") && newProperty.value != null)) {
            Double batteryRange = null, idealbatteryRange = null;
            for (PropertyBean pb : deviceBean.properties) {
                if (pb.id.equals("batteryRange") && pb.value != null) {
                    batteryRange = (Double) pb.value;
                }
                if (pb.id.equals("idealbatteryRange") && pb.value != null) {
                    idealbatteryRange = (Double) pb.value;
                }
            }
            TextView distance = findViewById(R.id.distanceContent);
            if (batteryRange == null) {
                if (idealbatteryRange != null) {
                    distance.setText(idealbatteryRange + " KM");
                }
            } else {
                if (idealbatteryRange != null) {
                    if (idealbatteryRange >= 999) {
                        distance.setText(batteryRange + " KM");
                    } else {
                        distance.setText(idealbatteryRange + " KM");
                    }
                } else {
                    distance.setText(batteryRange + " KM");
                }
            }
        }
        if (newProperty.id.equals("zombieMode") && newProperty.value != null) {
            ((TextView) findViewById(R.id.bioch_tv)).setCompoundDrawablesWithIntrinsicBounds(null, isTrue((Boolean) newProperty.value) ? getResources().getDrawable(R.mipmap.tesla_bioch_open) : getResources().getDrawable(R.mipmap.tesla_bioch_close), null, null);
        }
        // Parsed through BigDecimal like the click handler, so 2.0, 2 and "2" all show the open
        // drawable.
        if (newProperty.id.equals("defrost") && newProperty.value != null) {
            ((TextView) findViewById(R.id.defrost_tv)).setCompoundDrawablesWithIntrinsicBounds(null, new BigDecimal(String.valueOf(newProperty.value)).intValue() > 0 ? getResources().getDrawable(R.mipmap.tesla_defrost_open) : getResources().getDrawable(R.mipmap.tesla_defrost_close), null, null);
        }
    }

    // A property counts as on when it is boolean true or the string "1"
    private static boolean isTrue(Object value) {
        // The comparison uses the text form, and parseBoolean ignores case. Boolean.TRUE, "TRUE"
        // and "1" count as on. Numeric 1.0 becomes "1.0" and null becomes "null", and both count
        // as off.
        return Boolean.parseBoolean(String.valueOf(value)) || String.valueOf(value).equals("1");
    }

    /**
     * Pairs one device from the group with the car-list entry that shares its VIN; teslaBean stays
     * null when no car matched.
     */
    public static class TeslaCarData {
        public CarDataBean.ResponseBean teslaBean;
        public CarBean reallinksBean;
    }
}
