/*
 * Serves one accepted connection on its own thread: run reads packets, passes requests to the
 * server's receive handler and writes back its reply, and hands a response to a caller blocked in
 * communicate when its sequence number matches the outstanding request. communicate and run share
 * resp_packet, reqv_packet_sn and monitor, and writes from both go through the synchronized send.
 * start takes a slot from the server's receiver count before the thread runs, and run gives it
 * back on exit.
 */
package ru.pp.w5277c.wprot.app;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.text.ParseException;

import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.wPacket;

public class WReceiver implements Runnable {
  private final WServer     wserver;
  private final NetWLink    wlink;                     // Линк для соединения
  protected String          remote_addr;
  protected Short           reqv_packet_sn = null;
  protected wPacket         resp_packet = null;
  protected final Object    monitor = new Object();
  private boolean           enabled = true;            // Обработка запросов для этого сокета
  //---------------------------------------------------------------------------------------
  public WReceiver(WServer l_wserver, NetWLink l_wlink) {
    wserver = l_wserver;
    wlink = l_wlink;
    remote_addr = l_wlink.get_remote();
  }
  //===============================================================================
  public void start() {
    // Rejected connections get no thread, so run and its receiver_stopped call happen only for
    // counted receivers.
    if (wserver.accept_receiver(this)) {
      wlink.get_lh().info("WSocket accept:" + wlink.toString());
      new Thread(this).start();
    } else {
      wlink.get_lh().info("WSocket reached max. receivers for:" + wlink.toString());
    }
  }
  //===============================================================================
  public wPacket communicate(wPacket l_reqv_packet) {
    wPacket result = null;
    try {
      synchronized (monitor) {
        resp_packet = null;
        reqv_packet_sn = l_reqv_packet.get_sn();
        if( send(l_reqv_packet) ) {
          // Because monitor is held from setting the sequence number until wait releases it, run's
          // notify cannot fire before this thread is waiting, so a reply arriving during send is
          // not lost; the wait lasts at most wserver.get_timeout() ms, 15000 by default.
          monitor.wait(wserver.get_timeout());
          result = resp_packet;
        }
      } // synchronized (monitor)
      // Null here means no matching reply arrived in time, or send refused because the server or
      // this receiver is disabled.
      if( null == result ) { // Timeout
        result = new wPacket( 0, l_reqv_packet.get_sn(), ICode.RESP_ID_UNAVAILABLE );
      }
    } catch (Exception ex) {
      wlink.get_lh().panic(ex);
      close();
      result = new wPacket( 0, l_reqv_packet.get_sn(), ICode.RESP_ID_FAULT );
    }
    return result;
  }
  //===============================================================================
  public synchronized boolean send(wPacket l_packet) throws Exception {
    boolean result = false;
    // A null packet counts as sent, so a handler that returns null simply sends no reply.
    if( null == l_packet ) {
      result = true;
    } else {
      // Once the server or this receiver is disabled nothing is written and false is returned.
      if( wserver.is_enabled() && enabled ) {
        long timestamp = System.currentTimeMillis();
        {
          l_packet.write(wlink);
          wlink.flush();
          long delta = System.currentTimeMillis() - timestamp;
          wlink.get_lh().info(toString() + ">" + l_packet.toString(wserver.get_icode()) +
              "[" + Long.toString(delta) + "ms]" + l_packet.get_body().toJSON(wserver.get_iobj()));
          result = true;
        }
      }
    }
    return result;
  }
  //===============================================================================
  public void close() {
    if (null != wlink) {
      try {
        wlink.close();
      } catch(Exception ex) {}
    }
    enabled = false;
  }
  //===============================================================================
  @Override
  public void run() {
    try {
      // Обрабатываем пока есть чего читать, соединение открыто и управляющий сервер не остановлен
      while (wserver.is_enabled() && enabled && wlink.is_open()) {
        Thread.sleep(10);
        wPacket packet = new wPacket(wlink);
        wlink.get_lh().panic(toString() + "<" + packet.toString(wserver.get_icode()) +
            "[" + Long.toString(packet.get_parse_time()) + "ms]" +
            (null == packet.get_body() ? "" : packet.get_body().toJSON(wserver.get_iobj())));
        if (packet.is_request()) {
          // Запрос клиента
          send(wserver.get_recv_handler().recv(this, packet, remote_addr));
        } else {
          // Ответ
          Short sn = reqv_packet_sn;
          // Replies whose sequence number differs from the outstanding request, or that come with
          // no request pending, are dropped.
          if( ( null != sn ) && sn.shortValue()==packet.get_sn() ) {
            resp_packet = packet;
            synchronized (monitor) {
              monitor.notify(); // ready to read response
            }
          }
        }
      } // while
    } catch (SocketTimeoutException ex) {
      wlink.get_lh().panic(toString() + ", timeout");
    } catch (EOFException ex) {
      wlink.get_lh().panic(toString() + ", connection closed[EOF]");
    } catch (ParseException ex) {
      wlink.get_lh().panic(toString() + ", connection closed[parse exception]");
      wlink.get_lh().error(ex);
    } catch (Exception ex) {
      wlink.get_lh().panic(toString() + ", connection closed by exception: " + ex.toString());
      wlink.get_lh().error(ex);
    }
    // Every exit from the loop ends here: the link is closed unless close already ran, then the
    // slot taken in start is released.
    if( enabled ) {
      close();
    }
    wlink.get_lh().info(toString() + ", done, socket: " + (null == wlink ? "null" : wlink.toString()));
    wserver.receiver_stopped(this);
  }
  //===============================================================================
  public String get_remote_addr() {
    return remote_addr;
  }
  //===============================================================================
  public boolean is_disabled() {
    return !enabled;
  }
}
