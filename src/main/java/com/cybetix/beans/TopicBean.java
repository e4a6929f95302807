/*
 * Topic with its university and description; sub_topics starts empty and collects child topics.
 */
package com.cybetix.beans;

import java.util.LinkedList;
import java.util.List;

public class TopicBean extends BaseTopicBean {
	public String univ_id;
	public String description;
	public List<TopicBean> sub_topics = new LinkedList<TopicBean>();
}
