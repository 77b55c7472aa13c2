/*
 * Binds a shared list of ChatMsgBean to recycled row views. getView inflates or reuses a row and
 * keeps its views in an AdaWrap. initView then hides everything and shows only the parts for that
 * message: a marker, a card, a left bubble or a right bubble. Taps and long presses go through
 * TouchToLongClick into touchCallback, which plays voice, opens media, or deletes a message from
 * both the list and the database. Actions the adapter cannot take itself go back to the host
 * through ICallback_chat. Every AdaWrap ever created is kept in mWraps so freeeBmp can clear their
 * pictures.
 */
package com.torvero.android.yst.ui.chat.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvero.android.yst.ui.chat.ActivityChat;
import com.torvero.android.yst.ui.chat.chatcs.AudioSoundPlay;
import com.torvero.android.yst.ui.chat.chatcs.ChatPop;
import com.torvero.android.yst.ui.chat.chatcs.FaceImageUtils;
import com.torvero.android.yst.ui.chat.chatcs.TouchToLongClick;
import com.torvero.android.yst.ui.help_work.ActivityAddWorks;
import com.torvero.yst.api.BaseApi;
import com.torvero.yst.dao.ChatMsgListDao;
import com.torvero.yst.dao.beans.ChatMsgBean;
import com.torvero.yst.db.Yst_DbUtil;
import com.torvero.yst.utils.FileUtils;
import com.torvero.yst.utils.ImageFileUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.XmlUtils;
import com.torvero.yst.xmpp.ChatProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chat message list. Each row holds a received (left) block and a sent (right) block, of which
 * one is shown; marker rows (negative _id) and goods/order cards show a centred block instead.
 * The list is kept by reference: ActivityChat changes it and then calls notifyDataSetChanged.
 */
public class ChatAdapter extends BaseAdapter {

	/**
	 * Corner radius given to the image loader for avatars. Pictures and cards pass 0 instead.
	 */
	private static final int ROUND_SIZE = 18;

	Activity context;
	LayoutInflater mInflater;
	List<ChatMsgBean> mList;
	ICallback_chat callback;
	String mUserImg;
	String mRobotImg;

	AudioSoundPlay mAudioPlay;
	TouchToLongClick mTouchToLongClick;
	/**
	 * Grows by one for every newly inflated row. freeeBmp walks it.
	 */
	List<AdaWrap> mWraps = new ArrayList<AdaWrap>();
	/** Pictures inside robot answers already asked for, so a failed download is not retried on every bind. */
	Set<String> mHtmlImgs = new HashSet<String>();

	/**
	 * Host hooks. The adapter calls showSettingInfo from a tap on a received avatar, reSend from
	 * the failure icon, and sendMsg from robot-answer links that are not web links.
	 */
	public interface ICallback_chat {
		void onSendFileMsg(AdaWrap vAdaWrap, View view, ChatMsgBean info, int index);

		void showSettingInfo(ChatMsgBean info);

		void reSend(String msgId, String msg, ChatMsgBean info);

		void addNewRecMsg(String msg, String relationQuestion);

		void sendMsg(String msg);
	}

	public ChatAdapter(Activity context, List<ChatMsgBean> list, ICallback_chat callback,
			String userImg, String robotImg) {
		this.context = context;
		this.mList = list;
		this.callback = callback;
		this.mUserImg = userImg;
		this.mRobotImg = robotImg;
		mInflater = LayoutInflater.from(context);
		mAudioPlay = new AudioSoundPlay(context);
		// touchCallback is a field initialiser, and Java runs those before the constructor body,
		// so it is already set here.
		mTouchToLongClick = new TouchToLongClick(context, touchCallback);
	}

	/** The agent's avatar, for received rows that carry none of their own. */
	public void setUserImg(String userImg) {
		mUserImg = userImg;
		// Re-binding the visible rows lets received rows without their own avatar pick up the new
		// picture.
		notifyDataSetChanged();
	}

	/** The robot's avatar, for robot answers. */
	public void setRobotImg(String robotImg) {
		mRobotImg = robotImg;
		notifyDataSetChanged();
	}

	public void destoryAudio() {
		mAudioPlay.stop();
	}

	/** Stops the voice and lets go of every picture the rows hold. */
	public void freeeBmp() {
		destoryAudio();
		for (AdaWrap wrap : mWraps) {
			wrap.freeBmp();
		}
	}

