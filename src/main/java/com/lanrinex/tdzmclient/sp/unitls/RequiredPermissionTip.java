/*
 * Plain holder of titles, messages and button labels for three permission dialogs; whoever builds
 * it sets the public fields.
 */
package com.lanrinex.tdzmclient.sp.unitls;

/**
 * Texts of the runtime-permission dialogs.
 */
public class RequiredPermissionTip {
    public String mTitle1;
    public String mTitle2;
    public String mTitle3;
    public String mMsg1;
    public String mMsg2;
    public String mMsg3;
    public String mOkBtnStr;
    public String mSettingBtnStr;
    public String mQuitBtnStr;
}
