/*
 * Base for serializable server records: an id, a validity hook that accepts everything by default,
 * id-based equality, and a hook for extra map data.
 */
package com.cybetix.beans;

import java.io.Serializable;

import org.json.JSONObject;

public class IBaseBeans implements Serializable {
    public String id;

    public boolean valid() {
        return true;
    }

    /**
     * Two beans are equal when their ids match; a bean with a null id equals nothing, not even
     * itself.
     */
    public boolean equals(Object obj) {
        if (id == null) {
            return false;
        }
        if (!(obj instanceof IBaseBeans)) {
            return false;
        }
        IBaseBeans other = (IBaseBeans) obj;
        return id.equals(other.id);
    }

    /**
     * 后台返回的json中，extra数据用map代表，比如user_map
     */
    public void getExtraData(JSONObject jo) throws Exception {
    }
}
