/*
 * Stand-in for Realm's model base class (io.realm), whose library is native code for phones only.
 * Written from this app's calls: an object remembers the Realm it belongs to and can leave it.
 */
package io.realm;

public abstract class RealmObject {

    Realm realm;

    public final void deleteFromRealm() {
        realm.objects.remove(this);
    }
}
