package kr.co.talmedex.common;

/**
 * Implemented by the caller; DPClient and GroupInfo call it with the arguments of each event.
 */
public interface Callback {

	void call(Object... args);
	
}
