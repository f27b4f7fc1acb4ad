/*
 * Holds one battle map's state and draws it: terrain heights, per-cell flag masks, the list of
 * entities on the map, a pool of 128 effect walkers, and the scene placements read from a level
 * script. loadLevelScript runs first for a map. It resets the scene tables, loads each asset named
 * in the script through loadAsset into ResourceLoader, and records instance definitions and PUT
 * placements with their world-space corners. drawTerrain and drawTerrainGrid later draw those
 * placements each frame. Entities join and leave through addEntity and removeEntity, which keep a
 * doubly linked list inside HashIndex entries. updateEntities and the draw methods walk that list,
 * or use an iteration slot from allocate that must be given back with release. The static scratch
 * vectors and matrices are shared by every instance and call, so each method overwrites them
 * freely.
 */
package app.roms.battle;

import app.config.Utils;
import app.model.Texture;
import app.roms.core.battle.Painter;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.io.BinaryBuffer;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.render.Mesh;
import app.roms.render.Sprite;
import app.roms.render.TileMap;
import app.roms.resource.NavGrid;
import app.roms.resource.ResourceLoader;
import app.roms.scene.Camera;
import app.roms.scene.JarArchive;
import app.roms.scene.MathUtils;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.roms.view.GameView;

/**
 * Every static scratch field below is reused across calls, so a method reads a scratch value only
 * while it is computing, never from an earlier call.
 */
public final class GameMap {
  /**
   * Filled by drawTerrain from the camera on each call: the tangent of half the field of view,
   * that tangent times the screen aspect ratio, and the camera offsets.
   */
  private static float halfFovTanX;
  private static float halfFovTan;
  private static float viewOffsetX;
  private static float viewOffsetY;

  /**
   * Resource handle set by a DEF_SDW script line and reset to ResourceLoader.NONE at the start of
   * every loadLevelScript; being static, it is shared by all maps.
   */
  private static int shadowIndex = ResourceLoader.NONE;

  private static Vector3 tmpVec = new Vector3();
  private static MatrixStack modelStack = new MatrixStack();
  /**
   * Four scratch vectors for the view-space corner tests in drawTerrain and drawTerrainGrid; they
   * stay null until a GameMap is constructed.
   */
  private static Vector3[] corners = new Vector3[4];
  /**
   * Seconds per frame at the target rate, e.g. 1/30 ≈ 0.0333 at 30 fps; animation clocks advance
   * by this fixed step per drawn frame, not by measured time.
   */
  private static final float frameStep = 1.0F / GameView.getTargetFps();
  private static boolean cullEnabled = true;
  /**
   * Per-frame buckets filled by drawEntities: up to 50 kind-1 units and 50 kind-2 units with
   * squared tile distances, 20 ghosts and 32 actors.
   */
  private static Unit2[] sortedUnits = new Unit2[50];
  private static int[] sortedUnitDists = new int[50];
  private static BattleUnit[] sortedBattle = new BattleUnit[50];
  private static int[] sortedBattleDists = new int[50];
  private static Ghost[] ghosts = new Ghost[20];
  private static Actor[] actors = new Actor[32];
  private static MatrixStack tmpMatrix = new MatrixStack();
  /**
   * Label colour drawUnitLabels uses for kind-16 entities.
   */
  public static final int HIGHLIGHT_COLOR = Graphics.rgb(125, 255, 255);
  /**
   * Corner and edge scratch for getHeightAt's triangle interpolation; tmpPoint carries the sample
   * point through the nav grid.
   */
  private static Vector3 p0 = new Vector3();
  private static Vector3 p1 = new Vector3();
  private static Vector3 p2 = new Vector3();
  private static Vector3 p3 = new Vector3();
  private static Vector3 edgeA = new Vector3();
  private static Vector3 edgeB = new Vector3();
  private static Vector3 normal = new Vector3();
  private static Vector3 tmpPoint = new Vector3();
  private static Vector3 spareVec = new Vector3();

  /**
   * Per hit box, element 0 and 1 are the half extents in tiles along x and y; hitBoxCentres holds
   * the matching centres and hitBoxCount how many rows are in use.
   */
  public int[][] hitBoxes;
  public int[] tileIds;
  public short[][] shortGrid;

  public int unitCount;
  public int npcCount;
  public int pairCount;
  /**
   * Parallel arrays of pairCount entries: findValueByKey maps a key to its value, and
   * buildUnitGroups pairs each value with the extra at the same index.
   */
  public int[] keys;
  public int[] values;
  public int[] extras;
  public int drawnSprites;

  public int drawnEffects;
  public int lastSpawnSecond;

  /**
   * Bit 1 is read by isRunning and bit 2 by setPaused and isPaused; other bits pass through
   * setStateFlags untouched by this class.
   */
  private int stateFlags;

  /**
   * blockMask holds the flags read from the CELL file; passableMask holds run-time flags that
   * rebuildTileFlags rebuilds and setTileFlag and orTileFlags write. Both are indexed width * ty +
   * tx and are ORed when read.
   */
  private byte[] blockMask;
  private byte[] passableMask;
  /**
   * Number of non-null entries in effects; spawnEffect refuses a new walker once it reaches 128.
   */
  private int effectCount;

  /**
   * Heights sampled every 10 world units, (width/2 + 1) * (height/2 + 1) values in rows of width/2
   * + 1; when navGrid is set, getHeightAt uses the grid instead.
   */
  private float[] heightGrid;
  private int heightGridSize;
  private NavGrid navGrid;

  /**
   * Id of the extra table that loadLevelScript last loaded; clearBuffers resets it to 0.
   */
  private int fieldId;
  /**
   * Stays 0 until the first updateEntities call, so that call's delta is 0 and is not the full
   * wall-clock time.
   */
  private long lastUpdateTime;
  public int mapId;
  public String mapTitle;

  public boolean flagD;
  public int countE;
  public boolean flagF;
  public boolean flagG;
  public boolean flagH;
  public float offsetA;
  public float offsetB;
  public float offsetC;
  public float offsetD;
  public float offsetE;
  public float offsetF;
  public float offsetG;
  public float offsetH;
  public float offsetI;
  public int countR;
  /**
   * Milliseconds added up by updateEntities; once it reaches 10000, paused is cleared, and
   * spawnTargetMarkers counts its whole seconds.
   */
  public int elapsedMillis;

  public int width;

  public int height;
  /**
   * loadAsset allocates both masks with cellCount bytes, while lookups index width * ty + tx, so
   * cellCount must be at least width * height.
   */
  public int cellCount;
  public int hitBoxCount;

  public int[][] hitBoxCentres;
  public boolean paused;

  public boolean locked = false;
  public int type;
  public int mode;
  public int bgmId;
  public boolean pvpMode;
  public boolean battleActive;
  public boolean damageScaled;
  public boolean halved;
  public boolean suppressed;
  public boolean effectsSuppressed;
  public HashIndex entityList = new HashIndex();
  /**
   * Fixed table of running effect walkers; a free slot is null, and effectCount tracks how many
   * are filled.
   */
  private Walker[] effects = new Walker[128];
  public ItemData[] unitSlots = new ItemData[38];
  public int[] npcIds = new int[30];
  private int backgroundId = ResourceLoader.NONE;
  /**
   * Ids of assets loadLevelScript loaded from the main table; pendingHandles holds the ones taken
   * from the extra table, which clearBuffers releases.
   */
  public int[] loadedIds = new int[256];
  public int loadedCount = 0;
  private int[] pendingHandles = new int[256];
  private int pendingCount = 0;

  /**
   * Instance definitions indexed by the DEF_INST id (0..255): mode 0 is drawn by drawTerrainGrid
   * and mode 1 by drawTerrain, with the model handle and an optional motion handle.
   */
  private int[] instMode = new int[256];
  private int[] instIds = new int[256];
  private int[] secondaryIds = new int[256];
  private int defCount = 0;
  private int putCount = 0;
  /**
   * Placement tables indexed by PUT order: definition id, translate/rotate/scale parameters,
   * animation clock, alpha (0..255), culling exemption, and the four ground-plane corners in world
   * space.
   */
  private int[] putIds = new int[256];
  private float[][] putParams = new float[256][7];
  private float[] putTimes = new float[256];
  private short[] putAlphas = new short[256];
  private boolean[] putHidden = new boolean[256];
  private Vector3[][] putCorners = new Vector3[256][4];
  /**
   * Stays true unless the script defines more than one mode-0 instance; while false,
   * drawTerrainGrid draws only the grid cells next to the camera centre.
   */
  private boolean showAll = true;
  private float baseDistance = 100.0F;
  /**
   * Animation clock shared by every hit-box marker that drawTerrain draws with model 20000.
   */
  private float animTime = 0.0F;

  public GameMap() {
    // Fills the shared static corners array with fresh vectors; drawTerrain copies into these, so
    // a GameMap must be constructed before drawing.
    for (int i = 0; i < corners.length; ++i) {
      corners[i] = new Vector3();
    }
  }

  /**
   * Picks the entity closest in tiles among those in front of source. The first test drops any
   * candidate more than 60 degrees off the source's facing. Mode 0 keeps hostile units and battle
   * units, mode 1 keeps only kind 16, and mode 2 keeps most kinds. Each kept candidate must also
   * fall inside a box of x in [-20, 20] and z in [-30, 45] after rotating by facing. Returns null
   * when nothing passes.
   */
  public static Entity findNearestEntity(Entity source, int mode, float facing) {
    float baseAngle = Utils.normalizeAngle(-Entity.angles[source.getFacing()] + 90.0F);

    HashIndex hashIndex = GameScene.map.entityList;
    // Every allocate here is paired with the release before the return, which gives the iteration
    // slot back to the shared pool.
    int slot = hashIndex.allocate();

    // find closest matching entity
    Entity candidate = hashIndex.findEntry(slot, 65535);
    Entity best = null;
    int bestDist = Integer.MAX_VALUE;

    for (; candidate != null; candidate = hashIndex.findEntry(slot, 65535)) {
      if (!candidate.isActive()) {
        continue;
      }

      // skip entities not in front cone
      tmpVec.copyFrom(candidate.position);
      tmpVec.add(-source.position.x, -source.position.y, -source.position.z);
      float facingAngle = Utils.normalizeAngle(Utils.atan2Degrees(tmpVec.x, tmpVec.z) - baseAngle);
      // Candidates more than 60 degrees to either side are skipped before the costlier box test,
      // e.g. one at 75 degrees off facing is skipped even if it is close.
      if (60.0F < MathUtils.abs(facingAngle)) {
        continue;
      }

      boolean matches = false;
      // filter by mode
      filter:
      if (mode == 0) {
        if (candidate == null) {
          matches = false;
        } else if (!candidate.isActive()) {
          matches = false;
        } else {
          // Kind 1 is rejected when dead, when carrying effect flag 6 or 56, or when the source is
          // a kind-1 unit that counts it as a friend; kind 2 is also rejected in battle mode 5.
          if (candidate.kind == 1) {
            Unit unit = (Unit) candidate;
            if (candidate.isDead()) {
              matches = false;
              break filter;
            }
            if (unit.hasEffectFlag(6) || unit.hasEffectFlag(56)) {
              matches = false;
              break filter;
            }
            if (source.kind == 1 && ((Unit2) source).isFriendOf(unit)) {
              matches = false;
              break filter;
            }
          } else if (candidate.kind == 2) {
            BattleUnit battle = (BattleUnit) candidate;
            if (battle.hasEffectFlag(6) || battle.hasEffectFlag(56)) {
              matches = false;
              break filter;
            }
            if (battle.getMode() == 5) {
              matches = false;
              break filter;
            }
            if (source.kind == 1 && ((Unit2) source).isFriendOf(battle)) {
              matches = false;
              break filter;
            }
          } else {
            // Kinds 4, 8 and 16 are never targets in mode 0; any other kind not handled above goes
            // on to the box test.
            if (candidate.kind == 4) {
              matches = false;
              break filter;
            }
            if (candidate.kind == 16) {
              matches = false;
              break filter;
            }
            if (candidate.kind == 8) {
              matches = false;
              break filter;
            }
          }

          // check position relative to facing
          Vector3 offset = new Vector3();
          MatrixStack rot = new MatrixStack();
          offset.set(candidate.position.x - source.position.x,
              candidate.position.y - source.position.y,
              candidate.position.z - source.position.z);
          rot.reset();
          // Rotates by facing + 90 degrees, so the offset is expressed in the source's own frame,
          // where z points ahead; e.g. facing 0 rotates the offset by 90.
          rot.rotateY(-(-facing - 90.0F));
          rot.rotateVector(offset);

          // cone boundaries
          matches = !(offset.x < -20.0F || 20.0F < offset.x
              || offset.z < -30.0F || 45.0F < offset.z);
        }
      } else if (mode == 1) {
        // mode 1 only accepts kind 16 entities
        if (candidate == null) {
          matches = false;
        } else if (!candidate.isActive()) {
          matches = false;
        } else if (candidate.kind != 16) {
          matches = false;
        } else {
          Vector3 offset = new Vector3();
          MatrixStack rot = new MatrixStack();
          offset.set(candidate.position.x - source.position.x,
              candidate.position.y - source.position.y,
              candidate.position.z - source.position.z);
          rot.reset();
          rot.rotateY(-(-facing - 90.0F));
          rot.rotateVector(offset);

          matches = !(offset.x < -20.0F || 20.0F < offset.x
              || offset.z < -30.0F || 45.0F < offset.z);
        }
      } else if (mode == 2) {
        // general candidate
        if (candidate != null && candidate.isActive() && source != candidate) {
          Vector3 offset = new Vector3();
          MatrixStack rot = new MatrixStack();
          offset.set(candidate.position.x - source.position.x,
              candidate.position.y - source.position.y,
              candidate.position.z - source.position.z);
          rot.reset();
          rot.rotateY(-(-facing - 90.0F));
          rot.rotateVector(offset);

          // cone boundaries
          if (offset.x < -20.0F || 20.0F < offset.x) {
            matches = false;
          } else if (offset.z < -30.0F || 45.0F < offset.z) {
            matches = false;
          } else if (candidate.kind != 1 && candidate.kind != 2) {
            if (candidate.kind == 16) {
              matches = true;
            } else if (candidate.kind == 8) {
              // An area spell qualifies only if its spell id is in SkillTable group A and it still
              // covers tiles.
              AreaSpell spell = (AreaSpell) candidate;
              matches = SkillTable.isGroupA(spell.getSpellId()) && spell.hasTiles();
            } else {
              matches = false;
            }
          } else {
            // Both kind 1 and kind 2 are treated as Unit here, and they qualify unless effect flag
            // 6 or 56 is set.
            Unit unit = (Unit) candidate;
            matches = !unit.hasEffectFlag(6) && !unit.hasEffectFlag(56);
          }
        } else {
          matches = false;
        }
      }

      if (!matches) {
        continue;
      }

      int dx = candidate.getTileX() - source.getTileX();
      int dy = candidate.getTileY() - source.getTileY();
      // Squared tile distance, with no square root needed for comparison; e.g. dx 3, dy 4 gives
      // 25.
      int distSq = dx * dx + dy * dy;

      // A strictly closer candidate always wins. At equal distance the first one found stays,
      // except in mode 2, where a kind-16 candidate replaces a best that is not kind 16.
      if (best != null && distSq >= bestDist) {
        if (distSq == bestDist && mode == 2 && candidate.kind == 16 && best.kind != 16) {
          best = candidate;
          bestDist = distSq;
        }
      } else {
        best = candidate;
        bestDist = distSq;
      }
    }

    hashIndex.release(slot);
    return best;
  }

