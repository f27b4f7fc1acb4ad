package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchUnitTest {
    @Test
    public void scratch() {
        GameScene.resetState();
        GameScene.map = new GameMap();
        SyncWorker.clientId = 5;
        Unit2 player = (Unit2) GameScene.createObject(1, 5);
        ItemData data = new ItemData();
        data.id = 100; data.type = 1; data.defense = 10; data.defenseRate = 20; data.evasion = 0; data.magicDefense = 0;
        GameScene.map.unitSlots[0] = data;
        GameScene.map.unitCount = 1;
        BattleUnit mob = (BattleUnit) GameScene.createObject(2, 7);
        mob.typeId = 100;
        System.out.println("player==current " + (player == SyncWorker.currentSlotRecord()));
        for (int i = 0; i < 5; i++) {
            Game.random = new Random(i);
            player.applyHitDetailed(mob, 0, 0, 1, 0);
            System.out.println("dmg " + player.attackRange2 + " mode " + player.attackMode + " hit " + Unit.hitChance + " base " + Unit.hitAttackBase + " stat " + Unit.hitStatValue + " rate " + Unit.hitStatRate + " baseRate " + Unit.hitBaseRate + " def " + Unit.hitDefenseRate + " flat " + Unit.hitDefenseFlat + " elem " + Unit.hitElementRate + " dr " + Unit.hitDamageRate + " pr " + Unit.hitPostRate + " tr " + Unit.hitTargetRate + " sr " + Unit.hitSideRate + " land " + Unit.hitLandChance);
        }
        mob.typeId = 2000;
        player.applyHitDetailed(mob, 5, 1, 1, 0);
        System.out.println("boss dmg " + player.attackRange2 + " mode " + player.attackMode);
    }
}
