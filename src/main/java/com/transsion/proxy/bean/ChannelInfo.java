/*
 * Describes one channel: its name selects the implementation class, and priority sets its order.
 */
package com.transsion.proxy.bean;

public class ChannelInfo {
  public String name = "";  // “PaynicornH5” /"Paynicorn" ...
  public boolean enabled = true;
  public int priority = 0;
}
