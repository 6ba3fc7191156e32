/*
 * Holds the settings and shared state for accepting connections: the constructor starts the
 * listener threads on one link, and the receivers they create ask accept_receiver for a slot and
 * return it through receiver_stopped. The enabled flag, cleared by shutdown, ends both listener
 * and receiver loops. Every receiver reads the dictionaries, timeout and receive handler from
 * here.
 */
package ru.pp.w5277c.wprot.app;

import java.util.concurrent.atomic.AtomicInteger;

import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.interfaces.IObjId;
import ru.pp.w5277c.wprot.links.NetWLink;

public class WServer {
  public final static int MAX_LISTENERS = 4;
  public final static int MAX_RECEIVERS = 32;
  public final static int RECV_TIMEOUT = 15000;               // Таймаут ожидания ответа в мс.

  //============================ Переменные =====================================
  private int               max_listeners;
  private int               max_receivers;
  private int               recv_timeout;
  /**
   * Live receiver count; the check and the increment run under one lock so two threads can't both
   * pass the limit, e.g. with max 32 and count 31 the first caller takes the last slot and the
   * second gets false.
   */
  private AtomicInteger     receivers_qnt = new AtomicInteger(0);
  private NetWLink          wlink;
  public volatile boolean   enabled = true;
  private ICode             icode;
  private IObjId            iobjid;
  private RecvHandler       recv_handler;
  //=============================================================================

  public WServer(NetWLink l_wlink, RecvHandler l_recv_handler) {
    this(l_wlink, l_recv_handler, MAX_LISTENERS, MAX_RECEIVERS, RECV_TIMEOUT);
  }

  public WServer(NetWLink l_wlink, RecvHandler l_recv_handler, int l_max_listeners, int l_max_receivers,
      int l_recv_timeout) {
    wlink         = l_wlink;
    recv_handler  = l_recv_handler;
    max_listeners = l_max_listeners;
    max_receivers = l_max_receivers;
    recv_timeout  = l_recv_timeout;

    // Запускаем слушатели
    for(int f=0; f<max_listeners; f++) {
      WListener wlistener = new WListener(this, l_wlink);
      wlistener.start();
    }
  }

  public void set_dicts(ICode l_icode, IObjId l_iobjid) {
    icode           = l_icode;
    iobjid          = l_iobjid;
  }
  ICode get_icode() {
    return icode;
  }
  IObjId get_iobj() {
    return iobjid;
  }

  // Проверяет можно ли добавить еще один получатель
  boolean accept_receiver(WReceiver l_wreceiver) {
    synchronized(receivers_qnt) {
      if (max_receivers <= receivers_qnt.get() ) {
        return false;
      }
      receivers_qnt.incrementAndGet();
    }
    return true;
  }

  public void shutdown() {
    // Cleared before the link is closed, so loops that wake from the close see the server as
    // disabled.
    enabled = false;
    wlink.close();
  }

  public boolean is_enabled() {
    return enabled;
  }

  void receiver_stopped(WReceiver l_wreceiver) {
    synchronized(receivers_qnt) {
      receivers_qnt.decrementAndGet();
    }
  }

  int get_timeout() {
    return recv_timeout;
  }

  RecvHandler get_recv_handler() {
    return recv_handler;
  }
}
