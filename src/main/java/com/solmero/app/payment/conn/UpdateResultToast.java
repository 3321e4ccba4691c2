/*
 * Posted after an update attempt: it shows a long failure toast unless result is 1 or 2.
 */
package com.solmero.app.payment.conn;

import android.widget.Toast;

class UpdateResultToast
  implements Runnable
{
  final PaymentDexUpdata updater;
  UpdateResultToast(PaymentDexUpdata updater)
  {
    this.updater = updater;
  }
  public void run()
  {
    switch (updater.result)
    {
      // 1 成功, 2 无需更新
      case 1:
      case 2:
        break;

      case 0:
      default:
        Toast.makeText(updater.context, "插件更新失败", Toast.LENGTH_LONG).show();
    }
  }
}
