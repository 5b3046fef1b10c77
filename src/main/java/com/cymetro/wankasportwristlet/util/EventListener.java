/*
 * Callback receiving an integer event code and any number of arguments.
 */
package com.cymetro.wankasportwristlet.util;

public interface EventListener {
	void onEvent(int eventCode, Object... args);
}
