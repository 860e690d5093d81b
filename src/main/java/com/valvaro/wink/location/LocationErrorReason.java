package com.valvaro.wink.location;

/**
 * 定位状态
 */
public interface LocationErrorReason {

}
