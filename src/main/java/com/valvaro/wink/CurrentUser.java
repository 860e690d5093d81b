/*
 * Holds the signed-in user's account state on top of User: a session token, a chosen target, a VIP
 * level kept as an int, a freeze window with its flag, last known coordinates and a logout time.
 * The constructors chain into the ten-argument one. The shorter forms pass 0 for both freeze times
 * and false for the flag. Only coordinates and logout time start at default values, and setters
 * fill them later.
 */
package com.valvaro.wink;

public class CurrentUser extends User {
  /**
   * Levels stored in isfree; getIsVip treats every one of them above NOT_VIP as VIP.
   */
  public static final int NOT_VIP = 0;
  public static final int FREE_VIP = 1;
  public static final int PAY_VIP = 2;
  public static final int LONG_TREM = 3;
  
  public static final int ALL = 0;
  public static final int NEW_FRIENDS = 1;
  public static final int HOOKUP = 2;

  private int target;
  private String usertoken;
  private int isfree;
  private long b_time;
  private long e_time;

  private boolean isFreezed;
  private double lat;
  private double lon;
  private long loginOutTime;

  public CurrentUser(int id, int gender, String urlSmall, String urlBig, int target, String usertoken, int isfree) {
    this(id, gender, urlSmall, urlBig, target, usertoken, isfree, 0, 0, false);
  }

  /**
   * Minimal form: no picture URLs or target (0, which equals ALL).
   */
  public CurrentUser(int id, int gender, String usertoken, int isfree) {
    this(id, gender, null, null, 0, usertoken, isfree, 0, 0, false);
  }

  /**
   * getfreezeStartTime/getfreezeEndTime return the freeze window given here.
   */
  public CurrentUser(int id, int gender, String urlSmall, String urlBig, int target, String usertoken, int isfree, long freezeStartTime, long freezeEndTime,
      boolean isFreezed) {
    super(id, gender, urlSmall, urlBig);
    this.target = target;
    this.usertoken = usertoken;
    this.isfree = isfree;
    this.b_time = freezeStartTime;
    this.e_time = freezeEndTime;
    this.isFreezed = isFreezed;
  }

  /**
   * Prefix plus numeric id, so id 42 gives "wink_42"; NearbyUser builds channels in the same form.
   */
  public String getImChannelId() {
    return "wink_" + getId();
  }

  public double getLat() {
    return lat;
  }

  public void setLat(double lat) {
    this.lat = lat;
  }

  public double getLon() {
    return lon;
  }

  public void setLon(double lon) {
    this.lon = lon;
  }

  public boolean getFreezed() {
    return isFreezed;
  }

  public void setFreezed(boolean freezed) {
    isFreezed = freezed;
  }

  public int getTarget() {
    return target;
  }

  public void setTarget(int target) {
    this.target = target;
  }

  public String getUsertoken() {
    return usertoken;
  }

  public int getIsfree() {
    return isfree;
  }

  /**
   * Despite its name, this stores the raw isfree level rather than a boolean.
   */
  public void setIsVip(int isfree) {
    this.isfree = isfree;
  }

  /**
   * True for any level above 0, so FREE_VIP, PAY_VIP and LONG_TREM all count, while 0 or a
   * negative value does not.
   */
  public boolean getIsVip() {
    return isfree > 0;
  }

  public long getfreezeStartTime() {
    return b_time;
  }

  public void setfreezeStartTime(long startTime) {
    this.b_time = startTime;
  }

  public long getfreezeEndTime() {
    return e_time;
  }

  public void setfreezeEndTime(long endTime) {
    this.e_time = endTime;
  }

  public long getLoginOutTime() {
    return loginOutTime;
  }

  public void setLoginOutTime(long loginOutTime) {
    this.loginOutTime = loginOutTime;
  }
  
  
  
  /**
   * loginOutTime is left out, and the superclass's text follows the closing brace.
   */
  @Override
  public String toString() {
    return "CurrentUser{" +
        "e_time=" + e_time +
        ", target=" + target +
        ", usertoken='" + usertoken + '\'' +
        ", isfree=" + isfree +
        ", b_time=" + b_time +
        ", isFreezed=" + isFreezed +
        ", lat=" + lat +
        ", lon=" + lon +
        "} " + super.toString();
  }
}
