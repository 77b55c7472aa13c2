/*
 * A prompt rule keyed by goodsId, with the same remaining fields as GlobalGoodsRule.
 */
package com.torvero.yst.dao.goods.beans;

/**
 * 商品提示规则(表 goodsRule)
 */
public class GoodsRule {
	public String goodsId;
	public int time;
	public int num;
	public String img;
	public String text;
	public String position;

	public GoodsRule() {
	}
}
