/*
 * Image message of type IMAGE (5). The factory puts the image URL in its content, and the report
 * flag starts false.
 */
package com.valvaro.wink.im;

public class ImageMessage extends BaseMessage {
    private boolean isReport = false;
    public ImageMessage(int senderId, long timeStamp, String imagePath, String content, int chatType) {
        super(senderId, timeStamp, imagePath, MessageTypes.IMAGE, content, chatType);
    }

    public boolean isReport() {
        return isReport;
    }

    public void setReport(boolean report) {
        isReport = report;
    }
}
