/*
 * Gathers the app's shared helpers: typed getters and setters over several SharedPreferences
 * files, input checks, month-name lookups, screen-size tests, toolbar theming and chart export.
 * Chart export runs from showPrintDialog to saveChartImage, which captures a WebView into a bitmap
 * and then either writes an image and opens it with openFile, or writes a temporary JPEG that
 * exportPdf places in a PDF and opens. Instance methods are reached through getInstance and share
 * the prefs field, which each of them reassigns before use. Session data lives in the
 * "userdetails" file; saveSessionDetails clears that file before writing, and logout clears it and
 * the database tables before starting the login screen. Category JSON saved by saveCategoryId
 * drives isSpecialCategory and getFormUrl, and getFormUrl also stores the matched entry's key as
 * the dynamic key.
 */
package app.request;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.data.DatabaseCleaner;
import app.data.DatabaseHelper;
import toast.ToastUtil;

import com.aparajitha.obsanex.R;
import com.obsanex.LoginActivity;
import com.obsanex.controllers.AppController;
import com.obsanex.services.NativeUtility;
import com.obsanex.widgets.RoundedLetterView;
import com.google.android.material.navigation.NavigationView;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;


public class ObsanexHelper {

    /**
     * Holds whichever preference file the last instance method opened. Every instance method that
     * uses it assigns it first, so no method relies on a value left by an earlier call; methods
     * that declare a local prefs shadow it instead.
     */
    private SharedPreferences prefs;
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ObsanexHelper instance = new ObsanexHelper();
    private static final char[] base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Maps an ASCII code to its position in base64Chars; the static block below fills it, giving
     * base64Index['A'] = 0 and base64Index['/'] = 63, while codes outside the alphabet stay at 0.
     */
    private static int[] base64Index = new int[128]; // ASCII table
    static {
        // Each character of the alphabet is below 128, so it can index the 128-entry table
        // directly.
        for (int i = 0; i < base64Chars.length; i++) {
            base64Index[base64Chars[i]] = i;
        }
    }


