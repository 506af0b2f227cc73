/*
 * Shared entry point that opens channels through TMKeyManager and forwards APDUs to it.
 * openChannel hands the opening to a background executor and waits up to three seconds on
 * mConditionVariable for the listener. The listener records hasCard, and the channel type list is
 * returned only when hasCard is true. closeChannel drops the card state and closes the manager,
 * while releaseChannel only clears the singleton.
 */
package com.solvetec.eid.manager;

import android.content.Context;
import android.os.ConditionVariable;

import com.solvetec.eid.api.IVCardApiInterface;
import com.solvetec.eid.bean.Result;
import com.solvetec.eid.callback.OpenChannelListener;
import com.solvetec.eid.constant.ChannelType;
import com.solvetec.eid.constant.UICCState;
import com.solvetec.eid.simchannel.imp.UICCHelper;
import com.solvetec.eid.utils.AppExecutors;
import com.solvetec.eid.utils.TMKeyLog;

import java.util.ArrayList;

public class VCardApi_FFT implements IVCardApiInterface {
  public static final int OPEN_CHANNEL_FAIL = 1;
  public static final int OPEN_CHANNEL_SUCCESS = 0;
  private final static String TAG = "SolvetecEID_VCardApi_FFT";
  private final static String sdkVersion = "V2.1.8";

  private static VCardApi_FFT mVCardApiFFT;
  private TMKeyManager mTmKeyManager;
  private Context mContext;
  private boolean hasCard;
  private ConditionVariable mConditionVariable = new ConditionVariable();


  private VCardApi_FFT() {
  }

  /**
   * Creates the instance on the first call. The context is stored only while none is set, so later
   * calls keep the first context.
   */
  public static VCardApi_FFT getInstance(Context context) {
    TMKeyLog.d(TAG, "getInstance");
    if (mVCardApiFFT == null) {
      mVCardApiFFT = new VCardApi_FFT();
    }

    if (mVCardApiFFT.mContext == null) {
      TMKeyLog.d(TAG, "getInstance>>>mVCardApiFFT.mContext == null");
      mVCardApiFFT.mContext = context;
    }
    return mVCardApiFFT;
  }

  private ArrayList<ChannelType> channelTypeList;

  /**
   * 检查是否支持的模式
   */
  @Override
  public UICCState checkUICCState() {
    return UICCHelper.uicc_support_state;
  }


  /**
   * 获取Api版本号
   */
  public static String getSDKVersion() {
    return sdkVersion;
  }

  public static void setSDKLogState(boolean enable) {
    // true maps to log level 1 and false to 0.
    TMKeyLog.setOutputLogLevel(enable ? 1 : 0);
  }

  /**
   * 关闭通道，资源
   */
  @Override
  public void closeChannel() {
    hasCard = false;
    channelTypeList = null;
    if (this.mTmKeyManager != null) {
      this.mTmKeyManager.close();
      this.mTmKeyManager = null;
    }
  }

  /**
   * 释放获取的单例
   */
  @Override
  public void releaseChannel() {
    // Does not close mTmKeyManager or reset hasCard; closeChannel does that. The next getInstance
    // builds a fresh object.
    mVCardApiFFT = null;
  }


  /**
   * 获取卡片类型
   */
  @Override
  public ArrayList<ChannelType> getChannelType() {
    return channelTypeList;
  }

  /**
   * 获取错误信息
   */
  @Override
  public String getErrorInfo() {
    return TMKeyManager.getErrorInfo();
  }

  @Override
  public byte[] getOpenChannelResponse(ChannelType channelType) {
    // Without a manager, this returns an empty array rather than null.
    if (mTmKeyManager == null) {
      return new byte[0];
    }
    return mTmKeyManager.getOpenChannelResponse(channelType);
  }

  /**
   * 通用APDU发送接口
   */
  @Override
  public Result sendApdu(ChannelType channelType, byte[] apduCommand) {
    // Lazily takes the TMKeyManager instance, so a manager is obtained here even when openChannel
    // was never called.
    if (mTmKeyManager == null) {
      mTmKeyManager = TMKeyManager.getInstance();
    }
    return mTmKeyManager.sendApdu(channelType, apduCommand);
  }

  /**
   * 激活通道
   */
  @Override
  public ArrayList<ChannelType> openChannel(final String aid) {
    TMKeyLog.d(TAG, "openChannel");
    if (mTmKeyManager == null) {
      TMKeyLog.d(TAG, "mTmKeyManager is null");
      mTmKeyManager = TMKeyManager.getInstance();
    }
    TMKeyLog.d(TAG, "mTmKeyManager:" + mTmKeyManager.hashCode() + ">>>hasCard:" + hasCard);
    // A new open is attempted when no card is recorded or after closeChannel cleared the list;
    // otherwise the earlier list is returned at once.
    if (!hasCard || channelTypeList == null) {
      channelTypeList = new ArrayList<>();
      AppExecutors.getAppExecutors().postScheduledExecutorThread(new Runnable() {
        @Override
        public void run() {
          mTmKeyManager.openChannel(mContext, aid, channelTypeList, new OpenChannelListener() {
            @Override
            public void onOpenChannelResult(boolean isOpen, int errorCode, String message) {

              TMKeyLog.d(TAG, "openChannelHandler>>>isOpen" + isOpen + ">>>channelType:" + errorCode + ">>>msg:" + message);
              hasCard = isOpen ? true : false;
              // Only error code 2 wakes the waiting caller early. For other codes hasCard is still
              // updated, but the caller waits out the timeout.
              if (errorCode == 2 && mConditionVariable != null) {
                mConditionVariable.open();
              }
            }
          });

        }
      });
      mConditionVariable.close();
      // block returns false when 3000 ms pass without open. That result is only logged; hasCard
      // alone decides the return value.
      boolean noOpenTimeOut = mConditionVariable.block(3000);
      TMKeyLog.d(TAG, "openChannel>>>noOpenTimeOut:" + noOpenTimeOut);

    }
    // Returns null whenever hasCard does not record a successful open, including after a timeout
    // with no callback.
    if (!hasCard) {
      return null;
    }

    return channelTypeList;
  }
}
