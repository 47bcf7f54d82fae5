/*
 * Hosts the dice canvas and turns input into canvas calls: accelerometer readings become movement
 * deltas and shake-triggered rolls, button handlers open help, feedback and add-die dialogs or arm
 * delete mode, and touches delete a tapped die or swipe between backgrounds. m_isDialogOpen pauses
 * sensor input while a dialog or another activity has focus; each dialog sets it after showing,
 * and its listeners clear it. The sensor listener is registered in onResume and removed in
 * onPause, and input is ignored until the canvas reports ready.
 */
package com.syleno.entertainment.multidice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class MultiDiceActivity extends Activity {
	private SensorManager m_sensorManager;
	public static final float GRAVITY = 9.81f;
	/**
	 * Compared with accelerometer readings, which are in metres per second squared.
	 */
	public static final float ROLL_THRESHOLD = 3f;		// minimum values to activate "shaking"
	public static final float MOVE_THRESHOLD = 0.5f;	// values below this have no effect
	public static final long ANIM_DURATION = 1000;
	private CanvasView m_canvas;
	/**
	 * Set by removeDice and cleared on the next touch-up; while set, sensor input is ignored.
	 */
	private boolean m_isDeleteMode;
	private boolean m_isDialogOpen;		// true while a dialog or another activity has focus
	
	public static final float MAX_DRAG_DISTANCE = 50;
	/**
	 * Y of the last touch-down, compared with the touch-up point to detect a swipe.
	 */
	private float m_prevY;
	
	/**
	 * Handles back presses and taps outside the dialog, which skip the button listeners.
	 */
	private final DialogInterface.OnCancelListener _cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel( DialogInterface dialog ) {
			m_isDialogOpen = false;
		}
	};
	private final DialogInterface.OnClickListener _closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick( DialogInterface dialog, int which ) {
			m_isDialogOpen = false;
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.main);
    	
    	m_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
    	m_canvas = findViewById(R.id.canvas);
    }
    
    private final SensorEventListener _sensorListener = new SensorEventListener() {
    	@Override
    	public void onAccuracyChanged( Sensor sensor, int accuracy ) { }
    	
    	@Override
    	public void onSensorChanged( SensorEvent e ) {
    		if ( m_canvas.m_isReady ) { // only manipulate sensor data if the canvas is ready
    			if ( !m_isDialogOpen && !m_isDeleteMode ) {
    				if ( e.sensor.getType()== Sensor.TYPE_ACCELEROMETER ) {
    					// right is positive, upwards depends on the angle.
    					// portrait matches positives, landscape does not.
    					float dX = -e.values[0];
    					float dY = e.values[1];
    					
    					float absX = Math.abs(dX);
    					float absY = Math.abs(dY);
    					
    					// ignore sensor values in a certain range
    					if ( absX < MOVE_THRESHOLD ) dX = 0;
    					if ( absY < MOVE_THRESHOLD ) dY = 0;
    					
    					// During a manual roll only nonzero deltas are passed on; otherwise zeros
    					// are passed as well.
    					if ( dX != 0 || dY != 0 || !m_canvas.m_isManualRoll ) {
    						m_canvas.setDeltaValues(dX, dY);
    					}
    					
    					// incase the user is shaking the device
    					if ( !m_canvas.m_isManualRoll ) {
	    					// Any axis over 3 starts a roll, so a reading of -4 on x starts one;
	    					// any reading under it stops the roll.
	    					if ( absX > ROLL_THRESHOLD || absY > ROLL_THRESHOLD ) {
	    						m_canvas.startRoll();
	    					}
	    					
	    					// back to "still" since threshold isn't exceeded
	    					else m_canvas.stopRoll();
    					}
    				}
    			}
    		}
    	}
    };
    
    @Override
    public void onResume() {
    	super.onResume();
    	m_isDialogOpen = false; // in case the activity regains focus without the cancel listener triggering
    	m_sensorManager.registerListener(_sensorListener, m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
    			SensorManager.SENSOR_DELAY_GAME);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	m_isDialogOpen = true; // in case another activity takes focus, which involves calling onPause()
    	m_sensorManager.unregisterListener(_sensorListener);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * The positive button opens a mail composer with SENDTO; if no app can take it, a toast shows
     * and the flag is cleared here, since no other activity took focus.
     */
    public void launchFeedBackMsg( View target ) {
		new AlertDialog.Builder(this)
    	.setTitle(R.string.fdbk_title)
    	.setMessage(R.string.fdbk_msg)
    	.setPositiveButton(R.string.fdbk_pos, new DialogInterface.OnClickListener() {
    		public void onClick( DialogInterface dialog, int number ) {
    			try {
    				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@dice-app.example", null));
    				i.putExtra(Intent.EXTRA_SUBJECT, "Multi Dice HD Support");
    				startActivity(i);
    			}
    			catch ( ActivityNotFoundException e ) {
    				Toast.makeText(MultiDiceActivity.this, R.string.fdbk_exception, Toast.LENGTH_LONG).show();
    				m_isDialogOpen = false;
    			}
    		}
    	})
    	.setNegativeButton(R.string.fdbk_neg, _closeListener)
    	.setOnCancelListener(_cancelListener)
    	.show();
    	// Set after show, which returns at once while the dialog stays up.
    	m_isDialogOpen = true;
    }
    
    public void showHelp( View view ) {
    	new AlertDialog.Builder(this)
        .setTitle(R.string.help_title)
        .setMessage(R.string.help_msg)
        .setNeutralButton(R.string.fdbk_neg, _closeListener)
        .setOnCancelListener(_cancelListener)
        .show();
    	m_isDialogOpen = true;
    }
    
    public void showAddDialog( View view ) {
    	if ( m_canvas.isFull() ) {
    		Toast.makeText(this, R.string.add_msgFull, Toast.LENGTH_SHORT).show();
    	} else {
    		final DiceAdapter adapter = new DiceAdapter(this);
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
    			public void onClick( DialogInterface dialog, int index ) {
	    			String item = adapter.getItem(index);
	    			// Matches the labels listed in DiceAdapter.
	    			if ( item == "D4" ) m_canvas.addDice(Dice.D4);
	    			else if ( item == "D6" ) m_canvas.addDice(Dice.D6);
	    			else if ( item == "D8" ) m_canvas.addDice(Dice.D8);
	    			else if ( item == "D10" ) m_canvas.addDice(Dice.D10);
	    			else if ( item == "D12" ) m_canvas.addDice(Dice.D12);
	    			else if ( item == "D20" ) m_canvas.addDice(Dice.D20);
	    			// Picking a row closes the dialog without running the negative listener, so
	    			// the flag is cleared here.
	    			m_isDialogOpen = false;
    			}
    		})
    		.setNegativeButton(R.string.fdbk_neg, _closeListener)
    		.setOnCancelListener(_cancelListener)
    		.show();
    		m_isDialogOpen = true;
    	}
    }
    
    public void removeDice( View view ) {
    	if ( m_canvas.isEmpty() ) {
    		Toast.makeText(this, R.string.del_msgEmpty, Toast.LENGTH_SHORT).show();
    	} else {
	    	// Arms delete mode; the next touch-up deletes whatever die is under it.
	    	m_isDeleteMode = true;
	    	Toast.makeText(this, R.string.del_msg, Toast.LENGTH_SHORT).show();
    	}
    }
    
    @Override
    public boolean onTouchEvent( MotionEvent e ) {
    	boolean ret = false;
    	if ( m_canvas.m_isReady ) {
    		// Only down and up are handled; other actions return false.
    		switch ( e.getAction() ) {
    		case MotionEvent.ACTION_DOWN:
    			m_prevY = e.getY();
    			ret = true;
    			break;
    		case MotionEvent.ACTION_UP:
    			// The tap is consumed and the mode cleared whether or not a die was hit.
    			if ( m_isDeleteMode ) {
    				m_canvas.deleteDice((int)e.getX(), (int)e.getY());
    				m_isDeleteMode = false;
    				ret = true;
    			} else {
    				// Down at y 300 and up at 200 gives 100, over 50, so nextBG; drags of 50 or
    				// less change nothing.
    				float distY = m_prevY - e.getY(); // + is a swipe up, - is a swipe down
    				if ( distY < -MAX_DRAG_DISTANCE ) {
    					m_canvas.prevBG();
    				} else if ( distY > MAX_DRAG_DISTANCE ) {
    					m_canvas.nextBG();
    				}
    				ret = true;
    			}
    			break;
    		}
    	}
    	return ret;
    }
    
    public void rollDice( View view ) {
    	// Button rolls run for the fixed ANIM_DURATION, unlike shake rolls, which stop when
    	// shaking stops.
    	m_canvas.startRoll(ANIM_DURATION);
    }
}
