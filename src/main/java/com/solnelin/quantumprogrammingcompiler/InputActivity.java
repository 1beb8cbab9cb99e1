/*
 * Edits the input text for a quantum program, keeps it in a document picked through the system
 * document picker, and sends it with the program source to a remote compiler. The open document is
 * the static currentInputUri. Every successful load or save stores it in shared preferences, so it
 * carries over to new activity instances and restarts; onCreate falls back to an input.txt in the
 * files directory. MenuAction is the single entry point for menu items and Ctrl shortcuts, and it
 * first saves the editor text so that switching documents does not drop edits. Picker results
 * arrive in onActivityResult, which adopts the returned URI before loading or writing. run posts
 * to the server and, on failure, retries once under the shared GlobalVar.retryConnection flag
 * before asking GlobalVar to swap servers.
 */
package com.solnelin.quantumprogrammingcompiler;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.solnelin.quantumprogrammingcompiler.databinding.ActivityInputBinding;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

public class InputActivity extends AppCompatActivity {

    /**
     * hudCompile stays up for the whole request in run, including an automatic retry, and is
     * dismissed in the response or error callback.
     */
    private KProgressHUD hud, hudCompile;
    android.content.SharedPreferences sharedPref;
    ActivityInputBinding mViewDataBinding;
    /**
     * Request codes that onActivityResult matches; each picker launched from MenuAction uses one
     * of them.
     */
    public static int PICKFILE_RESULT_CODE = 100;
    public static int NEWFILE_RESULT_CODE = 101;
    public static int SAVEFILE_RESULT_CODE = 102;
    public static int SAVEFILEAS_RESULT_CODE = 103;
    /**
     * Static, so it outlives this activity instance and the next onCreate reuses it without
     * reading preferences; every load and save goes to whatever document it points to.
     */
    static Uri currentInputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String code = "";
        try {
            // This branch runs only on the first creation in this process. It restores the
            // document saved in preferences, defaulting to a FileProvider URI for input.txt in the
            // files directory; createNewFile does nothing if the file exists, so earlier sample
            // text is kept.
            if (currentInputUri == null) {
                // The last input file, else the sample input
                File sample = new File(getFilesDir(), "input.txt");
                sample.createNewFile();
                currentInputUri = Uri.parse(sharedPref.getString("currentInputUri",
                        FileProvider.getUriForFile(this, getPackageName() + ".provider", sample).toString()));
            }
            // loadFileUri reports its own errors with a dialog and returns "", so a stale URI from
            // preferences opens an empty editor.
            code = loadFileUri(currentInputUri);
        }
        catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
        }
        CodeModel model = new CodeModel(code, "txt");

        // Data binding
        mViewDataBinding = DataBindingUtil.setContentView(this, R.layout.activity_input);
        mViewDataBinding.setVariable(1, model);
        mViewDataBinding.setLifecycleOwner(this);
        // One-shot listener: the first text change after binding moves the caret to the end and
        // then unregisters itself, so later typing is unaffected.
        mViewDataBinding.editor.setOnTextChange(s -> {
            mViewDataBinding.editor.setOnTextChange(null);
            mViewDataBinding.editor.getTextProcessor().setSelection(mViewDataBinding.editor.getText().length());
        });

        // Activity settings
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setIcon(android.R.color.transparent);
        ab.setHomeAsUpIndicator(R.drawable.back);

        // HUD library settings
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait...")
                .setCancellable(false)
                .setAnimationSpeed(2);
        hudCompile = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Compiling...")
                .setCancellable(false)
                .setAnimationSpeed(2);

        // Load Settings
        loadSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_input, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        MenuAction(id);
        return super.onOptionsItemSelected(item);
    }

    public void MenuAction(int id) {
        // Every action, including home and run, first writes the editor text to the current
        // document, so a picker or finish never discards edits; action_save therefore writes
        // twice.
        saveFile(mViewDataBinding.editor.getText(), true);
        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.action_open) {
            // Select file
            Intent chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            chooseFile.setType("*/*");
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
            if (currentInputUri != null)
                chooseFile.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentInputUri);
            try {
                startActivityForResult(
                        chooseFile, PICKFILE_RESULT_CODE);
            } catch (android.content.ActivityNotFoundException ex) {
                // No document picker available
            }
        }
        else if (id == R.id.action_new) {
            // Create new file
            Intent newFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            newFile.setType("*/*");
            newFile.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentInputUri);
            // Suggests a name of just ".txt", which the user completes in the picker.
            newFile.putExtra(Intent.EXTRA_TITLE, ".txt");
            try {
                startActivityForResult(
                        newFile, NEWFILE_RESULT_CODE);
            } catch (android.content.ActivityNotFoundException ex) {
                // No document picker available
            }
        }
        else if (id == R.id.action_save) {
            saveFile(mViewDataBinding.editor.getText(), false);
        }
        else if (id == R.id.action_saveas) {
            // Save as
            Intent saveFileAs = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            saveFileAs.setType("*/*");
            if (currentInputUri != null)
                saveFileAs.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentInputUri);
            // Proposes the current file name: the title "[Input] prog.txt" becomes " prog.txt",
            // keeping the space after the tag.
            saveFileAs.putExtra(Intent.EXTRA_TITLE, getTitle().toString().replace("[Input]",""));
            try {
                startActivityForResult(
                        saveFileAs, SAVEFILEAS_RESULT_CODE);
            } catch (android.content.ActivityNotFoundException ex) {
                // No document picker available
            }
        }
        else if (id == R.id.action_clear) {
            // Clear file
            new MaterialDialog.Builder(this)
                    .title("Clear File")
                    .content("Are you sure you want to clear this file?")
                    .positiveText("Yes")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Clears only the editor; the empty text reaches the document on the
                            // next save, pause or menu action.
                            mViewDataBinding.editor.setText("", 1);
                        }
                    })
                    .negativeText("Cancel")
                    .show();
        }
        else if (id == R.id.action_run) {
            // The editor text is sent as program input; run takes the program itself from the
            // SOURCE intent extra.
            run(mViewDataBinding.editor.getText());
        }
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                           Intent data) {
        // A cancelled picker usually returns no Intent, so this leaves the current document and
        // editor untouched.
        if (data == null)
            return;
        if (requestCode == PICKFILE_RESULT_CODE || requestCode == NEWFILE_RESULT_CODE
                || requestCode == SAVEFILE_RESULT_CODE
                || requestCode == SAVEFILEAS_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                // The returned document becomes current before any load or save below, so saveFile
                // writes to the new document and stores it in preferences.
                currentInputUri = data.getData();
                String input = "";
                if (requestCode == PICKFILE_RESULT_CODE)
                    input = loadFileUri(currentInputUri);
                else if (requestCode == NEWFILE_RESULT_CODE) {
                    // A new document is written empty, and input stays "" so the editor is cleared
                    // to match.
                    saveFile("", true);
                }
                else if (requestCode == SAVEFILE_RESULT_CODE) {
                    input = mViewDataBinding.editor.getText();
                    saveFile(input, true);
                }
                else if (requestCode == SAVEFILEAS_RESULT_CODE) {
                    input = mViewDataBinding.editor.getText();
                    saveFile(input, true);
                }
                // For open this shows the loaded content, and for save-as it resets the editor to
                // the same text; in both cases the caret goes to the end.
                mViewDataBinding.editor.setText(input,1);
                mViewDataBinding.editor.getTextProcessor().setSelection(input.length());
            }
        }
    }

    /**
     * Reads the whole document as UTF-8 and adds '\n' after every line, so "a\nb" and "a\nb\n"
     * both come back as "a\nb\n". On success it updates the title, the preference and
     * currentInputUri. On failure it shows an error dialog and returns "" without changing any of
     * them.
     */
    public String loadFileUri(Uri input) {
        try {
            InputStream is = getContentResolver().openInputStream(input);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            StringBuilder total = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                total.append(line).append('\n');
            }
            reader.close();
            setTitle("[Input] " + getFileName(input));
            android.content.SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putString("currentInputUri", input.toString());
            // commit writes synchronously, so the URI is stored before the method returns.
            prefEditor.commit();
            currentInputUri = input;
            return total.toString();
        } catch (Exception e) {
            new MaterialDialog.Builder(this)
                    .title("❌ Error ❌")
                    .content("Error opening file")
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        }
                    })
                    .show();
            return "";
        }
    }

    /**
     * Resolves a title for the document. A URI containing the app's package, such as the
     * FileProvider sample, shows as "Sample Input"; a content URI uses the provider's
     * DISPLAY_NAME; otherwise the last path segment is used, so "/docs/q.txt" gives "q.txt".
     */
    public String getFileName(Uri uri) {
        if (uri.toString().contains("com.solnelin.quantumprogrammingcompiler")) {
            return "Sample Input";
        }
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            // With no '/' in the path, the whole path is kept.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Overwrites the current document with text. Mode "rwt" truncates first, so a shorter text
     * leaves no tail of the old contents. The bytes use the platform default charset, while
     * loadFileUri decodes UTF-8. On failure it shows an error dialog and leaves the title and
     * preferences unchanged.
     */
    public void saveFile(String text,Boolean changeSystem) {
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(currentInputUri, "rwt");
            out.write(text.getBytes());
            out.flush();
            out.close();
            setTitle("[Input] " + getFileName(currentInputUri));
            android.content.SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putString("currentInputUri", currentInputUri.toString());
            prefEditor.commit();
        } catch (Exception e) {
            new MaterialDialog.Builder(this)
                    .title("❌ Error ❌")
                    .content("Error saving file")
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Posts the program source and the input to the compile endpoint and handles the reply in the
     * callbacks. The screen stays on and hudCompile stays visible for the whole exchange; each
     * path that does not retry dismisses the HUD and clears the flag.
     */
    private void run(final String input) {
        hudCompile.show();
        String serverPath = "http://" + GlobalVar.getServer() + "/";
        // Each call, including a retry, measures its own elapsed time from here.
        final long tStart = System.currentTimeMillis();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AndroidNetworking.post(serverPath + "quantum-android/compile_quantum_dir_acc.php")
                .addBodyParameter("source", getIntent().getStringExtra("SOURCE"))
                .addBodyParameter("input", input)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Intent output = new Intent(InputActivity.this, OutputActivity.class);
                            double tElapsedSec = (System.currentTimeMillis() - tStart) / 1000.0;
                            // "killed" carries the process return code as text, and newlines are
                            // stripped before parsing, so "137\n" becomes 137. A missing field or
                            // a non-number lands in the catch below as an invalid reply.
                            int retcode = Integer.parseInt(response.getString("killed").replace("\n", ""));
                            if (retcode == 0) {
                                // A success re-arms the single automatic retry for the next
                                // failure.
                                GlobalVar.retryConnection = true;
                                output.putExtra("OUTPUT", response.getString("output"));
                                output.putExtra("SERVER_UID", response.getString("uid"));
                                output.putExtra("NUM_FILES", response.getString("num_files"));
                                output.putExtra("IS_ROOTED", getIntent().getBooleanExtra("IS_ROOTED", false));
                                startActivity(output);
                            } else if (retcode == 137)  // Resource limit exceeded
                            {
                                // A 137 after at least 5 seconds is treated as the program being
                                // killed for resources, and a faster 137 is handled like a
                                // connection failure: 7.2 s shows the resource message, while 1.5
                                // s goes to the retry path.
                                if (tElapsedSec >= 5) {
                                    new MaterialDialog.Builder(InputActivity.this)
                                            .title("Error")
                                            .content("Your program is taking too much resources and has been terminated!")
                                            .positiveText("OK")
                                            .show();
                                } else {
                                    // The first such failure clears the flag and resends the same
                                    // input once; the return skips the dismissal below, so the HUD
                                    // stays up for the retry. A second failure shows the
                                    // connection dialog and asks GlobalVar to switch servers.
                                    if (GlobalVar.retryConnection) {
                                        GlobalVar.retryConnection = false;
                                        run(input);
                                        return;
                                    } else {
                                        new MaterialDialog.Builder(InputActivity.this)
                                                .title("Internet Connection Error")
                                                .content("Please make sure that you are connected to the Internet.")
                                                .positiveText("OK")
                                                .show();
                                        GlobalVar.swapServer();
                                    }
                                }
                            } else {
                                // Any other non-zero code takes the same single-retry path.
                                if (GlobalVar.retryConnection) {
                                    GlobalVar.retryConnection = false;
                                    run(input);
                                    return;
                                } else {
                                    new MaterialDialog.Builder(InputActivity.this)
                                            .title("Internet Connection Error")
                                            .content("Please make sure that you are connected to the Internet.")
                                            .positiveText("OK")
                                            .show();
                                    GlobalVar.swapServer();
                                }
                            }
                        } catch (Exception e) {
                            new MaterialDialog.Builder(InputActivity.this)
                                    .title("Error")
                                    .content("The server sent an invalid reply.")
                                    .positiveText("OK")
                                    .show();
                        }
                        // Reached after a success, a shown dialog or an invalid reply, but never
                        // after a retry.
                        InputActivity.this.hudCompile.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    @Override
                    public void onError(ANError error) {
                        InputActivity.this.hudCompile.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        double tElapsedSec = (System.currentTimeMillis() - tStart) / 1000.0;
                        // A network error 20 to 30 seconds after sending is read as the program
                        // being stopped for resources: 25 s shows that message, while 3 s or 45 s
                        // go to the retry path.
                        if (tElapsedSec >= 20 && tElapsedSec <= 30) {
                            new MaterialDialog.Builder(InputActivity.this)
                                    .title("Error")
                                    .content("Your program is taking too much resources and has been terminated!")
                                    .positiveText("OK")
                                    .show();
                        } else {
                            // Unlike onResponse, this path has already dismissed the HUD above,
                            // and the recursive run shows it again.
                            if (GlobalVar.retryConnection) {
                                GlobalVar.retryConnection = false;
                                run(input);
                            } else {
                                new MaterialDialog.Builder(InputActivity.this)
                                        .title("Internet Connection Error")
                                        .content("Please make sure that you are connected to the Internet.")
                                        .positiveText("OK")
                                        .show();
                                GlobalVar.swapServer();
                            }
                        }
                    }
                });
    }

    private void loadSettings() {
        // Defaults apply when a preference was never set: 14sp text and every toggle on.
        mViewDataBinding.editor.getTextProcessor().setTextSize(TypedValue.COMPLEX_UNIT_SP , sharedPref.getInt("fontSize",14));
        mViewDataBinding.editor.getTextProcessor().setHighlightCurrentLine(sharedPref.getBoolean("lineHighlight",true));
        mViewDataBinding.editor.getTextProcessor().setHorizontallyScrolling(!sharedPref.getBoolean("wordWrap",true)); // Word wrap turns horizontal scrolling off
        mViewDataBinding.editor.getTextProcessor().setIndentLine(sharedPref.getBoolean("autoIndentation",true));
        mViewDataBinding.editor.setSyntaxHighlight(sharedPref.getBoolean("syntaxHighlight",true));
        mViewDataBinding.editor.getTextProcessor().setCodeCompletion(sharedPref.getBoolean("codeCompletion",true));
        mViewDataBinding.editor.getTextProcessor().setInsertBrackets(sharedPref.getBoolean("bracketCompletion",true));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the document up to date when the user leaves for the output
        // screen, another app or a picker.
        saveFile(mViewDataBinding.editor.getText(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalVar.resetServer();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.isCtrlPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_O:
                    MenuAction(R.id.action_open);
                    return true;
                case KeyEvent.KEYCODE_S:
                    MenuAction(R.id.action_save);
                    return true;
                case KeyEvent.KEYCODE_N:
                    if (event.isShiftPressed())
                        MenuAction(R.id.action_clear);
                    else
                        MenuAction(R.id.action_new);
                    return true;
                case KeyEvent.KEYCODE_R:
                    // Compile
                    MenuAction(R.id.action_run);
                    return true;
                case KeyEvent.KEYCODE_I:
                    // Manage input
                    MenuAction(R.id.action_input);
                    return true;
                default:
                    break;
            }
        }
        // Keys pressed without Ctrl, and unmatched letters, fall through to the default handling.
        return super.onKeyUp(keyCode, event);
    }
}
