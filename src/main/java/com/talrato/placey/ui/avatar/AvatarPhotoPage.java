/*
 * Lets the user drag, pinch-zoom and twist an avatar photo inside a square frame, adjust its
 * brightness, then crop what is shown and return it as a saved face-sheet image. launch() hands
 * over the bitmap and provider string through fields, and onFragmentCreated sizes the frame, shows
 * the bitmap and installs the touch and brightness listeners. Each gesture edits currentMatrix,
 * which is pushed to the ImageView on every touch event. The OK menu item snapshots the view's
 * drawing cache, crops it, and posts exportFaceBitmap, which tiles the crop into a 512x512 sheet,
 * writes it to a file and sets the page result.
 */
package com.talrato.placey.ui.avatar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.BitmapUtils;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.HorizontalBrightnessBar;

import java.io.File;

public class AvatarPhotoPage extends LayerFragment {
    /**
     * The instance's hash code serves as the menu group id, so onOptionsItemSelected can tell this
     * page's OK item apart from items other fragments add to the same menu.
     */
    private final int menuGroupId;

    /**
     * Set only by launch(); it is the untouched source both for display and for every brightness
     * adjustment.
     */
    private Bitmap avatarBitmap;
    private String provider;

    @BindView(R.id.face_image_layout)
    RelativeLayout faceImageLayout;
    @BindView(R.id.face_image)
    ImageView faceImage;
    @BindView(R.id.brightness_bar)
    HorizontalBrightnessBar brightnessBar;

    public AvatarPhotoPage() {
        menuGroupId = hashCode();
    }

    @Override public int getLayoutResId() { return R.layout.avatar_photo_page; }

