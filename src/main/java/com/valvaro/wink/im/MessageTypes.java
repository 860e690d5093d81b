/*
 * Integer codes for message kinds, plus code -1 for push payloads. isContentMessageType splits the
 * kinds into those that carry user content and those that only mark an event.
 */
package com.valvaro.wink.im;

public class MessageTypes {
    /**
     * Message Type
     */
    public static final int LIKE = 0; // 喜欢消息内容为空字符串
    public static final int MATCH = 1;
    public static final int UNMATCH = 3;
    public static final int BLOCK = 2;
    public static final int TEXT = 4;
    public static final int IMAGE = 5;
    public static final int LOCATION = 6;
    public static final int GROUP_JOIN = 7;


    /**
     * apsmessage
     */
    public static final int MESSAGE_TYPE_APS = -1; // 推送消息

    /**
     * 判断消息内容类型的消息
     * @param messageType 0-喜欢  1.匹配 2.拉黑 3.取关 4.文本 5.图片 6.位置 7.群加入
     */
    public static boolean isContentMessageType(int messageType){
        // Only TEXT, IMAGE and LOCATION (4, 5 and 6) count as content; every other code, known or
        // unknown, gives false.
        switch (messageType){
            case TEXT:
            case IMAGE:
            case LOCATION:
                return true;
            case LIKE:
            case MATCH:
            case UNMATCH:
            case BLOCK:
            case GROUP_JOIN:
            default:
                return false;
        }
    }
}
