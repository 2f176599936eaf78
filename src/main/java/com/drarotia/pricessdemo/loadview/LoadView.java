/*
 * Inflates the loading layout and starts the bar's indeterminate animation at construction.
 * Progress arrives either as a raw max and value, or as a value within a named step, which
 * LoadViewStep maps onto a 0–100 scale before the bar is set.
 */
package com.drarotia.pricessdemo.loadview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarotia.pricessdemo.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

/**
 * Full-screen loading overlay that shows a message and the overall progress on its bar.
 */
public class LoadView extends FrameLayout {
    static String TAG = "LoadView";
    private CircularProgressBar mCpbBar;
    private TextView   mMsgText;
    LoadView( Context context ) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.bbg_view_loading, this);
        mMsgText = findViewById(R.id.msgText);
        mCpbBar = findViewById(R.id.CircularBar);
        // The cast assumes the layout's bar uses a CircularProgressDrawable; any other drawable
        // makes the constructor throw ClassCastException.
        CircularProgressDrawable circleProDrawable = (CircularProgressDrawable) mCpbBar.getIndeterminateDrawable();
        circleProDrawable.start();
    }

    public void onPrgress(Integer max, Integer progress){
        freshPrgressBar( max, progress);
    }

    /**
     * For example, step EGRET_INIT with progress 1 of max 2 maps to setMax(100) and
     * setProgress(35).
     */
    public void onPrgress( String step,  Integer max, Integer progress) {
        Integer[] prgress = LoadViewStep.getStepPrgress(step, max, progress);
        freshPrgressBar( prgress[0],prgress[1]);
    }

    public void onMsg( String msg ){
        if( mCpbBar != null ) {
            mMsgText.setText(msg);
        }
    }

    private void freshPrgressBar( Integer max, Integer progress) {
        mCpbBar.setMax(max);
        mCpbBar.setProgress(progress);
    }
}
