/*
 * Runs a client connection as a background thread that reads packets from a network link, while
 * callers on other threads send requests through communicate and wait for the matching reply. The
 * reader thread passes incoming requests to the receive handler and sends its answer back
 * send-only. It files incoming responses in a map keyed by sequence number, then wakes waiters on
 * a shared monitor. Writes and connects are serialized on the client object, and send or wait
 * failures come back to callers as a locally built packet carrying an unavailable or fault
 * response code.
 */
package ru.pp.w5277c.wprot.app;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.interfaces.IObjId;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.links.WLink;
import ru.pp.w5277c.wprot.wPacket;

public class WClient extends Thread {
  /**
   * Upper bound on how long communicate polls for a reply; at 10 ms per wait this is about 3000
   * checks of the response map.
   */
  public final static int COMMUNICATE_TIMEOUT = 30000;               // Таймаут ожидания ответа в мс.

  //============================ Переменные =====================================
  private short             sn_cntr = 0;                           // Счетчик последовательности
  private volatile boolean  disabled = false;                      // Флаг остановки приема пакетов
  private int               connect_timeout;
  private RecvHandler       rh;
  private NetWLink          link;
  /**
   * Responses stored by run, keyed by sequence number, until the waiting communicate call removes
   * them; every access locks the map itself.
   */
  private final Map<Short, wPacket> resp_packets =
                            new HashMap<Short, wPacket>();
  /**
   * Wakes communicate waiters when run stores a response; waiters still recheck the map after each
   * wait.
   */
  private final Object      monitor = new Object();
  private ICode             icode;
  private IObjId            iobjid;
  //=============================================================================

  public WClient(NetWLink l_link, int l_connect_timeout, RecvHandler l_rh) {
    link            = l_link;
    connect_timeout = l_connect_timeout;
    rh              = l_rh;

    this.setName("WClient");
    // The reader thread starts inside the constructor, so run may already log packets before
    // set_dicts is called, passing null icode and iobjid.
    start();
  }

  public void set_dicts(ICode l_icode, IObjId l_iobjid) {
    icode           = l_icode;
    iobjid          = l_iobjid;
  }
  public WLink get_link() {
    return link;
  }

  // Открывает соединение
  public synchronized boolean connect() {
    // Shares the client lock with the send block in communicate, so a connect never interleaves
    // with a packet write; an already open link returns true without reconnecting.
    if (!link.is_open()) {
      try {
        boolean result = link.connect(connect_timeout);
        link.get_lh().info(toString() + " " + (result ? "connected" : "connection failed"));
        return result;
      } catch (Exception ex) {
        link.get_lh().error(ex);
        return false;
      }
    } else
      return true;
  }

