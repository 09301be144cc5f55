package com.selvevik.forphone8.foros11;

public class Config {

    /**
     * Which toolbar MainActivity shows: the inbox one or the conversation one.
     */
    public enum MAIN_TOOLBAR_TYPE {
        INBOX, MESSAGE_DETAIL
    }
}
