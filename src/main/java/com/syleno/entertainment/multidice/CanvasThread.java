/*
 * Runs the render loop for a CanvasView on its own thread. Each pass measures the milliseconds
 * since the previous pass and passes them to the view's update. It also counts an optional
 * countdown timer down by the same amount and calls onTimerEnd once the timer reaches zero or
 * below. It then locks the surface, draws through the view's onDraw and posts the frame.
 * setRunning(true) must be called before start, or the loop ends at once.
 */
package com.syleno.entertainment.multidice;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class CanvasThread extends Thread {

    /**
     * m_prevTime is the wall-clock time of the last pass; m_timerTime is the countdown in
     * milliseconds still left.
     */
    private long m_prevTime, m_timerTime;

    private SurfaceHolder m_surface;
    private CanvasView m_canvas;
    private boolean m_bIsRunning = false, m_isTimerRunning;

    public CanvasThread(SurfaceHolder surface, CanvasView canvasView) {
        this.m_surface = surface;
        this.m_canvas = canvasView;
    }

    public void setRunning(boolean run) {
        this.m_bIsRunning = run;
    }

    public void startTimer(long time) {
        m_timerTime = time;
        m_isTimerRunning = true;
    }

    public void stopTimer() {
        m_isTimerRunning = false;
        m_timerTime = 0;
    }

    @Override
    public void start() {
        // Setting the base time here makes the first delta the gap since start rather than since
        // the epoch.
        m_prevTime = System.currentTimeMillis();
        super.start();
    }

    @Override
    public void run() {
        Canvas c;
        while (m_bIsRunning) {
            c = null;

            long currentTime = System.currentTimeMillis();
            // A clock that moved backwards would give a negative delta, so this pass counts from
            // the new time instead of updating with it.
            if(m_prevTime > currentTime) {
                m_prevTime = currentTime;
            }
            long deltaTime = currentTime - m_prevTime;
            m_canvas.update(deltaTime);

            // With startTimer(1000) and 16 ms passes, 63 passes leave 8 ms; the 64th gives -8,
            // which ends the timer.
            if(m_isTimerRunning) {
                m_timerTime -= deltaTime;
                if(m_timerTime <= 0) {
                    stopTimer();
                    m_canvas.onTimerEnd();
                }
            }

            m_prevTime = currentTime;
            try {
                c = m_surface.lockCanvas(null);
                synchronized (m_surface) {
                    m_canvas.onDraw(c);
                }
            } finally {
                // lockCanvas returns null when the surface is not available, so only a locked
                // canvas is posted.
                if (c != null) {
                    m_surface.unlockCanvasAndPost(c);
                }
            }
        }
    }
}
