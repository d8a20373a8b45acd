/*
 * Drives the whole program once under Robolectric in NATIVE graphics mode. Each path in the docs
 * property is copied into external storage under its bare file name, the folder list is set up,
 * and the row equal to the first document's name is clicked so the intent it starts can be
 * captured. A front camera and the eye_control_enable setting are then put in place. The eye
 * service is created and its binder registered for its component before the viewer is built from
 * the captured intent, since the viewer's bind must find it. After the looper runs, the decor view
 * is drawn into a PNG.
 */
package com.lordedor.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import com.almero.vegaeyeservice.VEGAEyeService;

import kr.co.lordedor.hancomviewer.viewer.R;

/**
 * The program's start under Robolectric, its host: mvn -B -q test -Dtest=ViewerStart -Ddocs=a.txt,b.txt
 * (-Deye_control_enable=1 switches eye scroll on). It does the host's part only: puts the documents
 * into external storage, launches the folder list, taps the first document, starts the viewer with
 * the intent the list sent, hands it the eye service's binder, and saves the viewer's screen as
 * target/viewer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] docs = System.getProperty("docs", "").split(",");
		// Only the file name is kept, so two documents with the same name land on one target and
		// REPLACE_EXISTING lets the later one win.
		for (String doc : docs) {
			File source = new File(doc);
			Files.copy(source.toPath(), new File(Environment.getExternalStorageDirectory(), source.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}

		LordedorViewerFolderListActivity list = Robolectric.setupActivity(LordedorViewerFolderListActivity.class);
		ListView listView = list.getListView();
		// Stays 0 when no row matches, so the first row is clicked in that case.
		int tapped = 0;
		for (int i = 0; i < listView.getCount(); i++) {
			System.out.println("folder list: " + listView.getItemAtPosition(i));
			// The row matches only when the list item equals the plain file name string.
			if (listView.getItemAtPosition(i).equals(new File(docs[0]).getName())) tapped = i;
		}
		shadowOf(listView).performItemClick(tapped);
		// The viewer below is built from this intent, so it opens exactly what the list's click
		// would have started.
		Intent intent = shadowOf(list).getNextStartedActivity();
		System.out.println("sent: " + intent);

		// The device: a front camera, and eye scroll switched on or off in the secure settings.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera id 1 is registered as front-facing; no other camera is added here.
		ShadowCamera.addCameraInfo(1, front);
		// Integer.getInteger reads the system property, so without -Deye_control_enable the
		// setting is 0.
		Settings.Secure.putInt(app.getContentResolver(), "eye_control_enable", Integer.getInteger("eye_control_enable", 0));
		// Android would create the bound eye service and hand its binder to the viewer's bindService.
		Intent bind = new Intent().setComponent(
				new ComponentName("com.almero.vegaeyeservice", "com.almero.vegaeyeservice.VEGAEyeService"));
		// create() runs the service's onCreate, which makes the VEGAEye instance and its listeners
		// before onBind is called on the next line.
		ServiceController<VEGAEyeService> service = Robolectric.buildService(VEGAEyeService.class, bind).create();
		// This must happen before the viewer's setup, because a bindService issued while the
		// viewer is created is answered with the binder registered here.
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
		// setup() runs create, start and resume; onCreate opens the path of this intent's data
		// URI.
		LordedorViewerActivity viewer = Robolectric.buildActivity(LordedorViewerActivity.class, intent).setup().get();
		// Runs the work posted to the main looper during setup, such as the service's replies,
		// before the frame is read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup frame = viewer.findViewById(R.id.lordedor_viewer_frame);
		// Index 1 is the engine view, which onCreate appends after the child the layout frame
		// already holds.
		System.out.println("pages: " + ((LordedorOfficeEngineView) frame.getChildAt(1)).getNumberOfPages());

		View screen = viewer.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and draw fills it with real pixels
		// because of the NATIVE graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path resolves against the working directory, the project directory when run
		// by Maven.
		File png = new File("target/viewer.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
		// Runs the service's onDestroy, which releases the VEGAEye instance.
		service.destroy();
	}
}
