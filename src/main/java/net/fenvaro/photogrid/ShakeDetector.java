/*
 * Watches the accelerometer and turns strong readings into shake events for its listeners. The
 * caller binds it to a lifecycle by calling start() and stop(), and adds or removes listeners at
 * any time. onSensorChanged filters each reading first by force and then by the time since the
 * last counted shake. It then posts one Runnable to the main looper, which calls every listener
 * registered at that moment.
 */
package net.fenvaro.photogrid;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the accelerometer between start() and stop() and tells the registered listeners,
 * on the main thread, when the device is shaken. Without an accelerometer nothing happens.
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	// Acceleration, in units of gravity, above which a reading counts as a shake.
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
	// Shakes closer together than this (ms) count once.
	private static final long SHAKE_INTERVAL = 1000;

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	/**
	 * Bound to the main looper, so onShake always runs on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<OnShakeListener> mListeners = new ArrayList<OnShakeListener>();
	private long mLastShakeTime = 0;

	public ShakeDetector(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	public void start() {
		if (mAccelerometer != null) {
			mSensorManager.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void stop() {
		if (mAccelerometer != null) {
			// This removes this listener from every sensor it was registered for, and the
			// accelerometer is the only one.
			mSensorManager.unregisterListener(this);
		}
	}

	public void registerOnShakeListener(OnShakeListener listener) {
		// Ignoring nulls and duplicates means a listener that registers twice is still called only
		// once per shake.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterOnShakeListener(OnShakeListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		// Vector length in g. A device at rest reads about (0, 0, 9.81), which gives 1.0 and
		// returns below. A reading of (20, 15, 9.81) gives about (2.04, 1.53, 1.0) and a length of
		// 2.74, so it counts.
		double gForce = Math.sqrt(x * x + y * y + z * z);
		if (gForce < SHAKE_THRESHOLD_GRAVITY) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		// Readings that are skipped do not move mLastShakeTime, so the window starts at the last
		// counted shake. With a shake counted at 5000 ms, one at 5600 is dropped and one at 6100
		// counts.
		if (mLastShakeTime > 0 && now - mLastShakeTime < SHAKE_INTERVAL) {
			return;
		}
		mLastShakeTime = now;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Iterating over a copy lets a listener unregister itself inside onShake without
				// breaking the loop.
				for (OnShakeListener listener : new ArrayList<OnShakeListener>(mListeners)) {
					listener.onShake();
				}
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
