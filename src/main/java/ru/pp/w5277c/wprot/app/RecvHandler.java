package ru.pp.w5277c.wprot.app;

import ru.pp.w5277c.wprot.wPacket;

/**
 * Answers a request from the peer; null means no answer. WClient passes a null receiver.
 */
public interface RecvHandler {
  public wPacket recv(WReceiver l_receiver, wPacket l_packet, String l_remote);
}
