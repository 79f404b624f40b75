/*
 * Shows date and time pickers for a WebView page and returns the picked value by loading a
 * javascript: URL that calls WNResponseDatePicker with the caller's id and a quoted JSON string.
 * showPicker and showPickerOld clean up the id and the minute interval, choose a factory from the
 * picker type, and then either add the returned fragment through the FragmentManager or show the
 * returned dialog. The factories turn digit strings into zero-based Calendar fields and bounds,
 * and attach listeners that format the result. The static pickerOpen flag is the shared guard:
 * each factory returns null while it is set and sets it when it returns a picker, and the set,
 * cancel and dismiss listeners clear it through releaseLock.
 */
package app.client.library.addon.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TimePicker;

import java.util.Calendar;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.util2.AppUtils;
import app.util2.LogHelper;
import app.util2.Logger;

/**
 * Every member is static, so all callers share one pickerOpen flag, whatever activity or WebView
 * they pass in.
 */
public class PickerHelper {

  /**
   * True from the moment a factory hands out a picker until a listener or a failed fragment commit
   * calls releaseLock. While it is true, every create method returns null and showPicker logs a
   * duplicate.
   */
  private static boolean pickerOpen;

  /**
   * Package-visible way to clear the guard. The listeners in this class call it before building
   * their reply, and showPicker calls it when the fragment transaction throws.
   */
  static void releaseLock() {
    clearPickerOpen();
  }

