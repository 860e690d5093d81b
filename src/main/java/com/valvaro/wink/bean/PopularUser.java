/*
 * Serializable record of one listed user: distance, like count, id and image URL.
 */
package com.valvaro.wink.bean;

import java.io.Serializable;

public class PopularUser implements Serializable{

	public double distance;
	public int likeCount;
	public int userid;
	public String urlBig;

}
