package au.com.welvetro.mccsync

import android.app.Activity

/** The local-network video share; the screen comes with its own issue. */
class RtspActivity : Activity()
