/*
 * Checks GPS tagging of camera scans under Robolectric. location() switches location services and
 * the GPS and network providers on or off through the shadow LocationManager, and then the camera
 * tab is opened with or without the fine location permission. One test holds a still until a fix
 * arrives, then checks that the fix goes out with the search as clicker-gps and is stored against
 * the page. The other two check the permission request and the settings dialog shown when location
 * is off.
 */
package jp.co.velralio.tamago.clicker.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import jp.co.velralio.tamago.clicker.AppDriver;
import jp.co.velralio.tamago.clicker.controller.store.PageCaptureLocationStore;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import standins.RecognitionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GPS tagging of scans.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScanDevice.Frame.class, ScanDevice.Session.class})
public class ScanGpsTest {

    // Location as a whole and both providers are set together, so the camera tab sees either all
    // of them on or all of them off.
    private static void location(boolean on) {
        ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(on);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void aStillHeldForTheFixCarriesItAndThePageKeepsIt() throws Exception {
        location(true);
        // The tab is opened with ACCESS_FINE_LOCATION granted, which the permission test below
        // leaves out.
        ScanApp.openCameraTab(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.681236);
        fix.setLongitude(139.767125);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // The capture is requested before any frame or fix exists.
        ScanApp.tap();
        // The still comes while the GPS has no fix yet (GPSInfoWaitBeforeRVSSend holds it); the
        // fix follows, reported to the camera screen's location manager.
        ScanDevice.deliver(ScanApp.fragment.cameraHelper, ScanApp.photo("spring"));
        shadowOf((LocationManager) ScanApp.camera.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling lets the held still be sent once the fix has been reported.
        AppDriver.idle(1000);

        // The value joins latitude, longitude and accuracy with commas: 35.681236, 139.767125 and
        // 8 give 35.681236,139.767125,8.
        assertEquals("35.681236,139.767125,8", RecognitionServer.searches.get(0).get("clicker-gps"));
        // The page is found by its server id spring-1 and its capture location by the local page
        // id. The coordinates must match within 1e-6 degrees.
        PageCaptureLocation stored = PageCaptureLocationStore.findByPageId(ScanApp.app,
                PageDao.findPagesByServerId(ScanApp.app, "spring-1").get(0).pageId);
        assertEquals(35.681236, stored.latitude, 1e-6);
        assertEquals(139.767125, stored.longitude, 1e-6);
    }

    @Test
    public void withoutLocationPermissionTheCameraTabAsksForIt() throws Exception {
        location(true);
        ScanApp.openCameraTab();
        // Without the permission the tab requests it itself. Request code 2 tells this request
        // apart from the storage request that ScanPickTest answers with code 3.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf((Activity) ScanApp.tabs).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf((Activity) ScanApp.tabs).getLastRequestedPermission().requestCode);
    }

    @Test
    public void withLocationOffTheCameraTabOffersItsSettings() throws Exception {
        location(false);
        ScanApp.openCameraTab(Manifest.permission.ACCESS_FINE_LOCATION);
        // With every provider off, opening the tab shows this dialog as the latest alert.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Location services are off. Turn them on in the settings.", shadowOf(dialog).getMessage());
        // Pressing the negative button starts ACTION_LOCATION_SOURCE_SETTINGS.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);
        Intent settings = AppDriver.started();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }
}
