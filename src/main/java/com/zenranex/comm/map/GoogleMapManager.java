/*
 * Embeds a Google map in a host FrameLayout, shows players as avatar markers grouped by distance
 * at the current zoom, and follows the device's own position through a Baidu location client.
 * showMapView sets the context, handler and layout, builds the view once, and starts location
 * updates, so it must run before any player data or marker work, which posts to that handler.
 * Players arrive in batches through addOnePlayer into the static allPlayerList. When a batch is
 * complete, updatePlayers groups them into showList and posts the marker drawing. Camera changes
 * update curZoom and regroup. Marker taps use showList to open a user's info or a group popup.
 */
package com.zenranex.comm.map;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenranex.PlatformHandler;
import com.zenranex.ymz.simple.cht.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GoogleMapManager implements GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener, SeekBar.OnSeekBarChangeListener, Camera.OnZoomChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {
	/**
	 * Number of failed location fixes tolerated before the client is stopped; the check is
	 * locCount > LOC_MAX, so it trips on the callback after the eleventh failed fix.
	 */
	private static final int LOC_MAX = 10;
	/**
	 * Lazily created by getInstance; the player and group lists are static, so all callers share
	 * them.
	 */
	private static GoogleMapManager instance;
	private GoogleMap mMap;
	/**
	 * The starting zoom for areNearby until the first camera change arrives.
	 */
	private float curZoom  = 4;
	private LatLng latlon;
	public MyLocationListener myListener = new MyLocationListener();
	private PopupWindow pop;
	private GridView gridView;
	private View viewCache;
	private FrameLayout framelayout;
	private boolean shown;
	private Activity context;
	private Handler handler;
	/**
	 * Zoom of the previous camera event, compared with the new one to choose ZOOM_IN or ZOOM_OUT;
	 * 0 means no event has been seen yet.
	 */
	private float backzoom;
	public static GoogleMapManager getInstance(){
		if(instance == null){
			instance = new GoogleMapManager();
		}
		return instance;
	}
	/**
	 * Only the first call builds the view and map, because init runs just while view is null.
	 * Later calls refresh context, handler and layout, show the view again and restart location
	 * updates.
	 */
	public void showMapView(int x,int y,int width, int height, FrameLayout frameLayout,FragmentActivity context, Handler mhandler) {
		shown = true;
		this.context = context;
		this.handler = mhandler;
		framelayout = frameLayout;
		if(view == null){
			init(x, y, width, height, frameLayout,context);
		}
		if(!view.isShown())
		{
			view.setVisibility(View.VISIBLE);
		}
		if (mLocClient != null)
			mLocClient.start();
	}
	private View view;
	public void hideMapView() {
		shown = false;
		if(view!=null&&view.isShown())
		{
			view.setVisibility(View.GONE);
		}
		if(pop!= null){
			pop.dismiss();
		}
	}

	public void clearMapView() {

	}
	static final int ZOOM_DEF = 0;
	static final int ZOOM_IN = -1;
	static final int ZOOM_OUT = 1;
	private static List<LbsPlayer> allPlayerList = new ArrayList<LbsPlayer>();
	
	/**
	 * Players come in batches indexed 0..playercount-1: index 0 drops the previous batch, and the
	 * last index triggers regrouping. For example, with playercount 3, the calls with index 0, 1
	 * and 2 collect the players and the third call rebuilds the markers. The downloader call's
	 * result is not used here; the marker pass asks for the same id again.
	 */
	public void addOnePlayer(double la, double lo, String icon,
			final int userid, int level, int curindex, int playercount, long facebookid) {
		LbsPlayer one = new LbsPlayer();
		one.id = userid;
		one.lo = lo;
		one.la = la;
		one.index = curindex;
		one.level = level;
		one.icon = icon;
		one.facebookid = facebookid;
		BitMapDownloader.getInstance().getBitmapByID(facebookid);

		if (curindex == 0) {
			allPlayerList.clear();
		}
		allPlayerList.add(one);
		if ((curindex+1) == playercount) {
			updatePlayers(ZOOM_DEF);
		}

	}

	/**
	 * Groups greedily: each player not yet claimed seeds a group and takes every unclaimed later
	 * player near the seed, scanning from the end. Nearness is tested only against the seed, not
	 * between the members. Example at zoom 13 (4000 m): A at 0 km, B at 3 km and C at 6 km on a
	 * line. A seeds; C is too far, B joins; then C seeds alone, giving [A,B] and [C]. ZOOM_OUT
	 * regroups from scratch, and ZOOM_IN only splits existing groups.
	 */
	private void updatePlayers(int zoom) {
		if(zoom == ZOOM_DEF){
			showList.clear();
			int playersCount = allPlayerList.size();
			// 此列表集合保存的是是否被查找过
			boolean[] booleanlist = new boolean[playersCount];
			for (int i = 0; i < playersCount; i++) {
				LbsPlayer playeri = allPlayerList.get(i);
				if (!booleanlist[i]) {
					// 此列表保存的是每个小组的玩家
					List<LbsPlayer> templist = new ArrayList<LbsPlayer>();
					templist.add(playeri);
					for (int j = playersCount - 1; j > i; j--) {
						LbsPlayer playerj = allPlayerList.get(j);
						if (!booleanlist[j] && areNearby(playerj, playeri)) {
							templist.add(playerj);
							booleanlist[j] = true;
						}
					}
					showList.add(templist);
				}
			}
		}else{
			if(zoom == ZOOM_IN){
				zoomIn();
			}else if(zoom == ZOOM_OUT){
				showList.clear();
				int playersCount = allPlayerList.size();
				// 此列表集合保存的是是否被查找过
				boolean[] booleanlist = new boolean[playersCount];
				for (int i = 0; i < playersCount; i++) {
					LbsPlayer playeri = allPlayerList.get(i);
					if (!booleanlist[i]) {
						// 此列表保存的是每个小组的玩家
						List<LbsPlayer> templist = new ArrayList<LbsPlayer>();
						templist.add(playeri);
						for (int j = playersCount - 1; j > i; j--) {
							LbsPlayer playerj = allPlayerList.get(j);
							if (!booleanlist[j] && areNearby(playerj, playeri)) {
								templist.add(playerj);
								booleanlist[j] = true;
							}
						}
						showList.add(templist);
					}
				}
			}
		}
		
		if(whiteBitmap == null){
			whiteBitmap = getbitmapfromStr("s_icon_lbs_white.png");
			moreBitmap = getbitmapfromStr("s_icon_lbs_morecase.png");
		}
		// Both runnables go to the same handler and run in posting order, so the map is cleared
		// before the new markers are added.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				mMap.clear();
				
			}
		});
		handler.post(new Runnable() {
			
			@Override
			public void run() {
		    	Log.e("gzf", "lbs-- showList.size()= "+showList.size());
				for(int k = 0 ; k<showList.size(); k++){
					lbsPlayer = null;
					List<LbsPlayer> templist = showList.get(k);
					// A group's first member is its seed and supplies the marker position, avatar
					// and title; onMarkerClick relies on this id to find the group.
					if(templist!=null&&templist.size()>0)
					{
						lbsPlayer = templist.get(0);
					}
					if(lbsPlayer!=null)
					{						
						avatarBitmap = BitMapDownloader.getInstance().getBitmapByID(lbsPlayer.facebookid);
						// The avatar comes from the downloader cache first, then from an asset
						// named by the player's icon, and finally falls back to the app icon
						// resource.
						if(avatarBitmap==null)
						{
							avatarBitmap = getbitmapfromStr(lbsPlayer.icon);//化身头像
						}
						if(avatarBitmap!=null){
							//设置显示有几个玩家在一起
							if(templist.size()>1)
							{
								if(bubbleBitmap==null)
								{
									bubbleBitmap = getbitmapfromStr("paopao.png");
								}
								markerBitmap = addBackground(avatarBitmap, moreBitmap,bubbleBitmap,templist.size());
							}
							//设置显示不同玩家的等级
							else if(lbsPlayer.level>10&&lbsPlayer.level<20)
							{
								markerBitmap = addBackground(avatarBitmap, whiteBitmap,null,0);								
							}
							else
							{
								markerBitmap = avatarBitmap;
							}
							iconDrawable = new BitmapDrawable(markerBitmap);
						}
						else
						{
							iconDrawable = context.getResources().getDrawable(R.drawable.icon);
						}
						latlon = new LatLng(lbsPlayer.la, lbsPlayer.lo);
						
						// The title holds the player id as text; onMarkerClick parses it back, and
						// "-1" marks markers that are not players.
						mMap.addMarker(new MarkerOptions()
						.position(latlon).title(""+lbsPlayer.id)
						.snippet("Population: 4,137,400")
						.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) iconDrawable).getBitmap())));
					}
				}
			}

			
		});
	}
	private void zoomOut() {
		List<List<LbsPlayer>> temShowList = new ArrayList<List<LbsPlayer>>();
		List<LbsPlayer> sumList = null;
		int temcount = showList.size();
		boolean[] temboolean = new boolean[temcount];
		if(showList!=null&&showList.size()>0)
		{
			for(int i = 0; i<temcount; i++)
			{
				LbsPlayer player_i = showList.get(i).get(0);
				if(!temboolean[i])
				{
					sumList = new ArrayList<LbsPlayer>();
					sumList.addAll(showList.get(i));
					for(int j = 0 ; j< temboolean.length ; j++)
					{
						LbsPlayer player_j = showList.get(j).get(0);
						//如果两个玩家相近,就加到一个列表里
						if(areNearby(player_j, player_i))
						{
							sumList.addAll(showList.get(j));
							temboolean[j] = true;
						}
					}	
					temShowList.add(sumList);
				}
			}
			showList = temShowList;

		}
	}

	/**
	 * Splits each current group at the new, higher zoom using the same seed rule as updatePlayers.
	 * Players never move between groups, so zooming in only breaks groups apart.
	 */
	private void zoomIn() {
		List<List<LbsPlayer>> temShowList = new ArrayList<List<LbsPlayer>>();
		if(showList!=null&&showList.size()>0)
		{
			for(int f = 0 ; f < showList.size(); f++)
			{
				List<LbsPlayer> teamList = showList.get(f);
				int teamsize = teamList.size();
				boolean[] teamboolean = new boolean[teamsize];
				for(int i = 0; i<teamsize; i++)
				{
					LbsPlayer playeri = teamList.get(i);
					if(!teamboolean[i])
					{
						List<LbsPlayer> templist = new ArrayList<LbsPlayer>();
						templist.add(playeri);
						for(int j =teamsize-1 ; j>i ; j--)
						{
							LbsPlayer playerj = teamList.get(j);
							if(!teamboolean[j] && areNearby(playerj, playeri))
							{
								templist.add(playerj);
								teamboolean[j] = true;
							}
						}
						temShowList.add(templist);
					}
				}
			}
		}
		showList = temShowList;
	}
	/**
	 * The integer part of curZoom picks a distance threshold in metres, and the threshold shrinks
	 * as the zoom grows. Zoom 0, or any value outside 1..19, never counts as nearby. For example,
	 * zoom 13.7 uses case 13, so two players 3500 m apart are grouped and 4500 m apart are not.
	 */
	private boolean areNearby(LbsPlayer player_j, LbsPlayer player_i) {
		switch (((int)curZoom)) {
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 8000000) {
				return true;
			}
			break;
		case 4:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 4000000) {
				return true;
			}
			break;
		case 5:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 2000000) {
				return true;
			}
			break;
		case 6:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 800000) {
				return true;
			}
			break;
		case 7:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 400000) {
				return true;
			}
			break;
		case 8:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 120000) {
				return true;
			}
			break;
		case 9:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 60000) {
				return true;
			}
			break;
		case 10:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 8000) {
				return true;
			}
			break;
		case 11:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 6400) {
				return true;
			}
			break;
		case 12:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 4800) {
				return true;
			}
			break;
		case 13:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 4000) {
				return true;
			}
			break;
		case 14:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 3200) {
				return true;
			}
			break;
		case 15:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 2000) {
				return true;
			}
			break;
		case 16:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 400) {
				return true;
			}
			break;
		case 17:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 40) {
				return true;
			}
			break;
		case 18:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 40) {
				return true;
			}
			break;
		case 19:
			if (distanceBetweenOrderBy(player_j.la, player_i.la, player_j.lo,
					player_i.lo) < 40) {
				return true;
			}
			break;
		}
		return false;
	}


	// 两点间的球面距离(米)
	public static double distanceBetweenOrderBy(double _firstLat,
			double _secondLat, double firstLon, double secondLon) {
		// Haversine distance on a sphere of radius 6378.137 km, scaled to metres. One degree of
		// latitude at equal longitude gives dLat 0.017453 rad and an angle of 0.017453, times
		// 6378137, about 111319 m.
		double earthRadius = 6378.137;
		double dLat = (_secondLat - _firstLat) * Math.PI / 180.0;
		double dLon = (secondLon - firstLon) * Math.PI / 180.0;
		double haversine = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
				+ Math.cos(Math.PI * _firstLat / 180.0)
				* Math.cos(Math.PI * _secondLat / 180.0)
				* Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
		return 2.0 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1.0 - haversine))
				* earthRadius * 1000.0;
	}

	
	private static Bitmap bubbleBitmap;
	private static Bitmap moreBitmap;
	private LbsPlayer lbsPlayer = null;
	private static Drawable iconDrawable;
	private static Bitmap avatarBitmap, ringBitmap , markerBitmap;
	private static Bitmap whiteBitmap;
	private static AssetManager assetManager;

	/**
	 * Decodes an asset by file name as ARGB_8888 and returns null if opening fails. The stream is
	 * closed in every case. The AssetManager is fetched once from the first context and cached
	 * statically.
	 */
	Bitmap getbitmapfromStr( String icon) {
		if(assetManager==null)
		{
			assetManager = context.getAssets();
		}   
		InputStream is = null;
		 Bitmap bitmap = null;
		try {

			is = assetManager.open(icon);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeStream(is, null, opts);
		
		} catch (IOException e) {
			e.printStackTrace();
			
		}finally{
			if(is!=null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
        
	}
	/**
	 * Builds a 120x120 marker: the avatar is scaled to 97x97 and drawn at (10,10) under the frame,
	 * so the frame overlays its edge. When num is not 0, the bubble goes at x 89 and the count at
	 * baseline y 23. Two-digit counts start at x 94 instead of 98 so they stay inside the bubble.
	 * A bubble must be supplied whenever num is not 0.
	 */
	private Bitmap addBackground(Bitmap icon,Bitmap frame,Bitmap bubble,int num){
		icon  = scaleMap(icon, 97);
		frame  = scaleMap(frame, 120);
		Bitmap newbitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newbitmap); 
        canvas.drawBitmap(icon, 10, 10, null);
        canvas.drawBitmap(frame, 0, 0, null);
        if(num!=0)
        {
        	 canvas.drawBitmap(bubble, 89, 0, null);
        	 //数字
        	 Paint paint = new Paint();
        	 paint.setColor(Color.WHITE);
        	 paint.setTextSize(20);
        	 if(num>9)
        	 {	        		 
        		 canvas.drawText(num+"",94, 23, paint);
        	 }
        	 else
        	 {
        		 canvas.drawText(num+"",98, 23, paint);
        	 }
        }
       
       
        canvas.save(Canvas.ALL_SAVE_FLAG); 
        canvas.restore(); 
        return newbitmap;
    }
	
	/**
	 * Scales each axis separately to size pixels, so aspect ratio is not kept; a 200x100 bitmap
	 * scaled to 97 becomes 97x97.
	 */
	private Bitmap scaleMap(Bitmap icon,float size) {
		  Matrix matrix = new Matrix();
		  matrix.postScale(size/icon.getWidth(), size/icon.getHeight());
		  Bitmap scaled = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
		  return scaled;
	}
	/**
	 * The map fragment is looked up in the activity by id, not inside the inflated view. The view
	 * fills the width, is y pixels tall and is placed at height - y/2 from the top; for example y
	 * 400 and height 1000 give a top margin of 800. Map listeners are set only if the fragment
	 * returns a map.
	 */
	private void init(int x,int y,int width, int height, FrameLayout frameLayout,FragmentActivity context) {

		view = View.inflate(context, R.layout.google_map_view,null);
		mMap = ((SupportMapFragment) context.getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				 FrameLayout.LayoutParams.MATCH_PARENT, y);
		frameLayoutParams.topMargin = height-y/2;
		frameLayout.addView(view, frameLayoutParams);//交给toplayout管理
		
		if (mMap != null) {
			setUpMap(context);
		}
		createLocClient();
		
	}

	public void updateMyLocation() {

	}

	/**
	 * 注册定位事件
	 */
	private LocationClient mLocClient;

	/**
	 * Location updates use network only with GPS turned off, return Baidu bd09ll coordinates and
	 * repeat every 300 ms. They start only when showMapView calls start.
	 */
	private void createLocClient() {
		if (mLocClient == null) {
			mLocClient = new LocationClient(context);
		}
		// 注册监听函数
		mLocClient.registerLocationListener(myListener);

		LocationClientOption option = new LocationClientOption();
		// 关闭gps
		option.setOpenGps(false);
		// 设置定位模式
		option.setPriority(2); 
		// 返回的定位结果是百度经纬度
		option.setCoorType("bd09ll");
		// 设置发起定位请求的间隔时间为300ms
		option.setScanSpan(300);
		mLocClient.setLocOption(option);
	}
	private int locCount = 0;
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(final BDLocation location) {
			if (location != null) {
				if (locCount>LOC_MAX) {
					Toast.makeText(context, "无法获取位置信息", 1000).show();
					if (mLocClient != null)
						mLocClient.stop();
					  
					locCount = 0;	
				} else {
					loc = location;
					//经纬度为0,0时视为定位失败
					if(location.getLatitude()== location.getLatitude() && Math.abs(location.getLongitude())<0.0001&& Math.abs(location.getLatitude())<0.0001)
					{
						Toast.makeText(context, "0,0", 1000).show();
						locCount++;
					}
					else
					{
						locCount = 0;
						
						try {
								// The camera target, the own-location marker and the map-tap query
								// all apply the same offsets of -0.0076 latitude and -0.007
								// longitude.
								CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude()-0.0076, location.getLongitude()-0.007))
	        							.zoom(13.5f)    
	        							.build();
								changeCamera(CameraUpdateFactory
	        							.newCameraPosition(cameraPosition));//更改相机位置 
								
								

						} catch (Exception e) {
							e.printStackTrace();
						}
					
						
						// The position is reported when the latitude changes or nothing has been
						// stored yet. la_bak and lo_bak keep the unshifted coordinates.
						if(la_bak!=location.getLatitude()||la_bak==0)
						{
							PlatformHandler.setMyLoc( location.getLatitude(),
									   location
									   .getLongitude(),true);
							la_bak = location.getLatitude();
							lo_bak = location.getLongitude();
						}
					}
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	private BDLocation loc = null;
	private double la_bak = 0.0;
	private double lo_bak = 0.0;
	private void setUpMap(FragmentActivity fragmentActivity) {
	
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMarkerDragListener(this);
		mMap.setMyLocationEnabled(false);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			
			@Override
			public boolean onMyLocationButtonClick() {
				boolean handled = false;
				// Handles the click only once a fix exists whose latitude and longitude differ. It
				// then recentres, adds a "-1" bubble marker, and reports the stored position with
				// the same offset if neither coordinate is near zero.
				if(loc!=null&&loc.getLatitude()!=loc.getLongitude()) 
				{					
					if (mLocClient != null){							
	        				
	        				CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(loc.getLatitude()-0.0076, loc.getLongitude()-0.007))
	        							.zoom(13.5f)    
	        							.build();
	        				changeCamera(CameraUpdateFactory
	        							.newCameraPosition(cameraPosition));  
	        				
	        				if(bubbleBitmap==null)
	        				{
	        					bubbleBitmap = getbitmapfromStr("paopao.png");
	        				}
	        				
	        				mMap.addMarker(new MarkerOptions()
	    						.position(new LatLng(loc.getLatitude()-0.0076, loc.getLongitude()-0.007))
	    						.title("-1")
	    						.snippet("Population: 4,137,400")
	    						.icon(BitmapDescriptorFactory.fromBitmap(bubbleBitmap)));
	        			
	        				if(la_bak!=lo_bak)
	        				{
		        				if(!(Math.abs(la_bak)<0.0001)&&!(Math.abs(lo_bak)<0.0001))
		        				{
			        				PlatformHandler.setMyLoc( la_bak-0.0076,
			        							lo_bak-0.007,true);
		        				}
	        				}
	        			}
					handled = true;
				}		
				return handled;
			}
		});
		mMap.setOnMapClickListener(this);
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				if (pop != null) {
					pop.dismiss();
				}
				
				// The first event copies its own zoom into backzoom, so the difference is zero and
				// no regrouping happens.
				if(backzoom==0)
				{
					backzoom=cameraPosition.zoom;
				}
				Log.e("gzf", "gzf::onacmerachange backup_cp.zoom="+backzoom);									
				Log.e("gzf", "gzf::onacmerachange cameraPosition.zoom="+cameraPosition.zoom);
				// backzoom minus the new zoom is positive when the zoom level drops, which means
				// ZOOM_OUT. The 0.1 margin ignores tiny camera jitter. curZoom is updated first,
				// so areNearby groups by the new integer zoom.
				curZoom = (int) cameraPosition.zoom;
				if(backzoom-cameraPosition.zoom>0.1)
				{ 
					updatePlayers(ZOOM_OUT);
				}
				else if(backzoom-cameraPosition.zoom<-0.1){
					updatePlayers(ZOOM_IN);
				}
				curpos = cameraPosition.target;
				backzoom = cameraPosition.zoom;
			}
		});
	}

	private LatLng curpos;
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (pop != null) {
			pop.dismiss();
		}
	}
	
	
	@Override
	public void onMarkerDrag(Marker arg0) {

	}

	@Override
	public void onMarkerDragEnd(Marker arg0) {

	}

	@Override
	public void onMarkerDragStart(Marker arg0) {

	}

	@Override
	public void onInfoWindowClick(Marker arg0) {

	}

	private static List<List<LbsPlayer>> showList = new ArrayList<List<LbsPlayer>>();
	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Titles are ids written by the marker code; "-1" markers are ignored. Returning true in
		// every branch consumes the click, so the map's default marker behaviour does not run.
		int userid = Integer.parseInt(marker.getTitle());
		if(userid==-1)
		{
			return true;
		}
		getPopWindowInstance();
		if (pop != null) {
				pop.dismiss();//如果在显示直接关闭
		}
		for(int i = 0;i<showList.size();i++)
		{
			List<LbsPlayer> group = showList.get(i);
			// A single-player marker recentres at the current zoom and opens that user's info. A
			// group marker matches on its first member and opens the popup.
			if(group.size()==1)
			{
				LbsPlayer player = group.get(0);
				if(userid==player.id)
				{
					CameraPosition cameraPosition = new CameraPosition.Builder().target(marker.getPosition())
							.zoom(curZoom)                   // Sets the zoom
							.build();  
					changeCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));  
					PlatformHandler.showUserInfo(userid);
					return true;
				}
			}
			else
			{
				if(userid==group.get(0).id)
				{
					CameraPosition cameraPosition = new CameraPosition.Builder().target(marker.getPosition())
							.zoom(curZoom)                   // Sets the zoom
							.build();  
					changeCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));  
					// The camera listener closes the popup, so it opens after the move.
					handler.post(new Runnable() {
						@Override
						public void run() {
							showPopWindow(group);
						}
					});
					return true;
				}
			}
		}
		
		return true;
	}

	/**
	 * The grid shows the group's players, and tapping one closes the popup and opens that user's
	 * info. The popup appears only while the map is shown, centred on the host layout.
	 */
	private void showPopWindow(List<LbsPlayer> li) {
		getPopWindowInstance();//显示之前确保pop没有被显示		
		gridView.setAdapter(new ImageAdapter(context, li,new OnItemClick() {
			@Override
			public void onItemClick(int id) {
				pop.dismiss();
				PlatformHandler.showUserInfo(id);
			}
		}));
		if(shown)
		{   
		    pop.showAtLocation(framelayout,Gravity.CENTER, 0, 0);
		}
	}
	private static Bitmap groupBitmap;
	@SuppressWarnings("deprecation")
	private void getPopWindowInstance() {
			if (pop != null)
			{
				pop.dismiss();//避免多次显示
			}
			else 
			{
				initPopWindow();
			}
	}
	
	/**
	 * The popup is 185x125 density-independent pixels converted to pixels; at density 2 that is
	 * 370x250.
	 */
	private void initPopWindow() {
		viewCache = View.inflate(context, R.layout.pop_grid, null);
		gridView = (GridView) viewCache.findViewById(R.id.myGridView);
		DisplayMetrics dms=new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dms);
        float dm =dms.density;
		float width = 185 * dm;
		float height = 125 * dm;
		pop = new PopupWindow(viewCache,(int) width, (int)height);

	}
	
	/**
	 * Shows the map view again after the host resumes, but only if it was showing and a map
	 * exists.
	 */
	public void onresume() {
		if(shown&&mMap!=null)
		{
			view.setVisibility(View.VISIBLE);
		}
	}	
	
	@Override
	public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
		// A zoom reported through this listener replaces curZoom directly, so the next grouping
		// uses it.
		curZoom = zoomValue;
	}

	private void changeCamera(final CameraUpdate update) {
		changeCamera(update, null);
	}

	/**
	 * The move is posted to the handler and uses moveCamera, so it jumps without animation; the
	 * callback argument is not passed on.
	 */
	private void changeCamera(final CameraUpdate update,  final GoogleMap.CancelableCallback callback) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				mMap.moveCamera(update);
				
			}
		});
	}
	
	
	
	@Override
	public void onMapClick(final LatLng latLng) {
	   if (pop != null) {
			pop.dismiss();
		}
	   // A map tap removes every marker, players included, and leaves only a "-1" marker at the
	   // tapped point. It then asks the platform for users near the offset position.
	   mMap.clear();
	   mMap.addMarker(new MarkerOptions()
		.position(latLng)
		.title("-1")
		.snippet("Population: 4,137,400"));
	   PlatformHandler.getSelectNearbyUser(latLng.latitude-0.0076, latLng.longitude-0.007);
	}
	@Override
	public void onMapLongClick(final LatLng latLng) {
		   if (pop != null) {
				pop.dismiss();
			}
	}
	/**
	 * Used by the popup grid adapter to pass back the id of the tapped player.
	 */
	interface OnItemClick{
		public void onItemClick(int id);
	}
}
