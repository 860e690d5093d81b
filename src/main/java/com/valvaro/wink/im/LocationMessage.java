/*
 * Location message whose content string holds latitude and then longitude, separated by a comma.
 * The constructor fills the coordinate fields. A field still at -1 is parsed back from the content
 * when it is first read.
 */
package com.valvaro.wink.im;

public class LocationMessage extends BaseMessage {

    /**
     * -1 means not known yet. A real coordinate of exactly -1 is parsed again from the content on
     * every read.
     */
    private double longitude = -1;
    private double latitude = -1;

    public LocationMessage(int senderId, long timeStamp, String imagePath, double longitude, double latitude, int chatType) {
        super(senderId, timeStamp, imagePath, MessageTypes.LOCATION, buildLocationMessageContent(longitude, latitude), chatType);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // content format: "latitude,longitude"
    public static String buildLocationMessageContent(double longitude, double latitude) {
        // For example, longitude 2.5 and latitude 48.1 give "48.1,2.5".
        return "" + latitude + "," + longitude;
    }

    // returns {longitude, latitude}
    public static double[] getLocation(String messageContent) {
        String[] split = messageContent.split(",");
        // Reverses the order, so "48.1,2.5" gives {2.5, 48.1}. Content without a comma throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        return new double[]{Double.parseDouble(split[1]), Double.parseDouble(split[0])};
    }

    public double getLongitude() {
        if (longitude == -1 && getMessageContent() != null) {
            longitude = getLocation(getMessageContent())[0];
        }
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        if (latitude == -1 && getMessageContent() != null) {
            latitude = getLocation(getMessageContent())[1];
        }
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
