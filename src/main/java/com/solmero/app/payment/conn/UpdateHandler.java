/*
 * A Handler subclass that keeps its PaymentDexUpdata and adds no message handling.
 */
package com.solmero.app.payment.conn;

import android.os.Handler;
import android.os.Message;

class UpdateHandler
  extends Handler
{
  final PaymentDexUpdata updater;
  UpdateHandler(PaymentDexUpdata updater)
  {
    this.updater = updater;
  }
  public void handleMessage(Message msg)
  {
    super.handleMessage(msg);
  }
}
