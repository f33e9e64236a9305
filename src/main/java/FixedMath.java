/*
 * Fixed-point math helpers in which a full turn is 4096 angle units, so a quarter turn is 1024.
 * Sine, cosine and atan2 read lookup tables that loadTables must fill before any of them is
 * called. Random numbers come from four shared xorshift state words, which seedRandom sets and
 * nextRandom advances. computeOffsets and screenToWorld return their results through the static
 * offset and world fields, so callers read those fields right after the call, before the next call
 * overwrites them. The remaining methods are pure integer helpers for wrapping, interpolation,
 * square roots and point-in-polygon tests.
 */
import javax.microedition.m3g.Transform;

final class FixedMath
{
	// attributes..................................................................
	
	public static                    Transform tempTransform = new Transform();
	public static                    Transform tempTransform2 = new Transform();
	
	
	public static                    int[] scratchInts = new int[1];
	
	/**
	 * Quarter-wave cosine samples indexed 0..1024, filled by loadTables.
	 */
	public static                           short[] cosineTable = null;
	/**
	 * Octant arctangent samples indexed 0..tableScale; atan2 reads each entry as unsigned and
	 * doubles it.
	 */
	public static                           byte[] arcTable = null;
	/**
	 * Scale for the smaller-over-larger ratio in atan2, so a ratio of 1 maps to index 512.
	 */
	public static                           int tableScale = 512;
	
	// seeded random numbers
	static long seed0;
	static long seed1;
	static long seed2;
	static long seed3;
	
	// screen offset written by computeOffsets
	public static                           int offsetX = 0;
	public static                           int offsetY = 0;
	
	// world position written by screenToWorld
	public static                    int worldX = 0;
	public static                    int worldY = 0;
	public static                    int worldZ = 0;


	// operations..................................................................
	
	public static          void loadTables()
	{
		// Entry 0 becomes cosineTable and entry 1 becomes arcTable; each read buffer is released
		// before the next one is set, and the resource is closed at the end.
		Game.openResource("/math", true);
		byte[] t;
		Game.setReadBuffer(t = Game.loadEntry(0, false));
		cosineTable = Game.readShortArray();
		
		Game.releaseReadBuffer();
		Game.setReadBuffer(t = Game.loadEntry(1, false));
		arcTable = Game.readByteArray();
		Game.releaseReadBuffer();
		Game.closeResource();
	}

	public static          int sin(int a)
	{
		int b,
			c;

		// Computes sin(a) as cos(a - 1024). For example, sin(1024) gives c = 0 and returns
		// cosineTable[0], while sin(0) gives c = 3072 and returns -cosineTable[1024].
		if ((c = (b = a - 1024) & 4095) < 0)
			c += 4096;
		
		// Only the first quadrant is stored, so cosineTable needs 1025 entries (0..1024 inclusive);
		// the other quadrants mirror or negate it.
		if (c <= 1024)
			return cosineTable[c];
		else
		{
			// The second quadrant mirrors about 2048 and is negated: c = 1536 returns
			// -cosineTable[512].
			if (c <= 2048)
				return -cosineTable[2048-c];
			else
			{
				// The third quadrant is negated without mirroring: c = 2560 returns
				// -cosineTable[512].
				if (c <= 3072)
					return -cosineTable[c-2048];
				else
				{
					// The fourth quadrant mirrors back: c = 3584 returns cosineTable[512].
					if (c <= 4096)
						return cosineTable[4096-c];
				}
			}
		}
		return 0;
	}
	public static          int cos(int a)
	{
		int c;
		// The mask maps any angle into one turn, including negatives: -1 becomes 4095 and returns
		// cosineTable[1].
		if ((c = a & 4095) < 0)
			c += 4096;
		if (c <= 1024)
			return cosineTable[c];
		else
		{
			if (c <= 2048)
				return -cosineTable[2048-c];
			else
			{
				if (c <= 3072)
					return -cosineTable[c-2048];
				else
				{
					if (c <= 4096)
						return cosineTable[4096-c];
				}
			}
		}
		return 0;
	}
	
