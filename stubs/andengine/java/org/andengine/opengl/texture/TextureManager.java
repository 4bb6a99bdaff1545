/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps. Textures go to no GL context, so there is nothing to manage.
 */
package org.andengine.opengl.texture;

public class TextureManager {
}
