/*
 * Paints one DVR channel tile. It draws a black fill, then the current frame (whole or as a zoomed
 * crop), status icons and resolution text, a lost-signal or disconnected indicator, a "not
 * supported" message, and the channel title with optional temperature readings. Callers push state
 * through the setters, and onDraw reads it at paint time; the setters do not call invalidate, so
 * callers must request the redraw. Live versus playback mode decides which name and icons appear,
 * and RappManager preferences gate the icons, resolution text and title.
 */
package com.ObviMex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.valroro.sdk.DvrManager;

import java.util.ArrayList;

public class DVRView extends View {
    /**
     * Status values read by onDraw; in live mode any value other than ACTIVE blanks the frame and
     * triggers the status indicator.
     */
    public static final int CH_VIDEO_STATUS_ACTIVE = 0;
    public static final int CH_VIDEO_STATUS_DISCONNECT = 2;
    public static final int CH_VIDEO_STATUS_LOSS = 1;
    /**
     * Fractions of the bitmap: left and top give the crop start, while right and bottom give its
     * width and height, since onDraw adds them to the start; a negative top instead carries a
     * destination height in pixels.
     */
    private RectF mZoomRect;
    private boolean mIsLive = true;
    /**
     * A null image means the screen is empty, as isEmptyScreen reports.
     */
    private DvrManager.DvrImage mDvrImage = null;
    private Bitmap mSpeakerImage = null;
    private Bitmap mEventImage = null;
    private Bitmap mRecImage = null;
    private Bitmap mPtzImage = null;
    public Bitmap mNoVideoImage = null;
    /**
     * Public switches: the first hides the resolution text, the second makes any non-active live
     * status show the no-video logo instead of text.
     */
    public boolean mNoDisplayResolution = false;
    public boolean mLoss2icon = false;
    private String mPlayName = null;
    private String mCameraName = null;
    /**
     * Entries in "value,state" form, drawn beside the title by onDraw.
     */
    private ArrayList<String> mTemperatureData = null;
    private String mStrSignalLoss = null;
    private String mStrDisconnect = null;
    private boolean mIsZoom = false;
    /**
     * Title top margin, used only in landscape and only when larger than half the text size.
     */
    private int mTextMargin = 0;
    private boolean mIsLandscape = false;
    private int mChVideoStatus = CH_VIDEO_STATUS_ACTIVE;
    /**
     * When set, the frame is hidden and a "not supported" message is drawn instead.
     */
    private boolean mIsTransPbDisable = false;
    private Context mContext;
    private RappManager mRappManager;

    /**
     * Localized strings and the no-video bitmap are loaded once here; RappManager supplies the
     * display preferences read on every draw.
     */
    public DVRView(Context context) {
        super(context);
        this.mContext = context;
        this.mStrSignalLoss = this.mContext.getText(R.string.signal_loss).toString();
        this.mStrDisconnect = this.mContext.getText(R.string.video_disconnected).toString();
        this.mNoVideoImage = RappManager.getBitmapNovideo(context);
        this.mRappManager = RappManager.getInstance();
    }

    public void transPbDisable(boolean bDisable) {
        this.mIsTransPbDisable = bDisable;
    }

    public void setSpeakerImage(Bitmap bmp) {
        this.mSpeakerImage = bmp;
    }

    public void setEventImage(Bitmap bmp) {
        this.mEventImage = bmp;
    }

    public void setRecImage(Bitmap bmp) {
        this.mRecImage = bmp;
    }

    public void setPtzImage(Bitmap bmp) {
        this.mPtzImage = bmp;
    }

    public void setChannelName(String name) {
        this.mCameraName = name;
    }

    public void setmTemperatureData(ArrayList<String> temperatureData) {
        this.mTemperatureData = temperatureData;
    }

    /**
     * Live mode always shows the camera name; playback shows the play name, falling back to the
     * camera name while it is null.
     */
    public String getName() {
        if (this.mIsLive || this.mPlayName == null) {
            return this.mCameraName;
        }
        return this.mPlayName;
    }

