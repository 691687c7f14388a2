/*
 * Holds one message with its date and time, kept as the strings given and returned unchanged by
 * its getters, with nothing parsed or checked.
 */
package com.lanbevel.es;

/**
 * One entry of getmessage.php's "data": the message with its date and time.
 */
public class MessageList {

	private String message;
	private String date;
	private String time;

	public MessageList(String message, String date, String time) {
		this.message = message;
		this.date = date;
		this.time = time;
	}

	public String getMessage() {
		return this.message;
	}

	public String getDate() {
		return this.date;
	}

	public String getTime() {
		return this.time;
	}
}
