/*
 * Makes autocomplete filter only once typing pauses. Each filtering request from the base view is
 * queued on a main-looper handler for 750 ms, and any request still pending is dropped first. txt
 * mirrors the text after every change.
 */
package com.telvaro.sharedconnect.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

// Filters a short delay after the last key, with a loading indicator; a pick leaves the field to the item click listener
public class DelayAutoCompleteTextView extends AutoCompleteTextView {
    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int AUTOCOMPLETE_DELAY = 750; // milisecond

    public String txt = "";
    private ProgressBar loadingIndicator;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Calls the base class directly, because calling the override would only queue the
            // request again.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        loadingIndicator = progressBar;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        txt = text.toString();
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The indicator appears as soon as a request is queued and is hidden again in
        // onFilterComplete.
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(View.VISIBLE);
        // Keys at 0, 200 and 400 ms leave only the last message, so filtering runs once, at 1150
        // ms, with that text and key code.
        handler.removeMessages(MESSAGE_TEXT_CHANGED);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), AUTOCOMPLETE_DELAY);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(View.GONE);
        super.onFilterComplete(count);
    }

    @Override
    protected void replaceText(CharSequence text) {
    }
}
