/*
 * Takes a photo with the system camera app, which writes it full size to the external storage root
 * under a generated name. It then reads the photo back, shrinks it, shows it and saves the shrunk
 * copy under the same name in IIRIMGVDO. IIRMain uploads that copy later. The name and Uri are
 * static, so they outlast the camera round trip, and other screens read or overwrite the name. The
 * report screen opens with attach "yes" only when the shrunk copy exists on disk.
 */
package com.solnenor.abhayam.IIR;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.solnenor.abhayam.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IIRImage extends Activity {
	/**
	 * The camera result is recognised by this code. onActivityResult treats any other code as a
	 * storage problem and shows a dialog.
	 */
	int TAKE_PHOTO_CODE = 0;
	public static Uri imageUri;
	Button btnTakePhoto;
	ImageView imgTakenPhoto;
	/**
	 * Name, relative to IIRIMGVDO, of the last captured or recorded media file. AudioRecord and
	 * IIRFirstPage also write it.
	 */
	public static String imgvideopath;
	Bitmap thumbnail;
	Bitmap bm;
	File direct;
	File file;
	String transid;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iir_image);

		btnTakePhoto = (Button) findViewById(R.id.button1);
		imgTakenPhoto = (ImageView) findViewById(R.id.imageView1);
		btnTakePhoto.setOnClickListener(new btnTakePhotoClicker());
	}

	class btnTakePhotoClicker implements Button.OnClickListener {
		public void onClick(View v) {

			// A shot at 1000 ms is named "IIRIMG-1000-.jpg".
			imgvideopath = "IIRIMG-" + System.currentTimeMillis() + "-"
					+ ".jpg";
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes here, at the storage root. Only the scaled copy goes into
			// IIRIMGVDO.
			File file = new File(Environment.getExternalStorageDirectory(),
					imgvideopath);
			Uri imgUri = Uri.fromFile(file);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
			imageUri = imgUri;
			startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);

		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is not consulted. Whether a photo gets saved depends on the bitmap read
		// back from imageUri.
		if (requestCode == TAKE_PHOTO_CODE) {
			try {

				try {

					thumbnail = MediaStore.Images.Media.getBitmap(
							getContentResolver(), imageUri);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (thumbnail != null) {
					int w = thumbnail.getWidth();
					int h = thumbnail.getHeight();
					System.out.println(w + "  " + h);

					// Integer division shrinks each side eightfold, for example 3264x2448 to
					// 408x306.
					thumbnail = Bitmap.createScaledBitmap(thumbnail, w / 8,
							h / 8, true);

					imgTakenPhoto.setImageBitmap(thumbnail);

					createDirectoryAndSaveFile(imgvideopath);
					// Opening the file throws FileNotFoundException if the save left no file. The
					// catch below then skips both startActivity and finish.
					FileInputStream fis = new FileInputStream("/sdcard/IIRIMGVDO/"
							+ imgvideopath);
					fis.close();
					Intent in=new Intent(getApplicationContext(),IIRMain.class);
					in.putExtra("attach", "yes");	
					startActivity(in);
				}

				// Also reached when no bitmap was read, so the screen closes without opening the
				// report.
				finish();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {

			String state = Environment.getExternalStorageState();

			new AlertDialog.Builder(this).setMessage(
					"External Storeage (SD Card) is required.\n\nCurrent state: "
							+ state).setCancelable(true).create().show();
		}
	}

	private void createDirectoryAndSaveFile(String imgvideopath) {
		direct = new File(Environment.getExternalStorageDirectory()
				+ "/IIRIMGVDO");
		if (!direct.exists()) {
			File wallpaperDirectory = new File("/sdcard/IIRIMGVDO/");
			wallpaperDirectory.mkdirs();
		}

		file = new File(new File("/sdcard/IIRIMGVDO/"), imgvideopath);
		// An existing file of the same name is left as it is. Names differ by millisecond, so a
		// clash needs two shots in the same millisecond.
		if (file.exists()) {
		} else {
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					// 100 is the highest JPEG quality. The finally closes the stream even when
					// compress or flush throws.
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A part-written photo is removed, so the check in onActivityResult finds no file
				// and the report screen is not opened as if media were attached.
				file.delete();
			}
		}
	}
	
	 @Override
    public void onBackPressed() {
		 
		 
        finish();
        super.onBackPressed();
    
    }
}
