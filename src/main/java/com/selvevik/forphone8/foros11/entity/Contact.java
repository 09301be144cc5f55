package com.selvevik.forphone8.foros11.entity;

import io.realm.RealmObject;

/**
 * Lớp contact chứa thông tin 1 người liên lạc
 */
public class Contact extends RealmObject {
    public String phoneName;
    public String phoneNumber;
    public boolean isDND;

    /**
     * Realm needs this public no-argument constructor; new contacts start with isDND false.
     */
    public Contact() {
        isDND = false;
    }
}
