// Stand-in for the Unity engine's player activity, which is not rebuilt here: an empty Activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Starts no player, unlike Unity's.
 */
public class UnityPlayerNativeActivity extends Activity {
}