  /**
   * Reports a cancelled picker as WNResponseDatePicker(id,
   * "{\"status\":\"FAIL\",\"error\":\"cancel.\"}"). When includeStatus is false it returns without
   * any callback, so a page that asked for no status never hears about a cancel.
   */
  private static void sendPickerCancel(final String pickerId, final Activity activity,
      final WebView webView, boolean includeStatus) {

    if (!includeStatus) {
      return;
    }

    // The JSON object is turned into text and then quoted again by JSONObject.quote. The page
    // therefore receives a string argument it has to parse itself, not an object literal.
    StringBuffer js = new StringBuffer()
        .append("javascript:WNResponseDatePicker(");
    JSONObject dateObject = new JSONObject();
    try {
      dateObject.put("status", "FAIL");
      dateObject.put("error", "cancel.");
    } catch (JSONException e) {
      Logger.printTrace(e);
    }
    // pickerId is appended as it is, so it must already be a script literal produced by
    // toScriptArgument.
    js.append(pickerId)
        .append(", ")
        .append(JSONObject.quote(dateObject.toString()))
        .append(")");

    final StringBuffer js_final = js;
    // WebView calls must happen on the UI thread, so loading the script is posted through the
    // activity rather than run on the calling thread.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        webView.loadUrl(js_final.toString());
      }

    });
  }

  private static void clearPickerOpen() {
    pickerOpen = false;
  }

  /**
   * Turns the caller's id into text that can be spliced straight into the callback script.
   * JSONTokener reads one value: a number comes back in JSON form ("1.50" gives 1.5), true, false
   * and null come back bare, and any string value comes back double-quoted. Objects, arrays and
   * text the tokenizer rejects fall through to quoting the whole input.
   */
  static String toScriptArgument(String pickerId) {
    // A missing id becomes the JavaScript null literal rather than the string "null".
    if (pickerId == null) {
      return "null";
    }
    try {
      // nextValue stops after the first value, so any text after it is left out; for example "7,x"
      // yields the number 7.
      Object value = new JSONTokener(pickerId).nextValue();
      if (value instanceof Number) {
        return JSONObject.numberToString((Number) value);
      }
      // JSONObject.NULL prints as null, so the text "null" also becomes the bare null literal, the
      // same as a missing id.
      if (value instanceof Boolean || value == JSONObject.NULL) {
        return String.valueOf(value);
      }
      // Covers double-quoted and single-quoted input and bare words alike, because the tokenizer
      // returns an unquoted word as a string. For example "abc" and "'abc'" both give "\"abc\"".
      if (value instanceof String) {
        return JSONObject.quote((String) value);
      }
    } catch (JSONException e) {
      // not a literal value
    }
    // Reached for objects, arrays and parse failures such as an unterminated "{". The raw input is
    // quoted whole, so the page gets it back as a string.
    return JSONObject.quote(pickerId);
  }

  /**
   * Converts pickerType and the initDate, limitStart and limitEnd digit strings into the start
   * date, lower and upper bounds and type code of a DatePickerFragment, with a listener per type
   * that formats the choice. Both date factories are synchronized on the class, so two date
   * requests cannot both pass the guard check before one of them sets it. All three strings are
   * dereferenced without null checks, so callers must pass strings, empty when unused.
   */
  private synchronized static DatePickerFragment createDatePicker(
      final String pickerId, final Activity activity, String initDate,
      String limitStart, String limitEnd, int pickerType,
      final WebView webView, final boolean includeStatus, int focusType,
      String langSet) {

    // This early return is the only way the method yields null, and showPicker treats that as a
    // duplicate request.
    if (pickerOpen) { // a picker is already showing
      return null;
    }

    // Today's date is the fallback start. The month is the zero-based Calendar month, for example
    // 2 for March.
    Calendar cal = Calendar.getInstance();
    final int yy = cal.get(Calendar.YEAR);
    final int mm = cal.get(Calendar.MONTH);
    final int dd = cal.get(Calendar.DATE);

    int yy_default = yy;
    int mm_default = mm;
    int dd_default = dd;

    // Used only when a limit string lacks the length its type expects or fails the month and day
    // range check.
    int low_yy_default = 1901;
    int low_mm_default = 1;
    int low_dd_default = 1;

    int max_yy_default = 2037;
    int max_mm_default = 12;
    int max_dd_default = 31;

    // Set for MM.YYYY (5) and DD.MM.YYYY (9). It changes which substrings hold the year, month and
    // day, and it is also passed to the picker.
    boolean reverseFlag = false;

    DatePickerPopup.DateSetListener dateSetlistener = null;

    // Type code the picker understands: 1 is year only, 2 month only, 4 day only and 7 full date.
    // It stays 3 only for types 4 and 5, which the switch leaves to the year-month block after it.
    // Every other pickerType, including unknown ones, takes the default branch and becomes 7.
    int real_picker_type = 3;
    switch (pickerType) {
      case 4: // YYYY.MM
        break;
      case 5: // MM.YYYY
        reverseFlag = true;
        break;
      case 6: // YYYY
        // Only a four-character string is read as a year, e.g. "2024" gives 2024. Any other length
        // keeps today's year or the 1901 and 2037 bounds. Non-digit text of the right length makes
        // Integer.parseInt throw NumberFormatException, which leaves this method before the guard
        // is set.
        yy_default = (initDate.length() == 4) ? Integer.parseInt(initDate) : yy;
        low_yy_default =
            (limitStart.length() == 4) ? Integer.parseInt(limitStart)
                : low_yy_default;
        max_yy_default =
            (limitEnd.length() == 4) ? Integer.parseInt(limitEnd)
                : max_yy_default;
        real_picker_type = 1;
        // Replies with the year alone, e.g. {"dateInfo":{"status":"SUCCESS","yyyy":"2024"}} when
        // includeStatus is true. The status key is left out otherwise.
        dateSetlistener = new DatePickerPopup.DateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear,
              int dayOfMonth, int dayOfWeek, boolean cancel) {
            // The guard is cleared before the reply is built, on both the set path and the cancel
            // path, so every outcome of this listener frees the next picker.
            releaseLock();
            // The picker reports a cancel through this flag on the same listener. It is answered
            // the same way as the dialog's own onCancel.
            if (cancel) {
              sendPickerCancel(pickerId, activity, webView, includeStatus);
            } else {
              // 사용자가 선택한 값을 읽는다.
              String yy = String.valueOf(year);

              // 응답을 생성한다.
              JSONObject dateObject = new JSONObject();
              try {
                if (includeStatus) {
                  dateObject.put("status", "SUCCESS");
                }
                dateObject.put("yyyy", yy);
              } catch (JSONException e) {
                Logger.printTrace(e);
              }
              // The reply object has the single key dateInfo, which holds the status and value
              // fields built above.
              JSONObject jsonObject = new JSONObject();
              try {
                jsonObject.put("dateInfo", dateObject);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              // JS Callback 호출 시작
              StringBuffer js = new StringBuffer()
                  .append("javascript:WNResponseDatePicker(");
              // pickerId is already a literal from toScriptArgument, so it is appended unquoted,
              // e.g. WNResponseDatePicker(12, "...").
              js.append(pickerId)
                  .append(", ")
                  .append(JSONObject.quote(jsonObject.toString()))
                  .append(")");

              final StringBuffer js_final = js;
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  webView.loadUrl(js_final.toString());
                }

              });
            }
          }

        };
        break;
      case 7: // MM

        // A two-digit month is made zero-based, so "07" becomes 6.
        if (initDate.length() == 2) {
          mm_default = Integer.parseInt(initDate) - 1;
        }

        // A month limit pins the bound's year to the current year, so only the month part of the
        // bound differs from today.
        if (limitStart.length() == 2) {
          low_mm_default = Integer.parseInt(limitStart) - 1;
          low_yy_default = yy;
        }

        if (limitEnd.length() == 2) {
          max_mm_default = Integer.parseInt(limitEnd) - 1;
          max_yy_default = yy;
        }

        real_picker_type = 2;
        dateSetlistener = new DatePickerPopup.DateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear,
              int dayOfMonth, int dayOfWeek, boolean cancel) {
            releaseLock();
            if (cancel) {
              sendPickerCancel(pickerId, activity, webView, includeStatus);
            } else {
              // 사용자가 선택한 값을 읽는다.
              int responseMM = monthOfYear + 1;
              // monthOfYear arrives zero-based. After adding one, single digits are zero-padded,
              // so 6 is sent as "07".
              String MM = "";
              if (responseMM > 9) {
                MM = String.valueOf(responseMM);
              } else {
                MM = "0" + responseMM;
              }

              // 응답을 생성한다.
              JSONObject dateObject = new JSONObject();
              try {
                if (includeStatus) {
                  dateObject.put("status", "SUCCESS");
                }
                dateObject.put("MM", MM);
              } catch (JSONException e) {
                Logger.printTrace(e);
              }
              JSONObject jsonObject = new JSONObject();
              try {
                jsonObject.put("dateInfo", dateObject);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              // JS Callback 호출 시작
              StringBuffer js = new StringBuffer()
                  .append("javascript:WNResponseDatePicker(");
              js.append(pickerId)
                  .append(", ")
                  .append(JSONObject.quote(jsonObject.toString()))
                  .append(")");

              final StringBuffer js_final = js;
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  webView.loadUrl(js_final.toString());
                }

              });
            }
          }

        };
        break;
      case 8: // DD
        // A two-digit initial day also moves the start month to January (0), whatever the current
        // month is.
        if (initDate.length() == 2) {
          dd_default = Integer.parseInt(initDate);
          mm_default = 0;
        }

        // Day limits reuse mm_default. They therefore sit in January when an initial day was given
        // and in the current month otherwise; e.g. init "05" with limits "03" and "20" bounds the
        // picker to January 3 through January 20 of this year.
        if (limitStart.length() == 2) {
          low_dd_default = Integer.parseInt(limitStart);
          low_yy_default = yy;
          low_mm_default = mm_default;
        }

        if (limitEnd.length() == 2) {
          max_dd_default = Integer.parseInt(limitEnd);
          max_yy_default = yy;
          max_mm_default = mm_default;
        }

        // Day-only picker; the reply carries just "dd".
        real_picker_type = 4;
        dateSetlistener = new DatePickerPopup.DateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear,
              int dayOfMonth, int dayOfWeek, boolean cancel) {
            releaseLock();
            if (cancel) {
              sendPickerCancel(pickerId, activity, webView, includeStatus);
            } else {
              // 사용자가 선택한 값을 읽는다.
              String DD = "";
              // Days below 10 are zero-padded, so 5 is sent as "05".
              if (dayOfMonth > 9) {
                DD = String.valueOf(dayOfMonth);
              } else {
                DD = "0" + dayOfMonth;
              }

              // 응답을 생성한다.
              JSONObject dateObject = new JSONObject();
              try {
                if (includeStatus) {
                  dateObject.put("status", "SUCCESS");
                }
                dateObject.put("dd", DD);
              } catch (JSONException e) {
                Logger.printTrace(e);
              }
              JSONObject jsonObject = new JSONObject();
              try {
                jsonObject.put("dateInfo", dateObject);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              // JS Callback 호출 시작
              StringBuffer js = new StringBuffer()
                  .append("javascript:WNResponseDatePicker(");
              js.append(pickerId)
                  .append(", ")
                  .append(JSONObject.quote(jsonObject.toString()))
                  .append(")");

              final StringBuffer js_final = js;
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  webView.loadUrl(js_final.toString());
                }

              });
            }
          }

        };
        break;
      // No break here on purpose: type 9 sets reverseFlag and then shares the eight-digit parsing
      // of the default branch.
      case 9: // DD.MM.YYYY
        reverseFlag = true;
      default: // YYYY.MM.DD
        real_picker_type = 7;

        // Eight characters are read as YYYYMMDD, or as DDMMYYYY when reversed. "20240315" and
        // "15032024" both give year 2024, zero-based month 2 and day 15.
        if (initDate.length() == 8) {
          if (reverseFlag) {
            int yy_value = Integer.parseInt(initDate.substring(4, 8));
            int mm_value = Integer.parseInt(initDate.substring(2, 4));
            int dd_value = Integer.parseInt(initDate.substring(0, 2));

            // Checks only that the month is 1 to 12 and the day is 1 to 31. When either is outside
            // its range, all three start values keep their defaults.
            if ((mm_value <= 12 && mm_value >= 1) && (dd_value <= 31 && dd_value >= 1)) {
              yy_default = yy_value;
              mm_default = mm_value - 1;
              dd_default = dd_value;
            }
          } else {
            int yy_value = Integer.parseInt(initDate.substring(0, 4));
            int mm_value = Integer.parseInt(initDate.substring(4, 6));
            int dd_value = Integer.parseInt(initDate.substring(6, 8));

            if ((mm_value <= 12 && mm_value >= 1) && (dd_value <= 31 && dd_value >= 1)) {
              yy_default = yy_value;
              mm_default = mm_value - 1;
              dd_default = dd_value;
            }
          }
        }

        // Lower bound for the full-date types, parsed in the same order and with the same range
        // check as initDate. The upper bound below follows the same rule.
        if (limitStart.length() == 8) {
          if (reverseFlag) {
            int yy_value = Integer.parseInt(limitStart.substring(4, 8));
            int mm_value = Integer.parseInt(limitStart.substring(2, 4));
            int dd_value = Integer.parseInt(limitStart.substring(0, 2));

            if ((mm_value <= 12 && mm_value >= 1) && (dd_value <= 31 && dd_value >= 1)) {
              low_yy_default = yy_value;
              low_mm_default = mm_value - 1;
              low_dd_default = dd_value;
            }
          } else {
            int yy_value = Integer.parseInt(limitStart.substring(0, 4));
            int mm_value = Integer.parseInt(limitStart.substring(4, 6));
            int dd_value = Integer.parseInt(limitStart.substring(6, 8));

            if ((mm_value <= 12 && mm_value >= 1) && (dd_value <= 31 && dd_value >= 1)) {
              low_yy_default = yy_value;
              low_mm_default = mm_value - 1;
              low_dd_default = dd_value;
            }
          }
        }

        if (limitEnd.length() == 8) {
          if (reverseFlag) {
            int yy_value = Integer.parseInt(limitEnd.substring(4, 8));
            int mm_value = Integer.parseInt(limitEnd.substring(2, 4));
            int dd_value = Integer.parseInt(limitEnd.substring(0, 2));

            if ((mm_value <= 12 && mm_value >= 1) && (dd_value <= 31 && dd_value >= 1)) {
              max_yy_default = yy_value;
              max_mm_default = mm_value - 1;
              max_dd_default = dd_value;
            }
          } else {
            int yy_value = Integer.parseInt(limitEnd.substring(0, 4));
            int mm_value = Integer.parseInt(limitEnd.substring(4, 6));
            int dd_value = Integer.parseInt(limitEnd.substring(6, 8));

            if ((mm_value <= 12 && mm_value >= 1) && (dd_value <= 31 && dd_value >= 1)) {
              max_yy_default = yy_value;
              max_mm_default = mm_value - 1;
              max_dd_default = dd_value;
            }
          }
        }

        // Replies with yyyy, MM and dd as zero-padded strings, plus week as a number.
        dateSetlistener = new DatePickerPopup.DateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear,
              int dayOfMonth, int dayOfWeek, boolean cancel) {
            releaseLock();
            if (cancel) {
              sendPickerCancel(pickerId, activity, webView, includeStatus);
            } else {
              // 사용자가 선택한 값을 읽는다.
              String yy = "";
              String MM = "";
              String dd = "";
              int responseMM = monthOfYear + 1;
              yy = String.valueOf(year);
              if (responseMM > 9) {
                MM = String.valueOf(responseMM);
              } else {
                MM = "0" + responseMM;
              }
              if (dayOfMonth > 9) {
                dd = String.valueOf(dayOfMonth);
              } else {
                dd = "0" + dayOfMonth;
              }

              // 응답을 생성한다.
              JSONObject dateObject = new JSONObject();
              try {
                if (includeStatus) {
                  dateObject.put("status", "SUCCESS");
                }
                // week is added only when dayOfWeek is between 0 and 6. Any other value from the
                // picker leaves the key out.
                if (dayOfWeek >= 0 && 6 >= dayOfWeek) {
                  dateObject.put("yyyy", yy)
                      .put("MM", MM)
                      .put("dd", dd)
                      .put("week", dayOfWeek);
                } else {
                  dateObject.put("yyyy", yy)
                      .put("MM", MM)
                      .put("dd", dd);
                }
              } catch (JSONException e) {
                Logger.printTrace(e);
              }
              JSONObject jsonObject = new JSONObject();
              try {
                jsonObject.put("dateInfo", dateObject);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              // JS Callback 호출 시작
              StringBuffer js = new StringBuffer()
                  .append("javascript:WNResponseDatePicker(");
              js.append(pickerId)
                  .append(", ")
                  .append(JSONObject.quote(jsonObject.toString()))
                  .append(")");

              final StringBuffer js_final = js;
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  webView.loadUrl(js_final.toString());
                }

              });
            }
          }

        };
        break;
    }

    // Types 4 and 5 only set reverseFlag in the switch, so their six-digit strings and listener
    // are handled here. The start day stays today's day of the month.
    if (real_picker_type == 3) { // YYYY.MM format

      // initDate 처리
      if (initDate.length() == 6) {
        // Six characters are read as MMYYYY when reversed and as YYYYMM otherwise. "032024"
        // reversed and "202403" both give year 2024 and zero-based month 2. A month outside 1 to
        // 12 keeps the defaults.
        if (reverseFlag) {
          int mm_value = Integer.parseInt(initDate.substring(0, 2));
          int yy_value = Integer.parseInt(initDate.substring(2, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            yy_default = yy_value;
            mm_default = mm_value - 1;
          }
        } else {
          int yy_value = Integer.parseInt(initDate.substring(0, 4));
          int mm_value = Integer.parseInt(initDate.substring(4, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            yy_default = yy_value;
            mm_default = mm_value - 1;
          }
        }
      }

      // limitStart 처리
      if (limitStart.length() == 6) {
        if (reverseFlag) {
          int mm_value = Integer.parseInt(limitStart.substring(0, 2));
          int yy_value = Integer.parseInt(limitStart.substring(2, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            low_yy_default = yy_value;
            low_mm_default = mm_value - 1;
          }
        } else {
          int yy_value = Integer.parseInt(limitStart.substring(0, 4));
          int mm_value = Integer.parseInt(limitStart.substring(4, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            low_yy_default = yy_value;
            low_mm_default = mm_value - 1;
          }
        }
      }

      if (limitEnd.length() == 6) {
        if (reverseFlag) {
          int mm_value = Integer.parseInt(limitEnd.substring(0, 2));
          int yy_value = Integer.parseInt(limitEnd.substring(2, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            max_yy_default = yy_value;
            max_mm_default = mm_value - 1;
          }
        } else {
          int yy_value = Integer.parseInt(limitEnd.substring(0, 4));
          int mm_value = Integer.parseInt(limitEnd.substring(4, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            max_yy_default = yy_value;
            max_mm_default = mm_value - 1;
          }
        }
      }

      // Replies with yyyy and MM only, e.g. {"dateInfo":{"yyyy":"2024","MM":"03"}} when
      // includeStatus is false.
      dateSetlistener = new DatePickerPopup.DateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth, int dayOfWeek, boolean cancel) {
          releaseLock();
          if (cancel) {
            sendPickerCancel(pickerId, activity, webView, includeStatus);
          } else {
            // 사용자가 선택한 값을 읽는다.
            String yy = "";
            String MM = "";
            int responseMM = monthOfYear + 1;
            yy = String.valueOf(year);
            if (responseMM > 9) {
              MM = String.valueOf(responseMM);
            } else {
              MM = "0" + responseMM;
            }

            // 응답을 생성한다.
            JSONObject dateObject = new JSONObject();
            try {
              if (includeStatus) {
                dateObject.put("status", "SUCCESS");
              }
              dateObject.put("yyyy", yy)
                  .put("MM", MM);
            } catch (JSONException e) {
              Logger.printTrace(e);
            }
            JSONObject jsonObject = new JSONObject();
            try {
              jsonObject.put("dateInfo", dateObject);
            } catch (JSONException e) {
              e.printStackTrace();
            }

            // JS Callback 호출 시작
            StringBuffer js = new StringBuffer()
                .append("javascript:WNResponseDatePicker(");
            js.append(pickerId)
                .append(", ")
                .append(JSONObject.quote(jsonObject.toString()))
                .append(")");

            final StringBuffer js_final = js;
            activity.runOnUiThread(new Runnable() {

              @Override
              public void run() {
                webView.loadUrl(js_final.toString());
              }

            });
          }
        }

      };
    }

    // The fragment gets the themed context from getTheme and receives every parsed value through
    // its arguments Bundle.
    ContextThemeWrapper context = getTheme(activity);
    DatePickerFragment pick = new DatePickerFragment();
    pick.setContext(context);
    pick.setOnDateSetListener(dateSetlistener);
    // Parsed months go into the Bundle zero-based, e.g. "20240315" is stored as mm 2.
    Bundle args = new Bundle();
    args.putInt("yy", yy_default);
    args.putInt("mm", mm_default);
    args.putInt("dd", dd_default);
    args.putInt("low_yy", low_yy_default);
    args.putInt("low_mm", low_mm_default);
    args.putInt("low_dd", low_dd_default);
    args.putInt("max_yy", max_yy_default);
    args.putInt("max_mm", max_mm_default);
    args.putInt("max_dd", max_dd_default);
    args.putInt("pickerType", real_picker_type);
    args.putBoolean("reverseFlag", reverseFlag);
    args.putInt("focusType", focusType);
    args.putString("langSet", langSet);
    pick.setArguments(args);
    DatePickerFragment result = pick;
    // Cancelling the dialog, for example with the back button, frees the guard and sends the FAIL
    // reply when includeStatus is true.
    result.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        releaseLock();
        sendPickerCancel(pickerId, activity, webView, includeStatus);
      }
    });
    // Set only after every parse has succeeded, so an exception thrown above leaves the guard
    // clear.
    pickerOpen = true;
    return result;
  }

  /**
   * Same input rules as createDatePicker, but the values are written into yy, mm and dd directly
   * and passed to a DatePickerPopup constructor. The popup is returned as an AlertDialog for the
   * caller to show.
   */
  private synchronized static AlertDialog createDatePickerOld(
      final String pickerId, final Activity activity, String initDate,
      String limitStart, String limitEnd, int pickerType,
      final WebView webView, final boolean includeStatus, int focusType,
      String langSet) {

    if (pickerOpen) { // a picker is already showing
      return null;
    }

    // Unlike createDatePicker, these variables hold today's date and are also overwritten with the
    // parsed start date.
    Calendar cal = Calendar.getInstance();
    int yy = cal.get(Calendar.YEAR);
    int mm = cal.get(Calendar.MONTH);
    int dd = cal.get(Calendar.DATE);

    int low_yy_default = 1901;
    int low_mm_default = 1;
    int low_dd_default = 1;

    int max_yy_default = 2037;
    int max_mm_default = 12;
    int max_dd_default = 31;

    boolean reverseFlag = false;

    DatePickerPopup.DateSetListener dateSetlistener = null;

    int real_picker_type = 3;
    switch (pickerType) {
      case 4: // YYYY.MM
        reverseFlag = false;
        break;
      case 5: // MM.YYYY
        reverseFlag = true;
        break;
      case 6: // YYYY
        // Same year rule as the fragment version: four characters, otherwise today's year.
        yy = (initDate.length() == 4) ? Integer.parseInt(initDate) : yy;
        low_yy_default =
            (limitStart.length() == 4) ? Integer.parseInt(limitStart)
                : low_yy_default;
        max_yy_default =
            (limitEnd.length() == 4) ? Integer.parseInt(limitEnd)
                : max_yy_default;
        real_picker_type = 1;
        dateSetlistener = new DatePickerPopup.DateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear,
              int dayOfMonth, int dayOfWeek, boolean cancel) {
            releaseLock();
            if (cancel) {
              sendPickerCancel(pickerId, activity, webView, includeStatus);
            } else {
              // 사용자가 선택한 값을 읽는다.
              String yy = String.valueOf(year);

              // 응답을 생성한다.
              JSONObject dateObject = new JSONObject();
              try {
                if (includeStatus) {
                  dateObject.put("status", "SUCCESS");
                }
                dateObject.put("yyyy", yy);
              } catch (JSONException e) {
                Logger.printTrace(e);
              }
              JSONObject jsonObject = new JSONObject();
              try {
                jsonObject.put("dateInfo", dateObject);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              // JS Callback 호출 시작
              StringBuffer js = new StringBuffer()
                  .append("javascript:WNResponseDatePicker(");
              js.append(pickerId)
                  .append(", ")
                  .append(JSONObject.quote(jsonObject.toString()))
                  .append(")");

              final StringBuffer js_final = js;
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  webView.loadUrl(js_final.toString());
                }

              });
            }
          }

        };
        break;
      case 7: // MM

        if (initDate.length() == 2) {
          // Zero-based month, so "12" becomes 11.
          mm = Integer.parseInt(initDate) - 1;
        }

        if (limitStart.length() == 2) {
          low_mm_default = Integer.parseInt(limitStart) - 1;
          low_yy_default = yy;
        }

        if (limitEnd.length() == 2) {
          max_mm_default = Integer.parseInt(limitEnd) - 1;
          max_yy_default = yy;
        }

        real_picker_type = 2;
        dateSetlistener = new DatePickerPopup.DateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear,
              int dayOfMonth, int dayOfWeek, boolean cancel) {
            releaseLock();
            if (cancel) {
              sendPickerCancel(pickerId, activity, webView, includeStatus);
            } else {
              // 사용자가 선택한 값을 읽는다.
              int responseMM = monthOfYear + 1;
              String MM = "";
              if (responseMM > 9) {
                MM = String.valueOf(responseMM);
              } else {
                MM = "0" + responseMM;
              }

              // 응답을 생성한다.
              JSONObject dateObject = new JSONObject();
              try {
                if (includeStatus) {
                  dateObject.put("status", "SUCCESS");
                }
                dateObject.put("MM", MM);
              } catch (JSONException e) {
                Logger.printTrace(e);
              }
              JSONObject jsonObject = new JSONObject();
              try {
                jsonObject.put("dateInfo", dateObject);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              // JS Callback 호출 시작
              StringBuffer js = new StringBuffer()
                  .append("javascript:WNResponseDatePicker(");
              js.append(pickerId)
                  .append(", ")
                  .append(JSONObject.quote(jsonObject.toString()))
                  .append(")");

              final StringBuffer js_final = js;
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  webView.loadUrl(js_final.toString());
                }

              });
            }
          }

        };
        break;
      case 8: // DD
        if (initDate.length() == 2) {
          dd = Integer.parseInt(initDate);
          // As in the fragment version, a given day moves the start month to January, and the
          // limits below then reuse that month.
          mm = 0;
        }

        if (limitStart.length() == 2) {
          low_dd_default = Integer.parseInt(limitStart);
          low_yy_default = yy;
          low_mm_default = mm;
        }

        if (limitEnd.length() == 2) {
          max_dd_default = Integer.parseInt(limitEnd);
          max_yy_default = yy;
          max_mm_default = mm;
        }

        real_picker_type = 4;
        dateSetlistener = new DatePickerPopup.DateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear,
              int dayOfMonth, int dayOfWeek, boolean cancel) {
            releaseLock();
            if (cancel) {
              sendPickerCancel(pickerId, activity, webView, includeStatus);
            } else {
              // 사용자가 선택한 값을 읽는다.
              String DD = "";
              if (dayOfMonth > 9) {
                DD = String.valueOf(dayOfMonth);
              } else {
                DD = "0" + dayOfMonth;
              }

              // 응답을 생성한다.
              JSONObject dateObject = new JSONObject();
              try {
                if (includeStatus) {
                  dateObject.put("status", "SUCCESS");
                }
                dateObject.put("dd", DD);
              } catch (JSONException e) {
                Logger.printTrace(e);
              }
              JSONObject jsonObject = new JSONObject();
              try {
                jsonObject.put("dateInfo", dateObject);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              // JS Callback 호출 시작
              StringBuffer js = new StringBuffer()
                  .append("javascript:WNResponseDatePicker(");
              js.append(pickerId)
                  .append(", ")
                  .append(JSONObject.quote(jsonObject.toString()))
                  .append(")");

              final StringBuffer js_final = js;
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  webView.loadUrl(js_final.toString());
                }

              });
            }
          }

        };
        break;
      // Falls through to the default branch with reverseFlag set, sharing the eight-digit parsing.
      case 9: // DD.MM.YYYY
        reverseFlag = true;
      default: // YYYY.MM.DD
        real_picker_type = 7;

        if (initDate.length() == 8) {
          if (reverseFlag) {
            int yy_value = Integer.parseInt(initDate.substring(4, 8));
            int mm_value = Integer.parseInt(initDate.substring(2, 4));
            int dd_value = Integer.parseInt(initDate.substring(0, 2));

            if ((mm_value <= 12 && mm_value >= 1)
                && (dd_value <= 31 && dd_value >= 1)) {
              yy = yy_value;
              mm = mm_value - 1;
              dd = dd_value;
            }
          } else {
            int yy_value = Integer.parseInt(initDate.substring(0, 4));
            int mm_value = Integer.parseInt(initDate.substring(4, 6));
            int dd_value = Integer.parseInt(initDate.substring(6, 8));

            if ((mm_value <= 12 && mm_value >= 1)
                && (dd_value <= 31 && dd_value >= 1)) {
              yy = yy_value;
              mm = mm_value - 1;
              dd = dd_value;
            }
          }
        }

        if (limitStart.length() == 8) {
          if (reverseFlag) {
            int yy_value = Integer.parseInt(limitStart.substring(4, 8));
            int mm_value = Integer.parseInt(limitStart.substring(2, 4));
            int dd_value = Integer.parseInt(limitStart.substring(0, 2));

            if ((mm_value <= 12 && mm_value >= 1)
                && (dd_value <= 31 && dd_value >= 1)) {
              low_yy_default = yy_value;
              low_mm_default = mm_value - 1;
              low_dd_default = dd_value;
            }
          } else {
            int yy_value = Integer.parseInt(limitStart.substring(0, 4));
            int mm_value = Integer.parseInt(limitStart.substring(4, 6));
            int dd_value = Integer.parseInt(limitStart.substring(6, 8));

            if ((mm_value <= 12 && mm_value >= 1)
                && (dd_value <= 31 && dd_value >= 1)) {
              low_yy_default = yy_value;
              low_mm_default = mm_value - 1;
              low_dd_default = dd_value;
            }
          }
        }

        if (limitEnd.length() == 8) {
          if (reverseFlag) {
            int yy_value = Integer.parseInt(limitEnd.substring(4, 8));
            int mm_value = Integer.parseInt(limitEnd.substring(2, 4));
            int dd_value = Integer.parseInt(limitEnd.substring(0, 2));

            if ((mm_value <= 12 && mm_value >= 1)
                && (dd_value <= 31 && dd_value >= 1)) {
              max_yy_default = yy_value;
              max_mm_default = mm_value - 1;
              max_dd_default = dd_value;
            }
          } else {
            int yy_value = Integer.parseInt(limitEnd.substring(0, 4));
            int mm_value = Integer.parseInt(limitEnd.substring(4, 6));
            int dd_value = Integer.parseInt(limitEnd.substring(6, 8));

            if ((mm_value <= 12 && mm_value >= 1)
                && (dd_value <= 31 && dd_value >= 1)) {
              max_yy_default = yy_value;
              max_mm_default = mm_value - 1;
              max_dd_default = dd_value;
            }
          }
        }

        dateSetlistener = new DatePickerPopup.DateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear,
              int dayOfMonth, int dayOfWeek, boolean cancel) {
            releaseLock();
            if (cancel) {
              sendPickerCancel(pickerId, activity, webView, includeStatus);
            } else {
              // 사용자가 선택한 값을 읽는다.
              String yy = "";
              String MM = "";
              String dd = "";
              int responseMM = monthOfYear + 1;
              yy = String.valueOf(year);
              if (responseMM > 9) {
                MM = String.valueOf(responseMM);
              } else {
                MM = "0" + responseMM;
              }
              if (dayOfMonth > 9) {
                dd = String.valueOf(dayOfMonth);
              } else {
                dd = "0" + dayOfMonth;
              }

              // 응답을 생성한다.
              JSONObject dateObject = new JSONObject();
              try {
                if (includeStatus) {
                  dateObject.put("status", "SUCCESS");
                }
                if (dayOfWeek >= 0 && 6 >= dayOfWeek) {
                  dateObject.put("yyyy", yy)
                      .put("MM", MM)
                      .put("dd", dd)
                      .put("week", dayOfWeek);
                } else {
                  dateObject.put("yyyy", yy)
                      .put("MM", MM)
                      .put("dd", dd);
                }
              } catch (JSONException e) {
                Logger.printTrace(e);
              }
              JSONObject jsonObject = new JSONObject();
              try {
                jsonObject.put("dateInfo", dateObject);
              } catch (JSONException e) {
                e.printStackTrace();
              }

              // JS Callback 호출 시작
              StringBuffer js = new StringBuffer()
                  .append("javascript:WNResponseDatePicker(");
              js.append(pickerId)
                  .append(", ")
                  .append(JSONObject.quote(jsonObject.toString()))
                  .append(")");

              final StringBuffer js_final = js;
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  webView.loadUrl(js_final.toString());
                }

              });
            }
          }

        };
        break;
    }

    // Year-month parsing for types 4 and 5, with the same substring order and range check as
    // createDatePicker.
    if (real_picker_type == 3) { // YYYY.MM format

      // initDate 처리
      if (initDate.length() == 6) {
        if (reverseFlag) {
          int mm_value = Integer.parseInt(initDate.substring(0, 2));
          int yy_value = Integer.parseInt(initDate.substring(2, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            yy = yy_value;
            mm = mm_value - 1;
          }
        } else {
          int yy_value = Integer.parseInt(initDate.substring(0, 4));
          int mm_value = Integer.parseInt(initDate.substring(4, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            yy = yy_value;
            mm = mm_value - 1;
          }
        }
      }

      // limitStart 처리
      if (limitStart.length() == 6) {
        if (reverseFlag) {
          int mm_value = Integer.parseInt(limitStart.substring(0, 2));
          int yy_value = Integer.parseInt(limitStart.substring(2, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            low_yy_default = yy_value;
            low_mm_default = mm_value - 1;
          }
        } else {
          int yy_value = Integer.parseInt(limitStart.substring(0, 4));
          int mm_value = Integer.parseInt(limitStart.substring(4, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            low_yy_default = yy_value;
            low_mm_default = mm_value - 1;
          }
        }
      }

      if (limitEnd.length() == 6) {
        if (reverseFlag) {
          int mm_value = Integer.parseInt(limitEnd.substring(0, 2));
          int yy_value = Integer.parseInt(limitEnd.substring(2, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            max_yy_default = yy_value;
            max_mm_default = mm_value - 1;
          }
        } else {
          int yy_value = Integer.parseInt(limitEnd.substring(0, 4));
          int mm_value = Integer.parseInt(limitEnd.substring(4, 6));

          if (mm_value <= 12 && mm_value >= 1) {
            max_yy_default = yy_value;
            max_mm_default = mm_value - 1;
          }
        }
      }

      dateSetlistener = new DatePickerPopup.DateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth, int dayOfWeek, boolean cancel) {
          releaseLock();
          if (cancel) {
            sendPickerCancel(pickerId, activity, webView, includeStatus);
          } else {
            // 사용자가 선택한 값을 읽는다.
            String yy = "";
            String MM = "";
            int responseMM = monthOfYear + 1;
            yy = String.valueOf(year);
            if (responseMM > 9) {
              MM = String.valueOf(responseMM);
            } else {
              MM = "0" + responseMM;
            }

            // 응답을 생성한다.
            JSONObject dateObject = new JSONObject();
            try {
              if (includeStatus) {
                dateObject.put("status", "SUCCESS");
              }
              dateObject.put("yyyy", yy)
                  .put("MM", MM);
            } catch (JSONException e) {
              Logger.printTrace(e);
            }
            JSONObject jsonObject = new JSONObject();
            try {
              jsonObject.put("dateInfo", dateObject);
            } catch (JSONException e) {
              e.printStackTrace();
            }

            // JS Callback 호출 시작
            StringBuffer js = new StringBuffer()
                .append("javascript:WNResponseDatePicker(");
            js.append(pickerId)
                .append(", ")
                .append(JSONObject.quote(jsonObject.toString()))
                .append(")");

            final StringBuffer js_final = js;
            activity.runOnUiThread(new Runnable() {

              @Override
              public void run() {
                webView.loadUrl(js_final.toString());
              }

            });
          }
        }

      };
    }

    ContextThemeWrapper context = getTheme(activity);
    // real_picker_type uses the same codes as the fragment version, and yy, mm and dd already hold
    // the parsed start date.
    DatePickerPopup dp =
        new DatePickerPopup(context, dateSetlistener, real_picker_type, yy, mm,
            dd, low_yy_default, low_mm_default, low_dd_default, max_yy_default,
            max_mm_default, max_dd_default, reverseFlag, focusType, langSet);

    // Cancelling frees the guard and sends FAIL when requested, as in the fragment version.
    dp.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        releaseLock();
        sendPickerCancel(pickerId, activity, webView, includeStatus);
      }
    });

    // Set last, as in createDatePicker, so a parse exception leaves the guard clear.
    pickerOpen = true;
    return dp;
  }

  /**
   * Parses initTime into a start hour and minute and returns a TimePickerFragment whose listener
   * replies with "HH", "mm" and, in 12-hour mode, "part". Returns null while another picker is
   * open. initTime must not be null; showPicker calls this only when initDate is present.
   */
  private static TimePickerFragment createTimePicker(final String pickerId, final Activity activity,
                                                     String initTime, final boolean is24Hour,
                                                     final WebView webView, final boolean includeStatus, int timeInterval) {

    if (pickerOpen) { // a picker is already showing
      return null;
    }

    // -1 is passed on when initTime has the wrong length for the mode.
    int hh_default = -1;
    int mm_default = -1;

    // Length alone chooses between parsing and the -1 placeholders; an empty string gives -1 for
    // both hour and minute.
    int len = initTime.length();

    // 24-hour input is four digits, HHmm, for example "0930". An hour above 23 or a minute above
    // 59 is replaced with the current time rather than rejected.
    if (is24Hour) {
      if (len == 4) {
        int hh = Integer.parseInt(initTime.substring(0, 2));
        int mm = Integer.parseInt(initTime.substring(2, 4));
        if (hh > 23 || hh < 0 || mm > 59 || mm < 0) {
          Calendar cal = Calendar.getInstance();
          hh = cal.get(Calendar.HOUR_OF_DAY);
          mm = cal.get(Calendar.MINUTE);
        }
        hh_default = hh;
        mm_default = mm;
      } else {
        hh_default = -1;
        mm_default = -1;
      }
    } else {
      // 12-hour input is six characters: hhmm followed by AM or PM. "0730PM" becomes hour 19 and
      // "1215AM" becomes hour 0. Any suffix other than AM or PM leaves the hour as written.
      if (len == 6) {
        String part = initTime.substring(4, 6);

        int hh = Integer.parseInt(initTime.substring(0, 2));
        int mm = Integer.parseInt(initTime.substring(2, 4));

        if (part.equals("AM")) {
          if (hh == 12) {
            hh = 0;
          }
        } else if (part.equals("PM")) {
          if (hh != 12) {
            hh = hh + 12;
          }
        }

        // Checked after the AM/PM shift, so "1300PM" becomes 25 and falls back to the current
        // time.
        if (hh > 23 || hh < 0 || mm > 59 || mm < 0) {
          Calendar cal = Calendar.getInstance();
          hh = cal.get(Calendar.HOUR_OF_DAY);
          mm = cal.get(Calendar.MINUTE);
        }
        hh_default = hh;
        mm_default = mm;
      } else {
        hh_default = -1;
        mm_default = -1;
      }
    }

    // Interval 처리.
    if (timeInterval > 0 && mm_default % timeInterval != 0) {
      // Rounds the minute down to the interval: 37 with interval 15 gives 30. With no initial
      // time, the minute -1 also passes the test and becomes 0, because -1 / 15 is 0 in integer
      // division; the hour stays -1. showPicker has already reset any positive interval that does
      // not divide 60 to 0.
      mm_default = (mm_default / timeInterval) * timeInterval;
    }

    ContextThemeWrapper context = getTheme(activity);
    TimePickerFragment pick = new TimePickerFragment();
    pick.setContext(context);
    // Returns early if the guard is already clear. Because this listener clears the guard, the
    // dismiss listener below then skips the cancel reply. If the dismiss runs first, it sends the
    // cancel, and a later set is ignored here.
    pick.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (!pickerOpen) {
          return;
        }
        releaseLock();

        // 사용자가 선택한 값을 읽는다.
        String HH = null;
        String mm = null;
        String part = null;
        if (is24Hour) {
          if (hourOfDay > 9) {
            HH = String.valueOf(hourOfDay);
          } else {
            HH = "0" + hourOfDay;
          }
          if (minute > 9) {
            mm = String.valueOf(minute);
          } else {
            mm = "0" + minute;
          }
        } else {
          // hourOfDay runs from 0 to 23, and 12 to 23 count as PM. Noon stays 12 and 15 becomes
          // "03"; in the AM branch midnight (0) becomes "12" and 1 to 11 are kept, e.g. 9 gives
          // "09".
          if (hourOfDay / 12 > 0) {
            // PM
            part = "PM";
            if (hourOfDay == 12) {
              hourOfDay = 12;
            } else {
              hourOfDay = hourOfDay % 12;
            }

            if (hourOfDay > 9) {
              HH = String.valueOf(hourOfDay);
            } else {
              HH = "0" + hourOfDay;
            }
            if (minute > 9) {
              mm = String.valueOf(minute);
            } else {
              mm = "0" + minute;
            }
          } else {
            // AM
            part = "AM";
            if (hourOfDay == 0) {
              hourOfDay = 12;
            } else {
              hourOfDay = hourOfDay % 12;
            }

            if (hourOfDay > 9) {
              HH = String.valueOf(hourOfDay);
            } else {
              HH = "0" + hourOfDay;
            }
            if (minute > 9) {
              mm = String.valueOf(minute);
            } else {
              mm = "0" + minute;
            }
          }
        }

        // 응답을 생성한다.
        JSONObject dateObject = new JSONObject();
        try {
          if (includeStatus) {
            dateObject.put("status", "SUCCESS");
          }
          // part is sent only in 12-hour mode.
          if (is24Hour) {
            dateObject.put("HH", HH)
                    .put("mm", mm);
          } else {
            dateObject.put("HH", HH)
                    .put("mm", mm)
                    .put("part", part);
          }
        } catch (JSONException e) {
          Logger.printTrace(e);
        }
        JSONObject jsonObject = new JSONObject();
        try {
          jsonObject.put("dateInfo", dateObject);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // JS Callback 호출 시작
        StringBuffer js = new StringBuffer()
                .append("javascript:WNResponseDatePicker(");
        // Same callback shape as the date pickers: WNResponseDatePicker(id, quoted JSON).
        js.append(pickerId)
                .append(", ")
                .append(JSONObject.quote(jsonObject.toString()))
                .append(")");

        final StringBuffer js_final = js;
        activity.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            webView.loadUrl(js_final.toString());
          }

        });
      }

    });
    // Start values and options travel to the fragment in its arguments Bundle, and the -1
    // placeholders are passed as they are.
    Bundle args = new Bundle();
    args.putInt("hh", hh_default);
    args.putInt("mm", mm_default);
    args.putBoolean("is24Hour", is24Hour);
    args.putInt("interval", timeInterval);
    args.putInt("mm", mm_default);
    args.putBoolean("isCanceledOnTouchOutside", false);
    pick.setArguments(args);

    // Dismissal sends the cancel reply only if the guard is still set, which means no time was
    // reported. It then clears the guard either way.
    pick.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface arg0) {
        if (pickerOpen) {
          sendPickerCancel(pickerId, activity, webView, includeStatus);
        }
        releaseLock();
      }
    });

    // Set last, so the early return and any parse exception above leave the guard clear.
    pickerOpen = true;
    return pick;
  }

  /**
   * Same parsing, interval rounding and reply format as createTimePicker. It builds a
   * TimePickerPopup dialog and returns it for showPickerOld to show.
   */
  private static AlertDialog createTimePickerOld(final String pickerId, final Activity activity,
                                                 String initTime, final boolean is24Hour,
                                                 final WebView webView, final boolean includeStatus, int timeInterval) {

    if (pickerOpen) { // a picker is already showing
      return null;
    }

    // Same -1 placeholders as createTimePicker when the length does not match the mode.
    int hh_default = -1;
    int mm_default = -1;

    int len = initTime.length();

    if (is24Hour) {
      if (len == 4) {
        int hh = Integer.parseInt(initTime.substring(0, 2));
        int mm = Integer.parseInt(initTime.substring(2, 4));
        if (hh > 23 || hh < 0 || mm > 59 || mm < 0) {
          Calendar cal = Calendar.getInstance();
          hh = cal.get(Calendar.HOUR_OF_DAY);
          mm = cal.get(Calendar.MINUTE);
        }
        hh_default = hh;
        mm_default = mm;
      } else {
        hh_default = -1;
        mm_default = -1;
      }
    } else {
      if (len == 6) {
        String part = initTime.substring(4, 6);

        int hh = Integer.parseInt(initTime.substring(0, 2));
        int mm = Integer.parseInt(initTime.substring(2, 4));

        // Same AM/PM shift: 12 AM becomes 0, and 1 to 11 PM gain 12.
        if (part.equals("AM")) {
          if (hh == 12) {
            hh = 0;
          }
        } else if (part.equals("PM")) {
          if (hh != 12) {
            hh = hh + 12;
          }
        }

        if (hh > 23 || hh < 0 || mm > 59 || mm < 0) {
          Calendar cal = Calendar.getInstance();
          hh = cal.get(Calendar.HOUR_OF_DAY);
          mm = cal.get(Calendar.MINUTE);
        }
        hh_default = hh;
        mm_default = mm;
      } else {
        hh_default = -1;
        mm_default = -1;
      }
    }

    // Interval 처리.
    if (timeInterval > 0 && mm_default % timeInterval != 0) {
      // Rounds down the same way: 50 with interval 20 gives 40.
      mm_default = (mm_default / timeInterval) * timeInterval;
    }

    ContextThemeWrapper context = getTheme(activity);
    // Follows the same guard rule as createTimePicker: the early return when the guard is already
    // clear keeps this listener and the dismiss listener from both replying.
    TimePickerDialog.OnTimeSetListener timeSetlistener = new TimePickerDialog.OnTimeSetListener() {

      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (!pickerOpen) {
          return;
        }
        releaseLock();

        // 사용자가 선택한 값을 읽는다.
        String HH = null;
        String mm = null;
        String part = null;
        if (is24Hour) {
          if (hourOfDay > 9) {
            HH = String.valueOf(hourOfDay);
          } else {
            HH = "0" + hourOfDay;
          }
          if (minute > 9) {
            mm = String.valueOf(minute);
          } else {
            mm = "0" + minute;
          }
        } else {
          if (hourOfDay / 12 > 0) {
            // PM
            part = "PM";
            if (hourOfDay == 12) {
              hourOfDay = 12;
            } else {
              hourOfDay = hourOfDay % 12;
            }

            if (hourOfDay > 9) {
              HH = String.valueOf(hourOfDay);
            } else {
              HH = "0" + hourOfDay;
            }
            if (minute > 9) {
              mm = String.valueOf(minute);
            } else {
              mm = "0" + minute;
            }
          } else {
            // AM
            part = "AM";
            if (hourOfDay == 0) {
              hourOfDay = 12;
            } else {
              hourOfDay = hourOfDay % 12;
            }

            if (hourOfDay > 9) {
              HH = String.valueOf(hourOfDay);
            } else {
              HH = "0" + hourOfDay;
            }
            if (minute > 9) {
              mm = String.valueOf(minute);
            } else {
              mm = "0" + minute;
            }
          }
        }

        // 응답을 생성한다.
        JSONObject dateObject = new JSONObject();
        try {
          if (includeStatus) {
            dateObject.put("status", "SUCCESS");
          }
          if (is24Hour) {
            dateObject.put("HH", HH)
                    .put("mm", mm);
          } else {
            dateObject.put("HH", HH)
                    .put("mm", mm)
                    .put("part", part);
          }
        } catch (JSONException e) {
          Logger.printTrace(e);
        }
        JSONObject jsonObject = new JSONObject();
        try {
          jsonObject.put("dateInfo", dateObject);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // JS Callback 호출 시작
        StringBuffer js = new StringBuffer()
                .append("javascript:WNResponseDatePicker(");
        js.append(pickerId)
                .append(", ")
                .append(JSONObject.quote(jsonObject.toString()))
                .append(")");

        final StringBuffer js_final = js;
        activity.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            webView.loadUrl(js_final.toString());
          }

        });
      }

    };

    TimePickerPopup tp;
    // A TIMEPICKER_MODE of 2 wraps the themed context again in the platform's Holo light dialog
    // theme without action bar. Any other mode uses the themed context as it is.
    if(WNInterfacePopup.TIMEPICKER_MODE == 2) {
      tp = new TimePickerPopup(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar), timeSetlistener,
              hh_default, mm_default, is24Hour);
    }else {
      tp = new TimePickerPopup(context, timeSetlistener, hh_default, mm_default, is24Hour);
    }

    // The popup also receives the interval; the start minute was already rounded above.
    tp.setTimeInterval(timeInterval);
    // A touch outside the dialog does not cancel it.
    tp.setCanceledOnTouchOutside(false);

    // Same rule as the fragment version: a cancel is reported only if the guard is still set.
    tp.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface arg0) {
        if (pickerOpen) {
          sendPickerCancel(pickerId, activity, webView, includeStatus);
        }
        releaseLock();
      }
    });

    pickerOpen = true;
    return tp;
  }
  /**
   * Returns the dialog theme resource id stored under "KEY_THEME" as decimal text. A null context,
   * or a missing or empty value, gives the light device-default dialog theme. Any exception gives
   * the dark device-default dialog theme without action bar.
   */
  public static int getContextStyle(Context context) {

    // Fallback when no theme is stored; it is also the result for a null context.
    int style = android.R.style.Theme_DeviceDefault_Light_Dialog;

    try{
      if(context != null) {
        String tempTheme = AppUtils.getVariableFromStorage("KEY_THEME", context);
        // TextUtils.isEmpty covers both null and "", so an unset key falls back to the light
        // default instead of reaching parseInt.
        if(TextUtils.isEmpty(tempTheme)) {
          tempTheme = style + "";
        }
        style = Integer.parseInt(tempTheme);
      }
    }catch(Exception e) {

      // Any failure, including NumberFormatException from non-numeric stored text, chooses this
      // dark theme instead of the light default.
      style = android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;
    }

    return style;
  }
  /**
   * Wraps the context in the theme chosen by getContextStyle. Every picker in this class is built
   * on this wrapper.
   */
  public static ContextThemeWrapper getTheme(Context context) {

    ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, getContextStyle(context));
    return themeWrapper;
  }

  /**
   * Main entry point. It normalizes the interval and the id, picks a factory, and adds the
   * returned DialogFragment to the activity under the tag "dialog". A null from the factory is
   * logged as a duplicate, and nothing is shown.
   */
  @SuppressLint("NewApi") public static void showPicker(final AbstractActivity activity, final String pickerId, int pickerType,
                                                        String initDate, String limitStart, String limitEnd,
                                                        final WebView webView, boolean includeStatus, int focusType, int timeInterval, String langSet) {
    // The interval must divide an hour: 15 is kept, but 7 becomes 0 because 60 % 7 is 4. Zero and
    // negative values pass through unchanged.
    if (timeInterval > 0 && 60 % timeInterval != 0) {
      timeInterval = 0;
    }

    // The id is converted once, and every listener of the picker captures the same literal.
    final String callbackId = toScriptArgument(pickerId);
    DialogFragment dialog = null;
    // When initDate is present, types 1 and 2 are time pickers and every other type is a date
    // picker.
    if (initDate != null) {
      switch (pickerType) {
        case 1: // 12-hour time
          dialog = createTimePicker(callbackId, activity, initDate, false, webView, includeStatus, timeInterval);
          break;
        case 2: // 24-hour time
          dialog = createTimePicker(callbackId, activity, initDate, true, webView, includeStatus, timeInterval);
          break;
        default:
          dialog = createDatePicker(callbackId, activity, initDate, limitStart, limitEnd, pickerType, webView,
              includeStatus, focusType, langSet);
          break;
      }
    } else {
      // With no initDate, all three strings are blanked and a date picker is built even for types
      // 1 and 2. Those types reach the default branch of createDatePicker and become a full date
      // picker with today's date and the 1901 and 2037 year bounds.
      limitStart = "";
      limitEnd = "";
      initDate = "";
      dialog = createDatePicker(callbackId, activity, initDate, limitStart, limitEnd, pickerType, webView, includeStatus,
          focusType, langSet);
    }

    // The factories return null only when the guard is set, so this log means a picker is still
    // open.
    if (dialog == null) {
      LogHelper.e("Duplicate picker!");
      return;
    }

    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point point = new Point();
    display.getSize(point);

    try {
      FragmentManager fm = activity.getFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      // Any earlier fragment tagged "dialog" is removed in the same transaction, so the new picker
      // takes its place.
      Fragment prev = fm.findFragmentByTag("dialog");
      if (prev != null) {
        ft.remove(prev);
      }

      // Recording the transaction on the back stack lets a back press pop it, which removes the
      // picker fragment.
      ft.addToBackStack(null);

      ft.add(dialog, "dialog");
      // commitAllowingStateLoss does not throw when the activity has already saved its state,
      // where commit would.
      ft.commitAllowingStateLoss();
    } catch (Exception e) {
      // The picker was not shown, so the single-picker guard is cleared.
      Logger.printTrace(e);
      releaseLock();
    }
  }

  /**
   * Dialog-based counterpart of showPicker, using the same dispatch. The built dialog is shown at
   * once and returned, or null is returned when another picker is open.
   */
  public static AlertDialog showPickerOld(final Activity activity, final String pickerId, int pickerType,
                                          String initDate, String limitStart, String limitEnd,
                                          final WebView webView, boolean includeStatus, int focusType, int timeInterval, String langSet) {
    // Same interval rule: a positive value that does not divide 60 becomes 0.
    if (timeInterval > 0 && 60 % timeInterval != 0) {
      timeInterval = 0;
    }

    final String callbackId = toScriptArgument(pickerId);
    AlertDialog dialog = null;
    if (initDate != null) {
      switch (pickerType) {
        case 1: // 12-hour time
          dialog = createTimePickerOld(callbackId, activity, initDate, false, webView, includeStatus, timeInterval);
          break;
        case 2: // 24-hour time
          dialog = createTimePickerOld(callbackId, activity, initDate, true, webView, includeStatus, timeInterval);
          break;
        default:
          dialog = createDatePickerOld(callbackId, activity, initDate, limitStart, limitEnd, pickerType, webView,
                  includeStatus, focusType, langSet);
          break;
      }
    } else {
      // Same blank-input rule as showPicker: a date picker is built whatever the type.
      limitStart = "";
      limitEnd = "";
      initDate = "";
      dialog = createDatePickerOld(callbackId, activity, initDate, limitStart, limitEnd, pickerType, webView, includeStatus,
              focusType, langSet);
    }

    // null means the guard was already set, so nothing is shown.
    if (dialog != null) {
      dialog.show();
    }

    // Returned already showing, or null when no dialog was built.
    return dialog;
  }

}
