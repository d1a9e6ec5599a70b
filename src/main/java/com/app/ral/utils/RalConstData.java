package com.app.ral.utils;

import com.app.ral.R;

import java.util.Arrays;
import java.util.List;

/**
 * The modes of the box's air system, by index: title shown, key sent to BoxBiz.changeMode, icon.
 */
public class RalConstData {
    public static final List<String> MODE_TITLES = Arrays.asList("制冷", "制热", "除湿", "送风", "自动");
    public static final List<String> MODE_KEYS = Arrays.asList("cool", "heat", "dry", "fan", "auto");
    public static final int[] MODE_ICONS = {R.mipmap.icon_mode_cool, R.mipmap.icon_mode_heat,
            R.mipmap.icon_mode_dry, R.mipmap.icon_mode_fan, R.mipmap.icon_mode_auto};
}
