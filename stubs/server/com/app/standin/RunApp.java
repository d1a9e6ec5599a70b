// The README's run command: under Robolectric (the phone's stand-in), App starts as the manifest
// says, logs in against CloudStandIn, loads the config and boxes, opens MQTT and the car screen.
package com.app.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.R;
import com.app.ral.room.TeslaDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private static void until(BooleanSupplier done) throws InterruptedException {
        until(done, 300);
    }

    private static void until(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(TeslaDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void show(TeslaDetailActivity a) {
        Spinner spinner = a.findViewById(R.id.spinner);
        StringBuilder cars = new StringBuilder();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            cars.append(i == spinner.getSelectedItemPosition() ? "[" : " ").append(spinner.getAdapter().getItem(i))
                    .append(i == spinner.getSelectedItemPosition() ? "]" : " ");
        }
        System.out.println("车辆: " + cars + "\n标题: " + text(a, R.id.title_tv) + "  续航: " + text(a, R.id.distanceContent)
                + "  车内温度: " + text(a, R.id.tempContent) + "  门锁按钮: " + text(a, R.id.unlock_tv)
                + "  空调图标: " + acIcon(a));
    }

    private static String acIcon(TeslaDetailActivity a) {
        Drawable icon = ((TextView) a.findViewById(R.id.ac_tv)).getCompoundDrawables()[1];
        return icon == null ? "-" : a.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId());
    }

    @Test
    public void run() throws Exception {
        AtomicReference<String> step = new AtomicReference<>();
        AccountBiz.login(App.instance, "demo", "123456", (code, msg, data) -> step.set("login " + code + " " + msg));
        until(() -> step.get() != null);
        System.out.println(step);
        SystemBiz.getAppConfig(App.instance, (code, msg, conf) -> step.set("appConfig " + code + " " + conf.subscriptions));
        until(() -> step.get().startsWith("appConfig"));
        System.out.println(step);
        BoxBiz.getBoxs(App.instance, (code, msg, rooms) -> step.set("boxes " + code + " " + rooms.size() + " rooms"));
        until(() -> step.get().startsWith("boxes"));
        System.out.println(step);
        App.selectBoxDeviceNo = "EDGE001";
        MqttBiz.getInstance().open(App.instance);

        Intent intent = new Intent(App.instance, TeslaDetailActivity.class)
                .putExtra("deviceNo", "CAR002").putExtra("carId", "VIN0002").putExtra("token", "bridge-token-1");
        TeslaDetailActivity screen = Robolectric.buildActivity(TeslaDetailActivity.class, intent).setup().get();
        until(() -> ((Spinner) screen.findViewById(R.id.spinner)).getAdapter() != null);
        // the spinner's first selection loads the car again: let that settle
        until(() -> false, 50);
        until(() -> text(screen, R.id.distanceContent).endsWith("KM"));
        show(screen);
        System.out.println("点击 空调");
        String before = acIcon(screen);
        screen.findViewById(R.id.ac_tv).performClick();
        until(() -> !before.equals(acIcon(screen)));
        show(screen);
    }
}
