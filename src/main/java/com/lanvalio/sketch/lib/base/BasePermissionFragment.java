package com.lanvalio.sketch.lib.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * A pane whose actions need the storage permission: checkPermission asks for it, and the answer
 * comes back through the hooks with the same request code.
 */
public abstract class BasePermissionFragment extends BaseFragment {
	private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	protected boolean isPermissionGranted() {
		return ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED;
	}

	protected boolean checkPermission(int requestCode) {
		if (isPermissionGranted()) return true;
		requestPermissions(new String[]{PERMISSION}, requestCode);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) onPermissionGranted(requestCode);
		else if (shouldShowRequestPermissionRationale(PERMISSION)) onPermissionDenied();
		else onPermissionDeniedPermanently();
	}

	protected abstract void onPermissionGranted(int requestCode);

	protected abstract void onPermissionDenied();

	protected abstract void onPermissionDeniedPermanently();

	protected abstract void openAppSettings(int requestCode);
}
