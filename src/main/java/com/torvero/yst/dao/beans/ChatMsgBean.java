/*
 * Holds one row of the chat message table as public fields. The full constructor takes every
 * column except doPercent, which keeps its default of 0.
 */
package com.torvero.yst.dao.beans;

/**
 * 聊天消息(表 ChatMsgList)
 */
public class ChatMsgBean {
	public int _id;
	public String msgId;
	public String sendUser;
	public String recUser;
	public String message;
	public int type;			//1:发送 2:接收
	public int sendOK;
	public int diffTime;
	public int imgSoundType;	//0:文本 1:图片 2:语音 3:地图 4:视频
	public int soundTime;
	public String modifyDate;
	public int isDoing;			//1:上传中
	public int doPercent;
	public int sumTime;
	public int isGoods;			//1:商品 2:订单
	public String fromMD5User;
	public String toMD5User;
	public String relationQuestion;
	public String userImg;

	public ChatMsgBean() {
	}

	/**
	 * Arguments follow the field order except doPercent, which is skipped, so isDoing is followed
	 * directly by sumTime.
	 */
	public ChatMsgBean(int _id, String msgId, String sendUser, String recUser,
			String message, int type, int sendOK, int diffTime, int imgSoundType,
			int soundTime, String modifyDate, int isDoing, int sumTime, int isGoods,
			String fromMD5User, String toMD5User, String relationQuestion, String userImg) {
		this._id = _id;
		this.msgId = msgId;
		this.sendUser = sendUser;
		this.recUser = recUser;
		this.message = message;
		this.type = type;
		this.sendOK = sendOK;
		this.diffTime = diffTime;
		this.imgSoundType = imgSoundType;
		this.soundTime = soundTime;
		this.modifyDate = modifyDate;
		this.isDoing = isDoing;
		this.sumTime = sumTime;
		this.isGoods = isGoods;
		this.fromMD5User = fromMD5User;
		this.toMD5User = toMD5User;
		this.relationQuestion = relationQuestion;
		this.userImg = userImg;
	}
}
