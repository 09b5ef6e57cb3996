/*
 * A joined or pending group, handed out by DPClient.openGroup. DPClient's event handlers fill its
 * user list and invoke its callbacks, while send and updateUser emit commands on the shared socket
 * tagged with this group's id.
 */
package kr.co.talmedex.client;

import com.github.nkzawa.socketio.client.Socket;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.talmedex.common.Callback;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GroupInfo {

	/**
	 * 이벤트 등록 함수	String : 이벤트명 Callback : 이벤트 받을 함수
	 */
	private HashMap<String, Callback> actions = new HashMap<String, Callback>();

	/**
	 * 그룹내 접속자 리스트 정보. 유저별 유저정보를 관리함
	 */
	private JSONObject userList = null;

	private String groupid = null;

	/**
	 * Called with no arguments once the join succeeds (3003).
	 */
	private Callback callback;

	private boolean custevent = false;

	private Callback onUserIn;

	private Callback onUserOut;

	private Callback onUserUpdated;
	
	/**
	 * Receives RC, message and group id when 3010 arrives.
	 */
	private Callback authCallback;

	private Socket socket;

	GroupInfo(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Registers the handler for an action name; 3004 and 5001 call it with MG and CI. A second
	 * registration for the same action replaces the first.
	 */
	public void onReceive(String action, Callback callback) {
		actions.put(action, callback);
	}

	/**
	 * Sends new info for this client as 1005, tagged with the group id.
	 */
	public void updateUser(JSONObject obj) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("GN", groupid);
			jobj.put("CI", obj);
			socket.emit("1005", jobj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Emits 1004 with GN, AN and MG, the same fields that 5001 and 3004 dispatch on.
	 */
	public void send(String action, String body) {
		try {
			Map<String, String> param = new LinkedHashMap<String, String>();
			param.put("GN", groupid);
			param.put("AN", action);
			param.put("MG", body);
			send("1004", param);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	private void send(String cmdno, Map<String, String> param) {
		try {
			JSONObject obj = new JSONObject(param);
			System.out.printf("\n >> emit[%4s] : %s\n", cmdno, obj.toString());
			socket.emit(cmdno, obj.toString());
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	// getter and setter
	public HashMap<String, Callback> getActions() {
		return actions;
	}

	public void setActions(HashMap<String, Callback> actions) {
		this.actions = actions;
	}

	/**
	 * Maps socket id to that user's info. It is empty right after each connection and null after
	 * joining for groups without custevent.
	 */
	public JSONObject getUserList() {
		return userList;
	}

	public void setUserList(JSONObject userList) {
		this.userList = userList;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public Callback getCallback() {
		return callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public boolean isCustevent() {
		return custevent;
	}

	public void setCustevent(boolean custevent) {
		this.custevent = custevent;
	}

	public Callback getOnUserIn() {
		return onUserIn;
	}

	public void setOnUserIn(Callback onUserIn) {
		this.onUserIn = onUserIn;
	}

	public Callback getOnUserOut() {
		return onUserOut;
	}

	public void setOnUserOut(Callback onUserOut) {
		this.onUserOut = onUserOut;
	}

	public Callback getOnUserUpdated() {
		return onUserUpdated;
	}

	public void setOnUserUpdated(Callback onUserUpdated) {
		this.onUserUpdated = onUserUpdated;
	}

	public Callback getAuthCallback() {
		return authCallback;
	}

	public void setAuthCallback(Callback authCallback) {
		this.authCallback = authCallback;
	}
	
	/**
	 * Converts ci from a JSON string, a Map or a JSONTokener into a JSONObject stored under key.
	 * Any other type is not stored, and text that does not parse is printed and skipped.
	 */
	public void updateUser(String key, Object ci){
		try{
			if (ci instanceof JSONTokener) {
				userList.put(key, new JSONObject((JSONTokener) ci));
			} else if( ci instanceof Map ) {
				userList.put(key, new JSONObject((Map)ci));
			} else if (ci instanceof String) {
				userList.put(key, new JSONObject((String)ci));
			}
		}catch(JSONException err){
			err.printStackTrace();
		}
		
	}
}
