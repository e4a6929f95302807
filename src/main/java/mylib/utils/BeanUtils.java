/*
 * Copies values into an object's public fields by reflection, from either a JSONObject's keys or
 * the columns of a Cursor's current row, matching each name to a field name. Transient fields are
 * skipped on both paths. The Cursor path takes a ParseBeanClassInfo built once per class, so its
 * name-to-field map replaces per-call lookups. On the Cursor path, fields whose type doesn't fit
 * the column are logged and left unchanged. List fields receive LinkedLists of strings.
 */
package mylib.utils;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mylib.app.MyLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeanUtils {
    /**
     * Getter failures propagate as exceptions, for example a non-numeric value for an int field,
     * and so do failures from Field.set.
     */
    public static void parse2Bean(JSONObject json, Object obj) throws Exception {
        Iterator<String> iter = json.keys();
        final Class<?> clz = obj.getClass();
        while (iter.hasNext()) {
            final String name = iter.next();
            final Field f;
            try {
                f = clz.getField(name);
                if (f == null) {
                    MyLog.LOGD(TAG + " 无对应字段" + name);
                    continue;
                }
                final int modifiers = f.getModifiers();
                if ((modifiers & Modifier.TRANSIENT) != 0) {
                    MyLog.LOGD(TAG + " 忽略字段" + name);
                    continue;
                }
            } catch (Exception e) {
                // A key with no public field, including inherited ones, arrives here as
                // NoSuchFieldException from getField and is skipped.
                MyLog.LOGD(TAG + " 无对应字段" + name);
                continue;
            }
            Class<?> c_type = f.getType();

            if (c_type == float.class || c_type == Float.class || c_type == double.class
                    || c_type == Double.class) {
                // Values are narrowed to float first, so a Double field keeps only float precision
                // (0.1 is stored as 0.10000000149011612). A primitive double field gets a boxed
                // Float, which Field.set widens.
                final float v = (float) json.getDouble(name);
                f.set(obj, c_type == Double.class ? Double.valueOf(v) : (Object) v);
            } else if (c_type == int.class || c_type == Integer.class) {
                f.set(obj, json.getInt(name));
            } else if (c_type == long.class || c_type == Long.class) {
                f.set(obj, json.getLong(name));
            } else if (c_type == boolean.class || c_type == Boolean.class) {
                try {
                    f.set(obj, json.getBoolean(name));
                } catch (Exception e) {
                    // Numeric booleans are accepted, so 1 becomes true and 0 false.
                    f.set(obj, json.getInt(name) != 0);
                }
            } else if (c_type == String.class) {
                f.set(obj, json.getString(name));
            } else if (List.class.isAssignableFrom(c_type)) {
                // When the value isn't an array, the field is set to null. Otherwise every element
                // is read with getString, whatever the list's declared element type.
                JSONArray jarr = json.optJSONArray(name);
                if (jarr == null) {
                    f.set(obj, null);
                } else {
                    List<String> ret = new LinkedList<String>();
                    for (int i = 0; i < jarr.length(); i++) {
                        String s = jarr.getString(i);
                        ret.add(s);
                    }
                    f.set(obj, ret);
                }
            } else {
                MyLog.LOGW(TAG + " JSON " + name + "类型不正确." + c_type.getName());
            }
        }
    }

    /**
     * Holds a class's non-transient public fields by name; build one per class with create and
     * reuse it across rows.
     */
    public static class ParseBeanClassInfo {
        public final Class<?> clz;
        public final Map<String, Field> field_map = new HashMap<String, Field>();

        private ParseBeanClassInfo(Class<?> c) {
            this.clz = c;
            this.field_map.clear();
            for (Field f : this.clz.getFields()) {
                if ((f.getModifiers() & Modifier.TRANSIENT) == 0) {
                    this.field_map.put(f.getName(), f);
                }
            }
        }

        public static ParseBeanClassInfo create(Class<?> c) {
            return new ParseBeanClassInfo(c);
        }
    }

    /**
     * Reads only the cursor's current row and never moves the cursor, so position it first. obj
     * must be an instance of pbi.clz, or Field.set throws.
     */
    public static void parse2Bean(final Cursor c, final Object obj,
            final ParseBeanClassInfo pbi) throws Exception {
        final int cnt = c.getColumnCount();
        final Class<?> clz = pbi.clz;
        for (int i = 0; i < cnt; i++) {
            final String name = c.getColumnName(i);
            final Field f = pbi.field_map.get(name);
            if (f == null) {
                MyLog.LOGW(TAG + " 无对应字段" + name);
                continue;
            }
            final Class<?> c_type = f.getType();
            final int type = c.getType(i);
            // FIELD_TYPE_BLOB     4
            // FIELD_TYPE_FLOAT    2
            // FIELD_TYPE_INTEGER  1
            // FIELD_TYPE_NULL     0
            // FIELD_TYPE_STRING   3
            if (c_type == float.class || c_type == Float.class || c_type == double.class
                    || c_type == Double.class) {
                // The column type is checked before reading, so a NULL or mismatched column leaves
                // the field unchanged instead of writing 0.
                if (type != Cursor.FIELD_TYPE_FLOAT) {
                    MyLog.LOGW(TAG + " 数据库列" + name + "类型不正确，希望浮点 , 实际 "
                            + c_type.getSimpleName());
                    continue;
                }
                // Values are read through getFloat, so even Double fields get float precision.
                f.set(obj, c_type == Double.class ? Double.valueOf(c.getFloat(i)) : (Object) c.getFloat(i));
            } else if (c_type == int.class || c_type == Integer.class) {
                if (type != Cursor.FIELD_TYPE_INTEGER) {
                    MyLog.LOGD(TAG + " 数据库列" + name + "类型不正确，希望整数 , 实际 "
                            + c_type.getSimpleName());
                    continue;
                }
                f.set(obj, c.getInt(i));
            } else if (c_type == long.class || c_type == Long.class) {
                if (type != Cursor.FIELD_TYPE_INTEGER) {
                    MyLog.LOGW(TAG + " 数据库列" + name + "类型不正确，希望长整数 , 实际 "
                            + c_type.getSimpleName());
                    continue;
                }
                f.set(obj, c.getLong(i));
            } else if (c_type == boolean.class || c_type == Boolean.class) {
                if (type != Cursor.FIELD_TYPE_INTEGER) {
                    MyLog.LOGW(TAG + " 数据库列" + name + "类型不正确，希望布尔, 实际 "
                            + c_type.getSimpleName());
                    continue;
                }
                // Any non-zero integer maps to true.
                final boolean b = c.getInt(i) != 0;
                f.set(obj, b);
            } else if (c_type == String.class) {
                if (type != Cursor.FIELD_TYPE_STRING) {
                    MyLog.LOGD(TAG + " 数据库列" + name + "类型不正确，希望字符串 , 实际 "
                            + c_type.getSimpleName());
                    continue;
                }
                f.set(obj, c.getString(i));
            } else if (type == Cursor.FIELD_TYPE_STRING
                    && List.class.isAssignableFrom(c_type)) {
                // Splits the column on StringListSeperator, so a, separator, b becomes [a, b].
                // String.split drops trailing empty parts, and an empty string yields one empty
                // element.
                final String s = c.getString(i);
                final String[] ss = s.split(String.valueOf(StringListSeperator));
                List<String> list = new LinkedList<String>();
                list.addAll(Arrays.asList(ss));
                f.set(obj, list);
            } else if (type == Cursor.FIELD_TYPE_BLOB) {
                if (c_type.isArray()) {
                    Class<?> c_comp = c_type.getComponentType();
                    if (c_comp == byte.class) {
                        final byte[] ba = c.getBlob(i);
                        f.set(obj, ba);
                    } else {
                        MyLog.LOGW(TAG + " 数据库列" + name + "类型不正确，希望bolb , 实际 "
                                + c_type.getSimpleName());
                    }
                } else if (c_type == ByteArrayInputStream.class) {
                    final byte[] data = c.getBlob(i);
                    ByteArrayInputStream bs = new ByteArrayInputStream(data);
                    f.set(obj, bs);
                } else {
                    MyLog.LOGD(TAG + " 数据库列" + name + "类型不正确，希望bolb , 实际 "
                            + c_type.getSimpleName());
                    continue;
                }

            } else {
                // Also reached for a List field whose column isn't a string, or a byte[] field
                // whose column isn't a blob. The field is left unchanged.
                MyLog.LOGW(TAG + " 数据库列" + name + "类型不正确." + c_type.getName());
            }
        }
    }


    /**
     * Split delimiter for string-list columns; passed to String.split, it acts as a one-character
     * regex with no special meaning.
     */
    public static final char StringListSeperator = 0x17; // ASCII ETB
    public final static String TAG = BeanUtils.class.getSimpleName();

}
