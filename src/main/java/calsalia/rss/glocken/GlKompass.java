/*
 * Turns accelerometer and magnetometer readings into a compass heading for subclasses. Both
 * sensors are registered at game rate between onResume and onPause. Each event stores a copy of
 * its values; once both kinds have arrived, the rotation matrix and orientation are computed and
 * the raw angles go to the three-argument show. The azimuth is then smoothed as a sine and cosine
 * pair through four chained filters, turned back into degrees from 0 to 360, and passed to
 * show(float). The show methods are empty here and are meant to be overridden.
 */
package calsalia.rss.glocken;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

public class GlKompass extends Activity implements SensorEventListener {
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;
	float[] mGravity;
	float[] mGeomagnetic;

	float old = 0f;

	/**
	 * Four filter stages, each fed by the one before; mSin and mCos are the output.
	 */
	double mSin0 = 0.0, mCos0 = 0.0;
	double mSin1 = 0.0, mCos1 = 0.0; 
	double mSin2 = 0.0, mCos2 = 0.0; 
	double mSin = 0.0, mCos = 0.0;
	/**
	 * Each stage keeps 95 percent of its old value and takes 5 percent of its input.
	 */
	double mDae = .95;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener (this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener (this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener (this);
	}

	public void onSensorChanged (SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			 // Copied because the system may reuse the event's values array.
			 mGravity = event.values.clone();
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			 mGeomagnetic = event.values.clone();
		}

		if ((mGravity != null) && (mGeomagnetic != null)) {
			float R[] = new float[9];
			float I[] = new float[9];
			// Returns false when the readings cannot give an orientation, for example in free
			// fall; the event is then skipped.
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
			if (success) { 
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				show (orientation[0], orientation[1], orientation[2]);

				// Smoothing sine and cosine instead of the angle avoids the jump at 0/360: 359 and
				// 1 degrees average to about 0, not 180.
				mSin0 = (mSin0 * mDae) + (Math.sin(orientation[0]) * (1 - mDae));  
				mCos0 = (mCos0 * mDae) + (Math.cos(orientation[0]) * (1 - mDae));  
				mSin1 = (mSin1 * mDae) + (mSin0 * (1 - mDae));  
				mCos1 = (mCos1 * mDae) + (mCos0 * (1 - mDae));  
				mSin2 = (mSin2 * mDae) + (mSin1 * (1 - mDae));  
				mCos2 = (mCos2 * mDae) + (mCos1 * (1 - mDae));  
				mSin = (mSin * mDae) + (mSin2 * (1 - mDae));  
				mCos = (mCos * mDae) + (mCos2 * (1 - mDae));  

				double winkel;
				// A zero cosine gives 90 degrees, or 270 when the sine is negative.
				if (mCos == 0) {
					if (mSin >= 0)
						winkel = Math.PI / 2.0;
					else 
						winkel = 3.0 * Math.PI / 2.0;
				} else if (mCos > 0) {
					// Positive cosine: atan lies in [0, pi/2) for a non-negative sine; a negative
					// sine adds 2 pi to reach the fourth quadrant.
					if (mSin >= 0)
						winkel = Math.atan(mSin / mCos);
					else
						winkel = 2 * Math.PI +Math.atan(mSin / mCos);
				} else  
					winkel = Math.PI + Math.atan(mSin / mCos);
				float grad = (float) (180 / Math.PI * winkel);
				show(grad);
			}
		}
	}
	public void onAccuracyChanged (Sensor sensor, int accuracy) {}

	/**
	 * Hook for the smoothed heading in degrees.
	 */
	protected void show (float degree) {
	}

	protected void show (float azimuth, float pitch) {
	}

	/**
	 * Hook for the raw orientation angles in radians from getOrientation.
	 */
	protected void show (float azimuth, float pitch, float roll) {
	}
}
