/*
 * System message holding its text content and a time value.
 */
package com.cybetix.beans;

/**
 * 系统消息
 * 
 */
public class SysMessageBean extends IBaseBeans {
	public String content;
	public long time;
}
