/*
 * Follows the first start without the storage permission. MainActivity finishes in onCreate and
 * starts PermissionRequestActivity, which asks for read and write external storage. When both are
 * denied, the request activity finishes and starts MainActivity again. Launched with that intent,
 * MainActivity stays open and builds its pager instead of handing over a second time.
 */
package com.melvenia.ftpclientlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start without the storage permission: MainActivity hands over to PermissionRequestActivity; a refusal is remembered. */
@RunWith(RobolectricTestRunner.class)
public class MainPermissionTest {
	@Test
	public void askedOnceThenStartsWithoutIt() {
		// An activity finishing in onCreate goes straight to onDestroy.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(first.get().isFinishing());
		Intent ask = shadowOf(first.get()).getNextStartedActivity();
		first.destroy();
		assertEquals(PermissionRequestActivity.class.getName(), ask.getComponent().getClassName());

		// setup() runs the request activity through to resume, where it asks for the two
		// permissions recorded below.
		PermissionRequestActivity request = Robolectric.buildActivity(PermissionRequestActivity.class, ask).setup().get();
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(request).getLastRequestedPermission().requestedPermissions);
		// Robolectric shows no system prompt, so the denial is delivered by calling the result
		// callback directly.
		request.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertTrue(request.isFinishing());
		Intent again = shadowOf(request).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());

		// Launched with the intent the request screen started, so the remembered refusal applies.
		MainActivity second = Robolectric.buildActivity(MainActivity.class, again).setup().get();
		assertFalse(second.isFinishing());
		assertNotNull(second.findViewById(R.id.pager));
	}
}
