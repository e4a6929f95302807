/*
 * Checks that BeanUtils.parse2Bean fills a bean's public fields, first from a JSONObject and then
 * from the current row of a cursor read through a prebuilt class info. The assertions pin down how
 * values are converted to each field type, that keys or columns without a field are ignored, and
 * that a transient field keeps its value. They also cover JSON null, values of the wrong type,
 * NULL columns and a value that fails to convert.
 */
package mylib.utils;

import android.database.MatrixCursor;

import com.cybetix.AppTestBase;
import com.cybetix.beans.IBaseBeans;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.*;

public class BeanUtilsTest extends AppTestBase {
    /**
     * Bean covers each field kind the parser must handle: primitives and their boxed forms,
     * String, two list types, a byte array, a stream, and a transient field that must stay
     * untouched; id is inherited from IBaseBeans.
     */
    public static class Bean extends IBaseBeans {
        public float f;
        public double d;
        public Double dd;
        public int i;
        public long l;
        public boolean b, b0;
        public Boolean bb;
        public String s;
        public LinkedList<String> tags;
        public List<String> list;
        public transient String t;
        public byte[] blob;
        public ByteArrayInputStream in;
    }

    @Test
    public void fromJson() throws Exception {
        Bean o = new Bean();
        o.t = "keep";
        // The input mixes in edge cases: b0 given as 0 and bb as 2, a number inside tags, and a
        // key "unknown" with no matching field, which must not raise an error.
        BeanUtils.parse2Bean(new JSONObject("{id:'x1', f:1.5, d:0.1, dd:2.5, i:12, l:1234567890123, b:true, b0:0,"
                + " bb:2, s:'txt', tags:['a', 3], list:['x'], t:'no', unknown:1}"), o);
        assertEquals("x1", o.id);
        assertEquals(1.5f, o.f, 0);
        assertEquals((double) 0.1f, o.d, 0); // narrowed to float, as the comment says
        assertEquals(2.5, o.dd, 0);
        assertEquals(12, o.i);
        assertEquals(1234567890123L, o.l);
        assertTrue(o.b);
        assertFalse(o.b0);
        // A number maps to a boolean by zero or not: b0's 0 gave false and bb's 2 gives true.
        assertTrue(o.bb);
        assertEquals("txt", o.s);
        // The number 3 in the JSON array arrives in the list as the string "3".
        assertEquals(Arrays.asList("a", "3"), o.tags);
        assertEquals(Arrays.asList("x"), o.list);
        // t is transient, so the "no" in the JSON is skipped and the value set before parsing
        // stays.
        assertEquals("keep", o.t);

        // A JSON null (no array) clears the list.
        BeanUtils.parse2Bean(new JSONObject("{tags:null}"), o);
        assertNull(o.tags);

        // A value that can't be converted ends the parse; the keys before it are already set.
        Bean p = new Bean();
        try {
            BeanUtils.parse2Bean(new JSONObject("{s:'first', i:'abc', l:5}"), p);
            fail("no error for a non-number int");
        } catch (Exception expected) {
        }
        assertEquals("first", p.s);
        // The test counts on s being handled before the bad i, and l after it, so s is set while l
        // keeps its default 0.
        assertEquals(0, p.l);
    }

    @Test
    public void fromCursor() throws Exception {
        // A list travels in one text column joined by this separator; splitting on it alone keeps
        // the space in "b c".
        String sep = String.valueOf(BeanUtils.StringListSeperator);
        MatrixCursor c = new MatrixCursor(new String[]{"id", "d", "dd", "i", "l", "b", "bb", "s", "tags", "t",
                "blob", "in", "f", "unknown", "list"});
        byte[] bytes = {1, 2, 3};
        // In the first row, b is 2 (true) and bb is 0 (false), and the NULL in f leaves the 4f set
        // above. The same bytes fill both blob, as the array, and in, as a stream with 3 bytes
        // available.
        c.addRow(new Object[]{"c1", 0.5, 1.5, 7, 1234567890123L, 2, 0, "txt", "a" + sep + "b c", "no",
                bytes, bytes, null, 9, "x" + sep + "y"});
        // Types that don't fit the fields, and NULLs: every field keeps its value.
        c.addRow(new Object[]{null, "0.5", null, "7", 1.5, "true", null, 5, 6, null, "x", null, "1.5", null, 7});
        // One class info is built and reused for both rows.
        BeanUtils.ParseBeanClassInfo pbi = BeanUtils.ParseBeanClassInfo.create(Bean.class);

        Bean o = new Bean();
        o.f = 4f;
        o.t = "keep";
        c.moveToFirst();
        BeanUtils.parse2Bean(c, o, pbi);
        assertEquals("c1", o.id);
        assertEquals(0.5, o.d, 0);
        assertEquals(1.5, o.dd, 0);
        assertEquals(7, o.i);
        assertEquals(1234567890123L, o.l);
        assertTrue(o.b);
        assertFalse(o.bb);
        assertEquals("txt", o.s);
        assertEquals(Arrays.asList("a", "b c"), o.tags);
        assertEquals(Arrays.asList("x", "y"), o.list);
        assertEquals("keep", o.t);
        assertArrayEquals(bytes, o.blob);
        assertEquals(3, o.in.available());
        assertEquals(4f, o.f, 0);

        // The snapshot covers every public field, so the second row can be shown to change nothing
        // at all.
        String before = dump(o);
        c.moveToNext();
        BeanUtils.parse2Bean(c, o, pbi);
        assertEquals(before, dump(o));
        c.close();
    }

    /**
     * Builds "name=value;" for each public field and prints byte arrays by content, because an
     * array's own toString shows only its type and identity hash.
     */
    private static String dump(Object o) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Field f : o.getClass().getFields()) {
            Object v = f.get(o);
            sb.append(f.getName()).append('=').append(v instanceof byte[] ? Arrays.toString((byte[]) v) : v).append(';');
        }
        return sb.toString();
    }
}
