/*
 * Serializable topic record that adds a name, a parent id pid and a seq number to the inherited
 * id.
 */
package com.cybetix.beans;

public class BaseTopicBean extends IBaseBeans {

    public String name;
    public String pid;
    public long seq;
}
