/*
 * Both static hooks accept any object and do nothing.
 */
package com.cymetro.wankasportwristlet.util;

public class EmptyHooks {

    /**
     * 空实现的onStart钩子
     */
    public static void onStart(Object self) {
    }

    /**
     * 空实现的onStop钩子
     */
    public static void onStop(Object self) {
    }

}
