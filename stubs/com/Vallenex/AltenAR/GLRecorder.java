// Stand-in for the GL10 that a GL surface hands to DemoRenderer: GL is a renderer and is not
// rebuilt here. A Proxy that draws nothing and records each call, its name followed by its arguments.
package com.Vallenex.AltenAR;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLRecorder {
	public final List<Object[]> calls = new ArrayList<>();

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				List<Object> call = new ArrayList<>();
				call.add(method.getName());
				if (args != null) call.addAll(List.of(args));
				calls.add(call.toArray());
				// glGenTextures here leaves texture names at 0, where real GL writes fresh nonzero
				// names.
				return method.getReturnType() == int.class ? 0 : null;
			});
}
