/*
 * Runs a payment page in a WebView for one order and reports the outcome through
 * PlatformHandler.UniPayAsynResultCB, passing 1 for paid and 0 otherwise. The order and product id
 * arrive as intent extras and build the page URL; the page can report a result through the PayPage
 * interface or close through the return interface. When payment is not yet confirmed, the return
 * button and back key post the order to a billing endpoint on a background thread, read PayResult
 * from its XML reply and treat "1" as paid. The order, product id and isValidFlag fields are
 * shared by the page callback, button, back key and post thread.
 */
package com.zenranex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zenranex.ymz.simple.cht.R;
import com.tendcloud.tenddata.TDGAVirtualCurrency;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class WebviewActivity extends Activity{
	
	WebView purchView;
	/**
	 * Order and product id passed to UniPayAsynResultCB; they are set from the extras, overwritten
	 * by clickOnAndroid, and reset to "" after each report except the one in post's exception
	 * handler.
	 */
	private String CurValidProduct_id;
	private String CurValidOrder;
	// 初始化，生成一个handler
	Handler handler = new Handler();
	ProgressDialog progressDialog;
	
	/**
	 * True once payment is confirmed by the page or by a PayResult of "1"; it decides whether the
	 * return button and back key report at once or query the billing endpoint first.
	 */
	private boolean isValidFlag = false; 
	private boolean isGetOrder = false;
	
	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("JavascriptInterface") 
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.webview);
	        
	        Intent m_intent = this.getIntent();
        	Bundle m_bundle = m_intent.getExtras();
        	// getExtras() must be non-null here; these two strings feed both the pay URL and every
        	// later report.
        	CurValidProduct_id  = m_bundle.getString("product_id");
        	CurValidOrder       = m_bundle.getString("order");
        	
	        purchView = (WebView) findViewById(R.id.webview);
	        WebSettings webSettings = purchView.getSettings();  
	        webSettings.setJavaScriptEnabled(true);  
	        //设置不走缓存，直接刷新
	        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 
	        purchView.requestFocus();  
	        //滚动条风格，滚动条覆盖在网页上
	        purchView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);  
	       progressDialog = new ProgressDialog(this);  
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
	        progressDialog.setTitle("loading");  
	        progressDialog.setIcon(R.drawable.icon);  
	        progressDialog.setCancelable(false); 
	        
	        purchView.setWebViewClient(new WebViewClient(){   
	            @Override   
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {   
	                //返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器   
	            	Log.d("WVA----",url);
	                // Loading the URL here and returning true keeps every link inside this
	                // WebView.
	                view.loadUrl(url);   
	                return true;   
	            } 
	            
	          //在网页打开的时候，网页发生错误时加载本地的网页  
	    		@Override
	    		public void onReceivedError(WebView view, int errorCode, String description, String failingurl) {
	    			//加载一个本地的html提示用户
	    			view.loadUrl("file:///android_asset/error.html");
	    		}
	    		
	       }); 
	        
	        // Exposed to page script as PayPage; RtnFlag true records the charge with
	        // TDGAVirtualCurrency.onChargeSuccess before the report. The report is 1 only when
	        // RtnFlag is true and neither id is empty, else 0, and the return value is a fixed
	        // string.
	        purchView.addJavascriptInterface(new Object(){
	        		public String clickOnAndroid(String order,String product_id, boolean RtnFlag) {
	   			
	        		//判断充值是否完成，只有返回true后，付费点才可以关闭了	
	        		CurValidProduct_id = product_id;
	        		CurValidOrder = order;
	        		Log.d("WVA----CurValidProduct_id",product_id+"---"+order);
	        		if(RtnFlag)	{ 
	        			//执行应用的代码
	        			TDGAVirtualCurrency.onChargeSuccess(order);
	        			isValidFlag = true;
	        			Log.d("WVA----true","true");
            		}
	        		else{
	        			isValidFlag = false;
	        			Log.d("WVA----false","false");
            		}
	        		// Example: clickOnAndroid("A1", "", true) reports ("A1", "", 0) because the
	        		// product id is empty, clears both ids and leaves isValidFlag true.
	        		if(isValidFlag && !"".equals(CurValidOrder) && !"".equals(CurValidProduct_id))	{
            			PlatformHandler.UniPayAsynResultCB(CurValidOrder, CurValidProduct_id, 1);
            			CurValidOrder = "";
            			CurValidProduct_id = "";
            			isValidFlag = false;
	        		}
	        		else
	        		{
	        			Log.d("WVA----","PlatformHandler.UniPayAsynResultCB");
	        			PlatformHandler.UniPayAsynResultCB(CurValidOrder, CurValidProduct_id, 0);
		        		CurValidOrder = "";
            			CurValidProduct_id = "";		        			
	        		}
	        		isGetOrder = true;		        	
	                return "helloworld";
	            }
	        	}, "PayPage" );
	        
	        
	        // Exposed to page script as return; ReturnGame closes the activity without reporting
	        // anything.
	        purchView.addJavascriptInterface(new Object(){
	    		public void ReturnGame() {
	    			WebviewActivity.this.finish();
	    		}
	    		}, "return" );
	        
	        String url_ = PlatformHandler.getZenranexPayUrl(CurValidProduct_id, CurValidOrder);
	        purchView.loadUrl(url_);  
	        Log.d("WVA----purchViewURL:",url_);
	        
	        purchView.setWebChromeClient(new WebChromeClient(){   
					@Override
					public void onProgressChanged(WebView view, int newProgress) {  
						
						 if(progressDialog != null){
							 // Activity progress runs from 0 to 10000, so page progress from 0 to
							 // 100 is scaled by 100; the dialog is shown when not already showing
							 // and dismissed at 100.
							 WebviewActivity.this.setProgress(newProgress * 100);
							 if (!(progressDialog.isShowing())&&(purchView!=null) ) {  
								 progressDialog.setProgress(newProgress);  
								 progressDialog.setIndeterminate(true);  
								 progressDialog.show(); 
							 }
							 if(newProgress == 100){  
								 progressDialog.dismiss();  
							 }  
						 }
					}   
	        }); 
	        Button returnB = (Button) findViewById(R.id.button); 
	        returnB.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				// When unconfirmed, post queries the billing endpoint and finishes on a 200 reply;
				// when confirmed, the result is reported at once, the dialog and WebView are
				// released and the activity finishes.
				if(!isValidFlag){ 
	        		// Sends the order string's bytes in the platform default charset as the whole
	        		// request body.
	        		byte[] b = CurValidOrder.getBytes();
	        		post(b,"https://billing.example/api/GetOrderResult.ashx");  
	        	}
				else{
					isGetOrder = true;
                    //执行应用的代码
            		if(isValidFlag && !"".equals(CurValidOrder) && !"".equals(CurValidProduct_id))	{
            			PlatformHandler.UniPayAsynResultCB(CurValidOrder, CurValidProduct_id, 1);
            			CurValidOrder = "";
            			CurValidProduct_id = "";
            			isValidFlag = false;
	        		}
	        		else
	        		{
	        			PlatformHandler.UniPayAsynResultCB(CurValidOrder, CurValidProduct_id, 0);
		        		CurValidOrder = "";
            			CurValidProduct_id = "";		        			
	        		}
	        		
					if(progressDialog != null){  
					 //隐藏  
					  progressDialog.dismiss();  
					  progressDialog = null;  
		        	 }
	        	    purchView.destroy();
	            	WebviewActivity.this.finish();
				}
				// Runs on both branches, so the activity finishes even while post's request is
				// still in flight.
				WebviewActivity.this.finish();
			} 
	        }); 
		}

	/**
     *组装充值信息
     */  
		public byte[] getData(String Order)
		  {
			// Encodes the order as a big-endian short 8, then writeUTF's two-byte length and
			// modified UTF-8 bytes; for "AB" that is 00 08 00 02 41 42.
			ByteArrayOutputStream byteout=new ByteArrayOutputStream();  
	        DataOutputStream out = new DataOutputStream(byteout);  
	        try {
	        	out.writeShort(8); 
	        	out.writeUTF(Order);
	        	out.flush();
	        	out.close(); 
			} catch (Exception e) {
				// writeUTF throws when the encoded order exceeds 65535 bytes, and that surfaces
				// here as a RuntimeException.
				throw new RuntimeException(e);
			}
			return byteout.toByteArray(); 	
		  }
		
		@Override  
		public void onBackPressed() {
			
			// super.onBackPressed() runs first, so the activity is already finishing when the
			// order check or report below starts.
			super.onBackPressed();
			Log.e("wva", "cz  ==onBackPressed=isValidFlag="+isValidFlag);
			if(!isValidFlag){ 
        		byte[] b = CurValidOrder.getBytes();
        		post(b,"https://billing.example/api/GetOrderResult.ashx"); 
        	}
			else{
				isGetOrder = true;
				if(isValidFlag && !"".equals(CurValidOrder) && !"".equals(CurValidProduct_id))	{
        			PlatformHandler.UniPayAsynResultCB(CurValidOrder, CurValidProduct_id, 1);
        			CurValidOrder = "";
        			CurValidProduct_id = "";
        			isValidFlag = false;
        		}
        		else
        		{
        			PlatformHandler.UniPayAsynResultCB(CurValidOrder, CurValidProduct_id, 0);
	        		CurValidOrder = "";
        			CurValidProduct_id = "";		        			
        		}
        		
				if(progressDialog != null){      
				 //隐藏  
				  progressDialog.dismiss();   
				  progressDialog = null;  
	        	 }
        	    purchView.destroy();
            	WebviewActivity.this.finish();
			}
		   }
		
		
		/**
		 * Returns false at once; the request, reply parsing, report and finish all happen on a new
		 * thread. Only a 200 reply dismisses the dialog and finishes the activity; other statuses
		 * leave it open with no report.
		 */
		public boolean post(final byte[] data, final String url)
		  {
		    new Thread() { public void run() { ByteArrayEntity arrayEntity = new ByteArrayEntity(data);
		      arrayEntity.setContentType("application/octet-stream");
		      HttpPost httpPost = new HttpPost(url);
		      httpPost.setEntity(arrayEntity);
		      try {
		        HttpResponse response = new DefaultHttpClient().execute(httpPost);
		        int result = response.getStatusLine().getStatusCode();

		        String Result = "-1";
		        if (result == 200) {
		          String recv = EntityUtils.toString(response.getEntity());
		          ByteArrayInputStream tInPutStringStream = null;
		          
		          // An empty or blank body keeps Result at "-1", so nothing is reported but the
		          // activity still finishes.
		          if ((recv != null) && (!recv.trim().equals(""))) {
		            tInPutStringStream = new ByteArrayInputStream(recv.getBytes());

		            Result = GetXml(tInPutStringStream);
		          }
		          if (tInPutStringStream != null) {
		            tInPutStringStream.close();
		          }

		          if (Result != null) {
		          	Log.d("mresult11",Result);
		            // Only "1" counts as paid; any other PayResult text, including "" when the tag
		            // is absent, falls through with no report.
		            if (Result.equals("1")) {
		                //执行应用的代码
		            	isValidFlag = true;
		            	isGetOrder = true;
		            	// isValidFlag was just set, so the outcome depends only on whether either
		            	// id is empty.
		            	if(isValidFlag && !"".equals(CurValidOrder) && !"".equals(CurValidProduct_id))	{
		        			PlatformHandler.UniPayAsynResultCB(CurValidOrder, CurValidProduct_id, 1);
		        			CurValidOrder = "";
		        			CurValidProduct_id = "";
		        			isValidFlag = false;
		        		}
		        		else
		        		{
		        			PlatformHandler.UniPayAsynResultCB(CurValidOrder, CurValidProduct_id, 0);
			        		CurValidOrder = "";
		        			CurValidProduct_id = "";		        			
		        		}
		            }
		           
		            
		          }
		          
		          if(progressDialog != null){      
					 //隐藏  
					  progressDialog.dismiss();   
					  progressDialog = null;  
		        	 }
		          WebviewActivity.this.finish();
		        }
		      }
		      catch (Exception localException)
		      {
		        localException.fillInStackTrace();
		        // The order could not be checked, so the game hears it as not paid.
		        PlatformHandler.UniPayAsynResultCB(CurValidOrder, CurValidProduct_id, 0);
		      }
		    }
		    }
		    .start();

		    return false;
		  }
		
		/**
		 * Pulls events until the first PayResult start tag and returns its text, or "" when the
		 * document has none; parse errors are rethrown as RuntimeException, which post's handler
		 * catches and reports as 0.
		 */
		public String GetXml(ByteArrayInputStream inputStream)   
	    {   
	    	
	    	String Result = "";
	    	
	        try {   
	            XmlPullParser xmlPullParser = Xml.newPullParser();   
	            xmlPullParser.setInput(inputStream, "UTF-8");   
	            int eventType = xmlPullParser.getEventType();   
	            while (eventType != XmlPullParser.END_DOCUMENT) {   
	                switch (eventType) {   
	                    case XmlPullParser.START_DOCUMENT:   
	                        break;   
	                    case XmlPullParser.START_TAG:   
	                        String tagName = xmlPullParser.getName();   
	                        if (tagName != null && "PayResult".equals(tagName)) {   
	                    		// nextText returns the element's text and throws if the element
	                    		// has child tags.
	                    		Result = xmlPullParser.nextText();
	                    		return Result;
	                        }   
	                        
	                        break;   
	                }   
	                eventType = xmlPullParser.next();   
	            }   
	            	return Result;
	        } catch (Exception e) {   
	        	throw new RuntimeException(e); 	
	        }   
	    }
		
	  public static native String getZenranexPayUrl(String CurValidProduct_id, String CurValidOrder);
	
}
