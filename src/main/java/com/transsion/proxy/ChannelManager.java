/*
 * Builds, sorts and caches the payment channel list shared by every caller. The first getChannels
 * call with an empty cache gets channel info from fetchDefaultChannel, which supplies a single
 * PaynicornH5 entry. initChannels then creates one ChannelPayment subclass per entry by
 * reflection, attaches the info and sorts by priority. Later calls hand back the same cached list
 * object.
 */
package com.transsion.proxy;

import android.util.Log;

import com.transsion.proxy.bean.ChannelInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChannelManager {
  /**
   * Once this list is non-empty it is returned as is and never rebuilt.
   */
  private List<ChannelPayment> channels = new ArrayList<>();
  private List<ChannelInfo> channelInfos = new ArrayList<>();

  private static class ChannelManagerHolder {
    private static final ChannelManager instance = new ChannelManager();
  }

  private ChannelManager() {
  }

  /**
   * The class name is the fixed prefix plus the channel name, so PaynicornH5 loads
   * ChannelPaymentImplPaynicornH5. An entry whose class fails to load, instantiate or cast is
   * skipped with a printed stack trace, and the enabled flag is not checked.
   */
  private void initChannels() {
    for (ChannelInfo channelData : channelInfos) {
      try {
        ChannelPayment channel = createInstance("com.transsion.proxy.channel.ChannelPaymentImpl" + channelData.name);
        channel.channelBean = channelData;
        channels.add(channel);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Higher priority sorts first, so a channel with priority 5 is tried before one with priority
    // 1.
    Comparator<ChannelPayment> comparator = new Comparator<ChannelPayment>() {
      @Override
      public int compare(ChannelPayment channel1,
          ChannelPayment channel2) {
        if (channel1.channelBean.priority < channel2.channelBean.priority) {
          return 1;
        }
        return -1;
      }
    };
    Collections.sort(channels, comparator);
  }

  /**
   * Calls the callback synchronously on the caller's thread.
   */
  private void fetchDefaultChannel(ChannelDataCallback channelDataCallback) {
    List<ChannelInfo> channelInfoList = new ArrayList<>();
    ChannelInfo channelInfo = new ChannelInfo();
    channelInfo.name = "PaynicornH5";
    channelInfo.enabled = true;
    channelInfoList.add(channelInfo);
    channelDataCallback.onChannelsFetched(channelInfoList);
  }

  private interface ChannelDataCallback {
    void onChannelsFetched(List<ChannelInfo> channelInfos);
  }

  public interface ChannelListCallback {
    void onChannelsLoaded(List<ChannelPayment> channels);
  }

  /**
   * Class.newInstance needs an accessible no-argument constructor and throws otherwise.
   */
  private <T> T createInstance(String clsName)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    Class<?> cls = Class.forName(clsName);
    return (T) cls.newInstance();
  }

  public static ChannelManager getInstance() {
    return ChannelManagerHolder.instance;
  }

  public void getChannels(final ChannelListCallback callback) {
    // If no channel could be created, the cache stays empty and the next call fetches and builds
    // again; channelInfos is cleared first so entries are not doubled.
    if (channels.size() > 0) {
      callback.onChannelsLoaded(channels);
    } else {
      fetchDefaultChannel(new ChannelDataCallback() {
        @Override
        public void onChannelsFetched(List<ChannelInfo> channelData) {
          Log.i("TranssionPay", "onChannelDataGet:" + channelData.size());
          channelInfos.clear();
          channelInfos.addAll(channelData);
          initChannels();
          callback.onChannelsLoaded(channels);
        }
      });
    }
  }
}
