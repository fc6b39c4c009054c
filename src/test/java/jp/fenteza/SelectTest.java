/*
 * Drives Select through Robolectric as a user would, and ResultTest reuses the same helpers.
 * openSelect goes through the start screen, and ask taps a slot and picks gallery or camera.
 * answer plays the other app's reply through the shadow content resolver, and composite taps the
 * button below both slots. Where the face lies comes only from ShadowFaceDetector.setFace, which a
 * test calls before choosing photos; without it no face is found.
 */
package jp.fenteza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {
	/** Opens Select as the start screen's button does. */
	static Select openSelect() {
		FaceChange start = Robolectric.setupActivity(FaceChange.class);
		((ViewGroup) start.findViewById(R.id.startImage).getParent()).getChildAt(1).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(Select.class, intent).setup().get();
	}

	/** A 640x480 JPEG in one colour, which Select brings to 400x300, as the gallery or camera gives. */
	static byte[] photo(int color) {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** Taps a slot and chooses a dialog item (0 gallery, 1 camera); returns the intent it starts. */
	static Intent ask(Select select, int slot, int item) {
		select.findViewById(slot).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(select).getNextStartedActivityForResult().intent;
	}

	/**
	 * Plays the other app's part: the gallery hands back a uri of its own, the camera writes into
	 * the EXTRA_OUTPUT uri and hands back no data.
	 */
	static void answer(Select select, Intent request, byte[] jpeg) {
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// No EXTRA_OUTPUT means a gallery pick, so a content uri of the test's own making carries
		// the picked image.
		Uri uri = output != null ? output : Uri.parse("content://media/external/images/media/1");
		// Registering the JPEG under that uri is what lets Select read the photo through its
		// ContentResolver on either path.
		shadowOf(select.getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(jpeg));
		// On the camera path the reply's data is null, so Select can reach the photo only through
		// the EXTRA_OUTPUT uri it sent.
		shadowOf(select).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(output != null ? null : uri));
	}

	/** Picks a photo for a slot from the gallery. */
	static Intent choose(Select select, int slot, byte[] jpeg) {
		Intent request = ask(select, slot, 0);
		answer(select, request, jpeg);
		return request;
	}

	static Bitmap shown(Select select, int slot) {
		return ((BitmapDrawable) ((ImageView) select.findViewById(slot)).getDrawable()).getBitmap();
	}

	/** Taps the composite button below the two slots. */
	static void composite(Select select) {
		((ViewGroup) select.findViewById(R.id.imageViewA).getParent().getParent()).getChildAt(2)
				.performClick();
	}

	static void assertColor(int expected, int pixel) {
		// Compares only red and blue and requires their summed differences below 40, which absorbs
		// JPEG loss. For example, pure blue against 0x0A00F0 gives 10+15=25 and passes. The
		// pixel's hex is the failure message.
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel))
				+ Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40);
	}

	@Test
	public void galleryPhotoIsSavedAndShownWhenItHasAFace() {
		ShadowFaceDetector.setFace(200, 150, 40);
		Select select = openSelect();

		Intent request = choose(select, R.id.imageViewA, photo(Color.RED));

		assertEquals(Intent.ACTION_PICK, request.getAction());
		File saved = new File(Environment.getExternalStorageDirectory(), "FaceChange/FaceA.jpg");
		// The saved file and the slot are both 400 wide: the 640x480 photo scaled down once a face
		// was found.
		assertEquals(400, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertEquals(400, shown(select, R.id.imageViewA).getWidth());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photoWithNoFaceIsTurnedAndLeftOut() {
		Select select = openSelect();

		choose(select, R.id.imageViewA, photo(Color.RED));

		File saved = new File(Environment.getExternalStorageDirectory(), "FaceChange/FaceA.jpg");
		// A width of 300 rather than 400 shows the 400x300 photo was saved turned a quarter; the
		// composite check below shows slot A still counts as empty.
		assertEquals(300, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertEquals("顔が見つかりません。", ShadowToast.getTextOfLatestToast());
		composite(select);
		assertEquals("１枚目の写真が選ばれていません", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraShotIsReadBackThroughItsMediaStoreEntryAfterSelectIsRecreated() {
		ShadowFaceDetector.setFace(200, 150, 40);
		Select before = openSelect();
		Intent request = ask(before, R.id.imageViewB, 1);
		// The system may recreate Select while the camera is in front.
		Bundle state = new Bundle();
		// The result then reaches a Select built only from this bundle, an instance that never
		// sent the request.
		new Instrumentation().callActivityOnSaveInstanceState(before, state);
		Select select = Robolectric.buildActivity(Select.class).setup(state).get();
		answer(select, request, photo(Color.BLUE));

		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		// Blue at the face midpoint shows the camera's JPEG reached slot B.
		assertColor(Color.BLUE, shown(select, R.id.imageViewB).getPixel(200, 150));
	}

	@Test
	public void failedSaveLeavesTheSlotEmptyAndAFaceAtTheEdgeIsCutToThePhoto() {
		// The midpoint lies 10 from the right edge and 20 from the top of the 400x300 photo, so a
		// box around it runs past the edges.
		ShadowFaceDetector.setFace(390, 20, 40);
		Select select = openSelect();
		File folder = new File(Environment.getExternalStorageDirectory(), "FaceChange");
		// Removing the FaceChange folder makes writing FaceA.jpg fail, which gives the SD card
		// error toast and leaves slot A empty.
		assertTrue(folder.delete());
		choose(select, R.id.imageViewA, photo(Color.RED));
		assertEquals("SDカードエラー。もう一度試してみてください。", ShadowToast.getTextOfLatestToast());
		composite(select);
		assertEquals("１枚目の写真が選ばれていません", ShadowToast.getTextOfLatestToast());

		assertTrue(folder.mkdir());
		choose(select, R.id.imageViewA, photo(Color.RED));
		assertEquals(400, shown(select, R.id.imageViewA).getWidth());
	}

	@Test
	public void compositeNeedsBothPhotosThenPastesFaceBIntoFaceABox() {
		ShadowFaceDetector.setFace(200, 150, 40);
		Select select = openSelect();
		choose(select, R.id.imageViewA, photo(Color.RED));
		composite(select);
		// With only photo A chosen, the composite is refused with a toast naming the second photo
		// as missing.
		assertEquals("２枚目の写真が選ばれていません", ShadowToast.getTextOfLatestToast());

		choose(select, R.id.imageViewB, photo(Color.BLUE));
		composite(select);

		Intent result = shadowOf(select).getNextStartedActivity();
		assertEquals(Result.class.getName(), result.getComponent().getClassName());
		Bitmap made = result.getParcelableExtra("data");
		// Points 40 left and 30 above (160,120), and 40 right and 50 below (240,200), the midpoint
		// (200,150) lie inside the pasted face B.
		assertColor(Color.BLUE, made.getPixel(160, 120));
		assertColor(Color.BLUE, made.getPixel(240, 200));
		// 60 left of the midpoint and 70 below it the pixels keep A's red, which bounds the pasted
		// box.
		assertColor(Color.RED, made.getPixel(140, 150));
		assertColor(Color.RED, made.getPixel(200, 220));
	}
}
