/* Small replacement for BubbleSeekBar, written from this app's callers: a plain SeekBar over a
 * [min, max] range (whole steps, or 100 steps per unit for float type) that reports each change
 * as both a rounded int and a float value. Configuring it through build() reports nothing. */
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Unlike the library's BubbleSeekBar, a custom View that draws its own track and value bubble,
 * this is a standard SeekBar; float type keeps two decimals, so min 0, max 2, progress 1.234 gives
 * 200 steps, step 123 and a value of 1.23.
 */
public class BubbleSeekBar extends SeekBar {
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    private float min = 0f;
    private float stepsPerUnit = 1f;
    private boolean building;
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int step, boolean fromUser) {
                if (listener == null || building) return;
                float value = min + step / stepsPerUnit;
                listener.onProgressChanged(BubbleSeekBar.this, Math.round(value), value, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder();
    }

    public final class ConfigBuilder {
        private float min = 0f, max = 100f, progress = 0f;
        private boolean floatType;

        public ConfigBuilder min(float min) { this.min = min; return this; }

        public ConfigBuilder max(float max) { this.max = max; return this; }

        public ConfigBuilder progress(float progress) { this.progress = progress; return this; }

        public ConfigBuilder floatType() { floatType = true; return this; }

        public void build() {
            building = true;
            BubbleSeekBar.this.min = min;
            stepsPerUnit = floatType ? 100f : 1f;
            setMax(Math.round((max - min) * stepsPerUnit));
            setProgress(Math.round((Math.max(min, Math.min(max, progress)) - min) * stepsPerUnit));
            building = false;
        }
    }
}
