package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, which is not rebuilt here: a plain Activity, so that the
 * plug-in's activity can be launched without the Unity engine.
 */
public class UnityPlayerActivity extends Activity {
}
