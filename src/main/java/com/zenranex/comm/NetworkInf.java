/*
 * Gets the device's Wi-Fi MAC address with the colons removed and caches it under the key "mac" in
 * the "locojoymac" SharedPreferences. checkMacAddress prefers a live Wi-Fi reading and saves it,
 * falls back to the cached value, and if both are empty shows a dialog that cannot be cancelled,
 * with retry and exit buttons. The buttons keep the dialog open or close it by setting Dialog's
 * private mShowing field through reflection. getMacAddress reads in the opposite order, cache
 * first, and never writes.
 */
package com.zenranex.comm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

public class NetworkInf {
	private Context context = null;
	private Handler handler = null;
	
	/**
	 * Retry reads Wi-Fi again; on success it caches the address, shows a notice, and closes the
	 * prompt.
	 */
	private DialogInterface.OnClickListener reTryOcl=new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {						
				String mac = getMacAddressFromWifi();
				if (!mac.equals("")) {
					setMacAddressToFile(mac);
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("提示");
					builder.setMessage("如果您的wifi沒有連接到互聯網，請您檢查路由器；或關閉wifi選擇2G/3G網絡");
					builder.setPositiveButton("確定", okOcl);
					
					Dialog notice = builder.create();
					notice.setCancelable(false);
					notice.setCanceledOnTouchOutside(false);
					notice.show();
					
					// mShowing is set back to true so that dismiss() really closes the dialog; the
					// failure branch may have set it to false earlier.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
					dialog.dismiss();
				} else {
					// 保持对话框不关闭
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, false);
				}
			} catch (Exception e) {

			}
		}
	};
	
	private DialogInterface.OnClickListener exitOcl=new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Restores mShowing before dismissing, since a failed retry may have cleared it,
				// and then ends the whole process.
				Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(dialog, true); 
				dialog.dismiss();
				
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Exception e) {

			}
		}
	};
	
	/**
	 * Does nothing; the notice closes through the default button behaviour.
	 */
	private DialogInterface.OnClickListener okOcl=new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	
	public NetworkInf(Context ctx, Handler hndl) {
		context = ctx;
		handler = hndl;
	}
	
	/**
	 * Returns "" when neither the cache nor Wi-Fi yields an address; a Wi-Fi result is not saved
	 * here.
	 */
	public String getMacAddress() {
		String mac = getMacAddressFromFile();
		if (mac.equals("")) {
			mac = getMacAddressFromWifi();
		}

		return mac;
	}
	
	/**
	 * An exception from either read falls through to the prompt, the same as finding no address.
	 */
	public void checkMacAddress(){
		try{
			String mac = getMacAddressFromWifi();
			if (!mac.equals("")) {
				setMacAddressToFile(mac);
				return;
			} else {
				mac = getMacAddressFromFile();
				if (!mac.equals("")) {
					return;
				}
			}
		}catch(Exception e){

		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setPositiveButton("重試", reTryOcl);
		builder.setNegativeButton("退出", exitOcl);

		final TextView tvInfo = new TextView(context);
		
		String str = "請您手動開啟無線wifi后，返回遊戲重試。";
	    str+="（wifi開關打開后才能創建角色，不需wifi聯網）";

		tvInfo.setText(str);
		tvInfo.setTextSize(20);
		tvInfo.setPadding(10,10,10,10); 
		tvInfo.setSelected(false);
		//设置超文本连接，需要设置不然点不了，但是也需要设置movedmethod不然点不了，（ps：setmovedmethod后点击出超链接也会变成选择框配色,因此后面调用了setSelect(false)
		tvInfo.setAutoLinkMask(Linkify.WEB_URLS); 
		tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
		tvInfo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		builder.setView(tvInfo);

		Dialog notice = builder.create();
		notice.setCancelable(false);
		notice.setCanceledOnTouchOutside(false);
		notice.show();
	}
	
	private String getMacAddressFromFile() {
		String mac = "";
		try {
			// Mode 0 is MODE_PRIVATE. A missing key gives null, which is turned into "", so
			// callers only have to test for the empty string.
			SharedPreferences sp = context.getSharedPreferences("locojoymac", 0);
	        if (sp == null) {
	        	mac = "";
	        }
	        else {
	        	mac = sp.getString("mac", null);
	        	if (mac == null) {
	            	mac = "";
	        	}
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return mac;
	}
	
	private void setMacAddressToFile(String mac) {
		SharedPreferences sp = context.getSharedPreferences("locojoymac", 0);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		editor.putString("mac", mac);
    		// commit writes synchronously, so a following read sees the saved value.
    		editor.commit();
    	}
	}
	
	/**
	 * Clears every key in this preferences file, not only "mac".
	 */
	private void clearMacAddressFromFile() {
		SharedPreferences sp = context.getSharedPreferences("locojoymac", 0);
		if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		editor.clear();
    		editor.commit();
    	}
	}
	
	/**
	 * Returns "" when Wi-Fi is off, no connection info is available, or the reported address is
	 * empty.
	 */
	private String getMacAddressFromWifi() {
		try {
	        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        if (wifi != null && wifi.isWifiEnabled()) {
	        	WifiInfo info = wifi.getConnectionInfo();
		        if (info != null) {
		        	String mac = info.getMacAddress();
		        	if (mac != null && !mac.equals("")) {
		        		// For example, "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
		        		return mac.replaceAll(":", "");
		        	}
		        }
	        }
        } catch (Exception e) {
            // don't care
        }
		
		return "";
	}
}
