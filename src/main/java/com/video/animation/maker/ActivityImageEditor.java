/*
 * Loads an image from a URI on a background thread, shows it in an ImageEditorView for rotating,
 * flipping and centring from the menu, and on save writes the edited bitmap as a PNG to the
 * destination path. The launch extras written by createIntent are read back in onCreate, which
 * rejects the launch if any is missing. LoadImageTask and SaveImageTask each show a non-cancelable
 * progress dialog while they run. Saving always finishes the activity, returning the source URI,
 * destination URI and crop rect on success.
 */
package com.video.animation.maker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.video.animation.maker.widget.ImageEditorView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityImageEditor extends BaseStorageActivity {

    /**
     * Keys of the result Intent filled by SaveImageTask; the launch extras use separate literal
     * keys such as "imageSrc".
     */
    public static String
            EXTRA_IMAGE_SRC = "image_src",
            EXTRA_IMAGE_DST = "image_dst",
            EXTRA_TARGET_CROP_RECT = "target_crop_rect";

    /**
     * destWidth and destHeight become the editor view size; passing -1 for either makes onCreate
     * reject the launch, since -1 is the default it reads as missing.
     */
    public static Intent createIntent(Context context, Uri imageSrc, boolean srcFromMediaStore, Uri imageDst, int destWidth, int destHeight) {
        Intent intent = new Intent(context, ActivityImageEditor.class);
        intent.putExtra("imageSrc", imageSrc);
        intent.putExtra("srcFromMediaStore", srcFromMediaStore);

        intent.putExtra("imageDst", imageDst);
        intent.putExtra("dstWidth", destWidth);
        intent.putExtra("dstHeight", destHeight);
        return intent;
    }

    /**
     * destUri must name a file path, because saving opens a FileOutputStream on destUri.getPath().
     */
    private Uri sourceUri, destUri;
    private ImageEditorView imageEditorView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_image_editor);
        setupToolbar((Toolbar) findViewById(R.id.toolbar));
        getActionBarCompat().setDisplayShowCustomEnabled(true);
        getActionBarCompat().setDisplayShowTitleEnabled(false);

        // The custom view replaces the title and acts as the save button; a click on it starts
        // SaveImageTask.
        getActionBarCompat().setCustomView(R.layout.action_bar_save_button);
        getActionBarCompat().getCustomView().setOnClickListener(saveClickListener);

        imageEditorView = (ImageEditorView) findViewById(R.id.imageEditor);

        Intent intent = getIntent();
        sourceUri = intent.getParcelableExtra("imageSrc");
        boolean srcFromMediaStore = intent.getBooleanExtra("srcFromMediaStore", false);
        destUri = intent.getParcelableExtra("imageDst");
        int viewW = intent.getIntExtra("dstWidth", -1);
        int viewH = intent.getIntExtra("dstHeight", -1);

        // Any missing extra ends the activity with result code -10, which is neither RESULT_OK nor
        // RESULT_CANCELED, before any loading starts.
        if (sourceUri == null || destUri == null || (-1 == viewW) || (-1 == viewH)) {
            Toast.makeText(this, "Invalid params!", Toast.LENGTH_SHORT).show();
            setResult(-10);
            finish();
        } else {
            // The view size is set before the load starts, so the bitmap arrives at a view that
            // already knows its target size.
            imageEditorView.setViewSize(viewW, viewH);
            new LoadImageTask().startLoad(sourceUri, srcFromMediaStore);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_edit_image_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.menu_scale_to_fit) {
            imageEditorView.centerImage();

        } else if (id == R.id.menu_rotate_clockwise) {
            imageEditorView.rotateRight();

        } else if (id == R.id.menu_rotate_counterclockwise) {
            imageEditorView.rotateLeft();

        } else if (id == R.id.menu_flip_horizontal) {
            imageEditorView.flipHorizontal();

        } else if (id == R.id.menu_flip_vertical) {
            imageEditorView.flipVertical();

        } else {
            // Ids not matched above return false so the item stays unhandled.
            handled = false;
        }

        return handled;
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new task is built per click; the bitmap from getEditedImageSource is handed over
            // and the task recycles it after writing.
            new SaveImageTask(ActivityImageEditor.this, sourceUri, destUri, imageEditorView.getEditedImageSource(), imageEditorView.getTargetCropRect()).startSave();
        }
    };

    @Override
    public void onStorageStateChanged(boolean writable) {
    }

    /**
     * Static nested class, so it holds only the activity passed in and not an implicit outer
     * reference.
     */
    private static final class SaveImageTask extends AsyncTask<Void, Void, Integer> {
        private Activity activity;
        private Uri sourceUri, destUri;
        private Bitmap editedBitmap;
        private Intent resultIntent;
        private Rect cropRect;
        private ProgressDialog progressDialog;

        private SaveImageTask(
                Activity activity, Uri sourceImgUri, Uri destImgUri,
                Bitmap editedBitmap, Rect targetCropRect) {
            this.activity = activity;
            this.sourceUri = sourceImgUri;
            this.destUri = destImgUri;
            this.editedBitmap = editedBitmap;
            // Starts empty; the extras are added only after a successful write, but
            // finishWithResult sends it back whatever the result.
            this.resultIntent = new Intent();
            this.cropRect = targetCropRect;
        }

        public void startSave() {
            execute();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getText(R.string.dialog_progress_saving));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        /**
         * Returns RESULT_OK only when the bitmap is non-null and opening, compressing and writing
         * threw nothing; otherwise RESULT_CANCELED.
         */
        protected Integer saveBitmap(Void... params) {
            int result = RESULT_CANCELED;
            if (editedBitmap != null) {
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(destUri.getPath());
                    editedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    resultIntent.putExtra(EXTRA_IMAGE_SRC, sourceUri);
                    resultIntent.putExtra(EXTRA_IMAGE_DST, destUri);
                    resultIntent.putExtra(EXTRA_TARGET_CROP_RECT, cropRect);
                    result = RESULT_OK;
                } catch (Exception e) {
                    Log.e("ActivityImageEditor", "", e);
                } finally {
                    // The stream is closed in finally so a failed compress does not leave the file
                    // handle open.
                    if (null != stream) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // Recycled whether or not the write succeeded, so the bitmap must not be drawn
                // after this point.
                editedBitmap.recycle();
                editedBitmap = null;
            }
            return result;
        }

        protected void finishCancelled(Integer result) {
            dismissProgress();
            activity.setResult(RESULT_CANCELED);
            activity.finish();
        }

        /**
         * A RESULT_CANCELED from saveBitmap also arrives here, with a result Intent that then has
         * no extras.
         */
        protected void finishWithResult(Integer result) {
            dismissProgress();
            activity.setResult(result, resultIntent);
            activity.finish();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return saveBitmap(params);
        }

        @Override
        protected void onCancelled(Integer i) {
            finishCancelled(i);
        }

        @Override
        protected void onPostExecute(Integer i) {
            finishWithResult(i);
        }

        /**
         * Skips dismissing when the activity is finishing or destroyed; isDestroyed exists only
         * from API 17, so older devices check isFinishing alone. Any exception from dismiss is
         * swallowed.
         */
        private void dismissProgress() {
            boolean isDead = activity.isFinishing();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isDead |= activity.isDestroyed();
            }
            if (progressDialog.isShowing() && !isDead) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Inner class, so it calls the activity's methods and reads imageEditorView directly.
     */
    final class LoadImageTask extends AsyncTask<Uri, Void, Bitmap> {
        private boolean useMediaStore;
        private Uri sourceUri;
        private ProgressDialog progressDialog;

        private LoadImageTask() {
        }

        /**
         * Arguments are kept in fields and execute() gets none, so loadBitmap reads the fields and
         * ignores its varargs.
         */
        public void startLoad(Uri source, boolean srcFromMediaStore) {
            this.sourceUri = source;
            this.useMediaStore = srcFromMediaStore;
            execute();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ActivityImageEditor.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getText(R.string.dialog_progress_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        /**
         * Uses the content resolver for MediaStore URIs and decodes the URI's path as a file
         * otherwise; returns null when either read fails.
         */
        protected Bitmap loadBitmap(Uri... imageUri) {
            Bitmap result = null;
            if (useMediaStore) {
                try {
                    result = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);
                } catch (FileNotFoundException ex) {
                    Log.w("ActivityImageEditor", "LoadImage.doInBackground()", ex);
                } catch (IOException ex) {
                    Log.w("ActivityImageEditor", "LoadImage.doInBackground()", ex);
                }
            } else {
                result = BitmapFactory.decodeFile(sourceUri.getPath());
            }
            return result;
        }

        /**
         * Used only on cancel: it dismisses the dialog but sets no result and does not finish.
         */
        protected void dismissProgress(Bitmap result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        protected void onBitmapLoaded(Bitmap result) {
            boolean isDead = isFinishing();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isDead |= isDestroyed();
            }
            if (progressDialog.isShowing() && !isDead) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                } catch (Exception ignored) {
                }
            }
            // A failed load shows a toast and finishes with RESULT_CANCELED, so the editor is
            // never shown empty.
            if (result == null) {
                Toast.makeText(getApplicationContext(), R.string.toast_error_load_image_failed, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            } else {
                imageEditorView.setImageSource(result);
            }
        }

        @Override
        protected Bitmap doInBackground(Uri... imageUri) {
            return loadBitmap(imageUri);
        }

        @Override
        protected void onCancelled(Bitmap result) {
            dismissProgress(result);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onBitmapLoaded(result);
        }
    }
}
