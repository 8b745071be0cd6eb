/*
 * Checks that PermissionMainActivity puts itself into the static mainActivity of PermissionUtils
 * during setup and clears it on destroy, and that results reach the listener only after
 * setPermissionGrant and only when fully granted.
 */
package com.fenlavan.app.identifynew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionMainActivityTest {

    @Test
    public void registersAndHandsOnFullyGrantedResults() {
        ActivityController<PermissionMainActivity> controller = Robolectric.buildActivity(PermissionMainActivity.class).setup();
        PermissionMainActivity activity = controller.get();
        assertSame(activity, ReflectionHelpers.getStaticField(PermissionUtils.class, "mainActivity"));
        String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        int granted = PackageManager.PERMISSION_GRANTED;

        // Arrives before any listener is set; it must not fail and is not recorded.
        activity.onRequestPermissionsResult(1, permissions, new int[] {granted, granted});
        List<Integer> codes = new ArrayList<>();
        activity.setPermissionGrant(codes::add);
        activity.onRequestPermissionsResult(1, permissions, new int[] {granted, granted});
        // One denied entry drops the whole result, so codes stays [1].
        activity.onRequestPermissionsResult(2, permissions, new int[] {granted, PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList(1), codes);

        controller.destroy();
        // Destroy leaves no reference to the destroyed activity.
        assertNull(ReflectionHelpers.getStaticField(PermissionUtils.class, "mainActivity"));
    }
}