	/**
	 * Returns the angle of the vector (defaultX, defaultY), with 1024 along +Y and 3072 along -Y.
	 * It folds the vector into one octant, looks up the arctangent of the smaller-over-larger
	 * ratio, then mirrors or offsets the result by quadrant. For example, x = 100 and y = -50
	 * gives c = 256 and returns 4096 - 2 * arcTable[256].
	 */
	public static          int atan2(int defaultX, int defaultY)
	{
		int c;
		
		// A zero X is handled first so no division by zero happens; (0, 0) returns 1024.
		if (defaultX == 0)
		{
			if (defaultY >= 0)
			{
				return 1024;
			}
			else
			{
				return 3072;
			} 
		}
		else if (defaultX > 0)
		{
			if (defaultY >= 0)
			{
				// Dividing the smaller magnitude by the larger keeps c within 0..tableScale, as
				// long as the product with tableScale fits in an int.
				if (defaultX >= defaultY)
				{
					c = defaultY * tableScale / defaultX;
					return ((int) arcTable[c] & 0xFF) << 1;
				}
				else
				{
					c = defaultX * tableScale / defaultY;
					return 1024 - (((int) arcTable[c] & 0xFF) << 1);
				}
			}
			else
			{
				defaultY = -defaultY;
				if (defaultX >= defaultY)
				{
					c = defaultY * tableScale / defaultX;
					return 4096 - (((int) arcTable[c] & 0xFF) << 1);
				}
				else
				{
					c = defaultX * tableScale / defaultY;
					return 3072 + (((int) arcTable[c] & 0xFF) << 1);
				}
			}
		}
		else
		{
			defaultX = -defaultX;
			if (defaultY >= 0)
			{
				if (defaultX >= defaultY)
				{
					c = defaultY * tableScale / defaultX;
					return 2048 - (((int) arcTable[c] & 0xFF) << 1);
				}
				else
				{
					c = defaultX * tableScale / defaultY;
					return 1024 + (((int) arcTable[c] & 0xFF) << 1);
				}
			}
			else
			{
				defaultY = -defaultY;
				if (defaultX >= defaultY)
				{
					c = defaultY * tableScale / defaultX;
					return 2048 + (((int) arcTable[c] & 0xFF) << 1);
				}
				else
				{
					c = defaultX * tableScale / defaultY;
					return 3072 - (((int) arcTable[c] & 0xFF) << 1);
				}
			}
		}
	}
	
	
	static int wrapAngle(int angle)
	{
		// Adds or subtracts whole turns until the angle lies in -2048..2048: 5000 becomes 904 and
		// -3000 becomes 1096.
		while ((angle < 0 ? -angle : angle) > 2048)
		{
			angle += -1 * (angle < 0 ? -1 : 1) * 4096;    
		}
		return angle;
	}
	
	static int midpointAngle(int a, int b, int range)
	{
		int i;
		int sum = 0;
		
		if (b == a)
		{
			sum = a;
		}
		else
		{
			// Moving b a full range ahead takes the midpoint along the forward arc from a to b.
			// With a = 4000, b = 200 and range 4096, b becomes 4296, the sum halves to 4148, and
			// the result wraps to 52.
			if (b <= a)
			{
				b += range;
			}
			sum = a + b;
			i = sum;
			sum = i >> 1;
		}
		i = sum;
		if (sum > range - 1)
		{
			i -= range;
		}
		if (i < 0)
		{
			i += range;
		}
		
		return i;
	}
	
	static int easeAngle(int fromAngle, int toAngle, int time)
	{
		int delta = 0;
		int direction = 1;
		int start = fromAngle < toAngle ? fromAngle : toAngle;
		int end = fromAngle > toAngle ? fromAngle : toAngle;
		
		// Interpolates along the shorter arc. From 100 to 4000 the gap of 3900 becomes 196
		// travelled backwards through 0.
		if ((delta = end - start) > 2048)
		{
			delta = 4096 - delta;
			direction = -1;
		}
		
		// Scales the percentage into 1024ths, so 50 becomes 500.
		time *= 10;    
		// When fromAngle is the larger bound, progress is counted from the other side, so time 0
		// still returns fromAngle.
		if (fromAngle == end)
		{
			time = 1024 - time;
		}
		
		return wrapAngle(start + ((direction * (delta * time)) >> 10));
	}
	
