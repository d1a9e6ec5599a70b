/*
 * Tests CarBiz against a fresh CloudStandIn with a logged-in user. getDeviceGroup hands the bound
 * cars to its callback and leaves the unbound ones in the static CarBiz.cars, and postTeslaInfo
 * binds a car to a carId. The helpers capture each asynchronous callback in an AtomicReference and
 * poll with until, so every call has finished before the test asserts on it.
 */
package com.app.devlib.biz;

import static com.app.devlib.TestSupport.until;
import static org.junit.Assert.assertEquals;

import com.app.devlib.TestSupport;
import com.app.devlib.app.App;
import com.app.devlib.models.CarBean;
import com.app.standin.CloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CarBizTest {

    /**
     * Kept from setUp so a test can read the CloudStandIn state that a bind wrote.
     */
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = TestSupport.freshCloud();
        TestSupport.login();
    }

    private static String deviceNos(List<CarBean> cars) {
        // Joins the device numbers in list order, so the assertions check order as well as
        // content.
        return cars.stream().map(c -> c.deviceNo).collect(Collectors.joining(","));
    }

    private static String bound() {
        AtomicReference<List<CarBean>> res = new AtomicReference<>();
        CarBiz.getDeviceGroup(App.instance, "EDGE001", (code, msg, data) -> res.set(data));
        // The callback stores data, so a null list would never satisfy this wait.
        until(() -> res.get() != null);
        return deviceNos(res.get());
    }

    private static int bind(String deviceNo, String carId) {
        AtomicReference<Integer> res = new AtomicReference<>();
        CarBiz.postTeslaInfo(App.instance, "EDGE001", deviceNo, "model3", carId, "bridge-token-1", (code, msg, data) -> res.set(code));
        until(() -> res.get() != null);
        return res.get();
    }

    /** Job 4: only Tesla cars with a carId are returned, the unbound Tesla only in CarBiz.cars. */
    @Test
    public void getDeviceGroupSplitsBoundAndUnboundTeslas() {
        assertEquals("CAR001,CAR002", bound());
        assertEquals("CAR003", deviceNos(CarBiz.cars));
    }

    /** Job 4: postTeslaInfo binds the first unbound car, or the car named by deviceNo. */
    @Test
    public void postTeslaInfoBindsCar() {
        // A null deviceNo binds the unbound car, which then leaves CarBiz.cars and joins the bound
        // list.
        assertEquals(0, bind(null, "VIN0003"));
        assertEquals("CAR001,CAR002,CAR003", bound());
        assertEquals("", deviceNos(CarBiz.cars));

        assertEquals(0, bind("CAR002", "VIN0009"));
        // The second stored car's protocol field now holds the new carId as a JSON string.
        assertEquals("{\"carId\":\"VIN0009\"}", cloud.state.getAsJsonObject("carGroup").getAsJsonArray("list")
                .get(1).getAsJsonObject().get("protocol").getAsString());
    }
}
