public final class GameFlags
{
	// attributes........................................................
	
	
	// game state
	static           boolean renderingEnabled = true;
	static           boolean optionEnabled = true;
	static           boolean displayEnabled = true;
	static           boolean alternateMode = false;
	static           boolean gameModeActive = true;
	static           boolean effectsEnabled = true;
	static           boolean touchScreen = true;
	static           boolean physicsFrozen = true;
	static           boolean debugMode = false;
	static           boolean debugRequired = false;
	static           boolean alignmentEnabled = true;
	static           boolean delayedPhysics = false;
	static           boolean soundEffectsEnabled = false;
	static           boolean debugDraw = false;
	static           boolean debugInfo = false;
	static           boolean cheatMode = false;
	static           boolean renderingSuspended = false;
	static           boolean overlayActive = false;
	
	static           int maxObjectDetail = 0;
	// divisor from fixed point world units to M3G units
	static           float worldScale = 1000.0f;

	static           boolean collisionFlag = false;
	/**
	 * Evaluated once at class load, so it does not follow later changes to collisionFlag.
	 */
	static           boolean inverseCollisionFlag = !collisionFlag;
	static           int index = 0;
	static           int threshold = 70;

	static           boolean cameraResetting = false;
	static           boolean dynamicWorldReady = false;

	// switches read by the project classes
	static           boolean extendedRange = true; // view distance 12000 instead of 8500, radii x130 instead of x100
	static           boolean highDetail = true; // 45 instead of 35 track points per road strip
	static           boolean shadowsEnabled = true; // silhouette shadows under props with flag 64
	static           boolean spriteBackdrop = false; // backdrop as M3G Sprite3D instead of cached 2D images
	static           boolean linearFiltering = true; // texture filter linear instead of nearest
	static           boolean mutableTextures = true; // backdrop textures written into a mutable Image2D instead of painted onto an Image
	static           boolean lowDetail = false; // skips postScale in GameObject's 12-argument render
	static           boolean longDuration = false; // Actor.getDuration gives 3000 instead of 2000 ms
	static           boolean fullSizeCarTextures = true; // when false, car textures are made at half size
	static           boolean skidSprites = true; // side skid particles (type-2 emitters)
	static           boolean useDirectGraphics = false; // BackdropImage draws through Nokia DirectGraphics; needs pixelTransforms
}