	static int lerpScaled(int start, int end, int percent)
	{
		// Uses the same percent-to-1024ths scaling as easeAngle: from 0 to 1024 at 50 gives 500.
		return start + ((((end - start) * (percent * 10)) >> 10));
	}
	
	static int lerp(int start, int end, int percent)
	{
		// Here percent is a fraction in 4096ths: 2048 gives the midpoint.
		return start + (((end - start) * percent) >> 12);
	}
	
	static int addAngle(int a, int b)
	{
		return wrapAngle(a + b);
	}
	
	static int subtractAngle(int a, int b)
	{
		return wrapAngle(a - b);
	}
	
	
	static int angleDistance(int a, int b)
	{
		int dist = 0;
		// Returns a - b wrapped into -2048..2048, so its sign tells the direction.
		if ((dist = wrapAngle(a - b)) > 2048)
		{
			dist = 4096 - dist;
		}
		return dist;
	}
	
	static int toUnsignedAngle(int angle)
	{
		// Loops only for negatives, then masks into 0..4095: -100 becomes 3996 and 5000 becomes
		// 904.
		while (angle < 0)
		{
			angle += 4096;
		}
		return angle & 0xFFF;
	}
	
	
	public static          int isqrt(int x)
	{
		// Subtracts 0, 1, 2 and so on from (x + 1) / 2 until the remainder no longer exceeds the
		// count. For x = 16 the remainder runs 8, 7, 5, 2 and the result is 4; for x = 10 the
		// result is 3; x = 0 returns 0. The loop runs about sqrt(x) times.
		int tmp = x + 1;
		int result = 0;
		
		tmp = tmp >> 1;
		while (tmp > result)
		{
			tmp -= result++;       
		}
		return result;   
	}
	
	public static          void fillMatrix(int perspective, int x, int y, float[] matrix)
	{
		// Fills the array in the row-major order that M3G's Transform uses. Only the third column
		// differs from identity, so the point's z adds x and y terms scaled by perspective / 4096
		// and scales z itself.
		matrix[0] = 1.0f;
		matrix[1] = 0.0f;
		matrix[2] = ((perspective * x) / 4096.0f);
		matrix[3] = 0.0f;
		
		matrix[4] = 0.0f;
		matrix[5] = 1.0f;
		matrix[6] = ((perspective * y) / 4096.0f);
		matrix[7] = 0.0f;
		
		matrix[8] = 0.0f;
		matrix[9] = 0.0f;
		matrix[10] = (perspective / 4096.0f);
		matrix[11] = 0.0f;
		
		matrix[12] = 0.0f;
		matrix[13] = 0.0f;
		matrix[14] = 0.0f;
		matrix[15] = 1.0f;
	}
	
	
	// xorshift pseudo random number generator
	static void seedRandom(int seed)
	{
		// The int seed is sign-extended into seed0; the other three words are fixed constants, so
		// one seed always gives the same sequence.
		seed0 = seed;
		seed1 = 842502087L;
		seed2 = 3579807591L;
		seed3 = 273326509L;
	}
	static int nextRandom()
	{
		long t = seed0 ^ seed0 << 11;        
		seed0 = seed1;        
		seed1 = seed2;        
		seed2 = seed3;        
		seed3 ^= seed3 >> 19;        
		seed3 ^= t ^ t >> 8;                
		// Results lie in 0..0x7FFFFFFE because the all-ones value is drawn again.
		if ((seed3&0x7FFFFFFF) == 0x7FFFFFFF)
		{
			// reject the maximum value and draw again
			return nextRandom();
		}
		else 
		{
			return ((int) (seed3&0x7FFFFFFF));
		}
	}
	
