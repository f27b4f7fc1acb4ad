/*
 * Exercises the static resource table through register, get, toHandle, release and preload, using
 * bitmaps as the stored resources. Each test starts from preload(), which the second test shows
 * disposes whatever the table still holds, so nothing filed by one test is seen by the next.
 * Filing under an explicit id and filing with NONE are checked side by side, followed by the
 * disposal that replacing, releasing and preloading bring about.
 */
package app.roms.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roms.render.BitmapImage;

/** Handles of the resource table: filed ids, handed-out handles, and release of what they hold. */
@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    @Before
    public void emptyTable() {
        ResourceLoader.preload();
    }

    @Test
    public void resourcesAreFoundByTheirIdOrByTheHandleGivenOut() {
        BitmapImage filed = BitmapImage.create(2, 2);
        BitmapImage first = BitmapImage.create(2, 2);
        BitmapImage second = BitmapImage.create(2, 2);
        // Given an id, register files the resource under that id and returns it; given NONE, it
        // hands out a new handle instead.
        assertEquals(1200, ResourceLoader.register(4, filed, 1200));
        int a = ResourceLoader.register(4, first, ResourceLoader.NONE);
        int b = ResourceLoader.register(4, second, ResourceLoader.NONE);
        assertNotEquals(ResourceLoader.NONE, a);
        assertNotEquals(a, b);
        assertSame(filed, ResourceLoader.get(1200));
        assertSame(first, ResourceLoader.get(a));
        assertSame(second, ResourceLoader.get(b));
        // toHandle answers only for ids that are actually filed: 1200 maps to itself, and the
        // unfiled 1201 gives NONE.
        assertEquals(1200, ResourceLoader.toHandle(1200));
        assertEquals(ResourceLoader.NONE, ResourceLoader.toHandle(1201));
        assertNull(ResourceLoader.get(ResourceLoader.NONE));
        // A null resource is not filed: register returns NONE and id 7 stays empty.
        assertEquals(ResourceLoader.NONE, ResourceLoader.register(4, null, 7));
        assertNull(ResourceLoader.get(7));
    }

    @Test
    public void releasingOrRefilingDisposesTheResourceOnce() {
        BitmapImage old = BitmapImage.create(4, 4);
        BitmapImage replacement = BitmapImage.create(4, 4);
        BitmapImage loose = BitmapImage.create(4, 4);
        ResourceLoader.register(4, old, 77);
        // Filing a second bitmap under 77 disposes the first one, whose bitmap then reads null.
        ResourceLoader.register(4, replacement, 77);
        assertNull(old.getBitmap());
        assertSame(replacement, ResourceLoader.get(77));
        int handle = ResourceLoader.register(4, loose, ResourceLoader.NONE);
        ResourceLoader.release(handle);
        // Releasing the same handle a second time must neither fail nor dispose anything again.
        ResourceLoader.release(handle);
        assertNull(ResourceLoader.get(handle));
        assertNull(loose.getBitmap());
        ResourceLoader.preload();
        assertNull(ResourceLoader.get(77));
        assertNull(replacement.getBitmap());
    }
}
