/*
 * Wraps the image cropper's activity in this app's own layout, toolbar and curved header. The crop
 * frame has guidelines and a fixed 1125:842 proportion. The configured view is passed to the
 * superclass through setCropImageView. On creation it asks for camera permission if that is not
 * yet granted, showing a rationale dialog first when the system advises one. Menu icons for rotate
 * and flip are tinted to the toolbar colour.
 */
package fr.welmevio.connectedpool.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

public class PhotoPickerActivity extends CropImageActivity {

	/**
	 * Public request code that callers can use when starting this activity for a result.
	 */
	public static final int ACTIVITY_REQUEST_CODE = 456;

	/**
	 * Keeps the activity reachable from anonymous listeners, which need it as a context.
	 */
	private PhotoPickerActivity mThisActivity;

	private CurvesView curvesView;
	private CropImageView cropImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_picker_activity);

		mThisActivity = this;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		TextView tv = findViewById(R.id.enteteTextView);
		tv.setText("");

		curvesView = findViewById(R.id.blueCurves);
		curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

		cropImageView = findViewById(R.id.cropImageView);
		cropImageView.setGuidelines(CropImageView.Guidelines.ON);
		cropImageView.setAspectRatio(1125, 842);
		setCropImageView(cropImageView);

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			requestCameraPermission();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.crop_image_menu, menu);

		// The crop menu must contain both the rotate and flip items, since their icons are read
		// without a null check.
		Drawable myFabSrc = menu.findItem(R.id.ic_rotate_right_24).getIcon();
		myFabSrc.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
		myFabSrc = menu.findItem(R.id.ic_flip_24).getIcon();
		myFabSrc.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

		return true;
	}

	/**
	 * Both branches use the same request code; in the rationale branch the request waits until the
	 * user taps OK.
	 */
	private void requestCameraPermission() {
		if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
			new AlertDialog.Builder(mThisActivity).setMessage(R.string.cameraPermissionInfo)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission
									.CAMERA}, CtesWFBL.CAMERA_PERMISSIONS_REQUEST);
						}
					}).create().show();
		} else {
			ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.CAMERA},
					CtesWFBL.CAMERA_PERMISSIONS_REQUEST);
		}
	}

	/**
	 * Permission results go straight to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
