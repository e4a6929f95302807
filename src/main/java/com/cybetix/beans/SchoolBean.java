/*
 * University record from search results; SchoolManager indexes these by their inherited id.
 */
package com.cybetix.beans;

/**
 * 搜索到的 学校数据
 */

public class SchoolBean extends IBaseBeans {
	public String name;
    public String status;
    public String profile_url;
    public String announcement;
    public String province_id;
    public long member_cnt;
}