  /**
   * Starts or stops the looping effect tied to an NPC for one group row. params[0] == 0 stops it;
   * params[1] must be 1, with params[2] giving the NPC. The effect is spawned only when the NPC
   * has none yet, so repeated calls do not stack effects.
   */
  private static void applyEffectSlot(int effectId, int[] params) {
    if (effectId != 0 && params != null) {
      int kind = GameState.kindOf(effectId);
      int mode = params[0];
      if (params[1] == 1) {
        Actor actor = GameScene.getNpc(params[2]);
        if (actor != null) {
          if (mode == 0) {
            if (actor.target != null) {
              actor.target.stop();
              actor.target = null;
            }
          } else if (actor.target == null) {
            int spriteId;
            // Kind 1 uses sprite 5185, and kind 3 uses 5175 plus the book index; any other kind
            // leaves the NPC without an effect.
            if (kind == 1) {
              spriteId = 5185;
            } else {
              if (kind != 3) {
                return;
              }
              spriteId = Game.state.findBookId(effectId) + 5175;
            }

            actor.target = GameScene.map.spawnEffect(1, spriteId);
            if (actor.target != null) {
              actor.target.setLoop(true);
              actor.target.freeze();
              actor.target.setPosition(actor.position);
              // Storing the effect id in priority lets removeEffectsByKind find and stop this
              // effect later.
              actor.priority = effectId;
            }
          }
        }
      }
    }
  }

  /**
   * Plus-shaped marker spanning 5 pixels each way, centred on (cx, cy).
   */
  private static void drawCrossMarker(Graphics g, int cx, int cy, int color) {
    g.setColor(color);
    g.drawLine(cx - 2, cy, cx + 2, cy);
    g.drawLine(cx, cy - 2, cx, cy + 2);
  }

  /**
   * Draws one group row's icon on the minimap. Positions scale by 128/100, so cell 50 lands 64
   * pixels from the minimap origin, which sits 130 pixels from the right edge and 32 from the top,
   * as in drawMinimap. The frame is count - 1 + 130, so count 1 picks frame 130.
   */
  private void drawEffectIcons(Graphics g, int[] params) {
    if (params != null) {
      int baseX = GameView.getScreenWidth() - 128 - 2;
      FrameSet2 frames = Game.frameSets[0];
      Object handle = ResourceLoader.get(frames.handle);
      if (handle != null) {
        BitmapImage image = (BitmapImage) handle;
        int count = params[0];
        if (count > 0) {
          int type = params[1];
          // Type 1 follows a live NPC's cell; type 2 uses the fixed cell in params[3] and
          // params[4], but only when params[2] names this map.
          if (type == 1) {
            Actor actor = GameScene.getNpc(params[2]);
            if (actor != null) {
              int px = actor.cellX * 128 / 100;
              int py = actor.cellY * 128 / 100;
              Bounds bounds = frames.cellAt(9000, count - 1 + 130);
              g.drawImageClip(image, baseX + px - bounds.width / 2, py + 32 - bounds.height / 2, bounds.srcX, bounds.srcY, bounds.width, bounds.height);
            }
          } else if (type == 2 && params[2] == this.mapId) {
            int px = params[3];
            int py = params[4];
            int sx = px * 128 / 100;
            int sy = py * 128 / 100;
            Bounds bounds = frames.cellAt(9000, count - 1 + 130);
            g.drawImageClip(image, baseX + sx - bounds.width / 2, sy + 32 - bounds.height / 2, bounds.srcX, bounds.srcY, bounds.width, bounds.height);
          }
        }
      }
    }
  }

  /**
   * Queues the player sprite at position for the painter bound to Game.targetId, using a model
   * matrix built the same way as drawEntities. The position is moved into view space to find its
   * yaw and pitch from the camera, and these shift the painted tile through ScoreCounter's
   * spacing.
   */
  public static void drawBillboard(Vector3 position, Vector3 rotation, OrbitCamera camera, int frame) {
    if (position != null) {
      modelStack.reset();
      modelStack.translate(position.x, position.y, position.z);
      modelStack.rotateAxis(0.0F, 1.0F, rotation.y);
      modelStack.rotateAxis(1.0F, 0.0F, rotation.x);
      modelStack.scaleUniform(0.175F);
      app.roms.battle.TileMap sprite = Game.getSprite(Game.playerSpriteId);
      if (sprite != null) {
        Painter painter = Game.getPainter(Game.targetId);
        if (painter != null) {
          tmpVec.copyFrom(position);
          camera.createViewMatrix().rotateVector(tmpVec);
          float yaw = Utils.atan2Degrees(tmpVec.x, tmpVec.z);
          // Signed distance of yaw from 180 degrees: yaw 170 gives 10, and yaw -170 gives -10.
          // Pitch is folded the other way: 175 gives -5, and -175 gives 5.
          float yawOffset = 0.0F < yaw ? 180.0F - yaw : -(yaw + 180.0F);
          float pitch = Utils.atan2Degrees(tmpVec.y, tmpVec.z);
          float pitchOffset = 0.0F < pitch ? -(180.0F - pitch) : pitch + 180.0F;
          painter.addTile(sprite, 0, 0, position, modelStack,
              -1.0F + (ScoreCounter.minY + -3.0F),
              6.8F + yawOffset * ScoreCounter.digitSpacing,
              -3.0F + ScoreCounter.digitSpacing * pitchOffset,
              1.0F + ScoreCounter.fadeStep, frame);
        }
      }
    }
  }

  /**
   * True when an active area spell with the given id covers tile (tx, ty). Each spell stores a 7x7
   * count grid centred on its own tile, so the tile is moved into that grid with +3; e.g. tx = ux
   * - 3 maps to column 0, and tx = ux + 4 falls outside and is skipped.
   */
  public static boolean hasNearbyUnitOfType(int tx, int ty, int spellId) {
    HashIndex entities = GameScene.map.entityList;
    int slot = entities.allocate();

    AreaSpell spell = (AreaSpell) entities.findEntry(slot, 8);
    boolean found = false;
    while (spell != null) {
      if (!spell.isActive()) {
        spell = (AreaSpell) entities.findEntry(slot, 8);
      } else if (spell.getSpellId() != spellId) {
        spell = (AreaSpell) entities.findEntry(slot, 8);
      } else {
        int ux = spell.getTileX();
        int uy = spell.getTileY();
        int dx = tx - ux + 3;
        int dy = ty - uy + 3;
        if (dx < 0 || 7 <= dx || dy < 0 || 7 <= dy) {
          spell = (AreaSpell) entities.findEntry(slot, 8);
        } else if (spell.getTileCount(dx, dy) > 0) {
          found = true;
          break;
        } else {
          spell = (AreaSpell) entities.findEntry(slot, 8);
        }
      }
    }

    entities.release(slot);
    return found;
  }

  /**
   * Loads the asset with this id from table and decodes the first entry of its archive by kind.
   * Kinds 1, 2, 3 and 8 register a model, motion, sprite or bitmap with ResourceLoader. Kind 4
   * fills the height data and kind 5 fills blockMask. Returns false only when the blob or entry is
   * missing or the kind is unknown.
   */
  private boolean loadAsset(DataTable table, int kind, int id) {
    BinaryBuffer blob = table.getById(id);
    if (blob == null) {
      return false;
    } else {
      if (Game.gcEnabled) {
        System.gc();
      }
      JarArchive archive = JarArchive.parse(blob);
      blob.clear();
      if (Game.gcEnabled) {
        System.gc();
      }

      BinaryBuffer entry = archive.findEntry(archive.getName(0));
      if (entry == null) {
        return false;
      } else {
        switch (kind) {
          case 1:
            ResourceLoader.register(1, TileMap.load(entry), id);
            break;
          case 2:
            ResourceLoader.register(2, Mesh.load(entry), id);
            break;
          case 3:
            ResourceLoader.register(3, Sprite.load(entry, -16252928), id);
            break;
          case 4:
            // An elevation archive named "elv" carries a nav grid; any other name is read as a
            // height grid sized from width and height, so map dimensions must be set before this
            // runs.
            if (archive.getBaseName().compareTo("elv") == 0) {
              this.loadNavGrid(entry);
              break;
            }
            if (entry != null) {
              this.heightGridSize = (this.width / 2 + 1) * (this.height / 2 + 1);
              this.heightGrid = new float[this.heightGridSize];
              entry.bigEndian = true;
              // The leading byte scales every big-endian 16-bit sample: a negative value shifts
              // right and a positive one shifts left, e.g. shift -2 turns raw 400 into 100, and
              // shift 1 turns 400 into 800.
              byte shift = entry.readByte();
              if (shift < 0) {
                int rightShift = -shift;
                for (int i = 0; i < this.heightGridSize; ++i) {
                  this.heightGrid[i] = entry.readShort() >> rightShift;
                }
                break;
              }
              for (int i = 0; i < this.heightGridSize; ++i) {
                this.heightGrid[i] = entry.readShort() << shift;
              }
            }
            break;
          case 5:
            if (entry != null) {
              // The header must hold one of two accepted magic values, then 16, then a size equal
              // to width by height. Otherwise the entry is cleared and the masks stay as they
              // were, null after loadLevelScript's reset, yet the method still returns true.
              int magic = entry.readInt();
              if (magic != 1296515412 && magic != 1413564237) {
                entry.clear();
                break;
              }

              if (entry.readInt() != 16) {
                entry.clear();
                break;
              }

              short gridWidth = entry.readShort();
              short gridHeight = entry.readShort();
              if (gridWidth == this.width && gridHeight == this.height) {
                if (Game.gcRequested) {
                  System.gc();
                }
                if (Game.gcEnabled) {
                  System.gc();
                }

                this.blockMask = new byte[this.cellCount];
                // passableMask starts as all zeros; only blockMask is read from the file, one byte
                // per cell in row-major order.
                this.passableMask = new byte[this.cellCount];
                if (Game.gcRequested) {
                  System.gc();
                }

                for (int i = 0; i < this.cellCount; ++i) {
                  this.blockMask[i] = entry.readByte();
                }
              }
            }
            break;
          case 8:
            ResourceLoader.register(4, BitmapImage.fromResource(entry), id);
            break;
          default:
            return false;
        }

        archive.close();
        if (Game.gcEnabled) {
          System.gc();
        }

        return true;
      }
    }
  }

