/*
 * Models one die on the canvas: it loads its rolling-animation frames and one face bitmap per
 * side, keeps a pixel position and a per-update velocity scaled by a random friction, and picks
 * faces at random. A caller feeds elapsed time to updateTimers to step the animation, moves the
 * die with updatePosition, then clamps it with resolveSides, which sets the edge flags that
 * resolveCollision reads when deciding which of two overlapping dice to push. Clamping and
 * collision both use a padded box inset from the bitmap bounds. stopAnim ends a roll and picks the
 * final face that getCurrentFrame then returns.
 */
package com.syleno.entertainment.multidice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Dice {
	// Resource info
	public int m_width;					// width of the image, used for bounding calculations
	public int m_height;				// height of the image, used for bounding calculations
	/**
	 * Counted down in the same unit as the dT passed to updateTimers.
	 */
	public static final int ANIM_DELAY = 50;	// time between frames
	/**
	 * Reset by each resolveSides call and also set by resolveCollision when a touching die is at
	 * an edge, so the flags spread along a chain of touching dice until the next clamp.
	 */
	public boolean m_isAtEdgeX = false;		// set when clamped against a screen edge (x)
	public boolean m_isAtEdgeY = false;		// set when clamped against a screen edge (y)
	
	// Position and movement info
	public int m_X;						// position on the canvas (x)
	public int m_Y;						// position on the canvas (y)
	public float m_dX;					// delta movement to apply per update (x)
	public float m_dY;					// delta movement to apply per update (y)
	
	// Dice type
	public static final int D4 = 4;
	public static final int D6 = 6;
	public static final int D8 = 8;
	public static final int D10 = 10;
	public static final int D12 = 12;
	public static final int D20 = 20;
	
	// Drawing resources
	public Context m_context;
	private Bitmap[] bmp_frames;
	private Bitmap[] bmp_sides;
	/**
	 * Multiplier on every move; the constructor sets it between 0.5 and 1.5 times the die type's
	 * base friction.
	 */
	public float m_friction;
	
	// Animation info
	private long m_timePassed;
	public boolean m_isAnimating;
	/**
	 * Runs from 0 to m_numFrames inclusive; the value m_numFrames makes getCurrentFrame show a
	 * face instead of a frame.
	 */
	private int m_frameIdx;
	private int m_numFrames;
	
	// Facing side info
	private int m_sideIdx;
	private int m_numSides;
	
	// Collision padding
	private int m_paddingX;
	private int m_paddingY;
	
	/**
	 * Starts from the current frame index and waits one full delay before the first step.
	 */
	public void startAnim() {
		m_isAnimating = true;
		m_timePassed = ANIM_DELAY;
	}
	
	/**
	 * Picks the final face, so the result is settled at the moment the roll stops.
	 */
	public void stopAnim() {
		m_isAnimating = false;
		rollDice();
	}
	
	public void rollDice() {
		// Math.random is in [0,1), so the index is 0 to m_numSides-1; for a D6, 0.99 gives 5.94,
		// floored to 5, reported as 6.
		m_sideIdx = (int)Math.floor(Math.random()*m_numSides);
	}
	
	public int getFacingSide() {
		return m_sideIdx+1;
	}
	
	/**
	 * Subtracts dT and steps at most one frame per call, adding the delay back instead of
	 * resetting so overshoot carries: with 10 left and dT 30 the timer hits -20, the frame steps,
	 * and 30 remain.
	 */
	public void updateTimers( long dT ) {
		// Animation timer
		if ( m_isAnimating ) {
			m_timePassed -= dT;
			if ( m_timePassed <= 0 ) {
				// Cycles through m_numFrames+1 states before wrapping to 0, the last being the
				// face slot.
				if ( m_frameIdx < m_numFrames ) {
					m_frameIdx++;
				} else {
					m_frameIdx = 0;
				}
				m_timePassed += ANIM_DELAY;
			}
		}
	}
	
	public void updatePosition() {
		// Deltas are scaled by friction and rounded to whole pixels: dX 3.0 with friction 0.9
		// gives 2.7, so 3 pixels.
		m_X += Math.round(m_dX * m_friction);
		m_Y += Math.round(m_dY * m_friction);
	}
	
	/**
	 * Uses the given values instead of m_dX and m_dY, which stay unchanged.
	 */
	public void updatePosition( float multiX, float multiY ) {
		m_X += Math.round(multiX * m_friction);
		m_Y += Math.round(multiY * m_friction);
	}
	
	/**
	 * Tests each corner of the other die's padded box against this padded box and, for a corner
	 * inside, moves one die so the boxes meet along an axis chosen by which side of this die's
	 * centre the corner lies. When the other die is clamped at a screen edge on that axis, this
	 * die moves instead, and that edge flag is then copied to this die.
	 */
	public void resolveCollision( Dice other ) {
		int ox1 = other.getPaddedX1();
		int oy1 = other.getPaddedY1();
		int ox2 = other.getPaddedX2();
		int oy2 = other.getPaddedY2();
		int x1 = getPaddedX1();
		int y1 = getPaddedY1();
		int x2 = getPaddedX2();
		int y2 = getPaddedY2();
		
		if ( ox1 >= x1 && ox1 <= x2 ) {
			// top-left corner of other is colliding
			if ( oy1 >= y1 && oy1 <= y2 ) {
				// Corner in this die's upper-left quadrant: the other die is pushed right so its
				// padded left edge meets this padded right edge.
				if ( ox1 < m_X + m_width*0.5f && oy1 < m_Y + m_height*0.5f ) {
					other.setPaddedX(x2);
				} else {
					// Otherwise each axis is handled alone; for y, if the other is at an edge this
					// die moves up so its padded bottom meets the other's top: y1 100, y2 160, oy1
					// 150 puts this padded top at 90.
					if ( oy1 >= m_Y + m_height*0.5f ) {
						if ( other.m_isAtEdgeY ) {
							setPaddedY(oy1 - (y2 - y1));
						} else {
							other.setPaddedY(y2);
						}
					}
					if ( ox1 >= m_X + m_width*0.5f ) {
						if ( other.m_isAtEdgeX ) {
							setPaddedX(ox1 - (x2 - x1));
						} else {
							other.setPaddedX(x2);
						}
					}
				}
				
				if ( other.m_isAtEdgeX ) {
					m_isAtEdgeX = true;
				}
				if ( other.m_isAtEdgeY ) {
					m_isAtEdgeY = true;
				}
			}
			// bottom-left corner of other is colliding
			else if ( oy2 >= y1 && oy2 <= y2 ) {
				if ( ox1 >= m_X + m_width*0.5f ) {
					if ( other.m_isAtEdgeX ) {
						setPaddedX(ox1 - (x2 - x1));
					} else {
						other.setPaddedX(x2);
					}
				}
				
				if ( oy2 <= m_Y + m_height*0.5f ) {
					if ( other.m_isAtEdgeY ) {
						setPaddedY(oy2);
					} else {
						// Places the other die's padded bottom on this padded top by subtracting
						// its padded height from y1.
						other.setPaddedY(y1 - (oy2 - oy1));
					}
				}
				
				if ( other.m_isAtEdgeX ) {
					m_isAtEdgeX = true;
				}
				if ( other.m_isAtEdgeY ) {
					m_isAtEdgeY = true;
				}
			}
		}
		
		// Right corners are tested independently of left ones, so one call may move a die more
		// than once.
		if ( ox2 >= x1 && ox2 <= x2 ) {
			// top-right corner of other is colliding
			if ( oy1 >= y1 && oy1 <= y2 ) {
				if ( ox2 <= m_X + m_width*0.5f ) {
					if ( other.m_isAtEdgeX ) {
						setPaddedX(ox2);
					} else {
						// Places the other die's padded right edge on this padded left edge by
						// subtracting its padded width from x1.
						other.setPaddedX(x1 - (ox2 - ox1));
					}
				}
				
				if ( oy1 >= m_Y + m_height*0.5f ) {
					if ( other.m_isAtEdgeY ) {
						setPaddedY(oy1 - (y2 - y1));
					} else {
						other.setPaddedY(y2);
					}
				}
				
				if ( other.m_isAtEdgeX ) {
					m_isAtEdgeX = true;
				}
				if ( other.m_isAtEdgeY ) {
					m_isAtEdgeY = true;
				}
			}
			
			// bottom-right corner of other is colliding
			if ( oy2 >= y1 && oy2 <= y2 ) {
				if ( ox2 <= m_X + m_width*0.5f ) {
					if ( other.m_isAtEdgeX ) {
						setPaddedX(ox2);
					} else {
						other.setPaddedX(x1 - (ox2 - ox1));
					}
				}
				
				if ( oy2 <= m_Y + m_height*0.5f ) {
					if ( other.m_isAtEdgeY ) {
						setPaddedY(oy2);
					} else {
						other.setPaddedY(y1 - (oy2 - oy1));
					}
				}
				
				if ( other.m_isAtEdgeX ) {
					m_isAtEdgeX = true;
				}
				if ( other.m_isAtEdgeY ) {
					m_isAtEdgeY = true;
				}
			}
		}
	}
	
	/**
	 * Clamps so the padded box stays within width by height while the bitmap margin may pass the
	 * edge: width 800, m_width 100, padding 10 gives bx 710 and a padded right edge of 800.
	 * Clearing the flags first means flags from resolveCollision last only until this runs.
	 */
	public void resolveSides( int width, int height ) {
		m_isAtEdgeX = false;
		m_isAtEdgeY = false;
		int bx = width - m_width + m_paddingX;
		int by = height - m_height + m_paddingY;
		if ( m_X < -m_paddingX ) {
			m_X = -m_paddingX;
			m_isAtEdgeX = true;
		} else if ( m_X > bx ) {
			m_X = bx;
			m_isAtEdgeX = true;
		}
		
		if ( m_Y < -m_paddingY ) {
			m_Y = -m_paddingY;
			m_isAtEdgeY = true;
		} else if ( m_Y > by ) {
			m_Y = by;
			m_isAtEdgeY = true;
		}
	}
	
	/**
	 * In the face slot of the animation, each call rolls again, so the face shown changes every
	 * draw until the slot passes.
	 */
	public Bitmap getCurrentFrame() {
		Bitmap ret;
		if ( m_isAnimating ) {
			if ( m_frameIdx<m_numFrames ) {
				ret = bmp_frames[m_frameIdx];
			} else {
				rollDice();
				ret = bmp_sides[m_sideIdx];
			}
		} else {
			ret = bmp_sides[m_sideIdx];
		}
		return ret;
	}
	
	public boolean containsPoint( int x, int y ) {
		// Uses the full bitmap bounds, edges inclusive, not the padded box.
		return ( m_X <= x && x <= m_X+m_width && m_Y <= y && y <= m_Y+m_height );
	}
	
	public void setPaddedX( int padX ) {
		// Inverse of getPaddedX1: the padded left edge ends up at padX.
		m_X = padX - m_paddingX;
	}
	
	public void setPaddedY( int padY ) {
		m_Y = padY - m_paddingY;
	}
	
	public int getPaddedX1() {
		return m_X + m_paddingX;
	}
	
	public int getPaddedY1() {
		return m_Y + m_paddingY;
	}
	
	public int getPaddedX2() {
		return m_X + m_width - m_paddingX;
	}
	
	public int getPaddedY2() {
		return m_Y + m_height - m_paddingY;
	}
	
	// STATIC FACTORY METHODS
	public static Dice createD4( Context context ) {
		// Each factory lists six animation frames and one face per side, reads padding from
		// integer resources, and passes a base friction that falls as the side count rises, from
		// 1.0 for a D4 to 0.5 for a D20.
		int[] anims = { R.drawable.mdd4_a1, R.drawable.mdd4_a2, R.drawable.mdd4_a3,
				R.drawable.mdd4_a4, R.drawable.mdd4_a5, R.drawable.mdd4_a6 };
		int[] sides = { R.drawable.mdd4_1, R.drawable.mdd4_2, R.drawable.mdd4_3, R.drawable.mdd4_4 };
		Resources r = context.getResources();
		int padX = r.getInteger(R.integer.padX_d4);
		int padY = r.getInteger(R.integer.padY_d4);
		return new Dice(context, anims, sides, D4, padX, padY, 1.0f);
	}
	public static Dice createD6( Context context ) {
		int[] anims = { R.drawable.mdd6_a1, R.drawable.mdd6_a2, R.drawable.mdd6_a3,
				R.drawable.mdd6_a4, R.drawable.mdd6_a5, R.drawable.mdd6_a6 };
		int[] sides = { R.drawable.mdd6_1, R.drawable.mdd6_2, R.drawable.mdd6_3,
				R.drawable.mdd6_4, R.drawable.mdd6_5, R.drawable.mdd6_6 };
		Resources r = context.getResources();
		int padX = r.getInteger(R.integer.padX_d6);
		int padY = r.getInteger(R.integer.padY_d6);
		return new Dice(context, anims, sides, D6, padX, padY, 0.9f);
	}
	public static Dice createD8( Context context ) {
		int[] anims = { R.drawable.mdd8_a1, R.drawable.mdd8_a2, R.drawable.mdd8_a3,
				R.drawable.mdd8_a4, R.drawable.mdd8_a5, R.drawable.mdd8_a6 };
		int[] sides = { R.drawable.mdd8_1, R.drawable.mdd8_2, R.drawable.mdd8_3,
				R.drawable.mdd8_4, R.drawable.mdd8_5, R.drawable.mdd8_6,
				R.drawable.mdd8_7, R.drawable.mdd8_8 };
		Resources r = context.getResources();
		int padX = r.getInteger(R.integer.padX_d8);
		int padY = r.getInteger(R.integer.padY_d8);
		return new Dice(context, anims, sides, D8, padX, padY, 0.8f);
	}
	public static Dice createD10( Context context ) {
		int[] anims = { R.drawable.mdd10_a1, R.drawable.mdd10_a2, R.drawable.mdd10_a3,
				R.drawable.mdd10_a4, R.drawable.mdd10_a5, R.drawable.mdd10_a6 };
		int[] sides = { R.drawable.mdd10_1, R.drawable.mdd10_2, R.drawable.mdd10_3,
				R.drawable.mdd10_4, R.drawable.mdd10_5, R.drawable.mdd10_6,
				R.drawable.mdd10_7, R.drawable.mdd10_8, R.drawable.mdd10_9,
				R.drawable.mdd10_10 };
		Resources r = context.getResources();
		int padX = r.getInteger(R.integer.padX_d10);
		int padY = r.getInteger(R.integer.padY_d10);
		return new Dice(context, anims, sides, D10, padX, padY, 0.75f);
	}
	public static Dice createD12( Context context ) {
		int[] anims = { R.drawable.mdd12_a1, R.drawable.mdd12_a2, R.drawable.mdd12_a3,
				R.drawable.mdd12_a4, R.drawable.mdd12_a5, R.drawable.mdd12_a6 };
		int[] sides = { R.drawable.mdd12_1, R.drawable.mdd12_2, R.drawable.mdd12_3,
				R.drawable.mdd12_4, R.drawable.mdd12_5, R.drawable.mdd12_6,
				R.drawable.mdd12_7, R.drawable.mdd12_8, R.drawable.mdd12_9,
				R.drawable.mdd12_10, R.drawable.mdd12_11, R.drawable.mdd12_12 };
		Resources r = context.getResources();
		int padX = r.getInteger(R.integer.padX_d12);
		int padY = r.getInteger(R.integer.padY_d12);
		return new Dice(context, anims, sides, D12, padX, padY, 0.6f);
	}
	public static Dice createD20( Context context ) {
		int[] anims = { R.drawable.mdd20_a1, R.drawable.mdd20_a2, R.drawable.mdd20_a3,
				R.drawable.mdd20_a4, R.drawable.mdd20_a5, R.drawable.mdd20_a6 };
		int[] sides = { R.drawable.mdd20_01, R.drawable.mdd20_02, R.drawable.mdd20_03,
				R.drawable.mdd20_04, R.drawable.mdd20_05, R.drawable.mdd20_06,
				R.drawable.mdd20_07, R.drawable.mdd20_08, R.drawable.mdd20_09,
				R.drawable.mdd20_10, R.drawable.mdd20_11, R.drawable.mdd20_12,
				R.drawable.mdd20_13, R.drawable.mdd20_14, R.drawable.mdd20_15,
				R.drawable.mdd20_16, R.drawable.mdd20_17, R.drawable.mdd20_18,
				R.drawable.mdd20_19, R.drawable.mdd20_20 };
		Resources r = context.getResources();
		int padX = r.getInteger(R.integer.padX_d20);
		int padY = r.getInteger(R.integer.padY_d20);
		return new Dice(context, anims, sides, D20, padX, padY, 0.5f);
	}
	
	/**
	 * The sides array needs at least numsides entries; CanvasView's static screen size must be set
	 * before this runs, since it bounds the start position.
	 */
	public Dice( Context context, int[] frames, int[] sides, int numsides, int paddingX, int paddingY, float friction ) {
		m_context = context;
		m_numFrames = frames.length;
		bmp_frames = new Bitmap[m_numFrames];
		Resources res = m_context.getResources();
		for ( int i=0; i<m_numFrames; i++ ) {
			bmp_frames[i] = BitmapFactory.decodeResource(res, frames[i]);
		}
		
		m_numSides = numsides;
		bmp_sides = new Bitmap[m_numSides];
		for ( int i=0; i<m_numSides; i++ ) {
			bmp_sides[i] = BitmapFactory.decodeResource(res, sides[i]);
		}
		
		m_timePassed = 0;
		// Size comes from the first face bitmap and is used for bounds with every face.
		m_width = bmp_sides[0].getWidth();
		m_height = bmp_sides[0].getHeight();
		m_paddingX = paddingX;
		m_paddingY = paddingY;
		
		// Places the whole bitmap on screen: x from 0 to m_screenWidth - m_width - 1.
		m_X = (int)Math.floor(Math.random()*(CanvasView.m_screenWidth-m_width));
		m_Y = (int)Math.floor(Math.random()*(CanvasView.m_screenHeight-m_height));
		// 1.5 minus a value in [0,1) is in (0.5, 1.5]; base 0.9 with random 0.25 gives 1.125.
		m_friction = (1.5f - (float)Math.random()) * friction;
		
		rollDice();
	}
}
