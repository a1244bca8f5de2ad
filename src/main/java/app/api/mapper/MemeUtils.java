/*
 * Static helpers for the meme screens: clipboard copy, date parsing and formatting, relative-time
 * strings from plural resources, link extraction, color labels and the liked-by caption. The hex
 * parsers feed hashTimestamp, whose time-mixed value encodeHashBase64 turns into a short Base64
 * key. The date formatters go through formatDateInZone with the default locale. formatDate and the
 * parsers fall back to UTC, while the relative formatters use the device zone. No state is kept
 * between calls, and each formatter is created anew per call.
 */
package app.api.mapper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.widget.Toast;

import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.Vote;

import java.io.File;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MemeUtils {

  public static void copyToClipboard(Context context, String copy) {
    ClipboardManager clipboard = (ClipboardManager)
        context.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("Copied text", copy);
    // The toast appears only when the clipboard service was found; otherwise nothing happens.
    if (clipboard != null) {
      clipboard.setPrimaryClip(clip);
      Toast.makeText(context, context.getString(R.string.text_copied), Toast.LENGTH_LONG).show();
    }
  }

  // Reads the first 8 characters as a hex number
  public static long parseHexPrefix(String hex) {
    // Strings of eight or fewer characters give 0, and a non-hex prefix makes Long.decode throw
    // NumberFormatException. Example: "0123456789" reads "01234567", which is 0x01234567.
    return hex != null && hex.length() > 8 ? Long.decode("0x" + hex.substring(0, 8)) : 0;
  }

  // Mixes both hex halves with the low 32 bits of the current time
  private static long hashTimestamp(String hex) {
    long prefix = parseHexPrefix(hex);
    long suffix = parseHexSuffix(hex);
    long now = System.currentTimeMillis();
    // & binds tighter than ^, so this is prefix ^ suffix ^ (now & 0xFFFFFFFF). Both halves are at
    // most 0xFFFFFFFF, so the result fits in 32 bits.
    return prefix ^ suffix ^ 4294967295L & now;
  }

  // Reads the last 8 characters as a hex number
  public static long parseHexSuffix(String hex) {
    // Same length rule as parseHexPrefix; with exactly nine characters the two windows overlap in
    // seven.
    return hex != null && hex.length() > 8 ? Long.decode("0x" + hex.substring(hex.length() - 8)) : 0;
  }

  public static long startOfToday() {
    GregorianCalendar calendar = new GregorianCalendar();
    // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so clearing them along
    // with milliseconds gives local midnight as epoch millis.
    calendar.set(11, 0);
    calendar.set(12, 0);
    calendar.set(13, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime().getTime();
  }

  public static String extractFirstNumber(String text) {
    Matcher matcher = Pattern.compile("(\\d+)").matcher(text);
    // group(0) is the first run of digits, and text with no digits gives "". Example: "page 12 of
    // 40" returns "12".
    return !matcher.find() ? "" : matcher.group(0);
  }

  public static long parseDate(String date, String pattern, TimeZone zone) {
    if (zone == null) {
      zone = TimeZone.getTimeZone("UTC");
    }

    // When the pattern holds month or day names, the default locale decides which words parse; the
    // zone maps the wall-clock text to millis.
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
    format.setTimeZone(zone);

    try {
      long time = format.parse(date).getTime();
      return time;
    } catch (ParseException e) {
      e.printStackTrace();
      return 0L;
    }
  }

  public static String formatDayMonth(Context context, long time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(time));
    return "" + formatDateInZone(time, "dd MMMM", TimeZone.getDefault());
  }

  public static long parseIsoDate(String date) {
    // The trailing Z is a quoted literal, so no offset is read from the text, and the null zone
    // makes parseDate treat the time as UTC.
    return parseDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", null);
  }

  public static String toDisplayUri(String path) {
    if (path == null) {
      return "";
    } else if (!path.startsWith("content:/") && !path.startsWith("http")) {
      Uri uri = Uri.fromFile(new File(path));
      return Uri.decode(uri.toString());
    } else {
      return path;
    }
  }

  // Compares only the day of the year
  public static boolean isDifferentDay(Context context, long first, long second) {
    Calendar firstCalendar = Calendar.getInstance();
    Calendar secondCalendar = Calendar.getInstance();
    firstCalendar.setTime(new Date(first));
    secondCalendar.setTime(new Date(second));
    return firstCalendar.get(6) != secondCalendar.get(6);
  }

  public static String formatIsoDate(long time) {
    // An unquoted Z prints the numeric offset, which is +0000 here because the zone is UTC.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(time));
  }

  public static String timeAgo(Context context, long time) {
    // Thresholds use fixed lengths: a year is 360 days (31,104,000,000 ms) and a month is 30 days
    // (2,592,000,000 ms).
    long elapsed = System.currentTimeMillis() - time;
    long count;
    if (elapsed >= 31104000000L) {
      count = elapsed / 31104000000L;
      return context.getResources().getQuantityString(R.plurals.years_plurals, (int) count, (int) count);
    } else if (elapsed >= 2592000000L) {
      count = elapsed / 2592000000L;
      return context.getResources().getQuantityString(R.plurals.months_plurals, (int) count, (int) count);
    } else if (elapsed < 86400000L) {
      long units;
      if (elapsed >= 3600000L) {
        units = elapsed / 3600000L;
        return context.getResources().getQuantityString(
            R.plurals.hours_plurals, (int) units, (int) units);
      } else {
        units = elapsed / 60000L;
        count = units;
        if (units == 0L) {
          count = 1L;
        }

        return context.getResources()
                .getQuantityString(R.plurals.minutes_plurals, (int) count, (int) count);
      }
    } else {
      // Reached for 1 to 29 days, because 30 days and more took the month branch.
      long days = elapsed / 86400000L;
      return context.getResources().getQuantityString(R.plurals.days_plurals, (int) days, (int) days);
    }
  }

  public static String formatRelativeDate(Context context, long time) {
    StringBuilder builder = new StringBuilder();
    Calendar now = Calendar.getInstance();
    Calendar date = Calendar.getInstance();
    date.setTime(new Date(time));
    int currentYear = now.get(1);
    // Earlier years show the full date. Within the current year, the same day of the year shows
    // only the time and the day before shows the Yesterday string.
    if (currentYear > date.get(1)) {
      builder.append(formatDateInZone(time, "dd MMM yyyy", TimeZone.getDefault()));
    } else if (date.get(6) == now.get(6)) {
      builder.append(formatDateInZone(time, "HH:mm", TimeZone.getDefault()));
    } else if (date.get(6) == now.get(6) - 1) {
      builder.append(context.getResources().getString(R.string.Yesterday));
    } else {
      builder.append(formatDateInZone(time, "dd MMM", TimeZone.getDefault()));
    }

    return builder.toString();
  }

  public static String formatRelativeDateTime(Context context, long time) {
    StringBuilder builder = new StringBuilder();
    Calendar now = Calendar.getInstance();
    Calendar date = Calendar.getInstance();
    date.setTime(new Date(time));
    int currentYear = now.get(1);
    if (currentYear > date.get(1)) {
      builder.append(formatDateInZone(time, "dd MMM yyyy", TimeZone.getDefault())).
          append(" ").append(context.getResources().getString(R.string.at_str)).append(" ");
    } else if (date.get(6) == now.get(6)) {
      builder.append(context.getResources().getString(R.string.Today_str)).append(" ");
    } else if (date.get(6) == now.get(6) - 1) {
      builder.append(context.getResources().getString(R.string.Yesterday_str)).append(" ");
    } else {
      builder.append(formatDateInZone(time, "dd MMM", TimeZone.getDefault())).append(" ")
          .append(context.getResources().getString(R.string.at_str)).append(" ");
    }

    // Each branch ends with a space, so the HH:mm time always follows the prefix.
    return builder.append(formatDateInZone(time, "HH:mm", TimeZone.getDefault())).toString();
  }

  public static String formatDate(long time, String pattern) {
    return formatDateInZone(time, pattern, TimeZone.getTimeZone("UTC"));
  }

  public static String formatHours(Context context, long millis) {
    StringBuilder builder = new StringBuilder();
    // Integer division drops the minutes, so 9,000,000 ms gives "02:00:00" and 45,000,000 ms gives
    // "12:00:00".
    long hours = millis / 60L / 60L / 1000L;
    String hoursText;
    if (hours < 10L) {
      hoursText = "0" + hours;
    } else {
      hoursText = String.valueOf(hours);
    }

    return builder.append(hoursText).append(":00:00").toString();
  }

  public static String formatTime(Context context, long time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(time));
    return "" + formatDateInZone(time, "HH:mm", TimeZone.getDefault());
  }

  public static String getFontName(int fontState) {
    // Returns "impact" whatever fontState holds.
    return "impact";
  }

  public static String formatDateInZone(long time, String pattern, TimeZone zone) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
    format.setTimeZone(zone);
    return format.format(new Date(time));
  }

  public static String encodeHashBase64(String hex) {
    // Long.toHexString carries no sign, so the BigInteger is non-negative, and toByteArray
    // prepends a 0 byte when the top bit is set. Example: 0x80000000 gives 00 80 00 00 00, which
    // is trimmed to four bytes.
    byte[] bytes = new BigInteger(Long.toHexString(hashTimestamp(hex)), 16).toByteArray();
    // Stripping that sign byte leaves at most 4 bytes. The key goes into a header, so it has no
    // padding and no line break.
    if (bytes[0] == 0) {
      byte[] bArr = new byte[(bytes.length - 1)];
      System.arraycopy(bytes, 1, bArr, 0, bArr.length);
      return Base64.encodeToString(bArr, Base64.NO_PADDING | Base64.NO_WRAP);
    }
    return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
  }

  public static ArrayList extractLinks(String text) {
    ArrayList links = new ArrayList();
    // Matches http, https, ftp or www-prefixed runs, optionally opened by "(", and never ending on
    // trailing punctuation such as ".", ",", "?" or "!".
    Matcher matcher = Pattern.compile("\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]").matcher(text);

    while (matcher.find()) {
      String link = matcher.group();
      // Only a match both opened and closed by a parenthesis loses them; a match with just one
      // parenthesis keeps it.
      if (link.startsWith("(") && link.endsWith(")")) {
        link = link.substring(1, link.length() - 1);
      }

      links.add(link);
    }

    return links;
  }

  public static String colorName(int color) {
    // The label always carries the RGB hex with alpha masked off. Example: -1 becomes "WHITE
    // #FFFFFF", and colors not listed get only the hex.
    String name = String.format("#%06X", 0xFFFFFF & color);
    switch (color) {
      case -16777216:
        name = "BLACK " + name;
        break;
      case -16728875:
        name = "CYAN " + name;
        break;
      case -14923223:
        name = "GREEN_DARK " + name;
        break;
      case -14575885:
        name = "BLUE " + name;
        break;
      case -12627531:
        name = "BLUE_2 " + name;
        break;
      case -11751344:
        name = "GREEN " + name;
        break;
      case -10596272:
        name = "DIRT " + name;
        break;
      case -10011721:
        name = "PURPLE_2 " + name;
        break;
      case -9211021:
        name = "GRAY " + name;
        break;
      case -7617974:
        name = "GREEN_LIGHT " + name;
        break;
      case -6724552:
        name = "BROWN " + name;
        break;
      case -6543183:
        name = "PURPLE " + name;
        break;
      case -5066062:
        name = "GRAY_LIGHT " + name;
        break;
      case -1052689:
        name = "GRAY_LIGHT_LIGHT " + name;
        break;
      case -769482:
        name = "RED " + name;
        break;
      case -54125:
        name = "ROSE " + name;
        break;
      case -26880:
        name = "ORANGE " + name;
        break;
      case -5316:
        name = "YELLOW " + name;
        break;
      case -1:
        name = "WHITE " + name;
        break;
    }

    return name;
  }

  // Builds "first, second and others liked this meme" with the nicknames in medium font
  public static SpannableString buildLikedBySpannable(Post post, Context context) {
    List<Vote> votes = post.getVotes();
    String secondNickname = null;
    // A null vote list returns null, while an empty one returns an empty span.
    if (votes == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    if (post.getVotes().size() == 0) {
      return new SpannableString("");
    }
    String firstNickname;
    // Only the first two votes are named, and a vote without an account is left out of the text.
    if (post.getVotes().size() > 0 && ((Vote) post.getVotes().get(0)).getAccount() != null) {
      firstNickname = ((Vote) post.getVotes().get(0)).getAccount().getNickname();
      builder.append(firstNickname);
    } else {
      firstNickname = null;
    }

    int secondStart;
    if (post.getVotes().size() > 1 && ((Vote) post.getVotes().get(1)).getAccount() != null) {
      builder.append(", ");
      // secondStart marks where the second nickname begins so its span lands on it. Example: "ann"
      // and "bo" give "ann, bo", with spans at 0-3 and 5-7.
      secondStart = builder.length();
      secondNickname = ((Vote) post.getVotes().get(1)).getAccount().getNickname();
      builder.append(secondNickname);
    } else {
      secondStart = 0;
    }

    // A third or later vote adds the and_other_users string instead of more names.
    if (post.getVotes().size() > 2) {
      builder.append(" ");
      builder.append(context.getResources().getString(R.string.and_other_users));
    }

    builder.append(" ").append(context.getResources().getString(R.string.liked_this_meme));
    // If neither of the first two votes has an account, the caption built so far is discarded and
    // an empty span is returned.
    if (firstNickname == null && secondNickname == null) {
      return new SpannableString("");
    }
    SpannableString spannable = new SpannableString(builder);
    if (firstNickname != null) {
      spannable.setSpan(new TypefaceSpan("sans-serif-medium"), 0, firstNickname.length(), 0);
    }

    if (secondNickname != null) {
      spannable.setSpan(new TypefaceSpan("sans-serif-medium"), secondStart,
          secondStart + secondNickname.length(), 0);
    }

    return spannable;
  }
}
