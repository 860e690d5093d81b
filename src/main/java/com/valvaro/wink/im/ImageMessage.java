package com.valvaro.wink.im;

/**
 * The report flag is local state only and is not part of the content.
 */
public class ImageMessage extends BaseMessage {
    private boolean isReport = false;
    public ImageMessage(int senderId, long timeStamp, String chatId, String content, int sentResultCode) {
        super(senderId, timeStamp, chatId, MessageTypes.IMAGE, content, sentResultCode);
    }

    public boolean isReport() {
        return isReport;
    }

    public void setReport(boolean report) {
        isReport = report;
    }
}
