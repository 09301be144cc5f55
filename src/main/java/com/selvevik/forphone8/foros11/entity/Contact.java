package com.selvevik.forphone8.foros11.entity;

import io.realm.RealmObject;

/**
 * Lớp contact chứa thông tin 1 người liên lạc
 */
public class Contact extends RealmObject {
    /**
     * Realm needs this public no-argument constructor; new contacts start with isDND false.
     */
    public String phoneName;
    public String phoneNumber;
    public boolean isDND;

    public Contact() {
        isDND = false;
    }

    // Accessors that Realm's build plugin generates for each field the app calls them for.
    public boolean realmGet$isDND() {
        return isDND;
    }

    public void realmSet$isDND(boolean isDND) {
        this.isDND = isDND;
    }

    public void realmSet$phoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void realmSet$phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
