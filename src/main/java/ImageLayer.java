/**
 * Keyframed sprite layer. Each record is 27 bytes: an int tick, short x and y, flags, one skipped
 * byte, then sprite, group, animation, loop and visible bytes, then three skipped ints.
 */
final class ImageLayer extends Widget
{
	/**
	 * Measures candidate sprites at a zeroed position in activate, then is positioned and played
	 * for the frame actually drawn; paint reuses that last setup.
	 */
	private Constants drawer;
	/**
	 * Bounds of the drawn frame, copied from Constants.bounds at the end of a visible activate;
	 * the getters return them and keep the old values while ready is false.
	 */
	private int minX, minY, width, height;
	private boolean ready;
	/**
	 * Two measurement caches, one per bracketing keyframe, each keyed by sprite and animation; -1
	 * in the key fields marks an empty slot, so the first visible activate measures.
	 */
	private int cachedStartSprite;
	private int cachedStartAnimation;
	private int cachedStartOffsetX;
	private int cachedStartOffsetY;
	private int cachedStartWidth;
	private int cachedStartHeight;
	private int cachedEndSprite;
	private int cachedEndAnimation;
	private int cachedEndOffsetX;
	private int cachedEndOffsetY;
	private int cachedEndWidth;
	private int cachedEndHeight;
	/**
	 * Parallel per-keyframe arrays, all sized by the record count and filled in file order;
	 * locateIndices searches frameTicks to find the bracket.
	 */
	private int[] frameTicks;
	private short[] frameX;
	private short[] frameY;
	private byte[] frameFlags;
	private byte[] frameSprite;
	private byte[] frameGroup;
	private byte[] frameAnimation;
	private boolean[] frameLoop;
	private boolean[] frameVisible;


	public ImageLayer(Animation root, java.io.DataInputStream in) throws java.io.IOException
	{
		super(root, in);

		drawer = new Constants();
		cachedStartSprite = -1;
		cachedStartAnimation = -1;
		cachedEndSprite = -1;
		cachedEndAnimation = -1;

		try
		{
			// A negative count makes the array allocation throw, and a short stream makes
			// DataInputStream throw EOFException; either one passes out through sneakyThrow
			// unchanged.
			int count = in.readShort();
			frameTicks = new int[count];
			frameX = new short[count];
			frameY = new short[count];
			frameFlags = new byte[count];
			frameSprite = new byte[count];
			frameGroup = new byte[count];
			frameAnimation = new byte[count];
			frameLoop = new boolean[count];
			frameVisible = new boolean[count];

			for (int i = 0; i < count; ++i)
			{
				frameTicks[i] = in.readInt();
				frameX[i] = in.readShort();
				frameY[i] = in.readShort();
				frameFlags[i] = in.readByte();
				in.readByte();
				frameSprite[i] = in.readByte();
				frameGroup[i] = in.readByte();
				frameAnimation[i] = in.readByte();
				frameLoop[i] = in.readByte() != 0;
				frameVisible[i] = in.readByte() != 0;
				in.readInt();
				in.readInt();
				in.readInt();
			}

			ready = false;

			// Loads each keyframe's sprite page up front, once per keyframe even when sprites
			// repeat, so activate can measure and draw without loading.
			for (int i = 0; i < count; ++i)
				MapData.loadPageLayer(frameSprite[i], 0);
		}
		catch (java.lang.Throwable thrown)
		{
			// Rethrows the original throwable without wrapping it, so callers still see the
			// IOException the constructor declares.
			throw sneakyThrow(thrown);
		}
	}

	protected final int getOffsetX()
	{
		return minX;
	}

	protected final int getOffsetY()
	{
		return minY;
	}

	protected final int getWidth()
	{
		return width;
	}

	protected final int getHeight()
	{
		return height;
	}

