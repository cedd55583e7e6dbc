/*
 * Builds every screen element in code from one Context: sizes go through dp(), colours come from
 * the shared palette, and images load from the app's assets. Small factories create text, buttons,
 * cards and reply rows with their background states already set. The frog artwork is one sheet
 * decoded once into a static field shared by all instances. Each frog view then draws a scaled
 * crop of that sheet on each draw. The add helpers attach views with dp-based layout params.
 */
package local.wawasleep;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

final class SleepUi {
    static final int CARD = 0xFFF8F8F8;
    static final int LOCKED_HOME_TEXT = 0x66242424;
    static final int BACKGROUND = 0xFFEDEFF3;
    static final int GREEN = 0xFFA9DB9F;
    static final int MUTED = 0xFF686B70;
    static final int BUBBLE = 0xFFDFE1E4;
    static final int PURPLE = 0xFFD1A2DD;
    static final int SECONDARY_TEXT = 0x99242424;
    static final int TEXT = 0xFF242424;
    static final int YELLOW = 0xFFFBE277;
    /**
     * Static, so it is decoded once for all instances; it stays null after a failed open or decode
     * and frog() tries again on its next call.
     */
    private static Bitmap frogSheet;
    private final Context context;

    SleepUi(Context context) { this.context = context; }

    /**
     * Scales by screen density and rounds: 48 at density 2.625 gives 126 pixels.
     */
    int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    LinearLayout column() { LinearLayout layout=new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    LinearLayout row() { LinearLayout layout=new LinearLayout(context); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }

    TextView text(CharSequence value, int size, int color) { TextView view=new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }
    TextView title(CharSequence value, int size) { TextView view=text(value, size, TEXT); view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }

    TextView pageTitle(CharSequence value) { TextView view=text(value, 16, TEXT); view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return view; }

    TextView cardTitle(CharSequence value) { TextView view=text(value, 16, TEXT); setWeight450(view); return view; }

    /**
     * Weight 450 needs the API 28 typeface call; older devices get the default typeface at normal
     * weight.
     */
    void setWeight450(TextView view) {
        if (Build.VERSION.SDK_INT >= 28) view.setTypeface(Typeface.create(Typeface.DEFAULT, 450, false)); else view.setTypeface(Typeface.DEFAULT);
    }

    Button button(String value, int fill, Runnable action) {
        Button button=new Button(context); button.setText(value); button.setTextSize(16); button.setAllCaps(false); button.setStateListAnimator(null);
        // The disabled state is listed first because a ColorStateList uses the first match and the
        // empty array matches everything. Disabled text keeps TEXT on yellow buttons and turns
        // grey on others.
        button.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]}, new int[]{fill == YELLOW ? TEXT : 0xFF666666, TEXT}));
        StateListDrawable states=new StateListDrawable();
        // Same order as the text colours: disabled yellow buttons show a pale yellow, any other
        // disabled button shows BUBBLE, and enabled ones show their fill.
        states.addState(new int[]{-android.R.attr.state_enabled}, shape(fill == YELLOW ? 0xFFF1EEBD : BUBBLE, 20));
        states.addState(new int[0], shape(fill, 20)); button.setBackground(states); button.setMinimumHeight(dp(48));
        button.setOnClickListener(click -> action.run()); return button;
    }

    GradientDrawable shape(int color, int radius) { GradientDrawable drawable=new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    LinearLayout card() { LinearLayout layout=column(); layout.setBackground(shape(CARD, 20)); layout.setPadding(dp(20), dp(13), dp(20), dp(13)); return layout; }

    ImageView image(String asset) { ImageView view=new ImageView(context); view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setImageDrawable(drawable(asset)); return view; }

    /**
     * A missing asset is logged and gives null, so image() shows an empty view instead of
     * throwing.
     */
    private Drawable drawable(String asset) {
        try (InputStream input=context.getAssets().open(asset)) { return Drawable.createFromStream(input, asset); }
        catch (IOException exception) { Log.e("SleepUi", "Missing design asset: " + asset, exception); return null; }
    }

    void buttonIcon(Button button, String asset, int width, int height) {
        // setCompoundDrawablesRelative draws with the bounds already set, so they must be set
        // first; a missing asset leaves the button unchanged.
        Drawable drawable=drawable(asset); if(drawable==null)return; drawable.setBounds(0,0,dp(width),dp(height));
        button.setCompoundDrawablesRelative(drawable,null,null,null); button.setCompoundDrawablePadding(dp(6)); button.setPaddingRelative(dp(12),0,dp(12),0);
    }

    /**
     * A rounded row with the text taking all spare width and a 48 by 40 dp yellow send box at the
     * end. Its background is pale yellow when selected, or when pressed while enabled, and CARD
     * otherwise. Outline clipping keeps the square send box inside the rounded corners. The whole
     * row is the click target, focusable and described by its own text.
     */
    View reply(String valueText, View.OnClickListener action) { LinearLayout layout=row(); GradientDrawable shape=shape(CARD, 20); shape.setColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected},new int[]{android.R.attr.state_enabled,android.R.attr.state_pressed},new int[0]}, new int[]{0xFFF3E8BC, 0xFFF3E8BC, CARD})); shape.setStroke(dp(1),YELLOW); layout.setBackground(shape); layout.setClipToOutline(true); TextView view=text(valueText, 14, TEXT); view.setPaddingRelative(dp(18),0,dp(8),0); view.setGravity(Gravity.CENTER_VERTICAL); layout.addView(view,new LinearLayout.LayoutParams(0,dp(40),1)); FrameLayout send=new FrameLayout(context); send.setBackgroundColor(YELLOW); send.addView(image("intro_send.png"), new FrameLayout.LayoutParams(dp(22),dp(22),Gravity.CENTER)); layout.addView(send,dp(48),dp(40)); layout.setOnClickListener(action); layout.setContentDescription(valueText); layout.setFocusable(true); return layout; }

    View frog(String kind) {
        if (frogSheet == null) {
            try (InputStream input=context.getAssets().open("frog_home.png")) { frogSheet=BitmapFactory.decodeStream(input); }
            catch(IOException e){ Log.e("SleepUi","Cannot open frog artwork",e); }
        }
        // Crop of the shared sheet as {left, top, width, height}, in multiples of the view size.
        float[] crop = "profile".equals(kind) ? new float[]{-0.9941f,-2.3013f,3.0296f,3.3907f}
                : "home".equals(kind) ? new float[]{-1.0237f,-0.0397f,3.0822f,3.091f}
                : new float[]{-0.9348f,-1.9382f,2.9008f,3.0118f};
        // The crop rectangle extends past the view, so only part of the sheet shows: for "home" at
        // 100 by 100 the sheet spans about -102 to 206 across and -4 to 305 down.
        return new View(context) {
            // Bitmap filtering smooths the sheet as it is scaled to the crop rectangle.
            private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // A null source rectangle draws the whole sheet, scaled into the destination; nothing
            // is drawn while the sheet is missing.
            @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); if(frogSheet==null)return; float w=getWidth(), h=getHeight(); canvas.drawBitmap(frogSheet,null,new RectF(crop[0]*w, crop[1]*h, (crop[0]+crop[2])*w, (crop[1]+crop[3])*h),paint); }
        };
    }

    /**
     * Negative sizes pass through as layout constants such as MATCH_PARENT; positive sizes are
     * read as dp.
     */
    void center(LinearLayout layout, View view, int width, int height) { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width<0?width:dp(width),height<0?height:dp(height)); params.gravity=Gravity.CENTER_HORIZONTAL; layout.addView(view,params); }
    /**
     * Adds a blank view 1 pixel wide and the given dp high as a fixed gap.
     */
    void space(LinearLayout layout, int height) { layout.addView(new View(context),1,dp(height)); }
    /**
     * The zero height with weight 1 lets this spacer take all leftover height in a vertical
     * layout.
     */
    void stretch(LinearLayout layout) { layout.addView(new View(context),new LinearLayout.LayoutParams(1,0,1)); }
}
