/*
 * Pairs a terminal id with a service record from Android network service discovery, and only
 * exposes both for reading after construction.
 */
package tv.zenmetor.analytics.model;

import android.net.nsd.NsdServiceInfo;

import tv.zenmetor.logging.Logger;

public class NanoCdnService {

  private String terminalId;
  private NsdServiceInfo service;

  public NanoCdnService(String tid, NsdServiceInfo s) {
    // a missing terminal id becomes empty
    terminalId = ((tid == null) ? "" : tid);
    // A null service is only logged as an error, and the object is still built holding a null
    // service.
    if (s == null) {
      Logger.getInstance().error("mdns: Error while creating NanoCDNService, missing 'service' parameter");
    }

    service = s;
  }

  public String getTerminalId() {
    return terminalId;
  }

  public NsdServiceInfo getService() {
    return service;
  }

  @Override
  public String toString() {
    return "NanoCDNService: terminalID=" + terminalId + " service=" + service;
  }
}
