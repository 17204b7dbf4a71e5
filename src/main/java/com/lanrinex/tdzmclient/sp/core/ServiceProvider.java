/*
 * Base class that connects the native game to a platform's account, payment and social features,
 * using integer message codes and slash-separated string payloads. The game calls
 * handleGameMessage with a CM_* code. That method moves to the UI thread, splits the payload into
 * fields and calls one hook per code; each hook is abstract or has an empty body here, for
 * subclasses to fill in. Messages go back to the game through the native sendGameMessage with JM_*
 * codes. initialize must run before handleGameMessage, the dialog helpers or setupCustomExit,
 * because all of them use mActivity. The static recharge dialogs read
 * MainActivity.singleton.m_GidType, which the CM_INIT_GID_TYPE message sets.
 */
package com.lanrinex.tdzmclient.sp.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.lanrinex.tdzmclient.MainActivity;

import java.util.UUID;

public abstract class ServiceProvider {
    // 来自JAVA拿到登录成功信息
    public static final int JM_LOGIN = 1001;
    // 来自JAVA切换用户.java
    public static final int JM_LOGOUT = 1002;
    // 来自java充值的消息传值
    public static final int JM_RECHARGE_RESULT = 1003;
    // 来自java自定义退出的状态传值
    public static final int JM_SET_CUSTOM_EXIT = 1004;
    // 登录的自定义failed的业务回调
    public static final int JM_LOGIN_FAIL = 1005;
    // 注册成功
    public static final int JM_REGISTE_SUCC = 1006;
    // 注册失败
    public static final int JM_REGISTE_FAIL = 1007;
    // 修改密码成功
    public static final int JM_CHANGE_PSWD_SUCC = 1008;
    // 修改密码失败
    public static final int JM_CHANGE_PSWD_FAIL = 1009;
    // 显示修改密码界面
    public static final int JM_CHANGE_PSWD_SHOW = 1010;
    // 一键注册成功
    public static final int JM_ONE_KEY_REGISTE_SUCCESS = 1011;
    // 一键注册失败
    public static final int JM_ONE_KEY_REGISTE_FAIL = 1012;
    // 添加充值记录
    public static final int JM_ADD_RECHARGE_RECORD = 1110;
    // 音乐播放开关
    public static final int JM_MUSIC_SWITCH = 1111;
    // 清除kakao好友信息
    public static final int JM_CLEAR_KAKAO_FRIEND = 1112;
    // 显示kakao好友信息
    public static final int JM_KAKAO_SEND_FRIEND_INFO = 1113;
    // 显示kakao好友信息发送完毕
    public static final int JM_KAKAO_SEND_FRIEND_DONE = 1114;
    // 清除kakao应用好友信息
    public static final int JM_CLEAR_KAKAO_APP_FRIEND = 1115;
    // 显示kakao应用好友信息
    public static final int JM_KAKAO_SEND_APP_FRIEND_INFO = 1116;
    // 显示kakao应用好友信息发送完毕
    public static final int JM_KAKAO_SEND_APP_FRIEND_DONE = 1117;
    // 显示关闭弹窗协议页面
    public static final int JM_SEND_SHOW_PROCOTOL = 1118;
    // kakao错误码
    public static final int JM_KAKAO_ERROR_CODE = 1119;
    // 显示kakao的绑定界面
    public static final int JM_SHOW_KAKAO_LOGIN = 1120;
    // 隐藏kakao的绑定界面
    public static final int JM_HIDE_KAKAO_LOGIN = 1121;
    // 找回密码成功
    public static final int JM_FIND_PSW_SUC = 1108;
    // 显示绑定成功
    public static final int JM_BIND_SUCCESS_NOTICE = 1216;
    // 找回密码失败
    public static final int JM_FIND_PSW_FAILURE = 1109;
    // 切到其他界面的状态
    public static final int JM_BOXCONTROL_DOWN = 1212;
    public static final int JM_BOXCONTROL_UP = 1213;
    public static final int JM_BOXCONTROL_MOTION = 1214;
    // 显示注册界面
    public static final int JM_SHOW_REGISTER = 1215;
    // GooglePlay支付模式
    public static final int JM_GP_PAY_MODE = 1106;
    // 来自JAVA的充值ID信息
    public static final int JM_RECHARGE_ID = 1107;
    // 来自JAVA登录拿到游戏的ID信息
    public static final int JM_LOGIN_ACCOUNT_TYPE_RESULT = 1104;
    // 来自JAVA登出拿到游戏的ID信息
    public static final int JM_LOGOUT_ACCOUNT_TYPE_RESULT = 1105;
    // 分享成功
    public static final int JM_RESULT_SHARE_SUCC = 1101;
    // 分享失败
    public static final int JM_RESULT_SHARE_ERROR = 1102;
    // 分享取消
    public static final int JM_RESULT_SHARE_CANCEL = 1103;

