/*
 * Holds the sender identifier passed to GCM registration in MainActivity.
 */
package com.lanbevel.es;

public class Config {
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
}
