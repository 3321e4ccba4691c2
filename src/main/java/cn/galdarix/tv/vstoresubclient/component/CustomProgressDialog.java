/*
 * Builds and shows a modal loading dialog that pairs a looping image animation with a "loading"
 * text, using the loading_dialog style, and returns it to the caller. The dialog cannot be
 * cancelled with the back key or by touching outside it, so the caller must keep the returned
 * Dialog and dismiss it.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galdarix.haier.tva800.vstoresubclient.R;

/**
 * 这个类是作为一个自定义的进度view提供给所有的界面使用
 * 此进度，由太空飞船动画和“正在加载”两个部分组成
 * 需要调用者传递Activity对象
 */
public class CustomProgressDialog {
  /** 自定义进度Dialog */
  private static Dialog loadingDialog = null;

  /**
   * 创建进度Dialog
   * @param aty 显示进度的Activity
   * @return Activity已结束时返回null
   */
  public static Dialog createDialog(Activity aty) {
    LayoutInflater inflater = LayoutInflater.from(aty);
    // Inflated with no parent. The WRAP_CONTENT layout parameters are supplied later in
    // setContentView.
    View loadingView = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
    LinearLayout dialogView = (LinearLayout) loadingView.findViewById(R.id.dialog_view);// 加载布局
    // 动画图片
    ImageView spaceshipImage = (ImageView) loadingView.findViewById(R.id.img);
    TextView tipTextView = (TextView) loadingView.findViewById(R.id.tipTextView);// 提示文字
    // 加载动画
    Animation hyperspaceJumpAnimation =
        AnimationUtils.loadAnimation(aty, R.anim.loading_animation);
    // 使用ImageView显示动画
    spaceshipImage.startAnimation(hyperspaceJumpAnimation);
    tipTextView.setText(aty.getString(R.string.data_loading_str));// 设置加载信息
    // When the activity is finishing, null is returned and nothing is shown, so callers must check
    // for null before dismissing.
    if (null == aty || aty.isFinishing()) {
      return null;
    }
    // This local Dialog is the one shown and returned.
    Dialog loadingDialog = new Dialog(aty, R.style.loading_dialog);// 创建自定义样式dialog
    loadingDialog.setCancelable(false);// 不可以用“返回键”取消
    loadingDialog.setContentView(loadingView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
    loadingDialog.setCanceledOnTouchOutside(false);
    loadingDialog.show();
    return loadingDialog;
  }
}
