package com.welritro.mtrussliband.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened when the granted play time runs out: brings the payment menu back by relaunching
 * GameSMT with "restart".
 */
public class MTHudAct extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, GameSMT.class);
        // CLEAR_TOP closes the activities above GameSMT in the task, so the menu is reached
        // without stacking more screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("restart", true);
        startActivity(intent);
        // Finishing at once keeps this screen out of the back stack.
        finish();
    }
}
