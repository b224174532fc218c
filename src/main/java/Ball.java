/**
 * A ball on a PoolTable. setVelocity leaves velX and velY as a unit direction with speed as its
 * length, so velX * speed is the full velocity.
 */
public final class Ball
{
	/**
	 * Acts as a distance threshold. Speeds below it stop the ball, and collision distances below
	 * it count as zero, which is why rescale scales it with the table.
	 */
	private float friction = 0.25F;

	PoolTable table;
	byte kind;
	float locX, locY;
	private float diameter, radius;
	float velX, velY, speed;
	boolean moving = false;
	boolean inPlay = true;
	float minX, minY, maxX, maxY;
	Sprite shape;
	private float mass = 1.0F;

	/** Creates a ball with a diameter of 5 */
	public Ball(PoolTable table, float x, float y, Sprite shape, byte kind)
	{
		this.table = table;
		this.locX = x;
		this.locY = y;
		this.kind = kind;
		this.diameter = 5.0F;
		this.radius = this.diameter / 2.0F;
		this.shape = shape;
	}

	/** re-calc ball for new table dimensions */
	final void rescale(float scale)
	{
		this.locX *= scale;
		this.locY *= scale;
		this.diameter *= scale;
		this.radius = this.diameter / 2.0F;
		this.friction *= scale;

		// These limits read table.margin, width and height, so the table must already have its new
		// size. E.g. margin 10, width 200 and radius 2.5 give x limits of 12.5 to 187.5.
		this.minX = this.table.margin + this.radius;
		this.maxX = this.table.width - this.table.margin - this.radius;
		this.minY = this.table.margin + this.radius;
		this.maxY = this.table.height - this.table.margin - this.radius;
	}

	/**
	 * Calculates the soonest time at which 2 moving balls will collide. If the
	 * balls will not intersect in their path, this method will return -1.
	 */
	final float collisionTime(Ball ball, float timeFrame)
	{
		// we need the magnitude of the velocities to properly compare
		// the collision time instead of the velocities directly
		float my_vel = this.speed;
		// The result is a distance along this ball's direction, compared against speed, not a
		// time.
		float to_ball_dist = magnitude(ball.locX - this.locX,
				ball.locY - this.locY);
		float my_radius = this.radius;
		float ball_radius = ball.radius;
		float radius_sum = my_radius + ball_radius;

		// maximum distance the ball can travel in any case
		float max_dist = my_vel;

		// if the maximum distance the ball travels is less than the
		// distance to the other ball, then there's no way it will
		// hit the other ball, so save the calculation
		if ((max_dist) < (to_ball_dist - radius_sum))
		{
			// E.g. speed 3, centres 10 apart, radii 2.5 each: the 5-unit gap exceeds 3, so there
			// is no hit this step.
			return (-1.0F);
		}

		// creating a floating-point array for the velocities is
		// annoying at first, but makes it easier later on
		float velocity[] = new float[] { this.velX, this.velY };
		float ball_ctr[] = new float[]
		{ ball.locX - this.locX, ball.locY - this.locY };

		// Projection of the centre offset onto the direction. This and det_sqr treat velX, velY as
		// a unit vector.
		float c_dot_v = dot(velocity, ball_ctr);

		// squared distance from the other ball's center to this ball's path
		float det_sqr = (magnitude(ball_ctr[0], ball_ctr[1]))
				* (magnitude(ball_ctr[0], ball_ctr[1]))
				- (c_dot_v) * (c_dot_v);

		if (c_dot_v <= 0.0F)
		{
			// the result is in negative time -- the balls are moving away
			// from each other
			return (-1.0F);
		}

		// this means there's no real solution, and the two balls will
		// not collide
		if (det_sqr >= (radius_sum) * (radius_sum))
		{
			return (-1.0F);
		}

		// Squared half-chord. E.g. radius_sum 5 and a path offset of 3 give det 16, so contact
		// comes 4 units before the closest approach at c_dot_v.
		float det = (radius_sum * radius_sum) - det_sqr;

		if (det < 0.0F)
		{
			return (-1.0F);
		}

		// the collision time result normally has 2 solutions unless
		// it's tangential, we're only interested in the first solution
		// (minus the square root -- plus would be possibly the 2nd)
		float collision_time = (float) (c_dot_v - (Math.sqrt(det)));

		// make sure the collision happens within the distance travelled
		if (my_vel < collision_time)
		{
			return (-1.0F);
		}

		// to prevent self-intersection weirdness, set the collision
		// time to zero if the balls are less than the root collision
		// time to each other
		if (collision_time < this.friction)
		{
			// Contacts nearer than friction are reported as immediate. bounceOff then skips the
			// move for such a delta.
			collision_time = 0.0F;
		}

		return collision_time;
	}

