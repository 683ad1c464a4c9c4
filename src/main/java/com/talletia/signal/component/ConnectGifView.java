/*
 * Decodes a GIF resource into a Movie in setMovieResource, sizes the view to it in onMeasure, and
 * in onDraw picks the frame from the time since the first draw. Each draw asks for the next one
 * while the view is visible, so the loop keeps itself going without a timer.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF from a raw resource in a loop while shown, sized to the movie plus padding. When the
 * GIF can't be decoded there is no movie: the view then measures to its padding and draws nothing.
 */
public class ConnectGifView extends View {

    /** Loop length used when the GIF reports no duration. */
    private static final int DEFAULT_DURATION = 1000;

    private Movie movie;
    /** Uptime at the first frame drawn; 0 until then, and reset by setMovieResource. */
    private long movieStart;

    public ConnectGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int movieResId) {
        InputStream stream = getResources().openRawResource(movieResId);
        try {
            // The stream is closed in finally whether decoding works or not; a failure to close is
            // only printed.
            movie = Movie.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clearing the start makes a new movie play from its first frame, and requestLayout lets
        // the size follow the new movie.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        if (movie != null) {
            width += movie.width();
            height += movie.height();
        }
        // resolveSize keeps the wanted size within the parent's limit. For example, a 100 by 50
        // movie with 8 px padding on each side asks for 116 by 66.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration() > 0 ? movie.duration() : DEFAULT_DURATION;
        // The position wraps at the loop length: 2500 ms after the start, a 1000 ms GIF shows its
        // frame at 500 ms.
        movie.setTime((int) ((now - movieStart) % duration));
        movie.draw(canvas, getPaddingLeft(), getPaddingTop());
        // The next frame is asked for only while shown, so a hidden view stops animating.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
