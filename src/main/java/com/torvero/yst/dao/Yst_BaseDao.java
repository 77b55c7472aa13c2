/*
 * Base for data-access objects that fetch data from a remote JSON service on a worker thread and
 * also read and write one local database table. loadData refuses overlapping calls through
 * mIsBusy, runs the subclass's exec on a new thread, and reports the outcome through a callback
 * posted back by a Handler. exec may call postData, which posts parameters, unwraps the JSON
 * envelope and passes its data, status and code strings to overridable analyse hooks; any hook
 * that throws marks the whole call as failed. The remaining helpers build SQL for the table given
 * to the constructor, cache device details in static fields, and send error logs with those
 * details attached.
 */
package com.torvero.yst.dao;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.torvero.yst.api.Const;
import com.torvero.yst.dao.sys.AppConnDao;
import com.torvero.yst.db.DBHelper;
import com.torvero.yst.db.DBManager;
import com.torvero.yst.db.Yst_DbUtil;
import com.torvero.yst.utils.ApkUtils;
import com.torvero.yst.utils.HttpJsonUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.LogPost;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.utils.ToastUtils;
import com.torvero.yst.utils.XmlUtils;
import com.torvero.yst.xmpp.XmppLogin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 基类接口
 */
public abstract class Yst_BaseDao {
	protected Context context;
	protected String mTableName;		//表名
    /**
     * Comma-separated column list; insert uses it both as the column list and to count the "?"
     * placeholders.
     */
    protected String mFields;			//属性字段
    public Yst_DbUtil db;
    /**
     * Volatile because loadData sets it on the caller's thread and the worker thread clears it.
     */
    public volatile boolean mIsBusy;

    public static final String base_url = "http://api.service.example/mobileapi.php";

	/**
	 * success is true with an empty string, or false with a message string (possibly empty) as
	 * obj.
	 */
	public interface IDaoCallback{
		public void exec(boolean success,Object obj);
	}

    public Yst_BaseDao(Context context, String vTableName, String vFields) {
        this.context = context;
        this.mTableName = vTableName;
        this.mFields = vFields;
        db = Yst_DbUtil.getInstance();
    }
    