  private boolean loadNavGrid(BinaryBuffer blob) {
    if (blob == null) {
      return false;
    } else {
      // navGrid is set before load is tried, and an exception from load is caught, so a partly
      // read grid still takes over height lookup in getHeightAt.
      this.navGrid = new NavGrid();

      try {
        this.navGrid.load(blob);
      } catch (Exception e) {
      }

      return true;
    }
  }

  public static void pauseChannel(int channel) {
    Game.channels.pause(channel);
  }

  /**
   * ORs flags into the run-time mask of an in-map cell; cells outside the map are ignored, so an
   * area at the edge is only partly marked. The & 255 keeps the merge in the unsigned byte range.
   */
  private void orTileFlags(int tx, int ty, int flags) {
    if (tx >= 0 && this.width > tx && ty >= 0 && this.height > ty) {
      int index = this.width * ty + tx;
      int merged = this.passableMask[index] & 255 | flags;
      this.passableMask[index] = (byte) (merged & 255);
    }
  }

  public static void resumeChannel(int channel) {
    Game.channels.playLooped(channel, true);
  }

  public static void drawSelectedMarker(Graphics g, MatrixStack stack, float partial, int scrollX, int scrollY) {
    // The marker is drawn only when the player's requestQuit is true and requestExit names a
    // kind-1 entity that still exists; it is centred horizontally and sits 74 pixels above the
    // projected position.
    if (GameScene.player.requestQuit()) {
      int targetId = GameScene.player.requestExit();
      if (targetId >= 0) {
        Entity target = GameScene.findEntity(1, targetId);
        if (target != null) {
          BitmapImage image = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
          Bounds bounds = Game.frameSets[0].cellAt(9000, 26);
          UiUtil.projectPoint(stack, partial, scrollX, scrollY, target.position, tmpVec);
          int sx = (int) tmpVec.x;
          int sy = (int) tmpVec.y;
          g.drawImageClip(image, sx - bounds.width / 2, sy - 74, bounds.srcX, bounds.srcY, bounds.width, bounds.height);
        }
      }
    }
  }

  /**
   * Stops every NPC effect started by applyEffectSlot for this effect id, checking NPC ids 0 to
   * 31.
   */
  public static void removeEffectsByKind(int effectId) {
    for (int i = 0; i < 32; ++i) {
      Actor actor = (Actor) GameScene.findEntity(16, i);
      if (actor != null && actor.priority == effectId && actor.target != null) {
        actor.target.stop();
        actor.target = null;
      }
    }
  }

  /**
   * Extracts bits 16 to 23, e.g. a value of 0x000F0000 gives 15.
   */
  private static int getSecondByte(int value) {
    return value >> 16 & 255;
  }

  public static int getShadowIndex() {
    return shadowIndex;
  }

  /**
   * Linear search that returns the value of the first matching key, or 0 when the key is absent;
   * callers treat 0 as no resource.
   */
  private int findValueByKey(int key) {
    int result;
    for (int i = 0; i < this.pairCount; i++) {
      if (this.keys[i] == key) {
        result = this.values[i];
        return result;
      }
    }
    result = 0;

    return result;
  }

  /**
   * Indexes outside the grid read as height 0, so cells past the map's far edge interpolate toward
   * 0.
   */
  private float getGridHeight(int index) {
    return index >= 0 && this.heightGridSize > index ? this.heightGrid[index] : 0.0F;
  }

  /**
   * Releases unit sprites and drops the mob animation and sprite2 tables; the counts are set to 0
   * so loadUnitSprites can rebuild them. sprite1 entries are nulled, but the array itself stays.
   */
  public static void clearCaches() {
    int index;
    for (index = 0; index < Game.sprite1Count; ++index) {
      if (Game.sprite1[index] != null) {
        Game.sprite1[index].release();
        Game.sprite1[index] = null;
      }
    }

    for (index = 0; index < Game.mobCount; ++index) {
      if (Game.mobAnims[index] != null) {
        Game.mobAnims[index].clear();
        Game.mobAnims[index] = null;
      }
    }

    Game.mobAnims = null;
    Game.mobIds = null;
    Game.mobCount = 0;

    for (index = 0; index < Game.sprite2Count; ++index) {
      if (Game.sprite2[index] != null) {
        Game.sprite2[index].release();
        Game.sprite2[index] = null;
      }
    }

    Game.sprite2 = null;
    Game.sprite2Count = 0;
    if (Game.gcEnabled) {
      System.gc();
    }
  }

  /**
   * Counterpart for effects and NPCs. The sprite5 array is kept with its entries nulled, because
   * loadNpcSprites writes into a slot of that array.
   */
  public static void clearEffects() {
    int index;
    for (index = 0; index < Game.sprite3Count; ++index) {
      if (Game.sprite3[index] != null) {
        Game.sprite3[index].release();
        Game.sprite3[index] = null;
      }
    }

    for (index = 0; index < Game.npcCount; ++index) {
      if (Game.npcAnims[index] != null) {
        Game.npcAnims[index].clear();
        Game.npcAnims[index] = null;
      }
    }

    Game.npcAnims = null;
    Game.npcIds = null;
    Game.npcCount = 0;

    for (index = 0; index < Game.sprite5Count; ++index) {
      if (Game.sprite5[index] != null) {
        Game.sprite5[index].release();
        Game.sprite5[index] = null;
      }
    }

    if (Game.gcEnabled) System.gc();
  }

  /**
   * Each non-null sprite in these groups is activated and then deactivated, in that order.
   */
  public static void updateSprites() {
    int index;
    for (index = 0; index < Game.spriteCounts[1]; ++index) {
      if (Game.spriteGroups[1][index] != null) {
        Game.spriteGroups[1][index].activate();
        Game.spriteGroups[1][index].deactivate();
      }
    }

    for (index = 0; index < Game.sprite1Count; ++index) {
      if (Game.sprite1[index] != null) {
        Game.sprite1[index].activate();
        Game.sprite1[index].deactivate();
      }
    }

    for (index = 0; index < Game.sprite6Count; ++index) {
      if (Game.sprite6[index] != null) {
        Game.sprite6[index].activate();
        Game.sprite6[index].deactivate();
      }
    }

    for (index = 0; index < Game.sprite3Count; ++index) {
      if (Game.sprite3[index] != null) {
        Game.sprite3[index].activate();
        Game.sprite3[index].deactivate();
      }
    }

    for (index = 0; index < Game.sprite4Count; ++index) {
      if (Game.sprite4[index] != null) {
        Game.sprite4[index].activate();
        Game.sprite4[index].deactivate();
      }
    }
  }

  /**
   * Runs applyEffectSlot on each of the 10 group rows of the open id, then on those of each
   * non-zero book id among the 10 book slots; getOpenGrid must return at least 10 rows when
   * non-null.
   */
  public static void applyLevelEffects() {
    int ownId = Game.state.getOpenId();
    if (ownId != 0) {
      int[][] groups = Game.state.getOpenGrid(ownId);
      if (groups != null) {
        for (int i = 0; i < 10; ++i) {
          applyEffectSlot(ownId, groups[i]);
        }
      }
    }

    for (int i = 0; i < 10; ++i) {
      int id = Game.state.getBookId(i);
      if (id != 0) {
        int[][] groups = Game.state.getOpenGrid(id);
        if (groups != null) {
          for (int j = 0; j < 10; ++j) {
            applyEffectSlot(id, groups[j]);
          }
        }
      }
    }
  }

  /**
   * Terrain height at world (x, z) plus 1.5. The nav grid answers directly when present. Otherwise
   * the height-grid cell containing the point is split along its p0 to p3 diagonal, and the height
   * is read from the plane of the triangle holding the point.
   */
  public final float getHeightAt(float x, float z) {
    float height;
    if (navGrid != null) {
      height = 0.0F;
      if (navGrid != null) {
        tmpPoint.set(x, 0.0F, z);
        navGrid.sampleHeight(tmpPoint);
        height = tmpPoint.y;
      }
    } else {
      // Cells are 10 world units, so x 25, z 37 falls in cell (2, 3), with index stride * 3 + 2;
      // indexZ is the sample one row further in z.
      int cellX = (int) (x / 10.0F);
      int cellZ = (int) (z / 10.0F);
      int stride = this.width / 2 + 1;
      int index = stride * cellZ + cellX;
      int indexZ = stride + index;

      p0.set((float) cellX * 10.0F, this.getGridHeight(index), (float) cellZ * 10.0F);
      p1.set((float) cellX * 10.0F + 10.0F, this.getGridHeight(index + 1), (float) cellZ * 10.0F);
      p2.set((float) cellX * 10.0F, this.getGridHeight(indexZ), (float) cellZ * 10.0F + 10.0F);
      p3.set((float) cellX * 10.0F + 10.0F, this.getGridHeight(indexZ + 1), (float) cellZ * 10.0F + 10.0F);

      // pick the triangle of the cell on the point's side of the diagonal
      edgeA.set(p3.x - p0.x, 0.0F, p3.z - p0.z);
      edgeB.set(x - p0.x, 0.0F, z - p0.z);

      Vector3 ea = edgeA;
      Vector3 eb = edgeB;
      Vector3 n = normal;
      float ax = ea.x;
      float ay = ea.y;
      float az = ea.z;
      float bx = eb.x;
      float by = eb.y;
      float bz = eb.z;
      // With both edges flat in y, n.y reduces to 10 * (bx - bz): positive when the point lies
      // nearer the +x side of the diagonal, picking triangle p0-p3-p1. For x 25, z 37, bx 5 and bz
      // 7 give -20, so triangle p0-p3-p2 is used.
      n.set(ay * bz - az * by, az * bx - bz * ax, ax * by - ay * bx);
      float diagX;
      float diagY;
      float diagZ;
      float sideX;
      float sideY;
      float sideZ;
      if (0.0F < normal.y) {
        diagX = p3.x - p0.x;
        diagY = p3.y - p0.y;
        diagZ = p3.z - p0.z;
        sideX = p1.x - p0.x;
        sideY = p1.y - p0.y;
        sideZ = p1.z - p0.z;
      } else {
        diagX = p3.x - p0.x;
        diagY = p3.y - p0.y;
        diagZ = p3.z - p0.z;
        sideX = p2.x - p0.x;
        sideY = p2.y - p0.y;
        sideZ = p2.z - p0.z;
      }
      float nx = diagY * sideZ - diagZ * sideY;
      float ny = diagZ * sideX - sideZ * diagX;
      float nz = sideY * diagX - sideX * diagY;
      // The normal is flipped so ny is positive, keeping the sign convention fixed before solving
      // the plane equation for y.
      if (ny < 0.0F) {
        nz = -nz;
        ny = -ny;
        nx = -nx;
      }

      // From nx(x - x0) + ny(y - y0) + nz(z - z0) = 0; when all four corners share a height, nx
      // and nz are 0, and the result is p0.y.
      height = p0.y - (nx * (x - p0.x) + nz * (z - p0.z)) / ny;
    }
    return height + 1.5F;
  }

  /**
   * Returns the first hit box whose centre lies within its half extents of the tile on both axes,
   * inclusive, or -1. For centre (10, 10) with half extents (2, 3), tile (12, 13) matches and (13,
   * 10) does not.
   */
  public final int findHitBoxIndex(int tx, int ty) {
    int i;
    for (i = 0; i < this.hitBoxCount; ++i) {
      int cx = this.hitBoxCentres[i][0];
      int cy = this.hitBoxCentres[i][1];
      int hx = this.hitBoxes[i][0];
      int hy = this.hitBoxes[i][1];
      if (MathUtils.absInt(cx - tx) <= hx && MathUtils.absInt(cy - ty) <= hy) {
        return i;
      }
    }

    i = -1;
    return i;
  }

  public final void setStateFlags(int flags) {
    stateFlags = flags;
  }

  /**
   * Replaces every run-time bit of the cell, unlike orTileFlags, and does no bounds check.
   */
  public final void setTileFlag(int index, byte flag) {
    passableMask[index] = flag;
  }

  /**
   * Walks the linked entity list through each entry's primary link until -2. For kind-1 entries
   * (count holds the kind and depth the id, as addEntity stores them), it clears a speech
   * description whose timestamp is more than 5000 ms older than now, which hides the bubble drawn
   * by drawNameLabels.
   */
  public final void expireTimedEntities(long now) {
    HashIndex entities = entityList;
    int cursor = entities.head;
    if (cursor != -2) {
      do {
        SlotState slot = entities.entries[cursor];
        if (slot.count != 1) {
          cursor = slot.primary;
        } else {
          Entity entity = GameScene.findEntity(slot.count, slot.depth);
          if (entity.isActive() && entity.label != null
              && ((Unit2) entity).description != null
              && now - ((Unit2) entity).experience2 > 5000L) {
            ((Unit2) entity).description = null;
            ((Unit2) entity).experience2 = 0L;
          }

          cursor = slot.primary;
        }
      } while (cursor != -2);
    }
  }

