/**
 * One particle of a ParticleEmitter. The emitter moves, scales and recycles it; position is in
 * world units, velocity and acceleration in .12 fixed point, scale with 4096 = 1.0 and angles with
 * 4096 units per full turn.
 */
public final class Particle
{
	public boolean active = false; // drawn only while active

	// Starts below 0 so the emitter recycles and spawns it on its first update.
	public int life = -1; // set to 64 on spawn, dead below 0
	public short lifeRate = 0; // life lost per update
	public short frame = 0; // animation frame

	public int x = 0, y = 0, z = 0; // position
	public int velocityX = 0, velocityY = 0, velocityZ = 0; // .12 fixed point, added to the position each update
	public int accelX = 0, accelY = 0, accelZ = 0; // .12 fixed point, added to the velocity each update; nothing sets it, so it stays 0
	public int scaleX = 0, scaleY = 0, scaleZ = 0; // 4096 = 1.0
	public int tint = 0; // ARGB colour of the model
	public int heading = 0; // the yaw given to setRotation; the model is turned by rotZ + heading - 1024

	public Particle()
	{
	}

	public final void setPosition(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * speed is in world units per update. The direction is yaw about Z from the X axis, tilted up
	 * by pitch; cos and sin are scaled by 4096, so speed * cos is already .12 fixed point.
	 */
	public final void setVelocity(int speed, int yaw, int pitch)
	{
		// horizontal is speed scaled by 4096, so velocityX stays .12 fixed point: speed 2 at yaw
		// and pitch 0 gives 8192, which is 2 units an update. A speed of 128 or more overflows int
		// in the next products.
		int horizontal = speed * FixedMath.cos(pitch);

		velocityX = horizontal * FixedMath.cos(yaw) >> 12;
		velocityY = horizontal * FixedMath.sin(yaw) >> 12;
		// Already .12 fixed point, as sin is scaled by 4096, so there is no shift.
		velocityZ = speed * FixedMath.sin(pitch);
	}

	/**
	 * Only the yaw is kept, as heading; nothing reads a particle's pitch or roll.
	 */
	public final void setRotation(int pitch, int roll, int yaw)
	{
		heading = yaw;
	}
}
