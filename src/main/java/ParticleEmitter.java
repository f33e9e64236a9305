import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class ParticleEmitter
{
	private Particle particles[] = new Particle[ 20 ]; // the emitters particles

	private short activeCount = 0; // the number of particles currently used

	public short type = 0; // the emitter type
	public short baseX = 0, baseY = 0, baseZ = 0; // base position
	public short offsetX = 0, offsetY = 0, offsetZ = 0; // offset position
	public short positionX = 0, positionY = 0, positionZ = 0; // position used for particle spawning
	public short prevX = 0, prevY = 0, prevZ = 0; // previous position used for particle tracking
	public short rotZ = 0, rotY = 0, rotX = 0; // world rotation for heading
	public short velocityYaw = 1024, velocityPitch = 0; // base direction for spawned particle velocity
	public short startDelay; // minimum number of spawns forced at the end of the timer window
	public short modelCount = 1;
	public short modelIndex = 0;
	public Actor[] models = null;

	public short spawnCount; // target spawn count
	public Image image = null;
	
	private short spawnedTotal = 0; // number of particles spawned this emitter cycle
	private short spawnsThisTick = 0; // number of particles to spawn this tick
	private short spawnsInBurst = 0; // number of particles spawned this tick
	private boolean spawnPending = false; // particles are needing to spawned

	private short tickCounter = 0; // number of frames this emitter has been active

	public short timerMask; // a bitmask of frame counter to test spawnings


	public short spawnThreshold; // the masked frame count this emitter needs to reach before it can begin spawning
	public Transform transform = new Transform(); // emitter transform
	public static float[] matrixCache = new float[16]; // emitter matrix cache

	public boolean paused = false; // pause flag
	public boolean dirty = false; // dirty flag, used to track when particles need to be updated/rendered

	public int[] colors = null;

	// emitter presets: model count, a pair of model arguments per model,
	// then startDelay, spawnCount, timerMask, spawnThreshold
	public static int presets[][] =
	{
		// 0
		{3,
			3,6,
			4,6,
			5,6,
			1,1,
			1,0 },
			
			// 1
			{1,
				6,-1,
				3,4,
				3,2 },
				// 2
				{1,
					1,4,
					7,10,
					3,0 },
					// 3
					{1,
						7,-1,
						3,4,
						3,0 },
						// 4
						{1,
							6,-1,
							3,4,
							3,2 },
	};

	public ParticleEmitter(int type)
	{
		int i = 0;

		// perform type specific setting
		switch(type)
		{
		case 1:
			colors = new int[2];
			colors[0] = 0xffffff00; // yellow
			colors[1] = 0xffffc600; // orange
			break;
		// Type 2 takes the image from Game.particleSheet when it is built, so that must be loaded
		// first.
		case 2:
			image = Game.particleSheet;
			break;
		case 3:
			// Type 3 starts with colors of zero, fully transparent, until setColor is called.
			colors = new int[2];
			break;
		case 4:
			colors = new int[2];
			colors[0] = 0xffffff00; // yellow
			colors[1] = 0xffffc600; // orange
			break;
		default:
			break;
		}

		// create the particle stream array
		for(i = 0; i < particles.length; i++)
		{
			particles[i] = new Particle();
		}

		// get the number of models this emitter type requires
		modelCount = (short) presets[type][0];

		// create the model objects
		models = new Actor[modelCount];

		for(i = 0; i < modelCount; i++)
		{
			models[i] = new Actor(presets[type][1+(i*2+0)],presets[type][1+(i*2+1)]);
		}

		// configure the emitter parameters
		int d = (1+modelCount*2);

		this.startDelay = (short) presets[type][d+0];
		spawnCount = (short) presets[type][d+1];

		timerMask = (short) presets[type][d+2];
		spawnThreshold = (short) presets[type][d+3];

		this.type = (short) type;
	}

	/**
	 * The emitter cannot be used after this, since particles and models become null.
	 */
	public final void release()
	{
		// release members
		image = null;
		colors = null;

		// release particles
		for(int i = 0; i < particles.length; i++)
		{
			particles[i] = null;
		}
		particles = null;

		// release models
		for(int t = 0; t < modelCount; t++)
		{
			models[t].release();
			models[t] = null;
		}
		models = null;
	}

	public final void setModelIndex(int i)
	{
		modelIndex = (short) i;
	}

	public final void setRotation (int z, int y, int x, int yaw, int pitch)
	{
		rotZ = (short) z;
		rotY = (short) y;
		rotX = (short) x;
		velocityYaw = (short) yaw;
		velocityPitch = (short) pitch;
	}

	public final void setOffset(int x, int y, int z, int x2, int y2, int z2)
	{
		baseX = (short) x;
		baseY = (short) y;
		baseZ = (short) z;
		offsetX = (short) x2;
		offsetY = (short) y2;
		offsetZ = (short) z2;
	}

	public final void setColor(int i, int alpha, int red, int green, int blue)
	{
		colors[i] = ((alpha & 0xff)<<24)|((red & 0xff)<<16)|((green & 0xff)<<8)|(blue & 0xff);
	}

	private void updateTransform()
	{
		// reset transform
		transform.setIdentity();

		// set some initial position
		transform.postTranslate(baseX, baseY, baseZ);

		// adjust rotation
		if(rotZ != 0)
			transform.postRotate(rotZ/11.37f,0,0,1);
		if(rotY != 0)
			transform.postRotate(-rotY/11.37f,0,1,0);
		if(rotX != 0)
			transform.postRotate(rotX/11.37f,1,0,0);

		// set some up vector offset
		transform.postTranslate(offsetX, offsetY, offsetZ);

		// Only type 2 follows the emitter in world space; the other types place particles through
		// transform when rendering.
		if(type == 2)
		{
			// set particle spawning position
			prevX = positionX;
			prevY = positionY;
			prevZ = positionZ;

			transform.get(matrixCache);
			// Reads the translation column of the row-major 4x4 matrix.
			positionX = (short) matrixCache[3];
			positionY = (short) matrixCache[7];
			positionZ = (short) matrixCache[11];
		}
	}

	// update particles
	public final void update()
	{
		// update attached timers, update values
		tick();

		// update all used particles
		for(int i = 0; i < activeCount; i++)
		{
			// update this particle
			advance(particles[i]);
		}
	}

	public final void render(Graphics3D g)
	{
		// only render when some change occured
		if(!dirty)
			return;

		// render valid particles
		for(int i = 0; i < activeCount; i++)
		{
			if(particles[i].active)
				renderParticle(particles[i], g);
		}
	}

	// initialize the emitter
	public final void start(int count)
	{
		// save active particle count
		activeCount = (short) count;

		// reset particles
		for(int i = 0; i < particles.length; i++)
		{
			deactivate(particles[i]);
		}

		// clear spawn flag
		spawnPending = false;

		tickCounter = 0;
		spawnedTotal = 0;
		dirty = false;
	}

	private void tick()
	{
		// Frames cycle through 0..timerMask; spawning is allowed from spawnThreshold up to
		// timerMask.
		int frameBit = tickCounter&timerMask;

		spawnsInBurst = 0;
		spawnsThisTick = 0;

		// handle pausing
		if(!paused)
		{
			// handle frame-outside threshold timers
			if(frameBit >= spawnThreshold)
			{
				if(frameBit == spawnThreshold)
				{
					// clear spawned total, now spawning is allowed
					spawnedTotal = 0;
					spawnPending = true;
				}

				// only spawn if total hasn't been beat
				int sd = spawnCount - spawnedTotal;
				if(sd > 0)
				{
					spawnPending = true; // always spawn particles when can
					// randomRange excludes its upper bound, so at most sd-1 spawns happen this
					// tick.
					spawnsThisTick = (short) FixedMath.randomRange(0, sd);

					// force spawn on window end
					if(frameBit == timerMask)
					{
						if(spawnedTotal < startDelay)
							spawnsThisTick = (short) (startDelay-spawnedTotal);
					}
				}
			}
		}
		else
		{
			spawnPending = false;
		}

		// perform dirty check to save overhead if particles don't need updated
		if((spawnPending || this.dirty))
			updateTransform(); 
		tickCounter++;
		dirty = false;
	}

	// attempt to spawn necessary particles
	private void spawn(final Particle p)
	{
		// reset any spawnables data
		int pitch = 0;
		int yaw = 0;
		int roll = 0;
		int velF = 0;

		// reset life value
		p.life = 64;

		// spawn particle relative to parent
		switch(type)
		{
		default:
		break;
		case 0:
		{
			// make particle at emitter position, non-rotating, non-moving
			p.setPosition(0,0,0);

			// start at the first frame
			p.frame = 0;

			// set constant life decrement
			p.lifeRate = 6;
		}
		break;
		case 2:
		{
			// set the particle position to current emitter position
			p.setPosition(positionX, positionY, positionZ);

			// spawn spread and velocity
			velF = FixedMath.randomRange(3, 8);
			p.setVelocity(velF,velocityYaw+rotZ, velocityPitch+rotY);

			// randomRange(0,1) is always 0, so the yaw is a fixed 1024
			p.setRotation(FixedMath.randomRange(0,1),0,1024);

			// particle lifetime
			p.lifeRate = (short) velF;

			// set size, conical
			p.scaleZ = p.scaleY = p.scaleX = FixedMath.randomRange(1,3)<<12;

			// frame
			p.frame = 0;
		}
		break;
		case 3:
		{
			// oval spread
			p.setPosition(0,200-FixedMath.randomRange(0,400),FixedMath.randomRange(0,200));
			velF = FixedMath.randomRange(20, 25);
			p.setVelocity(velF,velocityYaw,velocityPitch);

			// no rotation
			pitch = 0;
			roll = 0;
			yaw = 0;
			p.setRotation(pitch, roll, yaw);

			// particle lifetime
			p.lifeRate = (short) (velF>>1);

			// constant x, z scale; random y scale
			p.scaleX = 1<<12;
			p.scaleY = FixedMath.randomRange(3,4)<<12;
			p.scaleZ = 1<<12;

			// randomRange(0,8)>>2 gives 0 or 1, so colors needs two entries.
			p.tint = colors[FixedMath.randomRange(0, 8)>>2];
		}
		break;
		case 1: // shoots in a mostly forward mannor
		case 4:
		{
			// spread along z
			p.setPosition(0,0,10-FixedMath.randomRange(0,20));

			// set velocity
			velF = FixedMath.randomRange(20, 25);
			p.setVelocity(velF,velocityYaw+128-FixedMath.randomRange(0,256),velocityPitch+256-FixedMath.randomRange(0,512));

			// random rotation
			pitch = FixedMath.randomRange(0,1);
			roll = 0;
			yaw = 2048-FixedMath.randomRange(0,1024);
			p.setRotation(pitch, roll, yaw);

			// particle lifetime
			p.lifeRate = (short) (velF>>1);

			// constant x, z scale; random y scale
			p.scaleX = 1<<12;
			p.scaleY = (FixedMath.randomRange(3,4)<<12);
			p.scaleZ = 1<<12;

			p.tint = colors[FixedMath.randomRange(0, 8)>>2];
		}
		break;
		}

		p.frame = 0;
		p.active = true;
	}

	private void renderParticle(final Particle p, Graphics3D g)
	{
		Actor m = null;
		int pitch = 0;
		int roll = 0;

		// determine if we have a valid particle
		if(!p.active)
			return; 

		// model pointer to quickly access active model
		m = models[modelIndex];

		// render based on the global emitter type
		int dx,dy;
		switch(type)
		{
		default: return;
		case 2:
		{
			// project the particle to the screen and draw it as a sprite
			FixedMath.computeOffsets(Game.cameraFocal, Game.projectionScaleX, Game.projectionScaleY, Game.viewportWidth, Game.viewportHeight,
					Game.cameraForwardX, Game.cameraForwardY, Game.cameraForwardZ,
					Game.cameraUpX, Game.cameraUpY, Game.cameraUpZ,
					Game.cameraRightX, Game.cameraRightY, Game.cameraRightZ,
					Game.cameraX, Game.cameraY, Game.cameraZ, p.x, p.y, p.z);

			if (image != null)
			{
				// The sheet holds 32 pixel frames in two columns, so frame 3 is at (32,32).
				final int srcX = (p.frame & 1) << 5;
				final int srcY = (p.frame >> 1) << 5;
				final int targetX = (Game.screenWidth>>1) + FixedMath.offsetX;
				// The screen y axis points down, so the up offset is subtracted.
				final int targetY = Game.screenViewTop + (Game.screenViewHeight>>1) - FixedMath.offsetY;
				final int width = 32;
				final int height = 32;

				Game.screenGraphics.drawRegion(image, srcX, srcY, width, height,
						0, targetX, targetY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		return;
		case 0:
		{
			transform.get(matrixCache);

			// set particle position
			m.transform.setIdentity();
			m.transform.postTranslate(matrixCache[3]/GameFlags.worldScale, matrixCache[7]/GameFlags.worldScale, matrixCache[11]/GameFlags.worldScale);                 

			// angle between the emitter heading and the direction to the camera
			dx = Game.cameraX - (int) (matrixCache[3]);
			dy = Game.cameraY - (int) (matrixCache[7]);
			// Adding 4096 before the outer wrap keeps the difference from going negative in one
			// step.
			roll = FixedMath.toUnsignedAngle(FixedMath.toUnsignedAngle(rotZ+velocityYaw)+4096 - FixedMath.atan2(dx, dy));	                
			dx = (rotZ+velocityYaw);

			// rotate about the particles center
			m.transform.postRotate(dx/11.37f,0,0,1);
			m.transform.postRotate(90.06157f,0,1,0); // quarter turn: 1024 angle units / 11.37 units per degree
			if(roll != 0)
				m.transform.postRotate(roll/11.37f,0,0,1);

			// render the current animation frame
			m.renderAt(g, 0, p.frame);
		}
		return;
		case 4:
		case 1:
		{
			m.transform.set(transform);
			m.transform.postTranslate(p.x, p.y, p.z);

			// get the world translation, we need it in case we use an offset that affects the overall position
			m.transform.get(matrixCache);

			// adjust the position of the model
			m.transform.setIdentity();
			m.transform.postTranslate(matrixCache[3]/GameFlags.worldScale, matrixCache[7]/GameFlags.worldScale, matrixCache[11]/GameFlags.worldScale);

			// now we can safely do any rotations being local to the affected model
			m.transform.postRotate((rotZ+p.heading-1024)/11.37f,0,0,1);
		}
		break;
		case 3:
		{
			m.transform.set(transform);
			m.transform.postTranslate(p.x, p.y, p.z);

			// get the world translation, we need it in case we use an offset that affects the overall position
			m.transform.get(matrixCache);

			// adjust the position of the model
			m.transform.setIdentity();
			m.transform.postTranslate(matrixCache[3]/GameFlags.worldScale, matrixCache[7]/GameFlags.worldScale, matrixCache[11]/GameFlags.worldScale);

			// angle between the particle heading and the direction to the camera
			dx = Game.cameraX - (int) matrixCache[3];
			dy = Game.cameraY - (int) matrixCache[7];
			pitch = FixedMath.toUnsignedAngle(FixedMath.toUnsignedAngle(rotZ+p.heading)+4096 - FixedMath.atan2(dx, dy));	                

			m.transform.postRotate((rotZ+p.heading-1024)/11.37f,0,0,1);
			if(pitch != 0)
				m.transform.postRotate(-pitch/11.37f,0,1,0);
		}
		break;
		}

		// adjust model size
		m.transform.postScale(p.scaleX/4096.f,p.scaleY/4096.0f,p.scaleZ/4096.f);

		// modulate the part
		m.part.setColor(p.tint);

		// render the model
		m.render(g);
	}

	// reset a particle to a state for recycling
	private static void deactivate(Particle p)
	{
		p.active = false;
	}

	private void updateParticle(final Particle p)
	{
		int sv = 0;
		int sd = 0;
		switch(type)
		{
		default: return;
		case 0:
		{
			// update the frame
			p.frame = (short) ((4*(64-p.life))>>6);
		}
		break;
		case 1:
		case 4:
		{
			// target y scale
			sd = type == 4 ? (20<<12) : (17<<12);

			p.scaleX = 4096;
			// Eases toward sd as life runs out, by (64-life)/64 of the remaining gap each update.
			p.scaleY = (p.scaleY+((((sd-p.scaleY)*(64-p.life)))>>6));
			p.scaleZ = 4096;
			
			// update acceleration
			p.velocityX += p.accelX;
			p.velocityY += p.accelY;
			p.velocityZ += p.accelZ;

			p.x += p.velocityX>>12;
			p.y += p.velocityY>>12;
			p.z += (p.velocityZ>>12);             
		}
		break;
		case 3:
		{
			// target y scale
			sd = (14<<12);

			p.scaleX = 4096;
			p.scaleY = (p.scaleY+((((sd-p.scaleY)*(64-p.life)))>>6));
			p.scaleZ = 4096;

			// update acceleration
			p.velocityX += p.accelX;
			p.velocityY += p.accelY;
			p.velocityZ += p.accelZ;

			p.x += p.velocityX>>12;
			p.y += p.velocityY>>12;
			p.z += (p.velocityZ>>12); 
		}
		break;
		case 2:
		{
			// update scaling; quickly bring to size
			sv = (3<<12);
			p.scaleX = (p.scaleX+((((sv-p.scaleX)*(64-p.life)))>>6));
			p.scaleY = p.scaleX;
			p.scaleZ = p.scaleX;

			// update the frame
			p.frame = (short) ((3*(64-p.life))>>6);
			
			// update acceleration
			p.velocityX += p.accelX;
			p.velocityY += p.accelY;
			p.velocityZ += p.accelZ;
			p.x += (p.velocityX>>12);
			p.y += (p.velocityY>>12);
			p.z += (p.velocityZ>>12);
			
			// follow the emitter's movement
			p.x += (7*(positionX - prevX))>>3;
			p.y += (7*(positionY - prevY))>>3;
			p.z += (7*(positionZ - prevZ))>>3;
		}
		break;
		}
	}

	// attempt to spawn and update the given particle
	private void advance(final Particle p)
	{
		// decrement its' life
		p.life -= p.lifeRate;		

		// advance particle life
		if(p.life < 0)
		{
			// reset the particle to be recycled
			deactivate(p);

			// prevent any spawnings if max has been reached Or if we reached the burst count
			if( (spawnsInBurst >= spawnsThisTick) || spawnedTotal >= spawnCount)
				spawnPending = false;

			// if spawning is pending attempt to spawn this particle
			if(spawnPending)
			{
				dirty = true;
				spawn(p);

				// increment spawn total
				spawnedTotal++;
				spawnsInBurst++;
			}
		}
		// otherwise, attempt to update active particle
		else
		{
			dirty = true;
			updateParticle(p);
		}
	}
}
