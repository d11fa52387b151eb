/*
 * Names the broadcast action string used for currency changes.
 */
package com.alrara.system;

public class Broadcast {
	public static final String CURRENCY_CHANGED_BROADCAST_ACTION = "CURRENCY_CHANGED_BROADCAST_ACTION";

}