	public int getCount() {
		return mList.size();
	}

	public ChatMsgBean getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so it changes when messages are inserted or removed before
		// it.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AdaWrap vAdaWrap;
		if (convertView == null) {
			// A new row gets its AdaWrap stored as the view's tag, so reused rows skip the id
			// lookups.
			convertView = mInflater.inflate(ResUtils.getLayoutId(context, "yst_chat_item_msg"), null);
			vAdaWrap = new AdaWrap();
			vAdaWrap.initView(convertView);
			convertView.setTag(vAdaWrap);
			mWraps.add(vAdaWrap);
		} else {
			vAdaWrap = (AdaWrap) convertView.getTag();
		}
		ChatMsgBean info = getItem(position);
		initView(vAdaWrap, info);
		// The touch handler is set again on every bind, because a reused row view may last have
		// shown a different message.
		mTouchToLongClick.setLongClickEvent(vAdaWrap, info, position);
		return convertView;
	}

	private void initView(AdaWrap wrap, final ChatMsgBean info) {
		// Hiding everything first matters because a reused row may still show parts of its
		// previous message.
		wrap.hideAll();
		// A negative _id marks a notice row, which skips the time header and both bubbles.
		if (info._id < 0) {
			showNotice(wrap, info);
			return;
		}
		// A run of messages close together shares one time header, shown on the row that starts it.
		if (info.sumTime == 0 && !isEmpty(info.modifyDate)) {
			wrap.yst_txt_time.setText(ChatAdapterUtil.getDateFormat(context, info.modifyDate));
			wrap.yst_txt_time.setVisibility(View.VISIBLE);
		}
		String msg = info.message == null ? "" : info.message;
		// Cards take priority over direction. A card is shown for isGoods 1 or 2, or for a body
		// ChatProtocol recognises as goods or an order, whichever side sent it. Otherwise type 2
		// is received (left), and any other type is sent (right).
		if (info.isGoods == 1 || info.isGoods == 2 || ChatProtocol.isGoods(msg) || ChatProtocol.isOrder(msg)) {
			showGoods(wrap, info, msg);
		} else if (info.type == 2) {
			showLeft(wrap, info, msg);
		} else {
			showRight(wrap, info, msg);
		}
	}

	/** Marker rows: a new agent, a transfer, and the two ends of a session (those offer the rating). */
	private void showNotice(AdaWrap wrap, ChatMsgBean info) {
		// A null recUser becomes empty so the notice text never contains "null".
		String name = info.recUser == null ? "" : info.recUser;
		String txt = "";
		boolean canRate = false;
		if (info._id == ActivityChat.CHAT_CUSTOMER) {
			txt = "客服 " + name + " 为您服务";
		} else if (info._id == ActivityChat.CHAT_TRANSFER) {
			txt = "您已被转接给客服 " + name;
		} else if (info._id == ActivityChat.CHAT_CUSTOMER_END) {
			txt = "会话已结束";
			canRate = true;
		} else if (info._id == ActivityChat.CHAT_SYSTEM_END) {
			txt = "会话已超时结束";
			canRate = true;
		}
		// A negative _id matching none of the four constants leaves txt empty, so an empty notice
		// block is shown.
		wrap.yst_txt_notice.setText(txt);
		wrap.yst_layout_notice.setVisibility(View.VISIBLE);
		// The rating link calls showPFView on ActivityChat. Under any other host activity the
		// notice shows without it.
		if (canRate && context instanceof ActivityChat) {
			wrap.yst_txt_notice_pf.setVisibility(View.VISIBLE);
			wrap.yst_txt_notice_pf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ActivityChat) context).showPFView();
				}
			});
		}
	}

	/**
	 * Goods (1) and order (2) cards sent at the chat's start hold only a placeholder body; their
	 * data is the stored goods or order. Cards received as JSON carry their own data.
	 */
	private void showGoods(AdaWrap wrap, ChatMsgBean info, String msg) {
		// Only order cards fill "other". For goods it stays empty, and the extra line is hidden
		// below.
		String id, title, price, img, other = "";
		final String type;
		if (info.isGoods == 1) {
			type = "goods";
			// Every row flagged 1 reads the same stored keys, so all such cards show the same
			// goods. Flag 2 works the same way for orders.
			id = XmlUtils.getFromXml(context, "GOODS_ID", "");
			title = XmlUtils.getFromXml(context, "GOODS_TITLE", "");
			price = XmlUtils.getFromXml(context, "GOODS_PRICE", "");
			img = XmlUtils.getFromXml(context, "GOODS_IMG", "");
		} else if (info.isGoods == 2) {
			type = "order";
			id = XmlUtils.getFromXml(context, "ORDER_ID", "");
			title = XmlUtils.getFromXml(context, "ORDER_TITLE", "");
			price = XmlUtils.getFromXml(context, "ORDER_PRICE", "");
			img = XmlUtils.getFromXml(context, "ORDER_IMG", "");
			other = "订单号：" + id + "  " + XmlUtils.getFromXml(context, "ORDER_TIME", "");
		} else if (ChatProtocol.isGoods(msg)) {
			type = "goods";
			// Goods parsed from a message carry no id, so a tap passes an empty id to the host.
			id = "";
			title = ChatProtocol.getGoodsTitle(msg);
			price = ChatProtocol.getGoodsPrice(msg);
			img = ChatProtocol.getGoodsImgUrl(msg);
		} else {
			type = "order";
			id = ChatProtocol.getOrderId(msg);
			title = ChatProtocol.getOrderTitle(msg);
			price = ChatProtocol.getOrderPrice(msg);
			img = ChatProtocol.getOrderImgUrl(msg);
			other = "订单号：" + id + "  " + ChatProtocol.getOrderTime(msg);
		}
		wrap.yst_layout_goods.setVisibility(View.VISIBLE);
		wrap.yst_txt_goods_title.setText(title);
		// The currency sign is added only when a price exists. The text "null" counts as no price.
		wrap.yst_txt_goods_price.setText(isEmpty(price) ? "" : "¥" + price);
		wrap.yst_txt_goods_other.setText(other);
		wrap.yst_txt_goods_other.setVisibility(isEmpty(other) ? View.GONE : View.VISIBLE);
		loadImg(wrap.yst_iv_goods, img, 0, "yst_chat_item_pic");

		// The anonymous listener can capture only final variables, so the values are copied. type
		// is already final.
		final String fId = id, fTitle = title, fPrice = price;
		wrap.yst_layout_goods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the host has registered no listener, tapping a card does nothing.
				BaseApi.IOrderClickListener l = BaseApi.instance.getOrderClickListener();
				if (l != null) {
					l.onClick(fId, fTitle, fPrice, type);
				}
			}
		});
	}

	private void showLeft(AdaWrap wrap, ChatMsgBean info, String msg) {
		wrap.yst_layout_left.setVisibility(View.VISIBLE);
		String img;
		// Avatar choice: the robot picture for robot answers, then the message's own userImg, then
		// the agent picture set by setUserImg.
		if (isRobotMsg(info)) {
			img = mRobotImg;
		} else if (!isEmpty(info.userImg)) {
			img = info.userImg;
		} else {
			img = mUserImg;
		}
		loadImg(wrap.yst_img_left_1, img, ROUND_SIZE, "yst_chat_item_head_left");

		// The first ChatProtocol kind that matches wins. Robot HTML is checked before plain text,
		// which is the fallback.
		if (ChatProtocol.isImgFile(msg)) {
			showPicture(wrap.yst_iv_img_left, ChatProtocol.getImgFile(msg));
		} else if (ChatProtocol.isAudioFile(msg)) {
			wrap.yst_layout_aud_left.setVisibility(View.VISIBLE);
			ChatAdapterUtil.analyseBg_left(context, wrap, getSoundTime(info, msg));
			setAudioIcon(wrap.yst_iv_aud_left, "yst_chat_audio_left_3");
		} else if (ChatProtocol.isVideoFile(msg)) {
			showVideo(wrap.yst_iv_img_left, wrap.yst_video_play_left, ChatProtocol.getVideoFile(msg));
		} else if (ChatProtocol.isMapPos(msg)) {
			wrap.yst_txt_left.setVisibility(View.VISIBLE);
			wrap.yst_txt_left.setText(getPosText(msg));
		} else if (isRobotMsg(info)) {
			// Robot answers are HTML; their links must stay tappable, which the touch-handled
			// yst_txt_left does not allow, so they get their own view.
			setLinkText(wrap.yst_txt_html_left, Html.fromHtml(msg, mImageGetter, null));
		} else {
			wrap.yst_txt_left.setVisibility(View.VISIBLE);
			wrap.yst_txt_left.setText(getFaceText(msg));
		}
		// The related question is HTML too. Its links go through onLink like those in the answer.
		if (!isEmpty(info.relationQuestion)) {
			setLinkText(wrap.yst_txt_relation_left, Html.fromHtml(info.relationQuestion));
		}
	}

	private void showRight(AdaWrap wrap, final ChatMsgBean info, String msg) {
		wrap.yst_layout_right.setVisibility(View.VISIBLE);
		// The user's own avatar comes from the stored "user_image" value, the same for every sent
		// row.
		loadImg(wrap.yst_img_right, XmlUtils.getFromXml(context, "user_image", ""), ROUND_SIZE, "yst_chat_item_head_right");

		// isFile marks uploads. Only those show a percentage.
		boolean isFile = false;
		if (ChatProtocol.isImgFile(msg)) {
			isFile = true;
			showPicture(wrap.yst_iv_img_right, ChatProtocol.getImgFile(msg));
		} else if (ChatProtocol.isAudioFile(msg)) {
			isFile = true;
			wrap.yst_layout_aud_right.setVisibility(View.VISIBLE);
			ChatAdapterUtil.analyseBg_right(context, wrap, getSoundTime(info, msg));
			setAudioIcon(wrap.yst_iv_aud_right, "yst_chat_audio_right_3");
		} else if (ChatProtocol.isVideoFile(msg)) {
			isFile = true;
			showVideo(wrap.yst_iv_img_right, wrap.yst_video_play_right, ChatProtocol.getVideoFile(msg));
		} else if (ChatProtocol.isMapPos(msg)) {
			wrap.yst_txt_right.setVisibility(View.VISIBLE);
			wrap.yst_txt_right.setText(getPosText(msg));
		} else {
			wrap.yst_txt_right.setVisibility(View.VISIBLE);
			wrap.yst_txt_right.setText(getFaceText(msg));
		}

		// Delivery state: in progress (with the upload share for files), or failed and tappable
		// to send again.
		if (info.isDoing == 1) {
			wrap.yst_pb_right.setVisibility(View.VISIBLE);
			// The percentage shows only strictly between 0 and 100. At 0 or 100 just the spinner
			// is visible.
			if (isFile && info.doPercent > 0 && info.doPercent < 100) {
				wrap.yst_txt_percent_right.setText(info.doPercent + "%");
				wrap.yst_txt_percent_right.setVisibility(View.VISIBLE);
			}
		} else if (info.sendOK == 0) {
			wrap.yst_iv_fail_right.setVisibility(View.VISIBLE);
			wrap.yst_iv_fail_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.reSend(info.msgId, info.message, info);
				}
			});
		}
	}

	private TouchToLongClick.ITouchCallback touchCallback = new TouchToLongClick.ITouchCallback() {

		@Override
		public void onClickEvent(AdaWrap vAdaWrap, View v, ChatMsgBean info, int index) {
			// Notice rows ignore taps.
			if (info._id < 0) return;
			if (v == vAdaWrap.yst_img_left_1) {
				callback.showSettingInfo(info);
				return;
			}
			// Taps on the user's own avatar do nothing.
			if (v == vAdaWrap.yst_img_right) return;
			String msg = info.message == null ? "" : info.message;
			if (ChatProtocol.isAudioFile(msg)) {
				mAudioPlay.play(info, vAdaWrap);
			} else if (ChatProtocol.isImgFile(msg)) {
				openView(ChatProtocol.getImgFile(msg), "image/*");
			} else if (ChatProtocol.isVideoFile(msg)) {
				openView(ChatProtocol.getVideoFile(msg), "video/*");
			} else if (ChatProtocol.isMapPos(msg)) {
				String pos = ChatProtocol.getPosLat(msg) + "," + ChatProtocol.getPosLng(msg);
				// The point is given both as the location and as the query. For example, lat 31.2
				// and lng 121.5 give "geo:31.2,121.5?q=31.2,121.5".
				openView("geo:" + pos + "?q=" + pos, null);
			}
		}

		@Override
		public void onLongClickEvent(AdaWrap vAdaWrap, View v, final ChatMsgBean info, int index) {
			if (info._id < 0) return;
			// Mode 1 opens the pop for a received message, and 2 for a sent one.
			ChatPop.showPopView(context, v, info, info.type == 2 ? 1 : 2, new ChatPop.IChatCallbackPop() {

				@Override
				public void onSend(View v) {
				}

				@Override
				public void onDelete(View view) {
					// The message is removed from the shown list and from the stored table, then
					// the rows are re-bound.
					mList.remove(info);
					deleteFromDb(info.msgId);
					notifyDataSetChanged();
				}

				@Override
				public void onSave(View v) {
				}
			});
		}
	};

	private void deleteFromDb(String msgId) {
		try {
			// msgId is bound as a parameter. A failure is only logged, so the stored row can
			// outlive its removal from the screen.
			Yst_DbUtil.getInstance().execSQL("Delete From " + ChatMsgListDao.TABLE_NAME + " Where msgId=?", new Object[] { msgId });
		} catch (Exception e) {
			Lg.error(e);
		}
	}

	/**
	 * Links in robot answers: the two offers of an unanswered question, web links, and otherwise a
	 * question to ask the robot.
	 */
	private void onLink(String url) {
		if ("留言".equals(url)) {
			context.startActivity(new Intent(context, ActivityAddWorks.class));
		} else if ("转接人工客服".equals(url)) {
			// Same as the title bar's switch button, while that button is offered.
			View convert = context.findViewById(ResUtils.getId(context, "yst_btn_convert_user"));
			if (convert != null && convert.getVisibility() == View.VISIBLE && convert.isClickable()) {
				convert.performClick();
			}
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			openView(url, null);
		} else {
			callback.sendMsg(url);
		}
	}

	private void setLinkText(TextView view, Spanned spanned) {
		SpannableStringBuilder sb = new SpannableStringBuilder(spanned);
		// Each URLSpan from Html.fromHtml is swapped for a ClickableSpan at the same range and
		// flags. Taps then reach onLink instead of the URLSpan default of opening the address.
		URLSpan[] spans = sb.getSpans(0, sb.length(), URLSpan.class);
		for (URLSpan span : spans) {
			final String url = span.getURL();
			int start = sb.getSpanStart(span);
			int end = sb.getSpanEnd(span);
			int flags = sb.getSpanFlags(span);
			sb.removeSpan(span);
			sb.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					onLink(url);
				}
			}, start, end, flags);
		}
		view.setText(sb);
		// Without links the view leaves touches to the bubble, so a long press still opens the pop.
		view.setMovementMethod(spans.length > 0 ? LinkMovementMethod.getInstance() : null);
		view.setVisibility(View.VISIBLE);
	}

	/** Pictures in robot answers: shown once downloaded, at most 200 dp wide. */
	private Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			// The downloaded copy of a picture lives at the local file name FileUtils derives from
			// the source.
			String localFile = FileUtils.getLocalFileName(context, source);
			if (new File(localFile).exists()) {
				Bitmap bmp = ImageFileUtils.getBitmap(localFile);
				if (bmp != null) {
					Drawable drawable = new BitmapDrawable(context.getResources(), bmp);
					// Scales down to 200 dp, keeping the ratio. At density 2, maxW is 400, so an
					// 800x600 bitmap gets h = 600*400/800 = 300 and w = 400. h must be computed
					// before w is overwritten.
					int maxW = (int) (200 * context.getResources().getDisplayMetrics().density);
					int w = bmp.getWidth();
					int h = bmp.getHeight();
					if (w > maxW) {
						h = h * maxW / w;
						w = maxW;
					}
					drawable.setBounds(0, 0, w, h);
					return drawable;
				}
			} else if (mHtmlImgs.add(source)) {
				ChatAdapterUtil.downFile(context, source, null, new ChatAdapterUtil.IDownloadListener() {
					@Override
					public void onDownloadEnd(String localFile) {
						notifyDataSetChanged();
					}
				});
			}
			// null is returned until the file exists, and also when the bitmap cannot be decoded.
			return null;
		}
	};

	private CharSequence getFaceText(String msg) {
		// Face codes become images. When the helper returns null, the plain text is shown.
		CharSequence txt = FaceImageUtils.getImageFromSDCARD(context, msg);
		return txt == null ? msg : txt;
	}

	private String getPosText(String msg) {
		return "[位置] " + ChatProtocol.getPosLat(msg) + "," + ChatProtocol.getPosLng(msg);
	}

	private int getSoundTime(ChatMsgBean info, String msg) {
		// A stored duration wins. Otherwise the value in the message is parsed, and a missing or
		// unparsable value gives 0.
		if (info.soundTime > 0) return info.soundTime;
		try {
			return Integer.valueOf(ChatProtocol.getAudioTimes(msg).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The resting voice icon is the view's background, as AudioSoundPlay swaps it for its frame
	 * animation; a view that already has one (possibly playing) keeps it.
	 */
	private void setAudioIcon(ImageView view, String drawable) {
		if (view.getBackground() == null) {
			view.setBackgroundResource(ResUtils.getDrawableId(context, drawable));
		}
	}

	private void showPicture(ImageView view, String url) {
		view.setVisibility(View.VISIBLE);
		loadImg(view, url, 0, "yst_chat_item_pic");
	}

	/** The thumbnail is the video's local file with .jpg for .mp4. */
	private void showVideo(ImageView view, View play, String url) {
		view.setVisibility(View.VISIBLE);
		play.setVisibility(View.VISIBLE);
		// String.replace changes every ".mp4" in the path. For example, ".../a.mp4" gives
		// ".../a.jpg".
		String imgFile = FileUtils.getLocalFileName(context, url).replace(".mp4", ".jpg");
		if (new File(imgFile).exists()) {
			loadImg(view, imgFile, 0, "yst_chat_item_pic");
		} else {
			// Without a local thumbnail the default picture is shown, and nothing is downloaded.
			view.setImageResource(ResUtils.getDrawableId(context, "yst_chat_item_pic"));
		}
	}

	/** The default shows until the picture is loaded, so a reused row never shows another's. */
	private void loadImg(ImageView view, String url, int roundSize, String defDrawable) {
		int defId = ResUtils.getDrawableId(context, defDrawable);
		view.setImageResource(defId);
		ChatAdapterUtil.loadImg(context, view, url, roundSize, defId);
	}

	/** Only web addresses are opened; local files cannot be handed to other apps as file: links. */
	private void openView(String url, String type) {
		// Anything else, such as a local path, is ignored. For media, the MIME type is set along
		// with the address so a viewer for that kind is chosen.
		if (isEmpty(url) || (!url.startsWith("http") && !url.startsWith("geo:"))) return;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (type == null) {
				intent.setData(Uri.parse(url));
			} else {
				intent.setDataAndType(Uri.parse(url), type);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			// A failure to start the viewer, for example when no app handles the address, is only
			// logged.
			Lg.error(e);
		}
	}

	private boolean isRobotMsg(ChatMsgBean info) {
		// Robot answers are recognised only by the "robot_" prefix of their msgId.
		return info.msgId != null && info.msgId.startsWith("robot_");
	}

	private boolean isEmpty(String v) {
		// Unlike BaseActivity's version, this does not trim, so a single space is not empty.
		return v == null || v.length() == 0 || "null".equals(v);
	}

	/**
	 * View holder for one row. It is also handed to ChatAdapterUtil, AudioSoundPlay and
	 * TouchToLongClick.
	 */
	public class AdaWrap {

		public TextView yst_txt_time;

		public View yst_layout_notice;
		public TextView yst_txt_notice;
		public TextView yst_txt_notice_pf;

		public View yst_layout_goods;
		public ImageView yst_iv_goods;
		public TextView yst_txt_goods_title;
		public TextView yst_txt_goods_price;
		public TextView yst_txt_goods_other;

		public View yst_layout_left;
		public ImageView yst_img_left_1;
		public View yst_contain_left;
		public TextView yst_txt_left;
		public TextView yst_txt_html_left;
		public TextView yst_txt_relation_left;
		public ImageView yst_iv_img_left;
		public View yst_video_play_left;
		public View yst_layout_aud_left;
		public View yst_iv_aud_len_left;
		public ImageView yst_iv_aud_left;
		public TextView txt_aud_time_left;

		public View yst_layout_right;
		public View yst_pb_right;
		public TextView yst_txt_percent_right;
		public View yst_iv_fail_right;
		public ImageView yst_img_right;
		public View yst_contain_right;
		public TextView yst_txt_right;
		public ImageView yst_iv_img_right;
		public View yst_video_play_right;
		public View yst_layout_aud_right;
		public View yst_iv_aud_len_right;
		public ImageView yst_iv_aud_right;
		public TextView txt_aud_time_right;

		public void initView(View convertView) {
			yst_txt_time = (TextView) convertView.findViewById(getId("yst_txt_time"));

			yst_layout_notice = convertView.findViewById(getId("yst_layout_notice"));
			yst_txt_notice = (TextView) convertView.findViewById(getId("yst_txt_notice"));
			yst_txt_notice_pf = (TextView) convertView.findViewById(getId("yst_txt_notice_pf"));

			yst_layout_goods = convertView.findViewById(getId("yst_layout_goods"));
			yst_iv_goods = (ImageView) convertView.findViewById(getId("yst_iv_goods"));
			yst_txt_goods_title = (TextView) convertView.findViewById(getId("yst_txt_goods_title"));
			yst_txt_goods_price = (TextView) convertView.findViewById(getId("yst_txt_goods_price"));
			yst_txt_goods_other = (TextView) convertView.findViewById(getId("yst_txt_goods_other"));

			yst_layout_left = convertView.findViewById(getId("yst_layout_left"));
			yst_img_left_1 = (ImageView) convertView.findViewById(getId("yst_img_left_1"));
			yst_contain_left = convertView.findViewById(getId("yst_contain_left"));
			yst_txt_left = (TextView) convertView.findViewById(getId("yst_txt_left"));
			yst_txt_html_left = (TextView) convertView.findViewById(getId("yst_txt_html_left"));
			yst_txt_relation_left = (TextView) convertView.findViewById(getId("yst_txt_relation_left"));
			yst_iv_img_left = (ImageView) convertView.findViewById(getId("yst_iv_img_left"));
			yst_video_play_left = convertView.findViewById(getId("yst_video_play_left"));
			yst_layout_aud_left = convertView.findViewById(getId("yst_layout_aud_left"));
			yst_iv_aud_len_left = convertView.findViewById(getId("yst_iv_aud_len_left"));
			yst_iv_aud_left = (ImageView) convertView.findViewById(getId("yst_iv_aud_left"));
			txt_aud_time_left = (TextView) convertView.findViewById(getId("txt_aud_time_left"));

			yst_layout_right = convertView.findViewById(getId("yst_layout_right"));
			yst_pb_right = convertView.findViewById(getId("yst_pb_right"));
			yst_txt_percent_right = (TextView) convertView.findViewById(getId("yst_txt_percent_right"));
			yst_iv_fail_right = convertView.findViewById(getId("yst_iv_fail_right"));
			yst_img_right = (ImageView) convertView.findViewById(getId("yst_img_right"));
			yst_contain_right = convertView.findViewById(getId("yst_contain_right"));
			yst_txt_right = (TextView) convertView.findViewById(getId("yst_txt_right"));
			yst_iv_img_right = (ImageView) convertView.findViewById(getId("yst_iv_img_right"));
			yst_video_play_right = convertView.findViewById(getId("yst_video_play_right"));
			yst_layout_aud_right = convertView.findViewById(getId("yst_layout_aud_right"));
			yst_iv_aud_len_right = convertView.findViewById(getId("yst_iv_aud_len_right"));
			yst_iv_aud_right = (ImageView) convertView.findViewById(getId("yst_iv_aud_right"));
			txt_aud_time_right = (TextView) convertView.findViewById(getId("txt_aud_time_right"));
		}

		/** Everything a row may show starts hidden; the bind shows its own parts. */
		void hideAll() {
			// Every listed view must exist in the row layout, since a null would throw here. Inner
			// parts such as yst_txt_left are listed so they do not stay visible inside a reused
			// bubble.
			View[] views = { yst_txt_time, yst_layout_notice, yst_txt_notice_pf, yst_layout_goods,
					yst_layout_left, yst_txt_left, yst_txt_html_left, yst_txt_relation_left,
					yst_iv_img_left, yst_video_play_left, yst_layout_aud_left,
					yst_layout_right, yst_pb_right, yst_txt_percent_right, yst_iv_fail_right,
					yst_txt_right, yst_iv_img_right, yst_video_play_right, yst_layout_aud_right };
			for (View v : views) {
				v.setVisibility(View.GONE);
			}
		}

		void freeBmp() {
			// Only pictures set as image content are cleared. Voice icons are backgrounds and
			// stay.
			ImageView[] views = { yst_iv_goods, yst_img_left_1, yst_iv_img_left, yst_img_right, yst_iv_img_right };
			for (ImageView v : views) {
				v.setImageDrawable(null);
			}
		}

		public int getId(String id) {
			// Resolves through the enclosing adapter's context.
			return ResUtils.getId(context, id);
		}
	}

}
