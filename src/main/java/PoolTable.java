/*
 * Simulates a pool table: it holds the balls, advances their motion a step at a time with
 * ball-to-ball collisions, cushion bounces and pocketing, and plans aimed shots for the computer
 * player. step() is the per-frame physics pass; pocket() and collisions record the pocketed list
 * and firstContact, which clearPocketed() resets between shots. Shot planning (planShot,
 * findPottableBalls, isPathClear) runs trial motions on three private scratch balls and the shared
 * probeResult and centerBuffer arrays, so these calls must not interleave. lockCount rises when a
 * ball starts moving through setMotion, and predictDeflection restores it after its trials.
 * paint() records the screen origin that toScreenPoint and toTablePoint later use.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PoolTable implements Drawable
{

	private static float[] dimensions = { 38.5F, 70F };
	/**
	 * X is 38.5, half the table width; Y works out to 1.75 + 68.25 / 2 = 35.875.
	 */
	public static final float anchor[] = {
		38.5F, 1.75F + (dimensions[1] - 1.75F) / 2.0F
	};
	private float scale;
	float height;
	float width;
	float margin;
	private float railInset;
	float placementRadius;
	private float cornerSize;
	private float sidePocketSize;
	float ballRadius;
	float bottomLimit;
	private float displayScale;
	/**
	 * Each entry is a rectangle {x, y, w, h} in table units: 0 and 1 are the top corners, 2 and 3
	 * the left and right side pockets, and 4 and 5 the bottom corners.
	 */
	private float pockets[][];
	private Vector balls;
	private Vector pocketed;
	/**
	 * Set either by the first ball-to-ball collision in step() or by the first pocketed ball,
	 * whichever comes first after clearPocketed().
	 */
	private Ball firstContact;
	private int lockCount;
	private int originX;
	private int originY;
	private Ball probe;
	private Ball pathBall;
	private Ball pocketProbe;
	/**
	 * Shared result buffer returned by predictDeflection; each call overwrites it.
	 */
	private float probeResult[];
	/**
	 * Shared buffer returned by getCenter; a later getCenter call changes arrays the caller still
	 * holds.
	 */
	private float centerBuffer[];

	public PoolTable(float f)
	{
		pockets = new float[6][4];
		lockCount = 0;
		probeResult = new float[2];
		centerBuffer = new float[2];
	      height = 140f;
	      width = 77f;
	      margin = 1.75f;
	      railInset = 29.5f;
	      placementRadius = 14f;
	      cornerSize = 7f;
	      sidePocketSize = 9f;
	      ballRadius = 2.5f;
		scale = 1.0F;
		// 140 - 29.5 = 110.5, the line above which the cue ball may not be placed (see
		// clampCuePosition).
		bottomLimit = height - railInset;
		pockets[0] = (new float[] {
			0.0F, 0.0F, cornerSize, cornerSize
		});
		pockets[1] = (new float[] {
			width - cornerSize, 0.0F, cornerSize, cornerSize
		});
		pockets[2] = (new float[] {
			0.0F, height / 2.0F - sidePocketSize / 2.0F, cornerSize / 2.0F, sidePocketSize
		});
		pockets[3] = (new float[] {
			width - cornerSize / 2.0F, height / 2.0F - sidePocketSize / 2.0F, cornerSize / 2.0F, sidePocketSize
		});
		pockets[4] = (new float[] {
			0.0F, height - cornerSize, cornerSize, cornerSize
		});
		pockets[5] = (new float[] {
			width - cornerSize, height - cornerSize, cornerSize, cornerSize
		});
		balls = new Vector();
		pocketed = new Vector();
		// Scratch balls for trial motions; they are never added to balls, so step() and paint()
		// ignore them.
		probe = new Ball(this, 0.0F, 0.0F, null, (byte)0);
		probe.rescale(1.0F);
		pocketProbe = new Ball(this, 0.0F, 0.0F, null, (byte)0);
		pocketProbe.rescale(1.0F);
		pathBall = new Ball(this, 0.0F, 0.0F, null, (byte)0);
		pathBall.rescale(1.0F);
	}

	public final Vector getPocketed()
	{
		return pocketed;
	}

	public final Ball getFirstContact()
	{
		return firstContact;
	}

	/**
	 * The exclude ball is skipped only when type is -1; for a specific type it is returned if it
	 * matches.
	 */
	public final Vector getBallsOfType(Ball exclude, int type, int j)
	{
		Vector result = new Vector();
		Ball candidate;
		Enumeration elements;
      elements= balls.elements();
		while (elements.hasMoreElements())
		{
			candidate = (Ball) elements.nextElement();
			// type -1 matches any ball except type 2 and the excluded one
			if (candidate.inPlay && (candidate.kind == type || (type == -1 && candidate.kind != 2 && candidate != exclude)))
			{
				result.addElement(candidate);
			}
		}

		return result;
	}

	public final Vector getBallsInPlay()
	{
		Vector result = new Vector();
		Ball ball;
		Enumeration elements;
      elements= balls.elements();
		while (elements.hasMoreElements())
		{
			ball= (Ball)elements.nextElement();
			if (ball.inPlay)
			{
				result.addElement(ball);
			}
		}

		return result;
	}

	public final boolean planShot(int cushion, Ball cue, Ball target, float pocketX, float pocketY, float power)
	{
	   float centerX;
	      float centerY;
	      boolean clear;
		centerX = cue.locX;
		centerY = cue.locY;
	      // For a cushion shot the cue ball is moved to its mirror image across that cushion, so a
	      // straight aim at the target from the image gives a one-bank path from the real
	      // position.
	      mirrorAcrossCushion(cue,cushion);
	      float wantedDir[]= Ball.unitVector(target.locX, target.locY, pocketX, pocketY);
	      float cueToTarget[]= Ball.unitVector(cue.locX, cue.locY, target.locX, target.locY);
	      float x= target.locX;
	      float y= target.locY;
		// Search along the axis across the line of approach: a mostly horizontal approach varies
		// the aim point's y, a mostly vertical one its x.
		boolean stepY = Math.abs(target.locX - cue.locX) > Math.abs(target.locY - cue.locY);
	   float step;
		   // Start stepping in whichever direction moves the predicted deflection toward the
		   // wanted pocket direction.
		   step=(wantedDir[stepY?1:0] > cueToTarget[stepY?1:0]) ? 1.0f : -1.0f;
	      // Step the aim point until the predicted deflection passes the wanted direction, then refine with smaller steps
	      do
	      {
	          for (int j = 0; j < 50; j++)
	          {
	             if (stepY)
	             {
	                 y += step;
	             }
	             else
	             {
	                 x += step;
	             }
	             probeResult= predictDeflection(cue, target, x, y);
	              // Stop stepping once the trial misses the target or the deflection component has
	              // passed the wanted value in the stepping direction.
	              if ((probeResult[0] == 0.0f && probeResult[1] == 0.0f) || !(probeResult[stepY?1:0] > wantedDir[stepY?1:0] && step > 0.0f || probeResult[stepY?1:0] < wantedDir[stepY?1:0] && step < 0.0f))
	             {
	                  break;
	             }
	          }
	         // Each pass reverses direction at a tenth of the step size (1, -0.1, 0.01, ...), so
	         // the aim point brackets the crossing ever more closely until the step falls below
	         // 0.0001.
	         step = step / -10.0f;
	      }
	      while (Math.abs(step) >= 0.0001f);
	      float hitPoint[]=new float[] { x, y };
		
		// Checked from the mirrored position, so for a cushion shot this tests the path from the
		// image point.
		clear= isPathClear(cue, hitPoint, false);
	      if (power > 0.0f)
	      {
	          // Harder shots for aim points farther from the target: the requested power plus half
	          // the target-to-aim distance.
	          float speed= power + Ball.magnitude(target.locX - x, target.locY - y) / 2.0f;
	          // Randomly offsets the aim point on most cushion shots
			if (cushion!= 0 && (++PoolScreen.shotCounter % PoolScreen.difficulty != 0))
			{
				float dx = ((Canvas2.randomInt(100 )- 50) / 50.0F) * PoolScreen.spinFactor;
				float dy = ((Canvas2.randomInt(100 )- 50) / 50.0F) * PoolScreen.spinFactor;

				x += dx;
				y += dy;

			}
	          launch(cue, x, y, speed);
	      }
	      // Restore the real position; the velocity was set from the image, so its component
	      // across the mirrored cushion is negated to send the ball toward that cushion.
	      cue.locX = centerX;
	      cue.locY = centerY;
	      switch (cushion)
	      {
	          case 1:
	          case 2:
	              cue.velY = 0.0f - cue.velY;
	              break;
	          case 3:
	          case 4:
	              cue.velX = 0.0f - cue.velX;
	              break;
	          default:
             break;
	      }
	      return clear;
	}

	// Direction the target moves off in when the cue ball is sent from its position toward (x, y)
	private float[] predictDeflection(Ball cue, Ball target, float x, float y)
	{
		int savedLocks = lockCount;
		pathBall.locX = cue.locX;
		pathBall.locY = cue.locY;
		probe.locX = target.locX;
		probe.locY = target.locY;
		probe.speed = 0.0F;
		probe.velX = 0.0F;
		probe.velY = 0.0F;
		float dir[] = Ball.unitVector(cue.locX, cue.locY, x, y);
		float magnitude = Ball.magnitude(x - cue.locX, y - cue.locY);
		pathBall.speed = magnitude;
		pathBall.velX = dir[0];
		pathBall.velY = dir[1];
		// A collision time of exactly zero is taken here to mean the cue path misses the target.
		float collision = pathBall.collisionTime(probe, 1.0F);
		if (collision == 0.0F)
		{
			probeResult[0] = 0.0F;
			probeResult[1] = 0.0F;
		} else
		{
			pathBall.bounceOff(collision, probe);
			probeResult[0] = probe.velX;
			probeResult[1] = probe.velY;
		}
		// the simulated bounce may lock the table; undo that
		lockCount = savedLocks;
		return probeResult;
	}

	public final void setMotion(Ball ball, float dirX, float dirY, float speed)
	{
		// Speed is in scaled units; the table is locked only when a stationary ball starts, so a
		// ball already moving does not lock it again.
		speed *= scale;
		ball.velX = dirX;
		ball.velY = dirY;
		ball.speed = speed;
		if (!ball.moving)
		{
			ball.table.lock();
			ball.moving = true;
		}
	}

	public final void clearPocketed()
	{
		pocketed.removeAllElements();
		firstContact = null;
	}

	public final void launch(Ball ball, float x, float y, float speed)
	{
		float dir[]= Ball.unitVector(ball.locX, ball.locY, x, y);
		setMotion(ball, dir[0], dir[1], speed);
	}

	/**
	 * Takes the ball out of play and stops it; the pocketed list keeps the order balls dropped in.
	 */
	final void pocket(Ball ball)
	{
		ball.inPlay = false;
		ball.stop();
		pocketed.addElement(ball);
		if (firstContact == null)
		{
			firstContact = ball;
		}
	}

	/**
	 * Reflects across the line the ball centre reaches at that cushion, margin + ballRadius = 4.25
	 * in. Example for cushion 1: locY 20 becomes 4.25 - 15.75 = -11.5; for cushion 2 locY 100
	 * becomes 135.75 + 35.75 = 171.5.
	 */
	public final void mirrorAcrossCushion(Ball ball, int cushion)
	{
	   float offset;
		offset = margin + ballRadius;
		switch (cushion)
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

	/**
	 * Corner pockets compare the ball's edges with the pocket rectangle; side pockets check only
	 * that the centre's y lies in the pocket span, because step() calls this only once the ball
	 * has reached a side rail.
	 */
	public final boolean isAtPocket(Ball ball, int pocket)
	{
		float top;
		float left;
		float right;
		float bottom;
		left = ball.locX - ballRadius;
		right = ball.locX + ballRadius;
		top = ball.locY - ballRadius;
		bottom = ball.locY + ballRadius;
		switch (pocket)
		{
		case 0:
			if (left <= pockets[0][0] + pockets[0][2] && top <= pockets[0][1] + pockets[0][3])
			{
				return true;
			}
			break;

		case 1:
			if (right >= pockets[1][0] && top <= pockets[1][1] + pockets[1][3])
			{
				return true;
			}
			break;

		case 2:
			if (ball.locY >= pockets[2][1] && ball.locY <= pockets[2][1] + pockets[2][3])
			{
				return true;
			}

		case 3:
			if (ball.locY >= pockets[3][1] && ball.locY <= pockets[3][1] + pockets[3][3])
			{
				return true;
			}
			break;

		case 4:
			if (left <= pockets[4][0] + pockets[0][2] && bottom >= pockets[4][1])
			{
				return true;
			}
			break;

		case 5:
			if (right >= pockets[5][0] && bottom >= pockets[4][1])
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
      // Rescaled before storing so its limits match the table's scale; insertion order fixes the
      // order step() moves balls in.
      ball.rescale(scale);
		balls.addElement(ball);
	}

	public final void setDisplayScale(float displayScale)
	{
		this.displayScale = displayScale;
	}

	private int toScreen(float tableCoord)
	{
		return Ball.round(tableCoord * displayScale);
	}

	public final void step()
	{
		// Snapshot the list so one pass works over a fixed set of balls.
		Ball ballArray[] = new Ball[balls.size()];
		balls.copyInto(ballArray);
		for (int s = 0; s < ballArray.length; s++)
		{
			if (ballArray[s].moving)
			{
			   float time;
				int i = 0;
				Ball nearest;
				Ball mover;

				// 1000 acts as "no collision yet"; only times above -1 and below the current best
				// count, so the earliest hit wins.
				time = 1000f;
				nearest = null;
				// find the earliest collision with another ball in play
				for (i = 0; i < ballArray.length; i++)
				{
					if (i != s && ballArray[i].inPlay)
					{
						float collision = ballArray[s].collisionTime(ballArray[i], 1.0f);
						if (collision > -1.0f && collision < time)
						{
							nearest = ballArray[i];
                     time = collision;
						}
					}
				}

				// Each moving ball has one event per step: either a free move with cushion checks
				// or a single bounce off the nearest ball; break move leaves early after
				// pocketing.
				move:
				{
				boolean bounced = false;
				if (nearest == null)
				{
               mover = ballArray[s];
					if (mover.moving)
					{
						// velX/velY is a unit direction, so the ball moves speed units along it.
						float t = mover.speed;
						mover.locX += mover.velX * t;
						mover.locY += mover.velY * t;
						if (mover.locX <= mover.minX && mover.velX != 0.0F)
						{
							if (mover.table.isAtPocket(mover, 0) || mover.table.isAtPocket(mover, 2) || mover.table.isAtPocket(mover, 4))
							{
								mover.table.pocket(mover);
								break move;
							} else
							{
							   // Pull the ball back to the rail at the point where its path
							   // crossed it. Example: minX 4.25, start x 5, vel (-0.6, 0.8), speed
							   // 2 gives x 3.8; dx = 0.45, dx / velX = -0.75, so y drops back by
							   // 0.6 and the x velocity flips.
							   float dx = mover.minX - mover.locX;
								mover.locX += dx;
								mover.locY += mover.velY * (dx / mover.velX);
								mover.velX = 0.0F - mover.velX;
								bounced = true;
							}
						} else
						if (mover.locX >= mover.maxX && mover.velX != 0.0F)
						{
							if (mover.table.isAtPocket(mover, 1) || mover.table.isAtPocket(mover, 3) || mover.table.isAtPocket(mover, 5))
							{
								mover.table.pocket(mover);
								break move;
							} else
							{
							   float dx = mover.maxX - mover.locX;
								mover.locX += dx;
								mover.locY += mover.velY * (dx / mover.velX);
								mover.velX = 0.0F - mover.velX;
								bounced = true;
							}
						}
						// Checked separately from the x rails so a ball in a corner can bounce off
						// both in one step.
						if (mover.locY <= mover.minY && mover.velY != 0.0F)
						{
							if (mover.table.isAtPocket(mover, 1) || mover.table.isAtPocket(mover, 0))
							{
								mover.table.pocket(mover);
								break move;
							} else
							{
							   float dy = mover.minY - mover.locY;
								mover.locY += dy;
								mover.locX += mover.velX * (dy / mover.velY);
								mover.velY = 0.0F - mover.velY;
								bounced = true;
							}
						} else
						if (mover.locY >= mover.maxY && mover.velY != 0.0F)
						{
							if (mover.table.isAtPocket(mover, 5) || mover.table.isAtPocket(mover, 4))
							{
								mover.table.pocket(mover);
								break move;
							} else
							{
							   float dy = mover.maxY - mover.locY;
								mover.locY += dy;
								mover.locX += mover.velX * (dy / mover.velY);
								mover.velY = 0.0F - mover.velY;
								bounced = true;
							}
						}
						if (bounced)
						{
							// Cushions take away 20 percent of speed on top of the usual rolling
							// friction below.
							mover.decelerate(0.8F);
						}
					}
				} else
				{
					if (firstContact == null)
					{
						firstContact = nearest;
					}
					ballArray[s].bounceOff(time, nearest);
				}
				}
				// Rolling friction applied to every ball that was moving at the start of its turn,
				// including one just pocketed.
				ballArray[s].decelerate(0.985F);
			}
		}

	}

	final void placeBall(Ball ball, float x, float y)
	{
		// Coordinates are given unscaled and stored multiplied by scale.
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

	public final boolean isDirectPathClear(Ball ball, float point[])
	{
		return isPathClear(ball, point, false);
	}

	public final boolean isPathClear(Ball ball, float point[], boolean avoidPockets)
	{
		 float dir[];
		Ball other;
	   Enumeration elements;
	   float pocketCenter[];
	   // The probe is launched from the ball toward the point with speed equal to the distance, so
	   // one collision test covers the whole segment.
	   dir= Ball.unitVector(ball.locX, ball.locY, point[0], point[1]);
	   float magnitude= Ball.magnitude(point[0] - ball.locX, point[1] - ball.locY);
		probe.locX = ball.locX;
		probe.locY = ball.locY;
		probe.velX = dir[0];
		probe.velY = dir[1];
		probe.speed = magnitude;
		elements = balls.elements();
		while (elements.hasMoreElements())
		{
			other= (Ball) elements.nextElement();
			// A ball sitting exactly on the destination point is the intended target, not an
			// obstacle.
			if (other.inPlay && other != ball && (other.locX != point[0] || other.locY != point[1]))
			{
	          float collision;
	           collision = probe.collisionTime(other, 1.0f);
				if (collision >= 0.0f)
				{
					return false;
				}
			}
		}

		// Optionally treats each pocket centre as a ball-sized obstacle, to keep a path from
		// running over a pocket.
		if (avoidPockets)
		{
			for (int i = 0; i < pockets.length; i++)
			{
				pocketCenter = getCenter( pockets[i]);
				pocketProbe.locX = pocketCenter[0];
				pocketProbe.locY = pocketCenter[1];
	          float collision;
	          collision= probe.collisionTime(pocketProbe, 1.0f);
				if (collision >= 0.0f)
				{
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * Returns balls of the wanted type that lie between the cue ball and the pocket and can be
	 * driven into it: kind 2 is left out unless type is 2, and type -1 accepts any other kind.
	 */
	public final Vector findPottableBalls(Ball cue, float pocket[], int type, int j)
	{
		Vector result = new Vector();
		float ballPos[]= new float[2];
		for (Enumeration elements = balls.elements(); elements.hasMoreElements();)
		{
			boolean inLine = true;
			Ball candidate = (Ball) elements.nextElement();
			ballPos[0] = candidate.locX;
			ballPos[1] = candidate.locY;
			if (candidate != cue && candidate.inPlay && (type == -1 || candidate.kind == type) && (candidate.kind != 2 || type == 2))
			{
				// pocketCenter is the shared centerBuffer; the later getCenter(pocket) refills it
				// with the same values.
				float pocketCenter[]= getCenter(pocket);
				// the candidate has to lie between the cue ball and the pocket
				if (pocketCenter[0] < cue.locX)
				{
					if (candidate.locX > cue.locX || candidate.locX < pocketCenter[0])
					{
						inLine = false;
					}
				} else if (pocketCenter[0] > cue.locX && (candidate.locX < cue.locX || candidate.locX > pocketCenter[0]))
				{
					inLine = false;
				}
				// Same box test on y; when the pocket and cue ball share a y, the candidate must
				// instead lie within two ball radii of that line.
				if (inLine)
				{
					if (pocketCenter[1] < cue.locY)
					{
						if (candidate.locY > cue.locY || candidate.locY < pocketCenter[1])
						{
							inLine = false;
						}
					} else if (pocketCenter[1] > cue.locY)
					{
						if (candidate.locY < cue.locY || candidate.locY > pocketCenter[1])
						{
							inLine = false;
						}
					} else if (pocketCenter[1] == cue.locY && (candidate.locY < cue.locY - ballRadius * 2.0F || candidate.locY > pocketCenter[1] + ballRadius * 2.0F))
					{
						inLine = false;
					}
				}
				// Both legs must be unobstructed, and planShot with cushion 0 and power 0 only
				// checks that an aim exists, without launching the cue ball.
				if (inLine && isPathClear(cue, ballPos, false) && isPathClear(candidate, getCenter(pocket), false) && planShot(0, cue, candidate, pocketCenter[0], pocketCenter[1], 0.0F))
				{
					result.addElement(candidate);
				}
			}
		}

		return result;
	}

	/**
	 * Finds where the line from one ball toward another crosses the chosen cushion's margin line.
	 * Example, cushion 1: from y 50 toward y -30 gives ratio |(1.75 - 50) / -80| ≈ 0.603, and x is
	 * taken that fraction of the way along.
	 */
	public final float[] getCushionHitPoint(Ball from, Ball target, int cushion)
	{
	   float point[];
	   float ratioY;
	      float ratioX;
		point = new float[2];
		switch (cushion)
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
		switch (cushion)
		{
		case 1:
		case 2:
			// If both balls share the coordinate being divided by, the ratio becomes infinite or
			// NaN.
			ratioY = Math.abs((point[1] - from.locY) / (target.locY - from.locY));
			point[0] = from.locX + (target.locX - from.locX) * ratioY;
			break;

		case 3:
		case 4:
			ratioX = Math.abs((point[0] - from.locX) / (target.locX - from.locX));
			point[1] = from.locY + (target.locY - from.locY) * ratioX;
			break;
         default:
         break;
		}
		return point;
	}

	/**
	 * Returns the shared centerBuffer rather than a new array.
	 */
	public final float[] getCenter(float rect[])
	{
		centerBuffer[0] = rect[0] + rect[2] / 2.0F;
		centerBuffer[1] = rect[1] + rect[3] / 2.0F;
		return centerBuffer;
	}

	public final float distanceToCenter(Ball ball, float rect[])
	{
		float center[]=getCenter( rect);
		return Ball.magnitude(center[0] - ball.locX, center[1] - ball.locY);
	}

	/**
	 * Keeps the cue ball on or below bottomLimit and within placementRadius of (38.5, 110.5).
	 * Example: (60, 120) is about 23.5 away, so it is pulled in to about (51.3, 116.2), 14 from
	 * the centre.
	 */
	public final float[] clampCuePosition(float x, float y)
	{
		if (y < bottomLimit)
		{
			y = bottomLimit;
		}
		float center[]=new float[] { width / 2.0f, bottomLimit };
		float mag= Ball.magnitude(center[0] - x, center[1] - y);
		if (mag > placementRadius)
		{
			float unitVector[];
			unitVector= Ball.unitVector(center[0], center[1], x, y);
	
			float ratio = placementRadius / mag;
			x = center[0] + unitVector[0] * (mag * ratio);
			y = center[1] + unitVector[1] * (mag * ratio);
		}
		return new float[] { x, y };
	}

	public final boolean paint(Graphics graphics, int left, int top)
	{
		// Stored for toScreenPoint and toTablePoint, which give offsets from 0,0 until paint has
		// run.
		originX = left;
		originY = top;
		Enumeration elements;
			elements = balls.elements();
		while (elements.hasMoreElements())
		{
			Ball ball;
			ball= (Ball)elements.nextElement();
			// Unscale to table units, then convert to pixels with rounding.
			int x= toScreen(ball.locX / scale);
			int screenY= top + toScreen(ball.locY / scale);
			int screenX= left + x;
			
			if (ball.inPlay)
			{
				ball.shape.paint(graphics, screenX, screenY);
			}
		}

		return true;
	}

	public final int[] getBounds()
	{
      return null;
	}

	/**
	 * Takes unscaled table units; add no scaling here since paint divides by scale before
	 * converting.
	 */
	public final int[] toScreenPoint(float x, float y)
	{
	   int point[];
	   (point = new int[2])[0] = originX + toScreen(x);
		point[1] = originY + toScreen(y);
		
		return point;
	}

	/**
	 * Inverse of toScreenPoint without rounding, giving unscaled table units.
	 */
	public final float[] toTablePoint(int x, int y)
	{
		x -= originX;
		y -= originY;
	   float point[];
	   (point = new float[2])[0] = x / displayScale;
		point[1] = y / displayScale;
		return point;
	}

	public final float unscale(float value)
	{
		return value / scale;
	}

	

	/**
	 * Returns the table's own array, so changes by a caller alter isAtPocket and the path checks.
	 */
	public final float[][] getPockets()
	{
		return pockets;
	}
}
