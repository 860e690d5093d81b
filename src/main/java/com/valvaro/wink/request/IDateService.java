package com.valvaro.wink.request;

import com.valvaro.wink.bean.AndroidVipPayDto;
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

import org.json.JSONException;

public interface IDateService {
	/**
	 * 登录
	 * 
	 * @throws JSONException
	 */
	public void login(String userId, String userToken,
			DateResponseListener<LoginResponse> listener) throws JSONException;

	/**
	 * 注册
	 * 
	 * @param gender
	 * @param pushToken
	 * @param lon
	 * @param lat
	 * @param target
	 * @throws JSONException
	 */
	public void registe(int gender, String pushToken, double lon, double lat,
			int target, File file,
			DateResponseListener<RegisteResponse> listener)
			throws JSONException;

	/**
	 * 获取附近用户
	 * 
	 * @param userId
	 * @param userToken
	 * @param lon
	 * @param lat
	 * @param gender
	 * @param target
	 * @throws JSONException
	 */
	public void requestUserNeaby(int userId, String userToken, double lon,
			double lat, int gender, int target,
			DateResponseListener<NearbyResponse> listener)
			throws JSONException;

	/**
	 * 喜欢或者无视
	 * 
	 * @param userId1
	 * @param userToken1
	 * @param userId2
	 * @throws JSONException
	 */
	public void likeOrDelete(int userId1, String userToken1, int userId2,
			int status, DateResponseListener<LikeOrDeleteResponse> listener)
			throws JSONException;

	/**
	 * 发起聊天
	 * 
	 * @param userId
	 * @param userToken
	 * @param userId2
	 * @throws JSONException
	 */
	public void initiateChat(String userId, String userToken, String userId2,
			int channel, DateResponseListener<InitiateChatResponse> listener)
			throws JSONException;

	/**
	 * 举报用户
	 * 
	 * @param userId1
	 *            当前用户的userId
	 * @param userToken1
	 *            当前用户的userToken
	 * @param userId2
	 *            要举报的用户的Id
	 * @throws JSONException
	 */
	public void reportUser(int userId1, String userToken1, int userId2,
			DateResponseListener<ReportUserResponse> listener)
			throws JSONException;

	/**
	 * 屏蔽用户
	 * 
	 * @param userId1
	 *            当前用户的userId
	 * @param userToken1
	 *            当前用户的userToken
	 * @param userId2
	 *            要屏蔽的用户的Id
	 * @throws JSONException
	 */
	public void blockUser(int userId1, String userToken1, int userId2,
			DateResponseListener<BlockUserResponse> listener)
			throws JSONException;

	/**
	 * 取消匹配
	 * 
	 * @param userId1
	 *            当前用户的userId
	 * @param userToken1
	 *            当前用户的userToken
	 * @param userId2
	 *            被取消匹配的用户的Id
	 * @throws JSONException
	 */
	public void cancleMatching(int userId1, String userToken1, int userId2,
			DateResponseListener<CancleMatchingResponse> listener)
			throws JSONException;

	/**
	 * 请求房间详细信息
	 * 
	 * @param userId
	 * @param userToken
	 * @throws JSONException
	 */
	public void queryRoomInfo(int userId, String userToken,
			DateResponseListener<QueryRoomInfoResponse> listener)
			throws JSONException;

	/**
	 * 翻转房间
	 * 
	 * @param userId
	 * @param userToken
	 * @param roomId
	 * @param type
	 * @throws JSONException
	 */
	public void tutnOverRoom(int userId, String userToken, int roomId,
			int type, DateResponseListener<TurnOverRoomResponse> listener)
			throws JSONException;

	/**
	 * 获取单聊信息
	 * 
	 * @param userId
	 * @param userToken
	 * @throws JSONException
	 */
	public void querySingleChat(int userId, String userToken,
			DateResponseListener<QuerySingleChatResponse> listener)
			throws JSONException;

