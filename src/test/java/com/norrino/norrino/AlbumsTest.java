/*
 * Drives the app's album and photo screens under Robolectric. Each case first puts users, albums
 * and photos straight into the backend's data through Albums and registered, then signs in and
 * moves through the screens by menu, taps and dialogs, and finally checks both the visible texts
 * and the backend objects the app changed. openAlbums signs in and opens menu item 8, screen and
 * loadedGrid wait for a fragment type to show and finish loading, and tap, view, type and text act
 * on whatever fragment is shown. Waits run the main looper through waitUntil, and most of them
 * also require main.mLoader to be idle, so assertions see finished loads.
 */
package com.norrino.norrino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrino.backend.Albums;
import com.norrino.backend.Albums.Album;
import com.norrino.backend.User;
import com.norrino.norrino.album.AddFriendToPhotoFragment;
import com.norrino.norrino.album.AlbumListFragment;
import com.norrino.norrino.album.AlbumsGridFragment;
import com.norrino.norrino.album.CreateAlbumFragment;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.album.EditAlbumFragment;
import com.norrino.norrino.album.EditPhotoDetailFragment;
import com.norrino.norrino.album.PhotoDetailFragment;
import com.norrino.norrino.album.PhotoViewerFragment;
import com.norrino.norrino.album.PhotosGridFragment;
import com.norrino.norrino.album.RecordSoundFragment;
import com.norrino.norrino.cod.CodFragment;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.project.ImagePreview;
import com.norrino.norrino.project.NorrinoMainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The album and photo jobs, from the app's start against the backend stand-in. */
public class AlbumsTest extends AppTestBase {

	/**
	 * The signed-in main screen, set by openMenuItem(User, int) or directly in cropAPickedImage.
	 * view, text, type, screen and loadedGrid all read it, so they work only once a case has
	 * opened the main screen. JUnit builds a new instance per case, so it starts null each time.
	 */
	private NorrinoMainActivity main;

	@Test
	public void browseOwnAlbumsAndAllOwnPhotos() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		photo(ann, "Colours", "Pike");
		photo(ann, "Profile", "Me");

