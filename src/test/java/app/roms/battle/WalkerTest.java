/*
 * Checks the effect walkers that Entity.playEffect hands out. The map's updateEffects steps them,
 * and a walker that has ended becomes inactive and is the next one GameScene.acquire returns.
 * initParticles runs before and after each test, so every test starts with a fresh pool.
 */
package app.roms.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.roms.game.GameScene;
import app.roms.scene.Vector3;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Effects that units play: taken from the pool by the map, stepped each frame, freed when they end. */
@RunWith(RobolectricTestRunner.class)
public class WalkerTest {
    private GameMap map;

    @Before
    public void setUp() {
        GameScene.resetState();
        GameScene.initParticles();
        map = GameScene.map = new GameMap();
    }

    @After
    public void tearDown() {
        GameScene.resetState();
        GameScene.initParticles();
    }

    @Test
    public void meshEffectRunsUntilItsDeadlineThenGoesBackToThePool() {
        Walker walker = Entity.playEffect(25000, new Vector3());
        assertTrue(walker.isActive());
        assertFalse(walker.start(1, 7));
        map.updateEffects(null);
        map.updateEffects(null);
        assertTrue(walker.isActive());
        // A deadline one millisecond in the past makes the next step end the effect, whereas the
        // two earlier steps left it running.
        walker.setDeadline(System.currentTimeMillis() - 1);
        map.updateEffects(null);
        assertFalse(walker.isActive());
        assertSame(walker, GameScene.acquire());
    }

    @Test
    public void frameEffectWithoutFramesEndsOnItsFirstStep() {
        // Effect 12 ends on its first updateEffects call, unlike 25000, which keeps running until
        // its deadline.
        Walker walker = Entity.playEffect(12, new Vector3());
        assertTrue(walker.isActive());
        map.updateEffects(null);
        assertFalse(walker.isActive());
    }

    @Test
    public void startRefusesModesOutsideZeroToFour() {
        Walker walker = new Walker();
        assertFalse(walker.start(5, 1));
        assertFalse(walker.start(-1, 1));
        assertTrue(walker.start(4, 1));
        // After start with mode 4, update takes a null argument and returns true.
        assertTrue(walker.update(null));
    }
}
