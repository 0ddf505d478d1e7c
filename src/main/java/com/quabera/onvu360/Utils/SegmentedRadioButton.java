/*
 * Draws a radio button as a flat segment: the whole view is filled orange when checked or grey
 * otherwise, with the label centred in white or dark grey and a thin black outline. onSizeChanged
 * stores the centre and the outline rectangle that onDraw uses, so drawing depends on a size
 * having been set first.
 */
package com.quabera.onvu360.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.quabera.onvu360.R;

public class SegmentedRadioButton extends AppCompatRadioButton
{

    private float 	mCanvasCenterX;
    private Rect 	mButtonRect	= null;
    private Paint 	mPaint 		= new Paint();
    private Paint	mTextPaint	= new Paint();

    public SegmentedRadioButton(Context context) {
        super(context);
    }

    public SegmentedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // When the radio buttons are created you need to set the typeface on the paint object
    @Override
    public void setTypeface(Typeface tf)
    {
        // The superclass constructor can call setTypeface before this class's field initialisers
        // run, while mTextPaint is still null; the check skips that call.
        if ( tf != null && mTextPaint != null) {
            mTextPaint.setTypeface(tf);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        mTextPaint.setTextSize(getTextSize());
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mTextPaint.setColor(isChecked()? Color.WHITE : 0xFF3A3A3A  );

        // The width of "X" stands in for the text height. For a 40 px tall view and a 10 px wide
        // X, the baseline lands at 20 + 5 = 25, which centres the glyphs roughly.
        float textHeight = mTextPaint.measureText("X");
        float textPos_y = (getHeight()/2)+(textHeight/2f);

        String text = getText().toString();

        // The fill comes first so that it doesn't paint over the text and the outline drawn after
        // it.
        canvas.drawColor(isChecked() ? getResources().getColor(R.color.colorOnCamOrange) : 0xFFAAAAAA);

        canvas.drawText(text, mCanvasCenterX, textPos_y, mTextPaint);

        canvas.drawRect( mButtonRect, mPaint );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        mCanvasCenterX = w * .5f;

        mButtonRect = new Rect(0, 0, w, h);

        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(getTextSize());

        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
    }
}
