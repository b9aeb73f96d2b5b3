package com.velbetix.ad;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;

public class AdView implements DisplayAdNotifier
{
	private static final String TAG = "AdView"; 
	
	View						adView;
    static long 				last_time = 0;
    final Handler 				mHandler = new Handler();
    boolean 					update_display_ad = false;
    boolean 					resetViews = false;
    static int 					second = 10;
    AdThread 					thread = null;
    int 						retryTime = 0;
    final Runnable 				mUpdateResults = new Runnable() {
        @Override
        public void run() {
            updateResultsInUi();
        }
    };
    
	Context context = null;
	RelativeLayout adLinearLayout = null;
	RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
	
	public AdView(Context _c, RelativeLayout _adLinearLayout)
	{
		context = _c;
		adLinearLayout = _adLinearLayout;
		// The connection and its shared web view are made here, on the UI thread.
		AppConnection.getInstance(context);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
	}
	
    public void onPause() 
    {
    	// Status 0 means running and 1 means paused, so only a running thread is asked to pause.
    	if(thread != null && thread.getStatus() == 0)
    		thread.onPause();
    }
    
    /**
     * Setting finished before waking a paused thread lets the loop see the flag on its next check
     * and exit instead of waiting again; the interrupt ends a sleep at once.
     */
    public void onDestory() 
    {
    	if(thread != null)
    	{	
    		thread.onFinished();
    		if(thread.getStatus() == 1)
    			thread.onResume();
    		thread.interrupt();
    	}
    }
	
	public void DisplayAd()
	{
		DisplayAd(second);
	}
	
	/**
	 * Each call restarts the retry count and clamps the interval to at least 3 seconds. A second
	 * call starts another thread only when the last one has ended; else it resumes a paused one.
	 */
	public void DisplayAd(int _second)
	{
		retryTime = 0;
		second = _second;
		last_time = System.currentTimeMillis();
		if(second < 3)
			second = 3;
		if(thread != null)
			if(thread.getStatus() == 1)
				thread.onResume();
		if(thread == null || !thread.isAlive())
		{
			thread = new AdThread();
			thread.start();
		}
    }
    
    private void updateResultsInUi() 
    {
        if (resetViews == true)
        	resetViews = false;

        if (update_display_ad == true)
        {
            // The new ad takes the place of the one before; a cached view may be that same one.
            adLinearLayout.removeAllViews();
            adLinearLayout.addView(adView, rl);
            update_display_ad = false;
        }
    }

	public void showADS()
	{
		AppConnection.getInstance(context).getDisplayAd(this);
	}

	@Override
	public void getDisplayAdResponse(View _view, AdData _data)
	{
		AppLog.d(TAG, "getDisplayAdResponse-Start");
		adView = _view;
        update_display_ad = true;
        // The handler is bound to the thread that built this view, so updateResultsInUi runs there
        // rather than on the network callback's thread.
        mHandler.post(mUpdateResults);
		if(_data != null)
		{
			// A displayed ad is reported as an impression with ad type 1; country and
			// coordinates are sent empty.
			UserInfoData userInfoData = new UserInfoData();
			userInfoData.setActionType(UserInfoData.ACTION_TYPE_IMPRESSION);
			userInfoData.setAppID(AppConnection.getAppID());
			userInfoData.setAdType(UserInfoData.AD_TYPE_BANNER);
			userInfoData.setAdID(_data.getAdID());
			userInfoData.setCY("");
			userInfoData.setLat("");
			userInfoData.setLon("");
			userInfoData.setAdLayout(_data.getLayoutNo());
			userInfoData.setTime(AppConnection.getTimeNow());
			userInfoData.setUserID(AppConnection.getDeviceID());
			userInfoData.setContent(_data.getClickURL());
	        ActionManager.actionASync(null, userInfoData);
		}
	}

	@Override
	public void getDisplayAdResponseFailed(String _error)
	{
		resetViews = true;
        mHandler.post(mUpdateResults);
	}

    // Background loop that requests ads periodically and can be paused/resumed via mPauseLock.
    private class AdThread extends Thread
    {           
            private volatile short finished = 0;
            private short stopThread = 0;
            private Object mPauseLock = null;

            public AdThread(){
            	finished = 0;
            	stopThread = 0;
            	mPauseLock = new Object();
            }

            public void onFinished(){
              finished = 1;
            }
            
            public int getStatus()
            {
            	synchronized (mPauseLock) 
            	{
            		return stopThread;
            	}
            }

            public void onResume(){
                // stopThread is read here without the lock, but it is cleared and the waiter is
                // notified under the lock, so the thread in wait() wakes with the flag already
                // reset.
                if(stopThread == 1)
            	{
	            	synchronized (mPauseLock) 
	            	{
	                  mPauseLock.notifyAll();
	                  stopThread = 0;
	                }
            	}
            }
            public void onPause() 
            {
            	synchronized (mPauseLock) 
            	{
            		stopThread = 1;
				}
            }

            @Override
            public void run(){
              try{
                  while(finished == 0)
                  {
                	  // Ads are requested only while the connection reports success; otherwise the
                	  // loop waits for init or backs off and calls runTime() to retry.
                	  if(com.velbetix.ad.AppConnection.getInstance(context).stateCode == AppConnection.ERROR_CODE_SUCCEED)
                	  {
	                	  System.gc();
	                	  showADS();
	                	  // second is in seconds, so the default of 10 gives 10,000 ms between
	                	  // requests.
	                	  sleep(second*1000);
                	  }
                	  else
                	  {
                		  int statusCode = com.velbetix.ad.AppConnection.getInstance(context).stateCode;
                		  if(statusCode == AppConnection.ERROR_CODE_INIT)
	              		  {
	              			sleep(100);
	              		  }
                		  else if(statusCode != AppConnection.ERROR_CODE_SUCCEED)
                		  {
                			retryTime++;
                			// Capping retryTime at 5 limits the backoff to 2,000,000 × 5 =
                			// 10,000,000 ms; with retryTime 2 the wait is 4,000,000 ms.
                			if(retryTime > 5)
                				retryTime = 5;
                			sleep(2000000*retryTime);
	                		AppConnection.getInstance(context).runTime();
                		  }
                	  }
                	// The pause check runs after each request or sleep, so a pause takes effect
                	// only at the end of the current cycle.
                	synchronized (mPauseLock) 
	              	{
	              		try
	              		{
	              			if(stopThread == 1  )
	              			{
	              				mPauseLock.wait();
	              			}
	              		}
	              		catch (InterruptedException e)
	              		{
	              			
	              		}
					}
                  }
              }catch(InterruptedException e){
              }catch(Exception e){
            	  AppLog.e(TAG, "ad loop: " + e.toString());
              }
            }
    }
}
