/*
 * An input field for login names that fills its suggestion list from the names stored by
 * LoginHistorySqliteHelper. While the field is empty, each touch or centre/Enter press switches
 * between that dropdown and the soft keyboard. Automatic filtering is turned off, so the dropdown
 * opens only through showDropDownExt. mPopupWindowState holds which of the two the next press
 * should bring up. mSoftKeyBoardShowing records whether this view last asked for the keyboard.
 * Losing focus resets the former. Picking the "input new" entry clears the text and opens the
 * keyboard; any other pick hides it.
 */
package cn.galdarix.tv.vstoresubclient.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import cn.galdarix.haier.tva800.vstoresubclient.R;
import cn.galdarix.haier.tva800.vstoresubclient.db.LoginHistorySqliteHelper;
import cn.galdarix.tv.vstoresubclient.utils.ReflectionUtils;

import java.util.List;
import java.util.Map;

/**
 * 带登录历史下拉列表的输入框，在下拉列表与软键盘之间切换
 */
public class AutoCompleteTextViewExt extends AutoCompleteTextView {

  private LoginHistorySqliteHelper mHistorySqliteHelper;
  /**
   * Static, so all instances share one manager, which the first constructed instance fetches.
   */
  private static InputMethodManager mInputMethodManager;
  /**
   * True after a press that opened the dropdown, so the next press switches to the keyboard
   * instead.
   */
  private boolean mPopupWindowState = false;
  private boolean mSoftKeyBoardShowing = false;
  /**
   * Item count of the last adapter set. showDropDownExt opens the dropdown only when this is above
   * zero and otherwise shows the keyboard.
   */
  private int mOriDataSize;

  public AutoCompleteTextViewExt(Context context, AttributeSet attrs) {
    super(context, attrs);

    mHistorySqliteHelper = new LoginHistorySqliteHelper(context);

    if (null == mInputMethodManager) {
      mInputMethodManager = (InputMethodManager) getContext().getSystemService(
          Context.INPUT_METHOD_SERVICE);
    }

    setAdapter(initLoginHistoryAdapter());
  }

  @Override
  public boolean enoughToFilter() {
    // Always false, so typing never starts filtering or opens the suggestion list by itself.
    return false;
  }

  @Override
  protected void replaceText(CharSequence text) {
    // The selected entry is compared with the "input new" string resource. If it matches, the
    // field is left empty instead of holding that label.
    boolean isInputNew = text.equals(getContext().getString(R.string.login_history_input_new));
    super.replaceText(isInputNew ? "" : text);
    if (isInputNew) {
      showSoftInput();
    } else {
      hideSoftInput();
    }
  }

  @Override
  public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
    // Recorded before calling super. The constructor calls this with the history adapter.
    mOriDataSize = adapter.getCount();
    super.setAdapter(adapter);
  }

  private ArrayAdapter<String> initLoginHistoryAdapter() {
    // Only each entry's "name" value goes into the list, in the order listHistory returns them.
    List<Map<String, String>> values = mHistorySqliteHelper.listHistory();
    String[] historyArray = new String[values.size()];
    int pointer = 0;
    for (Map<String, String> history : values) {
      String name = history.get("name");
      String password = history.get("password");
      historyArray[pointer++] = name;
    }

    return new ArrayAdapter<String>(getContext(), R.layout.simple_list_adapter, historyArray);
  }



  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = true;
    // with typed text, use the default touch handling;
    // otherwise toggle between the history dropdown and the soft keyboard.
    if (getText().length() > 0) {
      // Once text has been typed, the standard touch handling applies and no toggling happens.
      result = super.onTouchEvent(event);
    } else {
      // this is to handle the event what user pressed the down on
      // AutoCompleteTextViewExt.
      if (MotionEvent.ACTION_DOWN == event.getAction()) {
        // On an empty field, the first press sees false: it focuses, opens the dropdown and sets
        // the flag true. The second press sees true: it swaps the dropdown for the keyboard and
        // sets the flag false. If the keyboard is already flagged as showing, only the flag flips.
        if (mPopupWindowState) {
          if (!mSoftKeyBoardShowing) {
            dismissDropDown();
            showSoftInput();
          }
        } else {
          requestFocus();
          showDropDownExt();
        }
        mPopupWindowState = !mPopupWindowState;
      }
    }
    return result;
  }

  public void showDropDownExt() {
    // Does nothing while the popup is open or a list row is selected.
    if (!isPopupShowing() && getListSelection() == ListView.INVALID_POSITION) {
      if (getText().length() > 0) {
        showSoftInput();
      } else {
        if (mOriDataSize > 0) {
          hideSoftInput();
          // The keyboard is hidden first. The dropdown is posted to open after the current event
          // has been handled.
          this.post(new Runnable() {
            @Override
            public void run() {
              showDropDown();
            }
          });
        } else {
          showSoftInput();
        }
      }
    }
  }

  private void showSoftInput() {
    // The flag tracks only requests made by this view. The BACK branch of dispatchKeyEventPreIme
    // clears it.
    mSoftKeyBoardShowing = true;
    mInputMethodManager.showSoftInput(this, 0);
  }

  private void hideSoftInput() {
    mSoftKeyBoardShowing = false;
    mInputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(),
        InputMethodManager.HIDE_NOT_ALWAYS);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (!focused) {
      // After focus loss the next press starts again by opening the dropdown.
      mPopupWindowState = false;
    }
  }

  /**
   * Does not call super, so the caller always gets these values whatever the real window size.
   */
  @Override
  public void getWindowVisibleDisplayFrame(Rect outRect) {
    // report a fixed 1920x1080 frame, used to position the suggestion dropdown.
    outRect.set(0, 0, 1920, 1080);
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    boolean result = true;
    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
      // When a row is selected or the keyboard is flagged, the key goes through normal dispatch,
      // which picks the row or reaches the keyboard.
      if (getListSelection() >= 0 || mSoftKeyBoardShowing) {
        result = super.dispatchKeyEventPreIme(event);
      } else {
        // Otherwise the toggle happens on key release only. The press itself is consumed because
        // result stays true.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          if (getListSelection() >= 0) {
            result = super.dispatchKeyEventPreIme(event);
          } else {
            if (mPopupWindowState) {
              dismissDropDown();
              showSoftInput();
            } else {
              showDropDownExt();
            }
            // Flips the state the same way the touch handler does.
            mPopupWindowState = !mPopupWindowState ? true : false;
          }
        }
      }
    } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mSoftKeyBoardShowing) {
      // BACK while the keyboard is flagged clears the flag and still passes the event on, so the
      // keyboard can close.
      mSoftKeyBoardShowing = false;
      result = super.dispatchKeyEventPreIme(event);
    } else {
      result = super.dispatchKeyEventPreIme(event);
    }
    return result;
  }

  // below three methods are used to change the default selector of the
  // dropdown ListView, whose popup is read by reflection.
  void setSelector(int id) {
    getPopupWindow().getListView().setSelector(id);
  }

  ListPopupWindow getPopupWindow() {
    // Reads the private "mPopup" field of AutoCompleteTextView through reflection, so it depends
    // on that field's name in the platform class.
    return (ListPopupWindow) ReflectionUtils.getFieldValue(this, "mPopup");
  }

  @Override
  public void showDropDown() {
    super.showDropDown();
    // The popup's ListView exists once the dropdown is shown, so the custom selector is applied
    // after super.showDropDown.
    setSelector(R.drawable.drop_down_item_selector);
  }

}
