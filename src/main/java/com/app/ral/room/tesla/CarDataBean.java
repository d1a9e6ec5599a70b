/*
 * Gson target for the car list reply; fields are private and filled by reflection, with getters
 * for reading and a setter only for display_name.
 */
package com.app.ral.room.tesla;

import java.util.List;

/**
 * The car list of the car bridge: {"response":[{"vin","display_name"}...]}.
 */
public class CarDataBean {
    private List<ResponseBean> response;

    public List<ResponseBean> getResponse() {
        return response;
    }

    public static class ResponseBean {
        private String vin;
        /**
         * Field names match the JSON keys exactly, which is why display_name keeps its underscore.
         */
        private String display_name;

        public String getVin() {
            return vin;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public void setDisplay_name(String display_name) {
            this.display_name = display_name;
        }
    }
}
