/*
 * Holds one viewed-goods row. firstTime through outTime are long so they can hold millisecond
 * values, and the counters are int.
 */
package com.torvero.yst.dao.goods.beans;

/**
 * 浏览的商品(表 GoodsInfo), 时间为毫秒
 */
public class GoodsInfo {
	public String goodsId;
	public String goodsTitle;
	public String goodsPrice;
	public String goodsImg;
	public long firstTime;
	public long lastTime;
	public long inTime;
	public long outTime;
	public int diffSecond;
	public int sumSecond;
	public int sumTimes;

	public GoodsInfo() {
	}
}
