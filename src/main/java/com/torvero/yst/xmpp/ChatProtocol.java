package com.torvero.yst.xmpp;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.Lg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  聊天协议处理类
 */
public class ChatProtocol {

	/*
	 * 系统消息
	 */
	public final static String CHAT_PRO_INVITE = "{\"type\":\"invite\"";// 邀请
	/**
	 * These prefixes have no closing brace, so contains() still matches messages that carry
	 * further fields after the type.
	 */
	public static final String CHAT_PRO_ENDSESSION = "{\"type\":\"endSession\"";// 结束会话
	public static final String CHAT_PRO_TRANSFER = "{\"type\":\"transfer\"";// 转接
	
	public static final String CHAT_PRO_IMAGE = "{\"image\":{\"fileName\":\"%s\"}}";// 图片的路径
	public static final String CHAT_PRO_AUDIO = "{\"audio\":{\"fileName\":\"%s\",\"times\": %s}}";//语音：听的次数
	public static final String CHAT_PRO_VIDEO = "{\"video\":{\"fileName\":\"%s\",\"imgFile\":\"%s\",\"times\": %s}}";// 视频
	/**
	 * The position format has unquoted keys, so this prefix is matched against the raw, untrimmed
	 * text.
	 */
	public static final String CHAT_PRO_POSITION_B = "{lat";		// 坐标
	public static final String CHAT_PRO_POSITION = "{lat:%s,lng:%s}";// 坐标
	public static final String CHAT_PRO_LOCAL = "{\"type\":\"location\",\"data\":\"lat:%s,lng:%s\"}";// 发送位置指令
	
	public static final String CHAT_GET_TRACK = "getTrack";
	public static final String CHAT_getPositionTrack = "getPositionTrack";
	public static final String CHAT_getLocal = "getLocation";
	public static final String CHAT_getAppTotal = "getAppTotal";
	// 商品信息
	public static final String GOODS_INFO = "\"type\":\"goods\"";
	public static final String ORDER_INFO = "\"type\":\"order\"";
	
																														
	public final static String CHAT_PRO_ONLINE = "[在线]";//上线提醒
	public final static String CHAT_PRO_OFFLINE = "[离线]";//离线提醒
	public final static String CHAT_PRO_SERVICE_SEARCH = "[查询]";//客服人员搜索用户
	public final static String ONLINE_SERVER_USER = "online_server_user";//保存服务器上所有用户信息
	public final static String SERVER_ONOFFMSG_USER = "onoffline_server";//当前用户需要接收上下线信息的用户
	public final static String SERVER_NEED_MSG = "{\"type\":\"bind\",\"data\":{\"sendToUser\":\"%s\",\"kind\":\"android\"}}";
	public final static String SERVER_NO_NEED_MSG = "{\"type\":\"unbind\",\"data\":{\"sendToUser\":\"\",\"kind\":\"android\"}}";
	