    // Rejects input containing surrogate characters or other symbols (e.g. emoji).
    public static InputFilter nonPrintableFilter = new InputFilter() {
        // Emoji outside the Basic Multilingual Plane arrive as UTF-16 surrogate pairs, so checking
        // each char for SURROGATE catches them, and OTHER_SYMBOL catches single-char symbols.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    // Returning an empty string drops the whole inserted chunk, so pasting "ab"
                    // followed by a symbol inserts nothing, not just "ab".
                    return "";
                }
            }
            // Null tells the framework to accept the source unchanged.
            return null;
        }
    };

    /**
     * Read once when the class loads; generateRandomKey draws all its characters from this string.
     */
    static final String nativeKey=NativeUtility.getNativeDynamicKey();
    /**
     * One generator shared by generateRandomKey and generateRandomCode.
     */
    static SecureRandom random = new SecureRandom();


    /**
     * Stored in the "apptheme" file, the same file that holds the theme number, login mode and
     * user ids; getThemeArray reads it back, returning "" when nothing was saved.
     */
    public static void saveThemeArray(Context context,String jsonArray) {
        SharedPreferences prefs = context.getSharedPreferences("apptheme", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("themeArray", jsonArray);
        editor.apply();
    }

    /**
     * Pairs with getFilter; the value is stored as given, with no JSON check.
     */
    public static void saveFilter(Context context, String filterJson) {
        SharedPreferences prefs = context.getSharedPreferences("obsanex_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com_filter", filterJson);
        editor.apply();
    }

    private ObsanexHelper() {
    }

    /**
     * Reads the key that saveDynamicKey stores, which getFormUrl updates whenever it finds a
     * matching form; returns "" before any key is saved.
     */
    public String getDynamicKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
        return prefs.getString("dynamic_key", "");
    }


    /**
     * Returns "" when setGname has never run.
     */
    public static String getGname(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("obsanex_preferences", Context.MODE_PRIVATE);
        return prefs.getString("gname", "");
    }

    public static ObsanexHelper getInstance() {
        return instance;
    }

    public static void setGname(Context context, String gname) {
        SharedPreferences prefs = context.getSharedPreferences("obsanex_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gname", gname);
        editor.apply();
    }

    /**
     * Themes 0, 1 and 2 map to white; any other value, including the default theme 3 from
     * getAppTheme, maps to the dark background color.
     */
    public static int getThemeColor(Context context,int currentTheme){
        switch (currentTheme){
            case 0:
            case 1:
            case 2:
                return ContextCompat.getColor(context, R.color.white);
            default:
                return ContextCompat.getColor(context,R.color.simpliance_bg_dark);

        }
    }

    /**
     * Kept in its own "filter_arrays" file, apart from the "filter_array" entry that
     * saveFilterJson writes to "userdetails".
     */
    public static void saveFilterArray(Context context, String filterArray) {
        SharedPreferences prefs = context.getSharedPreferences("filter_arrays", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("filterArray", filterArray);
        editor.apply();
    }

    /**
     * Base64.DEFAULT wraps lines and ends the output with a newline, so "abc" becomes "YWJj\n";
     * callers comparing or sending the result may need to trim it. A null input throws a
     * NullPointerException.
     */
    public String base64Encode(String input) {
        try {
            return Base64.encodeToString(input.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Takes the text after the last dot as the extension: "/x/chart-1.png" gives "png" and then
     * "image/png". A path without a dot passes the whole path as the extension, and an unknown
     * extension makes the map return null.
     */
    private String getMimeType(String url) {
        String type = null;
        // split drops trailing empty strings, so a path ending in a dot yields the segment before
        // that dot.
        String extension = url.split("\\.")[url.split("\\.").length - 1];
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }



    /**
     * Uses commit, which writes to disk on the calling thread before returning, unlike the apply
     * calls elsewhere in this class; the boolean it returns is ignored.
     */
    public static void saveUserProfile(Context context, String userData) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("default_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user_profile", userData);
        editor.commit();
    }


    /**
     * Stored as given in "obsanex_preferences"; getTzList returns "" until this has run.
     */
    public static void saveTzList(Context context, String zone_list) {
        SharedPreferences prefs = context.getSharedPreferences("obsanex_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tz_list", zone_list);
        editor.apply();
    }

    public static String getTzList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("obsanex_preferences", Context.MODE_PRIVATE);
        return prefs.getString("tz_list", "");
    }

    /**
     * Replaces the calling thread's StrictMode policy with one that permits every operation, so
     * disk or network work on that thread raises no StrictMode penalty.
     */
    public static void relaxStrictMode() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }


    /**
     * Empties the whole "userdetails" file; logout calls it right after clearSession, so the blank
     * values clearSession wrote are removed too and the getters fall back to their defaults.
     */
    private static void clearUserDetails(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();

    }

    /**
     * Hides the soft keyboard for whichever view currently has focus in the activity.
     */
    public static void hideKeyboard(Activity mContext){
        try{
            InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view, or one not yet attached to a window, there is no token to
            // pass, so nothing is done.
            if(mContext.getCurrentFocus() != null && mContext.getCurrentFocus().getWindowToken() != null) {
                inputManager.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
            }

        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Empties "userdetails" and then writes a blank session, a blank user name and entity id 0.
     * These equal the getters' defaults, so getSession returns "" either way.
     */
    public static void clearSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The clear is applied before the puts in the same edit, so the three values below survive
        // while every other key in the file is removed.
        editor.clear();
        editor.putString("session", "");
        editor.putString("userName", "");
        editor.putInt("legalEntityId", 0);
        editor.apply();
    }

    /**
     * The dialog cannot be dismissed with Back or by tapping outside; only the Update button
     * closes it, after launching an ACTION_VIEW intent for the store listing.
     */
    public static void showUpdateDialog(final Activity activity){
        AlertDialog.Builder builder=new AlertDialog.Builder(activity.getWindow().getContext())
                .setTitle("Obsanex Update:")
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("Update new version from Play Store.").setCancelable(false);
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

                activity.getWindow().getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.aparajitha.obsanex&hl=en")));
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns true when the external files directory already exists or mkdirs creates it, and
     * false when creation fails.
     */
    public static boolean ensureExportDirectory(Context context){
        File f = new File(context.getExternalFilesDir("Obsanex")+"");
        if(!f.exists())
            return f.mkdirs();
        else
            return true;

    }


    /**
     * Throws a NullPointerException when str is null; a null str2 returns true.
     */
    public static boolean isNotEqual(String str, String str2) {
        return !str.equals(str2);
    }

    /**
     * Resets the stored theme to 3, the same value getAppTheme returns by default, and then clears
     * the session, the user details and every database table before showing the login screen. The
     * "apptheme" file is not cleared, so userId, clientId and short_name outlive logout.
     */
    public static void logout(Context context){

        ObsanexHelper.getInstance().saveAppTheme(context, 3);

        ObsanexHelper.clearSession(context);
        ObsanexHelper.clearUserDetails(context);

        DatabaseHelper databaseHelper=DatabaseHelper.getInstance(context);
        DatabaseCleaner databaseCleaner=DatabaseCleaner.getInstance();
        databaseCleaner.clearAllTables(databaseHelper);

        // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to
        // start an activity from it; CLEAR_TOP removes any LoginActivity instances above an
        // existing one.
        Intent intent = new Intent(AppController.getAppContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        AppController.getAppContext().startActivity(intent);

    }


    /**
     * True for "" and for whitespace-only text such as "  \t"; the trim check alone decides the
     * result, and a null argument throws.
     */
    public static boolean isEmptyString(String text) {
        return text.isEmpty() || text.length() == 0 || text.equalsIgnoreCase("") || text.trim().isEmpty();
    }

    public static boolean isStrongPassword(String pass){
        Pattern p;
        Matcher m;
        // Requires at least one digit, one lowercase letter, one uppercase letter and one of the
        // listed symbols, no whitespace, and eight or more characters: "Abcdef1!" passes,
        // "abcdef1!" fails for lack of an uppercase letter. The pattern is compiled again on every
        // call.
        String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!#$%&(){|}~:;<=>?@*+,./^_])(?=\\S+$).{8,}$";
        p = Pattern.compile(PASSWORD_PATTERN);
        m = p.matcher(pass);
        return m.matches();
    }

    public static boolean isValidEmail(String email) {
        String regex = "^[\\w\\-]([\\.\\w]*[\\w])?@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(email).matches();
    }

    /**
     * mutate gives this drawable its own state, so the color filter does not spread to other views
     * sharing the same icon resource; an item without an icon is left as it is.
     */
    public static void tintMenuIcon(MenuItem menuItem, int color) {
        Drawable drawable = menuItem.getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    // Logs the string in chunks of 1000 characters.
    public static void logLongString(String str) {
        // Runs length/1000 + 1 times, so a 2500-character string logs characters 0-1000, 1000-2000
        // and 2000-2500.
        for (int i = 0; i <= str.length() / 1000; i++) {
            int start = i * 1000;
            int end = (i + 1) * 1000;
            // Clamps the last chunk so substring never reads past the end.
            end = end > str.length() ? str.length() : end;
            Log.v("Result: ", str.substring(start, end));
        }
    }

    public static String getThemeArray(Context context){
        SharedPreferences prefs = context.getSharedPreferences("apptheme", Context.MODE_PRIVATE);
        return prefs.getString("themeArray", "");
    }


    /**
     * Draws the WebView's whole content into a new ARGB_8888 bitmap, not just the visible part,
     * and returns null if anything fails.
     */
    public static Bitmap captureWebView(WebView webView) {
        try {
            float picScale = webView.getScale();
            // Content height is in unscaled units, so it is multiplied by the current scale and
            // rounded by adding 0.5 before truncation: scale 2.0 and content height 800 give
            // 1600.5, which becomes 1600.
            int height = (int) (picScale * webView.getContentHeight() + 0.5);
            Bitmap webViewBitmap = Bitmap.createBitmap(webView.getWidth(), height,
                    Bitmap.Config.ARGB_8888);
            Canvas webViewCanvas = new Canvas(webViewBitmap);
            webView.draw(webViewCanvas);
            return webViewBitmap;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the value saveFilter writes, or "" when none exists.
     */
    public static String getFilter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("obsanex_preferences", Context.MODE_PRIVATE);
        return prefs.getString("com_filter", "");
    }




    /**
     * Returns the date string saveSelectedDate stored, or "" when none is stored.
     */
    public String getSelectedDate(Context context) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        return prefs.getString("selected_date", "");
    }




    /**
     * Stored as the array's JSON text; getFilterArray parses it back and returns null when the
     * entry is missing.
     */
    public void saveFilterJson(Context context, JSONArray jsonArray) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("filter_array", jsonArray.toString());
        editor.apply();
    }

    /**
     * Matching ignores case, so "jan", "JAN" and "Jan" all give "01"; any other text, including a
     * full name such as "January", gives "00".
     */
    public String monthAbbrToNumber(String abbr) {
        String num = "00";
        if (abbr.equalsIgnoreCase("Jan")) {
            num = "01";
        } else if (abbr.equalsIgnoreCase("Feb")) {
            num = "02";
        } else if (abbr.equalsIgnoreCase("Mar")) {
            num = "03";
        } else if (abbr.equalsIgnoreCase("Apr")) {
            num = "04";
        } else if (abbr.equalsIgnoreCase("May")) {
            num = "05";
        } else if (abbr.equalsIgnoreCase("Jun")) {
            num = "06";
        } else if (abbr.equalsIgnoreCase("Jul")) {
            num = "07";
        } else if (abbr.equalsIgnoreCase("Aug")) {
            num = "08";
        } else if (abbr.equalsIgnoreCase("Sep")) {
            num = "09";
        } else if (abbr.equalsIgnoreCase("Oct")) {
            num = "10";
        } else if (abbr.equalsIgnoreCase("Nov")) {
            num = "11";
        } else if (abbr.equalsIgnoreCase("Dec")) {
            num = "12";
        }
        return num;
    }

    /**
     * Stored in "userdetails", so saveSessionDetails and logout both erase it.
     */
    public void saveCurrentDate(Context context, String date) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentDate", date);
        editor.apply();
    }

    /**
     * Saves the selected date and the m_next counter in one edit so they change together;
     * getSelectedDate and getMNext read them back.
     */
    public void saveSelectedDate(Context context, int mNext, String selectedDate) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("selected_date", selectedDate);
        editor.putInt("m_next", mNext);
        editor.apply();
    }

    /**
     * Only two-digit numbers match: "01" gives "Jan", but "1" or "13" gives the fallback "00".
     */
    public String monthNumberToAbbr(String num) {
        String abbr = "00";
        if (num.equalsIgnoreCase("01")) {
            abbr = "Jan";
        } else if (num.equalsIgnoreCase("02")) {
            abbr = "Feb";
        } else if (num.equalsIgnoreCase("03")) {
            abbr = "Mar";
        } else if (num.equalsIgnoreCase("04")) {
            abbr = "Apr";
        } else if (num.equalsIgnoreCase("05")) {
            abbr = "May";
        } else if (num.equalsIgnoreCase("06")) {
            abbr = "Jun";
        } else if (num.equalsIgnoreCase("07")) {
            abbr = "Jul";
        } else if (num.equalsIgnoreCase("08")) {
            abbr = "Aug";
        } else if (num.equalsIgnoreCase("09")) {
            abbr = "Sep";
        } else if (num.equalsIgnoreCase("10")) {
            abbr = "Oct";
        } else if (num.equalsIgnoreCase("11")) {
            abbr = "Nov";
        } else if (num.equalsIgnoreCase("12")) {
            abbr = "Dec";
        }
        return abbr;
    }

    /**
     * Stored in "apptheme", which logout does not clear, so the mode outlives a logout;
     * getLoginMode returns 0 when nothing is stored.
     */
    public void saveLoginMode(Context context,int mode) {
        prefs = context.getSharedPreferences("apptheme", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("login_mode", mode);
        editor.apply();
    }

    public int getLoginMode(Context context) {
        prefs = context.getSharedPreferences("apptheme", Context.MODE_PRIVATE);
        return prefs.getInt("login_mode", 0);

    }

    /**
     * Same rule as monthNumberToAbbr: "07" gives "July", anything not in "01" to "12" gives "00".
     */
    public String monthNumberToFullName(String num) {
        String name = "00";
        if (num.equalsIgnoreCase("01")) {
            name = "January";
        } else if (num.equalsIgnoreCase("02")) {
            name = "February";
        } else if (num.equalsIgnoreCase("03")) {
            name = "March";
        } else if (num.equalsIgnoreCase("04")) {
            name = "April";
        } else if (num.equalsIgnoreCase("05")) {
            name = "May";
        } else if (num.equalsIgnoreCase("06")) {
            name = "June";
        } else if (num.equalsIgnoreCase("07")) {
            name = "July";
        } else if (num.equalsIgnoreCase("08")) {
            name = "August";
        } else if (num.equalsIgnoreCase("09")) {
            name = "September";
        } else if (num.equalsIgnoreCase("10")) {
            name = "October";
        } else if (num.equalsIgnoreCase("11")) {
            name = "November";
        } else if (num.equalsIgnoreCase("12")) {
            name = "December";
        }
        return name;
    }

    /**
     * Returns the second dash-separated field as an int: "2023-2024" gives 2024. Text without a
     * dash throws an ArrayIndexOutOfBoundsException and a non-numeric field throws a
     * NumberFormatException.
     */
    public int parseYearFromDate(String date) {
        return Integer.parseInt(date.split("-")[1]);
    }

    /**
     * Returns 0 until saveUserDetails has stored an id.
     */
    public int getUserId(Context context) {
        prefs = context.getSharedPreferences("apptheme", Context.MODE_PRIVATE);
        return prefs.getInt("userId", 0);
    }

    /**
     * The three values are written in one edit so the user id, client id and short name stay
     * consistent with each other.
     */
    public void saveUserDetails(Context context, int userId, int clientId, String shortName) {
        prefs = context.getSharedPreferences("apptheme", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("userId", userId);
        editor.putInt("clientId", clientId);
        editor.putString("short_name", shortName);
        editor.apply();
    }

    public String getShortName(Context context) {
        prefs = context.getSharedPreferences("apptheme", Context.MODE_PRIVATE);
        return prefs.getString("short_name", "");
    }

    public int getClientId(Context context) {
        prefs = context.getSharedPreferences("apptheme", Context.MODE_PRIVATE);
        return prefs.getInt("clientId", 0);
    }

    /**
     * Kept in its own "crypto" file, so neither clearSession nor logout removes it; getFormUrl
     * overwrites it whenever it finds a matching form.
     */
    public void saveDynamicKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dynamic_key", key);
        editor.apply();
    }

    /**
     * Stored in "userdetails", so saveSessionDetails and logout reset it; getMStates then returns
     * 0.
     */
    public void saveMStates(Context context, int states) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("m_states", states);
        editor.apply();
    }

    public int getMStates(Context context) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        return prefs.getInt("m_states", 0);
    }

    public int getMNext(Context context) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        return prefs.getInt("m_next", 0);
    }

    /**
     * Kept in its own "server_year" file; getServerYear and getCurrentYear return 0 until it is
     * saved.
     */
    public void saveServerYear(Context context, int currentYear) {
        SharedPreferences prefs = context.getSharedPreferences("server_year", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("serverYear", currentYear);
        editor.apply();
    }

    public int getServerYear(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("server_year", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("serverYear", 0);
    }

    /**
     * Returns "" when no session has been saved or after clearSession.
     */
    public String getSession(Context context) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        return prefs.getString("session", "");
    }

    public String getUserName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        return prefs.getString("userName", "");
    }

    /**
     * Pairs with saveEntityName; saveSessionDetails erases the value because it clears
     * "userdetails".
     */
    public String getEntityName(Context context) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        return prefs.getString("entityName", "");
    }

    public void saveEntityName(Context context, String entityName) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("entityName", entityName);
        editor.apply();
    }


    /**
     * Stored in "userdetails"; this is separate from the "statusMultipleEntity" flag in "MyPrefs2"
     * that shouldShowLegalEntity reads.
     */
    public void saveMultipleEntity(Context context, boolean multipleEntity) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("multipleEntity", multipleEntity);
        editor.apply();
    }

    public boolean isMultipleEntity(Context context) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        return prefs.getBoolean("multipleEntity", false);
    }

    /**
     * Reads the flag written by saveSessionDetails or saveDashboardFlags, both in "userdetails".
     */
    public boolean shouldShowDashboard(Context context) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        return prefs.getBoolean("shouldShowDashboard", false);
    }
    /**
     * Returns 0 when no entity id is stored.
     */
    public int getOnetimeEntityId(Context context) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        return prefs.getInt("onetime_entity_id", 0);
    }
    public void saveOnetimeEntityId(Context context, int entityId) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("onetime_entity_id", entityId);
        editor.apply();
    }

    /**
     * Written to "MyPrefs2", the file shouldShowLegalEntity reads, so this is the setter that
     * controls that check.
     */
    public void saveStatusMultipleEntity(Context context, boolean statusMultipleEntity) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("statusMultipleEntity", statusMultipleEntity);
        editor.apply();
    }
    /**
     * Reads the flag saveShouldShowDetail writes to "MyPrefs2"; false when unset.
     */
    public boolean shouldShowDetail(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs2", Context.MODE_PRIVATE);
        return prefs.getBoolean("shouldShowDetail", false);
    }
    /**
     * True when the user has more than one legal entity; the screens then show the toolbar's
     * legal entity icon.
     */
    public boolean shouldShowLegalEntity(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs2", Context.MODE_PRIVATE);
        return prefs.getBoolean("statusMultipleEntity", false);
    }

    /**
     * Clears the whole "userdetails" file first, so a new login also drops the selected date,
     * entity name, legal entity id, filter array and other values stored there, then writes the
     * session, user name and six flags.
     */
    public void saveSessionDetails(Context context, String session, String userName, boolean shouldShowDashboard,
                                   boolean shouldShowTaskDetails, boolean shouldShowApproval, boolean shouldShowTRecall,
                                   boolean shouldShowATRecall ,boolean shouldShowOnOcc) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Applied before the puts in the same edit, so only the values written below remain
        // afterwards.
        editor.clear();
        editor.putString("session", session);
        editor.putString("userName", userName);
        editor.putBoolean("shouldShowDashboard", shouldShowDashboard);
        editor.putBoolean("shouldShowTaskDetails", shouldShowTaskDetails);
        editor.putBoolean("shouldShowApproval", shouldShowApproval);
        editor.putBoolean("shouldShowTRecall", shouldShowTRecall);
        editor.putBoolean("shouldShowATRecall", shouldShowATRecall);
        editor.putBoolean("shouldShowOnOcc", shouldShowOnOcc);
        editor.apply();
    }

    /**
     * Writes to "MyPrefs1", the file shouldShowATRecall reads; the copy saveSessionDetails puts in
     * "userdetails" is a separate entry.
     */
    public void saveShouldShowATRecall(Context context, boolean shouldShowATRecall) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shouldShowATRecall", shouldShowATRecall);
        editor.apply();
    }

    /**
     * Reads "MyPrefs1" only, so it reflects saveShouldShowOnOcc and not the value
     * saveSessionDetails stores in "userdetails".
     */
    public boolean shouldShowOnOcc(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs1", Context.MODE_PRIVATE);
        return prefs.getBoolean("shouldShowOnOcc", false);
    }
    public void saveShouldShowOnOcc(Context context, boolean shouldShowOnOcc) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shouldShowOnOcc", shouldShowOnOcc);
        editor.apply();
    }

    /**
     * Returns false until saveShouldShowATRecall has written to "MyPrefs1".
     */
    public boolean shouldShowATRecall(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs1", Context.MODE_PRIVATE);
        return prefs.getBoolean("shouldShowATRecall", false);
    }
    public void saveShouldShowTRecall(Context context, boolean shouldShowTRecall) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shouldShowTRecall", shouldShowTRecall);
        editor.apply();
    }
    /**
     * Reads "MyPrefs1"; saveShouldShowTRecall is the matching setter.
     */
    public boolean shouldShowTRecall(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs1", Context.MODE_PRIVATE);
        return prefs.getBoolean("shouldShowTRecall", false);
    }

    /**
     * Writes to "MyPrefs1", the file shouldShowApproval reads.
     */
    public void saveShouldShowApproval(Context context, boolean shouldShowApproval) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shouldShowApproval", shouldShowApproval);
        editor.apply();
    }

    public boolean shouldShowApproval(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs1", Context.MODE_PRIVATE);
        return prefs.getBoolean("shouldShowApproval", false);
    }

    /**
     * Pairs with shouldShowDetail in "MyPrefs2".
     */
    public void saveShouldShowDetail(Context context, boolean shouldShowDetail) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shouldShowDetail", shouldShowDetail);
        editor.apply();
    }


    /**
     * Stores only the dashboard flag; the task-details and approval arguments are not written
     * anywhere.
     */
    public void saveDashboardFlags(Context context, boolean shouldShowDashboard, boolean shouldShowTaskDetails, boolean shouldShowApproval) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shouldShowDashboard", shouldShowDashboard);
        editor.apply();
    }

    /**
     * whichButton is the position picked in showPrintDialog: 0 writes PNG, 1 writes JPEG, 2 writes
     * a JPEG into Obsanex/TEMP for exportPdf. Timestamped names keep downloads from overwriting
     * each other, while the temp image always reuses one name.
     */
    public void saveChartImage(final int whichButton, final String name, final WebView webView, final Context context) {
        // When the capture fails this is null, so the compress call below throws inside the try,
        // the catch logs it, and no toast is shown.
        Bitmap bitmap = captureWebView(webView);
        File direct;
        File currentFile;
        String fileName = "";
        if (whichButton == 0) {
            fileName = name + "-" + Calendar.getInstance().getTimeInMillis() + ".png";
        } else if (whichButton == 1) {
            fileName = name + "-" + Calendar.getInstance().getTimeInMillis() + ".jpeg";
        } else if (whichButton == 2) {
            fileName = "tempimage.jpeg";
        }
        ContextWrapper cw = new ContextWrapper(context);
        if (whichButton == 2) {
            direct = new File(context.getExternalFilesDir("Obsanex") + "/TEMP");
            currentFile = new File(context.getExternalFilesDir("Obsanex") + "/TEMP");
        } else {
            direct = new File(context.getExternalFilesDir("Obsanex") + "");
            currentFile = new File(context.getExternalFilesDir("Obsanex") + "");
        }
        // Both File objects name the same path, so creating currentFile creates the directory that
        // direct points to.
        if (!direct.exists()) {
            currentFile.mkdirs();
        }
        File file = new File(direct, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (whichButton == 0) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                ToastUtil.show(context, fileName + " Successfully Downloaded on OBSANEX Directory.", Toast.LENGTH_LONG, 1);
            } else if (whichButton == 1) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                ToastUtil.show(context, fileName + " Successfully Downloaded on OBSANEX Directory.", Toast.LENGTH_LONG, 1);
            } else if (whichButton == 2) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                // exportPdf reads Obsanex/TEMP/tempimage.jpeg, so the file must be flushed and
                // closed first. The return skips openFile because exportPdf opens the PDF itself.
                exportPdf(fileName, context, name);
                return;
            } else {
                return;
            }
            openFile(file, context);
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no signal that the file was not
            // written.
            e.printStackTrace();
        }
    }

    public void exportPdf(String image,Context context, String name) {
        try {
            // A Document built with no arguments uses the library's default page size and margins,
            // which the scaling below reads back.
            Document pdfDocumentfile = new Document();
            String address = name + "-" + Calendar.getInstance().getTimeInMillis() + ".pdf";
            File pdfFileLocation = new File(context.getExternalFilesDir("Obsanex")+"/" + address);
            // The writer must be attached before open, and the timestamp in the name keeps each
            // export from replacing an earlier one.
            PdfWriter.getInstance(pdfDocumentfile, new FileOutputStream(context.getExternalFilesDir("Obsanex")+"/" + address));
            pdfDocumentfile.open();
            // Reads the temp image written by saveChartImage under the same "Obsanex/TEMP" path
            // and file name.
            Image bmpImage = Image.getInstance(context.getExternalFilesDir("Obsanex")+"/TEMP" + File.separator + image);
            float availableSize;
            float imageSize;
            // Scale the image so it fits the page between its margins.
            if (bmpImage.getWidth() < bmpImage.getHeight() ) {
                availableSize = pdfDocumentfile.getPageSize().getHeight() - pdfDocumentfile.leftMargin() - pdfDocumentfile.rightMargin() - 0.0F;
                imageSize = bmpImage.getHeight();
            } else {
                // On tablet layouts the first branch's measure is used whichever of width and height is
                // larger.
                if (getInstance().isTabletLayout(context)) {
                    availableSize = pdfDocumentfile.getPageSize().getHeight() - pdfDocumentfile.leftMargin() - pdfDocumentfile.rightMargin() - 0.0F;
                    imageSize = bmpImage.getHeight();
                } else {
                    availableSize = pdfDocumentfile.getPageSize().getWidth() - pdfDocumentfile.leftMargin() - pdfDocumentfile.rightMargin() - 0.0F;
                    imageSize = bmpImage.getWidth();

                }

            }
            // The result is a percentage: with 770 points of room and an image measure of 1540
            // pixels, zoom is 50 and the image is drawn at half size.
            float zoom = (availableSize / imageSize)*100;
            bmpImage.scalePercent(zoom);
            bmpImage.setAlignment(Image.ALIGN_CENTER | Image.ALIGN_TOP);
            pdfDocumentfile.add(bmpImage);
            pdfDocumentfile.close();
            ToastUtil.show(context, address + " PDF Successfully Downloaded on OBSANEX Directory.", Toast.LENGTH_LONG, 1);
            openFile(pdfFileLocation, context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The list starts with item 0 checked and has no item listener, so the checked position is
     * read only when Download is tapped and passed as whichButton: 0 for PNG, 1 for JPEG, 2 for
     * PDF.
     */
    public void showPrintDialog(final String name, final WebView webViews,final Context context) {
        String[] printType =  new String[]{"Download PNG image", "Download JPEG image", "Download PDF document"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Print chart")
                .setSingleChoiceItems(printType, 0, null)
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getCheckedItemPosition returns the row last chosen, so the position maps
                        // straight to saveChartImage's cases.
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        ObsanexHelper.getInstance().saveChartImage(selectedPosition, name, webViews, context);
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Starts an ACTION_VIEW intent for the file with a MIME type derived from its extension; if no
     * app can handle it, a toast says so and nothing else happens.
     */
    public void openFile(File file,Context context){

        try
        {
            Intent myIntent = new Intent();
            myIntent.setAction(Intent.ACTION_VIEW);
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
                Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file.getAbsoluteFile());
                // The provider authority comes from a string resource and must match the one
                // declared in the manifest, or getUriForFile throws and the generic catch below
                // only logs it.
                myIntent.setDataAndType(uri, getMimeType(file.getAbsolutePath()));
                myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else{
                myIntent.setDataAndType(Uri.fromFile(file), getMimeType(file.getAbsolutePath()));
            }

            context.startActivity(myIntent);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // The final argument to ToastUtil.show differs from the success toasts, which pass 1.
            ToastUtil.show(context,"No any apps to open this file.",Toast.LENGTH_SHORT,2);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the category JSON text that isSpecialCategory and getFormUrl parse.
     */
    public void saveCategoryId(Context context, String categoryId) {
        prefs = context.getSharedPreferences("user_category", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("category_id", categoryId);
        editor.apply();
    }

    public String getCategoryId(Context context) {
        prefs = context.getSharedPreferences("user_category", Context.MODE_PRIVATE);
        return prefs.getString("category_id", "");
    }

    /**
     * True only when the last object in the stored category array has mob_user_category equal to
     * 1001. An empty stored string, an empty array or a missing key throws a JSONException, which
     * is caught, so the result is false.
     */
    public boolean isSpecialCategory(Context context) {
        String categoryId = getInstance().getCategoryId(context);
        boolean isSpecialCategory = false;
        try {
            JSONArray ja = new JSONArray(categoryId);
            // ja.length() - 1 is -1 for an empty array, and getJSONObject(-1) throws, which leads
            // to the catch.
            int lastValues = ja.getJSONObject(ja.length() - 1).getInt("mob_user_category");
            if (lastValues == 1001) {
                isSpecialCategory = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSpecialCategory;
    }

    /**
     * True for the LARGE and XLARGE screen-size classes, found by masking screenLayout with
     * SCREENLAYOUT_SIZE_MASK; NORMAL and SMALL return false.
     */
    public boolean isTabletLayout(Context context) {
        boolean isTab  = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean isTabXlarge  = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if (isTab || isTabXlarge)
            return true;
        else
            return false;

    }

    /**
     * True for the SMALL screen-size class only.
     */
    public boolean isSmallScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * Records that a screen was shown. There is no analytics service, so it is logged only.
     */
    public static void trackScreen(Activity activity) {
        if (activity != null) {
            Log.d("Screen: ", activity.getClass().getSimpleName());
        }
    }

    /**
     * Returns null when nothing is stored or the text is not a JSON array, because new
     * JSONArray("") throws; callers must check for null.
     */
    public JSONArray getFilterArray(Context context) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        try {
            return new JSONArray(prefs.getString("filter_array", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the year saved by saveServerYear, or 0 when none is saved; it does not read the
     * device clock.
     */
    public int getCurrentYear(Context context){
        return getServerYear(context);
    }

    /**
     * LinkedHashSet keeps the first occurrence of each value in order: [3, 1, 3, 2, 1] gives [3,
     * 1, 2]. The input list is left unchanged.
     */
    public ArrayList<Integer> removeDuplicates(ArrayList<Integer> list) {
        LinkedHashSet<Integer> hashSet = new LinkedHashSet<>(list);
        return new ArrayList<>(hashSet);
    }

    /**
     * Written by parseDomainYear as a side effect; an empty string means no range is active.
     */
    public void saveDomainYears(Context context, String applicableYears) {
        prefs = context.getSharedPreferences("domain_years", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("domain_years", applicableYears);
        editor.apply();
    }

    public String getDomainYears(Context context) {
        prefs = context.getSharedPreferences("domain_years", Context.MODE_PRIVATE);
        return prefs.getString("domain_years", "");
    }

    // A plain year clears the stored range; a range like "a-b" is stored and its second part returned.
    public int parseDomainYear(Context context, String years) {
        int year;
        // "2024" returns 2024 and clears the stored range; "2023-2024" stores the full text and
        // returns 2024 from parseYearFromDate. A non-numeric plain year throws a
        // NumberFormatException that is not caught.
        if (!years.contains("-")) {
            year = Integer.parseInt(years);
            getInstance().saveDomainYears(context, "");
        } else {
            getInstance().saveDomainYears(context, years);
            year = getInstance().parseYearFromDate(years);
        }
        return year;
    }

    /**
     * Scans the stored category array for the first object whose form_id equals formId, saves its
     * form_key through saveDynamicKey and returns its form_url. With no match, or when parsing
     * fails, it returns "" and leaves the dynamic key as it was.
     */
    public String getFormUrl(Context context, int formId) {
        JSONArray jsonArray = null;
        String formUrl = "";
        try {
            jsonArray = new JSONArray(ObsanexHelper.getInstance().getCategoryId(context));
            for (int i = 0; i < jsonArray.length(); i++) {
                // The last array element is never compared; that is the element isSpecialCategory
                // reads.
                if (i != jsonArray.length() - 1) {
                    if (formId == jsonArray.getJSONObject(i).getInt("form_id")) {
                        // The key is saved before the URL is returned, so callers can read the
                        // matching key with getDynamicKey right after this call.
                        getInstance().saveDynamicKey(context, jsonArray.getJSONObject(i).getString("form_key"));
                        formUrl = jsonArray.getJSONObject(i).getString("form_url");
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("Form Url: ", "formid " + formId + " data " + formUrl);
        return formUrl;

    }

    /**
     * Each of the four applyTheme methods colors the same six views, status bar, toolbar, footer,
     * navigation view, header layout and letter avatar, from its own palette, and changes nothing
     * else.
     */
    public void applyThemeOne(Activity activity, Toolbar toolbar, NavigationView navigationView, LinearLayout linearLayout, RoundedLetterView roundedLetterView, LinearLayout footer_bg) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        toolbar.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        footer_bg.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        navigationView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDarkThemeOne));
        linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.header_bg));
        roundedLetterView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryThemeOne));
    }
    /**
     * Unlike theme one, the navigation view takes the primary color and the header takes the
     * accent color.
     */
    public void applyThemeTwo(Activity activity, Toolbar toolbar, NavigationView navigationView, LinearLayout linearLayout, RoundedLetterView roundedLetterView, LinearLayout footer_bg) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        toolbar.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        footer_bg.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDarkThemeTwo));
        navigationView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryThemeTwo));
        linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorAccentThemeTwo));
        roundedLetterView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryThemeTwo));

    }
    /**
     * The status bar, toolbar, footer and header all share the accent color here.
     */
    public void applyThemeThree(Activity activity, Toolbar toolbar, NavigationView navigationView, LinearLayout linearLayout, RoundedLetterView roundedLetterView, LinearLayout footer_bg) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorAccentThemeThree));
        toolbar.setBackgroundColor(activity.getResources().getColor(R.color.colorAccentThemeThree));
        footer_bg.setBackgroundColor(activity.getResources().getColor(R.color.colorAccentThemeThree));
        navigationView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryThemeThree));
        linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorAccentThemeThree));
        roundedLetterView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryThemeThree));
    }

    /**
     * The status bar uses the primary color while the toolbar and footer use the accent color, so
     * they differ in this theme.
     */
    public void applyThemeFour(Activity activity, Toolbar toolbar, NavigationView navigationView, LinearLayout linearLayout, RoundedLetterView roundedLetterView, LinearLayout footer_bg) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryThemeFour));
        toolbar.setBackgroundColor(activity.getResources().getColor(R.color.colorAccentThemeFour));
        footer_bg.setBackgroundColor(activity.getResources().getColor(R.color.colorAccentThemeFour));
        navigationView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDarkThemeFour));
        linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorAccentThemeFour));
        roundedLetterView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDarkThemeFour));
    }

    /**
     * Builds 32 characters, each picked from nativeKey at an index drawn from the shared
     * SecureRandom, so characters repeat whenever the key string is shorter than 32 or the draws
     * coincide.
     */
    public String generateRandomKey() {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            sb.append(nativeKey.charAt(random.nextInt(nativeKey.length())));
        }
        return sb.toString();
    }

    /**
     * Six characters from 26 uppercase letters and 10 digits, which gives 36^6 = 2,176,782,336
     * possible codes.
     */
    public String generateRandomCode() {
        StringBuilder sb = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            // nextInt(36) ranges over 0 to 35, which matches the length of the alphabet string
            // exactly.
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
        }
        return sb.toString();
    }

    /**
     * Stored in its own "year_json" file; getYearObject returns "" until this runs.
     */
    public void saveYearObject(Context context, String jsonObject) {
        prefs = context.getSharedPreferences("year_json", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("year_object", jsonObject);
        editor.apply();

    }

    public String getYearObject(Context context) {
        prefs = context.getSharedPreferences("year_json", Context.MODE_PRIVATE);
        return prefs.getString("year_object", "");
    }

    /**
     * Returns 0 when no entity is set, the same value clearSession writes.
     */
    public int  getLegalEntityId(Context context) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        return prefs.getInt("legalEntityId", 0);
    }

    /**
     * Stored in "userdetails", so saveSessionDetails and logout both reset it.
     */
    public void setLegalEntityId(Context context, int legalEntityId) {
        prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("legalEntityId", legalEntityId);
        editor.apply();
    }


    /**
     * Clears the table before inserting, so it holds only the latest JSON; the context argument is
     * not used.
     */
    public void replaceTempContentCompliance(final DatabaseHelper databaseHelper, Context context, String jsonString) {

        // Going through the helper's cleaner and writer keeps the clear and the insert on the same
        // DatabaseHelper.
        databaseHelper.cleaner.clearTempContentCompliance(databaseHelper);
        databaseHelper.writer.insertTempContentCompliance(databaseHelper, jsonString);
    }

    public void replaceTempCompliance(final DatabaseHelper databaseHelper, Context context, String jsonString) {

        databaseHelper.cleaner.clearTempCompliance(databaseHelper);
        databaseHelper.writer.insertTempCompliance(databaseHelper, jsonString);
    }



    public void replaceTempContentApproval(final DatabaseHelper databaseHelper, Context context, String jsonString) {

        databaseHelper.cleaner.clearTempContentApproval(databaseHelper);
        databaseHelper.writer.insertTempContantApproval(databaseHelper, jsonString);
    }


    public void replaceTempApproval(final DatabaseHelper databaseHelper, Context context, String jsonString) {

        databaseHelper.cleaner.clearTempApproval(databaseHelper);
        databaseHelper.writer.insertTempApproval(databaseHelper, jsonString);
    }



    /**
     * getTempApproval and getTempContentApproval differ only in the boolean passed to
     * getTempApprovalData.
     */
    public String getTempApproval(final DatabaseHelper databaseHelper,final Context context) {
        return databaseHelper.reader.getTempApprovalData(databaseHelper, true);
    }

    public String getTempContentApproval(final DatabaseHelper databaseHelper,final Context context) {
        return databaseHelper.reader.getTempApprovalData(databaseHelper, false);
    }


    public String getTempContentCompliance(final DatabaseHelper databaseHelper, final Context context) {
        return databaseHelper.reader.getTempComplianceData(databaseHelper, false);
    }

    /**
     * Queries the reader twice, once for the log line and once for the return value.
     */
    public String getTempCompliance(final DatabaseHelper databaseHelper,final Context context) {
        Log.d("gettemp", "getTemp " + databaseHelper.reader.getTempComplianceData(databaseHelper,true));
        return databaseHelper.reader.getTempComplianceData(databaseHelper, true);
    }

    /**
     * Context.getColor exists from API 23; older versions fall back to Resources.getColor.
     */
    public int getCompatColor(Context context, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(color);
        } else {
            return context.getResources().getColor(color);
        }
    }

    /**
     * Returns 3 when no theme is saved, and logout writes 3 as well, so a fresh install and a
     * logged-out user get the same theme.
     */
    public int getAppTheme(Context context) {
        prefs = context.getSharedPreferences("apptheme", Context.MODE_PRIVATE);
        return prefs.getInt("app_theme", 3);
    }

    public void saveAppTheme(Context context, int appTheme) {
        prefs = context.getSharedPreferences("apptheme", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("app_theme", appTheme);
        editor.apply();
    }

    /**
     * Only asks the runtime to finalize and collect; the runtime may ignore the request.
     */
    public void runGarbageCollection() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Returns 50 when no value has been saved.
     */
    public int getExpiryDays(Context context) {
        prefs = context.getSharedPreferences("password_expiry",Context.MODE_PRIVATE);
      return prefs.getInt("expiry_days",50);
    }

    public void saveExpiryDays(Context context, int expiryDays) {
        prefs = context.getSharedPreferences("password_expiry",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("expiry_days", expiryDays);
        editor.apply();

    }
    /**
     * Stored as given in its own "legalentity_expiry" file, which logout does not clear;
     * getLegalExpiry returns "" until it is set.
     */
    public void saveLegalExpiry(Context context, String legalExpiry) {
        prefs = context.getSharedPreferences("legalentity_expiry",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("legal_expiry", legalExpiry);
        editor.apply();

    }
    public String getLegalExpiry(Context context) {
        prefs = context.getSharedPreferences("legalentity_expiry",Context.MODE_PRIVATE);
        String legalExpiry = prefs.getString("legal_expiry", "");
        return legalExpiry;
    }

}
