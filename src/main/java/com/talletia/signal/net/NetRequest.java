package com.talletia.signal.net;
// SKELETON: to be written for real
import org.json.JSONObject;
public class NetRequest {
    public void post(JSONObject body, HttpCallback<String> callback) { }
    public void postTopN(JSONObject body, HttpCallback<String> callback) { }
    public void postSignal(JSONObject body, HttpCallback<String> callback) { }
    public void postSpecial(JSONObject body, HttpCallback<String> callback) { }
}
