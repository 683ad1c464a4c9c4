package com.umeng.fb;
// SKELETON: to be written for real
import android.content.Context;
public class FeedbackAgent {
    public FeedbackAgent(Context context) { }
    public void closeAudioFeedback() { }
    public void startFeedbackActivity() { }
}
