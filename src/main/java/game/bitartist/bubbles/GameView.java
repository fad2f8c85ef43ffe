/*
 * Runs the game on its own thread, which draws to a SurfaceView. Each loop pass locks the surface
 * canvas, draws the current state into an offscreen bitmap, copies it across and then advances the
 * state: LOAD shows the title and runs init, PLAY lasts 60 one-second ticks, and OVER shows the
 * bubble count. Bubbles rise one at a time from a waiting area, sped up by the microphone's peak
 * amplitude. Surface callbacks start, pause and resume the thread, and the surface holder is the
 * lock that keeps touches from changing state during a frame.
 */
package game.bitartist.bubbles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Random;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	class GameThread extends Thread {
		public static final int STATE_OVER = 4;
		public static final int STATE_PAUSE = 3;
		public static final int STATE_START = 2;
		public static final int STATE_PLAY = 1;
		public static final int STATE_LOAD = 0;
		private MediaRecorder mRecorder = null;
		public boolean mRun = false;
		private Sprite mBrush;
		/**
		 * Fixed pool, reused by moving bubbles back to the waiting area rather than creating new
		 * ones.
		 */
		private Bubble mBubble[] = new Bubble[50];
		/**
		 * The waiting bubble currently being released; only it is drawn while below the spawn
		 * line.
		 */
		private Bubble new_bubble;
		/**
		 * Lower-left 75 by 75 square where a touch restarts play.
		 */
		private Rect new_bound;
		/**
		 * All placement uses this 320 by 480 layout rather than the canvas size.
		 */
		private int swidth = 320;
		private int sheight = 480;
		/**
		 * Seconds left in play, set to 60 and decremented once per second in PLAY.
		 */
		private int ticks = 0;
		private int calibratedAmp = 0;
		private int mMode;
		private Bitmap mOver;
		public final int bubbleImages[] = { R.drawable.bgreen, R.drawable.bblue,
				R.drawable.bred };
		private int current_state = STATE_LOAD;
		/**
		 * Seconds accumulated since the last one-second rollover; lastTime starts at 0, so the
		 * first frame's elapsed time is the whole epoch and rolls over at once.
		 */
		double gameTime = 0;
		long lastTime;
		int fps = 0;
		int frame = 0;
		/**
		 * Offscreen frame, created on the first draw at the canvas size; buffer draws into it.
		 */
		private Bitmap shadow = null;
		Canvas buffer = null;
		/**
		 * Last positive amplitude; a zero reading keeps the previous value.
		 */
		private int mAmp = 0;
		private int cAmp = 0;
		private Paint bubblePaint = new Paint();
		private Bitmap mFlower;
		private Bitmap mFlower2;
		private int bubble_count = 0;
		Paint bpaint = new Paint();
		Paint tpaint = new Paint();
		Rect bound = new Rect();
		Paint imagePaint = new Paint();
		private boolean touch_pending = false;

		public GameThread(SurfaceHolder surfaceHolder, Context context,
				Handler handler) {
			mSurfaceHolder = surfaceHolder;
			mHandler = handler;
			mContext = context;
			mTitle = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.title);
		}

		/**
		 * Runs on the game thread from run, after the title frame has been posted, and blocks
		 * about 2.5 seconds for the five calibration sleeps.
		 */
		void init() {
			Random r = new Random(System.currentTimeMillis());
			mFlower = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.flower);
			mFlower2 = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.flower2);
			mOver = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.result);
			mBrush = new Sprite(mContext.getResources(), R.drawable.brush);
			// Brush at x (320 - 150) / 2 = 85, y 444.
			mBrush.x = (swidth - 25 * 6) / 2;
			mBrush.y = sheight - 36;
			for (int i = 0; i < mBubble.length; i++) {
				mBubble[i] = new Bubble(mContext.getResources(),
						bubbleImages[(int) (r.nextFloat() * bubbleImages.length)]);
				// Every bubble starts at (150, 460), below the spawn line of 420, so all start out
				// waiting.
				mBubble[i].x = (swidth - 20) / 2;
				mBubble[i].y = sheight - 20;
			}

			if (mRecorder == null) {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				// Only getMaxAmplitude is read, so the recording itself is thrown away.
				mRecorder.setOutputFile("/dev/null");
				try {
					mRecorder.prepare();
					mRecorder.start();
				} catch (RuntimeException | IOException e) {
					// No microphone to be had: the game plays as in silence.
					e.printStackTrace();
					mRecorder.release();
					mRecorder = null;
				}
			}

			bpaint.setStyle(Paint.Style.FILL);
			bpaint.setAntiAlias(true);
			Typeface tf = Typeface.defaultFromStyle(Typeface.ITALIC);
			bpaint.setTypeface(tf);
			bpaint.setTextSize(30);
			bpaint.setFakeBoldText(true);
			bpaint.setColor(Color.GREEN);

			tpaint.setStyle(Paint.Style.FILL);
			tpaint.setAntiAlias(true);
			tpaint.setTypeface(tf);
			tpaint.setTextSize(30);
			tpaint.setFakeBoldText(true);
			tpaint.setColor(Color.MAGENTA);

			new_bound = new Rect(0, sheight - 75, 75, sheight);

			calibratedAmp = 0;

			// average a few microphone readings
			int i, cnt = 0;
			// Only positive readings are averaged: 0, 400, 600, 0, 200 sum to 1200 over 3
			// readings, giving 400.
			for (i = 0; i < 5; i++) {
				try {
					cAmp = mRecorder == null ? 0 : mRecorder.getMaxAmplitude();
					if (cAmp > 0) {
						calibratedAmp += cAmp;
						cnt++;
					}
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Avoids dividing by zero when every reading was zero; calibratedAmp then stays 0.
			if (cnt > 0) {
				calibratedAmp /= cnt;
			}
			current_state = STATE_PLAY;

		}

		public void doStart() {
			synchronized (mSurfaceHolder) {
			}
		}

		public void setState(int state) {
			// Setting mRun lets the loop run once surfaceCreated starts the thread.
			mRun = true;
			current_state = state;
		}

		/**
		 * Loops until stopThread; waitForResume blocks while paused. Each pass draws one frame,
		 * then counts time: once gameTime passes one second, it resets, ticks drops by one in
		 * PLAY, and fps takes the frame count.
		 */
		public void run() {
			Canvas c;
			while (mRun) {
				c = null;
				try {
					if (waitForResume()) {
						break;
					}
					// Returns null when the surface is unavailable; the draw and the unlock both
					// check for that.
					c = mSurfaceHolder.lockCanvas(null);

					long now = System.currentTimeMillis();
					float elapsedTime = (float) ((now - lastTime) / 1000.0);
					gameTime += elapsedTime;
					synchronized (mSurfaceHolder) {
						// null once the surface is gone
						if (c != null)
							doDraw(c);
					}
					if (gameTime > 1) {
						gameTime = 0;
						if (current_state == STATE_PLAY) {
							ticks--;
						}
						fps = frame;
						frame = 0;
					} else {
						frame++;
					}
					lastTime = now;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
					// Init runs here, after the title frame is posted, so the title stays on
					// screen while it blocks.
					if (current_state == STATE_LOAD) {
						init();
						current_state = STATE_PLAY;
						ticks = 60;
					}
					// When ticks reach zero, play ends and the next touch restarts it.
					if (ticks <= 0 && current_state == STATE_PLAY) {
						current_state = STATE_OVER;
					}
				}
			}
			if (mRecorder != null) {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			}
		};

		private boolean mPaused = false;
		private Handler mHandler;
		private Context mContext;
		private SurfaceHolder mSurfaceHolder;
		private Bitmap mTitle;

		/**
		 * Draws into the offscreen buffer under the surface holder lock, then copies it to the
		 * canvas in one call.
		 */
		private void doDraw(Canvas canvas) {
			if (shadow == null) {
				shadow = Bitmap.createBitmap(canvas.getWidth(),
						canvas.getHeight(), Bitmap.Config.RGB_565);
				buffer = new Canvas(shadow);
			}

			if (current_state == STATE_LOAD) {
				buffer.drawBitmap(mTitle, 0, (sheight - 200) / 2, imagePaint);
			} else if (current_state == STATE_OVER) {
				buffer.drawARGB(255, 0, 0, 0);
				// Result image centred at (58, 147), with the count text 120 pixels below its top.
				buffer.drawBitmap(mOver, (swidth - 203) / 2,
						(sheight - 186) / 2, imagePaint);
				String scount = "(" + bubble_count + " Bubbles)";
				bpaint.getTextBounds(scount, 0, scount.length(), bound);
				buffer.drawText(scount,
						(swidth - (bound.right - bound.left)) / 2,
						(sheight - 186) / 2 + 120, bpaint);
			} else {
				buffer.drawARGB(255, 0, 0, 0);
				// Amplitude is polled only in the second half of each one-second window.
				if (gameTime > .5) {
					cAmp = mRecorder == null ? 0 : mRecorder.getMaxAmplitude();
					if (cAmp > 0) {
						mAmp = cAmp;
					}
				}
				for (int k = 0; k < mBubble.length; k++) {
					// Bubbles above y 420 are in flight: they move, are drawn, and go back to
					// (135, 430) in the waiting area once they leave the top or the sides.
					if (mBubble[k].y < sheight - 60) {
						mBubble[k].move(mAmp);
						buffer.drawBitmap(mBubble[k].image, mBubble[k].x,
								mBubble[k].y, bubblePaint);

						if (mBubble[k].y < 0 || mBubble[k].x < 0
								|| mBubble[k].x > swidth - 50) {
							mBubble[k].y = sheight - 50;
							mBubble[k].x = (swidth - 50) / 2;
						}
					} else {
						// A waiting bubble is released only when none is current or the current
						// one has risen past 420, and each release adds one to the count. So at
						// start, bubble 0 is taken and the rest wait until it rises about 40
						// pixels.
						if (new_bubble == null) {
							new_bubble = mBubble[k];
							bubble_count++;
						} else {
							if (new_bubble.y < sheight - 60) {
								new_bubble = mBubble[k];
								bubble_count++;
							} else if (new_bubble == mBubble[k]) {
								new_bubble.move(mAmp);
								buffer.drawBitmap(new_bubble.image,
										new_bubble.x, new_bubble.y, bubblePaint);
							}
						}
					}
				}
				// The count is right-aligned 10 pixels from the right edge, with its baseline at y
				// 30.
				this.scount = "" + bubble_count;
				bpaint.getTextBounds(scount, 0, scount.length(), bound);
				buffer.drawText(scount, swidth
						- (bound.right - bound.left + 10), 30, bpaint);

				buffer.drawBitmap(mFlower, 0, sheight - 75, imagePaint);
				buffer.drawBitmap(mFlower2, swidth - 75, sheight - 75, imagePaint);
				// Pads the seconds to two digits, so 7 shows as 07.
				buffer.drawText("" + (ticks < 10 ? "0" : "") + ticks, swidth
						- 54, sheight - 27, tpaint);
				buffer.drawBitmap(mBrush.image, mBrush.x, mBrush.y, imagePaint);
			}
			canvas.drawBitmap(shadow, 0, 0, imagePaint);
		}

		String scount;

		/**
		 * Restarts on a touch in the lower-left square during PLAY once at least one second has
		 * passed, or on any touch in OVER. It zeroes the count, refills the ticks and sends every
		 * bubble back to waiting.
		 */
		public void onTouch(int x, int y) {
			// The draw holds the same lock, so a restart never lands mid-frame.
			synchronized (mSurfaceHolder) {
				if (!touch_pending) {
					if ((current_state == STATE_PLAY && ticks <= 59 && new_bound.contains(x, y))
							|| current_state == STATE_OVER) {
						touch_pending = true;
						System.out.println("new ################");
						bubble_count = 0;
						ticks = 60;
						new_bubble = null;
						for (int k = 0; k < mBubble.length; k++) {
							mBubble[k].y = sheight - 50;
							mBubble[k].x = (swidth - 50) / 2;
						}
						current_state = STATE_PLAY;
						touch_pending = false;
					}
				}
			}
		}

		/**
		 * Clearing mPaused and notifying wakes a waitForResume that is blocked, so the loop sees
		 * mRun false and exits.
		 */
		public void stopThread() {
			synchronized (this) {
				mPaused = false;
				mRun = false;
				this.notify();
			}
		}

		public void pauseThread() {
			synchronized (this) {
				mPaused = true;
				this.notify();
			}
		}

		public void resumeThread() {
			synchronized (this) {
				mPaused = false;
				this.notify();
			}
		}

		/**
		 * Returns true when the loop should end; while paused and still running, it waits on this
		 * thread's monitor.
		 */
		private boolean waitForResume() throws InterruptedException {
			synchronized (this) {
				if (mRun) {
					while (mPaused) {
						this.wait();
					}
					if (!mRun) {
						return true;
					}
				} else {
					return true;
				}
			}
			return false;
		}

		public void ondestroy() {
		}
	}

	GameThread thread;

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}

	/**
	 * Callback invoked when the surface dimensions change.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// start the thread here so that we don't busy-wait in run()
		// waiting for the surface to be created
		thread.mRun = true;
		// The thread is started only when it is not alive; on a later surface it is only resumed.
		if (!thread.isAlive())
			thread.start();
		thread.resumeThread();
	}

	/**
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// pause the thread so it doesn't touch the Surface after we return
		thread.pauseThread();
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Register for surface callbacks.
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setKeepScreenOn(true);
		thread = new GameThread(holder, context, new Handler() {
			public void handleMessage(Message m) {
			}
		});
		setFocusable(true); // make sure we get key events
	}

	public GameThread getThread() {
		return this.thread;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event, including moves and releases, goes through with its view coordinates
		// truncated to whole pixels.
		thread.onTouch((int)event.getX(), (int)event.getY());
		return true;
	}

}
