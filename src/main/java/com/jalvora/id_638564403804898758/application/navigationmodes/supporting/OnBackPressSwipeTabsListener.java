package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

/**
 * Interface for delegating a back press to the active fragment
 */
public interface OnBackPressSwipeTabsListener {
	/**
	 * Returns true when the back press was consumed.
	 */
	public boolean onBackPressed ();
}