  /**
   * Clears every slot holding this walker and lowers effectCount once per slot cleared.
   */
  public final void removeEffect(Walker walker) {
    for (int i = 0; i < 128; ++i) {
      if (effects[i] == walker && effects[i] != null) {
        effects[i].stop();
        effects[i] = null;
        effectCount--;
      }
    }
  }

  /**
   * Fills the whole screen with a colour chosen by mapId. The last group is tested independently
   * and painted after the others.
   */
  public final void drawMapOverlay(Graphics g) {
    int screenW;
    int screenH;
    if (this.mapId != 8478722 && this.mapId != 8478723) {
      if (this.mapId == 8642560 || this.mapId == 8642561 || this.mapId == 8642562) {
        screenW = GameView.getScreenWidth();
        screenH = GameView.getScreenHeight();
        g.setColorArgb(60, 0, 193, 38);
        g.fillRect(0, 0, screenW, screenH);
      }
    } else {
      screenW = GameView.getScreenWidth();
      screenH = GameView.getScreenHeight();
      g.setColorArgb(0, 15, 237, 38);
      g.fillRect(0, 0, screenW, screenH);
    }

    if (this.mapId == 8724480 || this.mapId == 8724481 || this.mapId == 8724482 || this.mapId == 8724483) {
      screenW = GameView.getScreenWidth();
      screenH = GameView.getScreenHeight();
      g.setColorArgb(23, 70, 23, 80);
      g.fillRect(0, 0, screenW, screenH);
    }
  }

  /**
   * Draws name labels for labelled kind-1 and kind-16 entities (mask 17) within 9 tiles of the
   * current player on both axes. Kind-1 labels are hidden while effect flag 6 or 56 is set or
   * option 12 is 0. For kind-1 units of category 2, the toggle slots add a colour, a shadowed
   * underline, a two-byte glyph and an icon.
   */
  public final void drawUnitLabels(Graphics g, MatrixStack stack, float partial, int scrollX, int scrollY) {
    HashIndex entities = this.entityList;
    Unit2 player = SyncWorker.currentSlotRecord();
    int slot = entities.allocate();
    Entity entity = entities.findEntry(slot, 17);

    while (entity != null) {
      if (!entity.isActive()) {
        entity = entities.findEntry(slot, 17);
      } else if (entity.label == null) {
        entity = entities.findEntry(slot, 17);
      } else {
        boolean visible;
        if (entity.kind == 1) {
          Unit2 unit2 = (Unit2) entity;
          if (!unit2.hasEffectFlag(6) && !unit2.hasEffectFlag(56)) {
            visible = Game.option(12) != 0;
          } else {
            visible = false;
          }
        } else {
          visible = true;
        }

        if (!visible) {
          entity = entities.findEntry(slot, 17);
        } else {
          int dx = entity.getTileX() - player.getTileX();
          int dy = entity.getTileY() - player.getTileY();
          if (10 > MathUtils.absInt(dx) && 10 > MathUtils.absInt(dy)) {
            String label = entity.label;
            // -1 draws with all colour bits set; kind 16 switches to HIGHLIGHT_COLOR with style 1,
            // and every other kind uses style 5.
            int color = -1;
            int style;
            if (entity.kind == 16) {
              color = HIGHLIGHT_COLOR;
              style = 1;
            } else {
              style = 5;
            }

            if (Game.showNames && entity.kind == 1) {
              Unit2 unit2 = (Unit2) entity;
              if (Game.toggleFlags[Game.slotA] && Entity.getKindCategory(unit2.getKind()) == 2) {
                color = Graphics.rgb(Game.colorSeed[0], Game.colorSeed[1], Game.colorSeed[2]);
              }
            }

            g.setColor(color);
            UiUtil.projectPoint(stack, partial, scrollX, scrollY, entity.position, tmpVec);
            int sx = (int) tmpVec.x;
            int sy = (int) tmpVec.y;
            g.drawTextStyled(label, sx, sy + 24, 2, style, Graphics.rgb(32, 32, 32));
            if (Game.showNames && entity.kind == 1) {
              Unit2 unit2 = (Unit2) entity;
              // nameX starts at the label's left edge; the glyph moves it 13 pixels further left,
              // so the slot-D icon is then placed left of the glyph, not over it.
              int nameX = sx - g.measureText(label) / 2;
              if (Game.toggleFlags[Game.slotB] && Entity.getKindCategory(unit2.getKind()) == 2) {
                int halfWidth = g.measureText(label) / 2;
                g.drawLine(sx - halfWidth, sy + 24 + 13, sx + halfWidth, sy + 24 + 13);
                g.setColor(Graphics.rgb(32, 32, 32));
                g.drawLine(sx - halfWidth + 1, sy + 24 + 13 + 1, halfWidth + sx + 1, sy + 24 + 13 + 1);
              }

              if (Game.toggleFlags[Game.slotC] && Entity.getKindCategory(unit2.getKind()) == 2) {
                byte[] glyph = new byte[]{(byte) (Game.hpValue >> 8 & 255), (byte) (Game.hpValue & 255)};
                nameX -= 13;
                g.drawText(new String(glyph), nameX, sy + 24);
              }

              if (Game.toggleFlags[Game.slotD] && Entity.getKindCategory(unit2.getKind()) == 2) {
                BitmapImage image = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
                Bounds bounds = Game.frameSets[0].cellAt(9000, Game.labelOffset + 33);
                g.drawImageClip(image, nameX - (bounds.width + 1), sy + 24, bounds.srcX, bounds.srcY, bounds.width, bounds.height);
              }
            }

            if (Game.useMarkers && entity.kind == 1) {
              int kindCat = ((Unit2) entity).getKind();
              if (Entity.getKindCategory(kindCat) == 2) {
                int nameX = sx - g.measureText(label) / 2;
                BitmapImage image = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
                int icon = UiUtil.findIconIndex(kindCat);
                if (icon != -1) {
                  Bounds bounds = Game.frameSets[0].cellAt(9000, icon);
                  g.drawImageClip(image, nameX - (bounds.width + 2), sy + 24, bounds.srcX, bounds.srcY, bounds.width, bounds.height);
                }
              }
            }

            entity = entities.findEntry(slot, 17);
          } else {
            entity = entities.findEntry(slot, 17);
          }
        }
      }
    }

    entities.release(slot);
  }

  /**
   * Draws all entities for one frame. It buckets them by kind and orders units by squared tile
   * distance from the player, with the player's party members forced to distance 0 so they come
   * first. It draws only the nearest Game.slotLimits[9] * 8 units, then all battle units, ghosts
   * and actors, and then the five slot effects.
   */
  public final void drawEntities(Vector3 rotation, float partial, int frame, OrbitCamera camera) {
    Unit2 player = SyncWorker.currentSlotRecord();
    int playerX = player.getTileX();
    int playerY = player.getTileY();
    int party = player.partyId;

    // The static buckets are cleared first so no entity from an earlier frame stays referenced.
    for (int i = 0; i < 50; ++i) {
      sortedUnits[i] = null;
      sortedUnitDists[i] = 0;
    }

    for (int i = 0; i < 50; ++i) {
      sortedBattle[i] = null;
      sortedBattleDists[i] = 0;
    }

    for (int i = 0; i < 20; ++i) {
      ghosts[i] = null;
    }

    for (int i = 0; i < 32; ++i) {
      actors[i] = null;
    }

    HashIndex entities = this.entityList;
    int slot = entities.allocate();
    Entity entity = entities.findEntry(slot, 65535);
    int ghostCount = 0;
    int battleCount = 0;
    int actorCount = 0;
    int unitTotal = 0;

    for (; entity != null; entity = entities.findEntry(slot, 65535)) {
      if (entity.kind == 1) {
        Unit2 unit2 = (Unit2) entity;
        sortedUnits[unitTotal] = unit2;
        if (party > 0 && party == unit2.partyId) {
          sortedUnitDists[unitTotal] = 0;
        } else {
          int dx = entity.getTileX() - playerX;
          int dy = entity.getTileY() - playerY;
          sortedUnitDists[unitTotal] = dy * dy + dx * dx;
        }
        ++unitTotal;
      } else if (entity.kind == 2) {
        sortedBattle[battleCount] = (BattleUnit) entity;
        int dx = entity.getTileX() - playerX;
        int dy = entity.getTileY() - playerY;
        sortedBattleDists[battleCount] = dy * dy + dx * dx;
        ++battleCount;
      } else if (entity.kind == 4) {
        ghosts[ghostCount] = (Ghost) entity;
        ++ghostCount;
      } else if (entity.kind == 16) {
        actors[actorCount] = (Actor) entity;
        ++actorCount;
      }
    }

    entities.release(slot);
    // Caps the unit count at slot limit times 8, e.g. a limit of 2 allows 16 units, fewer if fewer
    // exist.
    int limit = Game.slotLimits[9] * 8;
    if (limit >= unitTotal) {
      limit = unitTotal;
    }

    // partial selection sort: only the nearest units up to the limit are drawn
    for (int i = 0; i < limit; ++i) {
      int minDist = sortedUnitDists[i];
      int minIndex = i;
      for (int j = i + 1; j < unitTotal; ++j) {
        if (sortedUnitDists[j] < minDist) {
          minDist = sortedUnitDists[j];
          minIndex = j;
        }
      }

      if (i < minIndex) {
        Unit2 swap = sortedUnits[i];
        int swapDist = sortedUnitDists[i];
        sortedUnits[i] = sortedUnits[minIndex];
        sortedUnitDists[i] = sortedUnitDists[minIndex];
        sortedUnits[minIndex] = swap;
        sortedUnitDists[minIndex] = swapDist;
      }
    }

    for (int i = 0; i < battleCount; ++i) {
      int minDist = sortedBattleDists[i];
      int minIndex = i;
      for (int j = i + 1; j < battleCount; ++j) {
        if (sortedBattleDists[j] < minDist) {
          minDist = sortedBattleDists[j];
          minIndex = j;
        }
      }

      if (i < minIndex) {
        BattleUnit swap = sortedBattle[i];
        int swapDist = sortedBattleDists[i];
        sortedBattle[i] = sortedBattle[minIndex];
        sortedBattleDists[i] = sortedBattleDists[minIndex];
        sortedBattle[minIndex] = swap;
        sortedBattleDists[minIndex] = swapDist;
      }
    }

    MatrixStack view = camera.createViewMatrix();

    for (int i = 0; i < limit; ++i) {
      Unit2 unit2 = sortedUnits[i];
      // Each entity's matrix is built the same way: translate to its position, turn by the
      // camera's y and x rotation so sprites face the viewer, then scale by 0.175.
      modelStack.reset();
      modelStack.translateBy(unit2.position);
      modelStack.rotateAxis(0.0F, 1.0F, rotation.y);
      modelStack.rotateAxis(1.0F, 0.0F, rotation.x);
      modelStack.scaleUniform(0.175F);
      MatrixStack highlight = null;
      // A highlighted unit gets a second matrix built from its own transform; a null matrix means
      // no highlight pass.
      if (unit2.isHighlighted()) {
        highlight = tmpMatrix;
        highlight.reset();
        highlight.translateBy(unit2.getTransform());
        highlight.rotateAxis(0.0F, 1.0F, rotation.y);
        highlight.rotateAxis(1.0F, 0.0F, rotation.x);
        highlight.scaleUniform(0.175F);
      }

      unit2.draw(modelStack, partial, frame, highlight);
      unit2.applyRotation(modelStack, partial, view);
    }

    for (int i = 0; i < battleCount; ++i) {
      BattleUnit battle = sortedBattle[i];
      modelStack.reset();
      modelStack.translateBy(battle.position);
      modelStack.rotateAxis(0.0F, 1.0F, rotation.y);
      modelStack.rotateAxis(1.0F, 0.0F, rotation.x);
      modelStack.scaleUniform(0.175F);
      battle.draw(modelStack, partial, frame);
      battle.applyRotation(modelStack, partial, view);
    }

    for (int i = 0; i < ghostCount; ++i) {
      Ghost ghost = ghosts[i];
      modelStack.reset();
      modelStack.translateBy(ghost.position);
      modelStack.rotateAxis(0.0F, 1.0F, rotation.y);
      modelStack.rotateAxis(1.0F, 0.0F, rotation.x);
      modelStack.scaleUniform(0.175F);
      MatrixStack matrix = modelStack;
      if (ghost.sprite != null) {
        ghost.sprite.render(ghost.position, ghost.getFacing(), matrix, frame, -1, false, null);
      }
    }

    for (int i = 0; i < actorCount; ++i) {
      Actor actor = actors[i];
      modelStack.reset();
      modelStack.translateBy(actor.position);
      modelStack.rotateAxis(0.0F, 1.0F, rotation.y);
      modelStack.rotateAxis(1.0F, 0.0F, rotation.x);
      modelStack.scaleUniform(0.175F);
      MatrixStack matrix = modelStack;
      if (actor.sprite != null) {
        actor.sprite.render(actor.position, actor.getFacing(), matrix, frame, -1, false, null);
      }
    }

    for (int i = 0; i < 5; ++i) {
      if (Unit.isSlotActive(i)) {
        Vector3 effectPos = Unit.getSlotPosition(i);
        modelStack.reset();
        modelStack.translateBy(effectPos);
        modelStack.rotateAxis(0.0F, 1.0F, rotation.y);
        modelStack.rotateAxis(1.0F, 0.0F, rotation.x);
        modelStack.scaleUniform(0.175F);
        Unit.showEffect(i, modelStack, frame);
      }
    }
  }

