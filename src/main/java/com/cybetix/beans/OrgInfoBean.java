/*
 * Organisation record with a name, authorities text and an authority_groups number.
 */
package com.cybetix.beans;

public class OrgInfoBean extends IBaseBeans {
	public String name;
	public String authorities;
	public long authority_groups;
}