    public void loadData(final IDaoCallback callback){
		debug("___loadData from remote>>>>>" + getClass().getSimpleName());
		// A second call while a request runs is answered at once with failure and an empty
		// message; the busy flag is set here, before the worker thread starts.
		if(mIsBusy){
			error("正在查询中,提交太过频繁!");
			if(callback != null){
				callback.exec(false,"");	//没有成功
			}
			return;
		}
    	// With no network the callback gets the message as its obj and the user also sees a toast.
    	if(!NetUtils.getInstance(context).isNetworkConnected()){
    		error("无网络连接!");
    		if(callback != null){
				callback.exec(false,"无网络连接!");	//没有成功
			}
    		ToastUtils.show(context, "无网络连接!");
			return;
		}
		// The no-argument Handler binds to the calling thread's Looper, so loadData must run on a
		// thread that has one, and the callback then runs on that thread.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(callback == null) return ;
				// what 0 means success; what 1 carries the user-facing failure message in obj.
				if(msg.what > 0){
					callback.exec(false,msg.obj);	//没有成功
				}else{
					callback.exec(true,"");
				}
			}
		};

		mIsBusy = true;
    	new Thread(){
    		public void run() {
	        	try{
	            	exec();
	            	
	            	handler.sendEmptyMessage(0);		//成功
				}catch(Exception e){
					error(e);
					// The exception text is mapped to a user message by substring, the first match
					// winning; e.g. text containing "timed out" becomes the timeout message, while
					// unmatched text stays as the raw exception string.
					String msg = "" + e;
					if(e == null){
						msg = "未知异常";
					}else if(msg.indexOf("timed out") >= 0){
						msg = "连接服务器超时!";
					}else if(msg.indexOf("Timeout") >= 0){
						msg = "连接服务器超时!";
					}else if(msg.indexOf("refused") >= 0){
						msg = "连接服务器异常!";
					}else if(msg.indexOf("No route") >= 0){
						msg = "网络异常!";
					}else if(msg.indexOf("network") >= 0){
						msg = "网络异常!";
					}else if(msg.indexOf("网络") >= 0){
						msg = "网络异常!";
					}
					// The mapped message becomes the log type (cut to 30 characters in saveLog)
					// and the raw exception text the body.
					saveLog(msg, "" + e);
					
					handler.sendMessage(handler.obtainMessage(1, msg));
				}finally{
					// The flag is cleared here on the worker thread, which can be before the
					// Handler delivers the message, so a new loadData may start before the
					// previous callback has run.
					mIsBusy = false;
				}
	        }
        }.start();
    }

    /**
     * 后台服务(非UI接口类)
     * @throws Exception
     */
    public abstract void exec() throws Exception;
    
    /**
     * A null URL makes the two-argument overload use base_url.
     */
    protected void postData(Map<String, String> maps) throws Exception{
    	postData(maps, null);
    }
    
	/**
	 * 发送集合参数
	 * @param maps
	 * @throws Exception
	 */
	protected void postData(Map<String, String> maps, String vurl) throws Exception {
		// This throws, so exec stops and loadData reports the failure.
		if(!NetUtils.getInstance(context).isNetworkConnected()){
    		error("无网络连接!");
    		ToastUtils.show(context, "无网络连接!");
			throw new Exception("无网络连接!");
		}
		String url = vurl;
		if(url == null || url.length() == 0){
			url = base_url;
		}
		String res="";
		
    	res = HttpJsonUtils.post(url, maps);
		Lg.error(url + maps.toString());
		debug("返回结果:"+res);
		if(isNotEmpty(res)){
			// The escaped angle brackets are restored before parsing, so the JSON and any markup
			// inside it are read as sent.
			res = res.replaceAll("&lt;", "<");
			res = res.replaceAll("&gt;", ">");
			
			JSONObject json = null;
			try{
				json = new JSONObject(res);
			}catch(Exception e){
				Lg.error("解析JSONObject失败:"+res);
				throw e;
			}
			String data = "";		//数据内容
			String status = "";		//状态
			String type = "";		//数据类型
			String code = "";		//返回码
			// With a "code" key the code doubles as the status and the type comes from
			// "data_type"; with only "data" the status and type come from "status" and "type";
			// otherwise the whole reply is the data. For example {"code":"1","data":[...]} gives
			// data "[...]", status and code "1", and type "null", because a missing key
			// concatenates to that text.
			if(json.has("code")){
				data = ""+json.opt("data");
				status = ""+json.opt("code");
				code = ""+json.opt("code");
				type = ""+json.opt("data_type");
			}else if(json.has("data")){
				data = ""+json.opt("data");
				status = ""+json.opt("status");
				if(json.has("type")){
					type = ""+json.opt("type");
				}
			}else{
				data = res;
			}
			debug("return data:"+data);
			// isEmpty treats the text "null" as empty, so a missing "data" key skips parsing.
			if(!isEmpty(data)){
				// This check uses the length only, so a type of "null" from a missing key still
				// goes to analyseTypeData, whose default passes the data to analyseData.
				if(null == type || type.length() == 0){
					try{
						analyseData(data);
					}catch(Exception e){
						Lg.error("解析错误>>>>>"+data);
						saveLog("data-解析错误", "" + data + ",  " + url + ", " + maps);
						throw e;
					}
				}else{
					try{
						//按返回类型分别解析data
						analyseTypeData(type, data);
					}catch(Exception e){
						Lg.error("解析错误>>>>>"+data);
						saveLog("data-解析错误", "" + data + ",  " + url + ", " + maps);
						throw e;
					}
				}
			}
			// Status is checked after the data is parsed, so a subclass may already have stored
			// results when a failing status then throws.
			if(!isEmpty(status)){
				try{
					analyseStatus(status);
				}catch(Exception e){
					Lg.error("解析错误>>>>>"+status);
					saveLog("status-错误", "" + status + ",  " + url + ", " + maps);
					throw e;
				}
			}
			
			// The default analyseCodeData does nothing, since the data was parsed above.
			if(!isEmpty(code)){
				try{
					analyseCodeData(code, type, data);
				}catch(Exception e){
					Lg.error("解析错误>>>>>"+status);
					saveLog("code-错误", "" + status + ",  " + url + ", " + maps);
					throw e;
				}
			}
		}else{
			// An empty reply is logged and thrown, so the caller sees the failure.
			error("");
			saveLog("返回exception结果: ", "" + res + ",  " + url + ", " + maps);
			throw new Exception("返回结果为空!");
		}
	}
	
	/**
	 * 数据分析：重写analyseData
	 * @param data
	 * @throws Exception
	 */
	protected void analyseData(String data) throws Exception{
		// Subclasses override this to parse the payload; the default only logs it.
		error("____analyseData/请重写数据分析-data:"+data);
	}	
	
	/**
	 * 数据分析：重写analyseTypeData
	 * @param type
	 * @param data
	 * @throws Exception
	 */
	protected void analyseTypeData(String type, String data) throws Exception{
		// Default ignores the type and parses the data the same way for every type.
		analyseData(data);
	}
	
	/**
	 * 数据分析：重写analyseCodeData
	 * @param type
	 * @param data
	 * @throws Exception
	 */
	protected void analyseCodeData(String code, String type, String data) throws Exception{
		// The data was already parsed by analyseData or analyseTypeData in postData.
	}

	/**
	 * 状态服务错误分析
	 * @param status
	 * @throws Exception
	 */
	protected void analyseStatus(String status) throws Exception{
		// A status that neither starts with "{" nor ends with "}" is a plain value: only "0"
		// fails, so "1" passes, and a "code" envelope of "0" therefore throws here with "0" as its
		// message.
		if(status != null && !status.startsWith("{") && !status.endsWith("}")){
			Lg.error(status);
			if("0".equals(status)){
				throw new Exception(status);
			}
			return;
		}
		// For a JSON status the call fails only when succeed is "0" and error_code is not "20404",
		// and error_desc becomes the exception message.
		JSONObject json_status = new JSONObject(status);
		String succeed = "" + json_status.opt("succeed");
		String error_code = "" + json_status.opt("error_code");
		String error_desc = "" + json_status.opt("error_desc");
		debug("return succeed:"+succeed + "," + error_code + "," + error_desc);
		if("0".equals(succeed)){
			if(!"20404".equals(error_code)){
				throw new Exception(error_desc);
			}
		}
	}
	
	/**************服务端公共函数********************/
	protected void checkLogin() throws Exception{
        // Throwing here stops exec, so loadData reports failure when there is no login id.
        String userName = XmppLogin.getInstance(context).getLoginId();
        if(isEmpty(userName)){
        	throw new Exception("没注册成功!");
        }
	}
	/*获取是否注册，不抛错，提示*/
	protected boolean hasReg(){
        String userName = XmppLogin.getInstance(context).getLoginId();
        if(isEmpty(userName)){
        	return false;
        }else{
        	return true;
        }
	}

	
	/**************本地函数********************/

    // 以下是一些操作本地数据库的公共函数
    protected void execSQL(String sql) throws Exception {
        db.execSQL(sql);
    }

    protected void execSQL(String sql, Object[] objs) throws Exception {
        db.execSQL(sql, objs);
    }

    /**
     * Synchronized per instance; the database manager is set up before each read, and a null
     * result becomes "".
     */
    public synchronized String getValue(String vSql) {
    	DBManager.initializeInstance(DBHelper.getHelper(context));
    	Object value = db.getValue(vSql);
        if (value != null)
        	return value.toString();
        else
            return "";
    }
    
    /**
     * 删除本实体表记录
     */
    public void delete(){
    	if(mTableName == null){
    		return;
		}
    	// Removes every row of the table.
    	String sql = "Delete from "+mTableName;
    	try {
			execSQL(sql);
		} catch (Exception e) {
        	error(e);
		}
    }

    /**
     * 按条件删除本表
     * @param vWhere
     */
    public void deleteSqlWhere(String vWhere){
    	if(mTableName == null){
    		return;
		}
    	if(isEmpty(vWhere)){
    		delete();
    	}else{
    		String con = vWhere;
    		// A clause not already starting with "and" gets one, so "id=5" yields "Delete from T
    		// Where 1=1  and id=5"; the text is put into the SQL as is.
    		if(!vWhere.toLowerCase().trim().startsWith("and")){
    			con = " and "+vWhere;
    		}
    		String sql = "Delete from " + mTableName + " Where 1=1 "+ con;
    		try {
    			execSQL(sql);
    		} catch (Exception e) {
    			error(e);
    		}
    	}
    }
	
	public boolean insert(Object[] objs){
		if(mTableName == null){
    		return false;
		}
		// For mFields "a,b,c" this builds "Insert Into T(a,b,c) values(?,?,?)", so objs needs one
		// value per field in that order.
		String sql = "Insert Into "+mTableName+"("+mFields+") values(" + getFieldParam(mFields) + ")";
		return insert(sql, objs);
	}
	
	public boolean insert(String sql, Object[] objs) {
        // Failures are logged with the SQL and values and turned into false rather than thrown.
        try {
            db.execSQL(sql, objs);
            return true;
        } catch (Exception e) {
            error("____error:" + sql);
            printLn(objs);
            error(e);
            return false;
        }
    }
    
    private void printLn(Object[] objs){
    	for(Object item:objs){
    		debug(item + ", ");
    	}
    }
	
	public boolean insertFieldValue(String vFields, Object[] objects){
		// Same as insert but with a caller-given column list and no check that mTableName is set.
		String sql = "Insert Into "+mTableName+"(" + vFields + ") values(" +  getFieldParam(vFields) + ")";
		try {
			db.execSQL(sql, objects);
			return true;
		} catch (Exception e) {
			error("____error:" + sql);
	        error(e);
			return false;
		}
	}
	
	/**
	 * 是否存在
	 * @param strWhere
	 * @param params
	 * @return
	 */
	protected boolean existsWhere(String strWhere, String[] params){
		String sql = "Select * from " + mTableName + " where 1=1";
		// The clause is joined with "and" unless it already starts with it; the row exists when
		// db.getValue returns a value whose text is not empty.
		if(strWhere.trim().toLowerCase().startsWith("and")){
			sql += " "+strWhere;
		}else{
			sql += " and "+strWhere;
		}
		Object value = db.getValue(sql, params);
		
		if(value == null) return false;
		
		if(value.toString().length() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * 查询所有
	 * @return
	 */
	public ArrayList<HashMap<String, String>> findList(){
		String sql = "Select * from "+mTableName;
		return db.findBySql(sql);
	}
	
	public ArrayList<HashMap<String, String>> findList(String vSql){
		return db.findBySql(vSql);
	}
	
	/**
	 * 按条件查询
	 * @param sqlWhere
	 * @return
	 */
	public ArrayList<HashMap<String, String>> findListSqlWhere(String sqlWhere){
		if(isEmpty(sqlWhere)){
			return findList();
		}else{
			// A clause starting with "and" is given a leading "1=1" so the Where stays valid.
			if(sqlWhere.trim().toLowerCase().startsWith("and")){
				sqlWhere = " 1=1 " + sqlWhere;
			}
			String sql = "Select * from "+mTableName+" Where " + sqlWhere;
			return db.findBySql(sql);
		}
	}
	
	protected String getJsonValue(JSONObject json, String key){
		// Falls back to the upper-case key, so for "name" a JSON with only "NAME" still yields its
		// value; the text "null" is returned as "".
		String res = json.optString(key);
		if(isEmpty(res)){
			if(json.has(key.toUpperCase())){
				res = json.optString(key.toUpperCase());
			}else if(json.toString().toUpperCase().indexOf(key.toUpperCase()) > -1){
				// The key text appearing elsewhere in the JSON in another case is logged as a
				// mismatch, and "" is returned.
				error(json.toString() + " >>>getJsonValue/设计错误,没找到:"+key);
			}
			if("null".equals(res)){
				res = "";
			}
			return res;
		}else{
			if("null".equals(res)){
				res = "";
			}
			return res;
		}
	}
	/*******************/
	/*保存获取系统值*/
	protected String getParamFromDB(String key, String default_value) {
		String ret=null;
        String sql = "Select value From sysParam Where key=?";
        try {
            // A missing key stores the default so later reads find it; on an exception the default
            // is returned without being stored.
            Object value = db.getValue(sql, new String[]{ key });
            if (value != null) {
            	ret = value.toString();
            } else {
    			saveParamToDB(key, default_value);
    			ret=default_value;
            }
            return ret;
        } catch (Exception ex) {
            error("错误:" + ex.getMessage());
            return default_value;
        }        
	}
    protected void saveParamToDB(String key, String value) {
        // Upsert in two steps: a lookup decides between insert and update, and both statements
        // take value then key.
        String sql = "Select 1 From sysParam Where key=?";
        try {
            boolean exists = db.getValue(sql, new String[]{ key }) != null;
            if (!exists)
                sql = "Insert Into sysParam(value,key) values(?,?)";
            else
                sql = "Update sysParam set value=? Where key=?";
            Object[] objs = { value, key };
            db.execSQL(sql, objs);
            debug( " value=" + value + ",key=" + key);
        } catch (Exception e) {
            error("错误:" + e.getMessage());
        }
    }

	/**
	 * Returns the first entry whose key matches ignoring case; a missing name is logged and gives
	 * "", and a null value gives the text "null".
	 */
	protected String optString(Map<String, String> params, String name) {
		if(name == null) return "";
		if(params == null || params.size() == 0) return "";
		String value = "";
		boolean flag = false;
		for (Map.Entry<String, String> entry: params.entrySet()){
			if(entry.getKey() == null) continue;
			String key = entry.getKey().toString();
			if(name.equalsIgnoreCase(key)){
				flag = true;
				value = ""+entry.getValue();
				Lg.debug("    " + key + "="+ value);
				break;
			}
		}
		if(!flag){
			error("__no find key="+name);
		}
		return value;
	}

	// 光标,取字段
	public String getString(Cursor c, int col) {
		return db.getString(c, col);
	}

	public String getString(Cursor c, String colName) {
		return db.getString(c, colName);
	}
	
	protected String getFieldParam(String vFields) {
		if(isEmpty(vFields)){
			error("mFields is null");
			return "";
		}

		// One "?" per comma-separated name, e.g. "a,b" gives "?,?"; split drops trailing empty
		// parts, so "a,b," also gives two.
		String[] fields = vFields.split(",");
		StringBuilder sb = new StringBuilder();
		for(String key:fields){
			sb.append(",?");
		}
		return sb.substring(1);
	}
	/**
	 * 判断存在的自定义语句
	 * @param sqlwhere
	 * @return
	 */
	public boolean existsWhere(String sqlwhere) {
		if(sqlwhere == null) return false;
		// The "limit 1" query goes through getValue, which maps no row to "", so that case returns
		// false.
		if(!sqlwhere.toLowerCase().trim().startsWith("and")){
			sqlwhere = " and "+sqlwhere;
		}
		String sql="Select 1 from "+mTableName+" where 1=1 "+sqlwhere+" limit 1";
		return isNotEmpty(getValue(sql));
	}
	//用户号
	protected String getUserNo() { 
    	// The user number is cached in the static Const.sta_userNo: first the login id, then the
    	// stored "openfireId" parameter, which getParamFromDB stores as "" when absent.
    	if(isEmpty(Const.sta_userNo)){
	        String userName = XmppLogin.getInstance(context).getLoginId();
	        Const.sta_userNo = userName;
	        if(isEmpty(Const.sta_userNo)){
		        Const.sta_userNo = getParamFromDB("openfireId", "");
	        }
	        if(isEmpty(Const.sta_userNo)){
	        	error("登录帐号还没始化好，检查是否注册失败了! ");
	        }
		}
        return Const.sta_userNo;
	}
	//MD5码	
	protected String getMyMD5UID() {
		return Chat_BindDao.getMyMD5UID(context);
	}

	/*获取应用程序名*/
	public String getAppName() {
		return ApkUtils.getPackageName(context);
	}
	public String getAppTitile() {
		return getAppName();
	}
	

   /**
    * Static caches shared by every DAO instance, filled lazily from XmlUtils on first use.
    */
   protected static  String mBrand; //厂家
   protected static  String mModel;  //手机版本
   protected static String mPhoWidth; //手机宽度  
   protected static String mPhoHeight; //手机高度
    public static final String CONST_Brand="brand";
    public static final String CONST_Model="model";
    public static final String CONST_PhoWidth="phoWidth";
    public static final String CONST_PhoHeight="phoHeight";
    /**
     * 提取手机厂家
     */
    public String getBrand(){
    	if(mBrand == null || "".equals(mBrand)){
    		// mBrand is null or empty here, so that is the default passed when nothing is stored.
    		mBrand = XmlUtils.getFromXml(context, CONST_Brand, mBrand);
    	}
    	return mBrand;
    }
    /**
     * 提取手机版本
     */
    public String getPhoneModel(){
    	if(mModel== null || "".equals(mModel)){
    		mModel = XmlUtils.getFromXml(context, CONST_Model, mModel);
    	}
    	return mModel;
    }
    /**
     * 提取手机屏幕尺寸(宽,高)
     */
    public String getPhoneSize(){
    	// Both values reload when either is missing, empty or "0"; the result is "width,height",
    	// e.g. "0,0" when nothing is stored.
    	if(mPhoWidth == null || "".equals(mPhoWidth)|| "0".equals(mPhoWidth)||
    			mPhoHeight == null || "".equals(mPhoHeight)|| "0".equals(mPhoHeight)){
    		mPhoWidth = XmlUtils.getFromXml(context, CONST_PhoWidth, "0");
    		mPhoHeight = XmlUtils.getFromXml(context, CONST_PhoHeight, "0");
    	}
    	return mPhoWidth +","+ mPhoHeight;
    }
    	

    public void saveLog(String type, String msg){
    	String othInfo= "Version:"+ ApkUtils.getAppVersionCode(context) +","+ApkUtils.getAppVersionName(context)
    			+", PhoInfo:"+ getBrand() +","+getPhoneModel()+","+ getPhoneSize();
    	AppConnDao adao=new AppConnDao(context);
    	String vtype;
    	// The type is cut to its first 30 characters, and a null type becomes the text "null".
    	if(type != null && type.length()>30){
    		vtype = type.substring(0, 30);
    	}else{
    		vtype = ""+type;
    	}
        // The message carries the app version, device details and the last location stored by
        // AppConnDao.
        LogPost.postMsg(context, vtype, msg +", "+othInfo+ ", local:"+adao.getLastLocation());
    }


    /**
     * URL编码
     */
    protected String encode(String value) {
    	// Empty input, including the text "null", encodes to "".
    	if(isEmpty(value)) return "";
    	try {
			return URLEncoder.encode(value,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			error(e);
			return "";
		}
    }

	/*安全转换*/
	protected int strToInt(String str) {
		// Empty or non-numeric text such as "12a" gives 0 instead of throwing.
		if(isEmpty(str)) return 0;
		try{
			return Integer.valueOf(str);
		}catch(Exception e){
			Lg.error(e);
			return 0;
		}
	}

    protected boolean isNotEmpty(String v) {
        return !isEmpty(v);
    }    

    protected boolean isEmpty(String v) {
        // Whitespace-only text and the literal "null" both count as empty, matching how JSON opt
        // values concatenate.
        return v == null || v.trim().length() == 0 || "null".equals(v);
    }
    
    protected String getMsg(int id){
    	return context.getResources().getString(id);
    }    

    protected void debug(String msg) {
        Lg.debug(getClass().getSimpleName() + ">>>" + msg);
    }

    protected void info(String msg) {
        Lg.info(getClass().getSimpleName() + ">>>" + msg);
    }
    
    protected void error(String msg){
    	Lg.error(getClass().getSimpleName() + "____" + msg);
    }

    public void error(Exception e) {
    	Lg.error(getClass().getSimpleName() + "____" + e);
    	Lg.error(e);
    }
}
