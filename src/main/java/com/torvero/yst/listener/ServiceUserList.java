/*
 * Callback pair that reports success, or failure with an integer code and data text.
 */
package com.torvero.yst.listener;

public interface ServiceUserList {
	void onSucess();
	void onFailed(int code,String data);
}
