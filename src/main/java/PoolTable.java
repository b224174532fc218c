import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PoolTable implements Drawable
{

	private static float[] dimensions = { 38.5F, 70F };
	public static final float anchor[] = {
		38.5F, 1.75F + (dimensions[1] - 1.75F) / 2.0F
	};
	private float scale;
	float height;
	float width;
	float margin;
	private float railInset;
	float pocketRadius;
	private float cornerSize;
	private float sideCushionSize;
	float ballRadius;
	float bottomLimit;
	private float displayScale;
	private float cushions[][];
	private Vector balls;
	private Vector pocketed;
	private Ball firstPocketed;
	private int lockCount;
	private int originX;
	private int originY;
	private Ball cushionProbe;
	private Ball pathBall;
	private Ball probeBall;
	private float probeResult[];
	private float centerBuffer[];

	public PoolTable(float f)
	{
		cushions = new float[6][4];
		lockCount = 0;
		probeResult = new float[2];
		centerBuffer = new float[2];
	      height = 140f;
	      width = 77f;
	      margin = 1.75f;
	      railInset = 29.5f;
	      pocketRadius = 14f;
	      cornerSize = 7f;
	      sideCushionSize = 9f;
	      ballRadius = 2.5f;
		scale = 1.0F;
		height = height;
		width = width;
		margin = margin;
		railInset = railInset;
		pocketRadius = pocketRadius;
		cornerSize = cornerSize;
		sideCushionSize = sideCushionSize;
		ballRadius = ballRadius;
		bottomLimit = height - railInset;
		cushions[0] = (new float[] {
			0.0F, 0.0F, cornerSize, cornerSize
		});
		cushions[1] = (new float[] {
			width - cornerSize, 0.0F, cornerSize, cornerSize
		});
		cushions[2] = (new float[] {
			0.0F, height / 2.0F - sideCushionSize / 2.0F, cornerSize / 2.0F, sideCushionSize
		});
		cushions[3] = (new float[] {
			width - cornerSize / 2.0F, height / 2.0F - sideCushionSize / 2.0F, cornerSize / 2.0F, sideCushionSize
		});
		cushions[4] = (new float[] {
			0.0F, height - cornerSize, cornerSize, cornerSize
		});
		cushions[5] = (new float[] {
			width - cornerSize, height - cornerSize, cornerSize, cornerSize
		});
		balls = new Vector();
		pocketed = new Vector();
		cushionProbe = new Ball(this, 0.0F, 0.0F, null, (byte)0);
		cushionProbe.rescale(1.0F);
		probeBall = new Ball(this, 0.0F, 0.0F, null, (byte)0);
		probeBall.rescale(1.0F);
		pathBall = new Ball(this, 0.0F, 0.0F, null, (byte)0);
		pathBall.rescale(1.0F);
	}

	public final Vector getPocketed()
	{
		return pocketed;
	}

	public final Ball getFirstPocketed()
	{
		return firstPocketed;
	}

	public final Vector getBallsOfType(Ball ball, int i, int j)
	{
		Vector vector = new Vector();
		Ball aball;
		Enumeration vector1;
      vector1= balls.elements();
		while (vector1.hasMoreElements())
		{
			aball = (Ball) vector1.nextElement();
			// type -1 matches any ball except type 2 and the excluded one
			if (aball.inPlay && (aball.ballId == i || (i == -1 && aball.ballId != 2 && aball != ball)))
			{
				vector.addElement(aball);
			}
		}

		return vector;
	}

	public final Vector getBallsInPlay()
	{
		Vector vector = new Vector();
		Ball ball;
		Enumeration vector1;
      vector1= balls.elements();
		while (vector1.hasMoreElements())
		{
			ball= (Ball)vector1.nextElement();
			if (ball.inPlay)
			{
				vector.addElement(ball);
			}
		}

		return vector;
	}

	public final boolean planShot(int i, Ball ball, Ball ball1, float f, float f1, float f2)
	{
	   float centerX;
	      float centerY;
	      boolean flag;
		centerX = ball.locX;
		centerY = ball.locY;
	      mirrorAcrossCushion(ball,i);
	      float unitVector[]= Ball.unitVector(ball1.locX, ball1.locY, f, f1);
	      float aContactVector[]= Ball.unitVector(ball.locX, ball.locY, ball1.locX, ball1.locY);
	      float x= ball1.locX;
	      float y= ball1.locY;
		boolean ySkip = Math.abs(ball1.locX - ball.locX) > Math.abs(ball1.locY - ball.locY);
	   float update;
		   update=(unitVector[ySkip?1:0] > aContactVector[ySkip?1:0]) ? 1.0f : -1.0f;
	      // Step the aim point until the predicted deflection passes the wanted direction, then refine with smaller steps
	      do
	      {
	          for (int j = 0; j < 50; j++)
	          {
	             if (ySkip)
	             {
	                 y += update;
	             }
	             else
	             {
	                 x += update;
	             }
	             probeResult= predictDeflection(ball, ball1, x, y);
	              if ((probeResult[0] == 0.0f && probeResult[1] == 0.0f) || !(probeResult[ySkip?1:0] > unitVector[ySkip?1:0] && update > 0.0f || probeResult[ySkip?1:0] < unitVector[ySkip?1:0] && update < 0.0f))
	             {
	                  break;
	             }
	          }
	         update = update / -10.0f;
	      }
	      while (Math.abs(update) >= 0.0001f);
	      float hitPoint[]=new float[] { x, y };
		
		flag= isPathClear(ball, hitPoint, false);
	      if (f2 > 0.0f)
	      {
	          float _speed= f2 + Ball.magnitude(ball1.locX - x, ball1.locY - y) / 2.0f;
	          // Randomly offsets the aim point on most cushion shots
			if (i!= 0 && (++PoolScreen.shotCounter % PoolScreen.difficulty != 0))
			{
				float dx = ((Canvas2.randomInt(100 )- 50) / 50.0F) * PoolScreen.spinFactor;
				float dy = ((Canvas2.randomInt(100 )- 50) / 50.0F) * PoolScreen.spinFactor;

				x += dx;
				y += dy;

			}
	          launch(ball, x, y, _speed);
	      }
	      ball.locX = centerX;
	      ball.locY = centerY;
	      switch (i)
	      {
	          case 1:
	          case 2:
	              ball.velY = 0.0f - ball.velY;
	              break;
	          case 3:
	          case 4:
	              ball.velX = 0.0f - ball.velX;
	              break;
	          default:
             break;
	      }
	      return flag;
	}

	// Velocity the target picks up when the cue ball is sent from its position toward (x, y)
	private float[] predictDeflection(Ball cue, Ball target, float x, float y)
	{
		int savedLocks = lockCount;
		pathBall.locX = cue.locX;
		pathBall.locY = cue.locY;
		cushionProbe.locX = target.locX;
		cushionProbe.locY = target.locY;
		cushionProbe.speed = 0.0F;
		cushionProbe.velX = 0.0F;
		cushionProbe.velY = 0.0F;
		float dir[] = Ball.unitVector(cue.locX, cue.locY, x, y);
		float magnitude = Ball.magnitude(x - cue.locX, y - cue.locY);
		pathBall.speed = magnitude;
		pathBall.velX = dir[0];
		pathBall.velY = dir[1];
		float collision = pathBall.collisionTime(cushionProbe, 1.0F);
		if (collision == 0.0F)
		{
			probeResult[0] = 0.0F;
			probeResult[1] = 0.0F;
		} else
		{
			pathBall.bounceOff(collision, cushionProbe);
			probeResult[0] = cushionProbe.velX;
			probeResult[1] = cushionProbe.velY;
		}
		// the simulated bounce may lock the table; undo that
		lockCount = savedLocks;
		return probeResult;
	}

	public final void setMotion(Ball ball, float f, float f1, float f2)
	{
		f2 *= scale;
		float vX= f;
		float vY= f1;
		float magnitude= f2;
		ball.velX = vX;
		ball.velY = vY;
		ball.speed = magnitude;
		if (!ball.moving)
		{
			ball.table.lock();
			ball.moving = true;
		}
	}

	public final void clearPocketed()
	{
		pocketed.removeAllElements();
		firstPocketed = null;
	}

	public final void launch(Ball ball, float f, float f1, float f2)
	{
		Ball ball1= ball;
		float x= f;
		float y= f1;
		float dir[]= Ball.unitVector(ball1.locX, ball1.locY, x, y);
		float vX=dir[0];
		float vY= dir[1];
		float f5= f2;
		setMotion(ball1, vX, vY, f5);
	}

	final void pocket(Ball ball)
	{
		ball.inPlay = false;
		ball.stop();
		pocketed.addElement(ball);
		if (firstPocketed == null)
		{
			firstPocketed = ball;
		}
	}

	public final void mirrorAcrossCushion(Ball ball, int i)
	{
	   float offset;
		offset = margin + ballRadius;
		switch (i)
		{
			case 1: 
				ball.locY = offset - (ball.locY - offset);
				break;

			case 2:
				ball.locY = height - offset + (height - offset - ball.locY);
				break;

			case 3:
				ball.locX = offset - (ball.locX - offset);
				break;

			case 4:
				ball.locX = width - offset + (width - offset - ball.locX);
				break;             
			default:
                break;

		}
	}

	public final boolean hitsCushion(Ball ball, int i)
	{
		float f;
		float f1;
		float f2;
		float f3;
		f1 = ball.locX - ballRadius;
		f2 = ball.locX + ballRadius;
		f = ball.locY - ballRadius;
		f3 = ball.locY + ballRadius;
		switch (i)
		{
		case 0:
			if (f1 <= cushions[0][0] + cushions[0][2] && f <= cushions[0][1] + cushions[0][3])
			{
				return true;
			}
			break;

		case 1:
			if (f2 >= cushions[1][0] && f <= cushions[1][1] + cushions[1][3])
			{
				return true;
			}
			break;

		case 2:
			if (ball.locY >= cushions[2][1] && ball.locY <= cushions[2][1] + cushions[2][3])
			{
				return true;
			}

		case 3:
			if (ball.locY >= cushions[3][1] && ball.locY <= cushions[3][1] + cushions[3][3])
			{
				return true;
			}
			break;

		case 4:
			if (f1 <= cushions[4][0] + cushions[0][2] && f3 >= cushions[4][1])
			{
				return true;
			}
			break;

		case 5:
			if (f2 >= cushions[5][0] && f3 >= cushions[4][1])
			{
				return true;
			}
			break;

         default:
            break;

		}
		return false;
	}



	public final void addBall(Ball ball)
	{
		Ball ball2;
      ball.rescale(scale);
      ball2 = ball;
		balls.addElement(ball2);
	}

	public final void setDisplayScale(float f)
	{
		displayScale = f;
	}

	private int toScreen(float f)
	{
		return Ball.round(f * displayScale);
	}

	public final void step()
	{
		Ball aball[] = new Ball[balls.size()];
		balls.copyInto(aball);
		for (int s = 0; s < aball.length; s++)
		{
			if (aball[s].moving)
			{
			   float time;
				int i = 0;
				Ball ball;
				Ball ball1;

				time = 1000f;
				ball = null;
				// find the earliest collision with another ball in play
				for (i = 0; i < aball.length; i++)
				{
					if (i != s && aball[i].inPlay)
					{
						float collision = aball[s].collisionTime(aball[i], 1.0f);
						if (collision > -1.0f && collision < time)
						{
							ball = aball[i];
                     time = collision;
						}
					}
				}

				move:
				{
				boolean flag = false;
				if (ball == null)
				{
               ball1 = aball[s];
					if (ball1.moving)
					{
						float t = ball1.speed;
						ball1.locX += ball1.velX * t;
						ball1.locY += ball1.velY * t;
						if (ball1.locX <= ball1.minX && ball1.velX != 0.0F)
						{
							if (ball1.table.hitsCushion(ball1, 0) || ball1.table.hitsCushion(ball1, 2) || ball1.table.hitsCushion(ball1, 4))
							{
								ball1.table.pocket(ball1);
								break move;
							} else
							{
							   float dx = ball1.minX - ball1.locX;
								ball1.locX += dx;
								ball1.locY += ball1.velY * (dx / ball1.velX);
								ball1.velX = 0.0F - ball1.velX;
								flag = true;
							}
						} else
						if (ball1.locX >= ball1.maxX && ball1.velX != 0.0F)
						{
							if (ball1.table.hitsCushion(ball1, 1) || ball1.table.hitsCushion(ball1, 3) || ball1.table.hitsCushion(ball1, 5))
							{
								ball1.table.pocket(ball1);
								break move;
							} else
							{
							   float dx = ball1.maxX - ball1.locX;
								ball1.locX += dx;
								ball1.locY += ball1.velY * (dx / ball1.velX);
								ball1.velX = 0.0F - ball1.velX;
								flag = true;
							}
						}
						if (ball1.locY <= ball1.minY && ball1.velY != 0.0F)
						{
							if (ball1.table.hitsCushion(ball1, 1) || ball1.table.hitsCushion(ball1, 0))
							{
								ball1.table.pocket(ball1);
								break move;
							} else
							{
							   float dy = ball1.minY - ball1.locY;
								ball1.locY += dy;
								ball1.locX += ball1.velX * (dy / ball1.velY);
								ball1.velY = 0.0F - ball1.velY;
								flag = true;
							}
						} else
						if (ball1.locY >= ball1.maxY && ball1.velY != 0.0F)
						{
							if (ball1.table.hitsCushion(ball1, 5) || ball1.table.hitsCushion(ball1, 4))
							{
								ball1.table.pocket(ball1);
								break move;
							} else
							{
							   float dy = ball1.maxY - ball1.locY;
								ball1.locY += dy;
								ball1.locX += ball1.velX * (dy / ball1.velY);
								ball1.velY = 0.0F - ball1.velY;
								flag = true;
							}
						}
						if (flag)
						{
							ball1.decelerate(0.8F);
						}
					}
				} else
				{
					if (firstPocketed == null)
					{
						firstPocketed = ball;
					}
					aball[s].bounceOff(time, ball);
				}
				}
				aball[s].decelerate(0.985F);
			}
		}

	}

	final void placeBall(Ball ball, float f, float f1)
	{
	      float x;
	      float y;
		x = f;
			y = f1;
		ball.locX = x * scale;
		ball.locY = y * scale;
		ball.inPlay = true;
	}

	public final void lock()
	{
		lockCount++;
	}

	public final void unlock()
	{
		lockCount--;
	}

	public final int getLockCount()
	{
		return lockCount;
	}

	public final boolean isDirectPathClear(Ball ball, float af[])
	{
		return isPathClear(ball, af, false);
	}

	public final boolean isPathClear(Ball ball, float af[], boolean flag)
	{
		 float cushion[];
		Ball ball1;
	   Enumeration vector1;
	   float point[];
	   cushion= Ball.unitVector(ball.locX, ball.locY, af[0], af[1]);
	   float magnitude= Ball.magnitude(af[0] - ball.locX, af[1] - ball.locY);
		cushionProbe.locX = ball.locX;
		cushionProbe.locY = ball.locY;
		cushionProbe.velX = cushion[0];
		cushionProbe.velY = cushion[1];
		cushionProbe.speed = magnitude;
		vector1 = balls.elements();
		while (vector1.hasMoreElements())
		{
			ball1= (Ball) vector1.nextElement();
			if (ball1.inPlay && ball1 != ball && (ball1.locX != af[0] || ball1.locY != af[1]))
			{
	          float collision;
	           collision = cushionProbe.collisionTime(ball1, 1.0f);
				if (collision >= 0.0f)
				{
					return false;
				}
			}
		}

		if (flag)
		{
			for (int i = 0; i < cushions.length; i++)
			{
				point = getCenter( cushions[i]);
				probeBall.locX = point[0];
				probeBall.locY = point[1];
	          float collision;
	          collision= cushionProbe.collisionTime(probeBall, 1.0f);
				if (collision >= 0.0f)
				{
					return false;
				}
			}

		}
		return true;
	}

	public final Vector findPottableBalls(Ball ball, float af[], int i, int j)
	{
		Vector vector = new Vector();
		float af1[]= new float[2];
		for (Enumeration vector1 = balls.elements(); vector1.hasMoreElements();)
		{
			boolean flag = true;
			Ball ball1 = (Ball) vector1.nextElement();
			af1[0] = ball1.locX;
			af1[1] = ball1.locY;
			if (ball1 != ball && ball1.inPlay && (i == -1 || ball1.ballId == i) && (ball1.ballId != 2 || i == 2))
			{
				float cushion[]= getCenter(af);
				// the candidate has to lie between the cue ball and the pocket
				if (cushion[0] < ball.locX)
				{
					if (ball1.locX > ball.locX || ball1.locX < cushion[0])
					{
						flag = false;
					}
				} else if (cushion[0] > ball.locX && (ball1.locX < ball.locX || ball1.locX > cushion[0]))
				{
					flag = false;
				}
				if (flag)
				{
					if (cushion[1] < ball.locY)
					{
						if (ball1.locY > ball.locY || ball1.locY < cushion[1])
						{
							flag = false;
						}
					} else if (cushion[1] > ball.locY)
					{
						if (ball1.locY < ball.locY || ball1.locY > cushion[1])
						{
							flag = false;
						}
					} else if (cushion[1] == ball.locY && (ball1.locY < ball.locY - ballRadius * 2.0F || ball1.locY > cushion[1] + ballRadius * 2.0F))
					{
						flag = false;
					}
				}
				if (flag && isPathClear(ball, af1, false) && isPathClear(ball1, getCenter(af), false) && planShot(0, ball, ball1, cushion[0], cushion[1], 0.0F))
				{
					vector.addElement(ball1);
				}
			}
		}

		return vector;
	}

	public final float[] getCushionHitPoint(Ball ball, Ball ball1, int i)
	{
	   float point[];
	   float height1;
	      float width1;
		point = new float[2];
		switch (i)
		{
			case 1:
				point[1] = margin;
				break;

			case 2:
				point[1] = height - margin;
				break;

			case 3:
				point[0] = margin;
				break;

			case 4:
				point[0] = width - margin;
				break;
			
            default:
            break;
		}
		switch (i)
		{
		case 1:
		case 2:
			height1 = Math.abs((point[1] - ball.locY) / (ball1.locY - ball.locY));
			point[0] = ball.locX + (ball1.locX - ball.locX) * height1;
			break;

		case 3:
		case 4:
			width1 = Math.abs((point[0] - ball.locX) / (ball1.locX - ball.locX));
			point[1] = ball.locY + (ball1.locY - ball.locY) * width1;
			break;
         default:
         break;
		}
		return point;
	}

	public final float[] getCenter(float af[])
	{
		centerBuffer[0] = af[0] + af[2] / 2.0F;
		centerBuffer[1] = af[1] + af[3] / 2.0F;
		return centerBuffer;
	}

	public final float distanceToCenter(Ball ball, float af[])
	{
		float centers[]=getCenter( af);
		return Ball.magnitude(centers[0] - ball.locX, centers[1] - ball.locY);
	}

	public final float[] clampCuePosition(float f, float f1)
	{
		if (f1 < bottomLimit)
		{
			f1 = bottomLimit;
		}
		float p[]=new float[] { width / 2.0f, bottomLimit };
		float mag= Ball.magnitude(p[0] - f, p[1] - f1);
		if (mag > pocketRadius)
		{
			float unitVector[];
			unitVector= Ball.unitVector(p[0], p[1], f, f1);
	
			float ratio = pocketRadius / mag;
			f = p[0] + unitVector[0] * (mag * ratio);
			f1 = p[1] + unitVector[1] * (mag * ratio);
		}
		return new float[] { f, f1 };
	}

	public final boolean paint(Graphics graphics, int i, int j)
	{
		originX = i;
		originY = j;
		Enumeration vector1;
			vector1 = balls.elements();
		while (vector1.hasMoreElements())
		{
			Ball ball;
			ball= (Ball)vector1.nextElement();
			int x= toScreen(ball.locX / scale);
			int y= j + toScreen(ball.locY / scale);
			int x1= i + x;
			
			if (ball.inPlay)
			{
				ball.shape.paint(graphics, x1, y);
			}
		}

		return true;
	}

	public final int[] getBounds()
	{
      return null;
	}

	public final int[] toScreenPoint(float f, float f1)
	{
	   int point[];
	   (point = new int[2])[0] = originX + toScreen(f);
		point[1] = originY + toScreen(f1);
		
		return point;
	}

	public final float[] toTablePoint(int i, int j)
	{
		i -= originX;
		j -= originY;
	   float point[];
	   (point = new float[2])[0] = (float)i / displayScale;
		point[1] = (float)j / displayScale;
		return point;
	}

	public final float unscale(float f)
	{
		return f / scale;
	}

	

	public final float[][] getCushions()
	{
		return cushions;
	}
}
