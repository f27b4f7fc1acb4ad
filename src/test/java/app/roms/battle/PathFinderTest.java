/*
 * Builds GameMaps directly and sets their non-public masks and height grid by reflection, then
 * checks PathFinder.findPath, GameMap.isBlocked and GameMap.getHeightAt. findPath leaves the step
 * count in path.mapX and one direction index per step in path.cells. The test replays these
 * through dirDx and dirDy, so it can check every cell on the path for walls and check that the
 * path ends on the goal.
 */
package app.roms.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PathFinder on a small walled grid, and the GameMap cell and height rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PathFinderTest {
    private static void set(GameMap map, String name, Object value) throws Exception {
        Field field = GameMap.class.getDeclaredField(name);
        // setAccessible lets the reflected write reach fields that are not public.
        field.setAccessible(true);
        field.set(map, value);
    }

    /** A 5 by 5 map whose column x = 2 is a wall from y = 0 to y = 3. */
    private static GameMap walledMap() throws Exception {
        GameMap map = new GameMap();
        map.width = 5;
        map.height = 5;
        byte[] block = new byte[25];
        for (int y = 0; y <= 3; y++) {
            // The masks are row-major, one byte per cell at y * 5 + x, and 1 marks a wall.
            block[y * 5 + 2] = 1;
        }
        set(map, "blockMask", block);
        set(map, "passableMask", new byte[25]);
        return map;
    }

    @Test
    public void pathGoesAroundTheWallAndEndsOnTheGoal() throws Exception {
        GameMap map = walledMap();
        SpriteData path = new SpriteData();
        assertTrue(PathFinder.findPath(map, new SpriteData[] { path }, 0, 0, 4, 0));
        int x = 0;
        int y = 0;
        for (int i = 0; i < path.mapX; i++) {
            x += PathFinder.dirDx[path.cells[i]];
            y += PathFinder.dirDy[path.cells[i]];
            // Each step is checked with kind 6, the kind that walls and the map edge both block.
            assertFalse("step " + i + " at " + x + "," + y, map.isBlocked(x, y, 6));
        }
        assertEquals(4, x);
        assertEquals(0, y);
        // The only way round is through row 4: at least 8 steps.
        assertTrue(path.mapX >= 8);
        // The goal (2, 2) is a wall cell and (5, 0) lies past the 5-wide map, so both searches
        // fail.
        assertFalse(PathFinder.findPath(map, new SpriteData[] { path }, 0, 0, 2, 2));
        assertFalse(PathFinder.findPath(map, new SpriteData[] { path }, 0, 0, 5, 0));
    }

    @Test
    public void wallCellsBlockWalkersAndTheMapEdgeBlocksOnlyKindSix() throws Exception {
        GameMap map = walledMap();
        assertTrue(map.isBlocked(2, 1, 6));
        assertTrue(map.isBlocked(2, 1, 7));
        // The same wall does not block kind 2.
        assertFalse(map.isBlocked(2, 1, 2));
        assertFalse(map.isBlocked(2, 4, 6));
        // Outside the map, kind 6 is blocked and kind 2 is not.
        assertTrue(map.isBlocked(-1, 0, 6));
        assertFalse(map.isBlocked(-1, 0, 2));
    }

    @Test
    public void heightComesFromTheHeightGridRaisedByOneAndAHalf() throws Exception {
        GameMap map = new GameMap();
        map.width = 4;
        map.height = 4;
        // Samples every second tile: (4 / 2 + 1) squared.
        float[] grid = new float[9];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = 10.0F;
        }
        set(map, "heightGrid", grid);
        set(map, "heightGridSize", grid.length);
        // Every sample is 10, so any point reads 10 + 1.5 = 11.5, whichever grid samples it falls
        // between.
        assertEquals(11.5F, map.getHeightAt(5.0F, 5.0F), 0.001F);
        assertEquals(11.5F, map.getHeightAt(12.0F, 3.0F), 0.001F);
    }
}
