/*
 * Drives the game activity's map under Robolectric and checks what the map holds afterwards. Each
 * test resets the map manager singleton, starts a StubServer, builds a fresh activity and shows
 * the map at a chosen zoom. Players are fed through the manager once their avatars have
 * downloaded, and the test then checks markers, icons, camera and popups. Taps are delivered by
 * calling the manager's listener methods directly, while zoom changes are made on the map and
 * followed by idling the main looper. Calls the code makes into the game are read back as messages
 * logged under the tag "game", so assertions compare those strings.
 */
package com.zenranex.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenranex.comm.map.BitMapDownloader;
import com.zenranex.comm.map.GoogleMapManager;
import com.zenranex.ymz.simple.cht.GameActivity;
import com.zenranex.ymz.simple.cht.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/** Metres per degree of latitude. */
	private static final double DEGREE = 111319.49;
	/**
	 * Avatar ids handed to players. The field is static and only ever increases, so no two batches
	 * in one run share an id, and the downloader singleton cannot serve a picture cached under an
	 * earlier player's id.
	 */
	private static long nextFacebookId = 1000;

	private StubServer server;
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private GoogleMapManager manager;

	@Before
	public void setUp() throws Exception {
		// The manager is one per process; each test starts a new game.
		Field instance = GoogleMapManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static field makes the next getInstance call build a new manager, so state
		// kept by an earlier test's manager does not leak into this one.
		instance.set(null, null);
		server = StubServer.start();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		manager = GoogleMapManager.getInstance();
	}

	private void idle() {
		// Runs everything posted to the main looper; marker and camera checks are made only after
		// this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SupportMapFragment fragment() {
		return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
	}

	private GoogleMap showMap(float zoom) {
		// The same placement arguments are used throughout this class. The camera is then centred
		// at 25, 121.5, so every test's players are laid out relative to one point.
		activity.showMapView(0, 400, 480, 800);
		GoogleMap map = fragment().getMap();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(25, 121.5), zoom)));
		idle();
		return map;
	}

	/** Adds one batch of players, each {la, lo, id, level}, after their avatars have arrived. */
	private void addPlayers(double[][] players) throws Exception {
		byte[] picture = readAsset("paopao.png");
		long[] ids = new long[players.length];
		for (int i = 0; i < players.length; i++) {
			ids[i] = nextFacebookId++;
			// Registers the picture under each new id's path so the downloads below can finish.
			server.put("/" + ids[i] + "/picture", picture);
		}
		for (long id : ids) {
			// The first pass ignores the result and only triggers each fetch, so all fetches are
			// under way together. The second pass then waits, up to Await's limit, until each
			// bitmap is available.
			BitMapDownloader.getInstance().getBitmapByID(id);
		}
		for (long id : ids) {
			Await.until(() -> BitMapDownloader.getInstance().getBitmapByID(id) != null);
		}
		for (int i = 0; i < players.length; i++) {
			// Each call carries the player's index in the batch and the batch size. Markers are
			// checked only after the idle that follows the whole batch.
			manager.addOnePlayer(players[i][0], players[i][1], "head.png", (int) players[i][2], (int) players[i][3], i,
					players.length, ids[i]);
		}
		idle();
	}

	private byte[] readAsset(String name) throws Exception {
		InputStream in = activity.getAssets().open(name);
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			if (m.getTitle().equals(title)) {
				return m;
			}
		}
		// Fails with the missing title, so a grouping error names the player that has no marker.
		throw new AssertionError("no marker " + title);
	}

	private static List<String> game() {
		// Messages logged under the tag "game", in order; tests read the last one to see the
		// latest call into the game.
		return ShadowLog.getLogsForTag("game").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void mapShowsHidesAndComesBackOnResume() {
		showMap(13);
		// The fragment's view sits in a container, and it is that container which is placed in the
		// shared frame layout and shown or hidden.
		View mapView = (View) fragment().getView().getParent();
		assertSame(MyActivity.framelayout, mapView.getParent());
		assertEquals(View.VISIBLE, mapView.getVisibility());

		mapView.setVisibility(View.GONE);
		// A pause and resume brings the map back while it is meant to be shown, even after its
		// view was hidden from outside.
		controller.pause().resume();
		assertEquals(View.VISIBLE, mapView.getVisibility());

		activity.HideMapView();
		assertEquals(View.GONE, mapView.getVisibility());
		// Once hidden through the activity, the map stays hidden across a resume.
		controller.pause().resume();
		assertEquals(View.GONE, mapView.getVisibility());

		activity.showMapView(0, 400, 480, 800);
		assertEquals(View.VISIBLE, mapView.getVisibility());
	}

	@Test
	public void nearbyPlayersShareAGroupMarkerAndALonePlayerGetsItsAvatar() throws Exception {
		GoogleMap map = showMap(13);
		// Players 1 and 2 are 1000 m apart (1000 / 111319.49 ≈ 0.00898 degrees of latitude), close
		// enough at zoom 13 to share one marker. Players 3 and 4 are each over 100 km from anyone,
		// so four players give three markers.
		addPlayers(new double[][] { { 25.0, 121.5, 1, 5 }, { 25.0 + 1000 / DEGREE, 121.5, 2, 5 }, { 24.0, 121.0, 3, 5 },
				{ 23.0, 120.5, 4, 15 } });
		assertEquals(3, map.getMarkers().size());
		byte[] picture = readAsset("paopao.png");
		int avatar = BitmapFactory.decodeByteArray(picture, 0, picture.length).getPixel(15, 15);

		// A group marker is titled with its first player's id. It is 120 px wide, with the avatar
		// at the centre and an orange frame at the top edge.
		Bitmap group = marker(map, "1").getIcon().getBitmap();
		assertEquals(120, group.getWidth());
		assertEquals(avatar, group.getPixel(60, 60));
		assertEquals(Color.rgb(245, 124, 0), group.getPixel(60, 2));
		assertEquals("count bubble over the frame", avatar, group.getPixel(92, 15));
		// Player 4 is alone but at level 15, and still gets the 120 px framed icon, with a white
		// frame instead of orange. Player 3, alone at level 5, gets only its 31 px avatar, placed
		// at its own position.
		Bitmap framed = marker(map, "4").getIcon().getBitmap();
		assertEquals(120, framed.getWidth());
		assertEquals(avatar, framed.getPixel(60, 60));
		assertEquals(Color.WHITE, framed.getPixel(60, 2));
		Bitmap alone = marker(map, "3").getIcon().getBitmap();
		assertNotNull(alone);
		assertEquals(31, alone.getWidth());
		assertEquals(24.0, marker(map, "3").getPosition().latitude, 1e-9);
	}

	@Test
	public void tappingASingleMarkerShowsThePlayerAndAGroupOpensItsFaces() throws Exception {
		GoogleMap map = showMap(13);
		addPlayers(new double[][] { { 25.0, 121.5, 1, 5 }, { 25.0 + 1000 / DEGREE, 121.5, 2, 5 }, { 24.0, 121.0, 3, 5 } });

		// A tap on a single marker is consumed. It centres the camera on that player and asks the
		// game to show the player by id.
		assertTrue(manager.onMarkerClick(marker(map, "3")));
		idle();
		assertEquals(24.0, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals("showUserInfo 3", game().get(game().size() - 1));

		manager.onMarkerClick(marker(map, "1"));
		idle();
		// A tap on a group opens a popup grid with one face per member. Clicking the second face
		// shows player 2 and closes the popup.
		PopupWindow pop = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		GridView grid = (GridView) pop.getContentView();
		assertEquals(2, grid.getAdapter().getCount());
		grid.getAdapter().getView(1, null, grid).performClick();
		assertEquals("showUserInfo 2", game().get(game().size() - 1));
		assertFalse(pop.isShowing());
	}

	@Test
	public void tappingTheMapMarksThePointAndAsksForNearbyPlayers() throws Exception {
		GoogleMap map = showMap(13);
		addPlayers(new double[][] { { 25.0, 121.5, 1, 5 }, { 24.0, 121.0, 3, 5 } });
		// A map tap leaves a single marker titled "-1". It asks the game for players near a point
		// offset from the tap: 25.0 − 0.0076 = 24.9924 and 121.5 − 0.007 = 121.4930, printed to
		// four decimals.
		manager.onMapClick(new LatLng(25.0, 121.5));
		assertEquals(1, map.getMarkers().size());
		assertEquals("-1", map.getMarkers().get(0).getTitle());
		assertEquals("getSelectNearbyUser 24.9924 121.4930", game().get(game().size() - 1));
	}

	@Test
	public void aFixMovesTheCameraAndTellsTheGame() {
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The network fix is made available before the map is shown, so the first scan finds it.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(25.0330);
		fix.setLongitude(121.5654);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

		activity.showMapView(0, 400, 480, 800);
		idle();
		CameraPosition camera = fragment().getMap().getCameraPosition();
		// The camera lands offset from the fix by the same 0.0076 and 0.007 degrees as a map tap,
		// at 25.0254, 121.5584 and zoom 13.5. The game is told the fix to four decimals, followed
		// by 1.
		assertEquals(25.0330 - 0.0076, camera.target.latitude, 1e-9);
		assertEquals(121.5654 - 0.007, camera.target.longitude, 1e-9);
		assertEquals(13.5f, camera.zoom, 0);
		assertTrue(game().contains("setMyLoc 25.0330 121.5654 1"));
	}

	@Test
	public void moreThanTenFailedFixesInARowStopLocating() {
		activity.showMapView(0, 400, 480, 800);
		// With no fix, each scan shows "0,0" as a toast. One scan runs when the map is shown and
		// ten more follow over 3000 ms at 300 ms apart, giving 11 toasts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300 * 10));
		assertEquals(11, ShadowToast.shownToastCount());
		assertEquals("0,0", ShadowToast.getTextOfLatestToast());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// One interval later, the twelfth failure in a row shows the give-up message instead of
		// coordinates.
		assertEquals("无法获取位置信息", ShadowToast.getTextOfLatestToast());

		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(25.0330);
		fix.setLongitude(121.5654);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// A fix that appears afterwards is not picked up: five more intervals add no toast, and
		// the game is never told a location.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300 * 5));
		assertEquals(12, ShadowToast.shownToastCount());
		assertTrue(game().isEmpty());
	}

	@Test
	public void zoomingInSplitsGroupsAndZoomingOutMergesThem() throws Exception {
		GoogleMap map = showMap(13);
		addPlayers(new double[][] { { 25.0, 121.5, 1, 5 }, { 25.0 + 1000 / DEGREE, 121.5, 2, 5 }, { 24.0, 121.0, 3, 5 } });
		// At zoom 13 the pair 1000 m apart shares a marker. At 17 they split into their own
		// markers, and going back to 13 merges them again.
		assertEquals(2, map.getMarkers().size());

		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(25, 121.5), 17)));
		idle();
		assertEquals(3, map.getMarkers().size());

		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(25, 121.5), 13)));
		idle();
		assertEquals(2, map.getMarkers().size());
	}

	@Test
	public void zoomingInPutsAPlayerNearTwoAnchorsInOneGroupOnly() throws Exception {
		GoogleMap map = showMap(13);
		// Player 2 is 1600 m from player 1 and 1400 m from player 3, with players 1 and 3 3000 m
		// apart, so zoom 13 gives one marker. At 15, player 1's group must hold player 2 for it to
		// be 120 px wide, yet player 3 stays a lone avatar, so player 2 joins only one group.
		addPlayers(new double[][] { { 25.0, 121.5, 1, 5 }, { 25.0 + 1600 / DEGREE, 121.5, 2, 5 },
				{ 25.0 + 3000 / DEGREE, 121.5, 3, 5 } });
		assertEquals(1, map.getMarkers().size());

		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(25, 121.5), 15)));
		idle();
		assertEquals(2, map.getMarkers().size());
		assertEquals(120, marker(map, "1").getIcon().getBitmap().getWidth());
		assertEquals("a lone avatar", 31, marker(map, "3").getIcon().getBitmap().getWidth());
	}

	@Test
	public void playersAreGroupedByTheDistanceOfTheZoom() throws Exception {
		// Arguments are two latitudes, then two longitudes. One degree of latitude along a
		// meridian comes out as DEGREE metres, within 1 m.
		assertEquals(DEGREE, GoogleMapManager.distanceBetweenOrderBy(25, 26, 121, 121), 1);

		GoogleMap map = showMap(13);
		// At zoom 13, players 3900 m apart group and players 4100 m apart do not, so the grouping
		// distance lies between the two. A new batch replaces the earlier markers rather than
		// adding to them.
		addPlayers(new double[][] { { 25.0, 121.5, 1, 5 }, { 25.0 + 3900 / DEGREE, 121.5, 2, 5 } });
		assertEquals(1, map.getMarkers().size());
		addPlayers(new double[][] { { 25.0, 121.5, 1, 5 }, { 25.0 + 4100 / DEGREE, 121.5, 2, 5 } });
		assertEquals(2, map.getMarkers().size());

		// At zoom 10.5 the 4100 m pair merges while the 8100 m pair stays split, so the grouping
		// distance grows as the zoom goes down.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(25, 121.5), 10.5f)));
		idle();
		assertEquals(1, map.getMarkers().size());
		addPlayers(new double[][] { { 25.0, 121.5, 1, 5 }, { 25.0 + 8100 / DEGREE, 121.5, 2, 5 } });
		assertEquals(2, map.getMarkers().size());
	}
}
