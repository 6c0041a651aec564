/*
 * Its constant is the last part of a settings key such as Item_0_UseNotes.
 */
package com.obvavia.hartfordmarathon.f;

/** Content features that a content type may enable in its settings. */
public enum ContentOption {
    UseNotes
}