	public final void activate(int tick)
	{
		super.activate(tick);

		if (!scene.enabled)
		{
			// A disabled scene hides the layer; the bounds stay as last computed.
			ready = false;
		}
		else
		{
			// locateIndices reports through the static Widget.lowerIndex and Widget.upperIndex, so
			// they are read right away, before another call can overwrite them.
			Widget.locateIndices(tick, frameTicks);

			// Nothing is drawn when lowerIndex is -1 or the lower keyframe is marked invisible;
			// the upper keyframe's visible flag is not checked.
			if (Widget.lowerIndex != -1 && frameVisible[Widget.lowerIndex])
			{
				byte spriteA = frameSprite[Widget.lowerIndex];
				byte animationA = frameAnimation[Widget.lowerIndex];
				byte spriteB = frameSprite[Widget.upperIndex];
				byte animationB = frameAnimation[Widget.upperIndex];

				ImageLayer self = this;

				// Two measurements are cached, one per bracket keyframe, each keyed by (sprite,
				// animation). The old values are snapshotted first because the start block overwrites
				// fields that the end block compares against. When the bracket moves by one
				// keyframe, the old end becomes the new start (or the reverse) without
				// remeasuring.
				int oldStartSprite = self.cachedStartSprite;
				int oldStartAnimation = self.cachedStartAnimation;
				int oldStartOffsetX = self.cachedStartOffsetX;
				int oldStartOffsetY = self.cachedStartOffsetY;
				int oldStartWidth = self.cachedStartWidth;
				int oldStartHeight = self.cachedStartHeight;
				int oldEndSprite = self.cachedEndSprite;
				int oldEndAnimation = self.cachedEndAnimation;
				int oldEndOffsetX = self.cachedEndOffsetX;
				int oldEndOffsetY = self.cachedEndOffsetY;
				int oldEndWidth = self.cachedEndWidth;
				int oldEndHeight = self.cachedEndHeight;
				// Example: when bracket (A,B) moves on to (B,C), the start check fails, B matches
				// the old end and is copied, and the end check below finds C matching neither old
				// entry, so only C is measured.
				if (spriteA == self.cachedStartSprite && animationA == self.cachedStartAnimation)
				{
					// Left bracket is cached; do nothing.
				}
				else if (spriteA == oldEndSprite && animationA == oldEndAnimation)
				{
					self.cachedStartSprite = oldEndSprite;
					self.cachedStartAnimation = oldEndAnimation;
					self.cachedStartOffsetX = oldEndOffsetX;
					self.cachedStartOffsetY = oldEndOffsetY;
					self.cachedStartWidth = oldEndWidth;
					self.cachedStartHeight = oldEndHeight;
				}
				else
				{
					// Measures the sprite at the origin: bounds[0..1] give its anchor offset and
					// bounds[4..5] give its size.
					self.drawer.setPosition(0, 0);
					self.drawer.setPage(spriteA, 0);
					self.drawer.setAnimation(animationA);
					self.drawer.updateBounds();
					self.cachedStartSprite = spriteA;
					self.cachedStartAnimation = animationA;
					self.cachedStartOffsetX = Constants.bounds[0];
					self.cachedStartOffsetY = Constants.bounds[1];
					self.cachedStartWidth = Constants.bounds[4];
					self.cachedStartHeight = Constants.bounds[5];
				}
				if (spriteB == self.cachedEndSprite && animationB == self.cachedEndAnimation)
				{
					// Right bracket is cached; do nothing.
				}
				else if (spriteB == oldStartSprite && animationB == oldStartAnimation)
				{
					self.cachedEndSprite = oldStartSprite;
					self.cachedEndAnimation = oldStartAnimation;
					self.cachedEndOffsetX = oldStartOffsetX;
					self.cachedEndOffsetY = oldStartOffsetY;
					self.cachedEndWidth = oldStartWidth;
					self.cachedEndHeight = oldStartHeight;
				}
				else
				{
					self.drawer.setPosition(0, 0);
					self.drawer.setPage(spriteB, 0);
					self.drawer.setAnimation(animationB);
					self.drawer.updateBounds();
					self.cachedEndSprite = spriteB;
					self.cachedEndAnimation = animationB;
					self.cachedEndOffsetX = Constants.bounds[0];
					self.cachedEndOffsetY = Constants.bounds[1];
					self.cachedEndWidth = Constants.bounds[4];
					self.cachedEndHeight = Constants.bounds[5];
				}

				// Where tick falls between the two keyframe ticks, used as the lerp weight for
				// both the aligned point and the anchor offset.
				int blendRatio = Widget.normalizeRatio(tick, frameTicks[Widget.lowerIndex], frameTicks[Widget.upperIndex]);

				// Bit 4 is masked out of the horizontal flags and bit 1 out of the vertical ones,
				// since those bits only decide below whether the anchor offset is dropped. The
				// shift by 10 keeps fractional precision through lerp: x values of 10 and 11
				// become 10240 and 11264, and a midpoint of 10752 shifts back to 10.
				int aRealX = alignHorizontal(frameFlags[Widget.lowerIndex] & ~4, frameX[Widget.lowerIndex], cachedStartWidth) << 10;
				int aRealY = alignVertical(frameFlags[Widget.lowerIndex] & ~1, frameY[Widget.lowerIndex], cachedStartHeight) << 10;
				int bRealX = alignHorizontal(frameFlags[Widget.upperIndex] & ~4, frameX[Widget.upperIndex], cachedEndWidth) << 10;
				int bRealY = alignVertical(frameFlags[Widget.upperIndex] & ~1, frameY[Widget.upperIndex], cachedEndHeight) << 10;
				int currRealX = Animation.lerp(aRealX, bRealX, blendRatio) >> 10;
				int currRealY = Animation.lerp(aRealY, bRealY, blendRatio) >> 10;
				int aOffsetX = (frameFlags[Widget.lowerIndex] & 4) == 0 ? cachedStartOffsetX : 0;
				int aOffsetY = (frameFlags[Widget.lowerIndex] & 1) == 0 ? cachedStartOffsetY : 0;
				int bOffsetX = (frameFlags[Widget.upperIndex] & 4) == 0 ? cachedEndOffsetX : 0;
				int bOffsetY = (frameFlags[Widget.upperIndex] & 1) == 0 ? cachedEndOffsetY : 0;
				int currOffsetX = Animation.lerp(aOffsetX << 10, bOffsetX << 10, blendRatio) >> 10;
				int currOffsetY = Animation.lerp(aOffsetY << 10, bOffsetY << 10, blendRatio) >> 10;
				// Subtracting the blended anchor offset puts the sprite's anchor on the blended
				// aligned point.
				drawer.setPosition(currRealX - currOffsetX, currRealY - currOffsetY);
				// Sprite, animation and loop come from the lower keyframe only; the upper keyframe
				// affects just the position and offset.
				drawer.setPage(frameSprite[Widget.lowerIndex], 0);
				drawer.play(frameAnimation[Widget.lowerIndex], frameLoop[Widget.lowerIndex]);

				{
					// ticks given are only the first visible tick, so the content of this for loop
					// simply selects the first of contiguous sameset ticks

					Constants seq = drawer;
					// Animation time counts from the first keyframe of the run that shares sprite,
					// group and animation. With keyframes at 0, 100 and 200 sharing them, tick 250
					// gets a delta of 250, not 50.
					int start = self.frameTicks[Widget.lowerIndex];
					for (int idx = Widget.lowerIndex; idx != 0; --idx)
					{
						if (self.frameSprite[idx - 1] != self.frameSprite[Widget.lowerIndex] ||
								self.frameGroup[idx - 1] != self.frameGroup[Widget.lowerIndex] ||
								self.frameAnimation[idx - 1] != self.frameAnimation[Widget.lowerIndex])
						{
							break;
						}
						start = self.frameTicks[idx - 1];
					}

					int delta = tick - start;
					int result;

					// Picks the frame that covers delta by subtracting frame lengths in order.
					// With lengths 100 and 100 and delta 250, the first pass leaves delta 50 and
					// totalLen 200, so the wrap step takes 50 % 200 = 50 and picks frame 0.
					// Because the test is >=, a delta of exactly 100 also picks frame 0.
					int totalLen = 0;
					int i = 0;
					search:
					for (;;)
					{
						if (i >= seq.size())
						{
							int resultDelta = delta % totalLen;
							for (int j = 0; j < seq.size(); ++j)
							{
								if (seq.lengths[j] >= resultDelta)
								{
									result = j;
									break search;
								}
								resultDelta -= seq.lengths[j];
							}
							result = 0;
							break;
						}
						if (seq.lengths[i] >= delta)
						{
							result = i;
							break;
						}

						totalLen += seq.lengths[i];
						delta -= seq.lengths[i];
						++i;
					}
					seq.setFrameIndex(result);
				}
				// Bounds are read after the frame is chosen, so the stored size matches the frame
				// that paint draws.
				drawer.updateBounds();

				minX = Constants.bounds[0];
				minY = Constants.bounds[1];
				width = Constants.bounds[4];
				height = Constants.bounds[5];
				ready = true;
			}
			else
			{
				ready = false;
			}
		}
	}

	public final void paint(javax.microedition.lcdui.Graphics g)
	{
		if (ready)
		{
			// Adds the scene offset to the position set in activate; nothing is drawn until a
			// visible activate sets ready.
			drawer.paint(g, scene.offsetX, scene.offsetY);
		}
	}

	// rethrows the caught throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
