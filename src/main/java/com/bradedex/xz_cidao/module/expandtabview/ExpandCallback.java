/*
 * Callback pair for an expandable tab opening and closing.
 */
package com.bradedex.xz_cidao.module.expandtabview;

public interface ExpandCallback {
	public void onExpand();
	public void onCollapse();
}
