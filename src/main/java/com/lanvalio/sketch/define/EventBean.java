package com.lanvalio.sketch.define;

/**
 * eventType 1 is an event of a view; any other eventType is an event of a component, whose
 * type then stands in targetType.
 */
public class EventBean {
	public static final int EVENT_TYPE_VIEW = 1;
	public static final int EVENT_TYPE_COMPONENT = 2;

	public int eventType;
	public int targetType;
	public String targetId;
	public String eventName;

	public EventBean(int eventType, int targetType, String targetId, String eventName) {
		this.eventType = eventType;
		this.targetType = targetType;
		this.targetId = targetId;
		this.eventName = eventName;
	}
}
