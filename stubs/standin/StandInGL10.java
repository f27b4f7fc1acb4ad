package standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES, which is not rebuilt: a GL10 that DRAWS NOTHING. Every call
 * answers its return type's zero; the glGen* calls hand out new ids.
 */
public final class StandInGL10 implements InvocationHandler {
    private int nextId = 1;

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new StandInGL10());
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
        }
        if (method.getName().startsWith("glGen")) {
            int n = (Integer) args[0];
            if (args[1] instanceof int[]) {
                for (int i = 0; i < n; i++) {
                    ((int[]) args[1])[(Integer) args[2] + i] = nextId++;
                }
            } else {
                for (int i = 0; i < n; i++) {
                    ((IntBuffer) args[1]).put(i, nextId++);
                }
            }
        }
        Class<?> type = method.getReturnType();
        // Unlike a real GL10, output arrays such as glGetIntegerv's stay unfilled, and every
        // primitive result is zero.
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
