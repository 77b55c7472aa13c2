package com.torvero.android.yst.ui.utils;

/**
 * 商品工具
 */
public class GoodsUtils {

	/**
	 * Passed to ActivityChat.showChatByService, which takes it but calls nothing on it.
	 */
	public interface ChatActivityListener {
	}
}
