/*
 * Plain record of one message, with ids, date, body, numeric type and read flags, plus MMS kind
 * and raw bytes. isMe treats every type except INBOX as the user's own message, including drafts,
 * outbox and failed ones.
 */
package com.selvevik.forphone8.foros11.entity;

public class ItemMessage {
    public static final int IS_MMS_IMG = 1;
    public static final int IS_MMS_AUDIO = 2;
    public static final int IS_SMS = 0;

    public static final int INBOX = 1;
    public static final int SENT = 2;
    public static final int DRAFT = 3;
    public static final int OUTBOX = 4;
    public static final int FAILED = 5;

    public long id;
    public long threadId;
    public long date;
    public String body;
    public int type;
    public int read;

    public int typeMMS;
    public byte[] dataMMS;

    public boolean isResending;

    public ItemMessage() {
        isResending = false;
    }

    public boolean isMe() {
        return type != INBOX;
    }
}
