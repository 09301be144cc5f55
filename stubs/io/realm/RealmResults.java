/*
 * Stand-in for Realm's live results (io.realm), whose library is native code for phones only. Written
 * from this app's calls: size and get, both following the Realm's current objects.
 */
package io.realm;

public class RealmResults<E extends RealmObject> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    public int size() {
        return query.matches().size();
    }

    public E get(int location) {
        return query.matches().get(location);
    }
}
