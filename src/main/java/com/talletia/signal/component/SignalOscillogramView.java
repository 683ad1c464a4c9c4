/*
 * Draws a scrolling line graph of cell signal strength in dBm, with a gradient fill under the
 * line, a dot at the newest sample and a text label beside it. The SignalMonitor callback
 * refreshSignal stores the latest reading and label. A background RedrawLoop thread records that
 * value into the point buffer every 200 ms and requests a redraw. onDraw turns the stored values
 * into heights relative to the highest reading seen. recordSample and onDraw both synchronize on
 * the view, so a draw never sees the buffer in the middle of a shift. An airplane-mode receiver
 * pauses sampling, and stop ends the thread, the monitor and the receiver.
 */
package com.talletia.signal.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talletia.signal.R;
import com.talletia.signal.monitor.SignalCallback;
import com.talletia.signal.monitor.SignalMonitor;
import com.talletia.signal.util.DensityUtil;

public class SignalOscillogramView extends ImageView implements SignalCallback {

    private static final String TAG = "OscillogramView";
    TelephonyManager telephonyManager = null;
    BroadcastReceiver airplaneReceiver = null;
    public int signalStrength = 0;
    private Thread refreshThread = null;
    /**
     * Volatile because the sampling thread reads these flags while other threads write them.
     */
    private volatile boolean refreshing = true;
    private volatile boolean signalEnabled = true;
    //配置信息
    private final int historyLength = 200;
    private final int maxPoints = 320;
    private int pointCount = 0;//信号当前数
    private final int defaultStep = 1;//信号数显示间距
    /**
     * The pixel gap between samples is 1dp, so a full buffer of 320 samples spans 320dp, or about
     * 64 seconds at one sample per 200 ms.
     */
    private int pointSpacing = 0;//像素点个数计算
    private final int offsetX = 0;
    private final int baselineDp = 140;//图形的基线
    private final int minDbm = -150;//信号最小值
    //计算信号坐标获得
    private int originX = 0;//图形的圆点X
    private int baseline = 0;//图形的圆点Y
    private final int stepHeightDp = 22;//图形每格的高度
    private int stepHeight = 0;//图形每格的高度
    private final int gridStep = 5;//图形画几格
    private int graphHeight = 0;//图的绘制高度
    /**
     * The x pixel and dBm of sample i sit at 2i and 2i+1. Slot maxPoints*2 holds the highest dBm
     * seen, starting at minDbm. The slot after it lets the shift in recordSample read past the
     * last pair without leaving the array.
     */
    private float points[] = null;//绘制点集合，末尾两位之首存放最大信号值
    private String label = "";//绘制信号状态字符串
    //画笔
    private Paint linePaint = null;
    private Paint dotPaint = null;
    private Paint fillPaint = null;
    private Paint textPaint = null;
    //绘制图形点绘制连线
    private Path linePath = null;
    private Path fillPath = null;
    Shader lineShader = null;
    Shader fillShader = null;
    Context context = null;
    Resources resources = null;
    private SignalMonitor signalMonitor;

    public SignalOscillogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resources = context.getResources();
        originX = DensityUtil.dpToPx(0);
        baseline = DensityUtil.dpToPx(baselineDp);
        pointSpacing =  DensityUtil.dpToPx(defaultStep);
        stepHeight = DensityUtil.dpToPx(stepHeightDp);
        // With 22dp per step and 5 steps the plotting range is 110dp tall, which is 110 px at
        // density 1.
        graphHeight = stepHeight * gridStep;
        points = new float[maxPoints * 2 + 2];
        points[(maxPoints * 2)] = minDbm;


        // Both gradients run vertically from baseline to baseline plus graphHeight and repeat
        // outside that band.
        lineShader = new LinearGradient(originX, baseline, originX, baseline + graphHeight, new int[]{
                Color.rgb(0, 254, 199),
                Color.rgb(0, 104, 183),
                Color.rgb(0, 167, 254)
        }, null, Shader.TileMode.REPEAT);


        fillShader = new LinearGradient(originX, baseline, originX, baseline + graphHeight, new int[]{
Color.argb(50, 0, 166, 255),
Color.argb(30, 0, 166, 255),
Color.argb(20, 0, 166, 255),
Color.argb(10, 0, 166, 255),
Color.argb(5, 0, 166, 255),
Color.argb(0, 0, 166, 255)
        }, null, Shader.TileMode.REPEAT);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
         linePaint.setShader(lineShader);
        linePaint.setStrokeWidth(5);

