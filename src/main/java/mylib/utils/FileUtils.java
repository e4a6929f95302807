package mylib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import mylib.app.AndroidApp;
import mylib.app.MyLog;

/**
 * Serialized objects kept as files in the app's private files folder, one object per name.
 */
public class FileUtils {
    private static File file(String name) {
        return new File(AndroidApp.sInst.getFilesDir(), name);
    }

    /**
     * Writes the object over any earlier file of that name. A failure is only logged.
     */
    public static void saveObject(String name, Serializable obj) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(name)))) {
            out.writeObject(obj);
        } catch (Exception e) {
            MyLog.LOGW(e);
        }
    }

    /**
     * Null when there is no file, it can't be read, or it holds another class.
     */
    public static <T> T getObject(String name, Class<T> clz) {
        File f = file(name);
        if (!f.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            Object o = in.readObject();
            return clz.isInstance(o) ? clz.cast(o) : null;
        } catch (Exception e) {
            MyLog.LOGW(e);
            return null;
        }
    }

    public static void removeObjcect(String name) {
        file(name).delete();
    }
}
