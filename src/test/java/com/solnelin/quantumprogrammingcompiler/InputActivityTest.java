/*
 * Robolectric tests of InputActivity's file handling: what the editor holds at start, then new,
 * open, save, save as, clear, and the error dialog for a file that cannot be opened. Each test
 * builds the activity and drives it by Ctrl key events or MenuAction. The pick helper answers the
 * document picker, and the test then reads the editor, the title, the files written, and the
 * static currentInputUri. The picked documents are real files in a temporary folder, handed over
 * as file URIs. The app's own input.txt lives in the Robolectric files dir.
 */
package com.solnelin.quantumprogrammingcompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.PopupMenu;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class InputActivityTest extends AppTest {

    @Rule
    public TemporaryFolder documents = new TemporaryFolder();
    /**
     * The app's files dir, where the activity keeps input.txt; it is read in setUp so it belongs
     * to this test's application.
     */
    private File filesDir;

    @Before
    public void setUp() {
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * setup() runs the lifecycle up to a resumed, visible activity, with program text passed in
     * SOURCE.
     */
    private InputActivity start() {
        return Robolectric.buildActivity(InputActivity.class, new Intent().putExtra("SOURCE", "print(input())"))
                .setup().get();
    }

    // A file as a document picker hands it over: outside the app's own files
    private File file(String name, String text) throws Exception {
        // newFile throws if the name already exists, so each test uses its own file names.
        File file = documents.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    // Delivers the picker's answer to the request that the activity started, as Android does
    private Intent pick(InputActivity activity, File file) {
        // Takes the next request started for a result, so each call uses up one picker launch;
        // with none pending, .intent fails on null.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result goes back under the request's own code, so onActivityResult takes the branch
        // that matches the action the activity started.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return request;
    }

    private static KeyEvent ctrl(int keyCode, int meta) {
        // Shortcuts are sent as key-up events with Ctrl held; meta adds Shift, as in Ctrl+Shift+N.
        return new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, KeyEvent.META_CTRL_ON | meta);
    }

    @Test
    public void startShowsTheSampleInputWithTheSettingsAndTheMenu() throws Exception {
        // input.txt is seeded before start, so the editor must load it and put the cursor at its
        // end, offset 4 for "1 2\n".
        Files.write(new File(filesDir, "input.txt").toPath(), "1 2\n".getBytes("UTF-8"));
        // commit writes at once, before the activity reads the setting; wordWrap false must show
        // as horizontal scrolling.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("wordWrap", false).commit();
        InputActivity activity = start();

        assertEquals("[Input] Sample Input", activity.getTitle().toString());
        assertEquals("1 2\n", activity.mViewDataBinding.editor.getText());
        assertEquals(4, activity.mViewDataBinding.editor.getTextProcessor().getSelectionStart());
        assertTrue(activity.mViewDataBinding.editor.getTextProcessor().isHorizontallyScrollable());
        assertEquals(null, ShadowDialog.getLatestDialog());
        // A PopupMenu supplies a real Menu to fill; 6 is the item count the options menu must
        // have.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals(6, menu.size());
        assertEquals("Run", menu.findItem(R.id.action_run).getTitle());
    }

    @Test
    public void openFillsTheEditorAndIsReopenedAtTheNextStart() throws Exception {
        InputActivity activity = start();
        activity.onKeyUp(KeyEvent.KEYCODE_O, ctrl(KeyEvent.KEYCODE_O, 0));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(activity, file("qubits.txt", "3\n")).getAction());

        assertEquals("3\n", activity.mViewDataBinding.editor.getText());
        assertEquals("[Input] qubits.txt", activity.getTitle().toString());
        // Clearing the static field imitates a new process, so the reopened text proves the chosen
        // file is remembered elsewhere too.
        InputActivity.currentInputUri = null;
        assertEquals("3\n", start().mViewDataBinding.editor.getText());
    }

    @Test
    public void newWritesAnEmptyFileAndClearsTheEditor() throws Exception {
        InputActivity activity = start();
        activity.mViewDataBinding.editor.setText("5", 1);
        activity.onKeyUp(KeyEvent.KEYCODE_N, ctrl(KeyEvent.KEYCODE_N, 0));
        // The picked file starts with "old", so reading "" afterwards proves New empties it.
        File created = file("new.txt", "old");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(activity, created).getAction());

        assertEquals("", read(created));
        assertEquals("", activity.mViewDataBinding.editor.getText());
        assertEquals("[Input] new.txt", activity.getTitle().toString());
        // The "5" typed before New ends up in input.txt, so the edit is saved before the editor is
        // cleared.
        assertEquals("5", read(new File(filesDir, "input.txt")));
    }

    @Test
    public void saveAndPauseWriteTheEditorToTheCurrentFile() throws Exception {
        File input = new File(filesDir, "input.txt");
        // The controller is kept so that pause() can drive onPause later; no SOURCE extra is given
        // here.
        org.robolectric.android.controller.ActivityController<InputActivity> controller =
                Robolectric.buildActivity(InputActivity.class).setup();
        controller.get().mViewDataBinding.editor.setText("0 1", 1);
        controller.get().onKeyUp(KeyEvent.KEYCODE_S, ctrl(KeyEvent.KEYCODE_S, 0));
        assertEquals("0 1", read(input));

        controller.get().mViewDataBinding.editor.setText("1 0", 1);
        // Pause alone, with no Ctrl+S, must write the second text.
        controller.pause();
        assertEquals("1 0", read(input));
    }

    @Test
    public void saveAsWritesTheTextToTheNewFileThatBecomesCurrent() throws Exception {
        InputActivity activity = start();
        activity.mViewDataBinding.editor.setText("H 0", 1);
        activity.MenuAction(R.id.action_saveas);
        File copy = documents.newFile("copy.txt");
        Intent request = pick(activity, copy);

        // The suggested name is the title minus its "[Input]" prefix, so "[Input] Sample Input"
        // gives " Sample Input" with the leading space kept.
        assertEquals(" Sample Input", request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("H 0", read(copy));
        assertEquals(Uri.fromFile(copy), InputActivity.currentInputUri);
        assertEquals("[Input] copy.txt", activity.getTitle().toString());
    }

    @Test
    public void clearAsksFirstAndEmptiesTheEditorOnYes() {
        InputActivity activity = start();
        activity.mViewDataBinding.editor.setText("CNOT", 1);
        // Ctrl+Shift+N asks before clearing; answering No must keep the text.
        activity.onKeyUp(KeyEvent.KEYCODE_N, ctrl(KeyEvent.KEYCODE_N, KeyEvent.META_SHIFT_ON));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("CNOT", activity.mViewDataBinding.editor.getText());

        activity.MenuAction(R.id.action_clear);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The main looper is idled before the check, so a clear done through posted work is
        // counted too.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", activity.mViewDataBinding.editor.getText());
    }

    @Test
    public void aFileThatCannotBeOpenedShowsTheErrorDialog() {
        InputActivity activity = start();
        activity.MenuAction(R.id.action_open);
        // missing.txt is never created, so opening its URI fails and the error dialog appears.
        pick(activity, new File(documents.getRoot(), "missing.txt"));

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error opening file", dialog.getContentView().getText().toString());
        // After the error, the editor still takes edits.
        activity.mViewDataBinding.editor.setText("X", 1);
        assertEquals("X", activity.mViewDataBinding.editor.getText());
    }
}
