/*
 * Draws a text title centred on a filled circle. The constructor sets defaults, then init reads
 * XML attributes and builds the text and background paints. The setters update a field, refresh
 * the matching paint and redraw. onMeasure picks the size from defaultSize and the measure specs
 * and keeps the smaller side as the diameter. onDraw then centres the circle in the view and the
 * text in the circle.
 */
package com.obsanex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.aparajitha.obsanex.R;

import app.request.ObsanexHelper;

public class RoundedLetterView extends View {
    private static int defaultTitleColor = Color.WHITE;

    private static int defaultBackgroundColor = Color.CYAN;

    /**
     * Shared by all instances; once onMeasure sets it to 80 on a small screen, every later view in
     * the process uses 80.
     */
    private static int defaultSize = 130;

    /**
     * Used directly as pixels when no title size attribute is given, since getDimension returns
     * the default unchanged.
     */
    private static float defaultTitleSize = 22;

    private static String defaultTitleText = "A";

    private int backgroundColor;

    private RectF bounds;

    private Paint backgroundPaint;

    /**
     * Set in onMeasure and zero until the first measure pass.
     */
    private int diameter;

    private int titleColor;

    private float titleSize;

    private String titleText;

    private TextPaint textPaint;

    private Typeface typeface;

    public RoundedLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.titleColor = defaultTitleColor;
        this.backgroundColor = defaultBackgroundColor;
        this.titleText = defaultTitleText;
        this.titleSize = defaultTitleSize;
        this.typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        this.init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // defStyle is 0 from the constructor, so only the XML attributes and the theme supply
        // values.
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.RoundedLetterView, defStyle, 0);
        // Indexes are positions in R.styleable.RoundedLetterView: background colour, title colour,
        // title size, title text.
        if (a.hasValue(R.styleable.RoundedLetterView_rlv_titleText)) {
            // The text is replaced only when the attribute exists, so without it the title stays
            // "A".
            this.titleText = a.getString(R.styleable.RoundedLetterView_rlv_titleText);
        }
        this.titleColor = a.getColor(R.styleable.RoundedLetterView_rlv_titleColor, defaultTitleColor);
        this.backgroundColor = a.getColor(R.styleable.RoundedLetterView_rlv_backgroundColorValue, defaultBackgroundColor);
        this.titleSize = a.getDimension(R.styleable.RoundedLetterView_rlv_titleSize, defaultTitleSize);
        a.recycle();
        this.textPaint = new TextPaint();
        this.textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setTypeface(this.typeface);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // Centre alignment makes the x passed to drawText the middle of the text.
        this.textPaint.setLinearText(true);
        this.textPaint.setColor(this.titleColor);
        this.textPaint.setTextSize(this.titleSize);
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.backgroundPaint.setStyle(Paint.Style.FILL);
        this.backgroundPaint.setColor(this.backgroundColor);
        this.bounds = new RectF();
    }

    private void updateBackgroundPaint() {
        this.backgroundPaint.setColor(this.backgroundColor);
    }

    /**
     * Each text setter routes through here, and this method invalidates so the view redraws with
     * the new paint.
     */
    private void updateTextPaint() {
        this.textPaint.setTypeface(this.typeface);
        this.textPaint.setTextSize(this.titleSize);
        this.textPaint.setColor(this.titleColor);
        this.invalidate();
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public float getTitleSize() {
        return this.titleSize;
    }

    public String getTitleText() {
        return this.titleText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.bounds.set(0.0f, 0.0f, this.diameter, this.diameter);
        // Integer division centres the square in the view; a width of 131 with diameter 120 gives
        // an x offset of 5.
        this.bounds.offset((float) ((this.getWidth() - this.diameter) / 2), (float) ((this.getHeight() - this.diameter) / 2));
        float centerX = this.bounds.centerX();
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline below
        // the centre and centres the glyphs vertically. For example, centerY 60, ascent -20 and
        // descent 6 give 60 - (-14 / 2) = 67.
        int baseline = (int) (this.bounds.centerY() - (this.textPaint.descent() + this.textPaint.ascent()) / 2.0f);
        canvas.drawOval(this.bounds, this.backgroundPaint);
        canvas.drawText(this.titleText, (int) centerX, baseline, this.textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ObsanexHelper.getInstance().isSmallScreen(this.getContext())) {
            defaultSize = 80;
        }
        // resolveSize uses the exact spec size, caps defaultSize at an AT_MOST limit, or keeps
        // defaultSize; AT_MOST 100 with a default of 130 gives 100.
        int width = View.resolveSize(defaultSize, widthMeasureSpec);
        int height = View.resolveSize(defaultSize, heightMeasureSpec);
        // Taking the smaller side keeps the circle inside a non-square view.
        this.diameter = Math.min(width, height);
        this.setMeasuredDimension(width, height);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        // updateBackgroundPaint does not invalidate, so the redraw is requested here.
        this.updateBackgroundPaint();
        this.invalidate();
    }

    public void setTextTypeface(Typeface typeface) {
        this.typeface = typeface;
        this.updateTextPaint();
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        this.updateTextPaint();
    }

    public void setTitleSize(float titleSize) {
        this.titleSize = titleSize;
        this.updateTextPaint();
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        // Only the string changes, so the paints are left as they are and the view just redraws.
        this.invalidate();
    }
}
