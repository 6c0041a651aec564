package com.obvavia.hartfordmarathon.f;

/** Event features that may be enabled in the settings. */
public enum EventOption {
    /** Events show the item that takes part in them. */
    UseItemInfo
}
