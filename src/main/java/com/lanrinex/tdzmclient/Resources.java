/*
 * Exposes one drawable id from the generated R class as a static constant.
 */
package com.lanrinex.tdzmclient;

import com.lanrinex.tdzmclient.mmy.R;

/**
 * Resource ids that the Java side hands to the engine's dialogs.
 */
public class Resources {
    public static final int DefaultIcon = R.drawable.jm_icon;
}
