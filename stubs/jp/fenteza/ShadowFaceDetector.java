/*
 * Stand-in for the device's face finder: a Robolectric shadow of android.media.FaceDetector, whose
 * native finder does nothing under Robolectric. findFaces reports the one face that the run has set
 * with setFace, or none while none is set. Like the device's finder, it takes only RGB_565 bitmaps.
 * As its own ShadowProvider (listed in META-INF/services) it registers itself for every run and
 * clears the face between tests.
 */
package jp.fenteza;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FaceDetector.class)
public class ShadowFaceDetector implements ShadowProvider {
	private static float[] face;

	@RealObject
	private FaceDetector realDetector;

	/** Sets the face that findFaces reports: its mid point between the eyes and its eye distance. */
	public static void setFace(float midX, float midY, float eyesDistance) {
		face = new float[] { midX, midY, eyesDistance };
	}

	@Override
	public void reset(ClassTracker classTracker) {
		face = null;
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return List.of(Map.entry(FaceDetector.class.getName(), ShadowFaceDetector.class.getName()));
	}

	@Implementation
	protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
		if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
			throw new IllegalArgumentException("only RGB_565 bitmaps are supported");
		}
		if (face == null) {
			return 0;
		}
		FaceDetector.Face found = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
				ClassParameter.from(FaceDetector.class, realDetector));
		ReflectionHelpers.setField(found, "mMidPointX", face[0]);
		ReflectionHelpers.setField(found, "mMidPointY", face[1]);
		ReflectionHelpers.setField(found, "mEyesDist", face[2]);
		faces[0] = found;
		return 1;
	}
}
