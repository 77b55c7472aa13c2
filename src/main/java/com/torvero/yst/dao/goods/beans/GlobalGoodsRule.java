/*
 * Has the same fields as GoodsRule but no goodsId, and is filled field by field after
 * construction.
 */
package com.torvero.yst.dao.goods.beans;

/**
 * 全局商品提示规则(表 globalGoodsRule)
 */
public class GlobalGoodsRule {
	public int time;
	public int num;
	public String img;
	public String text;
	public String position;

	public GlobalGoodsRule() {
	}
}
