/*
 * Builds a Result screen from a real Select composite and checks its two dialog options. Photo A
 * is red, photo B is blue, and both report a face at (200,150). Saving writes a JPEG under DCIM
 * and names the folder in a toast. Sharing saves the image, then starts ACTION_SEND with a file
 * uri.
 */
package jp.fenteza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {
	/** Opens Result with the composite of a red photo A and a blue photo B, made through Select. */
	private static Result openResult() {
		// The face has to be set before the photos are chosen, because Select runs the face search
		// as each photo arrives.
		ShadowFaceDetector.setFace(200, 150, 40);
		Select select = SelectTest.openSelect();
		SelectTest.choose(select, R.id.imageViewA, SelectTest.photo(Color.RED));
		SelectTest.choose(select, R.id.imageViewB, SelectTest.photo(Color.BLUE));
		SelectTest.composite(select);
		Intent intent = shadowOf(select).getNextStartedActivity();
		// The intent Select started carries the composite, so Result opens just as it does after a
		// tap on the composite button.
		return Robolectric.buildActivity(Result.class, intent).setup().get();
	}

	/** Taps the button below the composite and chooses a dialog item (0 save, 1 save and share). */
	private static void option(Result result, int item) {
		((ViewGroup) result.findViewById(R.id.resultView).getParent()).getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void saveWritesTheCompositeUnderDcimOrSaysItFailed() {
		Result result = openResult();
		option(result, 0);
		// With no DCIM folder the save fails and only the failure toast appears; the folder made
		// below lets the same Result retry.
		assertEquals("保存に失敗しました。もう一度試してみてください。", ShadowToast.getTextOfLatestToast());

		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdir();
		option(result, 0);

		File[] saved = dcim.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith("_facechange.jpg"));
		// Select scales each photo to 400 wide, so this confirms the composite is saved at that
		// size.
		assertEquals(400, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/に保存しました",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSavesTheCompositeAndSendsItsFileUri() {
		Result result = openResult();
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdir();
		option(result, 1);

		Intent send = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", stream.getScheme());
		assertTrue(stream.getPath().endsWith("_face.jpg"));
		// (200,150) is the face midpoint, so blue there shows face B was pasted over A's red face
		// in the shared file.
		SelectTest.assertColor(Color.BLUE,
				BitmapFactory.decodeFile(stream.getPath()).getPixel(200, 150));
	}
}
