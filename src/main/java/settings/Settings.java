/*
 * Holds the application's configuration as a Jackson bean that SettingsManager reads from and
 * writes to a YAML file through these getters and setters. All fields use wrapper types, so a key
 * missing from the file stays null rather than becoming 0. The group name, key and digest are
 * required: doMandatorySettingsExist checks them, and getFullWebsocketUrl turns them into query
 * parameters on the relay address.
 */
package settings;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Settings {
    /**
     * Null when absent from the YAML; SettingsManager.setDefaultSettings fills in its default
     * port.
     */
    private Integer port;

    /**
     * This field, key and digest are the three values doMandatorySettingsExist requires;
     * setDefaultSettings sets them to null, so freshly written defaults fail that check until they
     * are filled in.
     */
    private String appGroupName;
    private String key;
    private String digest;
    /**
     * Address of the websocket relay; getFullWebsocketUrl adds the group, key and digest to it.
     */
    private String websocketUrl = SettingsManager.DEFAULT_WEBSOCKET_URL;

    /**
     * Null when absent from the file; setDefaultSettings stores a default of 5.
     */
    private Short splashTimeout;

    // Colors
    private String bgColor;
    /**
     * Unlike bgColor and fontColor, this has no value in setDefaultSettings, so it stays null in a
     * freshly written file.
     */
    private String buttonBgColor;
    private String fontColor;

    // Images
    private String logo;
    /**
     * Image sizes are Short and stay null when the YAML omits them.
     */
    private Short logoImageWidth;
    private Short logoImageHeight;
    private String logoLink;
    private String splashImage;
    private Short splashImageWidth;
    private Short splashImageHeight;

    /**
     * Both multicast values are kept as strings; readSettings replaces the pair with defaults if
     * either is null or empty.
     */
    private String multicastGroupIp;
    private String multicastPort;


    /**
     * Stops at the first missing value, so key = "" gives false even when the group name and
     * digest are set.
     */
    public Boolean doMandatorySettingsExist() {
        if (isParamNullOrEmpty(appGroupName))
            return false;
        if (isParamNullOrEmpty(key))
            return false;
        if (isParamNullOrEmpty(digest))
            return false;

        return true;
    }

    /**
     * Only null and zero length count as missing; a value of " " is treated as present.
     */
    private Boolean isParamNullOrEmpty(String param) {
        return (param == null || param.length() == 0);
    }

    public String getAppGroupName() {
        return appGroupName;
    }

    public void setAppGroupName(String appGroupName) {
        this.appGroupName = appGroupName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    /**
     * The group name, key and digest are URL-encoded, so that characters such as '+' or '&' reach
     * the relay as typed.
     */
    @JsonIgnore
    public String getFullWebsocketUrl() {
        String url = websocketUrl + "?appGroupName=";
        url += URLEncoder.encode(appGroupName, StandardCharsets.UTF_8) + "&key=";
        url += URLEncoder.encode(key, StandardCharsets.UTF_8) + "&digest=";
        url += URLEncoder.encode(digest, StandardCharsets.UTF_8);
        return url;
    }

    public String getWebsocketUrl() {
        return websocketUrl;
    }

    public void setWebsocketUrl(String websocketUrl) {
        this.websocketUrl = websocketUrl;
    }

    public String getButtonBgColor() {
        return buttonBgColor;
    }

    public void setButtonBgColor(String buttonBgColor) {
        this.buttonBgColor = buttonBgColor;
    }

    public Short getLogoImageWidth() {
        return logoImageWidth;
    }

    public void setLogoImageWidth(Short logoImageWidth) {
        this.logoImageWidth = logoImageWidth;
    }

    public Short getLogoImageHeight() {
        return logoImageHeight;
    }

    public void setLogoImageHeight(Short logoImageHeight) {
        this.logoImageHeight = logoImageHeight;
    }

    public Short getSplashImageWidth() {
        return splashImageWidth;
    }

    public void setSplashImageWidth(Short splashImageWidth) {
        this.splashImageWidth = splashImageWidth;
    }

    public Short getSplashImageHeight() {
        return splashImageHeight;
    }

    public void setSplashImageHeight(Short splashImageHeight) {
        this.splashImageHeight = splashImageHeight;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getSplashImage() {
        return splashImage;
    }

    public void setSplashImage(String splashImage) {
        this.splashImage = splashImage;
    }

    public String getLogoLink() {
        return logoLink;
    }

    public void setLogoLink(String logoLink) {
        this.logoLink = logoLink;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }


    public Short getSplashTimeout() {
        return splashTimeout;
    }

    public void setSplashTimeout(Short splashTimeout) {
        this.splashTimeout = splashTimeout;
    }


    public String getMulticastGroupIp() {
        return multicastGroupIp;
    }

    public void setMulticastGroupIp(String multicastGroupIp) {
        this.multicastGroupIp = multicastGroupIp;
    }

    public String getMulticastPort() {
        return multicastPort;
    }

    public void setMulticastPort(String multicastPort) {
        this.multicastPort = multicastPort;
    }
}
