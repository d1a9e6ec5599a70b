/*
 * Shows and controls a vehicle's climate settings (driver and passenger set temperatures, the
 * steering-wheel heater and five seat heaters) plus four tire-pressure readouts, for the device
 * whose number arrives in the "deviceNo" intent extra. Its property beans come from the static
 * deviceBean held by TeslaDetailActivity. asyncRefreshView paints each bean and caches the ones
 * the click handlers need, so initViews runs it over every property before wiring any tap. Taps
 * send writes through SmartHomeBiz.setDeviceProperty and roll the view back when the result code
 * is nonzero. Bean values change only in the MQTT subscriber, which copies reported or
 * write-replied values in and repaints, while a reconnect event repaints everything.
 */
package com.app.ral.room;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.app.devlib.app.App;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.PropertyBean;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.math.BigDecimal;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TeslaSecDetailActivity extends CBaseActivity {

    /**
     * Captured once when the activity is constructed. The beans inside are the same objects
     * reachable through TeslaDetailActivity's static reference, so values written into them by
     * onMessageEvent are visible there too. If that static is null, initViews fails on its first
     * loop.
     */
    private final DeviceBean deviceBean = TeslaDetailActivity.deviceBean;

    /**
     * Device id used in every property write and to filter incoming MQTT messages. It is set in
     * initViews, so a missing extra leaves it null; the deviceNo.equals check in onMessageEvent
     * then throws, and that method's catch swallows the exception.
     */
    private String deviceNo;

    @Override
    public int getContentView() {
        return R.layout.smartcar_secdetail_layout;
    }

    /**
     * Left empty because listeners are attached in initViews, after the first refresh pass has
     * cached the beans they read.
     */
    @Override
    public void initListeners() {

    }

    @Override
    public void initDatas() {

    }

    @Override
    public void initViews() {
        deviceNo = getIntent().getStringExtra("deviceNo");
        // Paints the current values and fills the cached bean fields. A property absent from
        // deviceBean leaves its field null, which makes the matching click handler return without
        // acting.
        for (int i = 0; i < deviceBean.properties.size(); i++) {
            PropertyBean propertyBean = deviceBean.properties.get(i);
            asyncRefreshView(propertyBean);
        }
        // Shows or hides all four pressure labels together, deciding from fl_tv alone. Each tap
        // sets all four to the same state, which keeps them in step.
        findViewById(R.id.tirePressure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (findViewById(R.id.fl_tv).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.fl_tv).setVisibility(View.GONE);
                    findViewById(R.id.fr_tv).setVisibility(View.GONE);
                    findViewById(R.id.bl_tv).setVisibility(View.GONE);
                    findViewById(R.id.br_tv).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.fl_tv).setVisibility(View.VISIBLE);
                    findViewById(R.id.fr_tv).setVisibility(View.VISIBLE);
                    findViewById(R.id.bl_tv).setVisibility(View.VISIBLE);
                    findViewById(R.id.br_tv).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.mainTemp_left_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null until asyncRefreshView has seen mainSetTemperature with a non-null value.
                if (mainTempBean == null) {
                    return;
                }
                // Steps down 0.5 from the last reported value, e.g. 22.0 becomes 21.5; the cast
                // needs the stored value to be a boxed Double. The bean itself is left unchanged,
                // so the next tap starts from the same reported value until an MQTT report or
                // write reply updates it.
                double value = ((double) mainTempBean.value) - 0.5;
                ((TextView) findViewById(R.id.mainTemp)).setText(value + " ℃");
                // Writes the new set point for this device through the selected box. On success
                // nothing more happens here, because the confirmed value arrives later over MQTT.
                SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo, mainTempBean.id, value, new OnHttpRequestListener<String>() {
                    @Override
                    public void onResult(int code, String rtn, String data) {
                        // Builds either a success text or a failure text with the server's reason
                        // appended; only the failure text is ever shown.
                        String ms = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + rtn;
                        if (code != 0) {
                            // Shows the failure and rolls the label back to the bean's value,
                            // undoing the text set before the request.
                            Toast.makeText(TeslaSecDetailActivity.this, ms, Toast.LENGTH_SHORT).show();
                            ((TextView) findViewById(R.id.mainTemp)).setText(mainTempBean.value + " ℃");
                        }
                    }
                });
            }
        });
        findViewById(R.id.mainTemp_right_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainTempBean == null) {
                    return;
                }
                // Same as the decrease handler but steps up 0.5, e.g. 22.0 becomes 22.5.
                double value = 0.5 + ((double) mainTempBean.value);
                ((TextView) findViewById(R.id.mainTemp)).setText(value + " ℃");
                SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo, mainTempBean.id, value, new OnHttpRequestListener<String>() {
                    @Override
                    public void onResult(int code, String rtn, String data) {
                        String ms = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + rtn;
                        if (code != 0) {
                            Toast.makeText(TeslaSecDetailActivity.this, ms, Toast.LENGTH_SHORT).show();
                            ((TextView) findViewById(R.id.mainTemp)).setText(mainTempBean.value + " ℃");
                        }
                    }
                });
            }
        });
        findViewById(R.id.secTemp_left_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (secTempBean == null) {
                    return;
                }
                // Passenger-side set point, stepped down 0.5 from secTempBean's reported value.
                // Rollback and success handling match the driver-side buttons.
                double value = ((double) secTempBean.value) - 0.5;
                ((TextView) findViewById(R.id.secTemp)).setText(value + " ℃");
                SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo, secTempBean.id, value, new OnHttpRequestListener<String>() {
                    @Override
                    public void onResult(int code, String rtn, String data) {
                        String ms = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + rtn;
                        if (code != 0) {
                            Toast.makeText(TeslaSecDetailActivity.this, ms, Toast.LENGTH_SHORT).show();
                            ((TextView) findViewById(R.id.secTemp)).setText(secTempBean.value + " ℃");
                        }
                    }
                });
            }
        });
        findViewById(R.id.secTemp_right_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (secTempBean == null) {
                    return;
                }
                double value =  0.5+ ((double) secTempBean.value);
                ((TextView) findViewById(R.id.secTemp)).setText(value + " ℃");
                SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo, secTempBean.id, value, new OnHttpRequestListener<String>() {
                    @Override
                    public void onResult(int code, String rtn, String data) {
                        String ms = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + rtn;
                        if (code != 0) {
                            Toast.makeText(TeslaSecDetailActivity.this, ms, Toast.LENGTH_SHORT).show();
                            ((TextView) findViewById(R.id.secTemp)).setText(secTempBean.value + " ℃");
                        }
                    }
                });
            }
        });
        findViewById(R.id.wheelHot_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a steeringWheelHeater value has been cached, since the toggle
                // needs the current state.
                if (wheelBean == null || wheelBean.value == null) {
                    return;
                }
                //acSwitch 关闭时先开启
                if (acSwitchBean!=null && acSwitchBean.value!=null&&!((Boolean)acSwitchBean.value)){
                    // Runs only when acSwitch is cached and its value is false; a null acSwitch
                    // value skips this step. Its reply is not awaited, so this write and the
                    // heater write below go out back to back with no ordering enforced here.
                    SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo, acSwitchBean.id, true, new OnHttpRequestListener<String>() {
                        @Override
                        public void onResult(int code, String rtn, String data) {
                            String ms = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + rtn;
                            if (code != 0) {
                                Toast.makeText(TeslaSecDetailActivity.this, ms, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                // The cast needs a boxed Boolean. This is the last reported state, and the write
                // sends its negation.
                boolean switch_state = (boolean) wheelBean.value;
                // The icon changes before the reply arrives: it is shown when turning the heater
                // on (the state was false) and hidden when turning it off.
                if (!switch_state) {
                    findViewById(R.id.secdetailHot_tv).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.secdetailHot_tv).setVisibility(View.GONE);
                }
                // Blocks the screen until the heater write answers; the dialog is closed on both
                // success and failure.
                final LoadingDialog ld = new LoadingDialog(TeslaSecDetailActivity.this);
                ld.setLoadingText("加载中")
                        .show();
                SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo, wheelBean.id, !switch_state
                        , new OnHttpRequestListener<String>() {
                    @Override
                    public void onResult(int code, String rtn, String data) {
                        ld.close();
                        String ms = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + rtn;
                        if (code != 0) {
                            Toast.makeText(TeslaSecDetailActivity.this, ms, Toast.LENGTH_SHORT).show();
                            // wheelBean.value has not been changed locally, so on failure the icon
                            // is repainted from it, which reverses the toggle made before the
                            // request.
                            boolean switch_state = (boolean) wheelBean.value;
                            if (switch_state) {
                                findViewById(R.id.secdetailHot_tv).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.secdetailHot_tv).setVisibility(View.GONE);
                            }
                        }

                    }
                });
            }
        });

        // Each seat area passes its cached bean. A null bean, meaning the property was never
        // painted, is handled inside controlSeatHot.
        findViewById(R.id.seat_fl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlSeatHot(seatFlBean);
            }
        });
        findViewById(R.id.seat_fr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlSeatHot(seatFrBean);
            }
        });
        findViewById(R.id.seat_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlSeatHot(seatRlBean);
            }
        });
        findViewById(R.id.seat_rc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlSeatHot(seatRcBean);
            }
        });
        findViewById(R.id.seat_rr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlSeatHot(seatRrBean);
            }
        });
    }

    /**
     * Steps a seat heater level downward 3 → 2 → 1 → 0 → 3 and writes it, turning acSwitch on
     * first when it is known to be off.
     */
    private void controlSeatHot(final PropertyBean pBean) {//加热模式在0-3之间切换
        //acSwitch 关闭时先开启
        if (acSwitchBean!=null && acSwitchBean.value!=null&&!((Boolean)acSwitchBean.value)){
            // Runs before the bean check below, so tapping a seat whose level is unknown can still
            // switch acSwitch on. The reply is not awaited.
            SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo, acSwitchBean.id, true, new OnHttpRequestListener<String>() {
                @Override
                public void onResult(int code, String rtn, String data) {
                    String ms = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + rtn;
                    if (code != 0) {
                        Toast.makeText(TeslaSecDetailActivity.this, ms, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        if (pBean == null || pBean.value == null) {
            return;
        }
        // Parses through the string form, so Integer, Double and numeric String values all work;
        // intValue truncates, e.g. 2.0 gives 2.
        int state = new BigDecimal(String.valueOf(pBean.value)).intValue();
        // Level 0 wraps to 3, and level 2 becomes 1. A value outside 0..3 such as 5 becomes 4,
        // which the icon code paints with the default image.
        if (state == 0) {
            state = 3;
        } else {
            state -= 1;
        }
        final LoadingDialog ld = new LoadingDialog(TeslaSecDetailActivity.this);
        ld.setLoadingText("加载中")
                .show();
        // Unlike the temperature buttons, no icon changes before the reply. The new level is
        // painted only when MQTT reports it.
        SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo, pBean.id, state
                , new OnHttpRequestListener<String>() {
            @Override
            public void onResult(int code, String rtn, String data) {
                ld.close();
                String ms = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + rtn;
                if (code != 0) {
                    Toast.makeText(TeslaSecDetailActivity.this, ms, Toast.LENGTH_SHORT).show();
                    // The bean still holds the old level, so this repaint shows the device's last
                    // known state.
                    asyncRefreshView(pBean); //刷新控制状态
                }

            }
        });
    }

    /**
     * MAIN mode runs this on the UI thread, which alone may touch the views. On reconnect every
     * property is repainted from the shared beans, and exceptions are caught here rather than
     * passed to EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringEvent event) {
        if (event.getTitle().equals(StringEvent.RECONNECT)) {
            try {
                System.out.println("TeslaSecDetailActivity refreshData");
                // Repaints from the values already held in the shared beans; nothing is fetched
                // here.
                for (int i = 0; i < deviceBean.properties.size(); i++) {
                    PropertyBean propertyBean = deviceBean.properties.get(i);
                    asyncRefreshView(propertyBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies live property values for this device only. The topic must contain the selected box
     * number and end in a write reply or a report, and the message's deviceId must match deviceNo.
     * MAIN mode keeps it on the UI thread so asyncRefreshView can touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MqttMsgEvent event) {
        try {
            if (event.getData() != null) {
                MQTTMsgBean msgBean = (MQTTMsgBean) event.getData();
                if (msgBean.topic.contains(App.selectBoxDeviceNo) && (msgBean.topic.endsWith("/properties/write/reply") || msgBean.topic.endsWith("/properties/report")) && deviceNo.equals(msgBean.deviceId)) {
                    if (msgBean.properties != null) {
                        // For each reported key, the first bean with the same id gets the new
                        // value and is repainted. Keys with no matching bean are dropped, and
                        // beans with a duplicate id after the first are never updated.
                        for (Map.Entry<String, Object> entry : msgBean.properties.entrySet()) {
                            for (int i = 0; i < deviceBean.properties.size(); i++) {
                                PropertyBean propertyBean = deviceBean.properties.get(i);
                                if (entry.getKey().equals(propertyBean.id)) {
                                    // Changes the shared bean in place, and the click handlers
                                    // read their next base value from that bean.
                                    propertyBean.value = entry.getValue();
                                    asyncRefreshView(propertyBean);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A bad cast or a missing field is printed, and the rest of that message is skipped.
            e.printStackTrace();
        }
    }

    /**
     * References set by asyncRefreshView point at beans inside deviceBean.properties, not copies,
     * so MQTT updates to those beans are seen by the click handlers. Each stays null until its
     * property id has been painted. Apart from acSwitchBean, a property whose value is null is not
     * cached.
     */
    private PropertyBean acSwitchBean;
    private PropertyBean wheelBean;
    private PropertyBean mainTempBean;
    private PropertyBean secTempBean;
    private PropertyBean seatFlBean;
    private PropertyBean seatFrBean;
    private PropertyBean seatRlBean;
    private PropertyBean seatRcBean;
    private PropertyBean seatRrBean;

    /**
     * Dispatches on the property id, painting the matching view and caching the bean; ids not
     * listed here are ignored. It runs on the calling thread and touches views directly, so it
     * must be called on the UI thread.
     */
    private void asyncRefreshView(PropertyBean propertyBean) {
        // Cached even when its value is null, which is why callers check acSwitchBean.value before
        // casting.
        if (propertyBean.id.equals("acSwitch")) {
            acSwitchBean = propertyBean;
        }
        if (propertyBean.id.equals("mainSetTemperature") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.mainTemp)).setText(propertyBean.value + " ℃");
            mainTempBean = propertyBean;
        }
        if (propertyBean.id.equals("secSetTemperature") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.secTemp)).setText(propertyBean.value + " ℃");
            secTempBean = propertyBean;
        }

        // Tire pressures are display-only: the text is updated, but no bean is kept.
        if (propertyBean.id.equals("tpmsPressureFl") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.fl_tv)).setText(propertyBean.value + " Bar");
        }

        if (propertyBean.id.equals("tpmsPressureFr") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.fr_tv)).setText(propertyBean.value + " Bar");
        }

        if (propertyBean.id.equals("tpmsPressureRl") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.bl_tv)).setText(propertyBean.value + " Bar");
        }

        if (propertyBean.id.equals("tpmsPressureRr") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.br_tv)).setText(propertyBean.value + " Bar");
        }

        if (propertyBean.id.equals("steeringWheelHeater") && propertyBean.value != null) {
            wheelBean = propertyBean;
            // Needs a boxed Boolean; any other type throws ClassCastException to the caller.
            boolean wheelSet = (boolean) propertyBean.value;
            if (wheelSet) {
                findViewById(R.id.secdetailHot_tv).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.secdetailHot_tv).setVisibility(View.GONE);
            }
        }

        if (propertyBean.id.equals("seatHeaterLeft") && propertyBean.value != null) {
            seatFlBean = propertyBean;
            // Levels 1 to 3 pick the matching heat icon, and 0 or any other level shows the
            // default icon. The same mapping repeats below for the right, rear-left, rear-center
            // and rear-right seats.
            int state = new BigDecimal(String.valueOf(propertyBean.value)).intValue();
            if (state == 1) {
                findViewById(R.id.one_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot1set);
            } else if (state == 2) {
                findViewById(R.id.one_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot2set);
            } else if (state == 3) {
                findViewById(R.id.one_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot3set);
            } else {
                findViewById(R.id.one_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_defalutset);
            }
        }
        if (propertyBean.id.equals("seatHeaterRight") && propertyBean.value != null) {
            seatFrBean = propertyBean;
            int state = new BigDecimal(String.valueOf(propertyBean.value)).intValue();
            if (state == 1) {
                findViewById(R.id.two_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot1set);
            } else if (state == 2) {
                findViewById(R.id.two_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot2set);
            } else if (state == 3) {
                findViewById(R.id.two_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot3set);
            } else {
                findViewById(R.id.two_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_defalutset);
            }
        }
        if (propertyBean.id.equals("seatHeaterRearLeft") && propertyBean.value != null) {
            seatRlBean = propertyBean;
            int state = new BigDecimal(String.valueOf(propertyBean.value)).intValue();
            if (state == 1) {
                findViewById(R.id.three_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot1set);
            } else if (state == 2) {
                findViewById(R.id.three_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot2set);
            } else if (state == 3) {
                findViewById(R.id.three_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot3set);
            } else {
                findViewById(R.id.three_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_defalutset);
            }
        }
        if (propertyBean.id.equals("seatHeaterRearCenter") && propertyBean.value != null) {
            seatRcBean = propertyBean;
            int state = new BigDecimal(String.valueOf(propertyBean.value)).intValue();
            if (state == 1) {
                findViewById(R.id.four_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot1set);
            } else if (state == 2) {
                findViewById(R.id.four_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot2set);
            } else if (state == 3) {
                findViewById(R.id.four_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot3set);
            } else {
                findViewById(R.id.four_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_defalutset);
            }
        }
        if (propertyBean.id.equals("seatHeaterRearRight") && propertyBean.value != null) {
            seatRrBean = propertyBean;
            int state = new BigDecimal(String.valueOf(propertyBean.value)).intValue();
            if (state == 1) {
                findViewById(R.id.fine_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot1set);
            } else if (state == 2) {
                findViewById(R.id.fine_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot2set);
            } else if (state == 3) {
                findViewById(R.id.fine_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot3set);
            } else {
                findViewById(R.id.fine_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_defalutset);
            }
        }
    }

    /**
     * Adds nothing beyond the base class teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
