package com.talletia.signal.component;
// SKELETON: to be written for real
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
public class ConnectGifView extends View {
    public ConnectGifView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setMovieResource(int movieResId) { }
}
