/*
 * Robolectric tests for the extras of an open conversation: the map picker that sends a point into
 * the chat box, the viewer for location messages, copying a message on long press, and image
 * messages loaded over HTTP and saved as PNG. Native graphics mode makes bitmaps, PNG encoding and
 * pixel reads real. setUp clears Picasso's singleton and the recorded scans, then stores Alice.
 * Most tests store a received message for her, open her conversation with openConversation, and
 * then act inside the windows it adds. Image tests serve a generated PNG from a local HttpServer,
 * which stopServer shuts down after each test. They wait for asynchronous loading or saving with
 * await, and the MediaScanner provider records the scan requests.
 */
package com.Zalvolio.GhostDialogs;

import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.net.*;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.Zalvolio.Classes.*;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.Message;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.GhostTestBase;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.*;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowZoomButtonsController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map picker, the location viewer and message extras, each from an open conversation. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapAndImageTest.ShadowZoomButtons.class)
public class MapAndImageTest extends GhostTestBase {

    /** The host's zoom buttons hold no controls; the map's calls on them do nothing here. */
    @Implements(ZoomButtonsController.class)
    public static class ShadowZoomButtons extends ShadowZoomButtonsController {
        @Implementation protected void setZoomInEnabled(boolean on) { }
        @Implementation protected void setZoomOutEnabled(boolean on) { }
        @Implementation protected void setVisible(boolean on) { }
    }

    /** The phone's media provider: records the files it is asked to scan. */
    public static class MediaScanner extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Each call is recorded as "method arg", which the image test compares with "scan_file
         * <path>". An empty Bundle is returned so that the caller gets a non-null reply.
         */
        public Bundle call(String method, String arg, Bundle extras) { scanned.add(method + " " + arg); return new Bundle(); }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The list is static because Robolectric, not the test, creates the provider instance. A
     * copy-on-write list lets entries be added from whichever thread saves the image while the
     * test polls isEmpty.
     */
    private static final List<String> scanned = new CopyOnWriteArrayList<String>();
    /**
     * The served PNG is filled with this colour, and pixels of the shown or saved image are
     * compared against it.
     */
    private static final int PHOTO_COLOUR = Color.rgb(200, 40, 90);
    private GhostContacts alice;
    private HttpServer server;
    /**
     * The field is volatile because the server's handler threads read it while the test thread
     * clears it.
     */
    private volatile boolean photoOnServer = true;

