/*
 * Mutable holder for a title, subtitle, image URL with its size, and a URL.
 */
package com.sellalia.common.catalog.models;

public final class ItemMetadata {
    public String title;
    public String subtitle;
    public String imageUrl;
    public int width;
    public int height;
    public String url;
}