	/**
	 * 查询单聊列表
	 * 
	 * @param userId
	 * @param userToken
	 * @throws JSONException
	 */
	public void querySingleChatList(int userId, String userToken, int pageNo,
			DateResponseListener<QuerySingleChatListResponse> listener)
			throws JSONException;

	/**
	 * 上传图片
	 * 
	 * @param file
	 * @throws JSONException
	 */
	public void uploadImage(int userId, File file,
			DateResponseListener<FileUploadResponse> listener)
			throws JSONException;

	/**
	 * @param userId
	 *            本机用户id
	 * @param userToken
	 * @param userId2
	 *            要查询用户的id
	 * @throws JSONException
	 */
	public void queryUserInfo(int userId, String userToken, int userId2,
			DateResponseListener<QueryUserInfoResponse> listener)
			throws JSONException;

	/**
	 * @param userId
	 *            本手机用户id
	 * @param userToken
	 * @param pageNo
	 * @param listener
	 * @throws JSONException
	 */
	public void queryUserRelationship(int userId, String userToken, int pageNo,
			DateResponseListener<QueryUserRelationshipResponse> listener)
			throws JSONException;

	/**
	 * @param userId
	 *            本手机用户id
	 * @param userToken
	 * @param pushToken
	 * @param lon
	 * @param lat
	 * @param file
	 * @param listener
	 * @throws JSONException
	 */
	public void userInfoModify(int userId, String userToken, String pushToken,
			double lon, double lat, File file,
			DateResponseListener<ModifyPicResponse> listener)
			throws JSONException;

	public void userInfoModifyHookup(int userId, String userToken, int target,
			DateResponseListener<ModifyHookupResponse> listener)
			throws JSONException;

	public void queryBlockUser(int userId1, String userToken1, int userId2,
			DateResponseListener<QueryBlockUserResponse> listener)
			throws JSONException;

	public void verifyPurchase(int userId, String signedData,
			String signature, int channel,
			DateResponseListener<VerifyPurchaseResponse> listener)
			throws JSONException;

	/**
	 * 获取服务器时间
	 * 
	 * @param userId
	 * @param listener
	 * @throws JSONException
	 */
	public void requestServerTime(int userId, String userToken,
			DateResponseListener<ServerTimeResponse> listener)
			throws JSONException;

	/**
	 * 获取服务器配置
	 * 
	 * @param userId
	 * @param userToken
	 * @param listener
	 * @throws JSONException
	 */
	public void requestServerConfigs(int userId, String userToken,
			DateResponseListener<ServerConfigResponse> listener)
			throws JSONException;
	
	/**
	 * 举报图片
	 * 
	 * @param userId
	 * @param userToken
	 * @param pictureUrl
	 * @param listener
	 * @throws JSONException
	 */
	public void reportPic(int userId, String userToken, String pictureUrl,
			DateResponseListener<ReportPicResponse> listener)
			throws JSONException;

	/**
	 * @param userId
	 * @param userToken
	 * @param listener
	 * @throws JSONException
	 */
	public void getSendMsgTimeLimit(int userId, String userToken,
			DateResponseListener<SendMsgTimeLimitResponse> listener)
			throws JSONException;

	/**
	 * 热门用户列表
	 * 
	 * @param userId
	 * @param pageNo
	 * @param pageSize
	 * @param gender
	 * @param listener
	 * @throws JSONException
	 */
	public void getPopularUsers(int userId, int pageNo, int pageSize,
			int gender, DateResponseListener<PopularUserResponse> listener)
			throws JSONException;

	/**
	 * 验证Vip购买
	 * 
	 * @param dto
	 * @param listener
	 * @throws JSONException
	 */
	public void verifyOncePurchase(AndroidVipPayDto dto,
			DateResponseListener<VerifyOncePurchaseResponse> listener)
			throws JSONException;

	/**
	 * 释放。
	 */
	public void release();

}
