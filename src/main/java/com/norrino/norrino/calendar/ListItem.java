/*
 * Plain value holder pairing an image resource id with an event label and an event count, fixed at
 * construction and exposed through getters.
 */
package com.norrino.norrino.calendar;

class ListItem {

	int imageId;
	String event;
	int event_count;

	public ListItem(int imageId, String event, int event_count) {
		super();
		this.imageId = imageId;
		this.event = event;
		this.event_count = event_count;
	}

	public int getImage() {
		return imageId;
	}

	public String getEvent() {
		return event;
	}

	public int getEventCount() {
		return event_count;
	}


}
