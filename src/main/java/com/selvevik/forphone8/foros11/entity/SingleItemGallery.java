/*
 * Plain holder for a single image URI string, with no logic.
 */
package com.selvevik.forphone8.foros11.entity;

public class SingleItemGallery {
    public String imageUri;
}
