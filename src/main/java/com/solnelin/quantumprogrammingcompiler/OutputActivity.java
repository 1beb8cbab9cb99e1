/*
 * Shows a run's result: the text from the OUTPUT extra, and one button per output image, NUM_FILES
 * of them, each with a URL built from the SERVER_UID extra. A button opens ImageViewerActivity
 * with its URL in IMAGE_URL, and the home arrow closes this screen.
 */
package com.solnelin.quantumprogrammingcompiler;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class OutputActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_output);

        // Miscellaneous stuff
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setIcon(android.R.color.transparent);
        ab.setHomeAsUpIndicator(R.drawable.back);
        setTitle("Output");
        ((TextView) findViewById(R.id.output)).setText(getIntent().getStringExtra("OUTPUT"));

        // One button per output image, each opens the image viewer
        LinearLayout images = findViewById(R.id.images);
        // NUM_FILES must arrive as a decimal string; "0" adds no buttons.
        int numFiles = Integer.parseInt(getIntent().getStringExtra("NUM_FILES"));
        for (int i = 1; i <= numFiles; i++) {
            // Images are numbered from 1, so with SERVER_UID "abc" and NUM_FILES "2" the URLs are
            // abc/1.pdf and abc/2.pdf; each button's lambda captures its own final copy.
            final String imageUrl = getIntent().getStringExtra("SERVER_UID") + "/" + i + ".pdf";
            Button image = new Button(this);
            image.setText("Image " + i);
            image.setOnClickListener(v -> {
                Intent viewer = new Intent(OutputActivity.this, ImageViewerActivity.class);
                viewer.putExtra("IMAGE_URL", imageUrl);
                startActivity(viewer);
            });
            images.addView(image);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
