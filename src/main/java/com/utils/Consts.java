package com.utils;

public class Consts {

    /** The stored setting that holds the app web server's URL. */
    public static final String SERVER_URL_KEY = "SERVER_URL";

    /** The background-check page (its real address is not known; example.com is a placeholder). */
    public static final String BACKGROUND_CHECK_LINK = "https://example.com/background-check";
}
