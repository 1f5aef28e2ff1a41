package com.gallevo.sdk;

/**
 * A settings problem that stops drive detection until the user fixes it.
 */
public class GallevoSettingError {
    public final GallevoIssueType type;

    public GallevoSettingError(GallevoIssueType type) {
        this.type = type;
    }
}