  // Отправляет пакет и дожидается ответа
  public wPacket communicate(wPacket l_reqv_packet) {
    return communicate(l_reqv_packet, false);
  }
  /**
   * With l_send_only true the method returns null once the write succeeds; run uses this form
   * because it is the only thread filling resp_packets and would otherwise wait on itself until
   * the timeout.
   */
  public wPacket communicate(wPacket l_reqv_packet, boolean l_send_only) {
    wPacket recv_packet = null;
    synchronized(resp_packets) {
      // Drops a stale response left under the same sequence number, such as a late reply to an
      // earlier timed-out request, so it can't be taken as this request's answer.
      resp_packets.remove(Short.valueOf(l_reqv_packet.get_sn()));
    }
    if (link.is_open() || connect()) {
      try {
        long timestamp = System.currentTimeMillis();
        synchronized (this) {
          try {
            l_reqv_packet.write(link);
            link.flush();
            link.get_lh().info(toString() + ">" + l_reqv_packet.toString(icode) +
                    "[" + Long.toString(System.currentTimeMillis() - timestamp) + "ms]" +
                    l_reqv_packet.get_body().toJSON(iobjid));
          } catch(Exception ex) {
            link.get_lh().info(toString() + ">" + l_reqv_packet.toString(icode) +
                "[" + Long.toString(System.currentTimeMillis() - timestamp) + "ms]" +
                l_reqv_packet.get_body().toJSON(iobjid));
            // The request is logged on failure as well, then the exception reaches the outer
            // catch, which returns a fault packet and closes the link.
            throw ex;
          }
        } // synchronized
        if (!l_send_only) {
          long time = System.currentTimeMillis();
          // Ends once a response with this request's sequence number has been taken from the map,
          // or COMMUNICATE_TIMEOUT ms have passed since the send finished.
          while (( null == recv_packet ) && ((System.currentTimeMillis()-time) < COMMUNICATE_TIMEOUT)) {
            synchronized (monitor) {
              monitor.wait(10); // Ответ может прийти раньше начала ожидания, поэтому ждем
              // не больше 10 мс и проверяем полученные пакеты.
            }
            synchronized(resp_packets) {
              recv_packet = resp_packets.remove(Short.valueOf(l_reqv_packet.get_sn()));
            }
          }
          if (null==recv_packet) { // Timeout
            recv_packet = new wPacket( 0, l_reqv_packet.get_sn(), ICode.RESP_ID_UNAVAILABLE );
            link.get_lh().info(toString() + "< " + recv_packet.toString(icode) +
                "[" + Long.toString( recv_packet.get_parse_time() ) + "ms]" +
                (null == recv_packet.get_body() ? "" : recv_packet.get_body().toJSON(iobjid)));
          }
        } // !l_send_only
      } catch (Exception ex) {
        link.get_lh().error(ex);
        recv_packet = new wPacket( 0, l_reqv_packet.get_sn(), ICode.RESP_ID_FAULT );
        link.get_lh().info(toString() + "< " + recv_packet.toString(icode) +
            "[" + Long.toString( recv_packet.get_parse_time() ) + "ms]" +
            ( null==recv_packet.get_body() ? "" : recv_packet.get_body().toJSON(iobjid)) );
        // The link is closed after any send or wait failure; the next communicate call tries
        // connect() again if the link reports it is not open.
        link.close();
      } // catch (Exception ex)
    } else { // ! connect()
      recv_packet = new wPacket( 0, l_reqv_packet.get_sn(), ICode.RESP_ID_UNAVAILABLE );
    } // l_link.is_open()
    return recv_packet;
  } // communicate

  @Override
  public void run() {
    while (!disabled) {
      try {
        Thread.sleep(10);
        if (link.is_open()) {
          // Reads and parses one packet from the link; a read timeout or EOF lands in the empty
          // catches below, so the loop simply tries again.
          wPacket recv_packet = new wPacket(link);
          link.get_lh().info(toString() + "< " + recv_packet.toString(icode) +
              "[" + Long.toString(recv_packet.get_parse_time()) + "ms]" +
              (null == recv_packet.get_body() ? "" : recv_packet.get_body().toJSON(iobjid)));
          if (recv_packet.is_request()) {
            if (null != rh) {
              // The handler gets no receiver object and the remote address; a null result means no
              // reply is sent.
              wPacket resp_packet = rh.recv(null, recv_packet, link.get_remote());
              if (null != resp_packet) {
                communicate(resp_packet, true);
              }
            } else {
              // Without a handler each request is answered with RESP_ID_UNAVAILABLE under its own
              // sequence number.
              communicate( new wPacket(0, recv_packet.get_sn(),
                  ICode.RESP_ID_UNAVAILABLE ), true);
            }
          } else {
            synchronized (resp_packets) {
              resp_packets.put(recv_packet.get_sn(), recv_packet);
            }
            synchronized (monitor) {
              monitor.notifyAll();
            } // synchronized (monitor)
          } // recv_packet.is_request()
        } // link.is_open()
      } catch (SocketTimeoutException e) {
      } catch (EOFException e) {
      } catch (ParseException ex) {
        if (link.is_open()) {
          link.get_lh().error("connection closed[parse exception]");
          link.get_lh().error(ex);
        }
        // Unlike the generic case below, a parse error closes the link even when it no longer
        // reports open.
        close();
      } catch (Exception ex) {
        if (link.is_open()) {
          link.get_lh().error("Connection closed by excpection");
          link.get_lh().error(ex);
          // A link closed by another caller is left alone, as it may be reconnecting already.
          close();
        }
      }
    }
    link.get_lh().info("Connector finished");
  }
  public synchronized short get_seq_num() {
    // Post-increment under the client lock gives concurrent callers distinct numbers; after 32767
    // the short wraps to -32768.
    return sn_cntr++;
  }
  public void close() {
    link.get_lh().info("Close link");
    try {
      link.close();
    } catch (Exception e) {
    }
  }
  public void shutdown() {
    // run checks this flag once per loop, so the thread stops after its current read returns or
    // fails.
    disabled = true;
    link.shutdown();
  }
  @Override
  public String toString() {
    return getClass().getSimpleName() + (disabled ? "[DISABLED]" : "") + "." + link;
  }
}
