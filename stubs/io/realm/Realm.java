/*
 * Stand-in for Realm (io.realm), whose library is native code for phones only. Written from this app's
 * calls: each instance holds the objects in memory, read from a JSON file in the app's files folder
 * when it is opened; commitTransaction writes them all back to that file, so they survive a restart
 * and every later instance (for example in the SMS receiver) sees them. init may be called any number
 * of times.
 */
package io.realm;

import android.content.Context;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Realm {

    private static final String FILE_NAME = "default.realm.json";
    private static Context context;

    final List<RealmObject> objects = new ArrayList<>();
    private final AtomicFile file;

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static Realm getDefaultInstance() {
        if (context == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm(new File(context.getFilesDir(), FILE_NAME));
    }

    private Realm(File path) {
        file = new AtomicFile(path);
        try {
            JSONArray rows = new JSONArray(new String(file.readFully(), StandardCharsets.UTF_8));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                RealmObject object = (RealmObject) Class.forName(row.getString("class")).newInstance();
                for (Field field : fields(object.getClass())) {
                    if (row.has(field.getName())) {
                        field.set(object, row.get(field.getName()));
                    }
                }
                object.realm = this;
                objects.add(object);
            }
        } catch (FileNotFoundException e) {
            // nothing stored yet
        } catch (IOException | JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.newInstance();
            object.realm = this;
            objects.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void commitTransaction() {
        FileOutputStream out = null;
        try {
            JSONArray rows = new JSONArray();
            for (RealmObject object : objects) {
                JSONObject row = new JSONObject().put("class", object.getClass().getName());
                for (Field field : fields(object.getClass())) {
                    row.put(field.getName(), field.get(object));
                }
                rows.put(row);
            }
            out = file.startWrite();
            out.write(rows.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException | JSONException | IllegalAccessException e) {
            if (out != null) {
                file.failWrite(out);
            }
            throw new IllegalStateException("Cannot write " + file.getBaseFile(), e);
        }
    }

    /**
     * Lets go of the objects this instance holds; a later getDefaultInstance reads the file again.
     */
    public void close() {
        objects.clear();
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Field field : clazz.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getDeclaringClass() != RealmObject.class) {
                result.add(field);
            }
        }
        return result;
    }
}
