/*
 * Shows a physics animation of coins falling into a cart inside an Android layout, using an
 * AndEngine Engine that draws to a child RenderSurfaceView. initialize builds the engine and
 * surface. The surface's renderer callback onSurfaceCreated then loads textures, builds the scene
 * and starts the engine. dropCoins queues work on the engine's update thread that rebuilds the
 * scene and spawns coin bodies, which fall under gravity onto static walls around a cart sprite.
 */
package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.torteren.gangster.helper.FitWidthResolutionPolicy;

import java.util.Iterator;

import org.andengine.AndEngine;
import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.IRendererListener;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.util.debug.Debug;

@SuppressWarnings("deprecation")
public class CoinCart extends RelativeLayout implements IRendererListener {

    private Engine engine;
    private Context context;
    private PhysicsWorld physicsWorld;
    private Scene scene;
    private RenderSurfaceView renderSurface;
    private boolean initialized = false;

    /**
     * Camera size in scene units; wall, sprite and coin positions are fractions of, or offsets
     * within, 600 by 800.
     */
    private float cameraWidth = 600;
    private float cameraHeight = 800;

    /**
     * Coin fixture: density 1, elasticity 0 so coins do not bounce, friction 0.5.
     */
    private static final FixtureDef FIXTURE_DEF = PhysicsFactory.createFixtureDef(1.0f, 0.0f, 0.5f);

    // base
    private BitmapTextureAtlas cartTextureAtlas;
    private TextureRegion cartBottomTextureRegion;
    private TextureRegion cartTopTextureRegion;

    // coins
    private BitmapTextureAtlas coinTextureAtlas;
    private TextureRegion coinTextureRegion;

    public CoinCart(Context _context) {
        super(_context);
        context = _context;
    }

    /**
     * Does nothing when AndEngine reports the device unsupported, leaving engine null and
     * initialized false, so the other entry points stay inert.
     */
    public void initialize(int surfaceWidth, int surfaceHeight) {
        if (AndEngine.isDeviceSupported()) {

            Camera camera = new Camera(0, 0, cameraWidth, cameraHeight);
            EngineOptions engineOptions = new EngineOptions(false, ScreenOrientation.PORTRAIT_FIXED,
                    new FitWidthResolutionPolicy(cameraWidth / cameraHeight), camera);

            engine = new Engine(engineOptions);

            renderSurface = new RenderSurfaceView(context);
            // Registering this as the renderer listener makes onSurfaceCreated here build the
            // resources and the scene.
            renderSurface.setRenderer(engine, this);
            renderSurface.setBackgroundColor(Color.TRANSPARENT);

            addView(renderSurface, createSurfaceViewLayoutParams());

            initialized = true;
        }
    }

    /**
     * Clearing engine also turns dropCoins into a no-op, and a second call does nothing.
     */
    public void destroy() {
        if (initialized) {
            engine.onDestroy();
            engine = null;
            initialized = false;
        }
    }

    public void onPause() {
        if (initialized) {
            renderSurface.onPause();
        }
    }

    public void onResume() {
        if (initialized) {
            renderSurface.onResume();
        }
    }

    /**
     * Needs engine set, because both atlases come from its texture manager; asset names resolve
     * under gfx/.
     */
    public void createResources() {
        //Coin Texture
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
        coinTextureAtlas = new BitmapTextureAtlas(engine.getTextureManager(), 64, 64, TextureOptions.BILINEAR);
        coinTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(coinTextureAtlas, context, "coin.png", 0, 0);

        // Cart Texture
        cartTextureAtlas = new BitmapTextureAtlas(engine.getTextureManager(), 512, 512, TextureOptions.BILINEAR);
        // Bottom, Top
        cartBottomTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(cartTextureAtlas, context, "cart_bottom.png", 0, 0);
        // The cart halves sit side by side at x 0 and x 256, so each image must be at most 256
        // wide to stay in its half of the atlas.
        cartTopTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(cartTextureAtlas, context, "cart_top.png", 256, 0);

        coinTextureAtlas.load();
        cartTextureAtlas.load();
    }

