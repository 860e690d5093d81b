/*
 * Serializable set of integer configuration values held as plain public fields with no logic, so
 * nothing here checks their ranges; the inline comments give the meaning of the chat page size,
 * mode and private-chat flags.
 */
package com.valvaro.wink.bean;

import java.io.Serializable;

public class SystemConfigure implements Serializable{

	public int id;
	public int total_t;
	public int rate_t;
	public int m_t;
	public int l_t;
	public int distance;
	public int isreview;
	public int unfreezetime;
	public int limit_l_num;
	public int user_report_num;
	public int pic_report_num;
	public int page_size;
	public int fill_size;
	public int user_freez_len;
	public int im_page_size; //聊天列表拉取数量
	public int mode;	//0：正常；1：蛋蛋保护
	public int imflag; //0：可以私聊；1：不可以私聊
	public int active_day;
	public int reg_vip_days;
	public int comment_vip_days;
	
	
}
