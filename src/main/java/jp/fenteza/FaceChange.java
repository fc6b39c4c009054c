/*
 * Launch screen: it shows the start drawable, makes sure a FaceChange folder exists on external
 * storage, and starts Select when its button handler runs.
 */
package jp.fenteza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;

public class FaceChange extends Activity {
	private ImageView startImage;
	private Bitmap img;
	private static final int REQUEST_CODE_RESULT_ACTIVITY = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		startImage = (ImageView) findViewById(R.id.startImage);
		img = BitmapFactory.decodeResource(getResources(), R.drawable.start);
		startImage.setImageBitmap(img);

		// Select saves FaceA.jpg and FaceB.jpg into this folder, so it has to exist before any
		// photo is chosen.
		File outDir = new File(Environment.getExternalStorageDirectory(),
				"FaceChange");
		if (!outDir.exists())
			outDir.mkdir();

	}

	public void btn_Start(View view) {
		Intent intent = new Intent(this, Select.class);
		startActivityForResult(intent, REQUEST_CODE_RESULT_ACTIVITY);
	}
}
