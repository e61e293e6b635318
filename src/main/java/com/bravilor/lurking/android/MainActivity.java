/*
 * Declares an activity class whose behavior comes entirely from SBMainActivity, adding nothing.
 */
package com.bravilor.lurking.android;

import com.bravilor.activity.SBMainActivity;

public class MainActivity extends SBMainActivity {
}
