/*
 * Turns each dating-server operation into a parameter map and hands it to a DateHttpClient,
 * together with a fixed URL, the caller's listener and the expected response class. Most methods
 * start from getParamsfillBase, which fills shared client entries from ClientInfo, and then add
 * their own keys. Requests that carry a File go through upload. getPopularUsers uses
 * sendRequestGET. getPopularUsers and verifyOncePurchase build their maps from scratch, without
 * the shared entries. Every request of an instance goes through the one client created in the
 * constructor, and release stops that client.
 */
package com.valvaro.wink.request;

import android.content.Context;
import android.text.TextUtils;

import com.valvaro.wink.WinkApplication;
import com.valvaro.wink.ClientInfo;
import com.valvaro.wink.bean.AndroidVipPayDto;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.response.BlockUserResponse;
import com.valvaro.wink.response.CancleMatchingResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.FileUploadResponse;
import com.valvaro.wink.response.InitiateChatResponse;
import com.valvaro.wink.response.LikeOrDeleteResponse;
import com.valvaro.wink.response.LoginResponse;
import com.valvaro.wink.response.ModifyHookupResponse;
import com.valvaro.wink.response.ModifyPicResponse;
import com.valvaro.wink.response.NearbyResponse;
import com.valvaro.wink.response.PopularUserResponse;
import com.valvaro.wink.response.QueryBlockUserResponse;
import com.valvaro.wink.response.QueryRoomInfoResponse;
import com.valvaro.wink.response.QuerySingleChatListResponse;
import com.valvaro.wink.response.QuerySingleChatResponse;
import com.valvaro.wink.response.QueryUserInfoResponse;
import com.valvaro.wink.response.QueryUserRelationshipResponse;
import com.valvaro.wink.response.RegisteResponse;
import com.valvaro.wink.response.ReportPicResponse;
import com.valvaro.wink.response.ReportUserResponse;
import com.valvaro.wink.response.SendMsgTimeLimitResponse;
import com.valvaro.wink.response.ServerConfigResponse;
import com.valvaro.wink.response.ServerTimeResponse;
import com.valvaro.wink.response.TurnOverRoomResponse;
import com.valvaro.wink.response.VerifyOncePurchaseResponse;
import com.valvaro.wink.response.VerifyPurchaseResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Every method returns void and passes its listener straight to mClient, so callers get results
 * only through that listener.
 */
public class DateService implements IDateService {

	/**
	 * The one client shared by every request of this instance; it is set once in the constructor
	 * and stopped by release.
	 */
	private DateHttpClient mClient = null;
	public static final int LIKE = 0;
	public static final int REFUSE = 1;

	/**
	 * Binds the client to the given Context by creating a VolleyHttpClient; no request is sent
	 * here.
	 */
	public DateService(Context context) {
		mClient = new VolleyHttpClient(context);
	}

	/**
	 * Returns a fresh map on each call, so entries added by one request never carry over into
	 * another; the map holds seven shared entries before the caller adds its own.
	 */
	private Map<String, Object> getParamsfillBase() {
		Map<String, Object> params = new HashMap<String, Object>();
		filleBaseParams(params);
		return params;
	}

	/**
	 * Like getParamsfillBase but holds only the three entries from filleLessBaseParams (plat,
	 * appid, ver), without country, timezone, language or device id.
	 */
	private Map<String, Object> getParamsfillLessBase() {
		Map<String, Object> params = new HashMap<String, Object>();
		filleLessBaseParams(params);
		return params;
	}

	@Override
	public void login(String userId, String userToken,
			DateResponseListener<LoginResponse> listener) throws JSONException {
		String url = "https://api.example/DatingWeb/user/userLogin_v2.do";

		Map<String, Object> params = getParamsfillBase();
		// TextUtils.isEmpty is true for null or a zero-length string, so an empty credential is
		// left out rather than sent blank. Example: userId "" and token "abc" give nine entries:
		// the seven base ones, usertoken and icloudtoken, with no userid key.
		if (!TextUtils.isEmpty(userId)) {
			params.put("userid", userId);
		}
		if (!TextUtils.isEmpty(userToken)) {
			params.put("usertoken", userToken);
		}
		// icloudtoken comes from ClientInfo.phoneId, not from an argument; registe sends the same
		// entry.
		params.put("icloudtoken", ClientInfo.phoneId);
		mClient.sendRequest(url, params, listener, LoginResponse.class);
	}