    // 游戏内打开第三方分享功能
    public static final int CM_START_SHARE = 2101;
    // 充点卡成功通知更新月卡状态
    public static final int CM_RECHARGE_MONTH = 2102;
    //升級時需要调用的方法，用于实时更新玩家角色的等级状态
    public static final int CM_CHAR_LEVEL_UP = 2103;
    //更新kakao好友信息
    public static final int CM_UPDATE_KAKAO_FRIEND = 2104;
    //更新kakao应用好友信息
    public static final int CM_UPDATE_KAKAO_APP_FRIEND = 2105;
    //kakao赠送体力或金币
    public static final int CM_SEND_GIFT = 2106;
    //检查能否发送kakao消息给用户
    public static final int CM_SHOW_MESSAGE_BLOCKED = 2107;
    //kakao设置消息延迟发送
    public static final int CM_SEND_KAKAO_MSG = 2108;
    //断了KAKAO连接
    public static final int CM_UNREGISTER = 2109;
    //kakao登出
    public static final int CM_KAKAO_LOGOUT = 2110;
    //绑定ms帐号
    public static final int CM_BIND_ACCOUNT_LOGIN = 2111;
    //推送开关
    public static final int CM_PUSHSWITCH = 2112;
    // 充值成功回调通知
    public static final int CM_RECHARGESUCCESS = 2113;

    /**
     * handleGameMessage uses these CM_* codes as case labels, so every code it switches on must
     * have a distinct value, or the switch will not compile. The values are not declared in
     * numeric order: 2011 is CM_CHAR_LEVEL_CHANGE and 2013 is CM_CHAR_VIP_LEVEL_CHANGE.
     */
    public static final int CM_LOGIN = 2001;
    public static final int CM_LOGOUT = 2002;
    public static final int CM_ENTER_USER_CENTER = 2003;
    public static final int CM_ENTER_GAME_BBS = 2004;
    public static final int CM_RECHARGE = 2005;
    public static final int CM_DO_CUSTOM_EXIT = 2006;
    public static final int CM_USER_ENTER_GAME = 2007;
    public static final int CM_USER_CREATE_CHAR = 2008;
    public static final int CM_LOGIN_BY_ACCOUNT_TYPE = 2009;
    public static final int CM_NOTIFY_ACCOUNT_LOGOUT = 2010;
    public static final int CM_CHAR_VIP_LEVEL_CHANGE = 2013;
    public static final int CM_INIT_GID_TYPE = 2012;
    public static final int CM_CHAR_LEVEL_CHANGE = 2011;


    /**
     * A single counter shared by all instances, appended by genUUID and cycled through 0 to 9.
     */
    private static int series = 0;
    /**
     * These three fields are filled from the CM_RECHARGE and CM_RECHARGE_MONTH payloads just
     * before recharge is called, so a subclass's recharge can read them. Until the first recharge
     * message arrives they hold their defaults.
     */
    protected int rechargeType;// 充值类型
    protected String sAccount;// 当前用户账号
    protected String serverName;// 当前用户服务名

