/*
 * Keeps one row per user and goods that counts visits and their durations, and serves those
 * counters to the tip-rule checks and to a paged history list. insert is the entry hook: a first
 * visit creates the row, and a later one goes through inAgain to bump sumTimes and restart inTime.
 * onEndGoods is the exit hook: it turns the time since inTime into diffSecond and adds it to
 * sumSecond, so it depends on insert having run for the same goods. Lookups filter by the user
 * number from getUserNo, which is cached in Const and, once known, claims rows stored under an
 * empty myUID.
 */
package com.torvero.yst.dao.goods;

import android.content.Context;

import com.torvero.yst.api.Const;
import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.dao.goods.beans.GoodsInfo;
import com.torvero.yst.dao.sys.AppConnDao;
import com.torvero.yst.db.Yst_Pager;
import com.torvero.yst.utils.DateUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.xmpp.XmppLogin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插入商品
 */
public class GoodsInfoDao extends Yst_BaseDao {
	public static final String TABLE_NAME = "GoodsInfo";
	public final static String FIELDS = "myUID,pId, goodsTitle,goodsPrice,goodsImg, modifyDate, goodsId, firstTime, lastTime, inTime, outTime, diffSecond, sumSecond,sumTimes";
	AppConnDao dao_app;
	private static GoodsInfoDao  instance;

	public GoodsInfoDao(Context context) {
		super( context, TABLE_NAME, FIELDS);
		dao_app = AppConnDao.getInstance(context);
	}
	
	public static GoodsInfoDao getInstance(Context context) {
		if (instance == null) {
			synchronized (GoodsInfoDao.class) {
				if (instance == null) {
					instance = new GoodsInfoDao(context);
				}
			}
		}
		return instance;
	}

	@Override
	public void exec() throws Exception {
		
	}

	public void insert(String goodsId, String goodsTitle,String goodsPrice,String goodsImg) {
		if (exists(goodsId)) {
			//再次进来
			inAgain(goodsId);
		}else{
			String vFields = "myUID,pId, goodsId, goodsTitle,goodsPrice,goodsImg, modifyDate, firstTime, inTime,diffSecond,sumSecond,sumTimes ";
			// A first visit stores firstTime and inTime as the same epoch-millisecond value, sets
			// diffSecond and sumSecond to 1, and sets sumTimes to 0, so sumTimes counts returns
			// rather than visits.
			Object[] objs = new Object[] {getUserNo(), dao_app.getMaxId(), goodsId,goodsTitle, goodsPrice,goodsImg,  DateUtils.formatDateTime(new Date()), System.currentTimeMillis(), System.currentTimeMillis(), 1,1,0 };
			insertFieldValue(vFields, objs);
		}
	}
	
	//再次进来
	private void inAgain(String goodsId) {
		long curTime = System.currentTimeMillis();
		String nowTime = DateUtils.formatDateTime(new Date());
		// outTime is set to the entry time as well, so the row shows a zero-length stay until
		// onEndGoods runs; diffSecond and sumSecond keep their previous values.
		String sql = "Update GoodsInfo set sumTimes=sumTimes+1, inTime=?,outTime=?,lastTime=?, modifyDate=?" +
				"   Where myUID=? and goodsId=? ";
		Object[] objs = new Object[] { curTime, curTime, curTime, nowTime, getUserNo(), goodsId };
		try {
			execSQL(sql, objs );
		} catch (Exception e) {
			Lg.error(e);
		}
	}
	
	/**
	 * 退出商品
	 */
	public void onEndGoods(String goodsId) {
		long outTime = System.currentTimeMillis();
		long iTime = getInTime(goodsId);
		// Integer division drops the remainder, so an exit 2999 ms after inTime records 2 seconds;
		// with no row, getInTime gives 0 and the update below matches nothing.
		long diffSecond = (outTime - iTime) / 1000;
		String nowTime = DateUtils.formatDateTime(new Date());
		// A negative span, as when the clock moved back after entry, leaves the row untouched.
		if (diffSecond<0) return;
		
		String sql = "Update GoodsInfo set diffSecond=?, sumSecond=sumSecond+?, outTime=?,lastTime=?, modifyDate=?" +
				"   Where myUID=? and goodsId=? ";
		Object[] objs = new Object[] { diffSecond,diffSecond, outTime, outTime, nowTime, getUserNo(), goodsId };
		try {
			execSQL(sql, objs );
		} catch (Exception e) {
			Lg.error(e);
		}
	}
	
	public long getInTime(String goodsId) {
		String sql="Select inTime from GoodsInfo Where myUID='"+getUserNo()+"' and goodsId='"+escapeSql(goodsId)+"'";
		String s = getValue(sql);
		if (isEmpty(s)) 	return 0;
		// A stored value that is not a whole number makes Long.valueOf throw
		// NumberFormatException; the three getters below behave the same way.
		return Long.valueOf(s);
	}
	
	public long getDiffSecond(String goodsId) {
		String sql="Select diffSecond from GoodsInfo Where myUID='"+getUserNo()+"' and goodsId='"+escapeSql(goodsId)+"'";
		String s = getValue(sql);
		if (isEmpty(s)) 	return 0;
		return Long.valueOf(s);
	}
	/**
	 * 此商品的总时长
	 */
	public long getSumSecond(String goodsId) {
		String sql="Select sumSecond from GoodsInfo Where myUID='"+getUserNo()+"' and goodsId='"+escapeSql(goodsId)+"'";
		String s = getValue(sql);
		if (isEmpty(s)) 	return 0;
		return Long.valueOf(s);
	}
	
