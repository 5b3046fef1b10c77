/*
 * Carries a remote method name and its string reply from a request task to its handler.
 */
package com.cymetro.common.base;

import java.io.Serializable;

public class CallResult implements Serializable{
	String method;
	String result;
	public CallResult() {
	}
	public CallResult(String method, String result) {
		super();
		this.method = method;
		this.result = result;
	}
	
	
}
