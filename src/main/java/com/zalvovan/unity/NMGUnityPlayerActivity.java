/*
 * Inherits Unity's player activity unchanged, adding and overriding nothing.
 */
package com.zalvovan.unity;

import com.unity3d.player.UnityPlayerActivity;

public class NMGUnityPlayerActivity extends UnityPlayerActivity {
}