	// returns a random value from low (inclusive) up to high
	static int randomRange(int low, int high)
	{
		long diff;
		if (low > high)
		{
			// swap values
			high = high ^ low;
			low = low ^ high;
			high = high ^ low;                
		}        
		diff = high - low;
		// Multiplying by diff and shifting by 31 maps the draw into low..high-1. For example,
		// randomRange(3, 8) gives 3..7, and equal bounds return low.
		return (int) ((((long) nextRandom() * diff) >> 31) + low);
	}

	
	
	private static boolean pointInTriangle(int s, int t, int ax, int ay, int bx, int by, int cx, int cy)
	{
		long a,b,c;
		

		// Each value is a cross product whose sign tells which side of an edge the point lies on.
		b = (bx - ax) * (t - ay) - (by - ay) * (s - ax);
		c = (cx - bx) * (t - by) - (cy - by) * (s - bx);
		a = (ax - cx) * (t - cy) - (ay - cy) * (s - cx);
		
		// if we get this close, assume we are on the edge, for safety
		if ((a < 5000L && a > -5000L) || (b < 5000L && b > -5000L) || (c < 5000L && c > -5000L))
		{
			// crossing test against the three edges
			boolean odd = false;
			
			// Half-open spans count a shared vertex once and skip horizontal edges, so the
			// division below never uses a zero height. Each edge crossed to the right of the point
			// flips odd.
			if ((ay <= t && t < cy) || (cy <= t && t < ay))
			{
				if (s < (cx - ax) * (t - ay) / (cy - ay) + ax)
				{
					odd = true;
				}
			}
			
			if ((by <= t && t < ay) || (ay <= t && t < by))
			{
				if (s < (ax - bx) * (t - by) / (ay - by) + bx)
				{
					odd = !odd;
				}
			}
			
			if ((cy <= t && t < by) || (by <= t && t < cy))
			{
				if (s < (bx - cx) * (t - cy) / (by - cy) + cx)
				{
					odd = !odd;
				}
			}
			return odd;
		}
		
		// inside only when all edge tests share one sign
		if (b*c <= 0L)
		{
			return false;
		}
		if (c*a <= 0L)
		{
			return false;
		}
		return true;
	}
	
