package com.valvaro.wink.billing;

/**
 * 查询购买历史记录的状态非法
 * */
public class InAppBillingStateErrorException extends Exception {

}
