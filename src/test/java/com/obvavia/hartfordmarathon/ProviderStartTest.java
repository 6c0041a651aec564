/*
 * Checks that the provider declared in the manifest starts under Robolectric and answers through
 * the ContentResolver, and that it refuses requests it does not handle. One test reads a list URI
 * and the MIME type of a single item. The other expects IllegalArgumentException for unmatched
 * paths and for writes to instances.
 */
package com.obvavia.hartfordmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;

import org.junit.Test;

public class ProviderStartTest extends ProviderTestBase {

    @Test
    public void startsFromTheManifestAndAnswers() {
        assertNotNull(resolver.query(uri("instances"), null, null, null, null));
        // The numbered path is a single row, so the type is expected in the cursor item form.
        assertEquals("vnd.android.cursor.item/vnd.seedlabs.event", resolver.getType(uri("event/1")));
    }

    @Test
    public void unknownUriRaisesIllegalArgumentException() {
        assertThrows(IllegalArgumentException.class, () -> resolver.query(uri("nowhere"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(uri("settings")));
        // The same instances URI that query accepts above is expected to be refused for insert,
        // update and delete.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(uri("instances"), new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(uri("instances"), new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(uri("instances"), null, null));
    }
}
