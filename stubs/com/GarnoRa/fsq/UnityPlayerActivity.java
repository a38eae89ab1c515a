// Stand-in for the Unity engine's player activity, which is not part of this project: it lets
// GameMainActivity start the game here. The real one runs the engine and loads Assembly-CSharp.dll.
package com.GarnoRa.fsq;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