        //Draw the beacon.

        dotPaint = new Paint();
        dotPaint.setColor(Color.rgb(0, 167, 254));
        dotPaint.setStrokeWidth(1);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(0);
        fillPaint.setShader(fillShader);

        textPaint = new Paint();
        textPaint.setColor(Color.rgb(0, 166, 255));
        textPaint.setTextSize(28);

        linePath = new Path();
        fillPath = new Path();

        signalMonitor = new SignalMonitor(this.context, this);
        telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        airplaneReceiver = new AirplaneModeReceiver();
        registerReceiver();


        // The sampling thread starts with the view and runs until stop clears refreshing.
        if (refreshThread == null) {
            refreshThread = new Thread(new RedrawLoop());
            refreshThread.start();
        }
    }

    /**
     * Starts the monitor and registers the receiver together. stop() undoes both and ends the
     * sampling thread at its next pass; a second stop() makes unregisterReceiver throw
     * IllegalArgumentException.
     */
    private void registerReceiver() {
        signalMonitor.startMonitor();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.AIRPLANE_MODE");
        this.context.registerReceiver(this.airplaneReceiver, filter);
    }

    public void stop() {
        refreshing = false;
        signalMonitor.stopMonitor();
        context.unregisterReceiver(airplaneReceiver);
    }


    private float signalToY(int signalDbm) {
        float y = 0;

       if (signalDbm > 0)
        {
            y = 0;
        }
        else if ((signalDbm <= 0) && (signalDbm >= -80))
        {
            y = signalDbm * (this.stepHeight * 2 / 80.0f);
        }
        else if ((signalDbm < -80) && (signalDbm > -120))
        {
            y = (signalDbm + 80) * (this.stepHeight * 2 / 10.0f) - this.stepHeight * 2;
        }
        else
        {
            y = -120 * (this.stepHeight * 2 / 10.0f) - this.stepHeight * 10;
        }
        return y;
    }

    /**
     * Returns a pixel offset from the baseline, where negative means upward. A reading equal to
     * max lands graphHeight above the baseline, and -150 dBm or lower lands on it. At graphHeight
     * 110 and max -60, a reading of -90 gives 110 / 90 * -60, about -73, so it sits 73 px up.
     */
    private float signalOffset(int val, float max) {
        if (val <= minDbm) {
            return 0;
        }
        return graphHeight / (Math.abs(minDbm) - Math.abs(max)) * (minDbm - val);
    }

    private int signalColor(int signalDbm) {
        if (signalDbm > -63)
            return Color.GREEN;
        if (signalDbm <= -63 && signalDbm > -73)
            return Color.CYAN;
        if (signalDbm <= -73 && signalDbm > -83)
            return Color.BLUE;
        if (signalDbm <= -83 && signalDbm > -93)
            return Color.YELLOW;
        if (signalDbm <= -93 && signalDbm > -103)
            return Color.RED;
        if (signalDbm <= -103 && signalDbm > -150)
            return Color.RED;

        return Color.WHITE;
    }

    private synchronized void recordSample() {
        // Zero means no reading has arrived yet, so nothing is stored.
        if (signalStrength == 0)
            return;
        //记录最大信号值
        if (signalStrength > points[(maxPoints * 2)]){
            points[(maxPoints * 2)] = signalStrength;
        }
        // Once the buffer is full, each pair takes the next pair's dBm, and its x becomes the next
        // x minus one spacing, which is its own slot position. The last pair then gets the new
        // reading, so the graph scrolls left by one sample.
        if (pointCount >= maxPoints) {
            for (int i = 0; i < pointCount; i++) {
                points[(i * 2)] = points[(i * 2 + 2)] - pointSpacing;
                points[(i * 2 + 1)] = points[(i * 2 + 3)];
            }
            points[((pointCount - 1) * 2)] = originX + pointSpacing * (pointCount - 1);
            points[((pointCount - 1) * 2 + 1)] = signalStrength;
        }
        else {
            // While the buffer is filling, x grows by pointSpacing per sample from originX.
            points[(pointCount * 2)] = originX + pointSpacing * pointCount;
            points[(pointCount * 2 + 1)] = signalStrength;
            pointCount += 1;
        }

    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Draw the line graph.
        if (pointCount > 0) {
            linePath.reset();
            // The line runs through every stored sample, and a dot of radius 7 marks the newest
            // one.
            linePath.moveTo(points[0], baseline + signalOffset((int) points[1], points[(maxPoints * 2)]));
            for (int i = 1; i < pointCount; i++){
                linePath.lineTo(points[(i * 2)], baseline + signalOffset((int) points[(i * 2 + 1)], points[(maxPoints * 2)]));
            }
            canvas.drawPath(linePath, linePaint);
            canvas.drawCircle(points[((pointCount - 1) * 2)], baseline + signalOffset((int) points[((pointCount - 1) * 2 + 1)], points[(maxPoints * 2)]), 7, dotPaint);

            //Fill the graph line
            fillPath.reset();
            // The fill is drawn as one closed shape per segment: from the baseline up to the
            // previous point, across to the current one and back down. The tops sit 2 px below the
            // line so the stroke stays on top.
            fillPath.moveTo(originX, baseline);
            fillPath.lineTo(points[0], baseline + signalOffset((int) points[1], points[(maxPoints * 2)]) + 2);
            signalColor((int)points[1]);
            for (int i = 1; i < pointCount; i++) {
                fillPath.lineTo(points[(i * 2)], baseline + signalOffset((int) points[(i * 2 + 1)], points[(maxPoints * 2)]) + 2);
                fillPath.lineTo(points[(i * 2)], baseline);
                fillPath.close();

                canvas.drawPath(fillPath, fillPaint);

                fillPath.reset();
                fillPath.moveTo(points[(i * 2)], baseline);
                fillPath.lineTo(points[(i * 2)], baseline + signalOffset((int) points[(i * 2 + 1)], points[(maxPoints * 2)]) + 2);
                signalColor((int)points[(i * 2 + 1)]);
            }
            fillPath.lineTo(points[((pointCount - 1) * 2)], baseline);
            fillPath.close();
            canvas.drawPath(fillPath, fillPaint);

            //Add the label at the top of the path
            float x = points[((pointCount - 1) * 2)] - 100;
            float y = baseline + signalOffset((int) points[((pointCount - 1) * 2 + 1)], points[(maxPoints * 2)]) - 30;

            canvas.drawText(label, x, y, textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    private void resetSamples() {
        pointCount = 0;
        signalStrength = 0;
    }

    @Override
    public void onSignalChanged(int oldLevel, int newLevel) {

    }

    @Override
    public void refreshSignal() {
        // While airplane mode has disabled sampling, readings are ignored, so the label keeps the
        // airplane message.
        if (signalEnabled) {
            signalStrength = signalMonitor.getSignalDbm();
            label = signalStrength +"dBm";
        }
    }

    /**
     * Invalidates every 200 ms until stop() and only records samples while enabled.
     * postInvalidate is used because this runs off the UI thread.
     */
    class RedrawLoop implements Runnable {
        RedrawLoop() {
        }

        @Override
        public void run() {
            while (refreshing) {
                // Both branches post a redraw, so the last graph stays on screen while paused;
                // only the enabled branch records samples.
                if ((refreshing) && (signalEnabled))
                    try {
                        recordSample();
                        postInvalidate();
                        Thread.sleep(200L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                else
                    try {
                        postInvalidate();
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
        }
    }


    private class AirplaneModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.AIRPLANE_MODE")) {
                // The state comes from the airplane_mode_on system setting, not from the intent.
                // On leaving airplane mode the label shows the last stored reading until
                // refreshSignal updates it.
                if (Settings.System.getInt(SignalOscillogramView.this.context.getContentResolver(), "airplane_mode_on", 0) == 1) {
                    SignalOscillogramView.this.signalEnabled = false;
                    SignalOscillogramView.this.label = SignalOscillogramView.this.context.getString(R.string.air_plane_mode);
                } else {
                    SignalOscillogramView.this.label = SignalOscillogramView.this.signalStrength + "dBm";
                    SignalOscillogramView.this.signalEnabled = true;
                }
            }
        }
    }
}
