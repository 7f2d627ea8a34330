/*
 * Read-only Gson model whose fields keep the JSON key names so they parse without annotations,
 * except packageValue.
 */
package cn.evledor.gongyi.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Prepay keys the backend returns for a WeChat payment; Gson fills the fields from the JSON keys.
 */
public class WePayKeys {

    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    /**
     * Stays a string exactly as sent, not a number.
     */
    private String timestamp;
    /**
     * Needed because package is a Java keyword and cannot be a field name, and getPackage exposes
     * the value under the key's name.
     */
    @SerializedName("package")
    private String packageValue;
    private String sign;
    private String trade_no;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPackage() {
        return packageValue;
    }

    public String getSign() {
        return sign;
    }

    public String getTrade_no() {
        return trade_no;
    }
}
