/*
 * Checks that ApiRequest.postJsonCall reports a request to a host that cannot be reached through
 * onFailure with code -1, never through onSuccess.
 */
package com.app.devlib.util.retrofit;

import static org.junit.Assert.assertEquals;

import com.app.devlib.TestSupport;
import com.app.devlib.app.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    /** A request that never reaches a server is a failure, not a success. */
    @Test
    public void unreachableServerIsAFailure() throws Exception {
        TestSupport.freshCloud();
        TestSupport.login();
        AtomicReference<String> result = new AtomicReference<>();
        // The host sits under the reserved example domain, so no server answers and the call has
        // to fail.
        ApiRequest.getInstace().postJsonCall(App.instance, "https://unknown-host.example/system/app/feedback", new JSONObject(),
                new ApiRequest.OnResponeListener() {
                    @Override
                    public void onFailure(int code, String msg) {
                        result.set("failure " + code);
                    }

                    @Override
                    public void onSuccess(int code, String msg) {
                        result.set("success " + code);
                    }
                });
        TestSupport.until(() -> result.get() != null);
        // Failure code -1 is expected here, as there is no HTTP response to supply a status.
        assertEquals("failure -1", result.get());
    }
}
