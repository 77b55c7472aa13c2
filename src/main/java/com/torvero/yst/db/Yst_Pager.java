/*
 * Builds SQL text for paging through one table. The constructor fixes the where clause so it can
 * follow "Where 1=1" and falls back to ordering by the key columns. getSql records the page index.
 * While pageTotal is still 0, it first runs a count query through Yst_DbUtil. It then returns
 * either a plain LIMIT query for the first page or a query that uses NOT EXISTS on the key columns
 * to leave out the rows of earlier pages. getSqlAsc and getSqlDesc build alternative single-key
 * queries from whatever pageIndex the last getSql call left.
 */
package com.torvero.yst.db;

import com.torvero.yst.utils.Lg;

public class Yst_Pager {

	// 整个表名
	String mTableName;
	// 索引字段名
	String mKey;
	// 查询条件
	public String mSqlWhere;
	// 排序规则
	public String mOrderBy;

	// 页索引
	public int pageIndex = 0;
	// 分页大小
	public int pageSize = 20;
	// 总记录数
	public int pageTotal = 0;

	public Yst_Pager(String tableName, String single_key, String sqlWhere,
			String orderBy, int pageSize) {
		mTableName = tableName;
		mKey = single_key;

		// 默认按索引字段排序
		if (isEmpty(orderBy)) {
			// With no orderBy given, keys separated by ';' become a comma list, so "id;time"
			// orders by "id,time".
			mOrderBy = single_key.replace(";", ",");
		} else {
			mOrderBy = orderBy;
		}

		// 拼接Where
		if (sqlWhere != null && sqlWhere.length() != 0) {
			// The condition is always appended after "Where 1=1", so it must start with "and".
			// Text that already starts with the word "and" (any case) is kept as is.
			if (sqlWhere.toLowerCase().matches("(?s)and\\b.*")) {
				mSqlWhere = sqlWhere;
			} else {
				mSqlWhere = " and " + sqlWhere;
			}
		} else {
			mSqlWhere = "";
		}

		this.pageSize = pageSize;

		// checkNull only logs, so construction still completes when the table, key or order is
		// empty.
		checkNull();
	}

	/**
	 * 获取Sql语句
	 * 
	 * @param _pageIndex
	 *            页索引，0和1都表示第一页
	 * @return
	 */
	public String getSql(int _pageIndex) {
		this.pageIndex = _pageIndex;
		// The count runs only while pageTotal is 0, so a query whose count is 0 is counted again
		// on every call.
		if (pageTotal == 0) {
			analyseSql();
		}
		// 第一页
		if (_pageIndex == 0 || _pageIndex == 1) {
			return getSqlFirst();
		}
		// 第N页
		else {
			// For pageIndex 2 and pageSize 20, the subquery takes the first (2-1)*20 = 20 key
			// rows, and those rows are left out of the result.
			return getSqlMuti();
		}
	}

	private void analyseSql() {
		String sql = String.format("Select count(1) from %s Where 1=1 %s Order by %s",
				mTableName, mSqlWhere, mOrderBy);
		pageTotal = Yst_DbUtil.getInstance().getCount(sql);
	}

	private String getSqlFirst() {
		return String.format("Select * from %s Where 1=1 %s Order by %s limit %s",
				mTableName, mSqlWhere, mOrderBy, pageSize);
	}

	/**
	 * Returns rows whose key is greater than the largest key among the first pageIndex*pageSize
	 * rows. For pageIndex 2 and size 20, that is the largest key of the first 40 rows. This
	 * assumes a single key column.
	 */
	public String getSqlAsc() {
		return String
				.format("Select * from %s  Where %s > (select max(%s) from ( Select %s from %s Where 1=1 %s order by %s  LIMIT %s) as tblTmp)   and 1=1 %s order by %s LIMIT %s",
						mTableName, mKey, mKey, mKey, mTableName, mSqlWhere,
						mOrderBy, pageIndex * pageSize, mSqlWhere, mOrderBy,
						pageSize);
	}

	/**
	 * Mirror of getSqlAsc: returns rows whose key is below the smallest key among the first
	 * pageIndex*pageSize rows.
	 */
	public String getSqlDesc() {
		return String
				.format("Select * from %s  Where %s < (select min(%s) from ( Select %s from %s Where 1=1 %s order by %s  LIMIT %s) as tblTmp)   and 1=1 %s order by %s LIMIT %s",
						mTableName, mKey, mKey, mKey, mTableName, mSqlWhere,
						mOrderBy, pageIndex * pageSize, mSqlWhere, mOrderBy,
						pageSize);
	}

	private String getSqlMuti() {
		// Keys may be separated by ',' or ';'. Each key adds an equality between [t0] and [t2], so
		// a row is skipped only when every key column matches.
		String[] keys = mKey.replace(",", ";").split(";");
		StringBuilder sb = new StringBuilder();
		for (String item : keys) {
			sb.append(" And [t0].[" + item + "] = [t2].[" + item + "]");
		}
		// 排除前面各页已取过的记录
		return new StringBuilder()
				.append(" SELECT * FROM ")
				.append(mTableName)
				.append(" AS [t0] ")
				.append(" WHERE 1=1 ")
				.append(mSqlWhere)
				.append(" And NOT (EXISTS(  SELECT NULL AS [EMPTY] ")
				.append("        FROM ( SELECT ")
				.append(mKey.replace(";", ","))
				.append(" FROM ")
				.append(mTableName)
				.append(" AS [t1]  ")
				.append("              Where 1=1 ")
				.append(mSqlWhere)
				.append(" order by ")
				.append(mOrderBy)
				.append(" LIMIT ")
				.append((pageIndex - 1) * pageSize).append(") AS [t2]")
				.append("        WHERE 1=1 ").append(mSqlWhere)
				.append(sb.toString()).append(" ))  order by ").append(mOrderBy)
				.append(" LIMIT ").append(pageSize).toString();
	}

	private void checkNull() {
		if (isEmpty(mTableName) || isEmpty(mKey) || isEmpty(mOrderBy)) {
			Lg.error("_________________tableName,key,sqlWhere cannot null!");
		}
	}

	private boolean isEmpty(String value) {
		// The literal text "null" counts as empty, as well as null and "".
		return value == null || value.length() == 0 || "null".equals(value);
	}
}
