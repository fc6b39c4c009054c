/*
 * Checks that launching the start activity shows a decoded bitmap and creates a FaceChange folder
 * in external storage, and that the second child beside the start image opens Select.
 */
package jp.fenteza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceChangeTest {
	@Test
	public void startScreenOpensAndItsButtonStartsSelect() {
		FaceChange start = Robolectric.setupActivity(FaceChange.class);

		ImageView image = (ImageView) start.findViewById(R.id.startImage);
		// A null bitmap here means the start image did not decode; the cast fails first if the
		// view holds some drawable other than a BitmapDrawable.
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "FaceChange").isDirectory());

		((ViewGroup) image.getParent()).getChildAt(1).performClick();
		assertEquals(Select.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
