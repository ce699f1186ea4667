/*
 * Builds reverse proxy handlers for three fixed back ends. Each enum constant holds the settings
 * keys for its path marker, its target URL and an optional environment key, plus whether redirects
 * are followed. create wraps those values in fresh settings and a new handler.
 */
package com.zenlarix.android.tv.cview.handlers.proxy;

import com.zenlarix.android.tv.cview.bridge.ReverseProxySettings;
import com.zenlarix.android.tv.cview.preferences.flags.EnvironmentKey;
import com.zenlarix.android.tv.cview.storage.AppSetting;

public class ProxyFactory
{
  /**
   * Each type pairs the marker setting, the original URL setting and an optional environment key
   * with a follow-redirects flag. Only BO follows redirects.
   */
  public enum ProxyType
  {
    BO(new ReverseProxySettings.Keys(new AppSetting("reverseproxy", "BO"), new AppSetting("traxis", "TraxisWebURL"), EnvironmentKey.TRAXIS_URL),
      true),
    SSO(new ReverseProxySettings.Keys(new AppSetting("reverseproxy", "SSO"), new AppSetting("SSO", "URL"), EnvironmentKey.SSO_URL),
      false),
    /**
     * Uses the two-argument Keys form, so ASM has no environment key, unlike BO and SSO.
     */
    ASM(new ReverseProxySettings.Keys(new AppSetting("reverseproxy", "ASM"), new AppSetting("SSO", "ASMURL")),
      false);
    ReverseProxySettings.Keys keys;
    boolean followRedirects;
    
    private ProxyType(ReverseProxySettings.Keys keys, boolean followRedirects)
    {
      this.keys = keys;
      this.followRedirects = followRedirects;
    }
  }
  
  public static ReverseProxyHandler create(ProxyType proxyType)
  {
    // Makes a new handler and settings object on each call, so handlers do not share settings
    // instances.
    return new ReverseProxyHandler(new ReverseProxySettings(proxyType.keys, proxyType.followRedirects));
  }
}