    public ArrayList<String> getmTemperatureData() {
        return this.mTemperatureData;
    }

    public void setChVideoStatus(int status) {
        this.mChVideoStatus = status;
    }

    public void clearScreen() {
        this.mDvrImage = null;
    }

    public boolean isEmptyScreen() {
        return this.mDvrImage == null;
    }

    /**
     * Resets the per-mode state (play name, frame, event and record icons); speaker and PTZ icons
     * are kept across the switch.
     */
    public void connectModeChange(boolean bLive) {
        this.mPlayName = null;
        this.mDvrImage = null;
        this.mEventImage = null;
        this.mRecImage = null;
        this.mIsLive = bLive;
        clearScreen();
    }

    public void setPlayName(String name) {
        this.mPlayName = name;
    }

    /**
     * Audio and PTZ availability are inferred only from whether their icons have been set.
     */
    public boolean getAudioConnect() {
        return this.mSpeakerImage != null;
    }

    public boolean getPtzConnect() {
        return this.mPtzImage != null;
    }

    public void setDvrImage(DvrManager.DvrImage dvrImage) {
        this.mDvrImage = dvrImage;
    }

    public void setLandscapeMode(boolean bLandscapeMode) {
        this.mIsLandscape = bLandscapeMode;
    }

    public void setZoomState(boolean bZoom, RectF rect) {
        this.mZoomRect = rect;
        this.mIsZoom = bZoom;
    }

    /**
     * Setting a margin also leaves zoom mode, so the title and overlays draw again.
     */
    public void setTextMargin(int margin) {
        this.mTextMargin = margin;
        this.mIsZoom = false;
    }

