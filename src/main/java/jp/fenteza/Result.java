/*
 * Shows the composite bitmap that Select sends under the "data" extra and opens an options dialog
 * from the selecte_option array. Picking the first item writes the bitmap as a full-quality JPEG
 * under DCIM and shows a toast. Picking the second item writes it the same way and hands the file
 * to another app through ACTION_SEND. Any write failure only logs and shows a toast.
 */
package jp.fenteza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileOutputStream;

public class Result extends Activity {
	private ImageView resultView;
	private Bitmap bmp;
	private AlertDialog.Builder alertDialogBuilder;
	private CharSequence[] items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);


        //スクリーンオフしないようにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		resultView = (ImageView) findViewById(R.id.resultView);

		Intent intent = getIntent();
		// The whole bitmap arrives parcelled inside the Intent extras, under the same "data" key
		// that Select.onOn uses.
		bmp = (Bitmap) intent.getExtras().get("data");
		resultView.setImageBitmap(bmp);
		
		// In option, position 0 of this array runs the save branch and position 1 the share
		// branch, so reordering the resource changes which action each item performs.
		items = getResources().getTextArray(R.array.selecte_option);
	}

	public void option(View view) {
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.option);
		alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					String strSDCardPath = Environment
					.getExternalStorageDirectory().toString();
					// The millisecond timestamp gives each save a new name, so earlier saves are
					// not overwritten; the path assumes DCIM exists under the storage root.
					String saveFile = "DCIM/" + System.currentTimeMillis() + "_facechange.jpg";
					String filePath = strSDCardPath + "/" + saveFile;
					try (FileOutputStream out = new FileOutputStream(filePath)) {
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
						Toast.makeText(getBaseContext(),
								strSDCardPath + "/DCIM/に保存しました",
								Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						// Any exception from opening, compressing or writing lands here and is
						// reported only by log and toast.
						Log.e("ERR", e.toString());
						Toast.makeText(getBaseContext(),
								"保存に失敗しました。もう一度試してみてください。", Toast.LENGTH_LONG)
								.show();
					}
					
					break;
					
				case 1:
					String sdCardPath = Environment
					.getExternalStorageDirectory().toString();
					String shareFile = "DCIM/" + System.currentTimeMillis() + "_face.jpg";
					String outPath = sdCardPath + "/" + shareFile;
					try (FileOutputStream out = new FileOutputStream(outPath)) {
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
						
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("image/jpg");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + outPath));
						startActivity(intent);

					} catch (Exception e) {
						Log.e("ERR", e.toString());
						Toast.makeText(getBaseContext(),
								"保存に失敗しました。もう一度試してみてください。", Toast.LENGTH_LONG)
								.show();
					}
					
					break;
				}

			}
		});
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.create().show();
	}
}