	/** slow this ball down and stop it if it gets too slow */
	final void decelerate(float factor)
	{
		if (!(this.moving))
		{
			return;
		}

		// bounceOff passes 0.8, so a speed of 10 becomes 8. Once it falls under friction, the ball
		// stops and releases its table lock.
		this.speed *= factor;
		if (this.speed < this.friction)
		{
			this.stop();
		}
	}

	/** stop this ball from moving */
	final void stop()
	{
		this.speed = 0.0F;
		this.velX = 0.0F;
		this.velY = 0.0F;
		this.moving = false;
		// Pairs with the lock that setVelocity takes when a ball starts moving.
		this.table.unlock();
	}

	/** Anim this ball for the duration of the time delta */
	final void bounceOff(float timeDelta, Ball ball)
	{
		// Deltas below friction match the zero returned by collisionTime, so the ball is resolved
		// where it stands.
		if (timeDelta >= this.friction)
		{
			this.locX += this.velX * timeDelta;
			this.locY += this.velY * timeDelta;
		}

		float distance_between_balls[] = new float[]
		{ ball.locX - this.locX, ball.locY - this.locY };

		Ball.normalize(distance_between_balls);

		float ball1_vec[] = new float[]
		{ this.velX * this.speed, this.velY * this.speed };

		float ball2_vec[] = new float[]
		{ ball.velX * ball.speed, ball.velY * ball.speed };

		float ball1_normal = dot(ball1_vec, distance_between_balls);
		float ball2_normal = dot(ball2_vec, distance_between_balls);

		// Elastic exchange along the line of centres. With both masses 1, this ball at 4 along the
		// normal and the other at rest: p is 4, this ball keeps 0 and the other gets 4.
		float optimizedP = (2.0F * (ball1_normal - ball2_normal))
				/ (this.mass + ball.mass);

		float m2_times_p = optimizedP * ball.mass;
		float m1_times_p = optimizedP * this.mass;

		float new_ball_velocities_1[] = new float[]
		{ ball1_vec[0] - m2_times_p * distance_between_balls[0],
				ball1_vec[1] - m2_times_p * distance_between_balls[1] };

		float new_ball_velocities_2[] = new float[]
		{ ball2_vec[0] + m1_times_p * distance_between_balls[0],
				ball2_vec[1] + m1_times_p * distance_between_balls[1] };

		this.setVelocity(new_ball_velocities_1);
		ball.setVelocity(new_ball_velocities_2);

		// Slow balls down since they just collided and had impact on speeds
		this.decelerate(0.8F);
		ball.decelerate(0.8F);
	}

	private void setVelocity(float newVel[])
	{
		this.speed = magnitude(newVel[0], newVel[1]);
		this.velX = newVel[0] / this.speed;
		this.velY = newVel[1] / this.speed;

		// Locks the table only on the change to moving, so each moving ball holds one lock until
		// stop.
		if (!(this.moving))
		{
			this.table.lock();
			this.moving = true;
		}
	}

	/** Make us a unit vector in the direction of the two points */
	public static final float[] unitVector(float one_x, float one_y, float two_x,
			float two_y)
	{
		float vector[] = new float[]
		{ two_x - one_x, two_y - one_y };

		return (normalize(vector));
	}

	private static float[] normalize(float array[])
	{
		float mag = magnitude(array[0], array[1]);

		// A zero-length vector yields (0, 0) instead of dividing by zero, as when two centres
		// coincide.
		if (mag > 0.0F)
		{
			array[0] /= mag;
			array[1] /= mag;
		}
		else
		{
			array[0] = 0.0F;
			array[1] = 0.0F;
		}

		return array;
	}

	public static final float magnitude(float one, float two)
	{
		return ((float) Math.sqrt((one) * (one) + (two) * (two)));
	}

	private static float dot(float first[], float second[])
	{
		return ((first[0] * second[0]) + (first[1] * second[1]));
	}

	public final String toString()
	{
		return ("BALL: " + "loc_x=" + this.locX + ", " + "loc_y=" + this.locY
				+ ", " + "id=" + this.kind + ", " + "in_play=" + this.inPlay);
	}

	/** Wraps an angle in degrees into [0,360); NaN (no direction) gives 0 */
	public static float normalizeAngle(double angle)
	{
		// Java's % keeps the sign of the dividend: -30 stays -30 here and is wrapped to 330.
		float wrapped = (float) (angle % 360.0d);

		// Exactly 0 also becomes 360 here and is mapped back to 0 below.
		if (wrapped <= 0.0F)
		{
			wrapped += 360.0F;
		}

		// wrapped != wrapped is true only for NaN. The >= 360 test also catches a tiny negative
		// remainder that rounds up to 360 when added.
		if (wrapped != wrapped || wrapped >= 360.0F)
		{
			return (0.0F);
		}

		return (wrapped);
	}

	public static int round(double v)
	{
		// Halves round up, including negatives: 2.5 gives 3 and -2.5 gives -2.
		int new_int = (int) Math.floor(v);

		if (v - (double) new_int < 0.5d)
		{
			return (new_int);
		}

		return (new_int + 1);
	}
}