		GridView grid = openAlbums(ann);
		// Cell 0 has no text because it is the create-album cell, and album cells follow from
		// position 1. Brag Pic was given no photo yet still lists, so the albums are not only
		// those photo() filled.
		assertEquals("[[], [Profile, 1 Photos], [Colours, 1 Photos], [Brag Pic, 0 Photos]]", cells(grid).toString());
		assertEquals("[3 Albums, 1 Photos]", texts(view(R.id.top)).toString());
		view(R.id.photosBtn).performClick();
		// photosBtn refills the same GridView with all of ann's photos rather than opening a new
		// fragment, so the wait is on its adapter reaching two items.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertEquals("[3 Albums, 2 Photos]", texts(view(R.id.top)).toString());
	}

	@Test
	public void createAnAlbumThatThenLists() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		GridView grid = openAlbums(ann);
		view(R.id.photosBtn).performClick();
		// With no photos there is no count to wait for, so the wait is on the adapter being set
		// and the loader having stopped.
		waitUntil(() -> grid.getAdapter() != null && !main.mLoader.isLoaderRunning());
		assertEquals(View.VISIBLE, view(R.id.empty).getVisibility());
		view(R.id.albumsBtn).performClick();
		// Position 0 is the create-album cell.
		tap(grid, 0);
		screen(CreateAlbumFragment.class);

		// Validation checks an empty title first and a taken name second. Cancelling each alert
		// closes it, so alertText reads the next one fresh.
		view(R.id.saveAlbumBtn).performClick();
		assertEquals("Title cannot be empty.", alertText());
		answerAlert(R.id.alert_cancel);
		type(R.id.albumTitleEdt, "Colours");
		view(R.id.saveAlbumBtn).performClick();
		assertEquals("Album name already exists.", alertText());
		answerAlert(R.id.alert_cancel);

		type(R.id.albumTitleEdt, "Lakes");
		type(R.id.albumDescEdt, "Summer trips");
		// The privacy picker opens first and privat is chosen from it, which the backend stores as
		// privacy 1.
		view(R.id.privacy).performClick();
		view(R.id.privat).performClick();
		view(R.id.saveAlbumBtn).performClick();
		GridView albums = loadedGrid(AlbumsGridFragment.class, R.id.myAlbumGrid);
		// Grid position is album index plus one: Lakes is the fourth album (index 3 in
		// Albums.albums), so it sits at cell 4 behind the create cell.
		assertEquals("[Lakes, 0 Photos]", cells(albums).get(4).toString());
		Album lakes = Albums.albums(ann).get(3);
		assertEquals("Lakes Summer trips 1", lakes.name + " " + lakes.desc + " " + lakes.privacy);
		tap(albums, 4);
		assertEquals(0, loadedGrid(PhotosGridFragment.class, R.id.albumPhotoGrid).getAdapter().getCount());
		assertEquals(View.VISIBLE, view(R.id.empty).getVisibility());

		// a title and description in letters beyond ASCII
		back(main);
		// back returns from the empty photo grid to the album grid, where cell 0 again opens the
		// create screen.
		tap(loadedGrid(AlbumsGridFragment.class, R.id.myAlbumGrid), 0);
		screen(CreateAlbumFragment.class);
		type(R.id.albumTitleEdt, "Sjöar");
		type(R.id.albumDescEdt, "Gädda och abborre");
		view(R.id.saveAlbumBtn).performClick();
		// A fifth album, so its cell is 5 and its list index is 4.
		assertEquals("[Sjöar, 0 Photos]", cells(loadedGrid(AlbumsGridFragment.class, R.id.myAlbumGrid)).get(5).toString());
		Album sjoar = Albums.albums(ann).get(4);
		assertEquals("Sjöar Gädda och abborre", sjoar.name + " " + sjoar.desc);
	}

	@Test
	public void openAnAlbumsPhotosAndDeleteTheAlbum() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		Albums.addAlbum(ann, "Lakes", "Summer trips", "2");
		photo(ann, "Lakes", "Pike");

		// Profile, Colours and Brag Pic fill cells 1 to 3, so the added Lakes is cell 4.
		tap(openAlbums(ann), 4);
		assertEquals(1, loadedGrid(PhotosGridFragment.class, R.id.albumPhotoGrid).getAdapter().getCount());
		assertEquals("[Summer trips]", texts(view(R.id.albumDetail)).toString());
		view(R.id.deleteBtn).performClick();
		assertEquals("Are you sure you want to delete this album?", alertText());
		answerAlert(R.id.alert_ok);
		// Four cells remain: the create cell plus the three albums left.
		assertEquals(4, loadedGrid(AlbumsGridFragment.class, R.id.myAlbumGrid).getAdapter().getCount());
		assertEquals("", Albums.albumId(ann, "Lakes"));
		assertTrue(ann.photos.isEmpty());
	}

	@Test
	public void editAnAlbum() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		Album lakes = Albums.addAlbum(ann, "Lakes", "Summer trips", "2");

		tap(openAlbums(ann), 4);
		loadedGrid(PhotosGridFragment.class, R.id.albumPhotoGrid);
		view(R.id.editBtn).performClick();
		screen(EditAlbumFragment.class);
		assertEquals("Lakes", text(R.id.albumTitleEdt));
		type(R.id.albumTitleEdt, "Rivers");
		type(R.id.albumDescEdt, "Autumn trips");
		view(R.id.privacy).performClick();
		view(R.id.privat).performClick();
		view(R.id.saveAlbumBtn).performClick();

		// Saving an edit returns to the album's photo grid, not to the album list.
		screen(PhotosGridFragment.class);
		assertEquals("[Autumn trips]", texts(view(R.id.albumDetail)).toString());
		assertEquals("Rivers Autumn trips 1", lakes.name + " " + lakes.desc + " " + lakes.privacy);
		back(main);
		assertEquals("[Rivers, 0 Photos]", cells(loadedGrid(AlbumsGridFragment.class, R.id.myAlbumGrid)).get(4).toString());

		// the built-in album, whose name has a space: its name shows and stays
		tap(loadedGrid(AlbumsGridFragment.class, R.id.myAlbumGrid), 3);
		// Cell 3 is Brag Pic, the third built-in album.
		loadedGrid(PhotosGridFragment.class, R.id.albumPhotoGrid);
		view(R.id.editBtn).performClick();
		screen(EditAlbumFragment.class);
		assertEquals("Brag Pic", text(R.id.albumTitleEdt));
		type(R.id.albumDescEdt, "Best catches");
		view(R.id.saveAlbumBtn).performClick();
		screen(PhotosGridFragment.class);
		// Index 2 of the album list is Brag Pic, and its name keeps the space after the
		// description edit.
		assertEquals("Brag Pic Best catches", Albums.albums(ann).get(2).name + " " + Albums.albums(ann).get(2).desc);
	}

	@Test
	public void seeAPhotosDetailAndDeleteThePhoto() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// The status is set so the detail header shows it under the owner and album line.
		ann.status = "Out fishing";
		photo(ann, "Colours", "Pike");
		photo(ann, "Colours", "Perch");

		GridView grid = openAlbums(ann);
		view(R.id.photosBtn).performClick();
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		openPhoto(grid);
		// The viewer shows the position out of the album's count, the caption, the like button's
		// text and the like count.
		assertEquals("[1 of 2, Pike, Nice Catch, 0]", texts(shown(main).getView()).toString());
		openDetail();
		assertEquals("[ann in Colours album\nOut fishing, Tagged Friends: There are no tagged friends, Nice Catch, 0, 0]",
				texts(shown(main).getView()).toString());

		view(R.id.deleteBtn).performClick();
		assertEquals("Are you sure you want to delete", alertText());
		answerAlert(R.id.alert_ok);
		// Deleting a photo leads back to the AlbumsGridFragment, whose grid now holds the one
		// remaining photo.
		GridView photos = loadedGrid(AlbumsGridFragment.class, R.id.myAlbumGrid);
		assertEquals(1, ann.photos.size());
		assertEquals(1, photos.getAdapter().getCount());
		assertEquals("[3 Albums, 1 Photos]", texts(view(R.id.top)).toString());
	}

	@Test
	public void editAPhotosCaptionPrivacyAlbumSoundAndTrophy() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// The backend's map for the photo is kept so the fields the app posts can be read from it
		// at the end.
		Map<String, String> pike = photo(ann, "Colours", "Pike");
		Album lakes = Albums.addAlbum(ann, "Lakes", "", "2");
		// The recording is written under external storage, which must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openPhotoDetail(ann);
		view(R.id.editBtn).performClick();
		screen(EditPhotoDetailFragment.class);
		assertEquals("Pike", text(R.id.captionEdt));
		assertEquals("Colours", text(R.id.album_name));

		// a trophy needs the current location
		view(R.id.trophyTogBtn).performClick();
		// With no known location the trophy toggle stays off.
		assertFalse(view(R.id.trophyTogBtn).isSelected());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.5);
		fix.setLongitude(18.25);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The app must first store the simulated fix in MovtonPreferences before the trophy toggle
		// will select.
		waitUntil(() -> MovtonPreferences.getPreferenceInstance(main).getuserCurrentLocation() != null);
		view(R.id.trophyTogBtn).performClick();
		assertTrue(view(R.id.trophyTogBtn).isSelected());

		type(R.id.captionEdt, " Big pike ");
		view(R.id.privacy).performClick();
		view(R.id.only_me).performClick();

		view(R.id.album_name).performClick();
		// Each row's texts get a star when its selected mark is visible, so the current album
		// shows as Colours*.
		ListView albums = (ListView) screen(AlbumListFragment.class).getView().findViewById(R.id.album_list);
		List<String> marked = new ArrayList<String>();
		for (int i = 0; i < albums.getAdapter().getCount(); i++) {
			View row = albums.getAdapter().getView(i, null, albums);
			marked.add(texts(row) + (row.findViewById(R.id.selected).getVisibility() == View.VISIBLE ? "*" : ""));
		}
		assertEquals("[[Profile], [Colours]*, [Brag Pic], [Lakes]]", marked.toString());
		// The album list has no create row, so Lakes is position 3 here.
		albums.performItemClick(albums.getAdapter().getView(3, null, albums), 3, 3);
		screen(EditPhotoDetailFragment.class);
		assertEquals("Lakes", text(R.id.album_name));

		view(R.id.audioTogBtn).performClick();
		view(R.id.audioContainer2).performClick();
		screen(RecordSoundFragment.class);
		// under a second is not kept
		view(R.id.recordBtn).performClick();
		// A start and a stop with no time in between give a recording under a second, which brings
		// the invalid-audio alert. Its OK button leads to recording again.
		view(R.id.recordBtn).performClick();
		assertEquals("The audio is not valid,do you want to record it again?", alertText());
		answerAlert(R.id.alert_ok);
		view(R.id.recordBtn).performClick();
		// record() writes the file and moves time on between this start and the stop on the next
		// line.
		byte[] sound = record();
		view(R.id.recordBtn).performClick();
		view(R.id.doneBtn).performClick();
		screen(EditPhotoDetailFragment.class);

		view(R.id.postBtn).performClick();
		screen(PhotoDetailFragment.class);
		assertTrue(texts(shown(main).getView()).get(0).startsWith("ann in Lakes album"));
		// The caption is stored trimmed, the album id is Lakes's own id, the trophy flag is 1, and
		// the latitude and longitude come from the simulated fix.
		assertEquals("Big pike 1 " + lakes.id + " 1 59.5 18.25", pike.get("name") + " " + pike.get("privacy") + " "
				+ pike.get("albumid") + " " + pike.get("trophy") + " " + pike.get("lat") + " " + pike.get("lon"));
		String audio = pike.get("audio");
		// The stored audio value ends in the uploaded file's name, the key under which the server
		// keeps its bytes.
		assertArrayEquals(sound, server.files.get(audio.substring(audio.lastIndexOf('/') + 1)));
	}

	@Test
	public void tagAFriendOnAPhoto() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		User bob = registered("bob@example.com", "bob", "secret");
		befriend(ann, bob);
		Map<String, String> pike = photo(ann, "Colours", "Pike");
		openPhotoDetail(ann);
		// the main screen's friend sync has filled the friend list
		waitUntil(() -> new FriendsDatabase(main).getAllFrnds().size() == 1);

		// The friend list is filled by the main screen's sync, which the wait above has let
		// finish.
		view(R.id.editBtn).performClick();
		screen(EditPhotoDetailFragment.class);
		view(R.id.tagBtn).performClick();
		ListView friends = (ListView) screen(AddFriendToPhotoFragment.class).getView().findViewById(R.id.list);
		View row = friends.getAdapter().getView(0, null, friends);
		assertEquals("[bob]", texts(row).toString());
		// Selecting the row only marks bob, and re_invite confirms the choice and returns to the
		// edit screen.
		friends.performItemClick(row, 0, 0);
		view(R.id.re_invite).performClick();

		screen(EditPhotoDetailFragment.class);
		assertEquals("[bob]", texts(view(R.id.taggedFrdContainer)).toString());
		assertTrue(view(R.id.tagBtn).isSelected());
		// Tags are stored as the friend's uid in string form, and bob also receives a notification
		// of type tag.
		assertEquals(bob.uid + "", pike.get("tags"));
		assertEquals("tag", bob.notifications.get(0).get("type"));
		back(main);
		screen(PhotoDetailFragment.class);
		assertTrue(texts(shown(main).getView()).contains("Tagged Friends: bob"));
	}

	@Test
	public void likeAPhotoInTheViewerAndUnlikeIt() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		Map<String, String> pike = photo(ann, "Colours", "Pike");
		// Cell 2 is Colours, the album holding the photo.
		tap(openAlbums(ann), 2);
		openPhoto(loadedGrid(PhotosGridFragment.class, R.id.albumPhotoGrid));
		assertEquals("[1 of 1, Pike, Nice Catch, 0]", texts(shown(main).getView()).toString());

		view(R.id.nice_catch).performClick();
		// The like shows in the count text first, so the wait also needs the loader idle before
		// the backend's likecount is read. The second tap undoes the like.
		waitUntil(() -> text(R.id.likecount).equals("1") && !main.mLoader.isLoaderRunning());
		assertEquals("1", pike.get("likecount"));
		view(R.id.nice_catch).performClick();
		waitUntil(() -> text(R.id.likecount).equals("0") && !main.mLoader.isLoaderRunning());
		assertEquals("0", pike.get("likecount"));
	}

	@Test
	public void theProfileAlbumAndItsPicturesCannotBeDeletedNorMoved() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		photo(ann, "Profile", "Me");
		// Cell 1 is the Profile album.
		tap(openAlbums(ann), 1);
		loadedGrid(PhotosGridFragment.class, R.id.albumPhotoGrid);
		view(R.id.deleteBtn).performClick();
		// For Profile the delete button brings no confirmation at all.
		assertNull(alertText());
		view(R.id.editBtn).performClick();
		screen(EditAlbumFragment.class);
		assertEquals("Profile", text(R.id.albumTitleEdt));
		// The title field cannot take focus, so the Profile name cannot be typed over.
		assertFalse(view(R.id.albumTitleEdt).isFocusable());
		back(main);

		openPhoto(loadedGrid(PhotosGridFragment.class, R.id.albumPhotoGrid));
		openDetail();
		view(R.id.deleteBtn).performClick();
		assertNull(alertText());
		view(R.id.editBtn).performClick();
		screen(EditPhotoDetailFragment.class);
		// Tapping the album name on a Profile picture does not open the album list. One looper
		// step is let run before checking that the edit screen still shows and the photo remains.
		view(R.id.album_name).performClick();
		waitUntil(() -> true);
		assertTrue(shown(main) instanceof EditPhotoDetailFragment);
		assertEquals(1, ann.photos.size());
	}

	@Test
	public void cropAPickedImage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// main is set here directly because this case uses the quick launch rather than the
		// sliding menu.
		main = mainScreenOf(registered("ann@example.com", "ann", "secret"));
		// the quick launch's photo: the gallery answers with a picture, which goes to be cropped square
		main.findViewById(R.id.control_hint).performClick();
		((ViewGroup) main.findViewById(R.id.item_layout)).getChildAt(5).performClick();
		IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		File picked = new File(main.getCacheDir(), "pike.jpg");
		// A 40 by 30 JPEG in the cache directory answers the gallery pick through a file Uri.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		Activity cropper = start(CropActivity.class, crop.intent);
		waitUntil(cropper::isFinishing);
		// The crop shows a progress dialog while it works, and the latest dialog is that one.
		assertEquals("Cropping", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		BufferedImage square = ImageIO.read(new File(shadowOf(cropper).getResultIntent().getData().getPath()));
		// The square crop takes the smaller side: 40 by 30 gives 30 by 30.
		assertEquals("30x30", square.getWidth() + "x" + square.getHeight());
	}

	@Test
	public void previewTheImageOfTheCatchOfTheDay() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// Unlike photo(), this one has a real image served at url, plus a location and true as its
		// last argument.
		server.files.put("pike.jpg", jpeg.toByteArray());
		String url = "http://127.0.0.1:" + server.port() + "/files/pike.jpg";
		Albums.addPhoto(ann, "Colours", url, "Pike", "0", "59.5", "18.25", true);

		// Menu position 5 opens the catch-of-the-day screen.
		openMenuItem(ann, 5);
		waitUntil(() -> shown(main) instanceof CodFragment && view(R.id.event_pic) != null); // its detail came
		view(R.id.event_pic).performClick();
		Intent preview = shadowOf(main).getNextStartedActivity();
		// The preview activity gets the photo's url as an extra, and is started with that intent
		// by hand.
		assertEquals(url, preview.getStringExtra("url"));
		Activity imagePreview = start(ImagePreview.class, preview);
		waitUntil(() -> imagePreview.findViewById(R.id.loading).getVisibility() == View.INVISIBLE);
		// An intrinsic width of 40 shows that the 40 by 30 image was fetched from the server and
		// decoded.
		assertEquals(40, ((ImageView) imagePreview.findViewById(R.id.photoViewerImg)).getDrawable().getIntrinsicWidth());
	}

	/** A photo in one of the user's albums, as a wall post or a profile picture puts it there. */
	private static Map<String, String> photo(User user, String album, String caption) {
		return Albums.addPhoto(user, album, "http://127.0.0.1/files/" + caption + ".jpg", caption, "0", "", "", false);
	}

	/** The microphone records for 2 s (after the record button): the recorder's file, as the device writes it. */
	private static byte[] record() throws Exception {
		byte[] sound = "a recorded sound".getBytes("UTF-8");
		// The file is in place before time moves on, so the stop that follows finds it. The two
		// seconds clear the one-second minimum that makes a shorter take invalid.
		Files.write(new File(Environment.getExternalStorageDirectory(), "Norrino/Audiorecording.mp4").toPath(), sound);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return sound;
	}

	/** Signs in and opens the sliding menu's item at this position. */
	private void openMenuItem(User user, int position) throws Exception {
		// Sets main first, then taps the item through the base class's overload that takes the
		// activity.
		main = mainScreenOf(user);
		openMenuItem(main, position);
	}

	/** Signs in and opens the albums from the sliding menu: the album grid once it has loaded. */
	private GridView openAlbums(User user) throws Exception {
		// Position 8 of the sliding menu opens the album grid.
		openMenuItem(user, 8);
		return loadedGrid(AlbumsGridFragment.class, R.id.myAlbumGrid);
	}

	/** Signs in and opens the first photo of the Colours album: the viewer, then its details. */
	private void openPhotoDetail(User user) throws Exception {
		// Cell 2 is the Colours album.
		tap(openAlbums(user), 2);
		openPhoto(loadedGrid(PhotosGridFragment.class, R.id.albumPhotoGrid));
		openDetail();
	}

	/** Taps a grid's first photo: the photo viewer. */
	private void openPhoto(GridView grid) {
		tap(grid, 0);
		// Tapping a photo opens the viewer, which is awaited like any other screen.
		screen(PhotoViewerFragment.class);
	}

	/** The viewer's info button: the photo's details once loaded (their header comes with the answer). */
	private void openDetail() {
		view(R.id.imageDetails).performClick();
		// The detail fragment shows before its data arrives, so the wait also needs the heading
		// view, which only exists once the answer is in.
		waitUntil(() -> shown(main) instanceof PhotoDetailFragment && view(R.id.heading) != null);
	}

	/** Waits for the main screen to show a fragment of this type, done loading. */
	private Fragment screen(Class<? extends Fragment> type) {
		// A fragment can be current before its view exists or while the loader still runs, so all
		// three conditions must hold together.
		waitUntil(() -> type.isInstance(shown(main)) && shown(main).getView() != null && !main.mLoader.isLoaderRunning());
		return shown(main);
	}

	/** Waits for the main screen to show a fragment of this type with its grid loaded. */
	private GridView loadedGrid(Class<? extends Fragment> type, int gridId) {
		GridView grid = (GridView) screen(type).getView().findViewById(gridId);
		// The fragment's view exists before the grid's adapter is set, so this waits again for the
		// adapter and an idle loader.
		waitUntil(() -> grid.getAdapter() != null && !main.mLoader.isLoaderRunning());
		return grid;
	}

	private static void tap(GridView grid, int position) {
		// The adapter builds the row view that the click gets, and the position is passed as the
		// item id too.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** The texts of each cell of a grid, as its adapter shows them. */
	private static List<List<String>> cells(GridView grid) {
		List<List<String>> cells = new ArrayList<List<String>>();
		// Each cell is built fresh from the adapter, so hidden or empty TextViews drop out just as
		// texts leaves them out.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			cells.add(texts(grid.getAdapter().getView(i, null, grid)));
		return cells;
	}

	private View view(int id) {
		// Looks only inside the shown fragment's view, so ids outside the content area, such as
		// the menu, give null.
		return shown(main).getView().findViewById(id);
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static void answerAlert(int button) {
		// Clicks the given button of the most recent dialog, whether alert_ok or alert_cancel.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}
}
