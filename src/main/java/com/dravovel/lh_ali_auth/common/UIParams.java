/*
 * Holds the appearance settings for a one-tap login page: background, logo, button and checkbox
 * image paths, text strings, sizes and offsets, colors as six-digit hex strings, and two named
 * protocol links. Fields are public and mutable, so callers set only what they change.
 */
package com.dravovel.lh_ali_auth.common;

public class UIParams {

    /**
     * The six image path fields have no default and stay null until assigned.
     */
    public String pageBackgroundPath;
    public String logoImgPath;
    public int logoImgHeight = 100;
    public int logoImgWidth = 100;
    public int logoOffsetY = 96;
    public String logBtnText = "一键登录";
    public String logBtnBackgroundPath;
    public String numberColor = "#00FF00";
    public int numberSize = 20;
    public String switchAccText = "切换其他方式";
    public String switchAccTextColor = "#FFFFFF";
    public String sloganText = "欢迎使用一键登录";
    public int sloganTextSize = 14;
    public String sloganTextColor = "#F8F8F8";
    public String privacyBefore = "我已阅读并同意";
    public String privacyBeforeColor = "#FFFFFF";
    public String protocolOneName = "用户协议";
    public String protocolOneURL = "https://www.baidu.com";
    public String protocolTwoName = "隐私政策";
    public String protocolTwoURL = "https://www.baidu.com";
    public String privacyColor = "#000000";
    public String checkedImgPath; //没有
    public String unCheckedImgPath; // 没有
    public boolean enableUncheckShake = false;
    public String webNavColor = "#F8F8F8"; //灰色
    public String webNavTextColor = "#1A1A1A"; //灰色
    public String returnImgPath;
    public String skipText = "跳过";
    public String skipTextColor = "#FFFFFF";
    public int skipTextSize = 14;
    public int skipOffsetBottom = 40;

}
