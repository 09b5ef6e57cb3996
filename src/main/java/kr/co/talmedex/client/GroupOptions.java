/*
 * Join options for a group; getJSONData turns custevent, sendevent and custinfo into the OT object
 * sent with 1003.
 */
package kr.co.talmedex.client;

import kr.co.talmedex.common.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupOptions {
	
	/**
	 * 유저 이벤트(접속/종료/정보변경) 수신 여부
	 */
	private boolean custevent = false;
	/**
	 * public 발송 가능 유무를 결정함 
	 */
	private boolean sendevent = false;
	
	/**
	 * JSON 기술로 나옴..String or JSONObject or Map[key:value, key: {...} ] 형태도 가능 
	 */
	private Object custinfo = null; 
	
	/**
	 * 인증 param 넘깁니다. 예 : key1=value1&key2=value2 형태로 
	 */
	private String authparam = null;
	
	/**
	 * 인증 결과를 받을 callback
	 */
	private Callback authcallback;
	
	/**
	 * A null custinfo leaves that key out, because JSONObject.put removes a key given null; null
	 * is returned only on a JSONException.
	 */
	public JSONObject getJSONData(){
		JSONObject obj = new JSONObject();
		
		try{
			obj.put("custevent", this.isCustevent());
			obj.put("sendevent", this.isSendevent());
			obj.put("custinfo", this.getCustinfo());
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		
		return obj;
		
	}
	
	
	public boolean isCustevent() {
		return custevent;
	}

	/**
	 * Decides whether the group keeps a user list and receives onUserIn, onUserOut and
	 * onUserUpdated calls.
	 */
	public void setCustevent(boolean custevent) {
		this.custevent = custevent;
	}

	public Object getCustinfo() {
		return custinfo;
	}

	public void setCustinfo(Object custinfo) {
		this.custinfo = custinfo;
	}

	public String getAuthparam() {
		return authparam;
	}

	public void setAuthparam(String authparam) {
		this.authparam = authparam;
	}


	public Callback getAuthcallback() {
		return authcallback;
	}


	public void setAuthcallback(Callback authcallback) {
		this.authcallback = authcallback;
	}


	public boolean isSendevent() {
		return sendevent;
	}


	/**
	 * Only passed to the server inside OT; the client itself never checks it.
	 */
	public void setSendevent(boolean sendevent) {
		this.sendevent = sendevent;
	}
	
	
}
