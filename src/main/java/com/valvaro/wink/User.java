package com.valvaro.wink;

import java.io.Serializable;

/**
 * A user as the chats and rooms know it: id, gender and the two picture URLs. Serializable, since
 * CurrentUser travels in an Intent.
 */
public class User implements Serializable {
  private int id;
  private int gender;
  private String url_small;
  private String url_big;

  public User(int id, int gender, String url_small, String url_big) {
    this.id = id;
    this.gender = gender;
    this.url_small = url_small;
    this.url_big = url_big;
  }

  public int getId() {
    return id;
  }

  public int getGender() {
    return gender;
  }

  public String getUrl_small() {
    return url_small;
  }

  public void setUrl_small(String url_small) {
    this.url_small = url_small;
  }

  public String getUrl_big() {
    return url_big;
  }

  public void setUrl_big(String url_big) {
    this.url_big = url_big;
  }

  @Override
  public String toString() {
    return "User{" +
        "id=" + id +
        ", gender=" + gender +
        ", url_small='" + url_small + '\'' +
        ", url_big='" + url_big + '\'' +
        '}';
  }
}
