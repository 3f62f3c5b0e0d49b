/*
 * Pairs an int event type with an optional payload of type E, both fixed at construction;
 * GcFileQueue queues its file commands as these.
 */
package com.lanveria.service;

public class FileEventData<E> {
	
	private int m_eventType = 0;
	private E m_data		= null;
	
	public FileEventData(int eventType, E data){
		this.m_eventType= eventType;
		this.m_data		= data;
	}
	
	/**
	 * @return the eventType
	 */
	public int getEventType() {
		return m_eventType;
	}
	
	/**
	 * @return the data
	 */
	public E getData() {
		return m_data;
	}

}
