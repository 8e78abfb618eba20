/*
 * Lazily built singleton that keeps one QuestManager per item id. getItem returns the cached
 * manager, or creates, caches and returns a new one, and it loads that one at once only when it is
 * not a remote quest.
 */
package com.bradedex.xz_cidao.module;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 任务缓存器。 按ID缓存已创建的任务对象。
 */
public class ItemCache {

	private Map<Integer, QuestManager> mItemMap = null;
	static private ItemCache mInstance = null;

	private ItemCache() {
		mItemMap = new HashMap<Integer, QuestManager>();
	}

	static public ItemCache getInstance() {
		if (mInstance == null) {
			mInstance = new ItemCache();
		}
		return mInstance;
	}

	private QuestManager createItem(int itemId) {
		// Negative ids show a toast and are not cached, so every later request for them retries
		// and toasts again.
		if (itemId < 0) {
			AppUtils.showLongToast("任务数据加载失败");
			return null;
		}
		QuestManager item = new QuestManager(itemId);
		if (!QuestManager.isRemoteQuest(itemId)) {
			item.loadQuest(itemId, 0);
		}
		if (mItemMap != null) {
			mItemMap.put(itemId, item);
		}
		return item;
	}

	public QuestManager getItem(int itemId) {
		if (mItemMap.keySet().contains(itemId)) {
			return mItemMap.get(itemId);
		} else {
			QuestManager item = createItem(itemId);
			return item;
		}
	}
}