    /**
     * A repeated call destroys every body of the old physics world before building the new scene
     * and world, so each drop starts from an empty cart.
     */
    public Scene createScene() {
        if (scene == null) {
            // first create
            scene = new Scene();
        } else {
            // recreate
            clearPhysicsWorld(physicsWorld);

            // create new scene
            scene = new Scene();
        }

        scene.setBackground(new Background(0.17254902f, 0.5882353f, 0.88235295f, 1f));


        // Gravity runs along positive y at twice standard gravity, so coins placed at negative y
        // fall into view; the true flag lets bodies sleep.
        physicsWorld = new PhysicsWorld(new Vector2(0, SensorManager.STANDARD_GRAVITY * 2), true);

        VertexBufferObjectManager vertexBufferObjectManager = engine.getVertexBufferObjectManager();

        // The walls are never attached to the scene, so they act as invisible colliders around the
        // cart sprite; with the 600 by 800 camera, the ground is 102 wide at (330, 246).
        Rectangle ground = new Rectangle(cameraWidth * 0.55f, cameraHeight * 0.30f + 6, cameraWidth * 0.17f, 20, vertexBufferObjectManager);
        Rectangle roof = new Rectangle(cameraWidth * 0.69f, cameraHeight * 0.30f, cameraWidth * 0.25f, 20, vertexBufferObjectManager);
        Rectangle left = new Rectangle(cameraWidth * 0.56f, cameraHeight * 0.13f, 20, cameraHeight * 0.17f, vertexBufferObjectManager);
        Rectangle right = new Rectangle(cameraWidth * 0.9f, cameraHeight * 0.13f, 20, cameraHeight * 0.17f, vertexBufferObjectManager);

        // Rotations are set before the bodies are created so that the box bodies take the tilted
        // shapes.
        roof.setRotation(-17);
        ground.setRotation(25);
        right.setRotation(5);
        left.setRotation(-5);

        final FixtureDef wallFixtureDef = PhysicsFactory.createFixtureDef(0, 0, 0.5f);
        PhysicsFactory.createBoxBody(physicsWorld, right, BodyDef.BodyType.StaticBody, wallFixtureDef);
        PhysicsFactory.createBoxBody(physicsWorld, ground, BodyDef.BodyType.StaticBody, wallFixtureDef);
        PhysicsFactory.createBoxBody(physicsWorld, roof, BodyDef.BodyType.StaticBody, wallFixtureDef);
        PhysicsFactory.createBoxBody(physicsWorld, left, BodyDef.BodyType.StaticBody, wallFixtureDef);

        scene.registerUpdateHandler(physicsWorld);

        // initial sprite
        Sprite cartBottomSprite = new Sprite(cameraWidth * 0.55f, cameraHeight * 0.05f, cartBottomTextureRegion, engine.getVertexBufferObjectManager());
        scene.attachChild(cartBottomSprite);

        Sprite cartTopSprite = new Sprite(cameraWidth * 0.55f, cameraHeight * 0.05f, cartTopTextureRegion, engine.getVertexBufferObjectManager());
        // A z-index of 100 keeps the cart front drawn over the coins once createCoins sorts the
        // children.
        cartTopSprite.setZIndex(100);
        scene.attachChild(cartTopSprite);

        engine.setScene(scene);

        return scene;
    }

    /**
     * Creates a sprite and a dynamic circle body at the same point; the connector then copies the
     * body's position and rotation to the sprite on each step.
     */
    private void addCoin(float posX, float posY, float radius) {
        Sprite sprite = new Sprite(posX, posY, coinTextureRegion, engine.getVertexBufferObjectManager());
        Body body = PhysicsFactory.createCircleBody(physicsWorld, posX, posY, radius, BodyDef.BodyType.DynamicBody,
                FIXTURE_DEF);

        scene.attachChild(sprite);
        physicsWorld.registerPhysicsConnector(new PhysicsConnector(sprite, body, true, true));
    }

    protected static RelativeLayout.LayoutParams createSurfaceViewLayoutParams() {
        return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    synchronized public void onSurfaceCreated(final GLState glState) {
        Debug.d(this.getClass().getSimpleName() + ".onSurfaceCreated" + " @(Thread: '" + Thread.currentThread().getName() + "')");

        // On the first surface, builds everything and starts the engine; a later surface made
        // while the engine runs only reloads resources.
        if (this.engine.isRunning() == false) {
            this.createResources();
            this.createScene();
            this.engine.startUpdateThread();
            this.engine.start();
        } else {
            this.engine.onReloadResources();
        }
    }

    /**
     * Skipped when engine is null; the work runs on the engine's update thread, and each call
     * replaces any coins already shown.
     */
    public void dropCoins(final int coins) {
        if (engine != null) {
            engine.runOnUpdateThread(new Runnable() {

                @Override
                public void run() {
                    createScene();
                    createCoins(coins);
                }
            });
        }
    }

    /**
     * Makes one coin per three requested, capped at 66, with the radius chosen by count: coins =
     * 90 gives count 30, which is under 33, so the radius is 13 - (5 - 0.1) = 8.1; counts 33 to 65
     * keep 13; count 66, reached from 198 requested, uses 15.
     */
    public void createCoins(int coins) {
        float radius = 13;

        int count = coins / 3;

        if (count > 66) {
            count = 200 / 3;
        }

        if (count < 33) {
            radius -= 5 - count / 100f / 3;
        }

        if (count >= 66) {
            radius = 15;
        }

        float startY = 40;
        float endY = 1000;

        float space = 5;
        // Spreads coins over 960 units, at most 5 apart: count 30 gives 960/90 ≈ 10.7, cut to 5;
        // with count 0 the division gives infinity and no coin is made.
        float dropSpeed = (endY - startY) / (count * 3);

        if (dropSpeed > space) {
            dropSpeed = space;
        }

        for (int i = 0; i < count; i++) {
            // x runs from 360 up to 539, between the side walls at 336 and 540.
            int offsetX = (int) ((Math.random() * 180) + 360);

            float offsetY = i * dropSpeed + startY;

            addCoin(offsetX, -offsetY, radius);
        }

        scene.sortChildren();
    }

    @Override
    synchronized public void onSurfaceChanged(final GLState pGLState, final int pWidth, final int pHeight) {
        Debug.d(this.getClass().getSimpleName() + ".onSurfaceChanged(Width=" + pWidth + ", " + " Height=" + pHeight + ")" + " @(Thread: '" + Thread.currentThread().getName() + "')");
    }

    /**
     * A body that throws while being destroyed is logged and the loop continues; after reset and
     * dispose the world must not be used again, and createScene replaces it right away.
     */
    protected void clearPhysicsWorld(PhysicsWorld physicsWorld) {
        Iterator<Body> bodies = physicsWorld.getBodies();

        while (bodies.hasNext()) {
            try {
                Body body = bodies.next();

                this.physicsWorld.destroyBody(body);
            } catch (Exception e) {
                Debug.e(e);
            }
        }

        physicsWorld.clearForces();
        physicsWorld.clearPhysicsConnectors();
        physicsWorld.reset();
        physicsWorld.dispose();

        System.gc();
    }
}
