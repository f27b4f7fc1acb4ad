/*
 * Creates a MeshBuffers object and forwards position, texture coordinate, index and normal arrays
 * to it. release frees it inside the buffer factory's begin/end pair and nulls it, after which the
 * setters fail on the null buffer.
 */
package app.roms.render;

import app.model.BufferFactory;
import app.model.MeshBuffers;

import app.roms.view.GameView;

public final class VertexBuffer
{
	//指定长度、流、vbo的vao序
    private VertexBuffer(BufferFactory context, int vertexLength, int streamLength,
						 int particleLength)
    {
		buffer = null;
		//VAO
		buffer = MeshBuffers.create(streamLength, vertexLength, particleLength, context);
		//序号
		if(1 < particleLength)
            indexed = true;
		//设置
		loadCount++;
        context.flush();
    }
	//多Buffer数据对象
	public static VertexBuffer create(BufferFactory context, int vertexLength, int streamLength,
									  int particleLength)
	{
		return new VertexBuffer(context, vertexLength, streamLength, particleLength);
	}
    public final void release()
    {
        if(buffer != null)
        {
			//获取OpenGL的工厂对象
            BufferFactory context = GameView.getScene().getContext();
			//开始
            context.begin();
            loadCount--;
            buffer.release();
            buffer = null;
            context.end();
        }
    }
	//设置位置坐标
	public final void setVertices(float[] data, int stride)
    {
        buffer.setPositions(data,stride);
    }
	//设置纹理坐标
    public final void setVertexRange(float[] data, int offset, int strike)
    {
        buffer.setTexCoords(data, offset, strike);
    }
	//设置索引
    public final void setIndices(short[] data)
    {
        buffer.setIndices(data);
    }
	//设置法量
	public final void setNormals(float arg0[], int arg1)
    {
        buffer.setNormals(arg0, arg1);
    }
	public boolean indexed;	
    public MeshBuffers buffer;
    private static int loadCount;    
}
