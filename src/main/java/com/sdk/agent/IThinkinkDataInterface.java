/*
 * Declares string getters a host implements to supply device and account identifiers, a country
 * code, a channel, the package name, and ids looked up by an ad name or banner id.
 */
package com.sdk.agent;

public interface IThinkinkDataInterface {
  public String getSDKDistinctId();

  public String getSDKAccountId();

  public String getSDKCountryCode();

  public String getSDKChannelId();

  public String getSDKUuId();

  public String getSDKAaId();

  public String getSDKAndroId();

  public String getSDKOaId();

  public String getSDKVaId();

  public String getSDKImei();

  public String getSDKImsi();

  public String getSDKAdId(String adName);

  public String getPackageName();

  public String getSDKExtendId(String bannerId);

  public String getDeviceId();
}
