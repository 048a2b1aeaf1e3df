/*
 * Immutable row model for a navigation list: an int type code, plus a feed item for feed rows,
 * with static factories fixing which fields each type carries.
 */
package flipboard.gui.navigation;

import flipboard.model.FeedItem;

public class NavAction {
	public static final int ACTION_FEED_ITEM = 0;
	public static final int ACTION_LOADING = 2;
	public static final int ACTION_ERROR = 3;
	public static final int ACTION_SEPARATOR = 4;

	public final int type;
	public final FeedItem item;
	public final String label;

	/**
	 * Private so instances come only from the factories; only ofFeedItem sets item, and every
	 * factory leaves label null.
	 */
	private NavAction(int type, FeedItem item, String label) {
		this.type = type;
		this.item = item;
		this.label = label;
	}

	public static NavAction ofFeedItem(FeedItem item) {
		return new NavAction(ACTION_FEED_ITEM, item, null);
	}

	public static NavAction ofSeparator() {
		return new NavAction(ACTION_SEPARATOR, null, null);
	}

	public static NavAction ofError() {
		return new NavAction(ACTION_ERROR, null, null);
	}

	public static NavAction ofLoading() {
		return new NavAction(ACTION_LOADING, null, null);
	}
}
