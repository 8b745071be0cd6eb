/*
 * Main entry Activity that registers itself with PermissionUtils for its lifetime and passes
 * runtime permission results to a PermissionGrant listener set through setPermissionGrant.
 */
package com.fenlavan.app.identifynew;

import android.os.Bundle;

import androidx.annotation.NonNull;

import io.dcloud.PandoraEntryActivity;

public class PermissionMainActivity extends PandoraEntryActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionUtils.setMainActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters before teardown, undoing the registration made in onCreate.
        PermissionUtils.setMainActivity(null);
        super.onDestroy();
    }

    /**
     * 处理权限申请的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are dropped when no listener has been set.
        if (mPermissionGrant != null) {
            PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
        }
    }

    private PermissionUtils.PermissionGrant mPermissionGrant;

    public void setPermissionGrant(PermissionUtils.PermissionGrant permissionGrant) {
        mPermissionGrant = permissionGrant;
    }
}