    @Before
    public void setUp() throws Exception {
        setStatic(Picasso.class, "singleton", null); // else it keeps the previous test's context
        scanned.clear();
        // Alice is the only ghost contact, so her card is at adapter position 0 in
        // openConversation.
        alice = addGhostContact("Alice", "5551234");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private void storeReceived(String text) {
        // The message is stored as a received SMS dated now and linked to Alice's id, so it shows
        // in her conversation.
        MessageRepository.insertOrUpdate(app, new Message(null, text, MessageType.SMS.getMessageCode(),
                MessageDirection.Received.getDirectionCode(), false, new Date(), alice.getId()));
    }

    /** Ghost on, tap the head, press Alice's card's messages button: her conversation is open. */
    private View openConversation() {
        activateGhost();
        tap(window(R.id.mGhostHead).findViewById(R.id.mGhostHead));
        settle(1500);
        ListView cards = (ListView) window(R.id.dialogLayout).findViewById(R.id.activity_googlecards_listview);
        // getContentView builds the card's expanded content directly, so no tap is needed to
        // expand the card before its messages button is pressed.
        DialogGhostContacts.getGhostAdapter().getContentView(0, null, cards)
                .findViewById(R.id.btn_ghost_messages).performClick();
        settle(1000);
        return window(R.id.dialogConvo);
    }

    private static View row(View convo, String text) {
        ListView list = (ListView) convo.findViewById(R.id.list_ghost_conversation);
        // Only laid-out rows are searched. If no message text matches exactly, an AssertionError
        // naming the text is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtMessage)).getText().toString().equals(text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Settles until the condition holds, at most 6 s. */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        // The loop settles in 100 ms steps until the condition holds or 6000 ms pass. The final
        // call then decides, so a timeout fails with the given message.
        long end = System.currentTimeMillis() + 6000;
        while (!done.call() && System.currentTimeMillis() < end) settle(100);
        assertTrue(what, done.call());
    }

    /** The phone has no data connection, so maps fetch no tiles. */
    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private View openMapPicker(View convo) {
        offline();
        // The extras panel is expanded before its map button is pressed.
        convo.findViewById(R.id.chat_expand).performClick();
        convo.findViewById(R.id.btn_Map).performClick();
        settle(400);
        // The picker window is found by its send button and is null once the picker closes.
        return window(R.id.btn_Send_coordinate);
    }

    @Test
    public void mapPickerCentresOnMyLocationAndSendsTheTappedPointIntoTheChatBox() {
        View convo = openConversation();
        View picker = openMapPicker(convo);
        MapView map = (MapView) picker.findViewById(R.id.mapview);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        // The same fix is set on every provider, so the map centres on it whichever provider the
        // app reads.
        for (String provider : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(provider, here);
        picker.findViewById(R.id.btnMyLocation).performClick();
        settle(200);
        // A tolerance of 0.01 degrees allows for rounding in the map's centre.
        assertEquals(48.8566, map.getMapCenter().getLatitude(), 0.01);
        assertEquals(2.3522, map.getMapCenter().getLongitude(), 0.01);

        long t = SystemClock.uptimeMillis();
        // An ACTION_UP at the map's centre is passed straight to
        // MapEventsOverlay.onSingleTapConfirmed, which skips gesture detection.
        MotionEvent centre = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2, 0);
        for (Overlay o : map.getOverlays()) {
            if (o instanceof MapEventsOverlay) o.onSingleTapConfirmed(centre, map);
        }
        // The tapped point is marked by an ItemizedIconOverlay added as the last overlay.
        assertTrue("point marked", map.getOverlays().get(map.getOverlays().size() - 1) instanceof ItemizedIconOverlay);

        ((EditText) picker.findViewById(R.id.edtMap)).setText("cafe, 5pm");
        picker.findViewById(R.id.btn_Send_coordinate).performClick();
        settle(500);
        String chat = ((EditText) convo.findViewById(R.id.edt_chat_textbox)).getText().toString();
        // The expected form is "(lat,lon,note) " with a trailing space. The latitude starts 48.85
        // and the longitude 2.35 because the tap was at the centre set just above.
        assertTrue(chat, chat.matches("\\(48\\.85\\d*,2\\.35\\d*,cafe, 5pm\\) "));
        assertNull("picker closed", window(R.id.btn_Send_coordinate));
        // No GPS location requests may remain once the picker has closed.
        assertTrue("GPS released", shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void mapPickerSendWithoutAPointToasts() {
        View convo = openConversation();
        View picker = openMapPicker(convo);
        // Send is pressed without tapping a point first.
        picker.findViewById(R.id.btn_Send_coordinate).performClick();
        settle(500);
        assertEquals(app.getString(R.string.toast_nomarker), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) convo.findViewById(R.id.edt_chat_textbox)).getText().toString());
        assertNotNull("picker stays open", window(R.id.btn_Send_coordinate));
    }

    /**
     * getDeclaredField looks only at the object's own class, not at its superclasses.
     */
    private static Object field(Object o, String name) throws Exception { // the pin keeps them
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void tappingALocationMessageOpensTheViewerWithAPinAndTheNote() throws Exception {
        // The note "Cafe, at 5" itself contains a comma, and the viewer shows it whole after the
        // title line.
        String text = "(48.8566,2.3522,Cafe, at 5)";
        storeReceived(text);
        offline();
        View convo = openConversation();
        row(convo, text).findViewById(R.id.txtMessage).performClick();
        settle(400);
        View viewer = window(R.id.btn_map_close);
        Marker pin = null;
        for (Overlay o : ((MapView) viewer.findViewById(R.id.mapview)).getOverlays()) {
            if (o instanceof Marker) pin = (Marker) o;
        }
        // If no Marker overlay exists, pin stays null and the reflection call fails.
        GeoPoint at = (GeoPoint) field(pin, "mPosition");
        assertEquals(48.8566, at.getLatitude(), 1e-6);
        assertEquals(2.3522, at.getLongitude(), 1e-6);
        MapView map = (MapView) viewer.findViewById(R.id.mapview);
        // The map is centred on the pin so that it lies on screen before it is tapped.
        map.getController().setCenter(at); // the user pans to the pin and taps it
        settle(300);
        Point tip = map.getProjection().toPixels(at, null);
        long t = SystemClock.uptimeMillis();
        // The tap lands 5 px above the pin's projected point, with down and up 50 ms apart.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tip.x, tip.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, tip.x, tip.y - 5, 0));
        settle(500);
        // The marker's info text is expected to be the map's last child view.
        TextView info = (TextView) map.getChildAt(map.getChildCount() - 1);
        assertTrue(info.isShown());
        assertEquals(app.getString(R.string.marker_title) + "\nCafe, at 5", info.getText().toString());

        viewer.findViewById(R.id.btn_map_close).performClick();
        settle(500);
        assertNull(window(R.id.btn_map_close));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue("GPS released", shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void longPressCopiesTheMessage() {
        storeReceived("See you at noon");
        View convo = openConversation();
        // A long press on the message text should copy it to the clipboard and show the copied
        // toast.
        row(convo, "See you at noon").findViewById(R.id.txtMessage).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("See you at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.toast_copied), ShadowToast.getTextOfLatestToast());
    }

    /** An image server on this machine: /photo.png while photoOnServer, 404 for anything else. */
    private String startServer() throws Exception {
        // The image is a 48x32 bitmap of one colour, so any pixel of any scaled copy keeps
        // PHOTO_COLOUR. PNG is lossless, so the quality of 100 does not change it.
        Bitmap photo = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO_COLOUR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();
        // Port 0 lets the system pick a free port, which the returned URL reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // no-store asks HTTP caches not to keep the response, so each fetch, including the
            // save after the photo is removed, reaches this handler.
            ex.getResponseHeaders().add("Cache-Control", "no-store");
            if (ex.getRequestURI().getPath().equals("/photo.png") && photoOnServer) {
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
            } else {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static boolean showsPhoto(ImageView view) {
        // A placeholder or an empty ImageView counts as not showing the photo.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == PHOTO_COLOUR;
    }

    @Test
    public void anImageMessageShowsTheImageFullScreenAndSavesItAsPng() throws Exception {
        // MediaScanner is registered under the MediaStore authority so the app's scan request
        // reaches it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        String url = startServer() + "/photo.png";
        storeReceived(url);
        ImageView attached = (ImageView) row(openConversation(), url).findViewById(R.id.imgAttachImg);
        // The image loads in the background, so the test polls instead of settling for a fixed
        // time.
        await("image shown", () -> showsPhoto(attached));
        assertEquals(View.VISIBLE, attached.getVisibility());

        attached.performClick();
        settle(400);
        ImageView full = (ImageView) window(R.id.imgFullscreen).findViewById(R.id.imgFullscreen);
        await("shown full screen", () -> showsPhoto(full));

        ((View) full.getParent()).findViewById(R.id.btn_save_image).performClick();
        // Saving finishes asynchronously, and the scan request is the last sign that the file
        // exists.
        await("scan requested", () -> !scanned.isEmpty());
        File saved = new File(Common.getAlbumStorageDir("GhostContact"), "photo.png");
        byte[] bytes = Files.readAllBytes(saved.toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The saved file must decode to the 48-pixel-wide image, and its centre pixel (24, 16)
        // must hold the served colour.
        assertEquals(48, png.getWidth());
        assertEquals(PHOTO_COLOUR, png.getPixel(24, 16));
        assertEquals(app.getString(R.string.toast_saved_image), ShadowToast.getTextOfLatestToast());
        // The scan was requested for the canonical path of the saved file.
        assertEquals("scan_file " + saved.getCanonicalPath(), scanned.get(0));
    }

    @Test
    public void anImageThatFailsToLoadIsHiddenAndCannotBeSaved() throws Exception {
        String base = startServer();
        // "/gone.png" gets a 404 from the server, while "/photo.png" still loads in the same
        // conversation.
        storeReceived(base + "/gone.png");
        storeReceived(base + "/photo.png");
        View convo = openConversation();
        View gone = row(convo, base + "/gone.png").findViewById(R.id.imgAttachImg);
        ImageView photo = (ImageView) row(convo, base + "/photo.png").findViewById(R.id.imgAttachImg);
        // An image that fails to load has its view set to GONE.
        await("failed image hidden", () -> gone.getVisibility() == View.GONE);
        await("other image shown", () -> showsPhoto(photo));
        assertEquals(View.VISIBLE, photo.getVisibility());

        photoOnServer = false; // the picture leaves the server before the user saves it
        photo.performClick();
        settle(400);
        window(R.id.imgFullscreen).findViewById(R.id.btn_save_image).performClick();
        String notSaved = app.getString(R.string.toast_not_saved);
        // The toast is polled because the failed download reports asynchronously.
        await("says not saved", () -> notSaved.equals(ShadowToast.getTextOfLatestToast()));
        // No file is written when the download fails.
        assertFalse(new File(Common.getAlbumStorageDir("GhostContact"), "photo.png").exists());
    }
}
