/*
 * End-to-end tests of a run against a real HTTP server process, started once for the class from a
 * python3 script and stopped after the last test. Each test points both GlobalVar servers at it,
 * unless the test needs a first server that fails. A run builds InputActivity with the program in
 * SOURCE and the input in the editor, then picks Run. waitFor polls while it idles the main
 * looper, so that work posted from other threads gets to run. The tests check the OutputActivity
 * started, the error dialogs, the server swap, the image viewer's download and share, the wake
 * lock, and home on each screen.
 */
package com.solnelin.quantumprogrammingcompiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class RunTest extends AppTest {

    /**
     * The server process and its host:port, shared by every test in the class.
     */
    private static Process server;
    private static String address;

    // The compile server stand-in on a free port, stopping programs after 5 s
    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/compile_server.py", "0", "5")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The first line the server prints is read as its port; readLine blocks until that line
        // arrives.
        address = "localhost:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        // Both entries are the live server, so even after a swap the run still reaches it.
        GlobalVar.servers = new String[] {address, address};
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // At most 400 polls 50 ms apart, about 20 s, which is longer than the server's 5 s limit.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within the wait.
        assertTrue(done.getAsBoolean());
    }

    private static Activity run(String source, String input) throws Exception {
        InputActivity activity = Robolectric.buildActivity(InputActivity.class,
                new Intent().putExtra("SOURCE", source)).setup().get();
        // The editor holds the input text that goes with the run.
        activity.mViewDataBinding.editor.setText(input, 1);
        activity.MenuAction(R.id.action_run);
        return activity;
    }

    private static Activity outputOf(Activity input) throws Exception {
        waitFor(() -> shadowOf(input).peekNextStartedActivity() != null);
        // Builds OutputActivity from the very intent that the run started, with its extras.
        return Robolectric.buildActivity(OutputActivity.class, shadowOf(input).getNextStartedActivity()).setup().get();
    }

    private static String dialogTitle() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    @Test
    public void runShowsTheProgramsOutput() throws Exception {
        // For input "3\n" the program prints '|0>' three times and a newline.
        Activity output = outputOf(run("n = int(input())\nprint('|0>' * n)", "3\n"));
        assertEquals("|0>|0>|0>\n", ((TextView) output.findViewById(R.id.output)).getText().toString());
        // One button means the run reported NUM_FILES "1", since OutputActivity adds a button per
        // file.
        assertEquals(1, ((LinearLayout) output.findViewById(R.id.images)).getChildCount());
    }

    @Test
    public void aProgramStoppedAtTheTimeLimitIsReported() throws Exception {
        // An endless loop is stopped at the 5 s limit, and the run ends in the Error dialog.
        run("while True: pass", "");
        assertEquals("Error", dialogTitle());
    }

    @Test
    public void withNoServerTheRunIsRetriedOnceThenTheServerIsSwapped() throws Exception {
        // The socket is bound on port 0 and then closed, which leaves a port where nothing
        // listens, so connections to the first server are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            GlobalVar.servers = new String[] {"localhost:" + closed.getLocalPort(), address};
        }
        run("print(1)", "");
        assertEquals("Internet Connection Error", dialogTitle());
        // After the failed retry, getServer gives the second entry and retryConnection is false.
        assertEquals(address, GlobalVar.getServer());
        assertEquals(false, GlobalVar.retryConnection);
    }

    @Test
    public void anOutputImageIsDownloadedShownAndShared() throws Exception {
        Activity output = outputOf(run("open('bell.pdf', 'wb').write(b'%PDF-1.4 bell')", ""));
        LinearLayout images = (LinearLayout) output.findViewById(R.id.images);
        // With one PDF written, the run reports two image buttons; the click on the second opens
        // the viewer.
        assertEquals(2, images.getChildCount());
        images.getChildAt(1).performClick();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(output).getNextStartedActivity()).setup().get();
        File image = new File(viewer.getFilesDir(), "image.pdf");
        // The progress dialog closes when the download ends, and in the 404 test also when it
        // fails.
        waitFor(() -> !viewer.mProgressDialog.isShowing());
        assertArrayEquals("%PDF-1.4 bell".getBytes(), Files.readAllBytes(image.toPath()));

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals("application/pdf", share.getType());
        assertEquals(Uri.parse("content://com.solnelin.quantumprogrammingcompiler.provider/files/image.pdf"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aMissingImageShowsTheDownloadError() throws Exception {
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent().putExtra("IMAGE_URL", "none/1.pdf")).setup().get();
        waitFor(() -> !viewer.mProgressDialog.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error: Server returned HTTP 404"));
    }

    @Test
    public void cancellingADownloadReleasesTheWakeLock() throws Exception {
        // The OS accepts connections on this socket, but nothing ever reads or answers, so the
        // download waits until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            GlobalVar.servers = new String[] {"localhost:" + silent.getLocalPort(), address};
            ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                    new Intent().putExtra("IMAGE_URL", "none/1.pdf")).setup().get();
            // Cancelling the dialog must end the download and release the wake lock held for it.
            viewer.mProgressDialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void backLeavesEachScreen() {
        Activity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        ((InputActivity) input).MenuAction(android.R.id.home);
        Activity output = Robolectric.buildActivity(OutputActivity.class,
                new Intent().putExtra("NUM_FILES", "0")).setup().get();
        output.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(input.isFinishing() && output.isFinishing() && viewer.isFinishing());
    }
}