  /**
   * Draws mode-1 placements with culling, then the hit-box marker model around center. Culling
   * moves a placement's four ground corners into view space. The placement is kept only if some
   * corner has z below -395, some corner has z above -550, and not all corners lie on the outer
   * side of either of the camera's viewUp and viewDown lines.
   */
  public final void drawTerrain(Vector3 center, OrbitCamera camera) {
    this.drawnSprites = 0;
    MatrixStack view = camera.createViewMatrix();
    float fov = camera.getFov();
    float aspect = (float) GameView.getScreenWidth() / GameView.getScreenHeight();
    float offsetX = camera.getOffsetX();
    float offsetY = camera.getOffsetY();
    halfFovTanX = (halfFovTan = MathUtils.tanDeg(fov / 2.0F)) * aspect;
    viewOffsetX = offsetX;
    viewOffsetY = offsetY;

    for (int i = 0; i < this.putCount; ++i) {
      int def = this.putIds[i];
      if (def >= 0 && this.defCount > def && this.instMode[def] == 1) {
        boolean culled = false;
        // NO_CLIP placements skip every test and are always drawn.
        if (this.putHidden[i]) {
          culled = false;
        } else {
          for (int c = 0; c < 4; ++c) {
            corners[c].copyFrom(this.putCorners[i][c]);
          }

          for (int c = 0; c < 4; ++c) {
            view.rotateVector(corners[c]);
          }

          if (cullEnabled) {
            Vector3 planeA = camera.viewUp;
            Vector3 planeB = camera.viewDown;
            boolean visible;
            boolean allNear = true;
            for (int c = 0; c < 4; ++c) {
              if (corners[c].z < -395.0F) {
                allNear = false;
                break;
              }
            }

            if (allNear) {
              visible = false;
            } else {
              boolean allFar = true;
              for (int c = 0; c < 4; ++c) {
                if (-550.0F < corners[c].z) {
                  allFar = false;
                  break;
                }
              }

              if (allFar) {
                visible = false;
              } else {
                boolean allOutsideA = true;
                for (int c = 0; c < 4; ++c) {
                  if (0.0F < MathUtils.cross2D(planeA, corners[c])) {
                    allOutsideA = false;
                    break;
                  }
                }

                if (allOutsideA) {
                  visible = false;
                } else {
                  boolean allOutsideB = true;
                  for (int c = 0; c < 4; ++c) {
                    if (MathUtils.cross2D(planeB, corners[c]) < 0.0F) {
                      allOutsideB = false;
                      break;
                    }
                  }

                  visible = !allOutsideB;
                }
              }
            }

            if (!visible) {
              culled = true;
            }
          }
        }

        // Turning culling off draws every placement, whatever the tests found.
        if (!culled || !cullEnabled) {
          modelStack.reset();
          modelStack.translate(this.putParams[i][0], this.putParams[i][1], this.putParams[i][2]);
          modelStack.rotateY(MathUtils.normalizeAngle(this.putParams[i][3]));
          modelStack.scale(this.putParams[i][4], this.putParams[i][5], this.putParams[i][6]);
          TileMap model = (TileMap) ResourceLoader.get(this.instIds[def]);
          int motionId = this.secondaryIds[def];
          int layer = 0;
          // A placement with a motion uses layer 1 of its model; otherwise layer 0.
          if (motionId != ResourceLoader.NONE) {
            layer = 1;
          }

          // Alpha divides by 256, so the default 255 gives about 0.996, and a CNG_TP value of 128
          // gives 0.5.
          model.getLayer(layer).setAlpha(this.putAlphas[i] / 256.0F);
          if (motionId != ResourceLoader.NONE) {
            Mesh motion = (Mesh) ResourceLoader.get(motionId);
            // The animation clock is stored per PUT index, and it is reset per PUT index when the
            // script loads.
            float time = this.putTimes[i];
            GameView.gridRenderer.setSkeleton(model.data);
            GameView.gridRenderer.applyAnimation(motion.mesh, time);
            float nextTime = time + frameStep;
            // The clock wraps to 0 once the next step reaches the mesh's getScale() length, e.g.
            // with length 1.0 at 30 fps it restarts after about 30 frames.
            float wrapped = motion.mesh.getScale() <= nextTime ? 0.0F : nextTime;
            this.putTimes[i] = wrapped;
          }

          Graphics.setMapSource(model, modelStack);
          ++this.drawnSprites;
        }
      }
    }

    TileMap mapTile = Game.getModel(20000);
    Mesh mapMesh = Game.getMesh(20000);
    if (mapTile == null || mapMesh == null) {
      return;
    }

    GameView.gridRenderer.setSkeleton(mapTile.data);
    GameView.gridRenderer.applyAnimation(mapMesh.mesh, animTime);
    animTime += frameStep;
    if (mapMesh.mesh.getScale() <= animTime) {
      animTime = 0.0F;
    }

    // Hit-box centres are tiles, and 5 world units per tile places them; only boxes within 100
    // units of center (100 squared is 10000) get a marker, set on the terrain height at that
    // point.
    for (int i = 0; i < this.hitBoxCount; ++i) {
      float dx = 5.0F * this.hitBoxCentres[i][0] - center.x;
      float dz = 5.0F * this.hitBoxCentres[i][1] - center.z;
      if (!(10000.0F < dx * dx + dz * dz)) {
        float y = getHeightAt(5.0F * this.hitBoxCentres[i][0], 5.0F * this.hitBoxCentres[i][1]);
        modelStack.reset();
        modelStack.translate(5.0F * this.hitBoxCentres[i][0], y, 5.0F * this.hitBoxCentres[i][1]);
        Graphics.setMapSource(mapTile, modelStack);
      }
    }
  }

  /**
   * Each walker whose update reports false is stopped and its slot freed, so finished effects
   * leave the pool in the same frame.
   */
  public final void updateEffects(Camera camera) {
    for (int i = 0; i < 128; ++i) {
      Walker effect = this.effects[i];
      if (effect != null && !effect.update(camera)) {
        effect.stop();
        this.effects[i] = null;
        --this.effectCount;
      }
    }
  }

  public final void setPaused(boolean value) {
    if (value) {
      this.stateFlags |= 2;
    } else {
      this.stateFlags &= ~2;
    }
  }

  public final boolean isRunning() {
    return (this.stateFlags & 1) > 0;
  }

  /**
   * Links the entity at the head of the list. It fails on null, on an entity from another map,
   * when the entity is already listed, or when none of the 256 entries is free (both links -2).
   * The new head gets secondary -1, and the old head's secondary points back to it; e.g. into an
   * empty list (head -2), the new entry has primary -2 and becomes head.
   */
  public final boolean addEntity(Entity entity) {
    boolean added;
    if (entity == null) {
      added = false;
    } else if (entity.mapId != this.mapId) {
      added = false;
    } else {
      HashIndex entities = this.entityList;
      if (entities.indexOf(entity) == -2) {
        int slot = 0;
        while (true) {
          if (slot >= 256) {
            slot = -2;
            break;
          }
          if (entities.entries[slot].primary == -2 && entities.entries[slot].secondary == -2) {
            break;
          }
          slot++;
        }

        if (slot == -2) {
          return false;
        }

        SlotState state = entities.entries[slot];
        state.count = entity.kind;
        state.depth = entity.id;
        state.primary = entities.head;
        state.secondary = -1;
        entities.head = slot;
        if (state.primary >= 0) {
          entities.entries[state.primary].secondary = slot;
        }

        return true;
      }
      added = false;
    }

    return added;
  }

  /**
   * Updates each active entity with the camera's direction (0..7, which the sprites face from) and
   * the wall-clock time since the last call. Entities that ask for sync are released only after the
   * traversal, so the list is not changed while it is being walked.
   */
  public final void updateEntities(int facing) {
    // The active-entity arrays and the sync arrays each hold 500 entries, so one pass can record
    // up to 500 entities.
    int[] activeKinds = new int[500];
    int[] activeIds = new int[500];

    int syncCount = 0;
    int[] syncKinds = new int[500];
    int[] syncIds = new int[500];

    HashIndex entities = this.entityList;
    int cursor = entities.head;
    if (cursor != -2) {
      long now = System.currentTimeMillis();
      int delta = 0;
      if (0L < this.lastUpdateTime) {
        delta = (int) (now - this.lastUpdateTime);
      }

      this.lastUpdateTime = now;
      int activeCount = 0;

      do {
        SlotState slot = entities.entries[cursor];
        // Entities are looked up by the kind and id stored in the entry, so each listed entry must
        // still resolve in GameScene.
        Entity entity = GameScene.findEntity(slot.count, slot.depth);
        if (entity.isActive()) {
          entity.update(facing, delta);
          if (entity.needsSync()) {
            syncKinds[syncCount] = entity.kind;
            syncIds[syncCount] = entity.id;
            ++syncCount;
          }

          entity.endUpdate();
          activeKinds[activeCount] = slot.count;
          activeIds[activeCount] = slot.depth;
          ++activeCount;
        }

        cursor = slot.primary;
      } while (cursor != -2);

      // Release runs in a second pass; removing during the walk would change the primary links the
      // loop is following.
      for (int i = 0; i < syncCount; ++i) {
        Entity entity = GameScene.findEntity(syncKinds[i], syncIds[i]);
        // Kind-1 units release party slots, summon, board, sound and resources in this order
        // before being unlinked; kind-2 units reset their turn first.
        if (entity.kind == 1) {
          ((Unit2) entity).releasePartySlots();
          ((Unit2) entity).releaseSummon();
          ((Unit2) entity).showNearbyTiles();
          ((Unit2) entity).releaseBoard();
          ((SpriteObject) ((Unit2) entity).sprite).releaseSound();
          ((Unit2) entity).releaseResources();
        } else if (entity.kind == 2) {
          ((BattleUnit) entity).resetTurn();
          ((BattleUnit) entity).releaseResources();
        }

        this.removeEntity(entity);
        GameScene.releaseSlot(entity.kind, entity.id);
      }

      Unit.tickPendingEffects(delta);
      Unit.tickSlotEffects(delta);
      // Only delta is added, so time spent before the first call never counts toward the 10-second
      // limit.
      this.elapsedMillis += delta;
      if (10000 <= this.elapsedMillis) {
        this.paused = false;
      }
    }
  }

  /**
   * Draws the minimap at (screen width - 130, 32), 128 pixels square. The background bitmap is
   * stretched to fit and outlined 2 pixels outside. Entities appear as crosses coloured by
   * relation: self first, then party, guild and other kind-1 units, then kind-16 entities, with
   * hit-box centres and group icons on top.
   */
  public final void drawMinimap(Graphics g) {
    int originX = GameView.getScreenWidth() - 128 - 2;
    if (this.backgroundId != ResourceLoader.NONE) {
      BitmapImage image = (BitmapImage) ResourceLoader.get(this.backgroundId);
      if (image == null) {
        return;
      }

      g.drawImageRegion(image, originX, 32, 128, 128, 0, 0, image.getWidth(), image.getHeight());
      g.setColor(-1);
      g.drawRectOutline(originX - 2, 30, 132, 132);
    }
    Unit2 self = SyncWorker.currentSlotRecord();

    HashIndex entities = this.entityList;
    int cursor = entities.head;
    if (cursor != -2) {
      do {
        SlotState slot = entities.entries[cursor];
        Entity entity = GameScene.findEntity(slot.count, slot.depth);
        if (entity.isActive()) {
          // Cells scale by 128/100, so a 100-cell-wide map fills the minimap, e.g. cellX 75 lands
          // at 96 pixels.
          int px = entity.cellX * 128 / 100;
          int py = entity.cellY * 128 / 100;
          if (entity == SyncWorker.currentSlotRecord()) {
            drawCrossMarker(g, originX + px, py + 32, -65281);
          } else if (entity.kind == 1) {
            Unit2 unit2 = (Unit2) entity;
            // Kind-1 units with effect flag 6 or 56 get no cross at all.
            if (!unit2.hasEffectFlag(6) && !unit2.hasEffectFlag(56)) {
              if (unit2.partyId != 0 && self != null && self.partyId == unit2.partyId) {
                drawCrossMarker(g, originX + px, py + 32, -8388353);
              } else if (unit2.guildId != 0 && self != null && self.guildId == unit2.guildId) {
                drawCrossMarker(g, originX + px, py + 32, 16711935);
              } else {
                drawCrossMarker(g, originX + px, py + 32, -13369345);
              }
            }
          } else if (entity.kind == 16) {
            drawCrossMarker(g, originX + px, py + 32, -16776961);
          }
        }
        cursor = slot.primary;
      } while (cursor != -2);
    }

    for (int i = 0; i < this.hitBoxCount; ++i) {
      drawCrossMarker(g, this.hitBoxCentres[i][0] * 128 / 100 + originX, this.hitBoxCentres[i][1] * 128 / 100 + 32, 16777215);
    }

    // markers blink once per two seconds
    if (System.currentTimeMillis() % 2000L < 1000L) {
      int ownId = Game.state.getOpenId();
      if (ownId != 0) {
        int[][] groups = Game.state.getOpenGrid(ownId);
        if (groups != null) {
          for (int i = 0; i < 10; ++i) {
            this.drawEffectIcons(g, groups[i]);
          }
        }
      }

      for (int i = 0; i < 10; ++i) {
        int memberId = Game.state.getBookId(i);
        if (memberId != 0) {
          int[][] groups = Game.state.getOpenGrid(memberId);
          if (groups != null) {
            for (int j = 0; j < 10; ++j) {
              this.drawEffectIcons(g, groups[j]);
            }
          }
        }
      }
    }
  }

