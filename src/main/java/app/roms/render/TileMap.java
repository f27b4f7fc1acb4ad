/*
 * Loads a model from resource bytes inside the renderer's buffer context, copies its bounding box
 * into scene vectors, and gives access to its materials by index. unload resets the first
 * slotsActive slots, then disposes of the model inside another begin/end pair and nulls it. A
 * second unload call therefore leaves the model alone.
 */
package app.roms.render;

import app.io.reader.MemoryStreamReader;
import app.model.BufferFactory;
import app.model.GlRenderer;
import app.model.Material;
import app.model.Model;
import app.model.Painter;

import app.roms.resource.ResourceLoader;
import app.roms.io.BinaryBuffer;
import app.roms.view.GameView;

//模型
public final class TileMap
{
	//包围盒最小点
	public app.roms.scene.Vector3 minBounds;
	//由资源数据加载
	public static TileMap load(BinaryBuffer gameIO)
	{
		return new TileMap(gameIO.getData());
	}

	/**
	 * Reads a model with the GL buffer context between begin and end. Bad data leaves data null.
	 * The bounds then keep their default values.
	 */
	private TileMap(byte[] gamedata)
	{
		minBounds = new app.roms.scene.Vector3();
		maxBounds = new app.roms.scene.Vector3();
		// Five slots, each reset to ResourceLoader.NONE by clearSlots, which also nulls data
		// before loading starts.
		slots = new int[5];
		//槽位清空
		clearSlots();
		GlRenderer gamerenderer = GameView.getScene();
		BufferFactory context = gamerenderer.getContext();
		Painter loader = gamerenderer.getGlResources();
		context.begin();
		try
		{
			//数据为空时抛出
			if(gamedata == null)
				throw new NullPointerException();
			MemoryStreamReader gameStream = MemoryStreamReader.wrap(gamedata);
			Model model = loader.loadModel(gameStream);
			gameStream.release();
			data = model;
			loadCount++;
		}
		catch(Exception _ex) { }
		context.flush();
		context.end();
		if(data != null)
		{
			// The bounds are copied field by field into the scene's own vector type, so they stay
			// separate from the model's vectors.
			app.model.Vector3 min = data.getBoundsMin();
			app.model.Vector3 max = data.getBoundsMax();
			minBounds.set(min.x, min.y, min.z);
			maxBounds.set(max.x, max.y, max.z);
		}
	}
    public final Material getLayer(int layer)
    {
		if(data == null)
            return null;
        // A layer index at or beyond the group count yields null, the same result as a missing
        // model.
        return data.getGroupCount() > layer ? data.getMaterial(layer) : null;
    }	
	private void clearSlots()
	{
		//模型null
		data = null;
		slotsActive = 0;
		//槽位清空
		for(int i = 0; i < 5; i++)
			slots[i] = ResourceLoader.NONE;
	}	
	//释放
	public final void unload()
	{
        for(int i = 0; i < slotsActive; i++)
            slots[i] = ResourceLoader.NONE;
        slotsActive = 0;
        if(data != null)
        {
            BufferFactory context = GameView.getScene().getContext();
            context.begin();
            loadCount--;
            Painter.dispose(data);
            data = null;
            context.end();
        }
	}
    public Model data;
    private static int loadCount;
	private int slots[];
    private int slotsActive;
    public app.roms.scene.Vector3 maxBounds;	
}
