package app.roms.core.common;

import app.roms.battle.FrameSet2;

/**
 * The character model shown on the character screens; its sprite holds the handle it is drawn with.
 */
public final class CharacterModel {
    /**
     * Public and unguarded: it may be null, and any holder can swap the sprite.
     */
    public FrameSet2 sprite;
}
