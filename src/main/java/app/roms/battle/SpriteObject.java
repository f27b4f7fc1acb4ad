/*
 * Animates and draws one layered sprite. state (0..12) picks a row of M and the wrapped difference
 * of row and col picks a column, and the resulting frame index selects both tiles and frame
 * lengths. timer runs against lengths in the sprite data for spriteId, and frameCounter against
 * lengths in the body data for bank and palette. render stacks the sprite, base, body, attachment,
 * marker and flipped-effect layers at fixed depths, and keeps a looping effect at the sprite's
 * painted point while it is enabled.
 */
package app.roms.battle;

import app.roms.core.battle.Painter;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;

public final class SpriteObject extends RenderBase {
	final static private Vector3 grayColor_s = new Vector3(0.45f, 0.45f, 0.45f);
	// frame index per state, by (row - col) wrapped to 0..7
	final static private int M[][] = { {  0, 1, 2, 3, 4, 5, 6, 7 },
			{  8, 9, 10, 11, 12, 13, 14, 15 },
			{  16, 16, 17, 17, 18, 18, 19, 19 },
			{  0, 0, 0, 0, 0, 0, 0, 0 },
			{  0, 0, 0, 0, 0, 0, 0, 0  },
			{  0, 0, 0, 0, 0, 0, 0, 0 },
			{  20, 20, 21, 21, 22, 22, 23, 23  },
			{  0, 0, 0, 0, 0, 0, 0, 0 },
			{  24, 24, 24, 24, 25, 25, 25, 25  },
			{  0, 0, 0, 0, 0, 0, 0, 0 },
			{  26, 26, 27, 27, 28, 28, 29, 29  },
			{  30, 30, 31, 31, 32, 32, 33, 33  },
			{  34, 34, 35, 35, 36, 36, 37, 37  }
	};
	private int palette;
	private int variant;
	private int bank;
	private int spriteId;
	private int attachX;
	private int attachY;
	private int timer;
	private boolean flipped;
	private int phase;
	private int animTick;
	/**
	 * The effect is spawned once and then moved on each render while soundActive is set and option
	 * 7 is on; releaseSound removes it in every other case.
	 */
	private boolean soundActive;
	private Walker soundEffect;
	private boolean frozen = false;
	private Vector3 tintColor = new Vector3();
	public boolean highlighted = false;
	private boolean overlayVisible;
	/**
	 * States 0 and 2 hold frameCounter still, 3, 6, 10, 11 and 12 play once and return to 0, 8
	 * holds its last frame, and the rest loop.
	 */
	private int state;
	private int frameCounter;
	private int stateCounter;
	public SpriteObject() {
		size = 1;
		overlayVisible = true;
		state = 0;
		frameCounter = 0;
		stateCounter = 0;
	}
	private boolean isPaused() {
		return state == 0 || state == 2;
	}
	/**
	 * Example: with count 4 and frameCounter 6, the result is 3 in state 8, 2 in a looping state
	 * and 0 in a play-once state.
	 */
	private void clampFrame(int count) {
		if (count <= 0) {
			frameCounter = 0;
		} else {
			if (frameCounter < 0) frameCounter = 0;
			if (count <= frameCounter) {
				if (state == 8) frameCounter = count - 1;
				else if (state != 3 && state != 6 && state != 10 && state != 11 && state != 12)
					frameCounter %= count;
				else frameCounter = 0;
			}
		}
	}
	/**
	 * Uses the same rule as clampFrame, but only spriteId 4551 keeps a running timer; for any
	 * other id timer is forced to 0.
	 */
	private void clampTimer(int count) {
		if (spriteId != 4551) {
			timer = 0;
		} else if (count <= 0) {
			timer = 0;
		} else {
			if (timer < 0) timer = 0;
			if (count <= timer) {
				if (state == 8) timer = count - 1;
				else if (state != 3 && state != 6 && state != 10 && state != 11 && state != 12)
					timer %= count;
				else timer = 0;
			}
		}
	}
	/**
	 * Wraps animTick to 0 once it reaches the length of the effect's first frame, and advances it
	 * only while flipped.
	 */
	public final void tick() {
		TileMap data = Game.getEffectData(1);
		if (data != null && flipped && data.kinds[0] <= ++animTick) animTick = 0;
	}
	/**
	 * A repeat of the current state or a value outside 0..12 is ignored, so resending a state
	 * never restarts its animation.
	 */
	@Override
	public final void onEvent(int event) {
		if (state != event && event >= 0 && 13 > event) {
			state = event;
			frameCounter = 0;
			stateCounter = 0;
		}
	}
	/**
	 * Advances one frame. When the body frame ends and Game.forceLoop is off, state 8 holds its
	 * last frame and the play-once states return to state 0 through onEvent; otherwise the counter
	 * wraps to 0.
	 */
	@Override
	public final void onEventAt(int row, int col) {
		int frameIndex = computeOffset(state, row, col);
		TileMap data1 = Game.getSpriteData(spriteId);
		byte timerMax = 0;
		if (data1 != null && frameIndex >= 0 && frameIndex < data1.layerCount)
			timerMax = data1.kinds[frameIndex];
		if (timerMax <= 0) timer = 0;
		else { ++timer; clampTimer(timerMax); }

		TileMap data2 = Game.getBodyData(bank, palette);
		if (data2 != null && frameIndex >= 0 && data2.layerCount > frameIndex) {
			if (!isPaused()) ++frameCounter;
			byte frameMax = data2.kinds[frameIndex];
			if (frameMax <= frameCounter) {
				if (!Game.forceLoop) {
					if (state == 8) { if (frameMax > 0) { frameCounter = frameMax - 1; return; } }
					else if (state == 3 || state == 6 || state == 10 || state == 11 || state == 12)
					{ frameCounter = 0; onEvent(0); return; }
				}
				frameCounter = 0;
			}
		}
	}
	/**
	 * Seeks to a fraction of the frame: a body length of 10 with scale 0.5 gives 5; scale 1.0
	 * gives 10, which clampFrame turns into 9 in state 8 and 0 otherwise.
	 */
	public final void updateFrameScaled(int row, int col, float scale) {
		int frameIndex = computeOffset(state, row, col);
		TileMap data1 = Game.getSpriteData(spriteId);
		byte timerMax = 0;
		if (data1 != null && frameIndex >= 0 && frameIndex < data1.layerCount)
			timerMax = data1.kinds[frameIndex];
		if (timerMax <= 0) timer = 0;
		else { timer = (int)(timerMax * scale); clampTimer(timerMax); }
		if (isPaused()) frameCounter = 0;
		else {
			TileMap data2 = Game.getBodyData(bank, palette);
			if (data2 != null && frameIndex >= 0 && data2.layerCount > frameIndex) {
				byte frameMax = data2.kinds[frameIndex];
				frameCounter = (int)(frameMax * scale);
				clampFrame(frameMax);
			}
		}
	}
	/**
	 * Always uses frame M[0][1] = 1 at depth -2 and frame time 0.
	 */
	public final void drawAt(MatrixStack matrixStack, int x, int y) {
		int frameIndex = computeOffset(0, 1, 0);
		TileMap data = Game.getBaseData(x, y);
		if (data == null) return;
		Painter painter = Game.getBasePainter();
		if (painter == null) return;
		painter.addTile(data, frameIndex, 0, null, matrixStack, -2, 0, 0, 1, -1);
	}
	/**
	 * Layer depths are -40 for the sprite, -20 for the base, 0 for the body, -60 and -80 for the
	 * attachments, 10 for the marker and 0 for the flipped effect. scale is Game.highlightScale
	 * only when highlighting is enabled, its current flag is set and this sprite is highlighted.
	 */
	@Override
	public final void render(Vector3 colorFilter, int row, MatrixStack state, int col, int alpha, boolean depth, MatrixStack shadow) {
		int frameIndex = computeOffset(this.state, row, col);
		float scale = (Game.highlightEnabled && Game.highlightFlags[Game.highlightIndex] && highlighted) ? Game.highlightScale : 1.0F;
		if (spriteId > 0) {
			TileMap spriteData = Game.getSpriteData(spriteId);
			if (spriteData != null) {
				Painter painter = Game.getSpritePainter();
				if (painter != null) {
					if (frozen) painter.setShadowed(false); else painter.setShadowed(true);
					// debugFlag is cleared just before addTileLayer, so the check below sees what
					// that call left in it.
					Painter.tileFlag = true;
					Painter.debugFlag = false;
					painter.addTileLayer(spriteData, frameIndex, timer, colorFilter, state, -40, 0, 0, scale, Game.getBodyData(bank, palette), frameCounter, alpha, true);
					Painter.tileFlag = false;
					if (Painter.debugFlag) {
						if (Game.option(7) > 0 && soundActive) {
							tintColor.copyFrom(Painter.scratchPoint);
							if (soundEffect == null) {
								soundEffect = GameScene.map.spawnEffect(2, 20002);
								if (soundEffect != null) {
									soundEffect.setLoop(true);
									soundEffect.freeze();
									soundEffect.setPosition(tintColor);
									soundEffect.setOffset(grayColor_s);
								}
							} else {
								soundEffect.setPosition(tintColor);
								soundEffect.setOffset(grayColor_s);
							}
						} else { releaseSound(); }
					} else { releaseSound(); }
				}
			}
		} else { releaseSound(); }

		TileMap data2 = Game.getBaseData(palette, variant);
		if (data2 != null) {
			Painter painter = Game.getBasePainter();
			if (painter != null) {
				if (frozen) painter.setShadowed(false); else painter.setShadowed(true);
				painter.addShadowedTile(data2, frameIndex, frameCounter, colorFilter, state, -20, 0, 0, scale, Game.getBodyData(bank, palette), alpha, true);
			}
		}
		TileMap data3 = Game.getBodyData(bank, palette);
		if (data3 != null) {
			Painter painter = Game.getBodyPainter(bank, palette);
			if (painter != null) {
				if (frozen) painter.setShadowed(false); else painter.setShadowed(true);
				painter.addShadowedTile(data3, frameIndex, frameCounter, colorFilter, state, 0, 0, 0, scale, null, alpha, true);
			}
		}
		if (depth) {
			TileMap data4 = Game.getAttachmentData(bank, palette, attachY, attachX);
			if (data4 != null) {
				Painter painter = Game.getOverlayPainter();
				if (painter != null) {
					painter.setShadowed(false);
					painter.addShadowedTile(data4, frameIndex, frameCounter, colorFilter, state, -60, 0, 0, scale, null, alpha, true);
				}
			}
		}
		if (depth) {
			TileMap data5 = Game.getAttachmentOverlayData(bank, palette, attachY, attachX);
			if (data5 != null) {
				Painter painter = Game.getOverlayPainter();
				if (painter != null) {
					if (frozen) painter.setShadowed(false); else painter.setShadowed(true);
					painter.addShadowedTile(data5, frameIndex, frameCounter, colorFilter, state, -80, 0, 0, scale, null, alpha, true);
				}
			}
		}
		if (overlayVisible) {
			TileMap data6 = Game.getMarkerData(Game.markerId);
			if (data6 != null) {
				Painter painter = Game.getMarkerPainter(Game.markerPainterId);
				if (painter != null) {
					painter.setShadowed(false);
					painter.addShadowedTile(data6, 0, 0, colorFilter, state, 10, 0, 0, scale, null, -1, true);
				}
			}
		}
		if (flipped && shadow != null) {
			TileMap flipData = Game.getEffectData(1);
			if (flipData != null) {
				Painter painter = Game.getOverlayPainter();
				if (painter != null) {
					if (frozen) painter.setShadowed(false); else painter.setShadowed(true);
					// Example: phase 2 and col 5 give 2 - 5 + 8 = 5.
					int d = phase - col;
					int animFrame = d < 0 ? d + 8 : d;
					painter.addShadowedTile(flipData, animFrame, animTick, colorFilter, shadow, 0, 0, 0, scale, null, alpha, true);
				}
			}
		}
	}
	public final void setSoundActive(boolean active) {
		soundActive = active;
	}
	/**
	 * A spriteId of 0 or less is stored as 0, which makes render skip the sprite layer and release
	 * the effect.
	 */
	public final boolean setAttachments(int axisA, int axisB, int id) {
		if (axisA <= 0 && axisA >= 18) attachX = 0; else attachX = axisA;
		if (axisB <= 0 && axisB >= 18) attachY = 0; else attachY = axisB;
		if (id > 0) spriteId = id; else spriteId = 0;
		return true;
	}
	public final int getState() {
		return state;
	}
	/**
	 * Both counters get the same raw value and are then clamped separately; paused states force
	 * frameCounter to 0.
	 */
	public final void setFrameValue(int row, int col, int value) {
		int frameIndex = computeOffset(state, row, col);
		TileMap data1 = Game.getSpriteData(spriteId);
		byte timerMax = 0;
		if (data1 != null && frameIndex >= 0 && frameIndex < data1.layerCount)
			timerMax = data1.kinds[frameIndex];
		if (timerMax <= 0) timer = 0;
		else { timer = value; clampTimer(timerMax); }
		if (isPaused()) frameCounter = 0;
		else {
			TileMap data2 = Game.getBodyData(bank, palette);
			if (data2 != null && frameIndex >= 0 && data2.layerCount > frameIndex) {
				byte frameMax = data2.kinds[frameIndex];
				frameCounter = value;
				clampFrame(frameMax);
			}
		}
	}
	public final void setOverlayVisible(boolean visible) {
		overlayVisible = visible;
	}
	public final boolean setPalette(int p) {
		boolean success = false;
		if (p >= 0 && 2 > p) { palette = p; success = true; }
		return success;
	}
	/**
	 * row is used as the state index here, and the value is 0 when there is no body data or the
	 * index is out of range.
	 */
	public final int getFrameValue(int row, int col, int layer) {
		int frameIdx = computeOffset(row, col, layer);
		TileMap data = Game.getBodyData(bank, palette);
		if (data == null) return 0;
		if (frameIdx >= 0 && data.layerCount > frameIdx)
			return data.kinds[frameIdx];
		return 0;
	}
	public final void freeze() {
		frozen = true;
	}
	public final void setFlipped(boolean f) {
		flipped = f;
	}
	public final boolean setVariant(int v) {
		boolean success = false;
		if (v >= 0 && 5 > v) { variant = v; success = true; }
		return success;
	}
	/**
	 * Indexes M correctly only when state is 0..12 and row and col are 0..7. Example: state 2, row
	 * 1, col 3 gives 1 - 3 + 8 = 6, and M[2][6] = 19.
	 */
	@Override
	protected final int computeOffset(int state, int row, int col) {
		int idx = row - col;
		if (idx < 0) idx += 8;
		return M[state][idx];
	}
	public final void releaseSound() {
		if (soundEffect != null) {
			GameScene.map.removeEffect(soundEffect);
			soundEffect = null;
		}
	}
	public final boolean setBank(int b) {
		if (!Entity.isValidId(b)) return false;
		bank = b;
		return true;
	}
	public final void setPhase(int p) {
		phase = p;
	}
	/**
	 * Event 606 gives state 10; otherwise an attachment of type 2 gives 11 and any other type
	 * gives 10.
	 */
	public final void updateState(int event) {
		int state;
		if (Game.getAttachmentType(bank, palette, attachY, attachX) == 2) state = 11; else state = 10;
		onEvent(event == 606 ? 10 : state);
	}
}
