/*
 * Maps a fixed list of package names to SCROLL or SHOPPING so that a filter can narrow which apps
 * it covers. Packages that are not listed fall back to ALL.
 */
package com.cyrolin.android.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** App filter groups keyed by package name. */
public final class DistractionCatalog {
    public static final int ALL = 0;
    public static final int SCROLL = 1;
    public static final int SHOPPING = 2;

    /**
     * The map is wrapped as unmodifiable, so the categories can't change after the class is
     * loaded; lookups don't depend on insertion order.
     */
    private static final Map<String, Integer> CATEGORIES;
    static {
        var apps = new LinkedHashMap<String, Integer>();
        apps.put("com.zhiliaoapp.musically", SCROLL);
        apps.put("com.instagram.android", SCROLL);
        apps.put("com.google.android.youtube", SCROLL);
        apps.put("com.facebook.katana", SCROLL);
        apps.put("com.reddit.frontpage", SCROLL);
        apps.put("com.snapchat.android", SCROLL);
        apps.put("com.twitter.android", SCROLL);
        apps.put("com.pinterest", SCROLL);
        apps.put("com.instagram.barcelona", SCROLL);
        apps.put("com.amazon.mShop.android.shopping", SHOPPING);
        apps.put("com.einnovation.temu", SHOPPING);
        apps.put("com.zzkko", SHOPPING);
        apps.put("com.ebay.mobile", SHOPPING);
        apps.put("com.alibaba.aliexpresshd", SHOPPING);
        apps.put("com.lazada.android", SHOPPING);
        apps.put("com.shopee.th", SHOPPING);
        apps.put("com.shopee.vn", SHOPPING);
        apps.put("com.shopee.id", SHOPPING);
        apps.put("com.shopee.my", SHOPPING);
        apps.put("com.shopee.sg", SHOPPING);
        apps.put("com.shopee.ph", SHOPPING);
        CATEGORIES = Collections.unmodifiableMap(apps);
    }

    private DistractionCatalog() {
    }

    public static int category(String packageName) {
        // An unlisted package, including null, gets ALL.
        return CATEGORIES.getOrDefault(packageName, ALL);
    }

    /**
     * ALL matches every package. An unlisted package matches only ALL, so matches(unlisted,
     * SCROLL) compares 0 with 1 and returns false.
     */
    public static boolean matches(String packageName, int category) {
        return category == ALL || category(packageName) == category;
    }
}
