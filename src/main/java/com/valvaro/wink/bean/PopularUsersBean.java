/*
 * Serializable page of PopularUser entries, with page total, current page number and a count.
 */
package com.valvaro.wink.bean;

import java.io.Serializable;
import java.util.List;

public class PopularUsersBean implements Serializable {

	public int pages;
	public int pageNo;
	public int count;
	public List<PopularUser> list;

}