	@Override
	public void registe(int gender, String pushToken, double lon, double lat,
			int target, File file, DateResponseListener<RegisteResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/user/userRegister_v2.do?method=upload";
		Map<String, Object> params = getParamsfillBase();
		params.put("lat", lat);
		params.put("lon", lon);
		params.put("gender", gender);
		params.put("pushtoken", pushToken);
		// isfee is fixed at 0 for every registration made through this method.
		params.put("isfee", 0);
		params.put("icloudtoken", ClientInfo.phoneId);
		params.put("target", target);
		// The URL carries method=upload in its query, and the file goes to mClient.upload
		// alongside the map instead of through sendRequest.
		mClient.upload(url, params, file, listener, RegisteResponse.class);
	}

	@Override
	public void requestUserNeaby(int userId, String userToken, double lon,
			double lat, int gender, int target,
			DateResponseListener<NearbyResponse> listener) throws JSONException {
		String url = "https://api.example/DatingWeb/user/getNearbyUsers_v2.do";
		Map<String, Object> params = getParamsfillBase();

		// The map keeps ids and gender as Integer objects and lon/lat as Double objects; turning
		// them into request text is left to mClient.
		params.put("userid", userId);
		params.put("usertoken", userToken);
		params.put("lon", lon);
		params.put("lat", lat);
		params.put("gender", gender);
		params.put("target", target);
		mClient.sendRequest(url, params, listener, NearbyResponse.class);
	}

	@Override
	public void likeOrDelete(int userId1, String userToken1, int userId2,
			int status, DateResponseListener<LikeOrDeleteResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/likeaction/likeUser_v2.do";
		Map<String, Object> params = getParamsfillBase();
		// This request, like reportUser, blockUser, cancleMatching and queryBlockUser, names the
		// acting user with the suffix 1 (userid1, usertoken1) and the other user as userid2, while
		// most other requests use plain userid and usertoken.
		params.put("userid1", userId1);
		params.put("usertoken1", userToken1);
		params.put("userid2", userId2);
		// status is forwarded as given; no range check is made here.
		params.put("status", status);
		mClient.sendRequest(url, params, listener, LikeOrDeleteResponse.class);
	}

	@Override
	public void initiateChat(String userId, String userToken, String userId2,
			int channel, DateResponseListener<InitiateChatResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/im/initiateChat_v2.do";
		Map<String, Object> params = getParamsfillBase();
		// Here the ids are Strings, so they go into the map as String values, unlike the int ids
		// of the other requests.
		params.put("userid", userId);
		params.put("usertoken", userToken);
		params.put("userid2", userId2);
		params.put("channel", channel);
		mClient.sendRequest(url, params, listener, InitiateChatResponse.class);
	}

	@Override
	public void reportUser(int userId1, String userToken1, int userId2,
			DateResponseListener<ReportUserResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/sys/reportUser_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid1", userId1);
		params.put("usertoken1", userToken1);
		params.put("userid2", userId2);
		mClient.sendRequest(url, params, listener, ReportUserResponse.class);
	}

	@Override
	public void blockUser(int userId1, String userToken1, int userId2,
			DateResponseListener<BlockUserResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/sys/blockUser_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid1", userId1);
		params.put("usertoken1", userToken1);
		params.put("userid2", userId2);
		mClient.sendRequest(url, params, listener, BlockUserResponse.class);
	}

	@Override
	public void cancleMatching(int userId1, String userToken1, int userId2,
			DateResponseListener<CancleMatchingResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/likeaction/cancelMatching_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid1", userId1);
		params.put("usertoken1", userToken1);
		params.put("userid2", userId2);
		mClient.sendRequest(url, params, listener, CancleMatchingResponse.class);
	}

