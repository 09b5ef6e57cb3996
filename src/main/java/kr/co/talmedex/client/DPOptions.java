/*
 * Holds the settings that DPClient reads once, in its constructor: the choice of secure endpoint,
 * extra auth form fields, the result callback and socket.io reconnection tuning.
 */
package kr.co.talmedex.client;

import kr.co.talmedex.common.Callback;

public class DPOptions {
	
	/**
	 * secure options
	 */
	private boolean security = false;
	
	/**
	 * authparam options
	 */
	private String authparam = null;
	
	/**
	 * return 값을 받을 callpack 설정
	 */
	private Callback resultcallback =null;
	
	/**
	 * reconnection attempts
	 */
	private int reconnectionAttempts = 0;
	
	/**
	 * reconnectDelay
	 */
	private long reconnectionDelay = 0;
	
	/**
	 * reconnectDelayMax
	 */
	private long reconnectionDelayMax = 0;

	
	public boolean isSecurity() {
		return security;
	}

	/**
	 * true selects the https endpoint instead of http.
	 */
	public void setSecurity(boolean isSecurity) {
		this.security = isSecurity;
	}

	public String getAuthparam() {
		return authparam;
	}

	/**
	 * Appended as given after userid= in the auth POST body, so it must already be in form shape,
	 * for example k1=v1&k2=v2.
	 */
	public void setAuthparam(String authParam) {
		this.authparam = authParam;
	}

	public Callback getResultcallback() {
		return resultcallback;
	}

	public void setResultcallback(Callback resultcallback) {
		this.resultcallback = resultcallback;
	}

	/**
	 * Zero, the default, keeps the socket.io setting; DPClient copies only non-zero values, which
	 * holds for both delay fields too.
	 */
	public int getReconnectionAttempts() {
		return reconnectionAttempts;
	}

	public void setReconnectionAttempts(int reconnectionAttempts) {
		this.reconnectionAttempts = reconnectionAttempts;
	}

	public long getReconnectionDelay() {
		return reconnectionDelay;
	}

	public void setReconnectionDelay(long reconnectionDelay) {
		this.reconnectionDelay = reconnectionDelay;
	}

	public long getReconnectionDelayMax() {
		return reconnectionDelayMax;
	}

	public void setReconnectionDelayMax(long reconnectionDelayMax) {
		this.reconnectionDelayMax = reconnectionDelayMax;
	}
	
}
