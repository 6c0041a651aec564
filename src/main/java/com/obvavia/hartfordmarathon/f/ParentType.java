/*
 * Ties each content kind to the fixed number stored in ParentType and ContentType columns.
 */
package com.obvavia.hartfordmarathon.f;

/**
 * The kinds of content that own images, notes, user data and children; the
 * database and the content URIs name them by their numeric code.
 */
public enum ParentType {
    /**
     * Rows hold these numbers, as in ImageAssociations.ParentType, so a constant's number must
     * stay fixed.
     */
    None(0), Event(1), Item(2), SubItem(3), Vendor(4), VendorItem(5), Sponsor(6),
    List(7), Location(8), FeaturedContent(9);

    private final int code;

    ParentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans all constants. A code that no constant holds, such as 42, gives None rather than an
     * exception.
     */
    public static ParentType fromCode(int code) {
        for (ParentType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return None;
    }

    /** The code, as SQL reads it where a ParentType is appended to a statement. */
    @Override
    public String toString() {
        return Integer.toString(code);
    }
}
