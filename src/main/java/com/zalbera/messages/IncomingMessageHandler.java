/*
 * Callback that IncomingMessageListener calls with each newly created message whose status is NEW.
 */
package com.zalbera.messages;

public interface IncomingMessageHandler {
  abstract void newMessage(MessageHandler message);
}