    /**
     * Sizes the logo to 40% of the view height, keeping its aspect ratio and capping its width at
     * half the view. Example: a 400x300 view with a 100x50 logo gives height 120 and width 240;
     * that exceeds 200, so width becomes 200 and height 100, placed at top 100 and left 100.
     * mNoVideoImage must be non-null with nonzero dimensions.
     */
    private void drawLogo(Canvas canvas) {
        Paint paint = new Paint();
        Rect src = new Rect();
        Rect dst = new Rect();
        int view_width = getWidth();
        int view_height = getHeight();
        int logo_height = (int) (view_height * 0.8d / 2.0d);
        int logo_width = (this.mNoVideoImage.getWidth() * logo_height) / this.mNoVideoImage.getHeight();
        int new_logo_width = (int) (view_width * 0.5d);
        if (logo_width > new_logo_width) {
            logo_width = new_logo_width;
            logo_height = (this.mNoVideoImage.getHeight() * logo_width) / this.mNoVideoImage.getWidth();
        }
        src.top = 0;
        src.bottom = this.mNoVideoImage.getHeight() - 1;
        src.left = 0;
        src.right = this.mNoVideoImage.getWidth() - 1;
        dst.top = (view_height - logo_height) / 2;
        dst.left = (view_width - logo_width) / 2;
        dst.bottom = (dst.top + logo_height) - 1;
        dst.right = (dst.left + logo_width) - 1;
        canvas.drawBitmap(this.mNoVideoImage, src, dst, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int view_width = getWidth();
        int view_height = getHeight();
        Paint paint = new Paint();
        Rect src = new Rect();
        Rect dst = new Rect();
        paint.setStyle(Paint.Style.FILL);
        // The view is filled with black before anything is drawn.
        paint.setColor(Color.BLACK);
        canvas.drawRect(0.0f, 0.0f, view_width, view_height, paint);
        // Scale follows view width relative to 960 px, clamped to [0.4, 1]. Example: width 480
        // gives 0.5, so icons are 25 px and text 20 px; width 300 gives 0.3125, raised to 0.4, so
        // icons are 20 px and text 16 px.
        float imageScale = view_width / 960.0f;
        if (1.0f < imageScale) {
            imageScale = 1.0f;
        }
        // The three fields are read once so the whole frame uses the same values.
        DvrManager.DvrImage dvrImage = this.mDvrImage;
        RectF zoomRect = this.mZoomRect;
        boolean bZoom = this.mIsZoom;
        if (imageScale < 0.4f) {
            imageScale = 0.4f;
        }
        int scaled_icon_width = (int) (50.0f * imageScale);
        float default_text_size = 40.0f;
        float textSize = default_text_size * imageScale;
        Bitmap bitmap = null;
        int srcWidth = 0;
        int srcHeight = 0;
        // The source dimensions are kept even if the bitmap is later dropped; they feed only the
        // resolution text, which is drawn only when a bitmap exists.
        if (dvrImage != null) {
            bitmap = dvrImage.imageData;
            srcWidth = dvrImage.srcWidth;
            srcHeight = dvrImage.srcHeight;
        }
        // A live channel without video shows no picture.
        if (this.mChVideoStatus != CH_VIDEO_STATUS_ACTIVE && this.mIsLive) {
            bitmap = null;
        }
        if (this.mIsTransPbDisable) {
            bitmap = null;
        }
        if (bitmap != null) {
            // Zoom crops the source by the fractions. Example: a 1280x720 bitmap with left 0.25,
            // top 0.25, right 0.5, bottom 0.5 gives src left 320, top 180, right 959, bottom 539,
            // stretched across the full width.
            if (bZoom && zoomRect != null) {
                dst.left = 0;
                dst.right = view_width - 1;
                if (zoomRect.top < 0.0f) {
                    // A negative top holds the destination height, centred vertically.
                    int dst_height = (int) (-zoomRect.top);
                    // Example: view height 600 with top -400 gives dst rows 100 to 499; the clamps
                    // keep taller bands inside the view.
                    dst.top = (view_height - dst_height) / 2;
                    dst.bottom = (dst.top + dst_height) - 1;
                    if (dst.top < 0) {
                        dst.top = 0;
                    }
                    if (dst.bottom >= view_height) {
                        dst.bottom = view_height - 1;
                    }
                    src.top = 0;
                } else {
                    dst.top = 0;
                    dst.bottom = view_height - 1;
                    src.top = (int) (bitmap.getHeight() * zoomRect.top);
                }
                src.left = (int) (bitmap.getWidth() * zoomRect.left);
                src.bottom = (src.top + ((int) (bitmap.getHeight() * zoomRect.bottom))) - 1;
                src.right = (src.left + ((int) (bitmap.getWidth() * zoomRect.right))) - 1;
                // Clamping keeps the crop inside the bitmap when the start plus span overshoots.
                if (src.bottom >= bitmap.getHeight()) {
                    src.bottom = bitmap.getHeight() - 1;
                }
                if (src.right >= bitmap.getWidth()) {
                    src.right = bitmap.getWidth() - 1;
                }
            } else {
                dst.top = 0;
                dst.bottom = view_height - 1;
                dst.left = 0;
                dst.right = view_width - 1;
                src.top = 0;
                src.bottom = bitmap.getHeight() - 1;
                src.left = 0;
                src.right = bitmap.getWidth() - 1;
            }
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
        if (bitmap != null) {
            // In zoom mode the method returns here, so no icons, status text, message or title
            // appear over a zoomed frame.
            if (bZoom) {
                return;
            }
            // The speaker icon is a square in the bottom-right corner and is shown in both live
            // and playback modes.
            if (this.mSpeakerImage != null && this.mRappManager.mPrefDisIcon) {
                src.top = 0;
                src.bottom = this.mSpeakerImage.getHeight() - 1;
                src.left = 0;
                src.right = this.mSpeakerImage.getWidth() - 1;
                dst.top = view_height - scaled_icon_width;
                dst.left = view_width - scaled_icon_width;
                dst.bottom = (dst.top + scaled_icon_width) - 1;
                dst.right = (dst.left + scaled_icon_width) - 1;
                canvas.drawBitmap(this.mSpeakerImage, src, dst, paint);
            }
            // The PTZ icon is two icons wide and sits directly left of the speaker square,
            // spanning from width minus three icons to width minus one icon.
            if (this.mPtzImage != null && this.mIsLive && this.mRappManager.mPrefDisIcon) {
                src.top = 0;
                src.bottom = this.mPtzImage.getHeight() - 1;
                src.left = 0;
                src.right = this.mPtzImage.getWidth() - 1;
                dst.top = view_height - scaled_icon_width;
                dst.left = view_width - (scaled_icon_width * 3);
                dst.bottom = (dst.top + scaled_icon_width) - 1;
                dst.right = (dst.left + (scaled_icon_width * 2)) - 1;
                canvas.drawBitmap(this.mPtzImage, src, dst, paint);
            }
            // Event and record icons fill the bottom-left: event at x 0, then record two icons
            // wide from x one icon, so they end at three icons.
            if (this.mEventImage != null && this.mIsLive && this.mRappManager.mPrefDisIcon) {
                src.top = 0;
                src.bottom = this.mEventImage.getHeight() - 1;
                src.left = 0;
                src.right = this.mEventImage.getWidth() - 1;
                dst.top = view_height - scaled_icon_width;
                dst.left = 0;
                dst.bottom = (dst.top + scaled_icon_width) - 1;
                dst.right = (dst.left + scaled_icon_width) - 1;
                canvas.drawBitmap(this.mEventImage, src, dst, paint);
            }
            if (this.mRecImage != null && this.mIsLive && this.mRappManager.mPrefDisIcon) {
                src.top = 0;
                src.bottom = this.mRecImage.getHeight() - 1;
                src.left = 0;
                src.right = this.mRecImage.getWidth() - 1;
                dst.top = view_height - scaled_icon_width;
                dst.left = scaled_icon_width;
                dst.bottom = (dst.top + scaled_icon_width) - 1;
                dst.right = (dst.left + (scaled_icon_width * 2)) - 1;
                canvas.drawBitmap(this.mRecImage, src, dst, paint);
            }
            // Text starts 3.5 icon widths in, just past the record icon, with its baseline 0.4
            // icon above the bottom; with 50 px icons that is x 175 and baseline height minus 20.
            if (this.mRappManager.mPrefDisBps && !this.mNoDisplayResolution) {
                String strResolution = String.format("%dx%d", srcWidth, srcHeight);
                paint.setTextSize(textSize);
                int startX = (int) (scaled_icon_width * 3.5d);
                int startY = view_height - (int) (scaled_icon_width * 0.4d);
                // Black outline, then white text on top.
                paint.setColor(Color.BLACK);
                canvas.drawText(strResolution, startX + 2, startY, paint);
                canvas.drawText(strResolution, startX, startY + 2, paint);
                canvas.drawText(strResolution, startX - 2, startY, paint);
                canvas.drawText(strResolution, startX, startY - 2, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(strResolution, startX, startY, paint);
            }
        }
        // Reached only without a frame; zoom mode still suppresses everything below.
        if (bZoom) {
            return;
        }
        // With mLoss2icon off, LOSS draws red text and DISCONNECT draws the logo; any other
        // non-active value sets neither flag and draws the text in white. The same signal-loss
        // string is used in both colour cases.
        if (this.mChVideoStatus != CH_VIDEO_STATUS_ACTIVE && this.mIsLive) {
            boolean bDrawLogo = false;
            boolean bDrawRed = false;
            String strSignalLoss = this.mStrSignalLoss;
            if (this.mLoss2icon) {
                bDrawLogo = true;
                bDrawRed = false;
            } else if (this.mChVideoStatus == CH_VIDEO_STATUS_LOSS) {
                bDrawLogo = false;
                bDrawRed = true;
            } else if (this.mChVideoStatus == CH_VIDEO_STATUS_DISCONNECT) {
                bDrawLogo = true;
                bDrawRed = false;
            }
            if (bDrawLogo) {
                drawLogo(canvas);
            } else {
                paint.setTextSize(textSize);
                int startLeftX = (int) (view_width - paint.measureText(strSignalLoss)) / 2;
                int startLeftY = view_height / 2;
                if (bDrawRed) {
                    paint.setColor(Color.RED);
                } else {
                    paint.setColor(Color.WHITE);
                }
                canvas.drawText(strSignalLoss, startLeftX, startLeftY, paint);
            }
        }
        // The message is fetched from resources on every draw, centred horizontally with its
        // baseline at mid-height.
        if (this.mIsTransPbDisable) {
            String strNotSupport = this.mContext.getText(R.string.not_support).toString();
            paint.setTextSize(textSize);
            int startLeftX = (int) (view_width - paint.measureText(strNotSupport)) / 2;
            int startLeftY = view_height / 2;
            paint.setColor(Color.WHITE);
            canvas.drawText(strNotSupport, startLeftX, startLeftY, paint);
        }
        // With temperatures, the name is left-aligned at x 50 and readings are right-aligned
        // ending 50 px from the right edge; without them, the name is centred.
        String name = getName();
        ArrayList<String> temperatureData = getmTemperatureData();
        int nameLeftX = 50;
        if (name != null && this.mRappManager.mPrefCamTitle && temperatureData != null && !temperatureData.isEmpty()) {
            paint.setTextSize(textSize);
            int margin = (int) (textSize / 2.0f);
            if (this.mIsLandscape) {
                if (this.mTextMargin > margin) {
                    margin = this.mTextMargin;
                }
            }
            // Ascent is negative, so subtracting it puts the top of the glyphs roughly margin
            // pixels below the view's top edge.
            int textY = (int) (margin - paint.ascent());
            int rightX = view_width - 50;
            paint.setColor(Color.BLACK);
            canvas.drawText(name, nameLeftX + 2, textY, paint);
            canvas.drawText(name, nameLeftX, textY + 2, paint);
            canvas.drawText(name, nameLeftX - 2, textY, paint);
            canvas.drawText(name, nameLeftX, textY - 2, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(name, nameLeftX, textY, paint);
            // Entries are "value,state"; drawn right to left, values in fire state in red.
            for (int i = temperatureData.size() - 1; i >= 0; i--) {
                // Each entry must contain a comma, or reading the state part fails. Only the value
                // is drawn; the state only picks its colour. Example: ["25,Normal","80,Fire"]
                // draws a red "80" ending at width minus 50, then a white comma, then a white
                // "25", reading "25,80".
                String[] temperature = temperatureData.get(i).split(",");
                int startRightX = (int) (rightX - paint.measureText(temperature[0]));
                if (temperature[1].equals("Fire") || temperature[1].equals("FIRE")) {
                    paint.setColor(Color.RED);
                } else {
                    paint.setColor(Color.WHITE);
                }
                canvas.drawText(temperature[0], startRightX, textY, paint);
                rightX = startRightX;
                if (i != 0) {
                    rightX = (int) (startRightX - paint.measureText(","));
                    paint.setColor(Color.WHITE);
                    canvas.drawText(",", rightX, textY, paint);
                }
            }
        } else if (name != null && this.mRappManager.mPrefCamTitle) {
            paint.setTextSize(textSize);
            int startLeftX = (int) (view_width - paint.measureText(name)) / 2;
            int margin = (int) (textSize / 2.0f);
            if (this.mIsLandscape) {
                if (this.mTextMargin > margin) {
                    margin = this.mTextMargin;
                }
            }
            int startLeftY = (int) (margin - paint.ascent());
            paint.setColor(Color.BLACK);
            canvas.drawText(name, startLeftX + 2, startLeftY, paint);
            canvas.drawText(name, startLeftX, startLeftY + 2, paint);
            canvas.drawText(name, startLeftX - 2, startLeftY, paint);
            canvas.drawText(name, startLeftX, startLeftY - 2, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(name, startLeftX, startLeftY, paint);
        }
    }

    /**
     * Clearing the readings makes the next draw fall back to the centred title.
     */
    public void initTemperatureView() {
        this.mTemperatureData = null;
    }
}
