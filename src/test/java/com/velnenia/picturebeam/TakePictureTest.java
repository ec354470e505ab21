package com.velnenia.picturebeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TakePictureTest extends BeamTestBase {

	@Test
	public void launcherShowsTakePictureAndHomeOpensCamera() {
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velnenia.picturebeam");
		final TakePicture activity = Robolectric.buildActivity(TakePicture.class, launch).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scan).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settings).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.add).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.mail).getVisibility());

		final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		final TakePicture fromHome = Robolectric.buildActivity(TakePicture.class, home).setup().get();
		final Intent camera = shadowOf(fromHome).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
	}

	@Test
	public void beamsAPhoto() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.telephony", true);
		final TakePicture activity = Robolectric.buildActivity(TakePicture.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		activity.findViewById(R.id.add).performClick();
		takePhoto(activity, Color.RED);

		assertEquals(1, this.server.beams.size());
		final String idar = this.server.beams.keySet().iterator().next();
		assertEquals(1, this.server.beams.get(idar).split(",").length);
		assertTrue(this.server.pictures.containsKey(this.server.beams.get(idar)));
		assertEquals(UploadUtils.getUrlFromIdar(idar), decodeQRCode((android.widget.ImageView) activity.findViewById(R.id.image)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.msg).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.share).getVisibility());
	}
}
