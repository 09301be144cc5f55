/*
 * Stand-in for Realm's query (io.realm), whose library is native code for phones only. Written from
 * this app's calls: the objects of one class whose field equals a value.
 */
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(fieldName, value);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** Evaluated again on every call, so results follow the Realm's changes. */
    List<E> matches() {
        List<E> result = new ArrayList<>();
        for (RealmObject object : realm.objects) {
            if (clazz.isInstance(object) && matchesAll(object)) {
                result.add(clazz.cast(object));
            }
        }
        return result;
    }

    private boolean matchesAll(RealmObject object) {
        try {
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                Object value = clazz.getField(condition.getKey()).get(object);
                if (value == null ? condition.getValue() != null : !value.equals(condition.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