	@Override
	public void queryRoomInfo(int userId, String userToken,
			DateResponseListener<QueryRoomInfoResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/im/queryRoominfo_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		mClient.sendRequest(url, params, listener, QueryRoomInfoResponse.class);
	}

	@Override
	public void tutnOverRoom(int userId, String userToken, int roomId,
			int type, DateResponseListener<TurnOverRoomResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/im/turnoverRoom_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		// roomid and type are forwarded unchecked, as the caller supplies them.
		params.put("roomid", roomId);
		params.put("type", type);
		mClient.sendRequest(url, params, listener, TurnOverRoomResponse.class);
	}

	@Override
	public void querySingleChat(int userId, String userToken,
			DateResponseListener<QuerySingleChatResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/im/querySingleChat_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		mClient.sendRequest(url, params, listener, QuerySingleChatResponse.class);
	}

	@Override
	public void querySingleChatList(int userId, String userToken, int pageNo,
			DateResponseListener<QuerySingleChatListResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/im/querySingleChatList_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		// pageno is forwarded as given; no bound is checked here.
		params.put("pageno", pageNo);
		mClient.sendRequest(url, params, listener,
				QuerySingleChatListResponse.class);
	}

	@Override
	public void queryUserRelationship(int userId, String userToken, int pageNo,
			DateResponseListener<QueryUserRelationshipResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/im/queryMessage_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("userToken", userToken);
		params.put("pageno", pageNo);
		mClient.sendRequest(url, params, listener,
				QueryUserRelationshipResponse.class);
	}

	@Override
	public void userInfoModify(int userId, String userToken, String pushToken,
			double lon, double lat, File file,
			DateResponseListener<ModifyPicResponse> listener)
			throws JSONException {
		// As in registe, the file is sent through mClient.upload with the map, to a URL passed
		// inline with method=upload in its query.
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		params.put("pushtoken", pushToken);
		params.put("lon", lon);
		params.put("lat", lat);
		mClient.upload("https://api.example/DatingWeb/user/userinfoModify_v2.do?method=upload", params, file, listener,
				ModifyPicResponse.class);
	}

	@Override
	public void userInfoModifyHookup(int userId, String userToken, int target,
			DateResponseListener<ModifyHookupResponse> listener)
			throws JSONException {
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		// Only target is added beyond the credentials; no file or location is sent, so this uses
		// sendRequest rather than upload.
		params.put("target", target);
		mClient.sendRequest("https://api.example/DatingWeb/user/userinfoModifyHookup_v2.do", params, listener,
				ModifyHookupResponse.class);
	}

	@Override
	public void requestServerTime(int userId, String userToken,
			DateResponseListener<ServerTimeResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/sys/getSystemtime_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		mClient.sendRequest(url, params, listener, ServerTimeResponse.class);
	}

	@Override
	public void requestServerConfigs(int userId, String userToken,
			DateResponseListener<ServerConfigResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/sys/getSystemConfigure_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		mClient.sendRequest(url, params, listener, ServerConfigResponse.class);
	}

	@Override
	public void uploadImage(int userId, File file,
			DateResponseListener<FileUploadResponse> listener)
			throws JSONException {
		// No user token is added, so apart from the base entries only userid identifies the
		// uploader.
		String url = "https://api.example/DatingWeb/im/upLoadPic_v2.do?method=upload";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		mClient.upload(url, params, file, listener, FileUploadResponse.class);
	}

	@Override
	public void queryUserInfo(int userId, String userToken, int userId2,
			DateResponseListener<QueryUserInfoResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/user/queryUserinfo_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		// Sends both the local user as userid and the user being looked up as userid2.
		params.put("userid2", userId2);
		mClient.sendRequest(url, params, listener, QueryUserInfoResponse.class);
	}

	@Override
	public void queryBlockUser(int userId1, String userToken1, int userId2,
			DateResponseListener<QueryBlockUserResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/sys/queryBlockUser_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid1", userId1);
		params.put("usertoken1", userToken1);
		params.put("userid2", userId2);
		mClient.sendRequest(url, params, listener, QueryBlockUserResponse.class);
	}

