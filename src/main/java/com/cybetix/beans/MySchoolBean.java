/*
 * School identity extended with its SchoolBean and a topic list that starts empty.
 */
package com.cybetix.beans;

import java.util.LinkedList;
import java.util.List;

public class MySchoolBean extends SchoolIdentiBean {
    public SchoolBean school_bean;
    public final List<TopicBean> topics = new LinkedList<>();
}
