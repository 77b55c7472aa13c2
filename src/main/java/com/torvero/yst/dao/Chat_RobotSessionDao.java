/*
 * Builds robot-session requests on the caller's thread and sends them from one shared daemon
 * worker. The common fields act, com_id, user_id and session_id are added on that worker just
 * before postData. All instances share the queue, so requests from different sessions are also
 * sent one after another. The base table name and field list are null and exec is empty, so this
 * DAO only posts.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.utils.XmlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * <br/>
 * 机器人会话记录<br/>
 * 
 * <br/>
 * Keeps one robot conversation on the robot server: its start, each line, and its end with the
 * user's rating. Every request goes to ROBOT_SESSION with act, com_id (XML robot_comId), user_id
 * (guestId) and session_id.<br/>
 * act=start<br/>
 * act=msg: msg, from, to, state (0 message, 1 ended by switching to an agent, 2 ended by closing)<br/>
 * act=end: evaluate (1 solved, 0 not solved, 2 no rating)<br/>
 */
public class Chat_RobotSessionDao extends Yst_BaseDao {

	/**
	 * Every act goes to this one endpoint, and the act field selects the operation.
	 */
	public static final String ROBOT_SESSION = "http://robot.service.example/?m=session&c=robot";

	/**
	 * The lines of a session come in quick succession (question, answer, end), and loadData
	 * refuses a call while the previous one runs. So the requests go through one worker instead,
	 * which also keeps them in call order.
	 */
	private static final ExecutorService mQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Chat_RobotSessionDao");
			// The worker is a daemon thread, so a pending request does not keep the JVM running.
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * The session id is fixed at construction, and every request from this instance carries it.
	 */
	private String mSessionId;

	/**
	 * Built from an activity field initialiser, so nothing is read here.
	 */
	public Chat_RobotSessionDao(Context context, String sessionId) {
		// No table or fields are given, because this DAO posts and stores nothing locally.
		super(context, null, null);
		mSessionId = sessionId;
	}

	public void robotStart() {
		// A start request carries only the common fields.
		post("start", new HashMap<String, String>());
	}

	public void robotSaveMsg(String msg, String from, String to, String state) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("msg", msg);
		maps.put("from", from);
		maps.put("to", to);
		// Example: a user line that ends the chat by switching to an agent is sent with state "1".
		maps.put("state", state);
		post("msg", maps);
	}

	public void robotEnd(String evaluate) {
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("evaluate", evaluate);
		post("end", maps);
	}

	private void post(final String act, final Map<String, String> maps) {
		debug("robot session " + act + ":" + mSessionId);
		mQueue.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The common fields are filled on the worker, so com_id and user_id are read
					// at send time, not at call time. They also overwrite any keys of the same
					// name the caller supplied.
					maps.put("act", act);
					maps.put("com_id", XmlUtils.getFromXml(context, "robot_comId", ""));
					maps.put("user_id", getUserNo());
					maps.put("session_id", mSessionId);
					postData(maps, ROBOT_SESSION);
				} catch (Exception e) {
					// A failed request is only logged. It is not retried, and later requests still
					// run.
					error(e);
				}
			}
		});
	}

	@Override
	public void exec() throws Exception {
	}
}
