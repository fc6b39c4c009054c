/*
 * Lets the user supply two photos, A and B, finds one face in each, and pastes face B, faded by a
 * mask's alpha, over face A's box in photo A. Each side's button opens a dialog that starts either
 * a gallery pick or a camera capture into a new MediaStore entry; both return to onActivityResult
 * with a request code naming the side and the source. onActivityResult shrinks the image, may
 * rotate it, saves it as FaceA.jpg or FaceB.jpg, reloads it, and fills that side's photo, face box
 * and face crop fields. onOn needs both sides filled and sends the composite to Result. The uri
 * field links each camera launch to its result and is kept across recreation through the saved
 * state.
 */
package jp.fenteza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Select extends Activity {
	private ImageView imageViewAbg, imageViewBbg, imageViewA, imageViewB;
	private Bitmap imageFaceA, imageFaceB;

	/**
	 * Face boxes in the coordinates of the reloaded photos imageA and imageB; rectA is also the
	 * target area where face B is drawn.
	 */
	private Rect rectA, rectB;
	String fileName;
	private Bitmap imageA, imageB;

	/**
	 * Read once when the activity is constructed; the FaceChange folder under this root holds the
	 * saved photos.
	 */
	private String dirName = Environment.getExternalStorageDirectory()
			.toString();
	/**
	 * Side A uses 1 (pick) and 3 (camera), side B uses 2 and 4. Picks take their uri from the
	 * result Intent, while camera shots reuse the uri field.
	 */
	private static final int REQUEST_CODE_IMAGE_A = 1;
	private static final int REQUEST_CODE_IMAGE_B = 2;
	private static final int REQUEST_CODE_CAMERA_A = 3;
	private static final int REQUEST_CODE_CAMERA_B = 4;
	private static final int REQUEST_CODE_RESULT_ACTIVITY = 5;

	/**
	 * Set by cameraPhotoChoice before the camera starts, and read in onActivityResult to reopen
	 * the captured image.
	 */
	private Uri uri;
	private CharSequence[] items;
	private AlertDialog.Builder alertDialogBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select);
		Bitmap img = null;
		// The camera's uri outlives this activity when the system recreates it during a shot.
		if (savedInstanceState != null) {
			uri = savedInstanceState.getParcelable("uri");
		}

		imageViewAbg = (ImageView) findViewById(R.id.imageViewAbg);
		img = BitmapFactory.decodeResource(getResources(),
				R.drawable.select_bgimageview);
		imageViewAbg.setImageBitmap(img);

		imageViewBbg = (ImageView) findViewById(R.id.imageViewBbg);
		img = BitmapFactory.decodeResource(getResources(),
				R.drawable.select_bgimageview);
		imageViewBbg.setImageBitmap(img);

		imageViewA = (ImageView) findViewById(R.id.imageViewA);
		img = BitmapFactory.decodeResource(getResources(),
				R.drawable.select_selectimage_1);
		imageViewA.setImageBitmap(img);

		imageViewB = (ImageView) findViewById(R.id.imageViewB);
		img = BitmapFactory.decodeResource(getResources(),
				R.drawable.select_selectimage_2);
		imageViewB.setImageBitmap(img);

		// Both side dialogs share these items: position 0 starts a gallery pick and position 1 the
		// camera.
		items = getResources().getTextArray(R.array.selecte_photo);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("uri", uri);
	}

	public void btn_faceA_Storage(View view) {
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.selected);
		alertDialogBuilder.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							storagePhotoChoice(REQUEST_CODE_IMAGE_A);
							break;
						case 1:
							cameraPhotoChoice(REQUEST_CODE_CAMERA_A);
							break;
						}

					}
				});
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.create().show();

	}

	public void btn_faceB_Storage(View view) {
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.selected);
		alertDialogBuilder.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							storagePhotoChoice(REQUEST_CODE_IMAGE_B);
							break;
						case 1:
							cameraPhotoChoice(REQUEST_CODE_CAMERA_B);
							break;
						}

					}
				});
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.create().show();
	}

	public void storagePhotoChoice(int requestCode) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, requestCode);
	}

	public void cameraPhotoChoice(int requestCode) {
		String filename = "Face" + System.currentTimeMillis()
				+ ".jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Inserting first creates an empty MediaStore image row; the camera writes into it through
		// EXTRA_OUTPUT.
		uri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, requestCode);
	}

	public void onOn(View view) {
		if(imageA == null){
			Toast.makeText(this, "１枚目の写真が選ばれていません", Toast.LENGTH_LONG).show();
		}else if(imageB == null){
			Toast.makeText(this, "２枚目の写真が選ばれていません", Toast.LENGTH_LONG).show();
		}else{
			// A mutable ARGB_8888 copy, so the crop can take per-pixel alpha and accept setPixels
			// while imageFaceB itself stays unchanged.
			Bitmap compositeFaceB = imageFaceB.copy(Bitmap.Config.ARGB_8888, true);

			int imageAWidth = imageA.getWidth();
			int imageAHeight = imageA.getHeight();
			int widthFaceB = compositeFaceB.getWidth();
			int heightFaceB = compositeFaceB.getHeight();

			// ピクセル情報を取得
			int[] pixelsFaceB = new int[widthFaceB * heightFaceB];
			compositeFaceB.getPixels(pixelsFaceB, 0, widthFaceB, 0, 0, widthFaceB,
					heightFaceB);

			Bitmap mask = BitmapFactory.decodeResource(getResources(),
					R.drawable.mask);
			int srcWidth = mask.getWidth();
			int srcHeight = mask.getHeight();

			Matrix matrix = new Matrix();
			// Stretches the mask to exactly the crop's size, so its pixels line up index by index
			// with pixelsFaceB; for example, a 200x200 mask and a 100x120 face give scales 0.5 and
			// 0.6.
			matrix.postScale((float) widthFaceB / srcWidth, (float) heightFaceB
					/ srcHeight);

			Bitmap dst = Bitmap.createBitmap(mask, 0, 0, srcWidth, srcHeight,
					matrix, true);

			int[] pixelsMask = new int[widthFaceB * heightFaceB];
			dst.getPixels(pixelsMask, 0, widthFaceB, 0, 0, widthFaceB, heightFaceB);

			// Keeps face B's colours and takes each pixel's alpha from the mask, so the face fades
			// out wherever the mask is transparent.
			for (int i = 0; i < pixelsFaceB.length; i++) {
				int maskAlpha = Color.alpha(pixelsMask[i]);

				int r = Color.red(pixelsFaceB[i]);
				int g = Color.green(pixelsFaceB[i]);
				int b = Color.blue(pixelsFaceB[i]);

				pixelsFaceB[i] = Color.argb(maskAlpha, r, g, b);
			}

			dst.setPixels(pixelsMask, 0, widthFaceB, 0, 0, widthFaceB, heightFaceB);
			compositeFaceB.setPixels(pixelsFaceB, 0, widthFaceB, 0, 0, widthFaceB,
					heightFaceB);

			// The target bitmap has photo A's full size, and photo A is drawn into it first so
			// face B lands on top.
			Bitmap compositeBitmap = Bitmap.createBitmap(imageAWidth, imageAHeight,
					Bitmap.Config.ARGB_8888); // 貼り付け先ビットマップ
			Canvas offScreen = new Canvas(compositeBitmap);
			offScreen.drawBitmap(imageA, 0, 0, null);

			Rect src = new Rect(0, 0, widthFaceB, heightFaceB);
			// The whole masked crop is scaled into rectA, so face B is stretched to the size of
			// A's face box whatever its own size.
			offScreen.drawBitmap(compositeFaceB, src, rectA, null);

			Intent intent = new Intent(Select.this, Result.class);
			intent.putExtra("data", compositeBitmap);
			startActivityForResult(intent, REQUEST_CODE_RESULT_ACTIVITY);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or shot returns here and leaves the current A and B fields as they
		// were.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		} else if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_CODE_IMAGE_A
				|| requestCode == REQUEST_CODE_IMAGE_B
				|| requestCode == REQUEST_CODE_CAMERA_A
				|| requestCode == REQUEST_CODE_CAMERA_B)) {
			ContentResolver cr = getContentResolver();
			InputStream in = null;

			try {
				if(requestCode == REQUEST_CODE_IMAGE_A || requestCode == REQUEST_CODE_IMAGE_B){
					// Picks replace uri with the gallery's content uri; camera results keep the
					// uri that cameraPhotoChoice stored.
					uri = data.getData();
				}
				in = cr.openInputStream(uri);

				// The bounds-only pass reads the size without allocating pixels. It uses up the
				// stream, so the stream is closed and reopened before the real decode.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);

				int width = options.outWidth;
				int height = options.outHeight;
				// This sample factor shrinks the image toward 640x480. A 3264x2448 photo gives
				// max(5+1, 5+1) = 6, and anything under 640x480 gives 1. Because 1 is always
				// added, an image exactly 640 wide already gives 2.
				int scale = Math.max((width / 640) + 1, (height / 480) + 1);

				options.inSampleSize = scale;
				// FaceDetector.findFaces works on RGB_565 bitmaps, and this format also halves
				// memory compared with ARGB_8888.
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				in.close();
				in = cr.openInputStream(uri);
				options.inJustDecodeBounds = false;
				Bitmap resultBitmap = BitmapFactory.decodeStream(in, null, options);

				int srcWidth = resultBitmap.getWidth();
				int srcHeight = resultBitmap.getHeight();

				Matrix matrix = new Matrix();
				// Scales the shorter side to 300 px, or a square to 350 px; for example, 544x408
				// becomes 400x300 with factor 300/408.
				if (srcWidth < srcHeight) {
					matrix.postScale(300.0f / srcWidth, 300.0f / srcWidth);
				} else if (srcWidth > srcHeight) {
					matrix.postScale(300.0f / srcHeight, 300.0f / srcHeight);
				} else {
					matrix.postScale(350.0f / srcHeight, 350.0f / srcHeight);
				}

				Bitmap dst = Bitmap.createBitmap(resultBitmap, 0, 0, srcWidth,
						srcHeight, matrix, true);

				// This first detection only decides orientation. If no face is found, the image is
				// turned a quarter turn and kept without a second check.
				FaceDetector.Face[] firstFaces = new FaceDetector.Face[1];
				FaceDetector firstDetector = new FaceDetector(dst.getWidth(),
						dst.getHeight(), 1);
				int firstNumFaces = firstDetector.findFaces(dst, firstFaces);

				// 顔が見つからなければ90度回転させる
				if (firstNumFaces == 0) {
					width = dst.getWidth();
					height = dst.getHeight();

					Matrix rotateMatrix = new Matrix();
					rotateMatrix.postRotate(90);
					dst = Bitmap.createBitmap(dst, 0, 0, width, height,
							rotateMatrix, true);
				}

				if (requestCode == REQUEST_CODE_IMAGE_A || requestCode == REQUEST_CODE_CAMERA_A) {
					fileName = "FaceA.jpg";
				} else {
					fileName = "FaceB.jpg";
				}

				// Writes into the folder that FaceChange.onCreate creates; side A always
				// overwrites FaceA.jpg and side B FaceB.jpg.
				String filePath = dirName + "/FaceChange/" + fileName;

				try (FileOutputStream out = new FileOutputStream(filePath)) {
					dst.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
				} catch (Exception e) {
					Log.e("ERR", e.toString());
					Toast.makeText(getBaseContext(), "SDカードエラー。もう一度試してみてください。",
							Toast.LENGTH_LONG).show();
					return;
				}

				// Detection and cropping run on this reloaded JPEG, not on dst, again as RGB_565.
				BitmapFactory.Options reloadOptions = new BitmapFactory.Options();
				reloadOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap dstBitmap = BitmapFactory.decodeFile(filePath, reloadOptions);

				// The detector is capped at one face and built for this bitmap's exact width and
				// height, which findFaces needs.
				FaceDetector.Face[] faces = new FaceDetector.Face[1];
				FaceDetector detector = new FaceDetector(dstBitmap.getWidth(),
						dstBitmap.getHeight(), faces.length);
				int numFaces = detector.findFaces(dstBitmap, faces);

				Rect rect = new Rect();
				if (numFaces == 1) {
					for (int i = 0; i < numFaces; i++) {
						FaceDetector.Face face = faces[i];

						PointF midPoint = new PointF(0, 0);
						face.getMidPoint(midPoint);
						float eyesDistance = face.eyesDistance();

						// The box is centred on the eyes' midpoint, 2.5 eye distances wide and 2.5
						// high, reaching further below than above. For example, midpoint (200,150)
						// with eyesDistance 40 gives left 150, top 110, right 250, bottom 210.
						rect.left = (int) (midPoint.x - eyesDistance * 1.25);
						rect.top = (int) (midPoint.y - eyesDistance / 1.00);
						rect.right = (int) (midPoint.x + eyesDistance * 1.25);
						rect.bottom = (int) (midPoint.y + eyesDistance * 1.5);
					}
					// A face near an edge gets a box cut to the photo, so the crop stays inside.
					rect.intersect(0, 0, dstBitmap.getWidth(), dstBitmap.getHeight());

					// The crop uses the box after clipping, so its origin and size fit inside
					// dstBitmap.
					int startX = rect.left;
					int startY = rect.top;
					int faceWidth = rect.width();
					int faceHeight = rect.height();

					if (requestCode == REQUEST_CODE_IMAGE_A || requestCode == REQUEST_CODE_CAMERA_A) {
						// Each result builds a new Rect, so rectA and rectB never refer to the
						// same object.
						rectA = rect;

						imageA = dstBitmap;
						imageViewA.setImageBitmap(imageA);

						imageFaceA = Bitmap.createBitmap(imageA, startX, startY,
								faceWidth, faceHeight);

					} else if (requestCode == REQUEST_CODE_IMAGE_B || requestCode == REQUEST_CODE_CAMERA_B) {
						rectB = rect;

						imageB = dstBitmap;
						imageViewB.setImageBitmap(imageB);

						// The B crop is the one that onOn masks and pastes into photo A.
						imageFaceB = Bitmap.createBitmap(dstBitmap, startX, startY,
								faceWidth, faceHeight);
					}

				} else {
					if (numFaces > 0) {
						Toast.makeText(this, "顔が多すぎます。。", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "顔が見つかりません。", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "失敗", Toast.LENGTH_LONG).show();

			} finally {
				// On the normal path this closes the second stream, since the first was already
				// closed before reopening.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} else {
			// Reached for a result that is neither OK nor cancelled, or an OK result for a request
			// code other than the four photo codes.
			Toast.makeText(this, "不明なエラー。やり直してみてください。", Toast.LENGTH_LONG)
					.show();
		}

	}

}