  /**
   * Writes each active entity's id, cell and per-kind numbers as text stacked above its projected
   * position.
   */
  public final void drawEntityDebug(Graphics g, MatrixStack stack, float partial, int scrollX, int scrollY) {
    HashIndex entities = this.entityList;
    int cursor = entities.head;
    if (cursor != -2) {
      g.setColorRgb(255, 255, 255);
      g.setFontSize(0);

      do {
        SlotState slot = entities.entries[cursor];
        Entity entity = GameScene.findEntity(slot.count, slot.depth);
        if (entity.isActive()) {
          UiUtil.projectPoint(stack, partial, scrollX, scrollY, entity.position, tmpVec);
          int sx = (int) tmpVec.x;
          int sy = (int) tmpVec.y;
          g.setColorRgb(255, 255, 255);
          g.setFontSize(0);
          g.drawTextStyled("" + entity.id, sx, sy, 2, 1, Graphics.rgb(32, 32, 32));
          g.setFontSize(0);
          g.drawTextStyled("c " + entity.cellX + "," + entity.cellY, sx, sy - 32, 2, 1, Graphics.rgb(32, 32, 32));
          if (entity.kind == 2) {
            g.drawTextStyled("a " + ((BattleUnit) entity).getActionX() + "," + ((BattleUnit) entity).getActionY(), sx, sy - 32 + 12, 2, 1, Graphics.rgb(32, 32, 32));
          }

          g.setColorRgb(255, 255, 255);
          if (entity.kind == 1) {
            g.drawTextStyled("h=" + ((Unit2) entity).getHealth() + " s=" + ((Unit2) entity).getEnergy(), sx, sy - 32 + 24, 2, 1, Graphics.rgb(32, 32, 32));
          } else if (entity.kind == 2) {
            g.drawTextStyled("hp=" + ((BattleUnit) entity).getHealth(), sx, sy - 32 + 24, 2, 1, Graphics.rgb(32, 32, 32));
          } else if (entity.kind == 8) {
            g.drawTextStyled("pi=" + ((AreaSpell) entity).getExtra(), sx, sy - 32 + 24, 2, 1, Graphics.rgb(32, 32, 32));
          }
        }

        cursor = slot.primary;
      } while (cursor != -2);
    }
  }

  /**
   * Draws mode-0 placements on a coarse grid. Their order among mode-0 placements gives a cell in
   * rows of width/20; e.g. width 200 gives 10 columns, so the 24th (index 23) is cell (3, 2). A
   * placement is drawn when showAll is on or it lies within one cell of center's cell, where grid
   * cells are 100 world units.
   */
  public final void drawTerrainGrid(Vector3 center, OrbitCamera camera) {
    MatrixStack view = camera.createViewMatrix();
    this.drawnEffects = 0;
    int cellX = (int) (center.x / 100.0F);
    int cellZ = (int) (center.z / 100.0F);
    int index = -1;

    for (int i = 0; i < this.putCount; ++i) {
      int def = this.putIds[i];
      if (def >= 0 && this.defCount > def && this.instMode[def] == 0) {
        ++index;
        int gx = index % (this.width / 20);
        int gz = index / (this.width / 20);
        int dx = MathUtils.absInt(gx - cellX);
        int dz = MathUtils.absInt(gz - cellZ);
        if (this.showAll || Game.showAll || dx <= 1 && dz <= 1) {
          for (int c = 0; c < 4; ++c) {
            corners[c].copyFrom(this.putCorners[i][c]);
          }

          for (int c = 0; c < 4; ++c) {
            view.rotateVector(corners[c]);
          }

          int modelId = this.instIds[def];
          modelStack.reset();
          modelStack.translate(this.putParams[i][0], this.putParams[i][1], this.putParams[i][2]);
          modelStack.rotateY(this.putParams[i][3]);
          modelStack.scale(this.putParams[i][4], this.putParams[i][5], this.putParams[i][6]);
          System.currentTimeMillis();
          Graphics.setMapSource((TileMap) ResourceLoader.get(modelId), modelStack);
          ++this.drawnEffects;
        }
      }
    }
  }

  public final boolean isPaused() {
    return (this.stateFlags & 2) > 0;
  }

  public final boolean isInsideMap(int tx, int ty) {
    return tx >= 0 && this.width > tx && ty >= 0 && this.height > ty;
  }

  /**
   * Combines both masks. Kind 2 is blocked by bit 4, and kinds 6 and 7 by bit 1, while any other
   * kind is never blocked inside the map. Outside the map only kind 6 is blocked. The masks must
   * exist, so hasCellData must be true first.
   */
  public final boolean isBlocked(int tx, int ty, int kind) {
    boolean blocked;
    if (tx >= 0 && tx < this.width && ty >= 0 && ty < this.height) {
      int flags = this.blockMask[this.width * ty + tx] | this.passableMask[this.width * ty + tx];
      switch (kind) {
        case 2:
          if ((flags & 4) != 0) {
            return true;
          }
          break;
        case 6:
        case 7:
          if ((flags & 1) != 0) {
            return true;
          }
          break;
        default:
          break;
      }

      blocked = false;
    } else {
      blocked = kind == 6;
    }

    return blocked;
  }

  /**
   * Unlinks a listed entity: secondary -2 marks an entry not in the list, and secondary -1 marks
   * the head, whose removal moves head to the next entry.
   */
  public final boolean removeEntity(Entity entity) {
    boolean removed;
    if (entity == null) {
      removed = false;
    } else if (entity.mapId != this.mapId) {
      removed = false;
    } else {
      HashIndex entities = this.entityList;
      int slot = entities.indexOf(entity);
      if (slot == -2) {
        removed = false;
      } else {
        SlotState state = entities.entries[slot];
        if (state.secondary == -2) {
          removed = false;
        } else {
          if (state.primary != -2) {
            entities.entries[state.primary].secondary = state.secondary;
          }

          if (state.secondary == -1) {
            entities.head = state.primary;
          } else {
            entities.entries[state.secondary].primary = state.primary;
          }

          state.reset();
          removed = true;
        }
      }
    }

    return removed;
  }

  /**
   * Cells outside the map report no flags, so hasTileFlag is false there.
   */
  public final int getTileFlags(int tx, int ty) {
    int flags;
    if (tx >= 0 && tx < this.width && ty >= 0 && ty < this.height) {
      int index = this.width * ty + tx;
      byte mask = this.blockMask[index];
      flags = this.passableMask[index] | mask;
    } else {
      flags = 0;
    }

    return flags;
  }

  /**
   * True once a cell file of this map's size has been loaded, so isBlocked and the path search
   * can be used.
   */
  public final boolean hasCellData() {
    return this.blockMask != null && this.passableMask != null;
  }

  public final boolean hasTileFlag(int tx, int ty, int flag) {
    return (this.getTileFlags(tx, ty) & flag) != 0;
  }

  /**
   * True when an area spell covers the tile (bit 8 of the run-time mask).
   */
  public final boolean isEffectTile(int tx, int ty) {
    return this.hasTileFlag(tx, ty, 8);
  }

  /**
   * True when the area of spell 376 covers the tile (bit 16 of the run-time mask).
   */
  public final boolean isTileMarked(int tx, int ty) {
    return this.hasTileFlag(tx, ty, 16);
  }

  public final boolean isPvpMode() {
    return this.pvpMode;
  }

  public final boolean isBattleActive() {
    return this.battleActive;
  }

  public final boolean isDamageScaled() {
    return this.damageScaled;
  }

  public final boolean isHalved() {
    return this.halved;
  }

  public final boolean isEffectsSuppressed() {
    return this.effectsSuppressed;
  }

  /**
   * Centres the map title on a 36-pixel panel padded 24 pixels each side, 20 or 50 pixels below
   * screen centre depending on the frame state.
   */
  public final void drawTitle(Graphics g) {
    int screenW = GameView.getScreenWidth();
    int screenH = GameView.getScreenHeight();
    int[] colors = new int[]{Graphics.rgb(204, 255, 255), Graphics.rgb(0, 51, 204)};
    int pad = 24;
    int textW = g.measureText(this.mapTitle) + pad * 2;
    int offsetY;
    if (GameView.getFrameStateA() != 0) {
      offsetY = 20;
    } else {
      offsetY = 50;
    }

    UiUtil.fillPanel(g, screenW / 2 - textW / 2, screenH / 2 + offsetY, textW, 36, UiUtil.panelColor, 1);
    g.setColor(colors[0]);
    g.drawTextStyled(this.mapTitle, screenW / 2, screenH / 2 + offsetY + 18, 18, 4, colors[1]);
  }

  /**
   * Draws a speech bubble for each active labelled kind-1 entity that has a description, offset
   * 120 pixels up and left of its projected position.
   */
  public final void drawNameLabels(Graphics g, MatrixStack stack, float partial, int scrollX, int scrollY) {
    HashIndex entities = this.entityList;
    int cursor = entities.head;
    if (cursor != -2) {
      g.setColorRgb(255, 255, 255);
      g.setFontSize(0);

      while (cursor != -2) {
        SlotState slot = entities.entries[cursor];
        if (slot.count != 1) {
          cursor = slot.primary;
        } else {
          Entity entity = GameScene.findEntity(slot.count, slot.depth);
          if (entity.isActive() && entity.label != null && ((Unit2) entity).description != null) {
            UiUtil.projectPoint(stack, partial, scrollX, scrollY, entity.position, tmpVec);
            UiUtil.drawBubble(g, (int) tmpVec.x - 120, (int) tmpVec.y - 120, entity.label, ((Unit2) entity).description);
          }

          cursor = slot.primary;
        }
      }
    }
  }

  public final boolean isPausedAlias() {
    return this.isPaused();
  }

  /**
   * Starts a pooled walker and stores it in the first free slot. When effectCount is below 128 but
   * no slot is null, the walker is still returned but is not tracked, so updateEffects never
   * updates it.
   */
  public final Walker spawnEffect(int kind, int spriteId) {
    if (128 <= this.effectCount) {
      return null;
    } else {
      Walker effect = GameScene.acquire();
      if (effect != null) {
        effect.start(kind, spriteId);

        for (int i = 0; i < 128; ++i) {
          if (this.effects[i] == null) {
            this.effects[i] = effect;
            ++this.effectCount;
            return effect;
          }
        }

        return effect;
      } else {
        return null;
      }
    }
  }

  public final void clearUnitSlots() {
    for (int i = 0; i < 38; ++i) {
      this.unitSlots[i] = null;
    }

    this.unitCount = 0;
  }

