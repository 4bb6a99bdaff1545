/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps. The engine runs the tasks it is given on the update thread it
 * starts, in order.
 */
package org.andengine.engine;

import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import java.util.concurrent.LinkedBlockingQueue;

public class Engine {
	private final EngineOptions engineOptions;
	private final TextureManager textureManager = new TextureManager();
	private final VertexBufferObjectManager vertexBufferObjectManager = new VertexBufferObjectManager();
	private final LinkedBlockingQueue<Runnable> updateTasks = new LinkedBlockingQueue<Runnable>();
	private final Thread updateThread = new Thread("UpdateThread") {
		@Override
		public void run() {
			try {
				while (true)
					updateTasks.take().run();
			} catch (InterruptedException e) {
				// destroyed
			}
		}
	};
	private volatile boolean running;
	private Scene scene;

	public Engine(EngineOptions engineOptions) {
		this.engineOptions = engineOptions;
		updateThread.setDaemon(true);
	}

	public EngineOptions getEngineOptions() {
		return engineOptions;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return vertexBufferObjectManager;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	public boolean isRunning() {
		return running;
	}

	public void startUpdateThread() {
		updateThread.start();
	}

	public void start() {
		running = true;
	}

	public void runOnUpdateThread(Runnable runnable) {
		updateTasks.add(runnable);
	}

	/** Textures live in no GL context here, so there is nothing to reload. */
	public void onReloadResources() {
	}

	public void onDestroy() {
		running = false;
		updateThread.interrupt();
	}
}