	/**
	 * 此商品的总次数
	 */
	public long getSumTimes(String goodsId) {
		String sql="Select sumTimes from GoodsInfo Where myUID='"+getUserNo()+"' and goodsId='"+escapeSql(goodsId)+"'";
		String s = getValue(sql);
		if (isEmpty(s)) 	return 0;
		return Long.valueOf(s);
	}
	
	@Override
	protected String getUserNo() {
		// The login id is read from XmppLogin only while the cache is empty, so updateUID runs
		// when a non-empty id is first found.
		if (isEmpty(Const.sta_userNo)) {
			String userName = XmppLogin.getInstance(context).getLoginId();
			Const.sta_userNo = userName;
			if (isEmpty(Const.sta_userNo)) {
				// The empty login id is still cached and returned, so later queries compare myUID
				// against it.
				error("登录用户还没始化好! ");
			}else{
				updateUID(Const.sta_userNo);
			}
		}
		return Const.sta_userNo;
	}
	
	private void updateUID(String uid) {
		// Rows written while no user was known carry an empty myUID; this hands all of them to the
		// newly known user.
		String sql = "Update GoodsInfo set myUID='"+escapeSql(uid)+"' Where myUID=''";
		try {
			execSQL(sql  );
		} catch (Exception e) {
			Lg.error(e);
		}
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		if (value == null) return null;
		return value.replace("'", "''");
	}


	public JSONArray getListData(int pageIndex,int pageSize) throws JSONException {
		JSONArray arr = new JSONArray();
		Yst_Pager pager = new Yst_Pager(TABLE_NAME, "_id", "", "_id desc",
				pageSize);
		String sql = pager.getSql(pageIndex);
		List<HashMap<String, String>> list = findList(sql);
		for (HashMap<String, String> map : list) {
			
			String goodsId = db.getFieldValue(map, "goodsId");
			String goodsTitle = db.getFieldValue(map, "goodsTitle");
			String goodsPrice = db.getFieldValue(map, "goodsPrice");
			String goodsImg = db.getFieldValue(map, "goodsImg");
			String lastTime = db.getFieldValue(map, "lastTime");
			String firstTime = db.getFieldValue(map, "firstTime");
			
			String viSum = db.getFieldValue(map, "sumSecond");
			String sumTimes = db.getFieldValue(map, "sumTimes");
			// inSum reports total visits as sumTimes plus one, because the first visit stores 0:
			// sumTimes 4 gives 5, and an unreadable value gives 1.
			String inSum = sumTimes;
			
			try {
				inSum=String.valueOf(Integer.valueOf(sumTimes)+1);
			} catch (Exception e) {
				inSum="1";
			}
			
			JSONObject json = new JSONObject();
			json.put("id", goodsId);
			json.put("title", goodsTitle);
			json.put("goodsPrice", goodsPrice);
			json.put("imgSrc", goodsImg);
			json.put("firstTime", firstTime);
			json.put("lastTime", lastTime);
			// viSum is the summed stay in seconds taken from sumSecond, passed through as text.
			json.put("viSum", viSum);
			json.put("inSum", inSum);
		
			arr.put(json);
		}
		return arr;
	}

	public GoodsInfo getData(String goodsId) {
		GoodsInfo bean=null;
		String sql = "Select * from GoodsInfo Where myUID='"+getUserNo()+"' and goodsId='"+escapeSql(goodsId)+"'";
		List<HashMap<String, String>> list = findList(sql);
		
		// The loop has no break, so if several rows match, the last one fills the bean; null means
		// the goods was never inserted for this user.
		for (HashMap<String, String> map : list) {
			
			String goodsTitle = db.getFieldValue(map, "goodsTitle");
			String goodsPrice = db.getFieldValue(map, "goodsPrice");
			String goodsImg = db.getFieldValue(map, "goodsImg");
			String firstTime = db.getFieldValue(map, "firstTime");
			String lastTime = db.getFieldValue(map, "lastTime");
			String inTime = db.getFieldValue(map, "inTime");
			String outTime = db.getFieldValue(map, "outTime");
			
			String diffSecond = db.getFieldValue(map, "diffSecond");
			String sumSecond = db.getFieldValue(map, "sumSecond");
			String sumTimes = db.getFieldValue(map, "sumTimes");
			
			bean=new GoodsInfo();
			
			bean.goodsId = goodsId;
			bean.goodsTitle = goodsTitle;
			bean.goodsPrice = goodsPrice;
			bean.goodsImg = goodsImg;
			bean.firstTime = strToLong(firstTime);
			bean.lastTime = strToLong(lastTime);
			bean.inTime = strToLong(inTime);
			bean.outTime = strToLong(outTime);
			bean.diffSecond = strToInt(diffSecond);
			bean.sumSecond = strToInt(sumSecond);
			bean.sumTimes = strToInt(sumTimes);
			
		}
		return bean;
	}
	
	/**
	 * Empty text quietly gives 0; text that fails to parse is reported through error and also
	 * gives 0.
	 */
	private long strToLong(String value) {
		if (isEmpty(value)) return 0;
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			error(e);
		}
		return 0;
	}

	public int getCount() {
		// Counts the rows of all users, and falls back to 1 when the query yields no value.
		String sql="Select count(1) from GoodsInfo";
		String s = getValue(sql);
		if (isEmpty(s)) return 1;
		return Integer.valueOf(s);
	}
	
	/**
	 * 表中是否包括此商品
	 */
	public boolean exists(String goodsId) {
		String sql="Select 1 from GoodsInfo Where myUID='"+getUserNo()+"' and goodsId='"+escapeSql(goodsId)+"'";
		String s = getValue(sql);
		if (isEmpty(s)) return false;
		return true;
	}
	
}
