package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the game engine's player activity, which the host game brings. GameSMT starts
 * it (with "mtlimit" when the game is MTruss controlled); here it is an empty activity.
 */
public class UnityPlayerNativeActivity extends Activity {
}
