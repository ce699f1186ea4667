package com.zenlarix.android.tv.cview.handlers.proxy;

import com.zenlarix.android.tv.cview.bridge.ReverseProxySettings;
import com.zenlarix.android.tv.cview.preferences.flags.EnvironmentKey;
import com.zenlarix.android.tv.cview.storage.AppSetting;

public class ProxyFactory
{
  /**
   * Each type pairs the marker setting, the original URL setting and an optional environment key
   * with an enabled flag. Only BO is created enabled.
   */
  public enum ProxyType
  {
    BO(new ReverseProxySettings.Keys(new AppSetting("reverseproxy", "BO"), new AppSetting("traxis", "TraxisWebURL"), EnvironmentKey.TRAXIS_URL),
      true),
    SSO(new ReverseProxySettings.Keys(new AppSetting("reverseproxy", "SSO"), new AppSetting("SSO", "URL"), EnvironmentKey.SSO_URL),
      false),
    ASM(new ReverseProxySettings.Keys(new AppSetting("reverseproxy", "ASM"), new AppSetting("SSO", "ASMURL")),
      false);
    ReverseProxySettings.Keys keys;
    boolean enabled;
    
    private ProxyType(ReverseProxySettings.Keys paramKeys, boolean paramEnabled)
    {
      this.keys = paramKeys;
      this.enabled = paramEnabled;
    }
  }
  
  public static ReverseProxyHandler create(ProxyType paramProxyType)
  {
    // Every call builds a new handler with its own settings object.
    ReverseProxyHandler localBO = new ReverseProxyHandler(new ReverseProxySettings(paramProxyType.keys, paramProxyType.enabled));
    return localBO;
  }
}
