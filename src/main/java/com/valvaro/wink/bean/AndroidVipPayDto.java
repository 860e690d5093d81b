/*
 * Serializable value holder pairing user and app identifiers with a signed data string and its
 * signature.
 */
package com.valvaro.wink.bean;

import java.io.Serializable;

public class AndroidVipPayDto implements Serializable{

	public int userid;
    public String var; //帐号（非注册会员看作一个临时号码）
    public int appid;
    public int plat;
    public int channel;
    public String signedData;
    public String signature;
}
