/*
 * Describes a transfer failure as a client-error flag, a message resource id and format arguments
 * instead of a resolved message text.
 */
package com.melvenia.ftpclientlibrary;

public final class TransferException extends TaskException {

  private boolean clientError;
  private int messageId;
  private Object[] arguments;

  /**
   * Leaves the flag false, the id zero and the arguments null, and sets no message.
   */
  public TransferException() {
  }

  public TransferException(boolean clientError, int messageId, Object... arguments) {
    this.clientError = clientError;
    this.messageId = messageId;
    this.arguments = arguments;
  }

  public boolean isClientError() {
    return clientError;
  }

  public int getMessageId() {
    return messageId;
  }

  public Object[] getArguments() {
    return arguments;
  }

}