	static boolean pointInQuad(int x, int y, int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
	{
		// Splits the quad along the diagonal from b to c, so the corners run a, b, d, c around the
		// outline.
		return pointInTriangle (x, y, ax, ay, bx, by, cx, cy) ||
			pointInTriangle (x, y, bx, by, dx, dy, cx, cy);
	}
	
	
	public static void computeOffsets(int focal, int scaleX, int scaleY, int viewWidth, int viewHeight,
			int rotForwardX, int rotForwardY, int rotForwardZ, int rotUpX, int rotUpY, int rotUpZ,
			int rotRightX, int rotRightY, int rotRightZ, int cameraX, int cameraY, int cameraZ,
			int pointX, int pointY, int pointZ)
	{
		int aX = 0;
		int aY = 0;
		int aZ = 0;        
		int rotForwardOffsetX = 0;
		int rotForwardOffsetY = 0;
		int rotForwardOffsetZ = 0;
		int tmpX = 0;
		int tmpY = 0;
		int tmpZ = 0;
		int rotRightOffsetX = 0;
		int rotRightOffsetY = 0;
		int rotRightOffsetZ = 0;
		int upX = 0;
		int upY = 0;
		int upZ = 0;
		int fwd;
		
		// Dot products with 4096-scaled axes, each shifted by 12, give the point's distance along
		// the forward axis from the camera.
		fwd = ((aX=(pointX-cameraX)) * rotForwardX >> 12) + ((aY=(pointY-cameraY)) * rotForwardY >> 12) + ((aZ=(pointZ-cameraZ)) * rotForwardZ >> 12);
		
		// Points no farther than focal are sent off screen, which also keeps the divisor below
		// positive.
		if (fwd > focal)
		{
			rotForwardOffsetX = fwd * rotForwardX >> 12;
			rotForwardOffsetY = fwd * rotForwardY >> 12;
			rotForwardOffsetZ = fwd * rotForwardZ >> 12;
			
			tmpX = (aX - rotForwardOffsetX);
			tmpY = (aY - rotForwardOffsetY);
			tmpZ = (aZ - rotForwardOffsetZ);
			
			// Projecting what remains after removing the forward part onto the right axis gives
			// the horizontal distance.
			rotRightOffsetX = (tmpX * rotRightX >> 12);
			rotRightOffsetY = (tmpY * rotRightY >> 12);
			rotRightOffsetZ = (tmpZ * rotRightZ >> 12);

			int rightDist = rotRightOffsetX + rotRightOffsetY + rotRightOffsetZ;

			// remove the forward and right parts, what is left along the up axis is the Y offset
			rotForwardOffsetX = fwd * rotForwardX >> 12;
			rotForwardOffsetY = fwd * rotForwardY >> 12;
			rotForwardOffsetZ = fwd * rotForwardZ >> 12;

			tmpX = rightDist * rotRightX >> 12;
			tmpY = rightDist * rotRightY >> 12;
			tmpZ = rightDist * rotRightZ >> 12;

			upX = (aX - rotForwardOffsetX - tmpX);
			upY = (aY - rotForwardOffsetY - tmpY);
			upZ = (aZ - rotForwardOffsetZ - tmpZ);
			
			upX = (upX * rotUpX >> 12);
			upY = (upY * rotUpY >> 12);
			upZ = (upZ * rotUpZ >> 12);

			int upDist = (upX + upY + upZ);
			
			// Perspective divide: offsetX = viewWidth * rightDist * focal * 128 / (scaleX * fwd).
			// Callers add offsetX to the screen centre and subtract offsetY from it.
			offsetX = (viewWidth * rightDist * focal << 7) / (scaleX * fwd);
			offsetY = (viewHeight * upDist * focal << 7) / (scaleY * fwd);	                        
		}
		else
		{
			// move off screen
			offsetX = -(viewWidth << 1);
			offsetY = -(viewHeight << 1);
		}         
	}
	
	public static void screenToWorld(int depth, int scaleX, int scaleY, int viewWidth, int viewHeight,
			int rotForwardX, int rotForwardY, int rotForwardZ,
			int rotUpX, int rotUpY, int rotUpZ,
			int rotRightX, int rotRightY, int rotRightZ,
			int cameraX, int cameraY, int cameraZ, int screenX, int screenY)
	{
		int tmpX = 0;
		int tmpY = 0;
		int tmpZ = 0;
		int rotTmpOffsetX = 0;
		int rotForwardOffsetX = 0;
		int rotTmpOffsetY = 0;
		int rotForwardOffsetY = 0;
		int rotTmpOffsetZ = 0;
		int rotForwardOffsetZ = 0;
		int fwd;
		int xOffset = 0;
		int yOffset = 0;
		
		// Depth and screen coordinates are scaled by 100 before mapping back along the camera
		// axes.
		fwd = 100 * depth;
		
		rotForwardOffsetX = fwd * rotForwardX >> 12;
		rotForwardOffsetY = fwd * rotForwardY >> 12;
		rotForwardOffsetZ = fwd * rotForwardZ >> 12;

		xOffset = 100 * screenX;
		// Undoes the projection scale: screen x times scaleX / viewWidth, divided by 128.
		xOffset = (xOffset * scaleX / viewWidth >> 7);
				
		tmpX = xOffset * rotRightX >> 12;
		tmpY = xOffset * rotRightY >> 12;
		tmpZ = xOffset * rotRightZ >> 12;
		
		yOffset = 100 * screenY;
		yOffset = (yOffset * scaleY / viewHeight >> 7);

		rotTmpOffsetX = yOffset * rotUpX >> 12;
		rotTmpOffsetY = yOffset * rotUpY >> 12;
		rotTmpOffsetZ = yOffset * rotUpZ >> 12;
		
		// The world point is the camera plus the forward, right and up contributions; screen (0,
		// 0) lands straight ahead at distance 100 * depth.
		worldX = (cameraX + rotForwardOffsetX + (tmpX + rotTmpOffsetX)); 
		worldY = (cameraY + rotForwardOffsetY + (tmpY + rotTmpOffsetY));
		worldZ = (cameraZ + rotForwardOffsetZ + (tmpZ + rotTmpOffsetZ));
	}
}
