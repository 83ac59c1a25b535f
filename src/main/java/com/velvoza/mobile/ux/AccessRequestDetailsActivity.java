package com.velvoza.mobile.ux;

/**
 * Door details screen that shows an access request.
 */
public class AccessRequestDetailsActivity extends DoorDetailsActivity {
	/**
	 * Supplies the access-event fragment as this screen's details fragment.
	 */
	public AccessRequestDetailsActivity() {
		detailsFragment = new AccessEventFragment();	
	}
}
