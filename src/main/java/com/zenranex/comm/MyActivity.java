/*
 * Hosts the Cocos2d-x game view and overlays native Android widgets on it. initContextView builds
 * a full-screen FrameLayout holding a Cocos2dxEditText with the GL surface above it, and it
 * prepares a WebView and a multi-line EditText inside a vertical LinearLayout that stays detached
 * until needed. The show and hide methods add and remove those two widgets, attaching lLayout to
 * the frame only while at least one of them is inside it. Map display goes to the GoogleMapManager
 * singleton, which is handed the same frame and handler, and lifecycle calls pause and resume the
 * GL view and TalkingDataGA.
 */
package com.zenranex.comm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenranex.comm.map.GoogleMapManager;
import com.tendcloud.tenddata.TalkingDataGA;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class MyActivity extends Cocos2dxActivity{
	/**
	 * Static, so every instance of this activity shares one frame; each call to initContextView
	 * replaces it.
	 */
	protected static FrameLayout framelayout=null;
	
	protected Cocos2dxGLSurfaceView mGLView=null;
	/**
	 * This class never assigns handler, so it stays null unless something else sets it; onKeyDown
	 * checks for null before sending to it.
	 */
	protected Handler handler=null;

    protected WebView wv = null;
    protected LinearLayout lLayout = null;
    protected EditText text = null;
    
    protected DialogInterface.OnClickListener updateOcl = new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		// The update runs on the activity's handler, which may still be null here.
    		UpdateSelf update = new UpdateSelf(handler, (Activity)thisContext);
    		update.start();
    	}
    };

    /**
     * text is created in initContextView, so this must not be called before onCreate has run.
     */
    public String getTextViewText(){
        return text.getText().toString();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Views are built before the enableRun hook is checked, so they exist even when initOther
        // is skipped.
        initContextView(savedInstanceState);

        if (enableRun()) {
            initOther();
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // wv is created in initContextView, so this assumes onCreate got that far.
        wv.destroy();
    }

    /**
     * Hook that decides whether initOther runs; here it always allows it.
     */
    protected boolean enableRun()
    {

        return true;
    }

	protected void initContextView(Bundle savedInstanceState)
    {
        String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);

        ViewGroup.LayoutParams framelayout_params =
                new ViewGroup.LayoutParams (
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);

        framelayout = new FrameLayout(this);
        framelayout.setLayoutParams (framelayout_params);

        ViewGroup.LayoutParams edittext_layout_params =
                new ViewGroup.LayoutParams (
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        Cocos2dxEditText edittext = new Cocos2dxEditText(this);
        edittext.setLayoutParams (edittext_layout_params);

        // The edit text goes in first so that the GL view added next is drawn above it.
        framelayout.addView(edittext);

        mGLView = new MyCocos2dxGLSurfaceView(this);

        //这样就可以让一个surfaceview拉到其他非surfaceview之上,
        // 无论显示顺序在何种位置,前提为两个surfaceview之间不能有其他非surfaceview
        mGLView.setZOrderMediaOverlay(true);

        framelayout.addView(mGLView);


        // The OpenGL ES 2 context is requested before the renderer is attached.
        mGLView.setEGLContextClientVersion(2);
        mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
        mGLView.setTextField(edittext);

        setContentView (framelayout);

        // wv, lLayout and text are only created here; none of them is on screen until a show
        // method adds it.
        wv = new WebView(this);
        wv.setWebViewClient(new WebViewClient());
        wv.setTag("web");
        wv.setBackgroundDrawable(null);

        ViewGroup.LayoutParams llparams =
                new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lLayout = new LinearLayout(this);
        lLayout.setLayoutParams(llparams);
        lLayout.setOrientation(LinearLayout.VERTICAL);

        text = new EditText(this);
        text.setTag("text");
        text.setSingleLine(false);
        text.setBackgroundDrawable(null);
        text.setGravity(Gravity.TOP | Gravity.LEFT);
    }

    /**
     * Hook run after the views are built, only when enableRun returns true; empty here.
     */
    protected void initOther()
    {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);
        }

	@Override
	protected void onPause() {
		super.onPause();
        // mGLView is null if onCreate did not reach initContextView.
        if(mGLView != null) {
		    mGLView.onPause();
        }
		TalkingDataGA.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mGLView != null) {
		    mGLView.onResume();
		}

        // The map manager is told about every resume, whether or not a map is showing.
        GoogleMapManager.getInstance().onresume();

		TalkingDataGA.onResume(this);
	}

    private class MyCocos2dxGLSurfaceView extends Cocos2dxGLSurfaceView  {
        public MyCocos2dxGLSurfaceView (final Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent pMotionEvent) {
            // Any touch with two or more pointers is dropped, so the game sees only single-finger
            // input.
            if(pMotionEvent.getPointerCount() > 1){
                return false;
            }

            return super.onTouchEvent(pMotionEvent);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // 返回键通知游戏
            if(keyCode == KeyEvent.KEYCODE_BACK && handler != null) {
                // The back key is reported to the handler as TIP2 and is still passed on to the
                // default handling below.
                handler.sendEmptyMessage(UiMsg.TIP2);
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * posX and posY give the center of the page: with posX 400 and width 200, leftMargin is 300.
     * Because lLayout is vertical, if the text box is already inside, the page stacks below it and
     * its top margin counts from the box's bottom.
     */
    protected void showWebPage(int posX, int posY, int width, int height, String url)
    {
        // The tag check keeps wv from being added twice, since a view that already has a parent
        // cannot be added again.
        if(framelayout != null && lLayout.findViewWithTag("web") == null) {
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(width, height);
            pa.topMargin = posY - height/2;
            pa.leftMargin = posX - width / 2;
            wv.setLayoutParams(pa);
            lLayout.addView(wv);
            // lLayout is shared with the text box, so it may already be in the frame.
            if (lLayout.getParent() == null) {
                framelayout.addView(lLayout);
            }
            wv.loadUrl(url);
        }
    }

    protected void hideWebPage()
    {
        // lLayout leaves the frame only when the text box is not still inside it.
        if(framelayout != null && lLayout.findViewWithTag("web") != null) {
            lLayout.removeView(wv);
            if (lLayout.getChildCount() == 0) {
                framelayout.removeView(lLayout);
            }
        }
    }

    /**
     * Position is the box's center, as in showWebPage. limitCount becomes the maximum number of
     * lines, and fontSize is in the EditText's default text-size unit.
     */
    protected void showTextView(int posX, int posY, int width, int height,
                                        int limitCount, String fontName, int fontSize,
                                        int r, int g, int b)
    {
        // Nothing is changed while the box is already shown, so new size or colour values take
        // effect only after hideTextView.
        if(framelayout != null && lLayout.findViewWithTag("text") == null) {
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(width, height);
            pa.topMargin = posY - height/2;
            pa.leftMargin = posX - width / 2;
            pa.gravity = Gravity.TOP | Gravity.LEFT;
            text.setLayoutParams(pa);
            text.setTextSize(fontSize);
            text.setMaxLines(limitCount);
            text.setTextColor(Color.rgb(r, g, b));
            lLayout.addView(text);
            if (lLayout.getParent() == null) {
                framelayout.addView(lLayout);
            }
        }
    }

    protected void hideTextView()
    {
        if(framelayout != null && lLayout.findViewWithTag("text") != null) {
            lLayout.removeView(text);
            // Same rule as hideWebPage: lLayout stays attached while the web page is still inside
            // it.
            if (lLayout.getChildCount() == 0) {
                framelayout.removeView(lLayout);
            }
        }
    }

    protected void showMapView(int x,int y,int width,int height){
        // The map is placed in the shared frame and given the activity's handler.
        GoogleMapManager.getInstance().showMapView(x,y,width,height,framelayout, this, handler);

    }
    protected void HideMapView(){
        GoogleMapManager.getInstance().hideMapView();
    }

    protected void clearMapView(){

    }

}
