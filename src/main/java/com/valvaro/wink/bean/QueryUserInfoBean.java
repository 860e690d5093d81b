/*
 * Serializable holder of a NearbyUser plus two status integers, with constants naming the three
 * values status1 may take.
 */
package com.valvaro.wink.bean;

import com.valvaro.wink.NearbyUser;

import java.io.Serializable;

public class QueryUserInfoBean implements Serializable {
	public final static int IS_IGNORE = 0; // 忽略
	public final static int IS_LIKEED = 1;// 已赞
	public final static int IS_REFUSE = 2;// 拒绝

	public int status1;// 判断是否赞或者拒绝（0：忽略，1：已赞，2：拒绝）
	public int status2;
	public NearbyUser user_info;

}
