/*
 * Shows a chosen background and up to m_maxDice dice on a surface, along with the sum of their
 * facing sides, and drives their rolling. surfaceCreated sizes the play area, loads the
 * backgrounds and a single D6, and starts the CanvasThread. On each pass that thread calls update
 * to move the dice, keep them inside the sides and separate them from each other, and then calls
 * onDraw. During a manual roll each die moves by its own random velocity until the thread's timer
 * calls onTimerEnd; otherwise all dice move by the shared deltas from setDeltaValues.
 * surfaceDestroyed stops and joins the thread and releases the looping roll sound.
 */
package com.syleno.entertainment.multidice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CanvasView extends SurfaceView implements SurfaceHolder.Callback {

    // Background IDs
    public static final int DEFAULT_BG  = 0;
    /**
     * Matches the four bitmaps loaded in initBackgrounds; prevBG and nextBG wrap around using it.
     */
    public static final int NUM_BGS     = 4;

    public static final int DEFAULT_DICE = 0;
    public static final int NUM_DICE = 4;

    /**
     * Layout base size; the scale rates are actual size over base, so a width of 512 gives m_rateX
     * 2.
     */
    public static final int BASE_WIDTH = 256;
    public static final int BASE_HEIGHT = 320;

    /**
     * Static and reset on every surface change, so they always describe the current surface.
     */
    public static int m_margin;
    public static int m_screenWidth, m_screenHeight;
    public static int m_maxDice;

    private MediaPlayer m_player;
    private CanvasThread m_thread;

    /**
     * m_numDice counts the filled leading slots of m_dices; slots from m_numDice onward are null.
     */
    private int m_bgIdx, m_numDice;
    private float m_rateX, m_rateY;
    /**
     * Screen-scaled deltas applied to every die when no manual roll is running.
     */
    private float m_dX, m_dY;
    /**
     * True from startRoll(duration) until onTimerEnd or stopRoll(); it picks which updatePosition
     * overload update calls.
     */
    public boolean m_isManualRoll;
    public boolean m_isReady;

    private Bitmap[] bmp_backgrounds;
    private Dice[] m_dices;

    private Paint m_paint;

    public CanvasView(Context context, AttributeSet attrib) {
        super(context, attrib);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        m_player    = null;
        m_thread    = new CanvasThread(holder, this);
        m_dX        = 0f;
        m_dY        = 0f;
        m_isManualRoll = false;
        m_isReady      = false;

        m_paint = new Paint();
        m_paint.setTypeface(Typeface.createFromAsset(
                getContext().getAssets(), "font/Marker SD.ttf"));
        m_paint.setColor(Color.RED);
        m_paint.setFakeBoldText(true);
        m_paint.setTextAlign(Paint.Align.CENTER);

        m_paint.setShadowLayer(1f, 2f, 2f, Color.BLACK);

        // Read here because initDice sizes the dice array with it before any die is added.
        m_maxDice = getResources().getInteger(R.integer.max_dice);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        m_margin        = getResources().getInteger(R.integer.margin_bottom);
        m_screenWidth   = w;
        // The bottom margin is kept out of the play height; with h 800 and margin 80 this gives
        // 720, so m_rateY is 2.25.
        m_screenHeight  = h - m_margin;

        m_rateX = w / (float) BASE_WIDTH;
        m_rateY = m_screenHeight / (float) BASE_HEIGHT;

        // 30 base units scaled, so 67.5 px at m_rateY 2.25.
        m_paint.setTextSize(30f * m_rateY);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        m_margin        = getResources().getInteger(R.integer.margin_bottom);
        m_screenWidth   = this.getWidth();
        m_screenHeight  = this.getHeight() - m_margin;

        // The vertical scale uses the height without the margin, as in surfaceChanged.
        m_rateX = m_screenWidth / (float) BASE_WIDTH;
        m_rateY = m_screenHeight / (float) BASE_HEIGHT;

        m_paint.setTextSize(30f * m_rateY);

        // Runs on every creation, so dice added earlier are replaced by a single default die.
        initBackgrounds();
        initDice();

        if(m_thread == null) {
            m_thread = new CanvasThread(getHolder(), this);

            m_thread.setRunning(true);
            m_thread.start();
        }
        else {
            m_thread.setRunning(true);
            m_thread.start();
        }

        m_isReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;

        m_thread.setRunning(false);
        // join is retried after an interrupt so the method returns only once the loop has finished
        // drawing.
        while(retry) {
            try {
                m_thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }

        if (m_thread != null) {
            m_thread.interrupt();
            m_thread = null;
        }

        if (m_player != null) {
            m_player.stop();
            m_player.release();
            m_player = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(canvas != null) {
            // The background stretches over the full height including the margin, while dice are
            // kept within m_screenHeight.
            Rect rct = new Rect(0, 0, m_screenWidth, m_screenHeight + m_margin);
            canvas.drawBitmap(bmp_backgrounds[m_bgIdx], null, rct, null);

            // Dice are drawn in array order, so later dice appear on top; their facing sides are
            // summed for the total.
            int total = 0;
            for(int i = 0; i < m_numDice; i++) {
                canvas.drawBitmap(m_dices[i].getCurrentFrame(),
                        m_dices[i].m_X, m_dices[i].m_Y, null);

                total += m_dices[i].getFacingSide();
            }

            // The total is centred horizontally at a height of 30 base units.
            canvas.drawText(Integer.toString(total),
                    m_screenWidth * 0.5f, 30f * m_rateY, m_paint);
        }
    }

    public void onTimerEnd() {
        for(int i = 0; i < m_numDice; i++) {
            if(m_dices[i].m_isAnimating) {
                m_dices[i].stopAnim();
            }
        }

        m_isManualRoll = false;
        // Clearing the shared deltas keeps the dice from drifting once the roll ends.
        m_dX = 0f;
        m_dY = 0f;
    }

    private void initBackgrounds() {
        Resources res = getResources();
        bmp_backgrounds = new Bitmap[NUM_BGS];
        bmp_backgrounds[0] = BitmapFactory.decodeResource(res, R.drawable.mdscr_poker);
        bmp_backgrounds[1] = BitmapFactory.decodeResource(res, R.drawable.mdscr_gridwhite);
        bmp_backgrounds[2] = BitmapFactory.decodeResource(res, R.drawable.mdscr_backgammon);
        bmp_backgrounds[3] = BitmapFactory.decodeResource(res, R.drawable.mdscr_checker);

        m_bgIdx = DEFAULT_BG;
    }

    private void initDice() {
        // Create Default Die
        Context ctx = getContext();
        m_dices = new Dice[m_maxDice];

        m_dices[0] = Dice.createD6(ctx);

        m_numDice = 1;
    }

    private void startSound() {
        try {
            m_player = MediaPlayer.create(getContext(), R.raw.mdhd_diceroll);
            m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Looping, so the sound plays until update finds no animating die and releases it.
            m_player.setLooping(true);
            m_player.start();
        } catch (Exception e) {
            // Do nothing
        }
    }

    private void releaseSound() {
        if (m_player != null) {
            m_player.stop();
            m_player.release();
            m_player = null;
        }
    }

    public boolean isEmpty() {
        return m_numDice <= 0;
    }

    public boolean isFull() {
        return m_numDice >= m_maxDice;
    }

    public void addDice(int type) {

        // When the array is full, or the type is unknown, the call changes nothing.
        if(m_numDice < m_maxDice) {

            Context ctx = getContext();

            switch(type) {
                case Dice.D4:
                    m_dices[m_numDice] = Dice.createD4(ctx);
                    m_numDice++;
                    break;
                case Dice.D6:
                    m_dices[m_numDice] = Dice.createD6(ctx);
                    m_numDice++;
                    break;
                case Dice.D8:
                    m_dices[m_numDice] = Dice.createD8(ctx);
                    m_numDice++;
                    break;
                case Dice.D10:
                    m_dices[m_numDice] = Dice.createD10(ctx);
                    m_numDice++;
                    break;
                case Dice.D12:
                    m_dices[m_numDice] = Dice.createD12(ctx);
                    m_numDice++;
                    break;
                case Dice.D20:
                    m_dices[m_numDice] = Dice.createD20(ctx);
                    m_numDice++;
                    break;
                default:
                    break;
            }
        }
    }

    public void deleteDice(int X, int Y) {

        // Find dice position & delete from dice list
        int i = m_numDice - 1, j;
        boolean isNotFound = true;
        while(i >= 0 && isNotFound) {
            if(m_dices[i].containsPoint(X, Y)) {
                isNotFound = false;
            }
            else {
                i--;
            }
        }

        // Array adjustment
        if(!isNotFound) {
            // Later dice shift down one slot to keep their order; with three dice and index 0 hit,
            // the slots become old 1, old 2, null.
            m_numDice--;
            for(j = i; j < m_numDice; j++) {
                m_dices[j] = m_dices[j + 1];
            }
            m_dices[m_numDice] = null;
        }
    }

    public void prevBG() {
        if(m_bgIdx > 0) {
            m_bgIdx--;
        }
        else {
            m_bgIdx = NUM_BGS - 1;
        }
    }

    public void nextBG() {
        stopRoll();
        if(m_bgIdx < NUM_BGS - 1) {
            m_bgIdx++;
        }
        else {
            m_bgIdx = 0;
        }
    }

    public void setDeltaValues(float dX, float dY) {
        m_dX = m_rateX * dX;
        m_dY = m_rateY * dY;
    }

    public void startRoll(long duration) {

        for (int i = 0; i < m_numDice; i++) {

            // A random value in [-1, 1); values in (-0.25, 0.25) become 0, so 0.1 gives no motion
            // on that axis.
            float X = (float)Math.random() * 2f - 1f;
            if(X < .25f && X > -.25f) {
                X = 0f;
            }
            float Y = (float)Math.random() * 2f - 1f;
            if(Y < .25f && Y > -.25f) {
                Y = 0f;
            }

            m_dices[i].m_dX = m_rateX * X;
            m_dices[i].m_dY = m_rateY * Y;

            if(!m_dices[i].m_isAnimating) {
                m_dices[i].startAnim();
            }
        }

        // One timer covers every die; when it runs out the thread calls onTimerEnd.
        m_thread.startTimer(duration);
        if(m_player == null) {
            startSound();
        }

        m_isManualRoll = true;
    }

    public void startRoll() {
        for (int i = 0; i < m_numDice; i++) {

            // Without a timer, a die that has reached an edge is stopped instead of being started.
            if (m_dices[i].m_isAtEdgeX || m_dices[i].m_isAtEdgeY) {
                stopRoll(i);
            }
            else if(!m_dices[i].m_isAnimating) {
                m_dices[i].startAnim();
                if (m_player == null) {
                    startSound();
                }
            }
        }
    }

    public void stopRoll() {
        for(int i = 0; i < m_numDice; i++) {
            if(m_dices[i].m_isAnimating) {
                m_dices[i].stopAnim();
            }
        }

        if(m_isManualRoll) {
            m_isManualRoll = false;
        }
    }

    public void stopRoll(int idx) {
        if(m_dices[idx].m_isAnimating) {
            m_dices[idx].stopAnim();
        }
    }

    public void update(long p_dT) {
        if(m_dices != null) {
            // Stays true only if no die was animating before its timers were updated this pass,
            // which is when the sound is released.
            boolean stopSound = true;
            for (int i = 0; i < m_numDice; i++) {
                if (m_dices[i].m_isAnimating) {
                    stopSound = false;
                }

                m_dices[i].updateTimers(p_dT);

                if(!m_isManualRoll) {
                    m_dices[i].updatePosition(m_dX, m_dY);
                }
                else {
                    m_dices[i].updatePosition();
                }
                m_dices[i].resolveSides(m_screenWidth, m_screenHeight);
                // Each ordered pair is checked, so every pair is resolved twice per pass, once
                // from each side.
                for (int j = 0; j < m_numDice; j++) {
                    if (i != j) {
                        m_dices[i].resolveCollision(m_dices[j]);
                    }
                }
            }

            if (m_player != null && stopSound) {
                releaseSound();
            }
        }
    }
}
