package com.valvaro.wink.location;

/**
 * 没有错误
 */
public class NoErrorReason implements LocationErrorReason {

}