    @Override public void onInvalidateToolbar(AppToolbar bar) {
        super.onInvalidateToolbar(bar);
        bar.setTitle(R.string.edit);
    }

    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);
        setScreenName("AvatarWardrobeEditFacePublishView");
        Analytics.logEvent("AvatarWardrobe_EditFacePublishView");

        // The bound views are used here, so this must run after binding; the bitmap is set before
        // listeners so the first brightness change has a picture to replace.
        resizeFaceLayout();
        faceImage.setImageBitmap(avatarBitmap);
        setupTouchListeners();
    }

    /**
     * Makes both the frame and the image a square as wide as the screen, so the later crop ratios
     * apply to a square view.
     */
    private void resizeFaceLayout() {
        postToHandler(() -> {
            faceImageLayout.getLayoutParams().width = DisplayUtils.getScreenWidth();
            faceImageLayout.getLayoutParams().height = DisplayUtils.getScreenWidth();
            faceImageLayout.requestLayout();

            faceImage.getLayoutParams().height = faceImageLayout.getLayoutParams().height;
            faceImage.getLayoutParams().width = faceImageLayout.getLayoutParams().width;
            faceImage.requestLayout();
        });
    }

    /**
     * currentMatrix is what the view displays; savedMatrix is a snapshot taken when a gesture
     * starts, and each move rebuilds currentMatrix from it instead of adding to the previous move.
     */
    private Matrix currentMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * 0 means no gesture, 1 a one-finger drag, 2 a two-finger pinch.
     */
    private int touchMode = 0;
    private PointF lastTouchPoint = new PointF();
    private PointF scaleCenter = new PointF();
    private float startSpacing = 1f;
    private float startAngle = 0f;
    private float lastAngle = 0f;
    /**
     * Non-null only while two fingers are down; its presence is what enables rotation during a
     * move.
     */
    private float[] touchPoints = null;

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners() {
        faceImage.setOnTouchListener(new View.OnTouchListener() {
            // Running total of rotation across finished gestures; it is only logged.
            private float lastDegree = 0f;
            private float deltaDegree;

            private void midPoint(PointF point, MotionEvent event) {
                point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
            }

            private float spacing(MotionEvent event) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }

            private float angleOf(MotionEvent event) {
                double deltaX = event.getX(0) - event.getX(1);
                double deltaY = event.getY(0) - event.getY(1);
                return (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                // Masking strips the pointer index so secondary-finger down and up events match
                // their cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(currentMatrix);
                        lastTouchPoint.set(event.getX(), event.getY());
                        touchMode = 1;

                        touchPoints = null;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        startSpacing = spacing(event);
                        // Under 10 px the fingers are treated as one point, which also keeps the
                        // later spacing / startSpacing ratio from dividing by a near-zero value.
                        if (startSpacing > 10f) {
                            savedMatrix.set(currentMatrix);
                            midPoint(scaleCenter, event);
                            touchMode = 2;
                        }

                        touchPoints = new float[4];
                        touchPoints[0] = event.getX(0);
                        touchPoints[1] = event.getX(1);
                        touchPoints[2] = event.getY(0);
                        touchPoints[3] = event.getY(1);
                        startAngle = angleOf(event);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one of two fingers ends the gesture, so the remaining finger
                        // does not drag until a fresh ACTION_DOWN.
                        touchMode = 0;
                        touchPoints = null;
                        break;
                    case MotionEvent.ACTION_UP:
                        lastDegree = lastDegree + deltaDegree;
                        deltaDegree = 0f;
                        Logger.debug("[test rotation] lastDegree -> " + lastDegree);
                        touchMode = 0;
                        touchPoints = null;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            // Translation is the total offset since ACTION_DOWN applied to the
                            // snapshot: moving from (100,100) to (130,90) always gives (+30,-10),
                            // whatever moves came between.
                            currentMatrix.set(savedMatrix);
                            float dx = event.getX() - lastTouchPoint.x; // delta x since ACTION_DOWN
                            float dy = event.getY() - lastTouchPoint.y; // delta y since ACTION_DOWN
                            currentMatrix.postTranslate(dx, dy);
                        } else if (touchMode == 2) {
                            float spacing = spacing(event);
                            if (spacing > 10f) {
                                currentMatrix.set(savedMatrix);
                                // The scale is relative to the spacing at the second finger's
                                // touch: 200 px grown to 300 px gives 1.5, applied about the
                                // starting midpoint.
                                float s = spacing / startSpacing;
                                currentMatrix.postScale(s, s, scaleCenter.x, scaleCenter.y);
                            }
                            if (touchPoints != null) {
                                lastAngle = angleOf(event);
                                deltaDegree = lastAngle - startAngle;
                                float[] m = new float[9];
                                currentMatrix.getValues(m); //[scaleX, skewX, transX, skewY, scaleY, transY, 0, 0, 1]
                                float dx = m[2];
                                float dy = m[5];
                                float scale = m[0];
                                // The pivot is the matrix translation plus half the view size
                                // times the x scale; for a 1080 px view, scale 1.5 and translation
                                // (-100,-50) it is (710,760).
                                float fx = view.getWidth() / 2 * scale;
                                float fy = view.getHeight() / 2 * scale;
                                currentMatrix.postRotate(deltaDegree, dx + fx, dy + fy);
                            }
                        }
                        break;
                }
                // Runs for every action, and returning true consumes the event so the view keeps
                // receiving the move stream.
                view.setImageMatrix(currentMatrix);
                return true;
            }
        });

        brightnessBar.setOnProgressChangedListener(new HorizontalBrightnessBar.OnProgressChangedListener() {
            @Override
            public void onProgressFinished(float progress) {
            }

            @Override
            public void onProgressChanged(float progress) {
                // Progress is centred on 0.5 and positive values are halved while negative ones
                // are quartered: progress 1 gives 0.25 and progress 0 gives -0.125.
                float brightness = progress - 0.5f;
                int tolerance = brightness >= 0 ? 2 : 4;
                brightness = brightness / tolerance;

                // Always starts from avatarBitmap, so repeated slider moves do not compound.
                Bitmap adjustedBitmap = BitmapUtils.adjustBrightness(avatarBitmap, brightness);
                faceImage.setImageBitmap(adjustedBitmap);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // When nested in a parent fragment, items already in the menu are cleared so only this
        // page's OK item shows.
        if (getParentFragment() != null) {
            menu.clear();
        }

        menu.add(menuGroupId, 51, 0, R.string.ok).
                setIcon(R.drawable.check_button).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items from other groups fall straight through to the superclass.
        if (menuGroupId != item.getGroupId()) return super.onOptionsItemSelected(item);
        if (item.getItemId() == 51) {
            // The label records whether the user moved the image at all, judged by the matrix
            // still being identity.
            Analytics.trackEvent("AvatarWardrobe", "EditFace", currentMatrix.isIdentity() ? "Ok" : "Adjusted");
            Analytics.logEvent("AvatarWardrobe_EditFaceSaved");
            faceImage.setDrawingCacheEnabled(true);
            // The drawing cache holds what the view currently shows, so the pan, zoom, rotation
            // and brightness are all baked into the crop.
            final Bitmap bitmap = faceImage.getDrawingCache(true);

            // For a 1080 px square view: height 1080*272/320 = 918, width 918*170/256 = 609,
            // offsetX -(1080-609)/2 = -235, offsetY -(1080*28/320) = -94, so the crop is centred
            // horizontally and starts 94 px down.
            int faceSheetHeight = faceImage.getHeight() * 272 / 320;
            int faceSheetWidth = faceSheetHeight * 170 / 256;
            int bitmapOffsetX = -(faceImage.getWidth() - faceSheetWidth) / 2;
            int bitmapOffsetY = -(faceImage.getHeight() * 28 / 320);
            final Bitmap originBitmap = Bitmap.createBitmap(faceSheetWidth, faceSheetHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(originBitmap);
            canvas.drawBitmap(bitmap, bitmapOffsetX, bitmapOffsetY, null);

            postToHandler(() -> {
                exportFaceBitmap(originBitmap, provider);
            });
        }
        return super.onOptionsItemSelected(item);
    }

    private void exportFaceBitmap(Bitmap originBitmap, String provider) {
        Logger.debug("[exportFaceBitmap] originBitmap: (" + originBitmap.getWidth() + ", " + originBitmap.getHeight() + ")");
        // Whatever size the crop had, it becomes exactly 170x256 so the fixed tile positions below
        // line up.
        originBitmap = Bitmap.createScaledBitmap(originBitmap, 170, 256, true);

        // face sheet: the scaled face repeated in three columns and two rows
        final Bitmap faceSheetBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(faceSheetBitmap);
        // Columns start at 0, 171 and 342 and rows at 0 and 256; the last column ends at 512,
        // filling the sheet width.
        canvas.drawBitmap(originBitmap, 0, 0, null);
        canvas.drawBitmap(originBitmap, 171, 0, null);
        canvas.drawBitmap(originBitmap, 342, 0, null);
        canvas.drawBitmap(originBitmap, 0, 256, null);
        canvas.drawBitmap(originBitmap, 171, 256, null);
        canvas.drawBitmap(originBitmap, 342, 256, null);

        // 170 * 170
        Bitmap listBitmap = Bitmap.createBitmap(170, 170, Bitmap.Config.RGB_565);
        Canvas listCanvas = new Canvas(listBitmap);
        // Shifting up by 43 keeps rows 43 to 212 of the 256-pixel face, the middle 170 rows.
        listCanvas.drawBitmap(originBitmap,
                0,
                -43, null);
        // If saving throws, the trace is printed and no result is set.
        try {
            final File faceSheetImage = BitmapUtils.saveToFile(faceSheetBitmap);
            Bundle bundle = new Bundle();
            bundle.putString("data", faceSheetImage.getPath());
            bundle.putString("provider", provider);
            setResult(Activity.RESULT_OK, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bitmap and source are placed straight into the new page's fields; the page opens with
     * fade animations under request code 8193.
     */
    public static void launch(LayerFragment fragment, Bitmap bitmap, String source) {
        LayerFragment.FragmentConfig options = new LayerFragment.FragmentConfig();
        options.setEnterAnim(R.anim.fade_in);
        options.setExitAnim(R.anim.fade_out);
        AvatarPhotoPage page = new AvatarPhotoPage();
        page.avatarBitmap = bitmap;
        page.provider = source;
        fragment.startFragmentForResult(page, 8193, null, options);
    }

    @Override
    public boolean onBackPressed() {
        Analytics.trackEvent("AvatarWardrobe", "EditFace", "Back");
        return super.onBackPressed();
    }
}
