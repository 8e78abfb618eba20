/*
 * Notified with the shared ExpandTabSettings whenever tab state changes.
 */
package com.bradedex.xz_cidao.module.expandtabview;

public interface ExpandStateListener {
    public void onStateChanged(ExpandTabSettings expandTabSettings);
}
