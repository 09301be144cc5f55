/*
 * Serializable record of one conversation thread; the inbox list indexes names and numbers by the
 * position of each recipient id.
 */
package com.selvevik.forphone8.foros11.entity;

import java.io.Serializable;

public class ItemThreadMessage implements Serializable {

    public long threadId;
    public long date;
    public String body;
    public long[] recipient_ids;
    public int read;
    public String[] numbers;
    public String[] names;

    public String[] uriPhotos;

    public int hasAttach;
}
