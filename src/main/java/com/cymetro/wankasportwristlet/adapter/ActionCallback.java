/*
 * Callback interface that passes any number of arbitrary objects to a listener.
 */
package com.cymetro.wankasportwristlet.adapter;

public interface ActionCallback {
    public void onAction(Object... objects);
}
