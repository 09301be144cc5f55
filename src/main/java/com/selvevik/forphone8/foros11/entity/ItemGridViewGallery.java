/*
 * Plain holder pairing two image URI strings, named top and bottom, with no logic of its own.
 */
package com.selvevik.forphone8.foros11.entity;

public class ItemGridViewGallery {

    public String uriTop;
    public String uriBottom;
}
