package com.gallevo.sdk;

/**
 * A settings problem that degrades drive detection without stopping it.
 */
public final class GallevoSettingWarning {
    public final GallevoIssueType type;

    public GallevoSettingWarning(GallevoIssueType type) {
        this.type = type;
    }
}
