/*
 * Keeps each registered resource in a static map under an int handle, with a second map holding
 * its kind so that dispose can pick the matching release call. register stores a resource under
 * the caller's id, or under an automatic handle counted down from -1 when the id is NONE; an id
 * that is already taken releases the old resource first. get and toHandle look handles up, release
 * removes and disposes one resource, and preload disposes all of them and restarts the count.
 * Every public method synchronizes on the class, so the two maps and the counter change together.
 */
package app.roms.resource;

import java.util.HashMap;
import java.util.Iterator;

import app.roms.render.BitmapImage;
import app.roms.render.Mesh;
import app.roms.render.Sprite;
import app.roms.render.TileMap;
import app.roms.render.VertexBuffer;

/** Table of the loaded game resources (images, sprites, meshes, vertex buffers) under int handles. */
public final class ResourceLoader {

    /**
     * Handle meaning "no resource": register returns it for a null resource, get turns it into
     * null, and toHandle returns it for any id that is not stored.
     */
    public static final int NONE = 0;

    /**
     * Kind codes stored by register; dispose picks a release call by them, and any other code
     * falls to its default branch and is stored with no release at all.
     */
    private static final int KIND_TILE_MAP = 1;
    private static final int KIND_MESH = 2;
    private static final int KIND_SPRITE = 3;
    private static final int KIND_IMAGE = 4;
    private static final int KIND_VERTEX_BUFFER = 6;

    private static HashMap<Integer, Object> resources = new HashMap<Integer, Object>();
    private static HashMap<Integer, Integer> kinds = new HashMap<Integer, Integer>();
    /**
     * Last automatic handle given out; it is decremented before use, so the first one is -1, then
     * -2, and so on.
     */
    private static int lastHandle = NONE;

    private ResourceLoader() {
    }

    /**
     * Disposes each stored resource by its recorded kind while walking the key iterator, and only
     * then clears both maps, so nothing is removed from a map during the walk.
     */
    public static synchronized void preload() {
        Iterator<Integer> it = resources.keySet().iterator();
        while (it.hasNext()) {
            int handle = it.next().intValue();
            dispose(kinds.get(handle).intValue(), resources.get(handle));
        }
        resources.clear();
        kinds.clear();
        lastHandle = NONE;
    }

    public static synchronized int register(int kind, Object resource, int id) {
        if (resource == null) {
            return NONE;
        }
        int handle = id;
        // Example: with lastHandle at -2, id 0 gets handle -3; id 12 with something already under
        // 12 disposes that first and then overwrites both map entries.
        if (handle == NONE) {
            handle = --lastHandle;
        } else if (resources.containsKey(handle)) {
            release(handle);
        }
        resources.put(handle, resource);
        kinds.put(handle, kind);
        return handle;
    }

    public static synchronized Object get(int handle) {
        if (handle == NONE) {
            return null;
        }
        return resources.get(handle);
    }

    /**
     * Returns the id unchanged only when a resource is stored under it; automatic handles pass as
     * well, since they are keys too.
     */
    public static synchronized int toHandle(int id) {
        if (id != NONE && resources.containsKey(id)) {
            return id;
        }
        return NONE;
    }

    public static synchronized void release(int handle) {
        if (handle == NONE) {
            return;
        }
        Object resource = resources.remove(handle);
        Integer kind = kinds.remove(handle);
        // A null resource means the handle was not stored, and then kind is null too, so this
        // check also keeps the unboxing from failing.
        if (resource != null) {
            dispose(kind.intValue(), resource);
        }
    }

    private static void dispose(int kind, Object resource) {
        switch (kind) {
            case KIND_TILE_MAP:
                ((TileMap) resource).unload();
                break;
            case KIND_MESH:
                ((Mesh) resource).release();
                break;
            case KIND_SPRITE:
                ((Sprite) resource).release();
                break;
            case KIND_IMAGE:
                ((BitmapImage) resource).release();
                break;
            case KIND_VERTEX_BUFFER:
                ((VertexBuffer) resource).release();
                break;
            default:
                break;
        }
    }
}