  /**
   * Own unit shows health and energy bars when option 6 is on; members of the party group show
   * health unless hidden by effect flag 6 or 56. The fill is 80 pixels at 100 percent, e.g. 50
   * percent draws 40 pixels, and the energy bar sits 6 pixels below the health bar.
   */
  public final void drawHealthBars(Graphics g, MatrixStack stack, float partial, int scrollX, int scrollY) {
    int partyGroup = Game.getPartyGroup();
    Unit2 player = SyncWorker.currentSlotRecord();
    HashIndex entities = this.entityList;
    int slot = entities.allocate();
    Unit2 unit = (Unit2) entities.findEntry(slot, 1);
    while (unit != null) {
      boolean showHealth = false;
      boolean showEnergy = false;
      if (player == unit) {
        if (Game.option(6) > 0) {
          showEnergy = true;
          showHealth = true;
        }
      } else if (partyGroup > 0 && partyGroup == unit.partyId) {
        showHealth = true;
        if (unit.hasEffectFlag(6) || unit.hasEffectFlag(56)) {
          showHealth = false;
        }
      }

      if (!showHealth && !showEnergy) {
        unit = (Unit2) entities.findEntry(slot, 1);
        continue;
      }

      UiUtil.projectPoint(stack, partial, scrollX, scrollY, unit.position, tmpVec);
      int sx = (int) tmpVec.x;
      int sy = (int) tmpVec.y;
      if (showHealth) {
        g.setColorArgb(0, 0, 0, 192);
        g.fillRect(sx - 40 - 2, sy + 6, 84, 8);
        g.setColorRgb(97, 191, 88);
        g.fillRect(sx - 40, sy + 6 + 2, unit.getHealthPercent() * 80 / 100, 4);
      }

      if (showEnergy) {
        g.setColorArgb(0, 0, 0, 192);
        g.fillRect(sx - 40 - 2, sy + 12, 84, 8);
        g.setColorRgb(87, 191, 180);
        sy += 12;
        g.fillRect(sx - 40, sy + 2, unit.getEnergyPercent() * 80 / 100, 4);
      }

      unit = (Unit2) entities.findEntry(slot, 1);
    }

    entities.release(slot);
  }

  /**
   * True when an active kind-4 entity stands on the cell; cells outside the map are always false.
   */
  public final boolean hasStairsAt(int tx, int ty) {
    boolean found;
    if (tx >= 0 && this.width > tx) {
      if (ty >= 0 && this.height > ty) {
        HashIndex entities = this.entityList;
        int cursor = entities.head;
        if (cursor != -2) {
          SlotState slot;
          do {
            slot = entities.entries[cursor];
            Entity entity = GameScene.findEntity(slot.count, slot.depth);
            if (entity != null && entity.isActive() && entity.kind == 4 && entity.cellX == tx && entity.cellY == ty) {
              return true;
            }

            cursor = slot.primary;
          } while (cursor != -2);
        }
        found = false;
      } else {
        found = false;
      }
    } else {
      found = false;
    }

    return found;
  }

  /**
   * Two passes: the first counts values whose bits 16 to 23 are 7, 9, 13 or 15, and the second
   * fills [value, extra] rows. Returns null, not an empty array, when none match.
   */
  public final int[][] buildUnitGroups() {
    int count = 0;

    for (int i = 0; i < this.pairCount; ++i) {
      int group = getSecondByte(this.values[i]);
      if (group == 7 || group == 9 || group == 13 || group == 15) {
        ++count;
      }
    }

    int[][] groups;
    if (count > 0) {
      groups = new int[count][2];
      int next = 0;
      for (int i = 0; i < this.pairCount; ++i) {
        int group = getSecondByte(this.values[i]);
        if (group == 7 || group == 9 || group == 13 || group == 15) {
          groups[next][0] = this.values[i];
          groups[next][1] = this.extras[i];
          ++next;
        }
      }
    } else {
      groups = null;
    }

    return groups;
  }

  /**
   * Returns the id of an active spell-512 entity within one tile of (tx, ty) on both axes whose
   * own centre cell (3, 3 in its 7x7 grid) still has coverage, or -1.
   */
  public final int findTypedUnitId(int tx, int ty) {
    int result = -1;
    HashIndex entities = this.entityList;
    int slot = entities.allocate();
    AreaSpell spell = (AreaSpell) entities.findEntry(slot, 8);

    while (spell != null) {
      if (!spell.isActive()) {
        spell = (AreaSpell) entities.findEntry(slot, 8);
      } else if (spell.getSpellId() != 512) {
        spell = (AreaSpell) entities.findEntry(slot, 8);
      } else {
        int dx = tx - spell.getTileX();
        int dy = ty - spell.getTileY();
        boolean within = MathUtils.absInt(dx) <= 1 && MathUtils.absInt(dy) <= 1;
        if (!within) {
          spell = (AreaSpell) entities.findEntry(slot, 8);
        } else if (spell.getTileCount(3, 3) > 0) {
          result = spell.id;
          break;
        } else {
          spell = (AreaSpell) entities.findEntry(slot, 8);
        }
      }
    }

    entities.release(slot);
    return result;
  }

  /**
   * Releases textures loaded from the extra table and forgets which table it was, so the next
   * loadLevelScript loads them again.
   */
  public final void clearBuffers() {
    for (int i = 0; i < this.pendingCount; ++i) {
      ResourceLoader.release(this.pendingHandles[i]);
      this.pendingHandles[i] = 0;
    }

    this.pendingCount = 0;
    this.fieldId = 0;
  }

  /**
   * Draws a health bar above each active kind-1 or kind-2 unit (mask 3) that is in mode 4 or has a
   * non-zero range. The fill is clamped to 0..80 pixels, e.g. 30 of 120 HP draws 20, and a max HP
   * of 0 draws the full 80.
   */
  public final void drawTeamBars(Graphics g, MatrixStack stack, float partial, int scrollX, int scrollY) {
    HashIndex entities = this.entityList;
    g.setColorRgb(255, 0, 0);
    g.setFontSize(0);
    int slot = entities.allocate();
    Unit unit = (Unit) entities.findEntry(slot, 3);

    while (unit != null) {
      if (!unit.isActive()) {
        unit = (Unit) entities.findEntry(slot, 3);
      } else if (unit.getMode() != 4 && unit.getRange() == 0) {
        unit = (Unit) entities.findEntry(slot, 3);
      } else {
        int maxHp = unit.getMaxHp();
        int curHp = unit.getHealth();
        int widthPct;
        if (maxHp > 0) {
          widthPct = curHp * 80 / maxHp;
        } else {
          widthPct = 80;
        }

        int clamped = widthPct < 0 ? 0 : (80 < widthPct ? 80 : widthPct);
        UiUtil.projectPoint(stack, partial, scrollX, scrollY, unit.position, tmpVec);
        int sx = (int) tmpVec.x;
        int sy = (int) tmpVec.y;
        g.setColorArgb(0, 0, 0, 204);
        g.fillRect(sx - 42, sy - 80, 84, 8);
        g.setColorArgb(0, 255, 0, 204);
        g.fillRect(sx - 40, sy - 80 + 2, clamped, 4);
        unit = (Unit) entities.findEntry(slot, 3);
      }
    }

    entities.release(slot);
  }

  /**
   * True when any in-map cell of the 3x3 block around and including the tile is blocked for kind
   * 7, i.e. has bit 1 set.
   */
  public final boolean hasWalkableNeighbour(int tx, int ty) {
    for (int dy = -1; dy <= 1; ++dy) {
      for (int dx = -1; dx <= 1; ++dx) {
        int nx = tx + dx;
        int ny = ty + dy;
        if (nx >= 0 && this.width > nx && ny >= 0 && this.height > ny && this.isBlocked(nx, ny, 7)) {
          return true;
        }
      }
    }

    return false;
  }

  public final void releaseScene() {
    this.entityList.clear();
  }

  /**
   * Loads the unit animations and sprite sheet named by key 2. Returns 0 when no resource is set
   * and -1 when the data cannot be read or parsed. It expects unitSlots[0..unitCount-1] to be
   * non-null, and mobAnims is sized to unitCount even though only type-1 slots that are not
   * special get an animation.
   */
  public final int loadUnitSprites() {
    int resourceId = this.findValueByKey(2);
    if (resourceId == 0) {
      return 0;
    } else {
      byte[] bytes = Game.resources.loadFrameData(resourceId, true);
      if (bytes == null) {
        return -1;
      } else {
        DataTable dt = new DataTable();
        if (!dt.load(bytes)) {
          return -1;
        } else {
          if (Game.gcEnabled) {
            System.gc();
          }

          Game.sprite2Count = 1;
          Game.sprite2 = new FrameSet2[1];
          Game.mobAnims = new app.roms.battle.TileMap[Game.mobCount = this.unitCount];
          Game.mobIds = new int[Game.mobCount];
          System.gc();

          for (int i = 0; i < Game.mobCount; ++i) {
            ItemData item = this.unitSlots[i];
            if (item.type == 1 && !BattleUnit.isSpecial(item.code)) {
              BinaryBuffer blob = dt.getByName("mob_" + item.id + "_mact.zip");
              JarArchive arc = JarArchive.parse(blob);
              blob.clear();

              if (Game.gcEnabled) {
                System.gc();
              }

              BinaryBuffer entry = arc.findEntry(arc.getName(0));
              Game.mobAnims[i] = app.roms.battle.TileMap.parse(entry, 2);
              Game.mobIds[i] = item.id;

              entry.clear();
              arc.close();
            }
          }

          System.gc();
          // A map-specific sprite sheet is tried first, then the shared one; the second lookup is
          // not checked before parsing.
          BinaryBuffer spriteBlob = dt.getByName("mob_" + this.mapId + "_mspr_0.zip");
          if (spriteBlob == null) {
            spriteBlob = dt.getByName("mob_mspr_0.zip");
          }

          JarArchive archive = JarArchive.parse(spriteBlob);
          spriteBlob.clear();

          if (Game.gcEnabled) {
            System.gc();
          }

          BinaryBuffer entry = archive.findEntry(archive.getName(0));
          boolean filtered = Game.useSpriteFilter && Game.spriteFilter[1];

          Game.sprite2[0] = FrameSet2.load(entry, 3, filtered);
          Sprite sprite = (Sprite) ResourceLoader.get(Game.sprite2[0].handle);
          if (Game.applyOverrides) {
            if (Game.overrideFlags[1]) {
              sprite.activate();
            } else {
              sprite.deactivate();
            }

            Game.sprite2[0].dirty = Game.overrideValues[1];
          }

          sprite.image.upload();
          entry.clear();
          archive.close();
          if (Game.gcEnabled) {
            System.gc();
          }

          dt.clear();
          return 0;
        }
      }
    }
  }

  /**
   * Loads NPC animations named npc_<id>.mact and the npc.mspr sheet from the archive under key 3.
   * The NPC tables are sized to npcCount before the key is checked, so they exist even when 0 is
   * returned for a missing resource. Without overrides the sheet is always activated.
   */
  public final int loadNpcSprites() {
    Game.npcAnims = new app.roms.battle.TileMap[Game.npcCount = this.npcCount];
    Game.npcIds = new int[Game.npcCount];
    int resourceId = this.findValueByKey(3);
    if (resourceId == 0) {
      return 0;
    } else {
      byte[] bytes = Game.resources.loadFrameData(resourceId, true);
      if (bytes == null) {
        return -1;
      } else {
        if (Game.gcEnabled) {
          System.gc();
        }

        BinaryBuffer blob = BinaryBuffer.wrapBytes(bytes, bytes.length);
        JarArchive archive = JarArchive.parse(blob);
        blob.clear();
        if (Game.gcEnabled) {
          System.gc();
        }

        for (int i = 0; i < Game.npcCount; ++i) {
          int npcId = this.npcIds[i];
          BinaryBuffer entry = archive.findEntry("npc_" + npcId + ".mact");
          Game.npcAnims[i] = app.roms.battle.TileMap.parse(entry, 0);
          Game.npcIds[i] = npcId;
          entry.clear();
        }

        if (Game.gcEnabled) {
          System.gc();
        }

        BinaryBuffer entry = archive.findEntry("npc.mspr");
        boolean filtered = Game.useSpriteFilter && Game.spriteFilter[2];
        Game.sprite5[Game.npcSpriteSlot] = FrameSet2.load(entry, 3, filtered);
        Sprite sprite = (Sprite) ResourceLoader.get(Game.sprite5[Game.npcSpriteSlot].handle);
        if (Game.applyOverrides) {
          if (Game.overrideFlags[2]) {
            sprite.activate();
          } else {
            sprite.deactivate();
          }

          Game.sprite5[Game.npcSpriteSlot].dirty = Game.overrideValues[2];
        } else {
          sprite.activate();
        }

        sprite.image.upload();
        entry.clear();
        archive.close();
        if (Game.gcEnabled) {
          System.gc();
        }

        return 0;
      }
    }
  }

