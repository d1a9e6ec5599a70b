/*
 * Collects the server endpoint addresses as string constants. Almost every address is url_server
 * followed by a path; change_control is built on url_mqtt_server instead, and area_group_list
 * reuses smartHome_deviceGroups rather than having a path of its own. Being static final
 * compile-time constant strings, these values are inlined into the code that reads them, so that
 * code must be recompiled after a change.
 */
package com.app.devlib.util;

public class Urls {

    /**
     * Base for the broker-side control endpoint; it ends with a slash, so paths are appended
     * without one.
     */
    public static final String url_mqtt_server = "http://broker.service-two.example/api/";
    /**
     * Base for all the other endpoints; the paths below start without a slash because this one
     * already ends with one.
     */
    public static final String url_server = "https://api.service-one.example/";
    public static final String app_questions = url_server + "content/question"; //常见问题
    /**
     * Same path as find_password, so both names resolve to one endpoint.
     */
    public static final String forget_password = url_server + "passport/getbackPwd"; //忘记密码
    public static final String refresh_token = url_server + "passport/refreshToken"; //重新获取token
    public static final String account_login = url_server + "system/passport/login"; //账号登錄
    /**
     * Identical string to forget_password.
     */
    public static final String find_password = url_server + "passport/getbackPwd"; //找回密碼
    public static final String upload_file = url_server + "upload/image"; //上傳文件，獲取文件地址
    /**
     * A separate endpoint from upload_file, which uses a path without the system prefix.
     */
    public static final String upload_image = url_server + "system/app/upImg";
    public static final String runtime = url_server + "system/config/runtime";  //运行环境判断
    public static final String upload_startup_history = url_server + "app/postLog";  //上传启动历史
    public static final String commit_feedback = url_server + "system/app/feedback"; //意见反馈
    public static final String home_info = url_server + "home/getInfo"; //獲取首頁信息
    public static final String app_version = url_server + "system/launch/appVersion";  //获取版本信息
    public static final String page_banner = url_server + "home/getBanners"; //获取首页轮播
    public static final String user_info = url_server + "system/user/profile"; //獲取用戶信息
    public static final String update_password = url_server + "system/user/updatePwd"; //修改密碼
    /**
     * Already carries a query string, so extra parameters must be appended with & rather than ?.
     */
    public static final String box_list = url_server + "system/home/listEdge?showType=group"; //获取项目所属的边缘网关盒子（已分组）
    public static final String smartHome_deviceGroups = url_server + "system/smartHome/deviceGroups"; //获取某项目的所有分组和设备列表
    public static final String room_info = url_server + "system/smartHome/getInfo"; //获取房间信息
    public static final String device_status = url_server + "system/smartHome/getStatus"; //获取设备状态
    public static final String device_iot_info = url_server + "system/smartHome/getSkeleton"; //获取设备详细信息
    public static final String set_power = url_server + "system/writeProperties/powerSet"; //设置开关
    public static final String set_temp = url_server + "system/writeProperties/tempSet"; //设置温度
    public static final String set_windspeed = url_server + "system/writeProperties/windSpeedSet"; //设置风速
    public static final String set_mode = url_server + "system/writeProperties/modeSet"; //设置模式
    /**
     * The only endpoint on the broker base, so it goes to a different host than the rest.
     */
    public static final String change_control = url_mqtt_server + "publish/control"; //切换禁控
    public static final String change_scene = url_server + "system/business/changeScene"; //切换场景
    public static final String upload_crash = url_server + "system/launch/upCrashLog"; //上传崩溃日志
    public static final String change_system_switch = url_server + "system/business/changeSwitch"; //切换系统开关
    public static final String tesla_Scene = url_server + "system/smartCar/teslaScene"; //查询 Tesla 场景控制
    public static final String tesla_protocol = url_server + "system/writeProperties/teslaProtocol"; //Tesla 场景控制
    public static final String change_mode = url_server + "system/business/changeMode"; //切換模式
    public static final String change_wind_speed = url_server + "system/business/changeWindSpeed"; //切換風速
    public static final String device_commands = url_server + "system/smartHome/commands"; //智控设备的所有命令确认接口
    public static final String app_launch = url_server + "system/launch/appConfig"; //应用启动加载接口用于根据协议地址加载协议平台的透传地址
    /**
     * Alias with the same value as smartHome_deviceGroups, so changing that path changes this one
     * too.
     */
    public static final String area_group_list = smartHome_deviceGroups; //分区列表
    public static final String notice_list = url_server + "system/home/listNotice"; //通知列表
    /**
     * Path for editing the user's profile fields; the avatar has its own endpoint below.
     */
    public static final String update_userinfo = url_server + "system/user/edit";
    public static final String update_user_avatar = url_server + "system/user/avatar"; //上传头像
    public static final String sms = url_server + "sms/getSms"; //验证码
    public static final String energy_monitor = url_server + "system/home/getElecRecord"; //能耗监控
    public static final String elec_history = url_server + "system/home/todayElecLogs"; //每日能耗图表数据
    public static final String exit_login = url_server + "system/passport/loginOut"; //用户登出
    public static final String home_weather = url_server + "system/home/cityWeather"; //首页天气
    public static final String system_info = url_server + "system/home/systemInfo"; //首页用电数据
    public static final String app_theme = url_server + "system/home/getLastTheme"; //皮肤
    public static final String system_state = url_server + "system/home/systemState"; //首页开关状态
    public static final String area_temp_logs = url_server + "system/smartHome/tempTrend"; //房间历史温度图
}
