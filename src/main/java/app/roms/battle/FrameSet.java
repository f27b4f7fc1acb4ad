/*
 * Loads a binary frame table into per-frame byte arrays of fixed 35-byte entries. It then draws
 * one frame by decoding each entry with ObjectEntry.fromBytes and passing it to the game's model
 * renderer, along with a matrix built from an origin and the camera rotation. An entry is drawn
 * only when the current scene returns a cell for its object id and flags. load is the only way to
 * get an instance, since the constructor is private.
 */
package app.roms.battle;

import app.roms.game.Game;
import app.roms.io.BinaryBuffer;
import app.roms.scene.Camera;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class FrameSet
{
    /**
     * Counts entries read across every load of every instance; nothing resets it.
     */
    private static int loadCount = 0;
    /**
     * Shared by all instances and rebuilt for each drawn slot.
     */
    private static MatrixStack scratchMatrix = new MatrixStack();
    private int frameCount;
    /**
     * Largest entry count seen in any frame; draw uses it as the slot loop bound for every frame.
     */
    private int maxFrames;
    private byte[][] frameData;

    private FrameSet()
    {
        frameCount = 0;
        maxFrames = 0;
        frameData = null;
    }
    
    /**
     * Returns null for a null buffer, a wrong magic value or a version other than 100. After the
     * header comes frameCount, then frame blocks until the buffer is exhausted, each an index, an
     * entry count and that many 35-byte entries.
     */
    public static FrameSet load(BinaryBuffer buffer)
    {
        FrameSet result = null;
        if (buffer == null)
            return null;
        else
        {
            FrameSet n = new FrameSet();
            buffer.bigEndian = true;
            
            if (buffer.readInt() != 1297306706)
            	result = null;
            else if (buffer.readInt() != 100)
            	result = null;
            else
            {
            	n.frameCount = buffer.readInt();
            	// One slot per frame index 0..frameCount; an index with no block, or with a count
            	// of zero or less, stays null.
            	n.frameData = new byte[n.frameCount + 1][];
            	
            	for (n.maxFrames = 0; buffer.getPosition() < buffer.getSize(); )
            	{
            		int frameIndex = buffer.readInt();
            		int totalEntries = buffer.readInt();
            		
            		if (totalEntries > 0)
                    {
                        if (n.maxFrames < totalEntries)
                        	n.maxFrames = totalEntries;
                        
                        // each entry is repacked into a fixed 35-byte record
                        n.frameData[frameIndex] = new byte[totalEntries * 35];
                        
                        for (int entryIdx = 0; entryIdx < totalEntries; ++entryIdx)
                        {
                            ++loadCount;
                            int id = buffer.readInt();
                            short code = buffer.readShort();
                            float v0 = buffer.readFloat();
                            float v1 = buffer.readFloat();
                            float v2 = buffer.readFloat();
                            float v3 = buffer.readFloat();
                            float v4 = buffer.readFloat();
                            float v5 = buffer.readFloat();
                            int tail = buffer.readInt();
                            byte kind = buffer.readByte();
                            
                            // DataOutputStream writes big-endian in the same field order, giving
                            // exactly 4 + 2 + 6 × 4 + 4 + 1 = 35 bytes.
                            ByteArrayOutputStream os = new ByteArrayOutputStream(35);
                            try
                            {
								DataOutputStream data = new DataOutputStream(os);
			                    data.writeInt(id);
			                    data.writeShort(code);
			                    data.writeFloat(v0);
			                    data.writeFloat(v1);
			                    data.writeFloat(v2);
			                    data.writeFloat(v3);
			                    data.writeFloat(v4);
			                    data.writeFloat(v5);
			                    data.writeInt(tail);
			                    data.writeByte(kind);
							}
                            catch (Exception e) {}
                            
                            System.arraycopy(os.toByteArray(), 0, n.frameData[frameIndex], entryIdx * 35, 35);                            
                        }
                    }
            	}
            	
            	result = n;
            }
            
            return result;
        }
    }
    
    /**
     * Matches frameData's length, one more than the stored count.
     */
    public final int getFrameCount()
    {
        return frameCount + 1;
    }
    
    /**
     * A slot is skipped when frameIndex is outside 0..frameCount, the frame is null, the slot is
     * past that frame's entries, there is no scene, or the scene has no cell for the entry.
     * Example: with maxFrames 5 and a frame of 2 entries, slots 2 to 4 are skipped.
     */
    public final void draw(Vector3 origin, int frameIndex, Camera camera)
    {
        for (int slot = 0; slot < maxFrames; ++slot)
        {
            ObjectEntry entry = null;

            if (0 <= frameIndex && frameCount >= frameIndex)
            {
                if (frameData[frameIndex] == null)
                    entry = null;
                else if (0 <= slot && frameData[frameIndex].length / 35 > slot)
                    entry = ObjectEntry.fromBytes(frameData[frameIndex], slot);
            }

            if (entry == null)
                continue;

            // Before each addQuad call: translate to origin, then apply the camera's y rotation
            // followed by its x rotation.
            scratchMatrix.reset();
            scratchMatrix.translateBy(origin);
            scratchMatrix.rotateAxis(0.0F, 1.0F, camera.rotation.y);
            scratchMatrix.rotateAxis(1.0F, 0.0F, camera.rotation.x);
            FrameSet2 scene = Game.getScene();
            if (scene == null)
                continue;

            Bounds context = scene.cellAt(entry.objectId, entry.flags);
            if (context == null)
                continue;

            Game.getModelRenderer().addQuad(entry.matrix, entry.param, context, scratchMatrix, slot, entry.kind);
        }
    }
}
