/*
 * Holds a payment's product, amount, currency, region and carrier codes, plus its order
 * statistics.
 */
package com.transsion.proxy.bean;

import com.transsion.manager.GlobalCache;
import com.transsion.manager.statistics.OrderStats;

public class PayRequest {
  public String productName = "";
  public String productId = "";
  public double amount;
  public String currency = "";
  public String country = "";
  public String mcc = "";
  public String mnc = "";
  /**
   * Read from the global cache each time a request is created.
   */
  public boolean testMode = GlobalCache.getInstance().paynicornDebug;
  public OrderStats statistics;
}
