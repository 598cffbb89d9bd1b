/**
 * Simulates one falling particle in 16.16 fixed point. spawn places it at a whole-pixel x and y,
 * sets a lifetime of 1600 plus randomBelow(400) ticks and a random horizontal speed. Its vertical
 * speed is minVelocity plus maxVelocity times depth/100, less a random amount, and it picks one of
 * four sprite animations. Each update turns tick into dt = tick/1000, moves by speed times dt
 * scaled by scaleX or scaleY, and adds gravity times dt to speedY. It clears alive once age
 * reaches the lifetime. initScreenBounds must run first, because scales left at zero keep
 * particles still.
 */
public final class Effect
{
	private static int gravity = 64225280;
	private static int minVelocity = -19660800;
	private static int maxVelocity = -9830400;
	private static int spreadX = 13107200;
	private static int spreadY = 2621440;
	private static int spreadZ = 5242880;
	private static int scaleX;
	private static int scaleY;
	private Constants sprite;
	private int posX;
	private int posY;
	private int speedX;
	private int speedY;
	boolean alive;
	private int lifeLimit;
	private int age;


	public Effect()
	{
		sprite = new Constants(1, 2);
		sprite.play(3, true);
		alive = false;
	}

	public static void initScreenBounds()
	{
		MapData.loadPageLayer(1, 2);
		// Scale factors against a 320 by 480 layout. scaleX = width/320 scales x motion and
		// scaleY = height/480 scales y motion.
		scaleX = Animation.fixedDiv(Display.screenWidth << 16, 20971520);
		scaleY = Animation.fixedDiv(Display.screenHeight << 16, 31457280);
	}

	public final void spawn(int x, int y, int depth)
	{
		posX = x << 16;
		posY = y << 16;
		age = 0;
		lifeLimit = 1600 + CharSearch.randomBelow(400);
		speedX = spreadY - CharSearch.randomBelow(spreadZ);
		speedY = minVelocity + Animation.fixedMul(maxVelocity, Animation.fixedDiv(depth << 16, 6553600)) - CharSearch.randomBelow(spreadX);

		switch (CharSearch.randomBelow(4))
		{
			case 0:
				sprite.setAnimation(3);
				break;
			case 1:
				sprite.setAnimation(4);
				break;
			case 2:
				sprite.setAnimation(5);
				break;
			case 3:
				sprite.setAnimation(6);
				break;
		}

		alive = true;
	}

	public final void update(int tick)
	{
		sprite.update(tick);
		int dt = Animation.fixedDiv(tick << 16, 65536000);
		int dy = Animation.fixedMul(scaleY, Animation.fixedMul(speedY, dt));
		posY += dy;
		int dx = Animation.fixedMul(scaleX, Animation.fixedMul(speedX, dt));
		posX += dx;
		speedY += Animation.fixedMul(gravity, dt);
		age += tick;

		if (age >= lifeLimit)
			alive = false;
	}

	public final void paint(javax.microedition.lcdui.Graphics graphics)
	{
		sprite.paint(graphics, posX >> 16, posY >> 16);
	}
}
