/*
 * A user's school in the profile. school_bean is transient, so Gson neither reads nor writes it.
 */
package com.cybetix.beans;

/**
 * 个人资料中，我的所在的学校
 */
public class SchoolBean2 extends IBaseBeans {
	public String name;
	public String status;
	public String univ_id;
	public String identity;
	public String user_id;

	public transient SchoolBean school_bean;
}