    /**
     * Returns the id given to initialize, or null if initialize has not run yet.
     */
    public String getSPID() {
        return mSPID;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Runs on the UI thread when a CM_LOGIN message arrives.
     */
    public abstract void login();

    public abstract void logout();

    public abstract void showGameBBS();

    public abstract void showUserCenter();

    /**
     * handleGameMessage does not call this, and the default does nothing.
     */
    public void loginBy(String code, String extraInfo) {
    }

    // 注册账号
    public void registe(String account, String password) {
    }

    // 修改密码
    public void changePswd(String account, String oldPswd, String newPswd) {
    }

    /**
     * The default reports 0 without contacting any service.
     */
    public int inviteKaKaoFriend(String friendId) {
        return 0;
    }

    // 找回密码
    public void findPswd(String account, String codePswd) {
    }

    // 恢复用户离线态
    public void notifyAccountLogout(String account) {
    }

    // 按帐号类型登录
    public void loginByAccountType(String account) {
    }

    /**
     * The default of -1 applies to providers that do not override it.
     */
    public int getSuffix() {
    	return -1;
    	}
    
    /**
     * Gets the CM_RECHARGESUCCESS payload after it has been parsed as an int.
     */
    public void rechargeSuccess(int rmb) {
    }

    /**
     * Called for CM_RECHARGE after rechargeType, serverName and sAccount have been set from the
     * same payload.
     */
    public abstract void recharge(int GoodsID, int Money, String GoodsName,
                                  String GameRole);

    /**
     * Only CM_RECHARGE_MONTH calls this overload. A provider that overrides only the four-argument
     * recharge does nothing for monthly purchases.
     */
    public void recharge(int GoodsID, int Money, String GoodsName,
                         String GameRole, int monthCount) {
    }

    /**
     * Runs on the UI thread for CM_DO_CUSTOM_EXIT.
     */
    public void customExit() {
    }

    // 注册并登录
    public void registe(String account, String password, String phoneNum,
                        String pswd) {
    }

    /**
     * Called for every CM_USER_ENTER_GAME message, whether or not the payload includes an account.
     */
    public void userEnterGame(int zoneId, String zoneName,
                              String userName, int userLevel) {
    }

    /**
     * Called right after userEnterGame, and only when the payload has a fifth field holding the
     * account.
     */
    public void userEnterGameWithAccount(int zoneId, String zoneName,
                                         String userName, int userLevel, String aAccount) {
    }

    /**
     * Gets zone id, zone name, user name and level from a four-field CM_USER_CREATE_CHAR payload.
     */
    public void userCreateChar(int zoneId, String zoneName,
                               String userName, int userLevel) {
    }

    /**
     * 更新kakao Friend info
     */
    public void updateKakaoFriendInfo() {
    }

    public void updateKakaoAppFriendInfo() {
    }

    public void sendGift(String userName) {
    }

    public void showMessageBlockedDlg() {
    }

    public void sendKakaoMsg(String userName, int time) {
    }

    public void unRegister() {
    }

    public void logoutKakao() {
    }

    /**
     * The CM_BIND_ACCOUNT_LOGIN payload is a single integer, the user level.
     */
    public void bindAccountLogin(int userLevel) {
    }

    /**
     * Filled from the five slash-separated CM_CHAR_LEVEL_CHANGE fields; the first four are parsed
     * as ints and the account stays a string.
     */
    public void charLevelChange(int nSvrID, int nselfLv, int rolelevel,
                                int nGID, String account) {
    }

    /**
     * Gets three ints from a three-field CM_CHAR_VIP_LEVEL_CHANGE payload.
     */
    public void charVipLevelChange(int nChatLevel, int nNpcLevel,
                                   int nPetLevel) {
    }

    /**
     * The first two CM_CHAR_LEVEL_UP fields are passed as strings, and only the third is parsed.
     */
    public void charLevelUp(String a, String b, int rolelevel) {
    }

    // 是否使用游戏内输入界面
    public boolean usingGameLoginInput() {
        return false;
    }

    // 是否使用了游戏自定义注册界面
    public boolean usingGameRegiste() {
        return false;
    }

    // 是否使用了自定义密码保存
    public boolean usingGameSavePswd() {
        return false;
    }

    // 是否显示游戏内自定义密码修改界面
    public boolean usingGameChangePswd() {
        return false;
    }

    /**
     * The default of false applies unless a subclass overrides it.
     */
    public boolean checkMultiAccount() {
        return false;
    }

    // 是否使用了自定义帐号系统(影响登录界面显示)
    public boolean usingSelfAccountSys() {
        return false;
    }

    /* /dialog control { */
    public void showMessage_Tip(String message) {
        // Uses mActivity as the context. A Toast has to be created on a thread with a Looper, so
        // callers off the UI thread should post this call there.
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }

    public void showMessage_Box(String title, String message) {
        // The OK button has a null listener, so clicking it just dismisses the dialog.
        new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    protected void setupCustomExit() {

        // Saves this provider in a local because, inside the anonymous Runnable, this would refer
        // to the Runnable.
        final ServiceProvider sp = this;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Tells the game, on the UI thread, that this provider handles the exit itself,
                // using the payload "true".
                ServiceProvider.sendGameMessage(sp,
                        ServiceProvider.JM_SET_CUSTOM_EXIT, "true");
            }
        });
    }

    public void uninitialize() {
    }

    // 充值成功
    public static void onRechargeSuccess(String rmb) {
        // Each branch of the switch below assigns all three strings.
        String title = null;
        String msg = null;
        String btn = null;

        // The language comes from m_GidType: zh_TW and zh_HK share the traditional-Chinese text,
        // and any other value falls to the English default.
        switch (MainActivity.singleton.m_GidType) {
            case zh_CN:
                msg = "您购买的" + rmb + "元宝正常放到您的账号了";
                title = "元宝充值完毕";
                btn = "确定";
                break;
            case zh_TW:
            case zh_HK:
                msg = "您購買的" + rmb + "元寶正常放到您的帳號了";
                title = "元寶充值完畢";
                btn = "確定";
                break;
            case ko_KR:
                msg = "구매하신 " + rmb + "원보가 정상적으로 결제 처리 되었습니다";
                title = "원보 충전 완료";
                btn = "확인";
                break;
            default:
                msg = "you got" + rmb + "gold";
                title = "recharge success";
                btn = "confirm";
        }

        // Built on MainActivity.singleton instead of mActivity, because a static method has no
        // provider instance.
        new AlertDialog.Builder(MainActivity.singleton).setTitle(title)
                .setMessage(msg).setPositiveButton(btn, null).show();
    }

    // 充值失败
    public static void onRechargeFail(String reason) {
        String title = null;
        String msg = null;
        String btn = null;
        // Uses the same language choice as onRechargeSuccess. The reason text is inserted
        // unchanged into the message.
        switch (MainActivity.singleton.m_GidType) {
            case zh_CN:
                msg = "由于" + reason + "原因，取消充值了 如要重新购买时，请点击充值按钮";
                title = "元宝充值失败";
                btn = "确定";
                break;
            case zh_TW:
            case zh_HK:
                msg = "由於" + reason + "原因, 取消儲值了, 如要重新購買時,請點擊儲值按鈕";
                title = "元寶充值失敗";
                btn = "確定";
                break;
            case ko_KR:
                msg = "결제가 " + reason + "이유로 취소 되었습니다 재 구매를 원하실 경우 구매 버튼을 다시 눌러 주시기 바랍니다";
                title = "원보 충전 실패";
                btn = "확인";
                break;
            default:
                msg = "Because of " + reason
                        + ",the recharge has cancel, please click the recharge button again if you want to buy more";
                title = "recharge fail";
                btn = "confirm";
        }

        new AlertDialog.Builder(MainActivity.singleton).setTitle(title)
                .setMessage(msg).setPositiveButton(btn, null).show();

    }

    // /dialog control }

    public String genUUID() {
        // UUID.toString gives 36 characters; removing its 4 hyphens leaves 32 hex digits, and
        // appending one series digit makes 33.
        UUID uuid = UUID.randomUUID();
        String result = uuid.toString().replaceAll("-", "");
        result = result + series;

        // Example: if series is 9, the result ends in "9", series becomes 10 and is then reset to
        // 0, so the next suffix is "0".
        series++;

        if (series >= 10) {
            series = 0;
        }

        return result;
    }

    /**
     * Must run before any method that uses mActivity, and again whenever the provider should
     * target a different Activity.
     */
    public void initialize(String spid, Activity act) {
        mSPID = spid;
        mActivity = act;
    }

    /**
     * A native method implemented through JNI; it sends a JM_* code and its string to the game
     * side.
     */
    public static native void sendGameMessage(ServiceProvider sp, int msg,
                                              String data);

    /**
     * Parsing and dispatch happen inside the Runnable, on the UI thread. runOnUiThread runs it
     * immediately if already on that thread and queues it otherwise. A malformed payload throws
     * NumberFormatException or ArrayIndexOutOfBoundsException there, and nothing here catches it.
     * A code with no matching case does nothing.
     */
    public void handleGameMessage(final int msg, final String data) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                switch (msg) {
                    case CM_LOGIN:
                        login();
                        break;
                    case CM_LOGOUT:
                        logout();
                        break;
                    case CM_ENTER_USER_CENTER:
                        showUserCenter();
                        break;
                    case CM_ENTER_GAME_BBS:
                        showGameBBS();
                        break;
                    case CM_DO_CUSTOM_EXIT:
                        customExit();
                        break;
                    case CM_RECHARGE: {
                        // Payload is
                        // GoodsID/Money/GoodsName/GameRole/rechargeType/serverName/account. For
                        // example, "101/6/Gold/Hero/1/S1/acc" calls recharge(101, 6, "Gold",
                        // "Hero"). The limit -1 keeps trailing empty fields, so an empty account
                        // is read as "".
                        String[] str = data.split("/", -1);
                        rechargeType = Integer.parseInt(str[4]);
                        serverName = str[5];
                        sAccount = str[6];
                        recharge(Integer.parseInt(str[0]),
                                Integer.parseInt(str[1]),// GoodsID, Money
                                str[2], str[3]);// GoodsName, GameRole
                        break;
                    }
                    case CM_RECHARGE_MONTH: {
                        // This split has no limit, so trailing empty fields are dropped, and it
                        // needs eight fields. For example, "101/30/Card/Hero/2/S1/acc/1" calls
                        // recharge(101, 30, "Card", "Hero", 1).
                        String[] str = data.split("/");
                        rechargeType = Integer.parseInt(str[4]);
                        serverName = str[5];
                        sAccount = str[6];
                        recharge(Integer.parseInt(str[0]),
                                Integer.parseInt(str[1]),// GoodsID, Money,
                                str[2],
                                str[3], Integer.parseInt(str[7]));// GoodsName,
                        // GameRole,
                        // month
                        break;
                    }
                    case CM_USER_ENTER_GAME: {
                        // For example, "3/Zone3/Hero/25" calls only userEnterGame(3, "Zone3",
                        // "Hero", 25), while "3/Zone3/Hero/25/acc" also calls
                        // userEnterGameWithAccount with "acc".
                        String[] str = data.split("/");
                        userEnterGame(Integer.parseInt(str[0]), str[1], str[2],
                                Integer.parseInt(str[3]));
                        if (str.length >= 5)
                            userEnterGameWithAccount(Integer.parseInt(str[0]),
                                    str[1], str[2], Integer.parseInt(str[3]), str[4]);
                        break;
                    }
                    case CM_USER_CREATE_CHAR: {
                        String[] str = data.split("/");
                        userCreateChar(Integer.parseInt(str[0]), str[1], str[2],
                                Integer.parseInt(str[3]));
                        break;
                    }
                    case CM_LOGIN_BY_ACCOUNT_TYPE: {
                        loginByAccountType(data);
                        break;
                    }
                    case CM_NOTIFY_ACCOUNT_LOGOUT: {
                        notifyAccountLogout(data);
                        break;
                    }
                    case CM_UPDATE_KAKAO_FRIEND: {
                        updateKakaoFriendInfo();
                        break;
                    }
                    case CM_UPDATE_KAKAO_APP_FRIEND: {
                        updateKakaoAppFriendInfo();
                        break;
                    }
                    case CM_SHOW_MESSAGE_BLOCKED: {
                        showMessageBlockedDlg();
                        break;
                    }
                    case CM_SEND_GIFT: {
                        sendGift(data);
                        break;
                    }
                    case CM_SEND_KAKAO_MSG: {
                        // For example, "name/60" calls sendKakaoMsg("name", 60).
                        String[] str = data.split("/");
                        sendKakaoMsg(str[0], Integer.parseInt(str[1]));
                        break;
                    }
                    case CM_UNREGISTER: {
                        unRegister();
                        break;
                    }
                    case CM_BIND_ACCOUNT_LOGIN: {
                        bindAccountLogin(Integer.parseInt(data));
                        break;
                    }
                    case CM_CHAR_LEVEL_CHANGE: {
                        String[] str = data.split("/");
                        charLevelChange(Integer.parseInt(str[0]), Integer.parseInt(str[1]),
                                Integer.parseInt(str[2]), Integer.parseInt(str[3]),
                                str[4]);
                        break;
                    }
                    case CM_KAKAO_LOGOUT: {
                        logoutKakao();
                        break;
                    }
                    case CM_CHAR_VIP_LEVEL_CHANGE: {
                        String[] str = data.split("/");
                        charVipLevelChange(Integer.parseInt(str[0]), Integer.parseInt(str[1]),
                                Integer.parseInt(str[2]));
                        break;
                    }
                    case CM_CHAR_LEVEL_UP: {
                        String[] str = data.split("/");
                        charLevelUp(str[0], str[1], Integer.parseInt(str[2]));
                        break;
                    }
                    case CM_INIT_GID_TYPE: {
                        // The payload is an ordinal into GidType.values(): "0" picks the first
                        // declared constant, and an index past the last one throws. The enum's
                        // declaration order must therefore match the numbering the game sends.
                        MainActivity.GidType gidType = MainActivity.GidType
                                .values()[Integer.parseInt(data)];
                        // Sets the language later used by onRechargeSuccess and onRechargeFail.
                        MainActivity.singleton.m_GidType = gidType;
                        break;
                    }
                    case CM_PUSHSWITCH: {
                        pushSwitch(Integer.parseInt(data));
                        break;
                    }
                    case CM_RECHARGESUCCESS: {
                        rechargeSuccess(Integer.parseInt(data));
                        break;
                    }
                }

            }
        });// end for run
    }

    /**
     * Receives the CM_PUSHSWITCH payload parsed as an int; the default ignores it.
     */
    public void pushSwitch(int i) {

    }

    /**
     * Set by initialize. It is used for UI-thread posting and as the context for toasts and
     * dialogs, so it must not be null when those run.
     */
    protected Activity mActivity;

    /**
     * The provider id stored by initialize and returned by getSPID.
     */
    protected String mSPID;
}
