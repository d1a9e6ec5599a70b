/*
 * Holds one house's id and name, and its BoxBean devices, starting empty.
 */
package com.app.devlib.models;

import java.util.ArrayList;

public class RoomBean {
    public int houseId;
    public String houseName;
    public ArrayList<BoxBean> devices = new ArrayList<>();
}
