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
	
	static           int counter = 0;
	// divisor from fixed point world units to M3G units
	static           float timeScale = 1000.0f;

	static           boolean collisionFlag = false;
	/**
	 * Evaluated once at class load, so it does not follow later changes to collisionFlag.
	 */
	static           boolean inverseCollisionFlag = !collisionFlag;
	static           int index = 0;
	static           int threshold = 70;

	static           boolean cameraResetting = false;
	static           boolean dynamicWorldReady = false;
}
