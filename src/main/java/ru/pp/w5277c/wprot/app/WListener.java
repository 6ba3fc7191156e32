/*
 * Accept loop: each thread waits for a connection on the shared server link and hands it to a new
 * WReceiver, carrying on after errors until the server is disabled.
 */
package ru.pp.w5277c.wprot.app;

import ru.pp.w5277c.wprot.links.NetWLink;

class WListener extends Thread {
  private final WServer     wserver;
  private final NetWLink    wlink;

  public WListener(WServer l_server, NetWLink l_wlink) {
    wserver = l_server;
    wlink = l_wlink;
  }

  @Override
  public void run() {
    while (wserver.is_enabled()) {
      try {
        NetWLink ws = wlink.accept();
        // Создаем получатель
        WReceiver wreceiver = new WReceiver(wserver, ws);
        wreceiver.start();
      } catch (Exception e) {
        wlink.get_lh().error(e);
      }
    }
  }
}