  /**
   * Rebuilds passableMask from scratch. Area spells mark each covered cell of their 7x7 grid with
   * bit 8, and spell 336 also adds bit 1, so its area blocks kinds 6 and 7; spell 376 adds bit 16.
   * Units then mark a square for each listed effect whose value is 1 to 10, using bit 32 for the
   * first ten ids and bit 64 for the rest.
   */
  public final void rebuildTileFlags() {
    for (int y = 0; y < this.height; ++y) {
      for (int x = 0; x < this.width; ++x) {
        this.passableMask[this.width * y + x] = 0;
      }
    }

    HashIndex entities = this.entityList;
    int slot = entities.allocate();
    AreaSpell spell = (AreaSpell) entities.findEntry(slot, 8);

    while (spell != null) {
      if (!spell.isActive()) {
        spell = (AreaSpell) entities.findEntry(slot, 8);
      } else {
        int flag;
        if (spell.getSpellId() == 336) {
          flag = 9;
        } else {
          flag = 8;
        }

        if (spell.getSpellId() == 376) {
          flag |= 16;
        }

        int sx = spell.getTileX();
        int sy = spell.getTileY();

        for (int yy = 0; yy < 7; ++yy) {
          for (int xx = 0; xx < 7; ++xx) {
            if (spell.tileCounts[yy][xx] > 0) {
              this.orTileFlags(sx - 3 + xx, sy - 3 + yy, flag);
            }
          }
        }

        spell = (AreaSpell) entities.findEntry(slot, 8);
      }
    }

    entities.release(slot);
    int[] ids = new int[]{86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 101, 111, 112, 113, 114, 115, 116};
    int unitSlot = entities.allocate();
    Unit unit = (Unit) entities.findEntry(unitSlot, 1);

    while (unit != null) {
      if (!unit.isActive()) {
        unit = (Unit) entities.findEntry(unitSlot, 1);
      } else {
        for (int i = 0; i < ids.length; ++i) {
          int id = ids[i];
          int count = unit.getEffectValue(id);
          if (count > 0 && count <= 10) {
            int flag = i < 10 ? 32 : 64;
            SkillData skill = SkillTable.getSkill(Unit.findItemForCode(id));
            // The square's radius is (category - 1) / 2, e.g. category 5 marks a 5x5 square
            // centred on the unit, and category 1 marks only its own cell.
            int radius = (skill.category - 1) / 2;
            int ux = unit.getTileX();
            int uy = unit.getTileY();

            for (int dy = -radius; dy <= radius; ++dy) {
              for (int dx = -radius; dx <= radius; ++dx) {
                this.orTileFlags(ux + dx, uy + dy, flag);
              }
            }
          }
        }

        unit = (Unit) entities.findEntry(unitSlot, 1);
      }
    }

    entities.release(unitSlot);
  }

  public final void updateEffectSlots() {
    for (int i = 0; i < 128; ++i) {
      Walker effect = this.effects[i];
      if (effect != null) {
        effect.draw();
      }
    }
  }

  /**
   * On two specific maps, spawns two markers at random tiles within 10 of the player once per
   * elapsed second. nextInt(21) gives 0..20, so the offset runs from -10 to 10. Tiles blocked for
   * kind 6, including those off the map, get none, and the tile centre in world units is tx * 5 +
   * 2.5, e.g. tile 12 gives 62.5.
   */
  public final void spawnTargetMarkers() {
    if (this.mapId == 8478722 || this.mapId == 8478723) {
      Unit2 player = SyncWorker.currentSlotRecord();
      if (player != null) {
        int second = this.elapsedMillis / 1000;
        if (this.lastSpawnSecond < second) {
          for (int i = 0; i < 2; ++i) {
            int tx = player.getTileX() - 10 + Game.random.nextInt(21);
            int ty = player.getTileY() - 10 + Game.random.nextInt(21);

            if (!this.isBlocked(tx, ty, 6)) {
              Walker marker = GameScene.map.spawnEffect(1, 15201);
              if (marker != null) {
                marker.setPosition(new Vector3(tx * 5.0F + 2.5F, GameScene.map.getHeightAt(tx * 5.0F + 2.5F, ty * 5.0F + 2.5F), ty * 5.0F + 2.5F));
              }
            }
          }

          this.lastSpawnSecond = second;
        }
      }
    }
  }

  /**
   * Drops every walker reference without calling stop, unlike removeEffect and updateEffects.
   */
  public final void resetEffectSlots() {
    for (int i = 0; i < 128; ++i) {
      this.effects[i] = null;
    }

    this.effectCount = 0;
  }

  /**
   * Parses the level script and rebuilds the scene. Width, height and cellCount must already be
   * set, because elevation and cell loading size their data from them. Lines tagged "1" load
   * assets, and lines tagged "2" define instances and placements. A model must be loaded and its
   * DEF_INST seen before any PUT or SET_TEX that uses it. Returns -1 when the script resource
   * cannot be read, otherwise 0.
   */
  public final int loadLevelScript() {
    for (int i = 0; i < 256; ++i) {
      this.instMode[i] = 0;
      this.instIds[i] = 0;
      this.secondaryIds[i] = ResourceLoader.NONE;
    }

    this.defCount = 0;

    for (int i = 0; i < 256; ++i) {
      this.putIds[i] = -1;
    }

    this.putCount = 0;
    this.showAll = true;
    shadowIndex = ResourceLoader.NONE;
    this.blockMask = null;
    this.passableMask = null;
    this.heightGridSize = 0;
    this.heightGrid = null;
    this.navGrid = null;
    this.backgroundId = ResourceLoader.NONE;

    int tileSet = 0;
    // The first value whose bits 16 to 23 equal 15 selects the tile set; a change from the
    // previous field frees the textures held from the old extra table.
    for (int i = 0; i < this.pairCount; ++i) {
      if (getSecondByte(this.values[i]) == 15) {
        tileSet = this.values[i];
        break;
      }
    }

    if (tileSet != this.fieldId) {
      this.clearBuffers();
    }

    int scriptId = this.findValueByKey(1);
    byte[] bytes = Game.resources.loadFrameData(scriptId, true);
    if (bytes == null) {
      return -1;
    } else {
      DataTable table = new DataTable();

      if (!table.load(bytes)) {
        return -1;
      } else {
        int extraId = this.findValueByKey(7);
        DataTable extraTable = null;
        if (extraId > 0) {
          byte[] extraBytes = Game.resources.loadFrameData(extraId, true);
          extraTable = new DataTable();
          extraTable.load(extraBytes);
          this.fieldId = extraId;
        }

        BinaryBuffer blob = table.getById(this.findValueByKey(5));
        JarArchive archive = JarArchive.parse(blob);
        blob.clear();
        BinaryBuffer entry = archive.findEntry(archive.getName(0));
        String text = new String(entry.getData());
        entry.clear();
        archive.close();
        // At most 500 lines are read, each split into up to 24 comma fields.
        String[] lines = new String[500];
        int lineCount = Utils.splitLines(text, lines.length, lines);
        int deferred = 0;
        for (int i = 0; i < lineCount; ++i) {
          String[] fields = new String[24];
          Utils.splitOn(lines[i], fields.length, fields, ',');
          if (fields[0] != null) {
            String kindTag = fields[0];
            if (kindTag.compareTo("1") == 0) {
              String cmd = fields[1];
              int id = Integer.parseInt(fields[2]);
              if (cmd.compareTo("TEX") == 0) {
                // TEX skips ids already registered; otherwise the extra table is tried first,
                // whose textures clearBuffers releases, then the main table.
                if ((Sprite) ResourceLoader.get(id) == null) {
                  boolean loaded = false;
                  if (extraTable != null && this.loadAsset(extraTable, 3, id)) {
                    this.pendingHandles[this.pendingCount++] = id;
                    loaded = true;
                  }

                  if (!loaded && this.loadAsset(table, 3, id)) {
                    this.loadedIds[this.loadedCount++] = id;
                  }
                }
              } else if (cmd.compareTo("MOD") == 0) {
                // MOD, MOT and IMG record the id in loadedIds whether or not the load succeeded.
                this.loadAsset(table, 1, id);
                this.loadedIds[this.loadedCount++] = id;
              } else if (cmd.compareTo("MOT") == 0) {
                this.loadAsset(table, 2, id);
                this.loadedIds[this.loadedCount++] = id;
              } else if (cmd.compareTo("IMG") == 0) {
                this.loadAsset(table, 8, id);
                this.loadedIds[this.loadedCount++] = id;
              } else if (cmd.compareTo("ALT") == 0) {
                if (!this.loadAsset(table, 4, id)) {
                }
              } else if (cmd.compareTo("CELL") == 0) {
                this.loadAsset(table, 5, id);
              }
            } else if (kindTag.compareTo("2") == 0) {
              String cmd = fields[1];
              int id;
              int modeValue;
              int secondValue;
              int count;
              if (cmd.compareTo("DEF_INST") == 0) {
                id = Integer.parseInt(fields[2]);
                modeValue = Integer.parseInt(fields[3]);
                secondValue = Integer.parseInt(fields[4]);
                this.instMode[id] = modeValue;
                this.instIds[id] = secondValue;
                this.secondaryIds[id] = ResourceLoader.NONE;
                ++this.defCount;
                // Mode-0 definitions are counted, and a second one turns showAll off, limiting
                // drawTerrainGrid to nearby cells.
                if (modeValue == 0) {
                  ++deferred;
                  if (1 < deferred) {
                    this.showAll = false;
                  }
                }
              } else if (cmd.compareTo("SET_TEX") == 0) {
                id = Integer.parseInt(fields[2]);
                count = Integer.parseInt(fields[3]);
                Texture[] textures = new Texture[count];
                for (int i2 = 0; i2 < count; ++i2) {
                  // Texture pairs start at field 4: a sprite id, then a flag that activates it
                  // when non-zero; the resulting images are bound to the instance's model in
                  // order.
                  int pos = i2 * 2 + 4;
                  Sprite sprite = (Sprite) ResourceLoader.get(Integer.parseInt(fields[pos]));
                  if (Integer.parseInt(fields[pos + 1]) != 0) {
                    sprite.activate();
                  } else {
                    sprite.deactivate();
                  }

                  textures[i2] = sprite.image;
                }
                ((TileMap) ResourceLoader.get(this.instIds[id])).data.bindTextures(textures);
              } else if (cmd.compareTo("SET_MOT") == 0) {
                id = Integer.parseInt(fields[2]);
                int value = Integer.parseInt(fields[3]);
                this.secondaryIds[id] = value;
              } else if (cmd.compareTo("PUT") == 0) {
                id = Integer.parseInt(fields[2]);
                Integer.parseInt(fields[3]);
                this.putIds[this.putCount] = id;
                float[] params = this.putParams[this.putCount];
                params[0] = Float.parseFloat(fields[4]);
                params[1] = Float.parseFloat(fields[5]);
                params[2] = Float.parseFloat(fields[6]);
                params[3] = Float.parseFloat(fields[7]);
                // Scale fields are optional; an empty or missing field 8 gives a uniform scale of
                // 1.
                if (fields[8] != null && fields[8] != null && fields[8].length() != 0) {
                  params[4] = Float.parseFloat(fields[8]);
                  params[5] = Float.parseFloat(fields[9]);
                  params[6] = Float.parseFloat(fields[10]);
                } else {
                  params[4] = 1.0F;
                  params[5] = 1.0F;
                  params[6] = 1.0F;
                }

                modelStack.reset();
                modelStack.translate(params[0], params[1], params[2]);
                modelStack.rotateY(MathUtils.normalizeAngle(params[3]));
                modelStack.scale(params[4], params[5], params[6]);
                TileMap tileMap = (TileMap) ResourceLoader.get(this.instIds[id]);
                // The model's bounds rectangle on the ground plane is moved to world space once
                // here, so the per-frame culling only has to apply the view matrix.
                this.putCorners[this.putCount][0] = new Vector3(tileMap.minBounds.x, 0.0F, tileMap.minBounds.z);
                this.putCorners[this.putCount][1] = new Vector3(tileMap.minBounds.x, 0.0F, tileMap.maxBounds.z);
                this.putCorners[this.putCount][2] = new Vector3(tileMap.maxBounds.x, 0.0F, tileMap.maxBounds.z);
                this.putCorners[this.putCount][3] = new Vector3(tileMap.maxBounds.x, 0.0F, tileMap.minBounds.z);

                for (int i3 = 0; i3 < 4; ++i3) {
                  modelStack.rotateVector(this.putCorners[this.putCount][i3]);
                }

                this.putTimes[this.putCount] = 0.0F;
                this.putAlphas[this.putCount] = 255;
                this.putHidden[this.putCount] = false;
                ++this.putCount;
              } else if (cmd.compareTo("CNG_TP") == 0) {
                id = Integer.parseInt(fields[2]);
                int value = Integer.parseInt(fields[3]);
                // Alpha is looked up by placement index, so this line must come after the PUT it
                // changes.
                this.putAlphas[id] = (short) value;
              } else if (cmd.compareTo("DEF_SDW") == 0) {
                shadowIndex = ResourceLoader.toHandle(Integer.parseInt(fields[2]));
              } else if (cmd.compareTo("DEF_MAP") == 0) {
                this.backgroundId = ResourceLoader.toHandle(Integer.parseInt(fields[2]));
              } else if (cmd.compareTo("NO_CLIP") == 0) {
                id = Integer.parseInt(fields[2]);
                // Marks a placement, by its PUT index, as exempt from drawTerrain culling.
                this.putHidden[id] = true;
              }
            }
          }
        }

        table.clear();
        if (extraTable != null) {
          extraTable.clear();
        }

        System.gc();
        return 0;
      }
    }
  }
}
