/*
 * Gets one location fix in the background within 60 seconds and reports it to a listener.
 * onPreExecute closes the ConditionVariable and registers this object with every enabled provider.
 * doInBackground then blocks on that condition. onLocationChanged stores the fix, unregisters, and
 * opens the condition, which releases the wait. On the main thread, onPostExecute unregisters
 * again. It calls onLocationSuccess when the wait was released and onLocationError when it timed
 * out. mLocation is written by the location callback and read only after the condition has opened.
 */
package jp.co.calvadex.datalinepro.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;

import java.util.List;

public class LocationAsyncTask extends AsyncTask<Void, Void, Boolean> implements LocationListener {

    // GPS
    private static final long GPS_MIN_TIME = 5000;
    /**
     * The interval (5000 ms) and distance (1 m) are passed to requestLocationUpdates as the
     * minimum time and distance between updates.
     */
    private static final float GPS_MIN_DIST = 1;

    // 位置情報を待ち続けるタイムアウト(msec)
    private static final long LOCATION_TIMEOUT = 60000;


    private LocationManager mLocationManager;
    private ConditionVariable mCondition = new ConditionVariable();  // ロック用

    private Context mContext;

    private Location mLocation;

    private LocationAsyncTaskListener mListener;

    public LocationAsyncTask(Context context) {
        super();
        mContext = context;

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Set this before the task finishes. If the listener is still null, onPostExecute drops the
     * result silently.
     */
    public void setListener(LocationAsyncTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Closed first so that a condition left open earlier cannot release doInBackground before
        // a new fix arrives.
        mCondition.close();

        // 全プロバイダに位置情報をリクエスト
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            LogUtil.d("minami", "provider=" + provider);
            mLocationManager.requestLocationUpdates(provider, GPS_MIN_TIME, GPS_MIN_DIST, this);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Returns true if onLocationChanged opened the condition, or false after 60000 ms with no
        // fix.
        return mCondition.block(LOCATION_TIMEOUT);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // This unregisters in the timeout case, where onLocationChanged never ran.
        mLocationManager.removeUpdates(this);
        if (mListener != null) {
            if (result) {
                mListener.onLocationSuccess(mLocation);
            } else {
                mListener.onLocationError();
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        LogUtil.d("minami", "LocationAsyncTask#onCancel was called.");
        mLocationManager.removeUpdates(this);
    }


    @Override
    public void onLocationChanged(Location location) {
        // Unregistering on the first fix stops further updates. A fix that arrives late simply
        // overwrites mLocation.
        mLocationManager.removeUpdates(this);
        mLocation = location;

        mCondition.open();
    }

    public interface LocationAsyncTaskListener {
        void onLocationSuccess(Location location);
        void onLocationError();
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

}
