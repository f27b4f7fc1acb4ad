/*
 * Loads animation data through the scene renderer's resource painter while its buffer factory is
 * between begin and end, and releases it the same way. Decoding failures are swallowed and leave
 * mesh null, so callers must check it.
 */
package app.roms.render;

import app.io.reader.MemoryStreamReader;
import app.model.BufferFactory;
import app.model.GlRenderer;
import app.model.Painter;
import app.model.ModelReader;

import app.roms.io.BinaryBuffer;
import app.roms.view.GameView;

//动画数据
public final class Mesh
{
	//创建mesh
	public static Mesh load(BinaryBuffer gameIO)
	{
		return new Mesh(gameIO.getData());
	}
	private Mesh(byte[] gamedata)
	{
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
			ModelReader loaded = loader.loadAnimation(gameStream);
			gameStream.release();
			mesh = loaded;
			// The static count rises only on a successful load and falls in release only when mesh
			// was set, so it tracks live meshes.
			loadCount++;
		}
		catch(Exception _ex) { }
		context.end();
	}
	//释放mesh
    public final void release()
    {
        if(mesh != null)
        {
            BufferFactory factory = GameView.getScene().getContext();
            factory.begin();
            loadCount--;
            if(mesh == null)
                throw new NullPointerException();
            mesh = null;
            factory.end();
        }
    }
    public ModelReader mesh;
    private static int loadCount;
}
