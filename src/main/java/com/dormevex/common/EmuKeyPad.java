/*
 * Turns key events from Android input devices, and from MOGA controllers reported through
 * MogaHelper callbacks, into an emulator button bitmask that callers poll through getKeyState.
 * Each event is matched to a saved, enabled GamePadDevice setting, first by descriptor and then by
 * name, and bound to a per-device GamePadInfo entry that holds a player number; that setting's
 * button list maps the key code either to a player-specific emulator code or to a function button
 * that posts a Handler message. The two entry lists are static, so every instance shares them and
 * the constructor clears them. loadPreferences, which init calls, must run before any event can
 * match, because mDevices starts as null. Turbo buttons alternate between pressed and released on
 * successive getKeyState polls.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import com.dormevex.johngbalite.EmuDef;

import java.util.ArrayList;

public class EmuKeyPad implements MogaHelper.Callback
{
    /**
     * Ids 100 to 104 are posted by checkFunctionEvent on a function button press; id 200 is posted
     * by getKeyState the first time a non-zero key state is seen.
     */
    public static final int HANDLER_ID_SCREENSHOT  = 100;
    public static final int HANDLER_ID_QUICKSAVE   = 101;
    public static final int HANDLER_ID_QUICKLOAD   = 102;
    public static final int HANDLER_ID_FASTFORWARD = 103;
    public static final int HANDLER_ID_SHOWMENU    = 104;
    public static final int HANDLER_ID_KEYDOWN     = 200;

    private static final int DEVICEID_UNKNOWN = -1;

    /**
     * An entry whose device is null has been detached by loadPreferences and is bound again on
     * that device's next event; its player stays 0 until detectPlayer assigns one.
     */
    private static class GamePadInfo {
        int deviceId = DEVICEID_UNKNOWN;
        int player = 0;
        GamePadDevice device = null;
    }

    /**
     * Entries are looked up by input device id; MOGA entries are kept apart because MOGA lookups
     * pass isMoga as true and only match MOGA settings.
     */
    private static ArrayList<GamePadInfo> mGamePadInfoList = new ArrayList<GamePadInfo>();
    private static ArrayList<GamePadInfo> mMogaPadInfoList = new ArrayList<GamePadInfo>();

    /**
     * This flag flips on every getKeyState call and decides whether held turbo buttons read as
     * pressed on that poll.
     */
    private boolean mTurboFlag = false;

    // エミュ固有のボタン情報
    private int  mKeyState = 0;
    private int  mTurboKeyState1 = 0; // ゲームパッドで押したキー
    private int  mTurboKeyState2 = 0; // アプリケーションUIで指定したキー

    private Handler mHandler = null;

    /**
     * Only init clears this flag, reset does not, so the KEYDOWN message is posted at most once
     * between init calls.
     */
    private boolean mKeyDown = false;

    private GamePadDevice[] mDevices = null;

    private MogaHelper mMogaHelper = new MogaHelper();

    private Context mContext = null;

    public EmuKeyPad(Context context, Handler handler)
    {
        mContext = context;
        mHandler = handler;
        mGamePadInfoList.clear();
        mMogaPadInfoList.clear();
        mMogaHelper.init(context, this);
    }

    /**
     * Only bits that are both turbo-enabled and currently held are touched: with the flag true the
     * state is left as it is, and with it false those bits are cleared, so a held turbo KEY_A
     * reads as released, then pressed, then released on successive polls.
     */
    public int getTurboKeyState( int turboKeyState1, int keyState, int turboKey )
    {
        if ((turboKeyState1 & turboKey) != 0 && (keyState & turboKey) != 0) {
            if (mTurboFlag)
                keyState |= turboKey;
            else
                keyState &= ~turboKey;
        }
        return keyState;
    }

    public int getKeyState()
    {
        int ret = mKeyState;
        // Turbo applies to the union of buttons pressed on a pad whose setting marks them turbo
        // and the buttons chosen in the app UI through setTurbo.
        int key = mTurboKeyState1|mTurboKeyState2;
        if (!mKeyDown && mKeyState != 0) {
            mHandler.sendEmptyMessage(HANDLER_ID_KEYDOWN);
            mKeyDown = true;
        }

        // ターボ指定されているキーを変調する
        ret = getTurboKeyState( key, ret, EmuDef.KEY_A );
        ret = getTurboKeyState( key, ret, EmuDef.KEY_B );
        ret = getTurboKeyState( key, ret, 0 );
        ret = getTurboKeyState( key, ret, 0 );

        // TurboKeyがオンオフになるように処理
        mTurboFlag = mTurboFlag ? false : true;

        return ret;
    }


    // 初期化
    public void init(Context context )
    {
        // Settings are reloaded before the state is cleared, and clearing mKeyDown lets the next
        // non-zero key state post KEYDOWN again.
        loadPreferences(context);

        mKeyState       = 0;
        mTurboKeyState1 = 0;
        mTurboKeyState2 = 0;
        mTurboFlag      = false;
        mKeyDown        = false;
    }

    // 終了処理
    public void uninit()
    {
    }

    // リセット
    public void reset()
    {
        // Device bindings, player numbers and mKeyDown are left as they are; only the key and
        // turbo state is cleared.
        mKeyState       = 0;
        mTurboKeyState1 = 0;
        mTurboKeyState2 = 0;
        mTurboFlag      = false;
    }

    public void onPause() { mMogaHelper.onPasue(); }

    public void onResume() { mMogaHelper.onResume(); }

    public void onDestroy() { mMogaHelper.uninit(); }

    // パッド設定が変更されている可能性があるのでロードする
    public void loadPreferences(Context context) {
        // The previous array is kept so it can be compared with the newly loaded one.
        GamePadDevice[] oldDevices = mDevices;

        mDevices = GamePadDevice.loadPreferences(context);

        // すべてのデバイス設定をリセット
        int i;
        // Every entry is detached so that the next event from each device rebinds it to the new
        // settings in findGamepadInfo.
        for (i = 0; i < mGamePadInfoList.size(); i++) {
            GamePadInfo info = mGamePadInfoList.get(i);
            info.device = null;
        }
        for (i = 0; i < mMogaPadInfoList.size(); i++) {
            GamePadInfo info = mMogaPadInfoList.get(i);
            info.device = null;
        }
        // 以前の設定と異なっていたらリスト全体を初期化する
        if (isPreferencesChanged(oldDevices, mDevices)) {
            mGamePadInfoList.clear();
            mMogaPadInfoList.clear();
        }
    }


    /**
     * The result is true when either array is null, when the lengths differ, or when any pair at
     * the same index is not equal by GamePadDevice.equals, so reordering the same devices also
     * counts as a change.
     */
    private boolean isPreferencesChanged(GamePadDevice[] oldDevices, GamePadDevice[] newDevices) {
        if (mDevices == null || oldDevices == null)
            return true;
        if (oldDevices.length != mDevices.length)
            return true;
        for (int i = 0; i < oldDevices.length; i++) {
            if (!oldDevices[i].equals(mDevices[i])) {
                return true;
            }
        }
        return false;
    }


    /**
     * The result is false when no enabled setting matches the device or no button maps the key,
     * which leaves the event for the caller to handle.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int id = event.getDeviceId();
        String name = GamePadDevice.getInputDeviceName(id);
        String descriptor = GamePadDevice.getInputDeviceDescpritor(id);
        GamePadInfo info = findGamepadInfo(id, name, descriptor, false);
        return (info != null) ? onKeyEvent(info, keyCode, false) : false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int id = event.getDeviceId();
        String name = GamePadDevice.getInputDeviceName(id);
        String descriptor = GamePadDevice.getInputDeviceDescpritor(id);
        GamePadInfo info = findGamepadInfo(id, name, descriptor, false);
        return (info != null) ? onKeyEvent(info, keyCode, true) : false;
    }

    public void setTurbo( int turboKeyState )
    {
        mTurboKeyState2 = turboKeyState;
    }

    /**
     * The first button whose keyCode matches decides the outcome. Function buttons consume the
     * event without touching the key state. Player 2 uses emuCode2, and players 1 and 0 use
     * emuCode1. Press sets the mapped bits and release clears them, and the turbo set follows the
     * same press and release when the button is marked turbo.
     */
    private boolean onKeyEvent(GamePadInfo info, int keyCode, boolean isUp) {
        int resultCode;
        GamePadDevice.Button button;

        if (info.device == null)
            return false;

        for (int i = 0; i < info.device.getButtons().size(); i++)
        {
            button = info.device.getButtons().get(i);
            if (button.keyCode != keyCode) {
                continue;
            }

            // 特殊機能キーのラベルをチェックする
            if (checkFunctionEvent(button, isUp)) {
                return true;
            }

            switch (info.player) {
                case 2:
                    resultCode = button.emuCode2;
                    break;
                case 1:
                default:
                    resultCode = button.emuCode1;
                    break;
            }

            if (isUp) {
                mKeyState &= ~resultCode;
                // ゲームパッドで押したキー
                if (button.turbo) {
                    mTurboKeyState1 &= ~resultCode;
                }
            } else {
                mKeyState |= resultCode;
                // ゲームパッドで押したキー
                if (button.turbo) {
                    mTurboKeyState1 |= resultCode;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Buttons are matched by their name against fixed labels; the two arrays are parallel by
     * index, so a new function needs an entry at the same position in both.
     */
    private boolean checkFunctionEvent(GamePadDevice.Button button, boolean isUp)
    {
        String buttonName[] =
        {
                "Menu",
                "ScreenShot",
                "QuickSave",
                "QuickLoad",
                "FastForward"
        };
        int buttonId[] =
        {
                HANDLER_ID_SHOWMENU,
                HANDLER_ID_SCREENSHOT,
                HANDLER_ID_QUICKSAVE,
                HANDLER_ID_QUICKLOAD,
                HANDLER_ID_FASTFORWARD,
        };

        // ゲームパッドUIの特殊キー設定かチェック
        for (int i = 0; i < buttonName.length; i++) {
            if (!button.name.equals(buttonName[i])) {
                continue;
            }
            // Release is still reported as handled, so a function button never reaches the
            // emulator key state on either edge.
            if (!isUp) { // キーダウン時のみメッセージを送る
                mHandler.sendEmptyMessage(buttonId[i]);
            }
            return true;
        }
        return false;
    }

    /**
     * A player fixed in the settings wins; otherwise an earlier assignment is kept; otherwise the
     * result is 2 when some other bound entry holds player 1 and none holds player 2, and 1 in
     * every other case. For example, with pad A bound as player 1, a new pad B gets 2, and a third
     * pad C then gets 1.
     */
    private int detectPlayer(GamePadDevice device, int deviceId, int prevPlayer) {

        switch (device.getPlayer()) {
            case 1 :
                return 1;
            case 2 :
                return 2;

            case 0 : // どっちでも
            default:
                break;
        }

        // すでに GamePadInfo にプレイヤー情報があればそれを返す
        switch (prevPlayer) {
            case 1:case 2:return prevPlayer;
            default:break;
        }

        // すでに1Pを使用しているデバイスがあれば2Pを返す
        boolean gamepad1p = false, gamepad2p = false;
        for (int i = 0; i < mGamePadInfoList.size(); i++) {
            GamePadInfo info = mGamePadInfoList.get(i);
            // Ordinary pads skip their own entry by device id, while the MOGA loop below skips
            // entries that share the same setting object.
            if (info.deviceId == deviceId)
                continue;
            if (info.device == null)
                continue;
            switch (info.player) {
                case 1: gamepad1p = true; break;
                case 2: gamepad2p = true; break;
                default: break;
            }
        }
        for (int i = 0; i < mMogaPadInfoList.size(); i++) {
            GamePadInfo info = mMogaPadInfoList.get(i);
            if (info.device == device)
                continue;
            if (info.device == null)
                continue;
            switch (info.player) {
                case 1: gamepad1p = true; break;
                case 2: gamepad2p = true; break;
                default: break;
            }
        }
        if (gamepad1p && !gamepad2p)
            return 2;

        return 1;
    }

    private void showConnectedMessage(GamePadInfo info) {
    }

    // デバイスIDに対応したゲームパッド情報を返す。
    private GamePadInfo findGamepadInfo(int deviceId, String deviceName, String descriptor, boolean isMoga) {
        // Until loadPreferences has run, no device can be matched and every event is ignored.
        if (mDevices == null) {
            return null;
        }
        // 記述子とデバイス名の２つの要素から同一デバイス判定
        ArrayList<GamePadInfo> gamePadInfoList = isMoga ? mMogaPadInfoList : mGamePadInfoList;
        GamePadDevice device = null;

        // 利用可能なゲームパッドから記述子が一致する設定をさがす
        if (device == null && !descriptor.isEmpty()) {
            for (int i = 0; i < mDevices.length; i++) {
                if (!mDevices[i].getEnable()) continue;
                if (mDevices[i].getMoga() != isMoga) continue;
                if (!descriptor.equals(mDevices[i].getDescriptor())) continue;
                device = mDevices[i];
                break;
            }
        }
        // 利用可能なゲームパッドからデバイス名が一致する設定をさがす
        if (device == null && !deviceName.isEmpty()) {
            for (int i = 0; i < mDevices.length; i++) {
                if (!mDevices[i].getEnable()) continue;
                if (mDevices[i].getMoga() != isMoga) continue;
                if (!deviceName.equals(mDevices[i].getDeviceName())) continue;
                device = mDevices[i];
                break;
            }
        }
        // 設定がない場合は null
        if (device == null) {
            return null;
        }
        // 対応するゲームパッド情報があるか探す
        GamePadInfo info;
        // Existing entries are matched on device id alone, so a device keeps its entry and player
        // number even if a different setting matches it now.
        for (int i = 0; i < gamePadInfoList.size(); i++) {
            info = gamePadInfoList.get(i);
            if (info.deviceId != deviceId) {
                continue;
            }
            // An entry detached by loadPreferences is bound again here and keeps its player unless
            // the settings fix one.
            if (info.device == null) {
                // 設定を設定する
                info.device = device;
                // プレイヤー番号を割り当て
                info.player = detectPlayer(device, deviceId, info.player);
                showConnectedMessage(info);
            }
            return info;
        }
        // ゲームパッド情報を追加
        info = new GamePadInfo();
        info.deviceId = deviceId;
        info.device = device;
        info.player = detectPlayer(device, deviceId, info.player);
        showConnectedMessage(info);
        gamePadInfoList.add(info);
        return info;
    }

    /**
     * The result of onKeyEvent is not used here, since the callback returns nothing.
     */
    @Override
    public void onMogaKeyDown(int deviceId, String deviceName, int keyCode) {
        GamePadInfo info = findGamepadInfo(deviceId, deviceName, "", true);
        if (info != null) {
            onKeyEvent(info, keyCode, false);
        }
    }

    @Override
    public void onMogaKeyUp(int deviceId, String deviceName, int keyCode) {
        GamePadInfo info = findGamepadInfo(deviceId, deviceName, "", true);
        if (info != null) {
            onKeyEvent(info, keyCode, true);
        }
    }
}
