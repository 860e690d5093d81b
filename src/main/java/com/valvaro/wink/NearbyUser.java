/*
 * Describes another user as a Serializable value with a getter and setter for each field, usually
 * built by parseFromJson from one JSON object. The parser reads every key with the strict getX
 * methods, so an object comes back only when all twelve keys exist and convert. The userid also
 * yields the IM channel name in the same "wink_" form CurrentUser uses for its own channel.
 */
package com.valvaro.wink;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are primitives or Strings, so default Java serialization covers the whole object.
 */
public class NearbyUser implements Serializable {
  /**
   * Possible values of a blocking state between two users.
   */
  public static final int UNBLOCK = 0;
  public static final int BLOCK_USER = 1;
  public static final int BLOCK_ME = 2;
  public static final int BLOCK_EACH_OTHER = 3;
  private int userid;
  private int status;
  private double lon;
  private double lat;
  private int target;
  private int isfee;
  private int gender;
  /**
   * Kept as the raw long read from last_login_date; no unit conversion happens here.
   */
  private long last_login_date;
  private int plat;
  private long register_date;
  private String url_big;
  private String url_small;

  public NearbyUser(int userid, int status, double lon, double lat, int target, int isfee, int gender, long last_login_date,
      int plat, long register_date, String url_big, String url_small) {
    this.userid = userid;
    this.status = status;
    this.lon = lon;
    this.lat = lat;
    this.target = target;
    this.isfee = isfee;
    this.gender = gender;
    this.last_login_date = last_login_date;
    this.plat = plat;
    this.register_date = register_date;
    this.url_big = url_big;
    this.url_small = url_small;
  }

  /**
   * Each getX throws JSONException when its key is missing or its value cannot be coerced, so one
   * absent key aborts the whole parse and nothing partial is returned. Numeric getters also accept
   * numbers sent as numeric strings, so "12" in the status field parses as 12.
   */
  public static NearbyUser parseFromJson(JSONObject jsonObject) throws JSONException {
    int uid = jsonObject.getInt("userid");
    int status = jsonObject.getInt("status");
    double lon = jsonObject.getDouble("lon");
    double lat = jsonObject.getDouble("lat");
    int target = jsonObject.getInt("target");
    int isfee = jsonObject.getInt("isfee");
    int gender = jsonObject.getInt("gender");
    long lastLoginDate = jsonObject.getLong("last_login_date");
    int plat = jsonObject.getInt("plat");
    long registerTime = jsonObject.getLong("register_date");
    String smallUrl = jsonObject.getString("url_small");
    // The JSON is read small URL first, but the constructor wants the big URL first.
    String bigUrl = jsonObject.getString("url_big");
    // The argument order here restores that, so each URL lands in its own field.
    return new NearbyUser(uid, status, lon, lat, target, isfee, gender, lastLoginDate, plat,
        registerTime, bigUrl, smallUrl);
  }

  /**
   * Same form as CurrentUser.getImChannelId, so userid 7 gives "wink_7" and both sides name a
   * channel identically.
   */
  public String getNearbyUserImChannel() {
    return "wink_" + userid;
  }

  public double getLon() {
    return lon;
  }

  public void setLon(double lon) {
    this.lon = lon;
  }

  public double getLat() {
    return lat;
  }

  public void setLat(double lat) {
    this.lat = lat;
  }

  public int getUserid() {
    return userid;
  }

  public void setUserid(int userid) {
    this.userid = userid;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getTarget() {
    return target;
  }

  public void setTarget(int target) {
    this.target = target;
  }

  public int getIsfee() {
    return isfee;
  }

  public void setIsfee(int isfee) {
    this.isfee = isfee;
  }

  public int getGender() {
    return gender;
  }

  public void setGender(int gender) {
    this.gender = gender;
  }

  public long getLast_login_date() {
    return last_login_date;
  }

  public void setLast_login_date(long last_login_date) {
    this.last_login_date = last_login_date;
  }

  public int getPlat() {
    return plat;
  }

  public void setPlat(int plat) {
    this.plat = plat;
  }

  public long getRegister_date() {
    return register_date;
  }

  public void setRegister_date(long register_date) {
    this.register_date = register_date;
  }

  public String getUrl_big() {
    return url_big;
  }

  public void setUrl_big(String url_big) {
    this.url_big = url_big;
  }

  public String getUrl_small() {
    return url_small;
  }

  public void setUrl_small(String url_small) {
    this.url_small = url_small;
  }

  @Override
  public String toString() {
    // Lists every field, with the two URLs quoted.
    return "NearbyUser{" +
        "userid=" + userid +
        ", status=" + status +
        ", lon=" + lon +
        ", lat=" + lat +
        ", target=" + target +
        ", isfee=" + isfee +
        ", gender=" + gender +
        ", last_login_date=" + last_login_date +
        ", plat=" + plat +
        ", register_date=" + register_date +
        ", url_big='" + url_big + '\'' +
        ", url_small='" + url_small + '\'' +
        '}';
  }
}