	/**
	 * 检查字符，是否协议消息
	 * @param msg
	 * @return
	 */
	public static boolean isChatPro(String  msg){
		// A message counts as protocol only when its trimmed text is wrapped in braces. Null is
		// never protocol.
		if (msg==null)return false;
		
		if (msg.trim().startsWith("{" ) && msg.trim().endsWith("}" )){
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean isImgFile(String msg){
		if (!isChatPro(msg))return false;
		
		// Typed messages are excluded, because goods and order payloads also carry an "image"
		// field.
		if (msg.indexOf("\"image\"")!=-1 && msg.indexOf("\"type\"")==-1){
			return true;
		}else{
			return false;
		}
		
	}
	
	public static String getImgFile(String msg){
		if (!isImgFile(msg))return "";
		
		String j_image = getJsonValue(msg, "image");	 
		return getJsonValue(j_image, "fileName");				
	}
	
	public static boolean isAudioFile(String msg){
		if (!isChatPro(msg))return false;
		
		if (msg.indexOf("\"audio\"")!=-1 && msg.indexOf("\"type\"")==-1){
			return true;
		}else{
			return false;
		}
		
	}
	
	public static String getAudioFile(String msg){
		if (!isAudioFile(msg))return "";
		
		String j_audio = getJsonValue(msg, "audio");	 
		return getJsonValue(j_audio, "fileName");				
	}
	
	public static String getAudioTimes(String msg){
		if (!isAudioFile(msg))return "";
		
		String j_audio = getJsonValue(msg, "audio");	 
		String res = getJsonValue(j_audio, "times");
		// A missing or empty times value is reported as "0".
		if (res==null || res.length()==0)
			res = "0";
		return res;
	}
	
	public static boolean isVideoFile(String msg){
		if (!isChatPro(msg))return false;
		
		if (msg.indexOf("\"video\"")!=-1 && msg.indexOf("\"type\"")==-1){
			return true;
		}else{
			return false;
		}
		
	}

	public static String getVideoFile(String msg){
		if (!isVideoFile(msg))return "";
		
		String j_Video = getJsonValue(msg, "video");	 
		return getJsonValue(j_Video, "fileName");			
	}
	
	public static String getVideoTimes(String msg){
		if (!isVideoFile(msg))return "";
		
		String j_Video = getJsonValue(msg, "video");	 
		return getJsonValue(j_Video, "times");
	}
	
	
	public static boolean isMapPos(String msg){
		if (!isChatPro(msg))return false;
		 
		return  msg.startsWith(CHAT_PRO_POSITION_B);
	}
	
	public static String getPosLat(String msg){
		if (!isMapPos(msg))return "";
		return getJsonValue(msg, "lat");
	}
	
	public static String getPosLng(String msg){
		if (!isMapPos(msg))return "";
		return  getJsonValue(msg, "lng");
	}
	
	
	public static boolean isInvite(String msg){
		if (!isChatPro(msg))return false;
		
		return msg.contains(CHAT_PRO_INVITE);
	}
	
	public static boolean isEndSession(String msg){
		if (!isChatPro(msg))return false;
		
		return msg.contains(CHAT_PRO_ENDSESSION);
	}
	
	public static boolean isTransfer(String msg){
		if (!isChatPro(msg))return false;
	
		return msg.contains(CHAT_PRO_TRANSFER);
	}
	
	public static boolean isGetTrack(String msg){
		if (!isChatPro(msg))return false;
	
		// The name must occur after index 0. Since protocol text starts with "{", any real match
		// is past it.
		return msg.indexOf(CHAT_GET_TRACK)>0;
	}
	
	public static boolean isGetLocal(String msg){
		if (!isChatPro(msg))return false;
	
		return msg.indexOf(CHAT_getLocal)>0;
	}
	
	public static boolean isGetPositionTrack(String msg){
		if (!isChatPro(msg))return false;
	
		return msg.indexOf(CHAT_getPositionTrack)>0;
	}
	
	public static boolean isGetAppTotal(String msg){
		if (!isChatPro(msg))return false;
	
		return msg.indexOf(CHAT_getAppTotal)>0;
	}
	
	
	public static boolean isGoods(String msg){
		if (!isChatPro(msg))return false;
		
		// Matches only the exact text "type":"goods" with no space after the colon.
		return (msg.indexOf(GOODS_INFO)>=0);
	}
	
	public static String getGoodsTitle(String msg){
		return getDataKey(msg, "title");
	}

	public static String getGoodsPrice(String msg){
		return getDataKey(msg, "price");
	}
	
	public static String getGoodsImgUrl(String msg){
		return getDataKey(msg, "image");
	}
	
	
	public static boolean isOrder(String msg){
		if (!isChatPro(msg))return false;
		
		return (msg.indexOf(ORDER_INFO)>=0);
	}
	
	public static String getOrderId(String msg){
		return getDataKey(msg, "orderid");
	}
	
	public static String getOrderTitle(String msg){
		return getDataKey(msg, "title");
	}

	public static String getOrderPrice(String msg){
		return getDataKey(msg, "price");
	}
	
	public static String getOrderImgUrl(String msg){
		return getDataKey(msg, "image");
	}
	
	public static String getOrderTime(String msg){
		return getDataKey(msg, "time");
	}
	
	
	public static boolean isHideProtocol(String msg){
		
		// Null is treated as hidden.
		if (msg==null)
			return true;
		
		if (isTypeProtocol(msg))
		{
			// Typed protocols are hidden except goods, order, endSession and invite. Untyped text
			// and bare media payloads stay visible.
			if (isGoods(msg) || isOrder(msg) 
					|| isEndSession(msg) || isInvite(msg)){
				return false;
			}else{
				return true;
			}
		}
		return false;
		
	}
	
	
	public static boolean isTypeProtocol(String msg){
		// Null counts as typed here, matching isHideProtocol.
		if (msg==null)
			return true;
		
		return isChatPro(msg) && (msg.indexOf("\"type\"")>=0);
	}
	
	
	public static String getJsonValue(String msg,String key){
		
		try {
			JSONObject json = new JSONObject(msg);
			
			// Malformed JSON yields "" instead of an exception.
			return getJsonValue(json,key);
		}catch (JSONException e) {			
			error(e);
			return "";
		}
	}
	
	/**
	 * 针对data:的处理
	 * @param msg
	 * @param key
	 * @return
	 */
	public static String getDataKey(String msg,String key){
		
		String data = null;
		
		try {
			// A missing data field comes back as "", not null. Parsing "" then fails in
			// getJsonValue, so the result is still "".
			data = getJsonValue(msg,"data");
		} catch (Exception e) {
			error(e);
			data = null;
		}
		
		if (data==null)
			return "";
		
		String res = "";
		try {
			res = getJsonValue(data, key);
		} catch (Exception e) {
			error(e);
		} 
		return res;
		 
	}

	public static String getJsonValue(JSONObject json,String key){
		// optString gives "" for an absent key.
		String res = json.optString(key);			
		if (res==null || res.length()==0){
			// Falls back to the upper-cased key when the name appears anywhere in the text. For
			// example, {"TITLE":"x"} answers "x" for title.
			if (json.toString().toUpperCase().indexOf(key.toUpperCase())==-1){
				error(json.toString()+" >>>getJsonValue/设计错误,没找到:"+key);
			}else{
				res = json.optString(key.toUpperCase());
			}			
		}
		
		// A JSON null or the literal text "null" becomes "".
		if ("null".equals(res)){ //格式化为空的
			res = "";
		}
		
		return res;
	}
	
	
	protected static void debug(String string){
		
		// Logging happens only when Const.debug is set.
		if (Const.debug){
			Lg.debug(string);
		}
	}
	
	protected static void info(String string){
		
		if (Const.debug){
			Lg.info(string);
		}
	}
	
	protected static void error(String string){
		
		if (Const.debug){
			Lg.error(string);
		}
	}
	
	protected static void error(Exception e){
		
		if (Const.debug){
			Lg.error(e);
		}
	}
}