	@Override
	public void verifyPurchase(int userId, String signedData,
			String signature, int channel,
			DateResponseListener<VerifyPurchaseResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/vip/verifyPurchaseForAndriod_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		// Only signedData is passed through DateRequest.encodeParms; signature and channel go in
		// as given.
		params.put("signedData", DateRequest.encodeParms(signedData));
		params.put("signature", signature);
		params.put("channel", channel);
		mClient.sendRequest(url, params, listener, VerifyPurchaseResponse.class);
	}

	@Override
	public void reportPic(int userId, String userToken, String picUrl,
			DateResponseListener<ReportPicResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/im/reportPic_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		params.put("picurl", picUrl);
		mClient.sendRequest(url, params, listener, ReportPicResponse.class);
	}

	@Override
	public void getSendMsgTimeLimit(int userId, String userToken,
			DateResponseListener<SendMsgTimeLimitResponse> listener)
			throws JSONException {
		String url = "https://api.example/DatingWeb/im/getSendMsgTimeLimit_v2.do";
		Map<String, Object> params = getParamsfillBase();
		params.put("userid", userId);
		params.put("usertoken", userToken);
		mClient.sendRequest(url, params, listener,
				SendMsgTimeLimitResponse.class);
	}

	@Override
	public void getPopularUsers(int userId, int pageNo, int pageSize,
			int gender, DateResponseListener<PopularUserResponse> listener)
			throws JSONException {
		// Starts from an empty map, not getParamsfillBase, so none of the shared country, device,
		// plat, appid or ver entries are sent. The paging keys here are camelCase pageNo and
		// pageSize.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", userId);
		params.put("pageNo", pageNo);
		params.put("pageSize", pageSize);
		params.put("gender", gender);
		// The path segment is computed on each call from the application context through
		// AppUtils.getPathSegment. The request then goes out through sendRequestGET, the only GET
		// in this class.
		String url = "https://api.example/api/old/"
				+ AppUtils.getPathSegment(WinkApplication.getAppContext()) + "/users/populars";
		mClient.sendRequestGET(url, params, listener, PopularUserResponse.class);
	}

	@Override
	public void verifyOncePurchase(AndroidVipPayDto dto,
			DateResponseListener<VerifyOncePurchaseResponse> listener)
			throws JSONException {
		// Also skips the shared fill and writes appid 10000, plat 2 and channel 0 directly; the
		// network type is stored under the key var.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("appid", 10000);
		params.put("channel", 0);
		params.put("plat", 2);
		params.put("var", ClientInfo.networkType);
		// dto's fields are read directly, so a null dto throws NullPointerException here;
		// signedData is sent as given, whereas verifyPurchase encodes it first.
		params.put("signature", dto.signature);
		params.put("signedData", dto.signedData);
		String url = "https://api.example/api/old/"
				+ AppUtils.getPathSegment(WinkApplication.getAppContext()) + "/vips/google";
		mClient.sendRequest(url, params, listener,
				VerifyOncePurchaseResponse.class);
	}

	@Override
	public void release() {
		// Stops the shared client; this instance keeps the same stopped client, and nothing here
		// recreates it.
		mClient.stop();
	}

	/**
	 * Adds the four locale and device entries, then the three from filleLessBaseParams, seven in
	 * all; timezone is the fixed value 8, not read from the device. Callers fill these before
	 * their own keys, so a method putting a key of the same name would replace the base value,
	 * because HashMap.put overwrites.
	 */
	private void filleBaseParams(Map<String, Object> params) {
		params.put("countryid", ClientInfo.countryCode);
		params.put("timezone", 8);
		params.put("language", ClientInfo.languageCode);
		params.put("deviceid", ClientInfo.deviceId);
		filleLessBaseParams(params);
	}

	/**
	 * plat 2 and appid 10000 are constants; ver is taken from ClientInfo.networkType.
	 */
	private void filleLessBaseParams(Map<String, Object> params) {
		params.put("plat", 2);
		params.put("appid", 10000);
		params.put("ver", ClientInfo.networkType);
	}

}
